/*
 * Holds the character formatting of one text run, where every one of the fifteen properties may be
 * null to mean "not set here, inherit it". Instances are built from several sources: Word run
 * properties, paragraph-mark run properties, DrawingML text properties, spreadsheet fonts and XWPF
 * text styles. Layers are then stacked with merge, withDefaults, combine or fillFrom, which all
 * keep the first non-null value per property. resolveWith finally turns the layered result into a
 * concrete RunStyle, using the current ResolvedStyle and its default style for anything still
 * unset. After construction, fields change only through the read* helpers and setFontName.
 */
package com.inet.pdfc.plugin.docxparser.document.elements.style;

import java.awt.Color;
import java.awt.Font;
import java.util.HashMap;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.poi.xssf.model.ThemesTable;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.openxmlformats.schemas.drawingml.x2006.main.CTLineProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTextCharacterProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTextFont;
import org.openxmlformats.schemas.drawingml.x2006.main.STTextCapsType;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTFont;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTUnderlineProperty;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTVerticalAlignFontProperty;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.STUnderlineValues;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTColor;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHighlight;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHpsMeasure;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTOnOff;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTParaRPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTShd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSignedHpsMeasure;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSignedTwipsMeasure;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTString;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTextScale;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTUnderline;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTVerticalAlignRun;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STUnderline;
import org.openxmlformats.schemas.officeDocument.x2006.sharedTypes.STVerticalAlignRun;

import com.inet.pdfc.plugin.docxparser.document.DocumentContext;
import com.inet.pdfc.plugin.docxparser.document.utilities.DocxConversionUtils;
import com.inet.pdfc.plugin.docxparser.xwpf.usermodel.TextStyle;

/**
 * This class represent specific styles for given run.
 */
public class RunStyle2 {
    /**
     * Shared instance with all fifteen properties null. It is returned whenever there are no
     * properties to read, so it means "inherit everything".
     */
    private static final RunStyle2 EMPTY = new RunStyle2(null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null);

    /**
     * Font size in points. Word sizes come in half-points (sz 24 gives 12.0), and DrawingML sizes
     * come in hundredths (1100 gives 11.0).
     */
    private Float fontSize;
    private String fontName;
    private Color color;
    /**
     * Holds the w:spacing value exactly as read, with no unit conversion. For DrawingML runs it
     * holds the kern attribute instead.
     */
    private Float spacing;
    /**
     * Comes from w:highlight when present, otherwise from the fill of w:shd.
     */
    private Color highlightColor;
    private Boolean bold;
    private Boolean italic;
    private Boolean caps;
    private Boolean smallCaps;
    private Boolean hidden;
    /**
     * Null means unset. BorderSpec.NONE means an explicit "no underline", and because it is
     * non-null it blocks an inherited underline in every pick helper.
     */
    private BorderSpec underline;
    private Boolean strike;
    private STVerticalAlignRun.Enum verticalAlign;
    /**
     * Width scale as a fraction: a w:w of 150 percent is stored as 1.5.
     */
    private Float scale;
    /**
     * Signed half-point position multiplied by 10, so a w:position of 6 becomes 60 and -4 becomes
     * -40.
     */
    private Integer position;

    /**
     * Private, so instances come only from the static factories and combinators, which pass all
     * fifteen values positionally in this order.
     */
    private RunStyle2( Float fontSize, String fontName, Color color, Float spacing, Color highlightColor, Boolean bold,
                       Boolean italic, Boolean caps, Boolean smallCaps, Boolean hidden, BorderSpec underline,
                       Boolean strike, STVerticalAlignRun.Enum verticalAlign, Float scale, Integer position ) {
        this.fontSize = fontSize;
        this.fontName = fontName;
        this.color = color;
        this.spacing = spacing;
        this.highlightColor = highlightColor;
        this.bold = bold;
        this.italic = italic;
        this.caps = caps;
        this.smallCaps = smallCaps;
        this.hidden = hidden;
        this.underline = underline;
        this.strike = strike;
        this.verticalAlign = verticalAlign;
        this.scale = scale;
        this.position = position;
    }

    public Float getSpacing() {
        return spacing;
    }

    public Float getFontSize() {
        return fontSize;
    }

    public String getFontName() {
        return fontName;
    }

    public Color getColor() {
        return color;
    }

    public Color getHighlightColor() {
        return highlightColor;
    }

    public Boolean getBold() {
        return bold;
    }

    public Boolean getItalic() {
        return italic;
    }

    public Boolean getCaps() {
        return caps;
    }

