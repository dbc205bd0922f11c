/*
 * Collects the text of a document page by page and, once enough text is gathered or the last page
 * is reached, detects its language and stores it in the session properties. setProfile runs first
 * and decides between auto-detection and a fixed language. When the language is fixed, it writes
 * that language for both documents, and analyze and isFinished then do nothing. When
 * auto-detecting, each analyze call adds the page's text to a shared buffer. Detection runs once
 * per document, after which the buffer is cleared and later pages are skipped until a page with
 * index 0 starts the next document.
 */
package com.inet.pdfc.analysis.language;

import com.inet.pdfc.config.CompareType;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.generator.analysis.DocumentPreAnalyze;
import com.inet.pdfc.generator.analysis.FeatureKey;
import com.inet.pdfc.generator.filter.ConvertFilter;
import com.inet.pdfc.generator.filter.ISortFilter;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.model.TextElement;
import com.inet.pdfc.ocr.Language;
import com.inet.pdfc.ocr.LanguageManager;
import com.inet.pdfc.thread.PdfcSession;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

/**
 * Pre analyze the document language and set it into session properties
 */
public class LanguagePreAnalyzer implements DocumentPreAnalyze {

    /**
     * This buffer holds the text of the current document only and is replaced with an empty one
     * after each detection.
     */
    private StringBuilder textBuffer = new StringBuilder();
    private boolean textComplete = false;
    /**
     * The limit is checked only before a page is added, so one large page can push the buffer past
     * 50000 characters.
     */
    private final int maxTextLength = 50000;

    private boolean autoDetect = true;

    @Override
    public ISortFilter setProfile(IProfile profile) {
        String language = profile.getString(PDFCProperty.DOCUMENT_LANGUAGE);
        // Any other value, including null, is treated as a fixed language name.
        autoDetect = "auto-detect".equals(language);
        if(!autoDetect) {
            Properties properties = PdfcSession.getSession().getSessionProperties();
            properties.put("document.first.tess", language);
            properties.put("document.second.tess", language);
        }
        // No sort filter is provided.
        return null;
    }

    @Override
    public List<FeatureKey> getProvidedPreAnalyzeFeatures() {
        return Arrays.asList(AnalysisLanguagePlugin.FEATURE_LANGUAGE_DETECTION);
    }

    @Override
    public void analyze(Page page, boolean first, boolean hasMore) {
        if(!autoDetect) {
            return;
        }
        // Page index 0 marks the start of a document and clears the finished flag, so the second
        // document is analyzed after the first one has finished.
        if(page.getPageIndex() == 0) {
            this.textComplete = false;
        } else if (isFinished()) {
            return;
        }

        if (this.textBuffer.length() < maxTextLength) {
            // A throwaway default profile limited to text comparison makes the ConvertFilter turn
            // the page into text and word elements.
            IProfile profile = new DefaultProfile();
            profile.putValue(PDFCProperty.COMPARE_TYPES, CompareType.TEXT.name());
            ConvertFilter filter = new ConvertFilter(profile, PdfcSession.getSession().getStoreMap());
            // Only text elements with a Unicode mapping are passed in, because text without a
            // mapping cannot be read as characters.
            List<DrawableElement> elements = page.getElementList().getList().stream().filter(e -> e.getType() == ElementType.Text && ((TextElement) e).hasUnicodeMapping()).collect(Collectors.toList());
            // The filter can return plain text elements or TextWord elements; the labels of word
            // elements are joined with a space.
            filter.sortOrFilterPage(page.getPageIndex(), elements, first, null).forEach(e -> {
                if (e.getType() == ElementType.Text && ((TextElement) e).hasUnicodeMapping()) {
                    this.textBuffer.append(((TextElement) e).getText());
                } else if(e.getType() == ElementType.TextWord) {
                    this.textBuffer.append(e.getLabel()).append(" ");
                }
            });
        }
        // For example, with three pages of 20000 characters each, the buffer reaches 60000 after
        // the third page, so detection runs there even if more pages follow, and the remaining
        // pages are skipped through isFinished.
        if (!hasMore || this.textBuffer.length() >= maxTextLength) {
            Language language = LanguageManager.getLanguageDetection().getLanguage(this.textBuffer.toString());
            AnalysisLanguagePlugin.LOGGER.debug("Analyze Language for Text ='" + this.textBuffer + "'");
            if (language == null) {
                AnalysisLanguagePlugin.LOGGER.debug("Result language = no language detected");
            } else {
                AnalysisLanguagePlugin.LOGGER.debug("Result language = " + language.getCountry());

                Properties properties = PdfcSession.getSession().getSessionProperties();
                // The first flag selects the property keys for the first or second document; the
                // Tesseract key replaces any fixed value for that document.
                properties.put(first ? "document.first.language" : "document.second.language", language.getCountry());
                properties.put(first ? "document.first.tess" : "document.second.tess", language.getTesseract());
            }
            this.textBuffer = new StringBuilder();
            this.textComplete = true;
        }
    }

    @Override
    public boolean isFinished() {
        // This returns true in fixed-language mode, so callers can skip every page.
        return this.textComplete || !autoDetect;
    }
}
