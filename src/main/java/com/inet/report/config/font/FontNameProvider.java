package com.inet.report.config.font;

/**
 * Collects the names that are registered while a font is created.
 */
public interface FontNameProvider
{

    /**
     * Return the registered names.
     * 
     * @return the names.
     */
    public Object[] getFontNames();

    /**
     * Add a name.
     * 
     * @param key the name.
     */
    public void registerFontName( String key );
}
