/*
 * Splits one currency text element into side-by-side parts (a remainder cell for the value, an
 * amount part that receives the currency symbol text, and a symbol part that shows a dash or a
 * parenthesis) and positions them inside the element's original rectangle. The constructor
 * snapshots that rectangle and adds the dash text part once. Each layout() call resolves the mode
 * formulas against the element's section, then either takes the split path (resolved positive mode
 * 1) or writes the resolved settings back onto the single element at full width. On the split path
 * formatParens, applyVisibility and orderCells all branch on the same zero and negative mode pair,
 * so a change to one of these mode tables usually needs the matching change in the others.
 */
package com.inet.report.layout.element;

import com.inet.report.PropertyFormula;
import com.inet.report.FormulaValueHelper;
import com.inet.report.ReportElement;
import com.inet.report.ReportException2;
import com.inet.report.ReportFieldFactory;
import com.inet.report.TextContent;
import com.inet.report.TextElement;
import com.inet.report.TextElement2;
import com.inet.report.font.BaseFont2;
import com.inet.report.font2.FontAttributes;
import com.inet.report.font2.NumberFormatRules;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

class CurrencyLayout {

    /**
     * Default text of the symbol part; formatParens restores it at the start of every layout so a
     * parenthesis set by an earlier call does not linger.
     */
    private static final String dashSeparator = "-";

    /**
     * The element being split; layout() overwrites its x, width and currency settings, so its own
     * geometry is no longer the original after the first call.
     */
    private final TextElement dataCell;

    /**
     * Receives the resolved currency symbol text through createTextCell and, on the split path,
     * the measured symbol width.
     */
    private final TextElement2 amountText;

    /**
     * Holds dashLabel and, on the split path, is given the width of one '-' character.
     */
    private final TextElement2 symbolText;

    private final TextElement2 dataText;

    /**
     * Geometry captured once at construction; every layout() call positions the parts within it,
     * so repeated calls do not keep narrowing dataCell.
     */
    private final Rectangle bounds;

    private final Formulas formulas;

    private final ReportFieldFactory factory;

    /**
     * Text part inside symbolText whose text formatParens switches between the dash and a
     * parenthesis.
     */
    private TextContent dashLabel;

    /**
     * new.
     * 
     * @param factory used to measure text
     * @param baseCell base cell
     * @param amountText part where numbers are printed
     * @param symbolText part where the currency symbol is printed
     * @param dataText total cell, holds both numbers and symbol
     * @param formulas dynamic values, placed by base cell
     */
    public CurrencyLayout(ReportFieldFactory factory, TextElement baseCell, TextElement2 amountText,
            TextElement2 symbolText, TextElement2 dataText, Formulas formulas
            ) {
        this.factory = factory;
        this.dataCell = baseCell;
        // Must be copied before any layout() runs, because layout() overwrites dataCell's x and
        // width.
        this.bounds = new Rectangle( dataCell.getX(), dataCell.getY(), dataCell.getWidth(), dataCell.getHeight() );
        this.amountText = amountText;
        this.symbolText = symbolText;
        this.dataText = dataText;
        this.formulas = formulas;
        // Each construction adds one paragraph to symbolText; the part is kept so later layouts
        // change its text instead of adding more parts.
        dashLabel = this.symbolText.addParagraph().addTextPart( dashSeparator );
    }

