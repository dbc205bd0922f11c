package com.inet.report.config.font;

import java.awt.GraphicsEnvironment;

/**
 * A font provider that uses the fonts of the local graphics environment.
 */
public class LocalFontProvider extends FontRegistry2 {

    /**
     * Created when the class loads, so getInstance2 never returns null.
     */
    private static LocalFontProvider instance2 = new LocalFontProvider( GraphicsEnvironment.getLocalGraphicsEnvironment() );

    /**
     * Create an instance that use the given {@link GraphicsEnvironment}.
     * 
     * @param env The graphics environment. Must not be null.
     */
    LocalFontProvider( GraphicsEnvironment env )
    {
        super( env );
    }

    /**
     * Get the single instance of the {@link LocalFontProvider}. The return value is never null.
     * 
     * @return The instance.
     */
    public static LocalFontProvider getInstance2()
    {
        return instance2;
    }

    /**
     * Use the system fonts.
     * 
     * @return true
     */
    @Override
    protected boolean isUseSystemFonts()
    {
        return true;
    }

}
