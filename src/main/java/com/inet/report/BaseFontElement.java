package com.inet.report;

import com.inet.report.cache3.AttributeMap;
import com.inet.report.config.font.FontRegistry;
import com.inet.report.config.font.FontUtils;
import com.inet.report.export.ElementHandler;
import com.inet.report.export.ReportTag;
import com.inet.report.export.XmlElementException;
import com.inet.report.font.FontKey;
import com.inet.report.font2.FontAttributes;

import java.awt.FontMetrics;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Base class for report elements with font properties.
 */
public abstract class BaseFontElement extends ReportElement implements FontConstants {

    /**
     * Size is kept in twips; 180 twips is 9 points. It must match the 1011 default so unchanged
     * sizes are not written.
     */
    int     fontSize            = 180;

    /**
     * Must match the 1012 default so an unchanged name is not written.
     */
    String  fontName            = "SansSerif";

    int     fontColor;

    boolean isBold;

    boolean isItalic;

    boolean underlined;

    boolean strikeout;

    PropertyFormula fontNameFormula;

    PropertyFormula fontSizeFormula;

    PropertyFormula fontColorFormula;

    PropertyFormula styleFormula;

    PropertyFormula strikeoutFormula;

    PropertyFormula underlineFormula;

    // transient data
    private transient FontMetrics plainMetrics;

    private transient FontMetrics formattedMetrics;

    private transient FontMetrics plainFontMetrics;

    private transient FontKey     layoutCache2;

    /**
     * Cached only while no font name formula exists; cleared by resetFontMetrics.
     */
    private transient String      cachedFontFamily = null;

    /**
     * The default values of font attributes.
     */
    private static final AttributeMap defaultValues;
    static{
        defaultValues = new AttributeMap();
        // Used by writeFontProperties to skip values equal to these defaults; keep them in step
        // with the field initializers.
        defaultValues.put( 1012, "SansSerif" );
        defaultValues.put( 1011, new Integer( 180 ) );
        // Key 1017 is not checked by writeFontProperties.
        defaultValues.put( 1017, new Integer( 32 ) );
    }
    /**
     * Creates a font element.
     * @param type the element type
     * @param engine the report engine
     * @param section the parent container
     */
    BaseFontElement(int type, ReportEngine2 engine, ReportContainer section) {
        super(type, engine, section);
    }

    /**
     * Creates a font element without parent container.
     * @param type the element type
     * @param engine the report engine
     */
    BaseFontElement(int type, ReportEngine2 engine) {
        super(type, engine, null);
    }

    /**
     * Gets the used fonts layout cache.
     *
     * @return The current layout cache, may be null.
     */
    FontKey getLayoutCache() {
        return layoutCache2;
    }

    /**
     * Sets the layout cache. The layout cache is not set if any font formula is set, in which case this
     * function does nothing.
     *
     * @param layout may be null to clear the cache.
     */
    final void setLayoutCache( FontKey layout ) {
        // With any font formula set the call is ignored, and a cache stored earlier is not
        // cleared.
        if( fontColorFormula != null || fontNameFormula != null || fontSizeFormula != null || styleFormula != null || strikeoutFormula != null
                || underlineFormula != null ) {
            return;
        }
        layoutCache2 = layout;
    }

    /**
    * Set the font size in POINTs
    * @param newValue int	the font size in points
    */
    @Override
    public final void setFontSize(int newValue) {
        // Points to twips: 12 points gives 240; a negative value is rejected by setFontSizeTwips.
        setFontSizeTwips( newValue * 20 );
    }

    /**
     * Returns the font size in points
     *
     * @return the font size in points
     */
    @Override
    public int getFontSizePoints() {
        // Integer division truncates: 190 twips gives 9 points, not 9.5.
        return fontSize / 20;
    }

    /**
     * @param formula The fontSizeFormula to set.
     */
    @Override
    public final void setFontSizeFormula( PropertyFormula formula ) {
        // The old formula is detached first; 1011 must match the index handled in
        // setFormulaByProperty.
        PropertyFormula.clearField(fontSizeFormula);
        fontSizeFormula = attachFormula(formula, 1011, "font size");
    }

    @Override
    public PropertyFormula getFontSizeFormula() {
        return FormulaProperties.withLong( fontSizeFormula, getFontSizePoints() );
    }

    /**
     * Returns the FontName.
     * @see FontConstants#setFontName(String)
     */
    @Override
    public String getFontName() {
        return fontName;
    }

