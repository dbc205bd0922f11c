/*
 * Detects the language of a text with the optimaize language detector and maps the result to a
 * Language through LanguageManager. The detector is built from the built-in profiles on the first
 * call. Building is attempted only once, so if it fails, every call returns null. Each detection
 * tries the large-text settings first and falls back to the short-clean-text settings, returning
 * null when neither finds a language.
 */
package com.inet.pdfc.analysis.language;

import com.google.common.base.Optional;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.ocr.Language;
import com.inet.pdfc.ocr.LanguageDetection;
import com.inet.pdfc.ocr.LanguageManager;
import com.optimaize.langdetect.LanguageDetector;
import com.optimaize.langdetect.LanguageDetectorBuilder;
import com.optimaize.langdetect.i18n.LdLocale;
import com.optimaize.langdetect.ngram.NgramExtractors;
import com.optimaize.langdetect.profiles.LanguageProfile;
import com.optimaize.langdetect.profiles.LanguageProfileReader;
import com.optimaize.langdetect.text.CommonTextObjectFactories;
import com.optimaize.langdetect.text.TextObject;

import java.util.List;

/**
 * This class detects the language and return the tesseract configuration for this language
 */
public class LanguageDetectionImpl implements LanguageDetection {

    /**
     * Set once during lazy initialization and never changed afterwards.
     */
    private List<LanguageProfile> profiles;
    private LanguageDetector detector;
    private boolean initialized = false;

    /**
     * {@inheritDoc}
     */
    @Override
    public Language getLanguage( String text ) {
        // lazy init of the language detector on first use
        if( !initialized ) {
            // The flag is checked again inside the lock so that only one thread builds the
            // detector.
            synchronized( this ) {
                if( !initialized ) {
                    try {
                        profiles = new LanguageProfileReader().readAllBuiltIn();
                        detector = LanguageDetectorBuilder.create( NgramExtractors.standard() ).withProfiles( profiles )
                                .build();
                    } catch( Throwable e ) {
                        PDFCCore.LOGGER_CORE.error( e );
                    } finally {
                        // Set in finally, so a failed build is not retried and detector stays
                        // null.
                        initialized = true;
                    }
                }
            }
        }

        if( detector == null ) {
            return null;
        }
        TextObject textObject = CommonTextObjectFactories.forDetectingOnLargeText().forText( text );

        Optional<LdLocale> lang = detector.detect( textObject );

        if( !lang.isPresent() ) {
            // The large-text object found nothing, so the same text is tried with the
            // short-clean-text object.
            textObject = CommonTextObjectFactories.forDetectingShortCleanText().forText( text );
            lang = detector.detect( textObject );
            if( !lang.isPresent() ) {
                return null;
            }
        }

        // The locale string is the language code plus "-" and the region if one is present. For
        // example, language "de" with region "AT" gives "de-AT", and with no region gives "de".
        String locale = lang.get().getLanguage() + ( lang.get().getRegion().isPresent() ? "-" + lang.get().getRegion().get() : "" );

        return LanguageManager.getInstance().getLanguage( locale );
    }

}