    public Boolean getSmallCaps() {
        return smallCaps;
    }

    /**
     * Unlike getCaps, an unset value counts as false here.
     */
    public boolean isCaps() {
        return caps != null && caps.booleanValue();
    }

    public Boolean getHidden() {
        return hidden;
    }

    public BorderSpec getUnderline() {
        return underline;
    }

    public Boolean getStrike() {
        return strike;
    }

    public STVerticalAlignRun.Enum getVerticalAlign() {
        return verticalAlign;
    }

    public Float getScale() {
        return scale;
    }

    public Integer getPosition() {
        return position;
    }

    /**
     * Resolves against whatever style the context currently holds as active.
     */
    public RunStyle resolve( DocumentContext context ) {
        return resolveWith( context.getCurrentStyle() );
    }

    /**
     * Most properties fall back over three levels: this run, then currentStyle, then
     * currentStyle's default style. Font size and spacing are unboxed to float, so at least one of
     * the three levels must supply them. Not every property uses all three levels, as the notes
     * below show.
     */
    public RunStyle resolveWith( ResolvedStyle currentStyle ) {
        String fontName = pickString( this.fontName, currentStyle.getFontName(), currentStyle.getDefaultStyle().getFontName() );
        float fontSize = pickFloat( this.fontSize, currentStyle.getFontSize(), currentStyle.getDefaultStyle().getFontSize() );
        int fontStyle = 0;
        // Builds the AWT style bits by adding them. If bold and italic both resolve true, the
        // result is Font.BOLD + Font.ITALIC = 3; if neither does, it is Font.PLAIN (0).
        if( pickBoolean( bold, currentStyle.getBold(), currentStyle.getDefaultStyle().getBold() ) ) {
            fontStyle += Font.BOLD;
        }
        if( pickBoolean( italic, currentStyle.getItalic(), currentStyle.getDefaultStyle().getItalic() ) ) {
            fontStyle += Font.ITALIC;
        }
        // Underline is taken only from the run and currentStyle; the default style is not
        // consulted.
        final BorderSpec descoration =
                RunStyle2.pickDecoration( this.underline, currentStyle.getUnderline() );
        final boolean isStrike = RunStyle2.pickBoolean( this.strike, currentStyle.getStrike(), currentStyle.getDefaultStyle().getStrike() );
        final boolean isHidden = RunStyle2.pickBoolean( this.hidden, currentStyle.getHidden(), currentStyle.getDefaultStyle().getHidden() );
        final boolean isSmallCaps =
                RunStyle2.pickBoolean( this.smallCaps, currentStyle.getSmallCaps(), currentStyle.getDefaultStyle().getSmallCaps() );
        float spacing = pickFloat( this.spacing, currentStyle.getSpacing(), currentStyle.getDefaultStyle().getSpacing() );
        // Scale defaults to 1 (unscaled) when neither the run nor currentStyle sets it; the
        // default style is not consulted.
        float scale = 1;
        Float scaleVal = this.scale != null ? this.scale : currentStyle.getScale();
        if( scaleVal != null ) {
            scale = scaleVal.floatValue();
        }
        // Position is taken only from this run; an unset value gives 0 and nothing is inherited.
        int position = 0;
        if( this.position != null ) {
            position = this.position.intValue();
        }
        RunStyle result =
                new RunStyle( fontName, fontSize, fontStyle, descoration, isStrike, isHidden, isSmallCaps, spacing,
                        scale, position );
        // Vertical alignment is applied only when this run sets it; otherwise the RunStyle keeps
        // its own default.
        if( verticalAlign != null ) {
            result.setVerticalAlign( verticalAlign );
        }
        return result;
    }

    /**
     * Three-level lookup returning the first non-null value. It returns null only when all three
     * levels are null.
     */
    private Float pickFloat( Float value, Float styleFont, Float defaultStyleFont ) {
        if( value != null ) {
            return value;
        }
        if( styleFont != null ) {
            return styleFont;
        }
        return defaultStyleFont;
    }

    private String pickString( String value, String styleFont, String defaultStyleFont ) {
        if( value != null ) {
            return value;
        }
        if( styleFont != null ) {
            return styleFont;
        }
        return defaultStyleFont;
    }

    /**
     * Nested two-level picks give the same order as the three-level lookup, and a fully unset flag
     * becomes false. For example, run null, style null, default TRUE gives true.
     */
    private static boolean pickBoolean( Boolean value, Boolean styleBoolean, Boolean defaultStyleBoolean ) {
        Boolean bool = RunStyle2.pickFlag( RunStyle2.pickFlag( value, styleBoolean ), defaultStyleBoolean );
        return bool != null ? bool.booleanValue() : false;
    }

