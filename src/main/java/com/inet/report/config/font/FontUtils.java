package com.inet.report.config.font;

import com.inet.report.ReportHelper;

import java.awt.Font;
import java.awt.font.TextAttribute;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Collection of methods for font management.
 */
public class FontUtils
{

    // font class values returned by getFontClass

    public static final int FONT_CLASS_1 = 1;

    public static final int FONT_CLASS_2 = 2;

    public static final int FONT_CLASS_3 = 3;

    public static final int FONT_CLASS_4 = 4;

    public static final int FONT_CLASS_5 = 5;

    public static final int FONT_CLASS_6 = 6;

    public static final int FONT_CLASS_10 = 10;

    /**
     * Set through setSettings; if still null, getSettings creates a default on first use.
     */
    private static FontSettings settings;

    /**
     * Determine the generic font family for a TrueType font name. If no mapping is found "SANSSERIF" is returned.
     * 
     * @param ttfFamily the name of the font family
     * @return the generic family
     */
    public static String getGenericFamily( String ttfFamily )
    {
        String javaFamily;
        // Never returns null: unmapped names fall back to "SANSSERIF".
        javaFamily = mapGenericFamily( ttfFamily );
        if( javaFamily == null )
        {
            javaFamily = "SANSSERIF";
        }

        return javaFamily;
    }

    /**
     * Find a mapping from the name of the TrueType font and the java generic families. This method return <code>null</code> if no mapping was found.
     * 
     * @param ttfFamily the name of the font family
     * @return the generic family or <code>null</code> if no mapping was found
     */
    public static String mapGenericFamily( String ttfFamily )
    {
        String javaFamily = null;
        // Order matters because "serif" is a substring of "sans serif". Checking the sans forms
        // first makes "Microsoft Sans Serif" map to SANSSERIF, not SERIF. A null name throws
        // NullPointerException.
        String lkName = ttfFamily.toLowerCase();
        if( lkName.indexOf( "sansserif" ) != -1 || lkName.indexOf( "sans serif" ) != -1 )
        {
            javaFamily = "SANSSERIF";
        }
        else if( lkName.indexOf( "serif" ) != -1 )
        {
            javaFamily = "SERIF";
        }
        else if( lkName.indexOf( "monospaced" ) != -1 )
        {
            javaFamily = "MONOSPACED";
        }
        else if( lkName.indexOf( "browallia" ) != -1 )
        { // Thailand
            javaFamily = "SANSSERIF";
        }
        else if( lkName.indexOf( "cordia" ) != -1 )
        { // Thailand
            javaFamily = "MONOSPACED";
        }
        else if( lkName.indexOf( "angsana" ) != -1 )
        { // Thailand
            javaFamily = "SERIF";
        }
        else if( lkName.indexOf( "gulim" ) != -1 )
        { // Korea
            javaFamily = "SANSSERIF";
        }
        else if( lkName.indexOf( "batang" ) != -1 )
        { // Korea
            javaFamily = "SERIF";
        }
        else if( lkName.indexOf( "gothic" ) != -1 )
        { // Japanese
            javaFamily = "SANSSERIF";
        }
        else if( lkName.indexOf( "mincho" ) != -1 )
        { // Japanese
            javaFamily = "SERIF";
        }
        else if( lkName.equals( "david" ) )
        { // Hebrew
            javaFamily = "SERIF";
        }
        else if( lkName.indexOf( "simsun" ) != -1 )
        { // Chinese
            javaFamily = "SERIF";
        }
        else if( lkName.indexOf( "mingliu" ) != -1 )
        { // Chinese
            javaFamily = "SERIF";
        }
        else if( lkName.indexOf( "arial" ) != -1 )
        {
            javaFamily = "SANSSERIF";
        }
        else if( lkName.indexOf( "times" ) != -1 )
        {
            javaFamily = "SERIF";
        }
        else if( lkName.indexOf( "courier" ) != -1 )
        {
            javaFamily = "MONOSPACED";
        }
        else if( lkName.equals( "helvetica" ) )
        {
            javaFamily = "SANSSERIF";
        }
        else if( lkName.equals( "verdana" ) )
        {
            javaFamily = "SANSSERIF";
        }
        else if( lkName.equals( "dialog" ) )
        {
            javaFamily = "SANSSERIF";
        }
        else if( lkName.equals( "dialoginput" ) )
        {
            javaFamily = "MONOSPACED";
        }
        else if( lkName.indexOf( "comic" ) != -1 )
        {
            javaFamily = "SANSSERIF";
        }
        return javaFamily;
    }