    // layout currency and alignment of sub elements
    void layout() {
        // Each mode and the symbol are resolved from their formula with the stored value as
        // fallback, evaluated against the element's section; only these resolved values steer the
        // rest of the call.
        int positiveMode = FormulaValueHelper.getFormInteger( formulas.positiveFormula, formulas.positiveMode,
                                                              dataCell.getSection() );
        String symbol = FormulaValueHelper.getFormString( formulas.currencyFormula, formulas.currencySymbol,
                                                          dataCell.getSection() );
        int zeroMode = FormulaValueHelper.getFormInteger( formulas.zeroFormula, formulas.zeroMode, dataCell.getSection() );
        int negativeMode = FormulaValueHelper.getFormInteger( formulas.negativeFormula, formulas.negativeMode, dataCell.getSection() );
        // Resolved positive mode 1 selects the split layout; any other value keeps a single
        // element and copies the resolved settings onto it.
        if( positiveMode == 1 ) {
            int cellWidth = 0, symbolWidth2 = 0;
            // measure and measurements
            BaseFont2 amountFont = measureText( dataCell, "-" + symbol + "()" );
            // symbolWidth becomes the amount part's width, symbolWidth2 the symbol part's width
            // and the width of any extra gap.
            int symbolWidth = amountFont.stringWidth( symbol );
            symbolWidth2 = amountFont.charWidth( '-' );
            symbolText.setAlignment( 2 );
            amountText.setAlignment( 2 );
            // On the split path the per-page symbol formula is cleared and the floating setting
            // instead decides whether the amount part is hidden.
            dataCell.setUseOneCurrencySymbolPerPageFormula( null );
            amountText.setAutoSize( false );
            amountText.setHidden( FormulaValueHelper.getFormBoolean( formulas.floatingFormula, formulas.symbolFloats,
                                                                     dataCell.getSection() ) );
            // styles
            TextContent symbolField = createTextCell( symbol );
            // The symbol text and the dash label both take the element's resolved font values plus
            // the shared font formulas.
            applyFontStyle( symbolField );
            applyFontStyle( dashLabel );

            // Sets the base cell's own currency symbol, position and negative type for the mode
            // pair before the parts are ordered and measured.
            formatParens( zeroMode, negativeMode, dataCell );
            applyTextFormat( zeroMode, negativeMode, amountText );
            // visibility
            applyVisibility( zeroMode, negativeMode, symbolText );
            // ordering
            ReportElement[] cells = orderCells( zeroMode, negativeMode, dataCell, symbolText, amountText );
            // compute sizes
            int fixedCellsWidth = 0;
            // The fixed width sums only the parts orderCells included; dataCell later gets
            // bounds.width minus this sum, so a part left out of the order also leaves its width
            // to dataCell.
            for( ReportElement cell : cells ) {
                if( cell == amountText ) {
                    fixedCellsWidth += symbolWidth;
                } else if( cell == symbolText ) {
                    fixedCellsWidth += symbolWidth2;
                }
            }
            boolean hasRightSpace = false, hasLeftSpace = false;
            PropertyFormula align = dataCell.getDefaultFormula();
            int alignType = FormulaValueHelper.getFormInteger( align, dataCell.getAlignment(), dataCell.getSection() );
            // Alignment type 1 with negative mode 0 or 1 adds a dash-wide gap after the amount
            // part; types 0 and 3 with negative mode 2 or 3 add it after dataCell. The gap counts
            // in the fixed width so the parts still end at the right edge.
            if( alignType == 1 ) {
                if( negativeMode == 0 || negativeMode == 1 ) {
                    fixedCellsWidth += symbolWidth2;
                    hasLeftSpace = true;
                }
            }
            if( alignType == 3 || alignType == 0 ) {
                if( negativeMode == 2 || negativeMode == 3 ) {
                    fixedCellsWidth += symbolWidth2;
                    hasRightSpace = true;
                }
            }
            // layout cells
            int x = bounds.x;
            // Parts are placed left to right from bounds.x. Example: width 1000, symbol 120, dash
            // 40, negative mode 1, zero mode 3, alignment 1 gives order symbol, amount, dataCell
            // and fixed width 40+120+40=200; symbol at 0 width 40, amount at 40 width 120, x
            // becomes 200 after the gap, dataCell at 200 width 800, ending at 1000.
            for( ReportElement cell : cells ) {
                cell.setX( x );
                if( cell == amountText ) {
                    cell.setWidth( symbolWidth );
                    x += symbolWidth;
                    if( hasLeftSpace ) {
                        x += symbolWidth2;
                    }
                } else if( cell == symbolText ) {
                    cell.setWidth( symbolWidth2 );
                    x += symbolWidth2;
                } else if( cell == dataCell ) {
                    // No lower bound is applied here, so this drops to zero or below when the
                    // symbol, dash and gaps together are wider than the bounds.
                    cellWidth = bounds.width - fixedCellsWidth;
                    cell.setWidth( cellWidth );
                    x += cellWidth;
                    if( hasRightSpace ) {
                        x += symbolWidth2;
                    }
                }
            }
        } else {
            // Single-element path: both parts auto size, the amount formula is removed, and
            // dataCell gets back the full bounds plus the resolved modes and symbol as plain
            // values.
            amountText.setAutoSize( true );
            amountText.setSortFormula( null );
            symbolText.setAutoSize( true );
            // copy
            dataCell.setX( bounds.x );
            dataCell.setWidth( bounds.width );
            dataCell.setCurrencySymbolType( positiveMode );
            dataCell.setCurrencySymbol( symbol );
            dataCell.setNegativeType( zeroMode );
            dataCell.setCurrencyPosition( negativeMode );
            // The stored floating flag and its formula are copied as they are, without resolving.
            dataCell.setSymbolFloats( formulas.symbolFloats );
            dataCell.setUseOneCurrencySymbolPerPageFormula( formulas.floatingFormula );
        }
    }