    /**
     * Sets the FontName.
     * @param newValue TrueType Font name
     */
    @Override
    public final void setFontName( String newValue ) {
        fontName = newValue;
    }

    /**
     * Sets the Font from a Formula value.
     * @param formula TrueType Font name
     */
    @Override
    public final void setFontNameFormula( PropertyFormula formula ) {
        PropertyFormula.clearField(fontNameFormula);
        fontNameFormula = attachFormula(formula, 1012, "font name");
    }

    @Override
    public PropertyFormula getFontNameFormula() {
        return FormulaProperties.withString( fontNameFormula, getFontName() );
    }

    /**
    * Returns the Style of the Font.
    * @return int  The style of the font:
    *            1/Bit 0 = bold,
    *            1/Bit 1 = italic,
    *            1/Bit 2 = underlined,
    *            1/Bit 3 = strike
    */
    @Override
    public int getFontStyle() {
        // Example: bold and underlined gives 1 | 4 = 5.
        int style = 0;
        if( isBold ) {
            style |= 1;
        }
        if( isItalic ) {
            style |= 2;
        }
        if( underlined ) {
            style |= 4;
        }
        if( strikeout ) {
            style |= 8;
        }
        return style;
    }

    /**
     * Set all Font style bits at once.
     * @param	newValue	int		The style of the font:
     * 					1/Bit 0 = bold,
     *					1/Bit 1 = italic,
     *					1/Bit 2 = underlined,
     *		 			1/Bit 3 = strike
     */
    @Override
    public final void setFontStyle( int newValue ) {
        // Bits above 3 are ignored.
        isBold = ( newValue & 1 ) != 0;
        isItalic = ( newValue & 2 ) != 0;
        underlined = ( newValue & 4 ) != 0;
        strikeout = ( newValue & 8 ) != 0;
    }

    /**
     * Sets the font style from a formula.
     * @param formula formula to get the style value
     */
    @Override
    public final void setFontStyleFormula( PropertyFormula formula ) {
        PropertyFormula.clearField(styleFormula);
        styleFormula = attachFormula(formula, 1013, "font style");
    }

    /**
     * Gets the style formula.
     * @return the style formula
     */
    @Override
    public PropertyFormula getFontStyleFormula() {
        return FormulaProperties.withLong( styleFormula, getFontStyle() );
    }

    /**
     * Set the Italic mode
     * @param newValue boolean  true=Italic else Normal
     */
    @Override
    public final void setItalic( boolean newValue ) {
        isItalic = newValue;
    }

    /**
     * Is the italic mode set
     * @return boolean  true=Italic else Normal
     */
    @Override
    public boolean isItalic() {
        return isItalic;
    }

    /**
     * Is the underline mode set
     * @return boolean  true=Underlined else Normal
     */
    @Override
    public boolean isUnderline() {
        return underlined;
    }

    /**
     * Gets the UnderlineFormula.
     * @return The underline formula.
     */
    @Override
    public PropertyFormula getUnderlineFormula() {
        return FormulaProperties.withBoolean( underlineFormula, isUnderline() );
    }

    /**
     * Returns whether the text is striked out or not.
     * @return boolean True if striked out, else false.
     */
    @Override
    public boolean isStrikeout() {
        return strikeout;
    }

    /**
     * Gets the StrikeoutFormula.
     * @return The strikeout formula.
     */
    @Override
    public PropertyFormula getStrikeoutFormula() {
        return FormulaProperties.withBoolean( strikeoutFormula, isStrikeout() );
    }

    /**
     * sets the underlining mode
     *
     * @param	newValue	boolean     true = underlined
     */
    @Override
    public final void setUnderline( boolean newValue ) {
        this.underlined = newValue;
    }

    /**
     * Sets the Underline element from a formula.
     * @param formula the underline formula
     */
    @Override
    public final void setUnderlineFormula( PropertyFormula formula ) {
        PropertyFormula.clearField(underlineFormula);
        underlineFormula = attachFormula(formula, 1016, "underline");
    }

    /**
     * Sets the strikeout mode.
     * @param newValue boolean true = striked out
     */
    @Override
    public final void setStrikeout( boolean newValue ) {
        this.strikeout = newValue;
    }

    /**
     *  Sets the strikeout mode from a formula value.
     * @param formula report formula
     */
    @Override
    public final void setStrikeoutFormula( PropertyFormula formula ) {
        PropertyFormula.clearField(strikeoutFormula);
        strikeoutFormula = attachFormula(formula, 1015, "strikeout");
    }