    /**
     * @param ts TextStyle from XWPF parsing library
     * @return style object with the font size and font name of the text style.
     */
    public static RunStyle2 fromXwpfFont( TextStyle ts ) {
        // Only font size and font name are taken. Spacing is an explicit 0 rather than null, so a
        // later merge will not inherit spacing into this style.
        RunStyle2 style = new RunStyle2( new Float( ts.getFontSize() ), ts.getAsciiOrMinorFont(), null,
                new Float( 0 ), null, null, null, null, null, null, null, null, null, null, null );
        return style;
    }

    /**
     * Reads only the first color entry, resolved through the theme table. When there is no color,
     * the style is left untouched and false is returned.
     */
    public static boolean readColor( RunStyle2 textStyle, CTFont ctFont, ThemesTable themes ) {
        boolean hasColor = false;
        if( ctFont.sizeOfColorArray() > 0 ) {
            textStyle.color = DocxConversionUtils.getIndexedColor( ctFont.getColorArray( 0 ), themes );
            hasColor = true;
        }
        return hasColor;
    }

    /**
     * Single and single-accounting map to a black single line with width argument 10. Double and
     * double-accounting map to a black double line with width argument 30. Any other value, such
     * as none, leaves the underline unchanged but still returns true, because the result only
     * reports whether a u element exists.
     */
    public static boolean readUnderline( RunStyle2 textStyle, CTFont ctFont ) {
        boolean isUnderline = false;
        if( ctFont.sizeOfUArray() > 0 ) {
            CTUnderlineProperty u = ctFont.getUArray( 0 );
            if( u.getVal() == STUnderlineValues.SINGLE || u.getVal() == STUnderlineValues.SINGLE_ACCOUNTING ) {
                textStyle.underline = new BorderSpec( Color.BLACK, LineStyle.SINGLE, false, 10, 0.0 );
            }
            else if( u.getVal() == STUnderlineValues.DOUBLE || u.getVal() == STUnderlineValues.DOUBLE_ACCOUNTING ) {
                textStyle.underline = new BorderSpec( Color.BLACK, LineStyle.DOUBLE, false, 30, 0.0 );
            }
            isUnderline = true;
        }
        return isUnderline;
    }

    /**
     * An explicit b element wins. Otherwise a non-null defaultStyle is written in. The return
     * value is true only when the element itself is present.
     */
    public static boolean readBold( RunStyle2 textStyle, CTFont ctFont, Boolean defaultStyle ) {
        boolean isBold = false;
        if( ctFont.sizeOfBArray() > 0 ) {
            textStyle.bold = ctFont.getBArray( 0 ).getVal();
            isBold = true;
        }
        // setting or unsetting inheritance
        else if( defaultStyle != null ) {
            textStyle.bold = defaultStyle;
        }
        return isBold;
    }

    /**
     * Same rules as readBold, applied to the i element.
     */
    public static boolean readItalic( RunStyle2 textStyle, CTFont ctFont, Boolean defaultStyle ) {
        boolean isItalic = false;
        if( ctFont.sizeOfIArray() > 0 ) {
            textStyle.italic = ctFont.getIArray( 0 ).getVal();
            isItalic = true;
        }
        else if( defaultStyle != null ) {
            textStyle.italic = defaultStyle;
        }
        return isItalic;
    }

    /**
     * Same rules as readBold, applied to the strike element.
     */
    public static boolean
            readStrike( RunStyle2 textStyle, CTFont ctFont, Boolean defaultStyle ) {
        boolean isStrike = false;
        if( ctFont.sizeOfStrikeArray() > 0 ) {
            textStyle.strike = ctFont.getStrikeArray( 0 ).getVal();
            isStrike = true;
        }
        else if( defaultStyle != null ) {
            textStyle.strike = defaultStyle;
        }
        return isStrike;
    }

