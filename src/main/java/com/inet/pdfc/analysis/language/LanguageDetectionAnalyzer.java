/*
 * Collects page text from a document and asks the registered language detection which language it
 * is in, then stores the country and Tesseract code in the session properties. setProfile must run
 * before analyze, because it decides whether detection runs at all. When a fixed language is
 * configured, setProfile writes that language to both Tesseract keys and every page is skipped.
 * The text buffer and finished flag carry over across pages and are reset at page index 0.
 */
package com.inet.pdfc.analysis.language;

import com.inet.pdfc.PDFCCorePlugin;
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
import com.inet.pdfc.plugin.interfaces.DocumentFactory;
import com.inet.pdfc.thread.PdfcSession;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Class for analysing the languages of the documents
 *
 */
public class LanguageDetectionAnalyzer implements DocumentPreAnalyze {

    /**
     * Accumulates text across pages of one document and is replaced with an empty buffer after
     * each detection.
     */
    private StringBuilder text = new StringBuilder();
    private boolean finished = false;
    /**
     * Checked before and after each page, so the buffer can exceed it; for example, 4900 buffered
     * characters plus a page of 800 give 5700 characters to detect on.
     */
    private final int maxTextLength = 5000;

    private boolean autoDetect = true;

    @Override
    public ISortFilter setProfile( IProfile profile ) {
        String sLanguage = profile.getString( PDFCProperty.DOCUMENT_LANGUAGE );
        // Only the exact value "auto-detect" enables detection; any other value is treated as a
        // fixed language for both documents.
        autoDetect = "auto-detect".equals( sLanguage );
        if( !autoDetect ) {
            Properties sp = PdfcSession.getSession().getSessionProperties();
            sp.put( "document.first.tess", sLanguage );
            sp.put( "document.second.tess", sLanguage );
        }
        // No sort filter is contributed.
        return null;
    }

    @Override
    public List<FeatureKey> getProvidedPreAnalyzeFeatures() {
        return Arrays.asList( PDFCCorePlugin.FEATURE_LANGUAGE_DETECTION );
    }

    @Override
    public void analyze( Page page, boolean first, boolean hasMore ) {
        if( !autoDetect ) {
            return;
        }
        // the first page starts a new document, so the detection starts again
        if( page.getPageIndex() == 0 ) {
            this.finished = false;
        } else if( this.isFinished() ) {
            return;
        }
        if( text.length() < maxTextLength ) {
            // A fresh default profile limited to the TEXT compare type configures the
            // ConvertFilter independently of the user's profile.
            IProfile prof = new DefaultProfile();
            prof.putValue( PDFCProperty.COMPARE_TYPES, CompareType.TEXT.name() );

            ConvertFilter filter = new ConvertFilter( prof, PdfcSession.getSession().getStoreMap() );
            // Only Text elements are passed in, but the filtered result may contain TextWord
            // elements, which are handled below.
            List<DrawableElement> se =
                    page.getElementList().getList().stream().filter( de -> de.getType() == ElementType.Text ).collect( Collectors.toList() );

            List<DrawableElement> sp = filter.sortOrFilterPage( page.getPageIndex(), se, first, null );
            for( DrawableElement drawableElement : sp ) {
                if( drawableElement.getType() == ElementType.Text ) {
                    TextElement t = (TextElement)drawableElement;
                    if( t.hasUnicodeMapping() ) {
                        // Text elements are appended without a separator, and those without a
                        // Unicode mapping are skipped.
                        text.append( t.getText() );
                    }
                } else if( drawableElement.getType() == ElementType.TextWord ) {
                    // Word labels are followed by a space so adjacent words stay separate.
                    text.append( drawableElement.getLabel() ).append( " " );
                }
            }
        }
        // Detection runs at the end of the document or as soon as the buffer reaches the limit,
        // whichever comes first.
        if( !hasMore || text.length() >= maxTextLength ) {
            Language language = LanguageManager.getLanguageDetection().getLanguage( text.toString() );
            AnalysisLanguagePlugin.LOGGER.debug( "Analyze Language for Text ='" + text + "'" );
            // When no language is detected, the session properties are left as they were.
            if( language == null ) {
                AnalysisLanguagePlugin.LOGGER.debug( "Result language = no language detected" );
            } else {
                AnalysisLanguagePlugin.LOGGER.debug( "Result language = " + language.getCountry() );
                Properties sp = PdfcSession.getSession().getSessionProperties();
                // The first flag selects which document's keys are written.
                sp.put( first ? "document.first.language" : "document.second.language", language.getCountry() );
                sp.put( first ? "document.first.tess" : "document.second.tess", language.getTesseract() );
            }
            // Clearing the buffer and setting finished makes the remaining pages of this document
            // return early until the next page index 0.
            text = new StringBuilder();
            finished = true;
        }
    }

    @Override
    public boolean isFinished() {
        // Reports finished whenever a fixed language was configured.
        return finished || !autoDetect;
    }

    @Override
    public Set<DocumentFactory.FEATURE> getRequiredFeatures() {
        // Requires only the text feature from the document factory.
        return new HashSet<>( Arrays.asList( DocumentFactory.FEATURE.text ) );
    }

}
