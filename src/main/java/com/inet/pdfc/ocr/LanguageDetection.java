package com.inet.pdfc.ocr;

import com.inet.annotations.InternalApi;

/**
 * Extension that detects the language of a text.
 */
@InternalApi
public interface LanguageDetection
{
    /**
     * Detects the language.
     * @param text the text
     * @return the language or null if unknown
     */
    public Language getLanguage( String text );
}
