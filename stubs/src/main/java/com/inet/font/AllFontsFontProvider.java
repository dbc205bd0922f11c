// Stand-in for the platform's class com.inet.font.AllFontsFontProvider (the maker's platform is not served by any registry).
package com.inet.font;

import com.inet.http.servlet.ClientLocale;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Gives the font families that are installed in the system.
 */
public class AllFontsFontProvider {

    private static final AllFontsFontProvider INSTANCE = new AllFontsFontProvider();

    private AllFontsFontProvider() {
    }

    /**
     * @return the provider
     */
    public static AllFontsFontProvider getInstance() {
        return INSTANCE;
    }

    /**
     * @return the installed font families, with their names in the locale of the client
     */
    public List<FontFamily> getAvailableFonts() {
        Locale locale = ClientLocale.getThreadLocale();
        List<FontFamily> fonts = new ArrayList<>();
        for( String name : GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames( Locale.ENGLISH ) ) {
            String localizedName = new Font( name, Font.PLAIN, 1 ).getFamily( locale );
            fonts.add( new FontFamily( name, localizedName.equals( name ) ? null : localizedName ) );
        }
        return fonts;
    }
}