    /**
     * @param xssfFont font from Excel workbook
     * @return converted style object.
     */
    public static RunStyle2 fromXssfFont( XSSFFont xssfFont, ThemesTable themes ) {
        STVerticalAlignRun.Enum verAl = null;
        CTFont ctFont = xssfFont.getCTFont();
        List<CTVerticalAlignFontProperty> vertAlign = ctFont.getVertAlignList();
        // Only the first vertAlign entry is considered. An entry without a value leaves verAl
        // null, so the alignment stays unset.
        if( vertAlign.size() > 0 ) {
            verAl = vertAlign.get( 0 ).getVal();
        }
        RunStyle2 textStyle = new RunStyle2( new Float( xssfFont.getFontHeightInPoints() ), xssfFont.getFontName(),
                null, new Float( 0 ), null, null, null, null, null, null, null, null, verAl, null, null );
        // Each read* call writes a separate field, so their order does not affect the result.
        RunStyle2.readColor( textStyle, ctFont, themes );
        RunStyle2.readUnderline( textStyle, ctFont );
        RunStyle2.readBold( textStyle, ctFont, Boolean.FALSE );
        RunStyle2.readItalic( textStyle, ctFont, Boolean.FALSE );
        RunStyle2.readStrike( textStyle, ctFont, Boolean.FALSE );
        return textStyle;
    }

    /**
     * Sets all default parameters for unset parameters.
     *
     * @param style to update.
     * @param par style for parameters (Paragraph style).
     * @return resolved style.
     */
    public static RunStyle2 withDefaults( RunStyle2 style, ResolvedStyle par ) {
        if( par == null ) {
            return style;
        }
        String fontName = style.getFontName() != null ? style.getFontName() : par.getFontName();
        Float fontSize = RunStyle2.pickFloat( style.getFontSize(), par.getFontSize() );
        Float spacing = RunStyle2.pickFloat( style.getSpacing(), par.getSpacing() );
        Boolean bold = RunStyle2.pickFlag( style.getBold(), par.getBold() );
        Boolean italic = RunStyle2.pickFlag( style.getItalic(), par.getItalic() );
        Boolean caps = RunStyle2.pickFlag( style.getCaps(), par.getCaps() );
        Boolean smallCaps = RunStyle2.pickFlag( style.getSmallCaps(), par.getSmallCaps() );
        Boolean hidden = RunStyle2.pickFlag( style.getHidden(), par.getHidden() );
        BorderSpec underline = RunStyle2.pickDecoration( style.getUnderline(), par.getUnderline() );
        Boolean strike = RunStyle2.pickFlag( style.getStrike(), par.getStrike() );
        Color highlightColor = RunStyle2.pickColor( style.getHighlightColor(), par.getHighlightColor() );
        Color color = RunStyle2.pickColor( style.getColor(), par.getColor() );
        STVerticalAlignRun.Enum verticalAlign = style.getVerticalAlign() != null //
                ? style.getVerticalAlign() //
                : par.getVerticalAlign();
        Float scale = style.getScale() != null ? style.getScale() : par.getScale();
        Integer position = style.getPosition() != null ? style.getPosition() : par.getPosition();

        return new RunStyle2( fontSize, fontName, color, spacing, highlightColor, bold, italic, caps, smallCaps, hidden,
                underline, strike, verticalAlign, scale, position );
    }

    /**
     * Combine two style objects. Result contains resolved properties.
     *
     * @param pStyle paragraph specific properties
     * @param defaultStyle default styling for parameters which are not set.
     * @return resolved run style
     */
    public static RunStyle2 combine( ResolvedStyle pStyle, ResolvedStyle defaultStyle ) {
        if( pStyle == null ) {
            return defaultStyle.getDefaultStyle();
        }
        if( defaultStyle == null ) {
            return pStyle.getDefaultStyle();
        }
        String fontName = pStyle.getFontName() != null ? pStyle.getFontName() : defaultStyle.getFontName();
        Float fontSize = RunStyle2.pickFloat( pStyle.getFontSize(), defaultStyle.getFontSize() );
        Float spacing = RunStyle2.pickFloat( pStyle.getSpacing(), defaultStyle.getSpacing() );
        Boolean bold = RunStyle2.pickFlag( pStyle.getBold(), defaultStyle.getBold() );
        Boolean italic = RunStyle2.pickFlag( pStyle.getItalic(), defaultStyle.getItalic() );
        Boolean caps = RunStyle2.pickFlag( pStyle.getCaps(), defaultStyle.getCaps() );
        Boolean smallCaps = RunStyle2.pickFlag( pStyle.getSmallCaps(), defaultStyle.getSmallCaps() );
        Boolean hidden = RunStyle2.pickFlag( pStyle.getHidden(), defaultStyle.getHidden() );
        BorderSpec underline = RunStyle2.pickDecoration( pStyle.getUnderline(), defaultStyle.getUnderline() );
        Boolean strike = RunStyle2.pickFlag( pStyle.getStrike(), defaultStyle.getStrike() );
        Color highlightColor = RunStyle2.pickColor( pStyle.getHighlightColor(), defaultStyle.getHighlightColor() );
        Color color = RunStyle2.pickColor( pStyle.getColor(), defaultStyle.getColor() );
        STVerticalAlignRun.Enum verticalAlign = pStyle.getVerticalAlign() != null ? pStyle.getVerticalAlign() : defaultStyle.getVerticalAlign();
        Float scale = pStyle.getScale() != null ? pStyle.getScale() : defaultStyle.getScale();
        Integer position = pStyle.getPosition() != null ? pStyle.getPosition() : defaultStyle.getPosition();

        return new RunStyle2( fontSize, fontName, color, spacing, highlightColor, bold, italic, caps, smallCaps, hidden,
                underline, strike, verticalAlign, scale, position );
    }