    /**
     * Builds the left-to-right order from the negative mode. The symbol part is included for
     * negative mode 3 unless zero mode is 0 or 1, and for mode 1 unless zero mode is 0 or 2. A
     * negative mode outside 0 to 3 yields an empty array, so layout() then positions nothing.
     */
    private ReportElement[] orderCells( int zeroMode, int negativeMode, ReportElement baseCell,
            ReportElement symbolText, ReportElement amountText ) {
        List<ReportElement> list = new ArrayList<>();
        // order of cells from left to right
        if( negativeMode == 3 ) {
            list.add( baseCell );
            list.add( amountText );
            if( zeroMode != 1 && zeroMode != 0 ) {
                list.add( symbolText );
            }
        } else if( negativeMode == 2 ) {
            list.add( baseCell );
            list.add( amountText );
        } else if( negativeMode == 1 ) {
            if( zeroMode != 2 && zeroMode != 0 ) {
                list.add( symbolText );
            }
            list.add( amountText );
            list.add( baseCell );
        } else if( negativeMode == 0 ) {
            list.add( amountText );
            list.add( baseCell );
        }
        return list.toArray( new ReportElement[0] );
    }

    /**
     * Sets the base cell's paren formula, symbol, position and negative type for the mode pair,
     * sets the dash label's text and returns the cell it was given.
     */
    private ReportElement formatParens(int zeroMode, int negativeMode, TextElement cell ) {
        dashLabel.setText( dashSeparator );
        // Zero mode 3 with negative mode 3 puts '(' on the base cell at position 1 and ')' in the
        // label; with negative mode 1 it puts ')' at position 3 and '(' in the label.
        if( zeroMode == 3 && (negativeMode == 3 || negativeMode == 1) ) {
            cell.setCurrencySymbolType( 2 );
            if( negativeMode == 3 ) {
                cell.setParenFormula( formulas.parenFormula );
                cell.setCurrencySymbol( "(" );
                cell.setLeftText( "" );
                cell.setCurrencyPosition( 1 );
                dashLabel.setText( ")" );
            } else {
                cell.setParenFormula( formulas.parenFormula );
                cell.setCurrencySymbol( ")" );
                cell.setLeftText( "" );
                cell.setCurrencyPosition( 3 );
                dashLabel.setText( "(" );
            }
        } else if( zeroMode == 2 && negativeMode != 3 ) {
            cell.setParenFormula( formulas.parenFormula );
            cell.setCurrencyPosition( 3 );
            cell.setCurrencySymbol( dashSeparator );
        } else {
            cell.setParenFormula( null );
            cell.setCurrencySymbolType( 0 );
        }
        // The negative type keeps the zero mode only for zero mode 1 with negative mode other than
        // 1, or zero mode 3 with negative mode 2 or 0; all other pairs reset it to 0.
        if( zeroMode == 1 && negativeMode != 1 ) {
            cell.setNegativeType( zeroMode );
        } else if( zeroMode == 3 && (negativeMode == 2 || negativeMode == 0) ) {
            cell.setNegativeType( zeroMode );
        } else {
            cell.setNegativeType( 0 );
        }
        return cell;
    }

