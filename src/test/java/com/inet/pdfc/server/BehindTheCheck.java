package com.inet.pdfc.server;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import com.inet.pdfc.config.DirectoryPdfSource;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PdfSource;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.generator.AbstractComparator;
import com.inet.pdfc.generator.ComparatorProperties;
import com.inet.pdfc.generator.ComparatorProperty;
import com.inet.pdfc.generator.ComparisonGenerator;
import com.inet.pdfc.generator.DataGeneratorListener;
import com.inet.pdfc.generator.GeneratorProgressListener;
import com.inet.pdfc.generator.PDFParserTask;
import com.inet.pdfc.generator.PageDataGenerator;
import com.inet.pdfc.generator.ProfileDataGenerator;
import com.inet.pdfc.generator.ProgressTracker;
import com.inet.pdfc.generator.message.InfoData;
import com.inet.pdfc.generator.message.PageDataImpl;
import com.inet.pdfc.generator.message.PageReadDone;
import com.inet.pdfc.generator.message.PartialDiffs;
import com.inet.pdfc.generator.message.ProgressState;
import com.inet.pdfc.generator.message.State;
import com.inet.pdfc.generator.rendercache.PdfcRenderCache;
import com.inet.pdfc.model.Document;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.EnumerationProgress;
import com.inet.pdfc.model.MultiEnumerationProgress;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.plugin.DocumentReader;
import com.inet.pdfc.plugin.interfaces.ComparatorFactory;
import com.inet.pdfc.plugin.interfaces.CompareRunner;
import com.inet.pdfc.plugin.interfaces.DocumentFactory;
import com.inet.pdfc.presenter.BasePresenter;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.textselection.TextInfoFactory;
import com.inet.pdfc.thread.PdfcSession;
import com.inet.pdfc.util.FilterUtils;
import com.inet.plugin.ServerPluginManager;
import com.inet.thread.ThreadPool;

/**
 * Compares as the comparison does after its licence check: the parser reads the pages and their texts, the engine finds
 * the differences; the chunks go to the listener in the comparator's order. The tests of the server's users hand it to
 * a stored comparison.
 */
public class BehindTheCheck implements CompareRunner {

    private DataGeneratorListener listener;

    private IProfile profile;

    @Override
    public CompletableFuture<ResultModel> compare( PdfSource first, PdfSource second ) {
        try {
            listener.addData( new ProgressState( State.START, 0f ) );
            listener.addData( new InfoData( first, second, profile ) );
            List<List<DrawableElement>> elements = new ArrayList<>();
            for( PdfSource source : new PdfSource[] { first, second } ) {
                List<DrawableElement> list = new ArrayList<>();
                try( Document doc = DocumentReader.getInstance().readDocumentReduced( source, (DocumentFactory.FEATURE[])null ) ) {
                    for( EnumerationProgress<Page> pages = MultiEnumerationProgress.forPageRanges( doc, FilterUtils.getPageRange( profile, source == first ) ); pages.hasMoreElements(); ) {
                        Page page = pages.nextElement();
                        PdfcSession.getSession().getStoreMap().putPage( page, source == first );
                        listener.addData( new PageDataImpl( page.getPageIndex(), source == first, page.getWidth(), page.getHeight() ) );
                        List<DrawableElement> words = page.getElementList().getList();
                        listener.addData( new PageDataImpl( page.getPageIndex(), source == first, TextInfoFactory.getTextInfos( words, page.getPageIndex(), source == first ) ) );
                        list.addAll( words );
                        listener.addData( new PageReadDone( page.getPageIndex(), source == first ) );
                    }
                }
                elements.add( list );
            }
            listener.addData( new InfoData( first, second, 1, 1, profile ) );
            listener.addData( new ProgressState( State.COMPARING, 3f ) );
            listener.addData( new PartialDiffs( AbstractComparator.simpleDiff( elements.get( 0 ), elements.get( 1 ), profile, true ), true ) );
            listener.addData( new ProgressState( State.FINISHED ) );
            return CompletableFuture.completedFuture( null );
        } catch( Exception ex ) {
            return CompletableFuture.failedFuture( ex );
        }
    }

    @Override
    public void overrideDataGeneratorListener( DataGeneratorListener listener ) {
        this.listener = listener;
    }

    @Override
    public void setProfile( IProfile profile ) {
        this.profile = profile;
    }

    @Override
    public void setSettings( Settings settings ) {
    }

    @Override
    public void setPresenters( List<BasePresenter> presenters ) {
    }

    @Override
    public void setComparerProperty( ComparatorProperty property, String value ) {
    }

