/*
 * Holds the document languages that profiles can choose, as Language entries in the list of its
 * base class. Two static maps translate between tesseract's three-letter codes and two-letter ISO
 * codes; they are built once from the JDK's language list. The shared DEFAULT_INSTANCE is filled
 * with addLanguage and emptied with reset. setAutoEnabled adds or removes the "auto-detect" entry
 * at the front of the list. All three methods are synchronized on the instance.
 */
package com.inet.pdfc.config;

import com.inet.annotations.InternalApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

/**
 * The document languages a profile can choose: the installed OCR languages, named by their tesseract codes, and
 * "auto-detect" when a language detection is installed.
 */
@InternalApi
public class LanguageValues extends ValidValueProvider
{
    /**
     * Maps the tesseract language codes (ISO 639-2) to ISO 639-1 codes, e.g. "deu" to "de".
     */
    public static final Map<String, String> TESS_MAP = new HashMap<>();

    /**
     * Maps ISO 639-1 codes to tesseract language codes, e.g. "de" to "deu".
     */
    public static final Map<String, String> ISO_TO_TESS = new HashMap<>();

    /**
     * Entries put after the loop overwrite what the loop put for the same code.
     */
    static
    {
        for( String iso : Locale.getISOLanguages() )
        {
            String tess = new Locale( iso ).getISO3Language();
            TESS_MAP.put( tess, iso );
            ISO_TO_TESS.put( iso, tess );
        }
        // tesseract names Chinese by its bibliographic code
        TESS_MAP.put( "chi", "zh" );
        // After the loop "chi" maps to "zh", while "zh" maps to the simplified model "chi_sim", so
        // for Chinese the two maps are not exact inverses.
        ISO_TO_TESS.put( "zh", "chi_sim" );
    }

    /**
     * The value of automatic language detection.
     */
    private static final String AUTO_DETECT = "auto-detect";

    /**
     * The languages of the profiles.
     */
    public static final LanguageValues DEFAULT_INSTANCE = new LanguageValues();

    private boolean autoEnabled;

    private LanguageValues()
    {
        super( new ArrayList<>() );
    }

    /**
     * Removes all languages.
     */
    public synchronized void reset()
    {
        // The auto-detect entry survives a reset, which keeps the list in line with the
        // autoEnabled flag that reset does not change.
        getValidValues().removeIf( v -> !AUTO_DETECT.equals( v.getProfileValue() ) );
    }

    /**
     * Adds a language.
     * @param language the tesseract code of the language
     * @param displayName supplies the name to show
     */
    public synchronized void addLanguage( String language, Supplier<String> displayName )
    {
        // Duplicates are not checked; adding a code twice lists it twice.
        getValidValues().add( new Language( language, displayName ) );
    }

    /**
     * Sets whether the language can be detected automatically.
     * @param autoEnabled true to offer "auto-detect"
     */
    public synchronized void setAutoEnabled( boolean autoEnabled )
    {
        // The flag stops a second auto-detect entry when it is enabled twice; index 0 puts the
        // entry first in the list.
        if( autoEnabled && !this.autoEnabled )
        {
            getValidValues().add( 0, new Language( AUTO_DETECT, () -> AUTO_DETECT ) );
        }
        else if( !autoEnabled )
        {
            getValidValues().removeIf( v -> AUTO_DETECT.equals( v.getProfileValue() ) );
        }
        this.autoEnabled = autoEnabled;
    }

    /**
     * A language with a name that is computed when asked for.
     */
    private static class Language implements ValidValue
    {
        private final String code;

        private final Supplier<String> displayName;

        private Language( String code, Supplier<String> displayName )
        {
            this.code = code;
            this.displayName = displayName;
        }

        @Override
        public String getProfileValue()
        {
            return code;
        }

        @Override
        public String getDisplayString()
        {
            // The supplier is called on each request, so the name is computed anew and never
            // cached.
            return displayName.get();
        }

        @Override
        public String toString()
        {
            return code;
        }
    }
}
