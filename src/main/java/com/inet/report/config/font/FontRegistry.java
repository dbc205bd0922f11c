package com.inet.report.config.font;

import com.inet.report.config.font.loader.FontLoader;
import com.inet.report.config.font.loader.FontMetricsCache;
import com.inet.report.config.font.loader.FontPathLoader;
import com.inet.report.config.font2.FontMetrics2;
import com.inet.report.config.font2.FontMetricsFactory;
import com.inet.report.config.font2.FontPool;
import com.inet.report.config.font2.TrueTypeSubsetWriter;

import java.awt.Font;
import java.awt.FontMetrics;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The font registry to access all available fonts.<br>
 * This registry uses instances of the {@link FontMetrics2} that hold the data that were readed from the font internal data.<br>
 * <br>
 * To access the {@link FontMetrics2} for a font use the static method {@link #loadFont(String, int, FontNameProvider, Map)} to get and
 * register the font for the system.
 * 
 */
public class FontRegistry {

    /**
     * Guards reloadFonts and family resolution when they are called from this class.
     */
    private static final Object LOCK = new Object();

    private static List<ChangeListener> listeners = new ArrayList<ChangeListener>();

    /**
     * Reloads under LOCK, then notifies each listener with a new event once the lock is released.
     */
    static void notifyChanged( Object source )
    {
        synchronized( LOCK )
        {
            reloadFonts();
        }

        for( int x = 0; x < listeners.size(); x++ )
        {
            ChangeListener changeListener = listeners.get( x );
            changeListener.stateChanged( new ChangeEvent( source ) );
        }
    }

    /**
     * Add an listener that will be notified on a change of the fonts.
     * 
     * @param listener the listener to add. No check will be done, if the listener exists.
     */
    public static void addChangeListener( ChangeListener listener )
    {
        listeners.add( listener );
    }

    /**
     * Remove an existing listener.
     * 
     * @param listener the listener to remove.
     */
    public static void removeChangeListener( ChangeListener listener )
    {
        listeners.remove( listener );
    }

    /**
     * Create the font that can be used to create the texts in the graphics methods.
     * 
     * @param name the name of the font
     * @param style the style of the font
     * @param baseSize the size of font
     * @return the font
     */
    public static final Font getFont( String name, int style, int baseSize )
    {
        return FontLoader.getFont( name, style, baseSize );
    }

    /**
     * Get the metrics for given font.
     * 
     * @param font the font
     * @return The {@link FontMetrics} instance for this font.
     */
    public static final FontMetrics getFontMetrics( Font font )
    {
        return FontMetricsCache.getFontMetrics( font );
    }

    /**
     * Reloads all fonts.
     */
    public static final void reloadFonts()
    {
        // This order is fixed: families are refreshed, font paths and the EUDC font are loaded,
        // and families are resolved last. notifyChanged and getFontList call it under LOCK.
        com.inet.report.config.font.loader.FontRegistry.refresh();
        FontPathLoader.loadFonts();
        EudcFonts.load();
        com.inet.report.config.font.loader.FontRegistry.resolveFamilies();
    }

    /**
     * Getting the font data for a font.
     * 
     * @param subFamilyName the font name or a full path to a TrueType font
     * @param fontStyle the font style for the font specified by subFamilyName parameter
     * @param loaderStatus set to provide information if the loader found and load the given font
     * @return The metrics for the font
     */
    public final static TrueTypeSubsetWriter loadFont( String subFamilyName, int fontStyle, Map loaderStatus )
    {
        // The cast assumes createMetrics returns a TrueTypeSubsetWriter when its loading flag is
        // true.
        return (TrueTypeSubsetWriter)FontMetricsFactory.createMetrics( subFamilyName, fontStyle, null, true, loaderStatus );
    }

    /**
     * Getting the font data for a font.
     * 
     * @param subFamilyName the font name or a full path to a TrueType font
     * @param fontStyle the font style for the font specified by subFamilyName parameter
     * @return The metrics for the font
     */
    public final static FontMetrics2 findFont( String subFamilyName, int fontStyle )
    {
        return FontMetricsFactory.createMetrics( subFamilyName, fontStyle, null, false, null );
    }

    /**
     * Getting the font data for a font.
     * 
     * @param name the font name or a full path to a TrueType font
     * @param style the font style for the font specified by name parameter
     * @param families a list of font names
     * @param loaderStatus set to provide information if the loader found and load the given font
     * @return The metrics for the font
     */
    public final static TrueTypeSubsetWriter loadFont(
                                                       String name,
                                                       int style,
                                                       FontNameProvider families,
                                                       Map loaderStatus )
    {
        return (TrueTypeSubsetWriter)FontMetricsFactory.createMetrics( name, style, families, true, loaderStatus );
    }

    /**
     * Get a list with the available fonts. The fonts are loaded first if this was not done yet.
     * 
     * @return the list with font descriptions
     */
    public static List<FontDescriptor> getFontList()
    {
        // The first check skips the lock once fonts are set up. The second check, under the lock,
        // makes concurrent first callers reload only once.
        if( !com.inet.report.config.font2.FontRegistry.isInitialized() )
            synchronized( LOCK )
            {
                if( !com.inet.report.config.font2.FontRegistry.isInitialized() )
                    reloadFonts();
            }

        synchronized( LOCK )
        {
            // Families are resolved again on every call, even without a reload.
            com.inet.report.config.font.loader.FontRegistry.resolveFamilies();
            return com.inet.report.config.font.loader.FontRegistry.getFamilies();
        }
    }

    /**
     * Add a temporary font from the given font data
     */
    public static void loadFontData( byte[] bytes )
    {
        FontPool.addTemporaryFont( bytes );
    }

    /**
     * Register the fonts of the given font file.
     * 
     * @param fontFile the path to the font file
     */
    public static void registerFontFile( String fontFile )
    {
        com.inet.report.config.font2.FontRegistry.registerFonts( fontFile, 0, false );
    }
}