    /**
     * Is the bold mode set
     * @return boolean  true=Bold else Normal
     * @see FontConstants#setBold(boolean)
     */
    @Override
    public boolean isBold() {
        return isBold;
    }

    /**
     * set the bold mode
     * @param newValue  boolean     <code>true</code> -> Bold
     */
    @Override
    public void setBold( boolean newValue ) {
        this.isBold = newValue;
    }

    /**
     * Sets the Color of the Foreground-Color of the Font as a RGB value.
     *
     * @param	newValue	int	RGB value
     */
    @Override
    public void setFontColor( int newValue ) {
        fontColor = newValue;
    }

    /**
     * Sets the currently used font color as a formula.
     *
     * @param formula The font color formula.
     */
    @Override
    public void setFontColorFormula( PropertyFormula formula ) {
        PropertyFormula.clearField(fontColorFormula);
        fontColorFormula = attachFormula(formula, 1014, "font color");
    }

    /**
     * Returns the Color of the Foreground-Color of the Font as a RGB value.
     *
     * @return	int	RGB value
     */
    @Override
    public int getFontColor() {
        return fontColor;
    }

    /**
     * Returns the font color formula.
     *
     * @return The font color formula.
     */
    @Override
    public PropertyFormula getFontColorFormula() {
        return FormulaProperties.withLong( fontColorFormula, getFontColor() );
    }

    /**
     * Set the font size in TWIPs (1/20 POINTs).
     *
     * @param newValue int  The font size in TWIPs
     */
    @Override
    public void setFontSizeTwips( int newValue ) {
        // Zero is accepted; only negative sizes throw.
        if( newValue < 0 ) {
            throw ArgumentExceptions.negativeArgument( "newValue", newValue, null );
        }
        fontSize = newValue;
    }

    /**
     * returns the font size in TWIPs (1/20 POINTs)
     *
     * @return int  The font size in TWIPs
     */
    @Override
    public int getFontSizeTwips() {
        return fontSize;
    }

    /**
     * Applies a font attribute value given as string.
     */
    final void applyAttributeValue( int attribute, String value ) {
        switch( attribute ) {
        case 1011:
            // Raw twips with no range check; a non-numeric value throws NumberFormatException.
            fontSize = Integer.parseInt( value );
            break;
        case 1012:
            fontName = value;
            break;
        case 1013:
            // Only bold and italic are taken from the style value; underline and strikeout have
            // their own codes.
            int style = Integer.parseInt( value );
            isBold = ( style & 1 ) != 0;
            isItalic = ( style & 2 ) != 0;
            break;
        case 1014:
            fontColor = Integer.parseInt( value );
            break;
        case 1015:
            // Anything other than "true", ignoring case, gives false.
            strikeout = Boolean.valueOf( value ).booleanValue();
            break;
        case 1016:
            underlined = Boolean.valueOf( value ).booleanValue();
            break;
        default:
            break;
        }
    }

