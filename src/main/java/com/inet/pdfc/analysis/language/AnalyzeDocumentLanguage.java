/*
 * Gathers page text from each of the two compared documents, detects its language, and writes the
 * language and the Tesseract language into the session properties under document.first.* or
 * document.second.*. Each document's result is stored as LanguageData under CACHE_KEY. setProfile
 * and analyze read that entry back, so a stored result is reused instead of detecting again.
 * setProfile must run before analyze because it stores the profile and decides between
 * auto-detection and a fixed language. The text buffer and the finished flag are shared across the
 * pages of one document pass, and finished is reset when page index 0 arrives.
 */
package com.inet.pdfc.analysis.language;

import com.inet.annotations.JsonData;
import com.inet.cache.InetSerializable;
import com.inet.cache.InetSerializer;
import com.inet.cache.PersistenceKey;
import com.inet.lib.json.Bon;
import com.inet.pdfc.PDFCCorePlugin;
import com.inet.pdfc.config.CompareType;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.generator.analysis.DocumentPreAnalyze;
import com.inet.pdfc.generator.analysis.FeatureKey;
import com.inet.pdfc.generator.filter.ConvertFilter;
import com.inet.pdfc.generator.filter.ISortFilter;
import com.inet.pdfc.generator.rendercache.PdfcRenderCache;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.model.TextElement;
import com.inet.pdfc.ocr.Language;
import com.inet.pdfc.ocr.LanguageManager;
import com.inet.pdfc.plugin.interfaces.DocumentFactory;
import com.inet.pdfc.thread.PdfcSession;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Analyze the document and detect the languages
 */
public class AnalyzeDocumentLanguage implements DocumentPreAnalyze {

    /**
     * Stored result for one document. A failed detection is kept as empty strings with hasLanguage
     * false, so the stored "no language" result is reused instead of triggering a new detection.
     */
    @JsonData
    public static class LanguageData implements InetSerializable<LanguageData, LanguageDataSerializer>, Serializable {

        @Nonnull
        private String language = "";

        @Nonnull
        private String tess = "";

        private boolean hasLanguage;

        /**
         * @param language the language
         * @param tess the tesseract to use for this language
         * @param hasLanguage true if the language has been detected and the variables language and tess are set
         */
        public LanguageData( String language, String tess, boolean hasLanguage ) {
            // A null argument becomes an empty string so the @Nonnull getters hold. The
            // no-language path in analyze passes null for both strings.
            this.language = language != null ? language : "";
            this.tess = tess != null ? tess : "";
            this.hasLanguage = hasLanguage;
        }

        /**
         * For Serialization
         */
        public LanguageData() {
            // Empty
        }

        /**
         * @return the language
         */
        public @Nonnull String getLanguage() {
            return language;
        }

        /**
         * get the tess
         * @return the tess for the language
         */
        public @Nonnull String getTess() {
            return tess;
        }

        /**
         * @return true if the language has been detected and the variables language and tess are set
         */
        public boolean hasLanguage() {
            return hasLanguage;
        }

        /**
         * @return a serializer
         */
        @Override
        public LanguageDataSerializer getSerializer() {
            return new LanguageDataSerializer();
        }
    }

    /**
     * Writes and reads LanguageData in Bon's binary form for the cache.
     */
    @JsonData
    static public class LanguageDataSerializer implements InetSerializer<LanguageData, LanguageDataSerializer> {

        /**
         * {@inheritDoc}
         */
        @Override
        public void write( OutputStream out, LanguageData annotations ) throws IOException {
            new Bon().toBinary( annotations, out );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public LanguageData read( InputStream in ) throws IOException {
            return new Bon().fromBinary( in, LanguageData.class );
        }
    }

    /**
     * Key under which each document's LanguageData is stored in that document's cache.
     */
    private static final PersistenceKey CACHE_KEY = PersistenceKey.create( PDFCCorePlugin.FEATURE_LANGUAGE_DETECTION.toString() );

    /**
     * Text collected across pages. Collection stops once the buffer holds 5000 characters, and the
     * buffer is replaced after each detection.
     */
    private StringBuilder textBuffer = new StringBuilder();

    /**
     * Becomes true after a detection or after both stored results are found. Later pages then
     * return early.
     */
    private boolean finished = false;

    /**
     * False when the profile names a fixed language, in which case analyze does nothing.
     */
    private boolean autoDetect = true;

    private IProfile profile;

