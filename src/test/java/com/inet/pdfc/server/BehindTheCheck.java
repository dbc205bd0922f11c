package com.inet.pdfc.server;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import com.inet.pdfc.config.DirectoryPdfSource;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PdfSource;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.generator.AbstractComparator;
import com.inet.pdfc.generator.ComparatorProperty;
import com.inet.pdfc.generator.DataGeneratorListener;
import com.inet.pdfc.generator.message.InfoData;
import com.inet.pdfc.generator.message.PageDataImpl;
import com.inet.pdfc.generator.message.PageReadDone;
import com.inet.pdfc.generator.message.PartialDiffs;
import com.inet.pdfc.generator.message.ProgressState;
import com.inet.pdfc.generator.message.State;
import com.inet.pdfc.model.Document;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.EnumerationProgress;
import com.inet.pdfc.model.MultiEnumerationProgress;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.plugin.DocumentReader;
import com.inet.pdfc.plugin.interfaces.CompareRunner;
import com.inet.pdfc.plugin.interfaces.DocumentFactory;
import com.inet.pdfc.presenter.BasePresenter;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.textselection.TextInfoFactory;
import com.inet.pdfc.thread.PdfcSession;
import com.inet.pdfc.util.FilterUtils;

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
}
