/*
 * Turns one currency text element into a layout of three new text elements that the target
 * container places at the element's own bounds, and registers formula fields for them in the
 * formula context. createCurrencyCell first reads the bounds, moves borders and fill onto the new
 * data element, and builds a suppress formula shared by two of the parts. It then snapshots the
 * cell's currency settings before clearing them, and registers eight more formula fields, nine per
 * call in all. All of this goes to a CurrencyLayout, which positions the parts only later, when
 * its layout method runs.
 */
package com.inet.report.layout.element;

import com.inet.report.PropertyFormula;
import com.inet.report.ReportContainer;
import com.inet.report.ReportException2;
import com.inet.report.ReportFieldFactory;
import com.inet.report.ReportDatabase;
import com.inet.report.TextElement;
import com.inet.report.TextElement2;

/**
 * This class creates cells of format "fixed".
 */
public class CurrencyCellFactory {

    /**
     * Formula source texts. They are registered as new formula fields for every created cell.
     */
    private static final String positiveSuppressFormula = "isnull(currentfieldvalue) or currentfieldvalue >= 0";

    private static final String symbolSwitchFormula = "if (isnull(currentfieldvalue) or currentfieldvalue >= 0) then noCurrencySymbol else floatingCurrencySymbol";

    private static final String nullSuppressFormula = "isnull(currentfieldvalue)";

    private static final String zeroSuppressFormula = "isnull(currentfieldvalue) or currentfieldvalue = 0";

    /**
     * This value is both the name prefix of six font formula fields and their whole formula text,
     * so each of those formulas consists of just this word.
     */
    private static final String defaultAttributeName = "defaultAttribute";

    private static final String dashSeparator = "-";

    /**
     * Handed unchanged to every CurrencyLayout, which uses it to measure the symbol and dash
     * widths.
     */
    private final ReportFieldFactory factory;

    /**
     * Receives every formula field registered by createCurrencyCell; nothing here removes them
     * again.
     */
    private final ReportDatabase formulaContext;

    /**
     * New.
     * 
     * @param factory for basic fields
     * @param formulaContext formula provider
     */
    public CurrencyCellFactory(ReportFieldFactory factory, ReportDatabase formulaContext ) {
        this.factory = factory;
        this.formulaContext = formulaContext;
    }