    /**
     * {@inheritDoc}
     */
    @Override
    public ISortFilter setProfile( IProfile profile ) {
        this.profile = profile;

        String string = profile.getString( PDFCProperty.DOCUMENT_LANGUAGE );
        // Any value other than "auto-detect" is treated as a fixed Tesseract language. It is
        // written to both tess keys, while the language keys are left unset.
        autoDetect = "auto-detect".equals( string );
        Properties sessionProperties = PdfcSession.getSession().getSessionProperties();
        if( !autoDetect ) {
            sessionProperties.put( "document.first.tess", string );
            sessionProperties.put( "document.second.tess", string );
            return null;
        }

        PdfcRenderCache storeMap = PdfcSession.getSession().getStoreMap();
        // true selects the first document and false the second, matching putLanguage.
        LanguageData languageData = (LanguageData)storeMap.get( true ).getCacheContent( CACHE_KEY );
        LanguageData languageData2 = (LanguageData)storeMap.get( false ).getCacheContent( CACHE_KEY );

        // The analyzer is marked finished only when both documents already have stored results. If
        // only one does, finished stays false and analyze runs.
        if( languageData != null && languageData2 != null ) {
            finished = true;
            if( languageData.hasLanguage() ) {
                putLanguage( sessionProperties, true, languageData.getLanguage(), languageData.getTess() );
            }

            if( languageData2.hasLanguage() ) {
                putLanguage( sessionProperties, false, languageData2.getLanguage(), languageData2.getTess() );
            }
        }
        // No sort filter is contributed in either branch.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<FeatureKey> getProvidedPreAnalyzeFeatures() {
        return Arrays.asList( new FeatureKey[] { PDFCCorePlugin.FEATURE_LANGUAGE_DETECTION } );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isRunInPrefetch() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void analyze( Page page, boolean first, boolean hasMore )
    {
        // With a fixed language, setProfile has already written the session properties.
        if( !autoDetect )
            return;

        // Page index 0 starts a new document pass, so finished is cleared. Later pages are skipped
        // once a result exists.
        if( page.getPageIndex() == 0 ) {
            finished = false;
        } else if( isFinished() ) {
            return;
        }

        PdfcSession session = PdfcSession.getSession();
        // A stored result for this document is copied into the session properties and no text is
        // gathered. This check runs again on every page, because finished is not set here.
        if( session.getDocumentCache( first ).hasKey( CACHE_KEY ) ) {
            LanguageData cached = (LanguageData)session.getStoreMap().get( first ).getCacheContent( CACHE_KEY );
            if( cached != null && cached.hasLanguage() ) {
                Properties sessionProperties = session.getSessionProperties();
                putLanguage( sessionProperties, first, cached.getLanguage(), cached.getTess() );
            }
            return;
        }

        // Once the buffer holds 5000 characters, further pages are not read.
        if( textBuffer.length() < 5000 ) {
            // The TEXT compare type is put on a new DefaultProfile built from the stored profile,
            // not on this.profile itself.
            IProfile profile = new DefaultProfile( this.profile );
            profile.putValue( PDFCProperty.COMPARE_TYPES, CompareType.TEXT.name() );
            ConvertFilter convertFilter = new ConvertFilter( profile, null );
            convertFilter.setRecommendationsMode();
            // Only Text elements are handed to the convert filter.
            List<DrawableElement> list = page.getElementList().getList()
                    .stream()
                    .filter( ( element ) -> element.getType() == ElementType.Text )
                    .collect( Collectors.toList() );

            // The filter output may hold TextWord elements as well as Text elements, and both are
            // read.
            List<DrawableElement> filtered = convertFilter.sortOrFilterPage( page.getPageIndex(), list, first, null );
            for( DrawableElement element : filtered ) {
                if( element.getType() == ElementType.Text ) {
                    TextElement textElement = (TextElement)element;
                    // Text without a Unicode mapping is skipped. Text elements are appended
                    // without a separator, while each word label gets a trailing space.
                    if( textElement.hasUnicodeMapping() )
                        textBuffer.append( textElement.getText() );
                } else if( element.getType() == ElementType.TextWord ) {
                    textBuffer.append( element.getLabel() ).append( " " );
                }
            }
        }
        // Detection runs on the last page or once the buffer reaches 5000 characters. Example:
        // three pages of 2000 characters give 2000, then 4000 (return), then 6000, and detection
        // runs after page three. A single page of 100 characters with hasMore false is detected
        // from those 100 characters.
        if( hasMore && textBuffer.length() < 5000 )
            return;

        Language language = LanguageManager.getLanguageDetection().getLanguage( textBuffer.toString() );
        // Logs the whole buffer at debug level, which can be up to a page beyond 5000 characters.
        AnalysisLanguagePlugin.LOGGER.debug( "Analyze Language for Text ='" + textBuffer + "'" );
        if( language == null ) {
            AnalysisLanguagePlugin.LOGGER.debug( "Result language = no language detected" );
            // The empty result is stored too, so later passes read it instead of detecting again.
            session.getDocumentCache( first ).putData( CACHE_KEY, new LanguageData( null, null, false ) );
        } else {
            String country = language.getCountry();
            String tess = language.getTesseract();
            AnalysisLanguagePlugin.LOGGER.debug( "Result language = " + country );

            Properties sessionProperties = session.getSessionProperties();
            putLanguage( sessionProperties, first, country, tess );
            session.getDocumentCache( first ).putData( CACHE_KEY, new LanguageData( country, tess, true ) );
        }
        // A fresh buffer is needed because the next document pass reuses this instance.
        textBuffer = new StringBuilder();

        finished = true;
    }


    /**
     * Puts the language and the Tesseract language of the first or the second document into the session
     * properties, the language first.
     *
     * @param sessionProperties the session properties
     * @param first true for the first document, false for the second
     * @param language the language
     * @param tess the Tesseract language
     */
    private static void putLanguage( Properties sessionProperties, boolean first, String language, String tess ) {
        // Both documents share one Properties object, so the first/second prefix keeps their
        // values apart.
        sessionProperties.put( first ? "document.first.language" : "document.second.language", language );
        sessionProperties.put( first ? "document.first.tess" : "document.second.tess", tess );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isFinished() {
        // Also reports finished when detection is off, so callers need not feed any pages.
        return finished || !autoDetect;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<com.inet.pdfc.plugin.interfaces.DocumentFactory.FEATURE> getRequiredFeatures() {
        // Only text extraction is required from the document factory.
        return new HashSet<com.inet.pdfc.plugin.interfaces.DocumentFactory.FEATURE>( Arrays.asList( new DocumentFactory.FEATURE[] { DocumentFactory.FEATURE.text } ) );
    }
}