    /**
     * Create a generic java font.
     * <p>
     * The current font mapping has values: <br>
     * <table>
     * <tr>
     * <th>style</th>
     * <th>bit0</th>
     * <th>bit1</th>
     * <th>description</th>
     * </tr>
     * <tr>
     * <td>0</td>
     * <td></td>
     * <td></td>
     * <td>plain text</td>
     * </tr>
     * <tr>
     * <td>1</td>
     * <td><pre>*</td>
     * <td></td>
     * <td>bold</td>
     * </tr>
     * <tr>
     * <td>2</td>
     * <td></td>
     * <td><pre>*</td>
     * <td>italic</td>
     * </tr>
     * <tr>
     * <td>3</td>
     * <td><pre>*</td>
     * <td><pre>*</td>
     * <td>bold and italic </td>
     * </tr>
     * </table>
     * </p>
     * 
     * @param fontName the font family name
     * @param style the font style bits
     * @param twips font size in twips
     * @return a new font
     */
    public final static Font createFont( String fontName, int style, int twips )
    {
        //style is mapped to only use the first 2 bits
        style = style & 3;
        Hashtable<TextAttribute, Object> attributes = new Hashtable<TextAttribute, Object>();
        // Size is twips divided by 15, e.g. 300 twips gives 20.0.
        attributes.put( TextAttribute.SIZE, new Float( twips / 15.0 ) );
        attributes.put( TextAttribute.FAMILY, fontName );
        // Font.BOLD is bit 0 and Font.ITALIC is bit 1, matching the table above. Italic is
        // expressed as oblique posture.
        if( ( style & Font.BOLD ) > 0 )
        {
            attributes.put( TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD );
        }
        if( ( style & Font.ITALIC ) > 0 )
        {
            attributes.put( TextAttribute.POSTURE, TextAttribute.POSTURE_OBLIQUE );
        }

        return new Font( attributes );
    }

    /**
     * Return the FontClass.
     * 
     * @param ttfFamily the name of the font family
     * @return Descriptor values FONT_CLASS_1, FONT_CLASS_2, ...
     */
    public static int getFontClass( String ttfFamily )
    {
        // Only exact names are matched. "Arial Unicode" is the one case-sensitive prefix test, so
        // "arial unicode ms" falls through to FONT_CLASS_10. FONT_CLASS_2, 4 and 6 are never
        // returned here.
        if( ttfFamily.equalsIgnoreCase( "Arial" ) )
        {
            return FONT_CLASS_1;
        }
        else if( ttfFamily.equalsIgnoreCase( "Times New Roman" ) )
        {
            return FONT_CLASS_1;
        }
        else if( ttfFamily.equalsIgnoreCase( "Courier New" ) )
        {
            return FONT_CLASS_1;
        }
        else if( ttfFamily.startsWith( "Arial Unicode" ) )
        {
            return FONT_CLASS_1;
        }
        else if( ttfFamily.equalsIgnoreCase( "Browallia" ) )
        {
            return FONT_CLASS_5;
        }
        else if( ttfFamily.equalsIgnoreCase( "Cordia" ) )
        {
            return FONT_CLASS_5;
        }
        else if( ttfFamily.equalsIgnoreCase( "Angsana New" ) )
        {
            return FONT_CLASS_5;
        }
        else if( ttfFamily.equalsIgnoreCase( "Gulim" ) )
        {
            return FONT_CLASS_5;
        }
        else if( ttfFamily.equalsIgnoreCase( "Batang" ) )
        {
            return FONT_CLASS_5;
        }
        else if( ttfFamily.equalsIgnoreCase( "MS Gothic" ) )
        {
            return FONT_CLASS_5;
        }
        else if( ttfFamily.equalsIgnoreCase( "Mincho" ) )
        {
            return FONT_CLASS_5;
        }
        else if( ttfFamily.equalsIgnoreCase( "Simsun" ) )
        {
            return FONT_CLASS_5;
        }
        else if( ttfFamily.equalsIgnoreCase( "Mingliu" ) )
        {
            return FONT_CLASS_5;
        }
        else if( ttfFamily.equalsIgnoreCase( "Verdana" ) )
        {
            return FONT_CLASS_3;
        }
        return FONT_CLASS_10;
    }