    /**
     * Attaches the leftText formula to the amount part as its sort formula.
     */
    private void applyTextFormat(int mode8, int mode5, ReportElement amountText ) {
        amountText.setSortFormula( formulas.leftText );
    }

    /**
     * The symbol part auto sizes for the listed pairs; the remaining pairs, e.g. zero mode 3 with
     * negative mode 1 or 3, zero mode 1 with negative mode 1, or zero mode 2 with negative mode 3,
     * turn auto size off and attach negativeAttribute.
     */
    private void applyVisibility(int mode8, int mode5, ReportElement symbolElement ) {
        if( mode8 == 2 && mode5 != 3 ) {
            symbolElement.setAutoSize( true );
        } else if( mode8 == 1 && mode5 != 1 ) {
            symbolElement.setAutoSize( true );
        } else if( mode8 == 3 && (mode5 == 2 || mode5 == 0) ) {
            symbolElement.setAutoSize( true );
        } else if( mode8 == 0 ) {
            symbolElement.setAutoSize( true );
        } else {
            symbolElement.setAutoSize( false );
            symbolElement.setSortFormula( formulas.negativeAttribute );
        }
    }

    /**
     * The first call adds a paragraph to the amount part; later calls reuse the first part of
     * paragraph 0 and replace its text, so repeated layouts add no parts. The reuse branch casts
     * that part to TextContent.
     */
    protected TextContent createTextCell( String contents ) {
        TextContent cell;
        if( amountText.getParagraphCount() == 0 ) {
            cell = amountText.addParagraph().addTextPart( contents );
        } else {
            cell = (TextContent)amountText.getParagraph( 0 ).getTextPart( 0 );
            cell.setText( contents );
        }
        return cell;
    }

    /**
     * Copies the element's current font values into the part, each resolved from its formula with
     * the element's stored value as fallback.
     */
    private void applyFontStyle(TextContent cell ) {
        // copy
        cell.setFontName( NumberFormatRules.resolveString( dataCell.getFontNameFormula(), dataCell.getFontName(),
                                                                     dataCell.getSection() ) );
        cell.setFontColor( NumberFormatRules.resolveInt( dataCell.getFontColorFormula(),
                                                                             dataCell.getFontColor(), dataCell.getSection() ) );
        cell.setFontStyle( NumberFormatRules.resolveInt( dataCell.getFontStyleFormula(),
                                                                             dataCell.getFontStyle(), dataCell.getSection() ) );
        cell.setUnderline( NumberFormatRules.resolveBoolean( dataCell.getUnderlineFormula(),
                                                                             dataCell.isUnderline(), dataCell.getSection() ) );
        cell.setStrikeout( NumberFormatRules.resolveBoolean( dataCell.getStrikeoutFormula(),
                                                                             dataCell.isStrikeout(), dataCell.getSection() ) );
        // Size is resolved in points and stored in twips: 200 twips resolve as 10.0 and are stored
        // as 200; the int cast truncates any fraction of a twip.
        cell.setFontSizeTwips( (int)(NumberFormatRules.resolveDouble( dataCell.getFontSizeFormula(),
                                                                                       dataCell.getFontSizeTwips() / 20d, dataCell.getSection() ) * 20) );
        // accept formulas
        cell.setFontNameFormula( formulas.fontNameFormula );
        cell.setItalicFormula( formulas.italicFormula );
        cell.setBoldFormula( formulas.boldFormula );
        cell.setUnderlineFormula( formulas.underlineFormula );
        cell.setStrikeoutFormula( formulas.strikeoutFormula );
        cell.setFontSizeFormula( formulas.fontSizeFormula );
    }

    /**
     * Builds a measuring font from the element's font attributes, multiplying the attribute size
     * by 20 before calling the factory.
     */
    private BaseFont2 measureText( TextElement baseCell, String contents ) {
        int size = FontAttributes.getFontSize( baseCell ) * 20;
        String name = FontAttributes.getFontNameFor( baseCell );
        int style = FontAttributes.getFontStyle( baseCell );
        try {
            // A ReportException2 is rethrown unchecked with its cause.
            return factory.createField( name, style, size, contents );
        } catch( ReportException2 e ) {
            // something fails
            throw new IllegalStateException( e );
        }
    }