    /**
     * Sets the formula for property.
     *
     * @param property The property index.
     * @param formula The formula
     */
    final void setFormulaByCode( int property, PropertyFormula formula ) {
        // Unknown codes are silently ignored here, unlike setFormulaByProperty, which passes them
        // to the super class.
        switch( property ) {
        case 1011:
            setFontSizeFormula( formula );
            break;
        case 1012:
            setFontNameFormula( formula );
            break;
        case 1013:
            setFontStyleFormula( formula );
            break;
        case 1014:
            setFontColorFormula( formula );
            break;
        case 1015:
            setStrikeoutFormula( formula );
            break;
        case 1016:
            setUnderlineFormula( formula );
            break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void setFormulaByProperty( PropertyFormula formula ) {
        // Assigns directly, without detaching a previous formula or calling attachFormula.
        switch( formula.propertyIndex ) {
        case 1011:
            fontSizeFormula = formula;
            break;
        case 1012:
            fontNameFormula = formula;
            break;
        case 1013:
            styleFormula = formula;
            break;
        case 1014:
            fontColorFormula = formula;
            break;
        case 1015:
            strikeoutFormula = formula;
            break;
        case 1016:
            underlineFormula = formula;
            break;
        default:
            super.setFormulaByProperty( formula );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<PropertyFormula> getFormulas() {
        // Appends the six font formulas after those of the super class.
        List<PropertyFormula> result = super.getFormulas();
        result.add( getFontColorFormula() );
        result.add( getFontNameFormula() );
        result.add( getFontSizeFormula() );
        result.add( getFontStyleFormula() );
        result.add( getStrikeoutFormula() );
        result.add( getUnderlineFormula() );
        return result;
    }

    /**
     * Checks the same six formulas that setLayoutCache checks.
     */
    final boolean hasFormulas() {
        return fontNameFormula != null || fontColorFormula != null || strikeoutFormula != null || fontSizeFormula != null || styleFormula != null
                || underlineFormula != null;
    }

    /**
     * & binds tighter than |, so only the style formula result is masked to bold and italic;
     * underline and strikeout come from their own formulas. Example: style formula 15 with
     * underline false and strikeout true gives 3 | 8 = 11.
     */
    final int getEffectiveFlags( ReportEngine2 engine ) {
        boolean underline = isUnderlineEffective(engine);
        boolean strike = isStrikeoutEffective(engine);
        //Style formula as int:
        // bit: 0 = bold, 1 = italic, 2=underline, 3=strikeout
        return FormulaValueHelper.getFormInteger( styleFormula, (isItalic ? 2 : 0) | (isBold ? 1 : 0), section ) & 3
                | (underline ? 4 : 0)
                | (strike ? 8 : 0);
    }

    /**
     * Gets the effective underline setting as a boolean value
     *
     * @param engine The report engine
     * @return the effective underline setting as a boolean value
     */
    final boolean isUnderlineEffective( ReportEngine2 engine ) {
        return FormulaValueHelper.getFormBoolean( underlineFormula, underlined, section );
    }

    /**
     * Gets the effective strikeout setting as a boolean value
     *
     * @param engine The report engine
     * @return the effective strikeout setting as a boolean value
     */
    final boolean isStrikeoutEffective( ReportEngine2 engine ) {
        return FormulaValueHelper.getFormBoolean( strikeoutFormula, strikeout, section );
    }

    final int getStyleFlags( ReportEngine2 engine ) {
        // Only bits 0 and 1 are kept, so a style formula cannot switch underline or strikeout
        // here.
        int style = FormulaValueHelper.getFormInteger( styleFormula, (isItalic ? 2 : 0) | (isBold ? 1 : 0), section ) & 3;

        return style;
    }

    /**
     * Returns the font metrics considering the name, style and size formulas. The result is cached
     * if none of these formulas is set.
     *
     * @param engine The report engine.
     * @return The font metric.
     */
    FontMetrics getFormattedFontMetrics( ReportEngine2 engine ) {
        // Metrics are reused only when no name, size or style formula is set; otherwise they are
        // recomputed and the field is overwritten each call.
        if( fontNameFormula == null && fontSizeFormula == null && styleFormula == null ) {
            if( formattedMetrics != null ) {
                return formattedMetrics;
            }
        }
        String family = FormulaValueHelper.getFormString( fontNameFormula, fontName, section );
        family = FontUtils.getGenericFamily( family );
        int style = getStyleFlags( engine );
        int size = (int)( FontAttributes.getFontHeight( this ) / 15.0 + 0.5 );
        formattedMetrics = FontRegistry.getFontMetrics( FontRegistry.getFont( family, style, size ) );
        return formattedMetrics;
    }

    /**
     * Returns the font metric considering the style- and size-Formulas
     */
    FontMetrics getFontMetrics( ReportEngine2 engine ) {
        if( fontNameFormula == null && fontSizeFormula == null && styleFormula == null ) {
            if( plainMetrics != null ) {
                return plainMetrics;
            }
            // Unlike getStyleFlags, this includes the underline and strikeout bits.
            int style = getFontStyle();
            // Twips divided by 15 and rounded to nearest: 180 twips gives 12, 190 twips gives
            // 12.67 + 0.5, truncated to 13.
            plainMetrics = ReportEnvironment.isFeatureEnabled() ? FontRegistry.getFontMetrics( FontRegistry.getFont( FontAttributes.getFontNameFor( this ), style, (int)( fontSize / 15.0 + 0.5 ) ) )
                    : FontRegistry.getFontMetrics( FontRegistry.getFont( getFontFamily( engine ), style, (int)( fontSize / 15.0 + 0.5 ) ) );
            // A non-positive height is taken as an unusable font, so the generic family is used
            // instead.
            if( plainMetrics.getHeight() <= 0 ) {
                plainMetrics = FontRegistry.getFontMetrics( FontRegistry.getFont( getFontFamily( engine ), style, (int)( fontSize / 15.0 + 0.5 ) ) );
            }
            return plainMetrics;
        }
        return ReportEnvironment.isFeatureEnabled() ? FontRegistry.getFontMetrics( FontRegistry.getFont( FontAttributes.getFontNameFor( this ), getStyleFlags( engine ), (int)( FontAttributes.getFontHeight( this ) / 15.0 + 0.5 ) ) )
                : FontRegistry.getFontMetrics( FontRegistry.getFont( getFontFamily( engine ), getStyleFlags( engine ), (int)( FontAttributes.getFontHeight( this ) / 15.0 + 0.5 ) ) );
    }

    final String getFontFamily( ReportEngine2 engine ) {
        String family;
        // The cached family depends on the font settings at caching time; it is only recomputed
        // after resetFontMetrics.
        if( fontNameFormula == null ) {
            // does not change
            if( cachedFontFamily != null ) {
                return cachedFontFamily;
            }
            if( ReportEnvironment.isFeatureEnabled() ) {
                return cachedFontFamily = fontName;
            }
            return cachedFontFamily = FontUtils.getGenericFamily( fontName );
        }
        // formula changes
        family = FormulaValueHelper.getFormString( fontNameFormula, fontName, section );
        if( ReportEnvironment.isFeatureEnabled() ) {
            return family;
        }
        return FontUtils.getGenericFamily( family );
    }

    /**
     * Clears the cached font family and plain font metrics and recreates the FontMetric.
     */
    FontMetrics resetFontMetrics( ReportEngine2 engine ) {
        // The layout cache is kept; the family and the cached metrics are rebuilt.
        cachedFontFamily = null;
        this.plainMetrics = null;
        this.formattedMetrics = null;
        this.plainFontMetrics = null;
        return getFontMetrics( engine );
    }

    /**
     * Return the font metrics for the plain font to set the correct bounds for a
     * multi line text with different font heights.
     */
    FontMetrics getPlainFontMetrics( ReportEngine2 engine ) {
        if( fontNameFormula == null && fontSizeFormula == null && styleFormula == null ) {
            if( plainFontMetrics != null ) {
                return plainFontMetrics;
            }
            // Only the bold bit is passed here. This uses its own cache, separate from the
            // plainMetrics cache of getFontMetrics.
            return plainFontMetrics = FontRegistry.getFontMetrics( FontRegistry.getFont( getPlainFontFamily( engine ), (isBold ? 1 : 0), (int)( fontSize / 15.0 + 0.5 ) ) );
        }
        return FontRegistry.getFontMetrics( FontRegistry.getFont( getPlainFontFamily( engine ), getStyleFlags( engine ), (int)( FontAttributes.getFontHeight( this ) / 15.0 + 0.5 ) ) );
    }

    /**
     * This always maps to a generic family, but it shares cachedFontFamily with getFontFamily,
     * which may have stored the original name.
     */
    private final String getPlainFontFamily( ReportEngine2 engine ) {
        if( fontNameFormula == null ) {
            if( cachedFontFamily != null ) {
                return cachedFontFamily;
            }
            return cachedFontFamily = FontUtils.getGenericFamily( fontName );
        }
        return FontUtils.getGenericFamily( FormulaValueHelper.getFormString( fontNameFormula, fontName, section ) );
    }

    final int getEffectiveFontColor( ReportEngine2 engine ) {
        return FormulaValueHelper.getFormInteger( fontColorFormula, fontColor, section );
    }
    /**
    * Reads the data of a property tag. Font properties are applied here, property formulas and
    * common, border and hyperlink properties are passed to the super class.
    */
    @Override
    public ElementHandler beginElement( ReportTag contextTag, String elementName, Attributes atts, Map<String, Object> undoData ) throws XmlElementException {
        String result = "";
        // Property formula tags go to the super class whatever the context tag is.
        if( ReportTag.ofName( elementName ) == ReportTag.PropertyFormula ) {
            return super.beginElement( contextTag, elementName, atts, undoData );
        }
        if( contextTag != null ) {
            String value = atts.getValue( "value" );
            // A property tag without a value attribute is ignored.
            if( value == null ) {
                return null;
            }
            // Properties under any other context tag are ignored.
            switch( contextTag ) {
            case FontProperties:
                applyFontAttribute( elementName, value );
                break;
            case HyperlinkProperties:
            case BorderProperties:
            case CommonProperties:
                super.beginElement( contextTag, elementName, atts, undoData );
                break;
            default:
                break;
            }

        }

        return null;
    }

    /**
     * Font XML attributes.
     */
    public static enum FontAttribute {
        /**
         * DefaultAttribute is the fallback for unknown names; the other constant names are the XML
         * names written by writeFontProperties, so renaming them changes the file format.
         */
        DefaultAttribute,
        FontName,
        FontSize,
        FontStyle,
        FontColor,
        Strikeout,
        Underline;
    }

    final void applyFontAttribute( String attributeName, String value ) {
        FontAttribute attribute = FontAttribute.DefaultAttribute;
        try {
            // valueOf is case-sensitive, so "fontname" falls back to DefaultAttribute and is
            // ignored.
            attribute = FontAttribute.valueOf( attributeName );
        } catch( IllegalArgumentException ex ) {
            // unknown attribute names are ignored
        }
        switch( attribute ) {
        case FontName:
            fontName = value;
            break;
        case FontSize:
            // The XML size is read as twips, with no range check.
            fontSize = Integer.parseInt( value );
            break;
        case FontColor:
            fontColor = Integer.parseInt( value );
            break;
        case FontStyle:
            int style = Integer.parseInt( value );
            isBold = ( style & 1 ) != 0;
            isItalic = ( style & 2 ) != 0;
            break;
        case Strikeout:
            strikeout = Boolean.valueOf( value ).booleanValue();
            break;
        case Underline:
            underlined = Boolean.valueOf( value ).booleanValue();
            break;
        default:
            break;
        }
    }

    /**
     * Writes font properties.
     *
     * @param writer the writer used to write
     * @param level the indentation
     */
    final void writeFontProperties( final PrintWriter writer, int level ) {
        String indent = ReportHelper.getIndent( level );
        final int newLevel = level + 1;

        final StringBuilder buffer = new StringBuilder();
        // only values that differ from the defaults are written
        if( !defaultValues.equalsString( 1012, fontName ) ) {
            ReportXmlWriter.appendValueElement( buffer, newLevel, FontAttribute.FontName.name(), fontName );
        }
        if( !defaultValues.equalsInt( 1011, fontSize ) ) {
            ReportXmlWriter.appendValueElement( buffer, newLevel, FontAttribute.FontSize.name(), ReportXmlWriter.intToString( fontSize ) );
        }
        if( !defaultValues.equalsInt( 1014, fontColor ) ) {
            ReportXmlWriter.appendValueElement( buffer, newLevel, FontAttribute.FontColor.name(), ReportXmlWriter.intToString( fontColor ) );
        }
        if( !defaultValues.equalsInt( 1013, getFontStyle() ) ) {
            ReportXmlWriter.appendValueElement( buffer, newLevel, FontAttribute.FontStyle.name(), ReportXmlWriter.intToString( getFontStyle() ) );
        }
        // strikeout and underlined has no default value
        if( !defaultValues.equalsBoolean( 1015, strikeout ) ) {
            ReportXmlWriter.appendValueElement( buffer, newLevel, FontAttribute.Strikeout.name(), ReportXmlWriter.printBoolean( strikeout ) );
        }
        if( !defaultValues.equalsBoolean( 1016, underlined ) ) {
            ReportXmlWriter.appendValueElement( buffer, newLevel, FontAttribute.Underline.name(), ReportXmlWriter.printBoolean( underlined ) );
        }
        // Each formula is stored under the same name that its setter passes to attachFormula.
        if( fontNameFormula != null ) {
            fontNameFormula.savePropertyFormula( buffer, newLevel, "font name" );
        }
        if( fontSizeFormula != null ) {
            fontSizeFormula.savePropertyFormula( buffer, newLevel, "font size" );
        }
        if( styleFormula != null ) {
            styleFormula.savePropertyFormula( buffer, newLevel, "font style" );
        }
        if( strikeoutFormula != null ) {
            strikeoutFormula.savePropertyFormula( buffer, newLevel, "strikeout" );
        }
        if( underlineFormula != null ) {
            underlineFormula.savePropertyFormula( buffer, newLevel, "underline" );
        }
        if( fontColorFormula != null ) {
            fontColorFormula.savePropertyFormula( buffer, newLevel, "font color" );
        }
        // Nothing is written when all values equal the defaults and no formula is set; reading
        // then keeps the initializer defaults.
        if( buffer.length() > 0 ) {
            writer.print( indent + "<" + "FontProperties" + ">\n" );
            writer.print( buffer.toString() );
            writer.print( indent + "<" + "/" + "FontProperties" + ">\n" );
        }
    }
}