    /**
     * Look if a font is a fixed width font.
     * 
     * @param ttfFamily the name of the font family
     * @return <code>true</code> if the font has a fixed width else <code>false</code>.
     */
    public static boolean isFixedWidthFont( String ttfFamily )
    {
        // Only these exact names, compared in lower case, count as fixed width. Other monospaced
        // fonts return false.
        String lk = ttfFamily.toLowerCase();
        if( lk.equals( "courier new" ) )
        {
            return true;
        }
        else if( lk.equals( "ms gothic" ) )
        { // Japan
            return true;
        }
        else if( lk.equals( "ms mincho" ) )
        { // Japan
            return true;
        }
        else if( lk.equals( "simsun" ) )
        { // China
            return true;
        }
        else if( lk.equals( "mingliu" ) )
        { // Taiwan
            return true;
        }
        return false;
    }

    /**
     * Returns a byte array for the specified string. Each char is cast to a byte.
     * 
     * @param s The string to map to a byte array.
     * @return the byte array.
     */
    public static byte[] getBytes( String s )
    {
        byte b[] = new byte[s.length()];
        for( int i = 0; i < s.length(); i++ )
        {
            b[i] = (byte)s.charAt( i );
        }
        return b;
    }

    /**
     * @return the settings
     */
    public static FontSettings getSettings()
    {
        // Default when nothing was set: system fonts enabled and an empty font file path.
        if( settings == null )
        {
            settings = new FontSettings()
            {

                @Override
                public String getFontFilePath()
                {
                    return "";
                }

                @Override
                public boolean isSystemFontsEnabled()
                {
                    return true;
                }
            };
        }
        return settings;
    }

    /**
     * Create a DocumentBuilderFactory. The method will first try to return a Xerces DocumentBuilderFactoryImpl. If this fails it returns a {@link DocumentBuilderFactory#newInstance()}
     * object.
     * 
     * @return a DocumentBuilderFactory.
     */
    public static DocumentBuilderFactory newDocumentBuilderFactory()
    {
        try
        {
            // Loaded by reflection. Any failure, such as a missing or inaccessible class, is
            // logged at info level and the standard factory lookup is used instead.
            Class<?> clazz = Class.forName( "com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl" );
            return (DocumentBuilderFactory)clazz.newInstance();
        }
        catch( Exception e )
        {
            ReportHelper.info( "DocumentBuilderFactory: " + e.getMessage() );
        }
        return DocumentBuilderFactory.newInstance();
    }

    /**
     * @param settings the settings to set
     */
    public static void setSettings( FontSettings settings )
    {
        // After a replacement, notifyChanged and refreshRegistry on the old settings object do
        // nothing.
        FontUtils.settings = settings;
    }

    /**
     * Look if char is a double byte char.
     * 
     * @param ch The char to check.
     * @return <code>true</code> if char is a double byte char.
     */
    public static boolean isDoubleByteChar( char ch )
    {
        // private use 0xE000 - 0xF8FF
        if( ch >= 0xE000 && ch <= 0xF8FF )
        {
            return true;
        }

        // supplementary private use  0xF0000 - 0xFFFFF, 0x100000 - 0x10FFFD
        if( ch >= 0xF0000 && ch <= 0x10FFFF )
        {
            return true;
        }

        // The upper bound is exclusive, so 0x8DFF itself returns false.
        if( ch >= 0x8140 && ch < 0x8DFF )
        {
            return true;
        }
        return false;
    }

    /**
     * General settings for font handling.
     */
    public static abstract class FontSettings
    {
        /**
         * Fire event that settings has been changed.
         * 
         * @param src the source of the event used to build the targets.
         */
        public void notifyChanged( Object src )
        {
            // Only the settings object currently installed forwards events.
            if( FontUtils.getSettings() == this )
            {
                // Notify listeners!
                FontRegistry.notifyChanged( src );
            }
        }
        
        /**
         * Force refresh of registry.
         * 
         * @param src the source of the event, not used
         */
        public void refreshRegistry( @SuppressWarnings( "unused" ) Object src )
        {
            if( FontUtils.getSettings() == this )
            {
                FontRegistry2 fontRegistryInstance = FontRegistry2.getInstance();
                // getAvailableFonts loads the list if needed, so stateChanged then always finds a
                // list, discards it and fires a change event.
                if( fontRegistryInstance.getAvailableFonts() != null )
                {
                    fontRegistryInstance.stateChanged( null );
                }
            }
        }

        /**
         * Return <code>true</code> if system fonts are used to implement fonts not supported by an integrated fonts.
         * 
         * @return <code>true</code> if system fonts are used for missing fonts for standard fonts.
         */
        public abstract boolean isSystemFontsEnabled();

        /**
         * Return the filepath for fonts.
         * 
         * @return filepath where to find fonts.
         */
        public abstract String getFontFilePath();
    }
}