    /**
     * Fill missing style parameters by parameters from defaultStyle.
     *
     * @param defaultStyle defaultStyle
     * @return run style without undefined parameters.
     */
    public static RunStyle2 fillFrom( ResolvedStyle pStyle, RunStyle2 defaultStyle ) {
        if( defaultStyle == null ) {
            return pStyle.getDefaultStyle();
        }
        String fontName = pStyle.getFontName() != null ? pStyle.getFontName() : defaultStyle.getFontName();
        Float fontSize = RunStyle2.pickFloat( pStyle.getFontSize(), defaultStyle.getFontSize() );
        Float spacing = RunStyle2.pickFloat( pStyle.getSpacing(), defaultStyle.getSpacing() );
        Boolean bold = RunStyle2.pickFlag( pStyle.getBold(), defaultStyle.getBold() );
        Boolean italic = RunStyle2.pickFlag( pStyle.getItalic(), defaultStyle.getItalic() );
        Boolean caps = RunStyle2.pickFlag( pStyle.getCaps(), defaultStyle.getCaps() );
        Boolean smallCaps = RunStyle2.pickFlag( pStyle.getSmallCaps(), defaultStyle.getSmallCaps() );
        Boolean hidden = RunStyle2.pickFlag( pStyle.getHidden(), defaultStyle.getHidden() );
        BorderSpec underline = RunStyle2.pickDecoration( pStyle.getUnderline(), defaultStyle.getUnderline() );
        Boolean strike = RunStyle2.pickFlag( pStyle.getStrike(), defaultStyle.getStrike() );
        Color highlightColor = RunStyle2.pickColor( pStyle.getHighlightColor(), defaultStyle.getHighlightColor() );
        Color color = RunStyle2.pickColor( pStyle.getColor(), defaultStyle.getColor() );
        STVerticalAlignRun.Enum verticalAlign = pStyle.getVerticalAlign() != null ? pStyle.getVerticalAlign() : defaultStyle.getVerticalAlign();
        Float scale = pStyle.getScale() != null ? pStyle.getScale() : defaultStyle.getScale();
        Integer position = pStyle.getPosition() != null ? pStyle.getPosition() : defaultStyle.getPosition();

        return new RunStyle2( fontSize, fontName, color, spacing, highlightColor, bold, italic, caps, smallCaps, hidden,
                underline, strike, verticalAlign, scale, position );
    }

    /**
     * If first parameter is not set, it uses a value from second parameter.
     *
     * @param first Parameter
     * @param second Parameter
     * @return resulting style.
     */
    public static RunStyle2 merge( RunStyle2 first, RunStyle2 second ) {
        if( second == null ) {
            return first;
        }
        String fontName = first.getFontName() != null ? first.getFontName() : second.getFontName();
        Float fontSize = RunStyle2.pickFloat( first.getFontSize(), second.getFontSize() );
        Float spacing = RunStyle2.pickFloat( first.getSpacing(), second.getSpacing() );
        Boolean bold = RunStyle2.pickFlag( first.getBold(), second.getBold() );
        Boolean italic = RunStyle2.pickFlag( first.getItalic(), second.getItalic() );
        Boolean caps = RunStyle2.pickFlag( first.getCaps(), second.getCaps() );
        Boolean smallCaps = RunStyle2.pickFlag( first.getSmallCaps(), second.getSmallCaps() );
        Boolean hidden = RunStyle2.pickFlag( first.getHidden(), second.getHidden() );
        BorderSpec underline = RunStyle2.pickDecoration( first.getUnderline(), second.getUnderline() );
        Boolean strike = RunStyle2.pickFlag( first.getStrike(), second.getStrike() );
        Color highlightColor = RunStyle2.pickColor( first.getHighlightColor(), second.getHighlightColor() );
        Color color = RunStyle2.pickColor( first.getColor(), second.getColor() );
        STVerticalAlignRun.Enum verticalAlign = first.getVerticalAlign() != null //
                ? first.getVerticalAlign() //
                : second.getVerticalAlign();
        Float scale = first.getScale() != null ? first.getScale() : second.getScale();
        Integer position = first.getPosition() != null ? first.getPosition() : second.getPosition();

        return new RunStyle2( fontSize, fontName, color, spacing, highlightColor, bold, italic, caps, smallCaps, hidden,
                underline, strike, verticalAlign, scale, position );
    }