    /**
     * Create an element of sub fields for the provided cell.
     * 
     * @param cell the base cell
     * @param target target of rendering
     * @return element
     */
    public CurrencyLayout createCurrencyCell(TextElement cell, ReportContainer target ) {
        // original properties
        int x = cell.getX();
        int y = cell.getY();
        int w = cell.getWidth();
        int h = cell.getHeight();
        // base cell
        TextElement2 dataText = target.addTextElement( x, y, w, h );
        // Borders, fill and shadow move to dataText and are blanked on the original cell, so they
        // are drawn only once.
        resetCellState( cell, dataText );
        // The amount and symbol parts start with the full bounds and overlap the data part until
        // CurrencyLayout.layout sets their x and width.
        TextElement2 amountText = target.addTextElement( x, y, w, h );
        TextElement2 symbolText = target.addTextElement( x, y, w, h );

        // create formulas
        boolean zeroSuppress = cell.isSuppressIfZero();
        PropertyFormula zeroFormula = cell.getSuppressIfZeroFormula();
        PropertyFormula localFormula = null;
        String text;
        // A custom zero formula is ORed with the null check and takes precedence over the
        // isSuppressIfZero flag.
        if( zeroFormula != null ) {
            // The identifier is spliced into the formula text. For example, an identifier myZero
            // gives isnull(currentfieldvalue) OR myZero.
            text = nullSuppressFormula + " OR " + zeroFormula.getIdentifier();
        } else if( zeroSuppress ) {
            text = zeroSuppressFormula;
        } else {
            text = nullSuppressFormula;
        }
        // Names get System.currentTimeMillis() appended, so calls within the same millisecond
        // produce equal names.
        localFormula = formulaContext.addFormulaField( "suppressIfNull" + System.currentTimeMillis(), text, 3 );
        // amountText and dataText share this one formula instance.
        amountText.setSortFormula( localFormula );
        dataText.setSortFormula( localFormula );

        // All three parts read values through the cell's section. The symbol part gets no sort
        // formula here, but applyVisibility in CurrencyLayout may attach one later.
        symbolText.setSection( cell.getSection() );
        amountText.setSection( cell.getSection() );
        dataText.setSection( cell.getSection() );

        // Each setting is read before being cleared on the cell. Swapping the order would capture
        // null or 0 instead.
        PropertyFormula currencySymbolFormula = cell.getCurrencySymbolFormula();
        cell.setCurrencySymbolFormula( null );
        String currencySymbol = cell.getCurrencySymbol();
        cell.setCurrencySymbol( null );

        // This symbol type becomes positiveMode in CurrencyLayout, where only the value 1 splits
        // the element into parts.
        PropertyFormula positiveModeFormula = cell.getCurrencySymbolTypeFormula();
        cell.setCurrencySymbolTypeFormula( null );
        int positiveMode = cell.getCurrencySymbolType();
        cell.setCurrencySymbolType( 0 );

        // The currency position becomes negativeMode in CurrencyLayout, which decides the
        // left-to-right order in orderCells and the extra gaps.
        PropertyFormula negativeModeFormula = cell.getCurrencyPositionFormula();
        cell.setCurrencyPositionFormula( null );
        int negativeMode = cell.getCurrencyPosition();
        cell.setCurrencyPosition( 0 );

        // The negative type becomes zeroMode in CurrencyLayout, which picks the parenthesis or
        // dash setup in formatParens and the visibility of the symbol part.
        PropertyFormula zeroModeFormula = cell.getNegativeTypeFormula();
        cell.setNegativeTypeFormula( null );
        int zeroMode = cell.getNegativeType();
        cell.setNegativeType( 0 );

        PropertyFormula floatingFormula = cell.getUseOneCurrencySymbolPerPageFormula();
        cell.setUseOneCurrencySymbolPerPageFormula( null );
        boolean floating = cell.isUseOneCurrencySymbolPerPage();
        cell.setSymbolFloats( false );

        cell.setSystemDefaultNumberType( 2 );

        // Reaches CurrencyLayout as negativeAttribute. applyVisibility attaches it to the symbol
        // part only when that part keeps a fixed size.
        PropertyFormula nullFormula = formulaContext.addFormulaField( "suppressIfPositive" + System.currentTimeMillis(),
                                                                          positiveSuppressFormula, 3 );
        PropertyFormula localStringFormula = formulaContext.addFormulaField( "noSymbolIfPositive" + System.currentTimeMillis(),
                                                                                 symbolSwitchFormula, 3 );

        // Suffixes in the registered names do not follow the slots. This one, named with FontColor
        // and held in parenFormula, fills the fontNameFormula slot, so applyFontStyle sets it as
        // the parts' font name formula.
        PropertyFormula parenFormula = formulaContext.addFormulaField( defaultAttributeName + "FontColor"
            + System.currentTimeMillis(), defaultAttributeName, 3 );
        PropertyFormula boldFormula = formulaContext.addFormulaField( defaultAttributeName + "FontSize"
            + System.currentTimeMillis(), defaultAttributeName, 3 );
        PropertyFormula italicFormula = formulaContext.addFormulaField( defaultAttributeName + "FontName"
            + System.currentTimeMillis(), defaultAttributeName, 3 );
        PropertyFormula underlineFormula = formulaContext.addFormulaField( defaultAttributeName + "FontStyle"
            + System.currentTimeMillis(), defaultAttributeName, 3 );
        // Named with Underline but held in fontNameFormula, this formula fills the
        // strikeoutFormula slot. The one named with Strikeout fills the fontSizeFormula slot.
        PropertyFormula fontNameFormula = formulaContext.addFormulaField( defaultAttributeName + "Underline"
            + System.currentTimeMillis(), defaultAttributeName, 3 );
        PropertyFormula fontSizeFormula = formulaContext.addFormulaField( defaultAttributeName + "Strikeout"
                + System.currentTimeMillis(), defaultAttributeName, 3 );

        // Arguments bind to Formulas by position, not by variable name. For example, nullFormula
        // becomes negativeAttribute, localFormula leftText, and localStringFormula parenFormula.
        CurrencyLayout pair = new CurrencyLayout(
                                                  factory,
                                                  cell,
                                                  amountText,
                                                  symbolText,
                                                  dataText,
                                                  new CurrencyLayout.Formulas(
                                                                               currencySymbolFormula,
                                                                               currencySymbol,
                                                                               positiveModeFormula,
                                                                               positiveMode,
                                                                               negativeModeFormula,
                                                                               negativeMode,
                                                                               zeroModeFormula,
                                                                               zeroMode,
                                                                               floatingFormula,
                                                                               floating,
                                                                               nullFormula,
                                                                               localFormula,
                                                                               localStringFormula,
                                                                               parenFormula,
                                                                               italicFormula,
                                                                               boldFormula,
                                                                               underlineFormula,
                                                                               fontSizeFormula,
                                                                               fontNameFormula ) );
        // The returned layout is not positioned yet. CurrencyProcessor keeps it and calls layout
        // on it for each element pass.
        return pair;
    }

    // reset values, base cell, sub fields
    private void resetCellState(TextElement cell, TextElement2 dataText ) {
        // Both the index and the visual settings must be read here before the clearing steps below
        // overwrite the cell.
        try {
            // If computeIndex fails, the index of dataText is simply not set.
            dataText.setIndex( cell.computeIndex() );
        } catch( ReportException2 e ) {
            // ignored
        }
        dataText.setTopLineStyle( cell.getTopLineStyle() );
        dataText.setTopLineColor( cell.getTopLineColor() );
        dataText.setDiagonalStyle( cell.getDiagonalStyle() );
        dataText.setShadowColor( cell.getShadowColor() );
        dataText.setLeftLineStyle( cell.getLeftLineStyle() );
        dataText.setDiagonalColor( cell.getDiagonalColor() );
        dataText.setShadowStyle( cell.getShadowStyle() );
        dataText.setFillColor( cell.getFillColor() );
        dataText.setFillStyle( cell.getFillStyle() );
        dataText.setPatternColor( cell.getPatternColor() );
        // reset base cell
        cell.setTopLineStyle( -1 );
        cell.setShadowStyle( 0 );
        cell.setFillStyle( 0 );
        cell.setDiagonalStyle( 0 );
        cell.setLeftLineStyle( 0 );
        cell.setFillColor( null );
        cell.setPatternColor( null );
        cell.setShadowColor( null );
        cell.setDiagonalColor( null );
        cell.setTopLineColor( null );
    }
}
