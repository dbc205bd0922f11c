/*
 * Wraps a Locale and derives from it the English language name used for display and the code
 * handed to Tesseract.
 */
package com.inet.pdfc.ocr;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.config.LanguageValues;

import java.util.Locale;

/**
 * The language of a document.
 */
@InternalApi
public class Language
{
    private final Locale locale;

    /**
     * Create a language.
     * @param locale the locale of the language
     */
    public Language( Locale locale )
    {
        this.locale = locale;
    }

    /**
     * The English name of the language, e.g. "German" or "Chinese".
     * @return the name
     */
    public String getCountry()
    {
        return locale.getDisplayLanguage( Locale.ENGLISH );
    }

    /**
     * The code of the language for tesseract, e.g. "deu".
     * @return the code
     */
    public String getTesseract()
    {
        // The Tesseract code is looked up by the ISO language code, and a code without an entry is
        // returned unchanged. A locale whose code has no mapping therefore passes its ISO code
        // straight to Tesseract.
        String tess = LanguageValues.ISO_TO_TESS.get( locale.getLanguage() );
        return tess != null ? tess : locale.getLanguage();
    }

    @Override
    public String toString()
    {
        return getCountry();
    }
}