    /**
     * Reads DrawingML character properties and fills anything they leave unset from defaultStyle.
     * A null rpr returns defaultStyle unchanged, which may itself be null.
     */
    public static RunStyle2 fromDrawingRun( CTTextCharacterProperties rpr,
            HashMap<String, String> defaultTextColors, DocumentContext context,
            RunStyle2 defaultStyle ) {
        if( rpr != null ) {
            CTTextFont latin = rpr.getLatin();
            // The typeface is passed through the context's theme-font resolution, so theme
            // references become concrete font names.
            String fontName = latin != null ? context.resolveThemeFont( latin.getTypeface() ) : null;
            Color color = DocxConversionUtils.resolveFillColor( rpr.getSolidFill(), context, defaultTextColors );
            // Size is in hundredths of a point, so 1100 gives 11.0. An absent attribute gives
            // null, so the size is inherited.
            Float fontSize = rpr.isSetSz() ? Float.valueOf( rpr.getSz() / 100f ) : null;
            Boolean bold = rpr.isSetB() ? rpr.getB() : null;
            Boolean italic = rpr.isSetI() ? rpr.getI() : null;
            Float spacing = rpr.isSetKern() ? new Float( rpr.getKern() ) : null;
            Boolean caps = null;
            Boolean smallCaps = null;
            // A cap value of all sets caps and clears small caps, and small does the reverse. Any
            // other value sets both to FALSE, which overrides inherited capitalisation instead of
            // inheriting it.
            if( rpr.isSetCap() ) {
                STTextCapsType.Enum cap = rpr.getCap();
                if( cap == STTextCapsType.ALL ) {
                    caps = Boolean.TRUE;
                    smallCaps = Boolean.FALSE;
                }
                else if( cap == STTextCapsType.SMALL ) {
                    caps = Boolean.FALSE;
                    smallCaps = Boolean.TRUE;
                }
                else {
                    caps = Boolean.FALSE;
                    smallCaps = Boolean.FALSE;
                }
            }
            // Any uLn element becomes a single line with width argument 10, colored by its solid
            // fill. Without the element the underline stays null and is inherited.
            BorderSpec underline = fromLineProperties( rpr.getULn(), context, defaultTextColors );
            // merge returns the new style unchanged when defaultStyle is null.
            return RunStyle2.merge(
                    new RunStyle2( fontSize, fontName, color, spacing, null, bold, italic, caps, smallCaps, null,
                            underline, null, null, null, null ),
                    defaultStyle );
        }
        return defaultStyle;
    }


    /**
     * Builds a style from paragraph-mark run properties using the same mapping as fromRunProps.
     * Only the first entry of each property list is used. A null rpr gives the shared empty style.
     */
    public static RunStyle2 fromParagraphProps( CTParaRPr rpr, DocumentContext cxt ) {
        if( rpr != null ) {
            String fontName = cxt.getThemeFonts().resolveFontName( first( rpr.getRFontsList() ) );
            Float fontSize = halfPointsToFloat( first( rpr.getSzList() ) );
            Float spacing = twipsToFloat( first( rpr.getSpacingList() ) );
            Boolean bold = toBoolean( first( rpr.getBList() ) );
            Boolean italic = toBoolean( first( rpr.getIList() ) );
            Boolean caps = toBoolean( first( rpr.getCapsList() ) );
            Boolean smallCaps = toBoolean( first( rpr.getSmallCapsList() ) );
            Boolean hidden = toBoolean( first( rpr.getVanishList() ) );
            BorderSpec underline = fromUnderline( first( rpr.getUList() ) );
            Boolean strike = toBoolean( first( rpr.getStrikeList() ) );
            // An explicit highlight takes priority over shading.
            Color highlightColor = highlightOf( first( rpr.getHighlightList() ), first( rpr.getShdList() ) );
            Color color = colorOf( first( rpr.getColorList() ) );
            STVerticalAlignRun.Enum verticalAlign = verticalAlignOf( first( rpr.getVertAlignList() ) );
            Float scale = scaleValue( first( rpr.getWList() ) );
            Integer position = convertHps( first( rpr.getPositionList() ) );

            // A referenced character style fills only the fields left unset by the direct
            // properties.
            return applyStyleName( //
                    new RunStyle2( //
                            fontSize, //
                            fontName, //
                            color, //
                            spacing, //
                            highlightColor, //
                            bold, //
                            italic, //
                            caps, //
                            smallCaps, //
                            hidden, //
                            underline, //
                            strike, //
                            verticalAlign, //
                            scale, //
                            position ), //
                    first( rpr.getRStyleList() ), //
                    cxt );
        }
        return EMPTY;
    }

