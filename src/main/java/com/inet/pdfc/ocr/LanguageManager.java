/*
 * Finds the language of each document of the current comparison from the session properties, and
 * falls back to English. The properties hold either a detected language name or the Tesseract
 * language that was used for OCR. One shared instance serves all callers, and the installed
 * detection extension is looked up from the plugin manager again on each call.
 */
package com.inet.pdfc.ocr;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.config.LanguageValues;
import com.inet.pdfc.thread.PdfcSession;
import com.inet.plugin.ServerPluginManager;

import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * Gives the languages of the documents of the current comparison.
 */
@InternalApi
public class LanguageManager
{
    private static final LanguageManager INSTANCE = new LanguageManager();

    /**
     * @return the instance
     */
    public static LanguageManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * The installed language detection.
     * @return the detection or null if none is installed
     */
    public static LanguageDetection getLanguageDetection()
    {
        List<LanguageDetection> list = ServerPluginManager.getInstance().get( LanguageDetection.class );
        // When several plugins provide a detection, the first registered one wins.
        return list.isEmpty() ? null : list.get( 0 );
    }

    /**
     * The language of a document of the current comparison: the detected language, else the language used to read it,
     * else English.
     * @param first true for the first document
     * @return the language
     */
    public Language getLanguage( boolean first )
    {
        if( PdfcSession.hasSession() )
        {
            Properties properties = PdfcSession.getSession().getSessionProperties();
            String detected = properties.getProperty( first ? PdfcSession.KEY_LANGUAGE_FIRST : PdfcSession.KEY_LANGUAGE_SECOND );
            if( detected != null )
            {
                // The detected value is an English language name. It is matched, ignoring case,
                // against the English display name of every available locale, and the first match
                // gives the result.
                for( Locale locale : Locale.getAvailableLocales() )
                {
                    if( detected.equalsIgnoreCase( locale.getDisplayLanguage( Locale.ENGLISH ) ) )
                    {
                        // Only the language code is kept, so a match on a regional locale still
                        // yields a language without a country.
                        return new Language( new Locale( locale.getLanguage() ) );
                    }
                }
            }
            String tess = properties.getProperty( first ? PdfcSession.KEY_LANGUAGE_FIRST_OCR : PdfcSession.KEY_LANGUAGE_SECOND_OCR );
            if( tess != null )
            {
                // Only the part before the first underscore is looked up, e.g. "chi_sim" becomes
                // "chi". A value that is not in the map falls through to English.
                String iso = LanguageValues.TESS_MAP.get( tess.contains( "_" ) ? tess.substring( 0, tess.indexOf( '_' ) ) : tess );
                if( iso != null )
                {
                    return new Language( new Locale( iso ) );
                }
            }
        }
        return new Language( Locale.ENGLISH );
    }

    /**
     * The language of a locale name.
     * @param localeName a language tag, e.g. "de" or "zh-CN"
     * @return the language
     */
    public Language getLanguage( String localeName )
    {
        return new Language( Locale.forLanguageTag( localeName ) );
    }
}
