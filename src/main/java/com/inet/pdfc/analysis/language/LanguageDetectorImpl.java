/*
 * Detects the language of a piece of text and maps the result to the application's Language
 * objects. The n-gram profiles and the detector are built once, on the first call, inside a
 * double-checked lock. Detection first uses the large-text factory and falls back to the
 * short-clean-text factory. The detected locale is turned into a name string and looked up in
 * LanguageManager.
 */
package com.inet.pdfc.analysis.language;

import com.google.common.base.Optional;
import com.inet.pdfc.PDFCCorePlugin;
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

import java.io.IOException;
import java.util.List;

/**
 * {@link LanguageDetection} implementation
 */
public class LanguageDetectorImpl implements LanguageDetection {

    /**
     * All three fields are written only inside the synchronized block and keep the first result
     * for the life of the instance.
     */
    private List<LanguageProfile> languageProfiles;
    private LanguageDetector languageDetector;
    private boolean profilesLoaded = false;

    @Override
    public Language getLanguage(String text) {
        // The outer check skips locking once loading has been done; the inner check stops a second
        // thread from reading the profiles again after it waited on the lock.
        if (!this.profilesLoaded) {
            synchronized (this) {
                if (!this.profilesLoaded) {
                    try {
                        this.languageProfiles = new LanguageProfileReader().readAllBuiltIn();
                        this.languageDetector = LanguageDetectorBuilder.create(NgramExtractors.standard()).withProfiles(this.languageProfiles).build();
                    } catch (IOException e) {
                        PDFCCorePlugin.LOGGER_CORE.error(e);
                    } finally {
                        // The flag is set in finally, so a failed read is logged and never tried
                        // again.
                        this.profilesLoaded = true;
                    }
                }
            }
        }
        // first try the text object factory meant for large text
        TextObject textObject = CommonTextObjectFactories.forDetectingOnLargeText().forText(text);

        // Then look for the language
        Optional<LdLocale> lang = this.languageDetector.detect(textObject);
        // The large-text settings can give no result, so the same text is run again with the short
        // clean text settings before null is returned.
        if (!lang.isPresent()) {
            // if we don't have a result, try again with the factory for short clean text
            textObject = CommonTextObjectFactories.forDetectingShortCleanText().forText(text);
            lang = this.languageDetector.detect(textObject);
            if (!lang.isPresent()) {
                // if we also don't have a result, return null
                return null;
            }
        }

        // The language code and, when present, the region are joined with a dash, so a locale with
        // language pt and region BR becomes "pt-BR", and one with no region stays just "pt".
        String localeName = lang.get().getLanguage() + (lang.get().getRegion().isPresent() ? "-" + lang.get().getRegion().get() : "");

        return LanguageManager.getInstance().getLanguage(localeName);
    }
}