    public static RunStyle2 empty() {
        return EMPTY;
    }

    /**
     * Same mapping as fromParagraphProps, but for CTRPr, so changes to one should be mirrored in
     * the other.
     */
    public static RunStyle2 fromRunProps( @Nullable CTRPr rpr, DocumentContext cxt ) {
        if( rpr != null ) {
            String fontName = cxt.getThemeFonts().resolveFontName( first( rpr.getRFontsList() ) );
            Float fontSize = halfPointsToFloat( first( rpr.getSzList() ) );
            Float spacing = twipsToFloat( first( rpr.getSpacingList() ) );
            Boolean bold = toBoolean( first( rpr.getBList() ) );
            Boolean italic = toBoolean( first( rpr.getIList() ) );
            Boolean caps = toBoolean( first( rpr.getCapsList() ) );
            Boolean smallCaps = toBoolean( first( rpr.getSmallCapsList() ) );
            Boolean hidden = toBoolean( first( rpr.getVanishList() ) );
            Boolean strike = toBoolean( first( rpr.getStrikeList() ) );
            BorderSpec underline = fromUnderline( first( rpr.getUList() ) );
            Color highlightColor = highlightOf( first( rpr.getHighlightList() ), first( rpr.getShdList() ) );
            Color color = colorOf( first( rpr.getColorList() ) );
            STVerticalAlignRun.Enum verticalAlign = verticalAlignOf( first( rpr.getVertAlignList() ) );
            Float scale = scaleValue( first( rpr.getWList() ) );
            Integer position = convertHps( first( rpr.getPositionList() ) );

            return applyStyleName( //
                    new RunStyle2( //
                            fontSize, //
                            fontName, //
                            color, //
                            spacing, //
                            highlightColor, //
                            bold, //
                            italic, //
                            caps, //
                            smallCaps, //
                            hidden, //
                            underline, //
                            strike, //
                            verticalAlign, //
                            scale, //
                            position ), //
                    first( rpr.getRStyleList() ), //
                    cxt );
        }
        return EMPTY;
    }

    /**
     * Multiplies the signed half-point value by 10: 6 becomes 60, -4 becomes -40. The value is
     * read as a Number because getVal returns a general type.
     */
    private static Integer convertHps( CTSignedHpsMeasure hps ) {
        if( hps != null ) {
            return new Integer( ((Number)hps.getVal()).intValue() * 10 );
        }
        return null;
    }

    /**
     * Converts a percentage to a fraction: 150 becomes 1.5 and 100 becomes 1.0.
     */
    private static Float scaleValue( CTTextScale scale ) {
        if( scale != null ) {
            return new Float( ((Number)scale.getVal()).floatValue() / 100.0F );
        }
        return null;
    }

    private static BorderSpec fromLineProperties( CTLineProperties ln, DocumentContext cxt,
            HashMap<String, String> defaultTextColors ) {
        if( ln != null ) {
            Color c = DocxConversionUtils.resolveFillColor( ln.getSolidFill(), cxt, defaultTextColors );
            return new BorderSpec( c, LineStyle.SINGLE, false, 10, 0 );
        }
        return null;
    }

    /**
     * A value of none gives BorderSpec.NONE, which blocks inheritance. Otherwise the line type is
     * the enum's string form, and it defaults to "single" when the value is null. The color is set
     * only when it is a byte array. The 0xff mask turns signed bytes into 0 to 255, so (byte)0xC0
     * becomes 192. Any other color value leaves the color null.
     */
    private static BorderSpec fromUnderline( CTUnderline u ) {
        if( u != null ) {
            STUnderline.Enum val = u.getVal();
            if( STUnderline.NONE.equals( val ) ) {
                return BorderSpec.NONE;
            }
            Color c = null;
            String type = "single";
            STUnderline.Enum uType = u.getVal();
            if( uType != null ) {
                type = uType.toString();
            }
            byte[] rgb = u.getColor() instanceof byte[] ? (byte[])u.getColor() : null;
            if( rgb != null ) {
                c = new Color( rgb[0] & 0xff, rgb[1] & 0xff, rgb[2] & 0xff );
            }
            return new BorderSpec( c, type, 0, 0 );
        }
        return null;
    }