    /**
     * Package access; CurrencyProcessor matches layouts to elements by identity through this.
     */
    TextElement getCell() {
        return dataCell;
    }

    public TextElement2 getAmountText() {
        return amountText;
    }

    public TextElement2 getSymbolText() {
        return symbolText;
    }

    public TextElement2 getDataText() {
        return dataText;
    }

    /**
     * Holder of one element's stored values and formulas; layout() resolves the modes and symbol
     * as formula and fallback pairs and copies the font formulas onto the text parts.
     */
    static class Formulas {

        private final PropertyFormula currencyFormula;

        private final String currencySymbol;

        private final PropertyFormula positiveFormula;

        private final int positiveMode;

        private final PropertyFormula negativeFormula;

        private final int negativeMode;

        private final PropertyFormula zeroFormula;

        private final int zeroMode;

        private final PropertyFormula floatingFormula;

        private final boolean symbolFloats;

        private final PropertyFormula negativeAttribute;

        private final PropertyFormula leftText;

        private final PropertyFormula parenFormula;

        private final PropertyFormula fontNameFormula;

        private final PropertyFormula boldFormula;

        private final PropertyFormula italicFormula;

        private final PropertyFormula underlineFormula;

        private final PropertyFormula fontSizeFormula;

        private final PropertyFormula strikeoutFormula;

        /**
         * new.
         * 
         * @param currencyFormula see {@link TextElement#getCurrencySymbolFormula()}
         * @param currencySymbol see {@link TextElement#getCurrencySymbol()}
         * @param positiveFormula see {@link TextElement#getCurrencySymbolTypeFormula()}
         * @param positiveMode see {@link TextElement#getCurrencySymbolType()}
         * @param negativeFormula see {@link TextElement#getCurrencyPositionFormula()}
         * @param negativeMode see {@link TextElement#getCurrencyPosition()}
         * @param zeroFormula see {@link TextElement#getNegativeTypeFormula()}
         * @param zeroMode see {@link TextElement#getNegativeType()}
         * @param floatingFormula see {@link TextElement#getUseOneCurrencySymbolPerPageFormula()}
         * @param symbolFloats see {@link TextElement#isUseOneCurrencySymbolPerPage()}
         * @param negativeAttribute formula for the currency symbol part
         * @param leftText formula for the amount part
         * @param parenFormula formula for the base cell
         * @param fontNameFormula font formula for the text parts
         * @param boldFormula font formula for the text parts
         * @param italicFormula font formula for the text parts
         * @param underlineFormula font formula for the text parts
         * @param fontSizeFormula font formula for the text parts
         * @param strikeoutFormula font formula for the text parts
         */
        Formulas(PropertyFormula currencyFormula, String currencySymbol, PropertyFormula positiveFormula,
                int positiveMode, PropertyFormula negativeFormula, int negativeMode, PropertyFormula zeroFormula, int zeroMode,
                PropertyFormula floatingFormula, boolean symbolFloats, PropertyFormula negativeAttribute, PropertyFormula leftText,
                PropertyFormula parenFormula, PropertyFormula fontNameFormula, PropertyFormula boldFormula, PropertyFormula italicFormula,
                PropertyFormula underlineFormula, PropertyFormula fontSizeFormula, PropertyFormula strikeoutFormula) {
            this.currencyFormula = currencyFormula;
            this.currencySymbol = currencySymbol;
            this.positiveFormula = positiveFormula;
            this.positiveMode = positiveMode;
            this.negativeFormula = negativeFormula;
            this.negativeMode = negativeMode;
            this.zeroFormula = zeroFormula;
            this.zeroMode = zeroMode;
            this.floatingFormula = floatingFormula;
            this.symbolFloats = symbolFloats;
            this.negativeAttribute = negativeAttribute;
            this.leftText = leftText;
            this.parenFormula = parenFormula;
            this.fontNameFormula = fontNameFormula;
            this.boldFormula = boldFormula;
            this.italicFormula = italicFormula;
            this.underlineFormula = underlineFormula;
            this.fontSizeFormula = fontSizeFormula;
            this.strikeoutFormula = strikeoutFormula;
        }
    }
}