    @Override
    public void batchCompare( DirectoryPdfSource left, DirectoryPdfSource right ) {
    }

    @Override
    public void cancel() {
    }

    /**
     * The compare mode whose comparator begins after the licence check: a profile names it for the compare runner of
     * the server, which finds its factory as it finds those of the other modes.
     */
    public static class Mode implements ComparatorFactory {

        public static final String NAME = "BEHINDTHECHECK";

        @Override
        public String getExtensionName() {
            return NAME;
        }

        @Override
        public AbstractComparator createComparator( IProfile profile ) {
            return new Comparator( profile );
        }
    }

    /**
     * The comparator of the mode CONTINUOUS, begun after its licence check: prepare does the work of
     * AbstractComparator.startComparison from the statement after the check on, runCompare that of runCompare, both in
     * the session of the thread that the runner gives them.
     */
    static class Comparator extends AbstractComparator {

        private final AbstractComparator continuous;

        private ComparatorProperties properties = new ComparatorProperties();

        private PdfcSession session;

        private DataGeneratorListener listener;

        private final Document[] documents = new Document[2];

        private final PDFParserTask[] parsers = new PDFParserTask[2];

        private ComparisonGenerator generator;

        Comparator( IProfile profile ) {
            super( profile );
            continuous = ServerPluginManager.getInstance().getSingleInstanceByName( ComparatorFactory.class, "CONTINUOUS", false ).createComparator( profile );
        }

        @Override
        public void setProperties( ComparatorProperties properties ) {
            super.setProperties( properties );
            this.properties = properties;
        }

        /** The page comparer of the mode CONTINUOUS. */
        @Override
        protected PageDataGenerator createComparer( DataGeneratorListener listener, GeneratorProgressListener tracker, PdfcRenderCache storeMap ) {
            try {
                Method create = AbstractComparator.class.getDeclaredMethod( "createComparer", DataGeneratorListener.class, GeneratorProgressListener.class, PdfcRenderCache.class );
                create.setAccessible( true );
                return (PageDataGenerator)create.invoke( continuous, listener, tracker, storeMap );
            } catch( ReflectiveOperationException ex ) {
                throw new IllegalStateException( ex );
            }
        }

        @Override
        protected void reInitComparer( ProfileDataGenerator<Page> comparer, DataGeneratorListener listener, GeneratorProgressListener tracker, PdfcRenderCache storeMap ) {
        }

        @Override
        public void prepare( PdfSource first, PdfSource second, DataGeneratorListener listener ) throws Exception {
            this.listener = listener;
            session = PdfcSession.getSession();
            PdfcRenderCache renderCache = session.getStoreMap();
            listener.addData( new ProgressState( State.START, 0f ) );
            InfoData info = new InfoData( first, second, getProfile() );
            listener.addData( info );
            DocumentFactory.FEATURE[] features = Arrays.stream( DocumentFactory.FEATURE.values() ).filter( f -> f != DocumentFactory.FEATURE.textNoCharMapping )
                            .toArray( DocumentFactory.FEATURE[]::new );
            PdfSource[] sources = { first, second };
            for( int i = 0; i < 2; i++ ) {
                documents[i] = DocumentReader.getInstance().readDocumentReduced( sources[i], features );
                documents[i].setProfile( getProfile() );
            }
            ProgressTracker tracker = new ProgressTracker( listener );
            PageDataGenerator pages = createComparer( listener, tracker, renderCache );
            pages.configure( properties );
            listener.addData( new ProgressState( State.COMPARING, 3f ) );
            generator = new ComparisonGenerator( info, pages, listener, tracker );
            for( int i = 0; i < 2; i++ ) {
                parsers[i] = new PDFParserTask( documents[i], sources[i].getName(), renderCache, tracker, generator, i == 0, properties, Integer.MAX_VALUE, getProfile() );
            }
        }

        @Override
        public void runCompare() throws Exception {
            // the parser tasks on sub threads of the session, the comparison on this thread
            ThreadPool.Work<Void> first = ThreadPool.DEFAULT.startSubThread( parsers[0], session );
            ThreadPool.Work<Void> second = ThreadPool.DEFAULT.startSubThread( parsers[1], session );
            try {
                generator.runComparison();
                first.get();
                second.get();
            } finally {
                cleanUp();
            }
            listener.addData( new ProgressState( State.FINISHED ) );
        }

        @Override
        public void cleanUp() {
            for( Document document : documents ) {
                if( document != null ) {
                    document.close();
                }
            }
        }
    }
}