    /**
     * A null style name returns props unchanged. Otherwise the style is looked up by its value in
     * the context's paragraph-style table.
     */
    private static RunStyle2 applyStyleName( RunStyle2 props, CTString styleName, DocumentContext cxt ) {
        if( styleName != null ) {
            // The direct properties are the first argument to withDefaults. A value set on the run
            // therefore wins over the same value from the named style, and only unset fields come
            // from the style.
            return withDefaults( props, cxt.getParagraphStyle( styleName.getVal() ) );
        }
        return props;
    }

    private static STVerticalAlignRun.Enum verticalAlignOf( CTVerticalAlignRun align ) {
        if( align != null ) {
            return align.getVal();
        }
        return null;
    }

    /**
     * An RGB byte array becomes a color, using the same 0xff masking as fromUnderline. The string
     * "auto" becomes black. Any other string, or a null element, gives null, so the color is
     * inherited.
     */
    private static Color colorOf( CTColor c ) {
        if( c != null ) {
            Object val = c.getVal();
            if( val instanceof byte[] ) {
                byte[] rgb = (byte[])c.getVal();
                return new Color( rgb[0] & 0xff, rgb[1] & 0xff, rgb[2] & 0xff );
            }
            else if( val instanceof String ) {
                if( val.equals( "auto" ) ) {
                    return Color.BLACK;
                }
            }
        }
        return null;
    }

    /**
     * Shading is only used when there is no highlight element, and only when its fill attribute is
     * set.
     */
    private static Color highlightOf( CTHighlight hl, CTShd shd ) {
        if( hl != null ) {
            return DocxConversionUtils.createHighlightColor( hl );
        }
        if( shd != null ) {
            if( shd.isSetFill() ) {
                return DocxConversionUtils.colorFromBytes( shd.getFill(), null );
            }
        }
        return null;
    }

    /**
     * @return the first entry of a property list, or null if the property is not set
     */
    private static <T> T first( List<T> values ) {
        return values.isEmpty() ? null : values.get( 0 );
    }

    /**
     * A missing element gives null (inherit). A present element is interpreted by
     * DocxConversionUtils.isOn.
     */
    private static Boolean toBoolean( CTOnOff off ) {
        if( off != null ) {
            return DocxConversionUtils.isOn( off );
        }
        return null;
    }

    /**
     * Keeps the numeric value without unit conversion: a value of 20 gives 20.0.
     */
    private static Float twipsToFloat( CTSignedTwipsMeasure tw ) {
        if( tw != null ) {
            return new Float( ((Number)tw.getVal()).floatValue() );
        }
        return null;
    }

    /**
     * Halves the half-point value, so 21 gives 10.5.
     */
    private static Float halfPointsToFloat( CTHpsMeasure sz ) {
        if( sz != null ) {
            return new Float( ((Number)sz.getVal()).floatValue() / 2 );
        }
        return null;
    }

    /**
     * Returns the first non-null argument. BorderSpec.NONE counts as set.
     */
    private static BorderSpec pickDecoration( BorderSpec first, BorderSpec second ) {
        if( first != null ) {
            return first;
        }
        if( second != null ) {
            return second;
        }
        return null;
    }

    /**
     * An explicit FALSE counts as set and stops inheritance: pickFlag(FALSE, TRUE) gives FALSE.
     */
    private static Boolean pickFlag( Boolean first, Boolean second ) {
        if( first != null ) {
            return first;
        }
        if( second != null ) {
            return second;
        }
        return null;
    }

    /**
     * First non-null wins, so an explicit black from "auto" overrides an inherited color.
     */
    private static Color pickColor( Color first, Color second ) {
        if( first != null ) {
            return first;
        }
        if( second != null ) {
            return second;
        }
        return null;
    }

    /**
     * Two-level static overload of the three-level instance pickFloat. A value of 0 counts as set.
     */
    private static Float pickFloat( Float first, Float second ) {
        if( first != null ) {
            return first;
        }
        if( second != null ) {
            return second;
        }
        return null;
    }

    /**
     * Changes the given instance in place rather than returning a copy.
     */
    public static void setFontName( RunStyle2 style, String fontName ) {
        style.fontName = fontName;
    }

}
