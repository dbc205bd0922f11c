/*
 * Turns one page of a stored comparison result into PageGraphicsData at a given zoom.
 * renderComparePage binds the comparison's session to the thread and maps the page index if asked.
 * It takes the page's cached drawing, reading it from the source document through
 * renderPageFromDocument when it is missing, or paints a virtual page when isRealPage is false. It
 * replays that drawing into a fresh graphics, paints highlights, captions and images on top, and
 * returns the output of the first plugin converter that yields data. If rendering throws,
 * refreshStoredVersion may clear the render cache under renderLock, and the render is retried
 * once.
 */
package com.inet.pdfc.server.persistence.impl.file;

import com.inet.cache.InetSerializable;
import com.inet.cache.MemoryStoreMap;
import com.inet.cache.PersistenceKey;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.PdfSource;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.error.PdfcErrorCode;
import com.inet.pdfc.error.PdfcException;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.message.State;
import com.inet.pdfc.generator.rendercache.DocumentCache;
import com.inet.pdfc.generator.rendercache.DocumentCacheWithImageReuse;
import com.inet.pdfc.generator.rendercache.PdfcRenderCache;
import com.inet.pdfc.generator.rendercache.RenderCacheBufferedGraphics;
import com.inet.pdfc.generator.rendercache.RenderCacheBufferedGraphicsWithSize;
import com.inet.pdfc.model.Document;
import com.inet.pdfc.model.EnumerationProgress;
import com.inet.pdfc.pagegraphics.PageGraphicsConverter;
import com.inet.pdfc.pagegraphics.PageGraphicsData;
import com.inet.pdfc.plugin.DocumentReader;
import com.inet.pdfc.results.CollapsePagesModelData;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.ResultPage;
import com.inet.pdfc.results.painter.Painter;
import com.inet.pdfc.thread.PdfcSession;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.utils.BlendComposite;
import com.inet.shared.utils.LayerGraphics2D;
import com.inet.shared.utils.Version;
import com.inet.thread.RunnableSession;
import com.inet.thread.SessionLocator;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Renders a page of a comparison result including the highlights of the page.
 */
public class ComparePageRenderer
{

    /**
     * Supplies the session, result model, source documents and application version that rendering
     * and cache refreshing rely on.
     */
    private CoreComparePersistence comparePersistence;

    /**
     * Shared by all instances: loaded from the plugin manager and sorted on the first render, then
     * reused by later calls.
     */
    private static List<PageGraphicsConverter> converters = null;

    /**
     * Serializes cache refreshes in refreshStoredVersion so concurrent failed renders of this
     * comparison do not clear and rewrite the store at the same time.
     */
    private Object renderLock = new Object();

    /**
     * Create new instance
     *
     * @param comparePersistence the compare persistence
     */
    public ComparePageRenderer( CoreComparePersistence comparePersistence )
    {
        this.comparePersistence = comparePersistence;
    }

    /**
     * Returns null when there is no result, the page does not exist, the page has zero size, no
     * converter returns data, or a checked or state error was logged. isRetry is true only on the
     * single retry, which stops further retries.
     */
    PageGraphicsData renderComparePage( int page, boolean rightDocument, boolean isOriginalPageIndex, double zoom, boolean displayAnnotation, boolean displayFormFields, boolean isRetry )
    {
        // The caller's session is remembered so finally can bind it again; if no session existed,
        // nothing is restored.
        RunnableSession oldSession = SessionLocator.exists() ? SessionLocator.getCurrent() : null;
        // The index as passed in, before any mapping, so a retry starts from the same input.
        final int requestedPage = page;

        // Version stored in the render cache when rendering began, or null if none was stored;
        // refreshStoredVersion uses it to decide whether a retry can help.
        Version valueBeforeRendering = null;
        try
        {
            PdfcSession session = comparePersistence.getSession();
            // Binds the comparison's session to this thread for the calls below; finally restores
            // the caller's session.
            session.setThreadLocal();
            @Nonnull
            PdfcRenderCache persistence = session.getStoreMap();
            try
            {
                // Temporary scope for the chosen side; try-with-resources closes it on every exit,
                // including the early returns.
                try (PdfcSession.TempDocumentScope scope = session.createTempScope( rightDocument ))
                {
                    DocumentCacheWithImageReuse cache = scope.getCache();
                    // Kept read-only while the cached page is looked up and replayed; it becomes
                    // writable only once highlights are about to be painted.
                    cache.setWritable( false );

                    if( isOriginalPageIndex )
                    {
                        // Converts an original document page index to the mapped index that the
                        // result model and cache use. requestedPage keeps the unmapped value, so a
                        // retry maps it once more instead of mapping an already mapped index.
                        page = session.getDocumentCache().getPageMapper().originalToMapped( page );
                    }

                    // Captured before anything is drawn, so a later failure can be compared
                    // against the version this render started with.
                    VersionSerializable versionSer = (VersionSerializable)persistence.getResultContent( CoreComparePersistence.versionKey );
                    if( versionSer != null )
                    {
                        valueBeforeRendering = versionSer.getValue();
                    }

                    ResultModel result = comparePersistence.getResult();
                    if( result == null )
                    {
                        return null;
                    }

                    // Read into a local variable so this call uses one list even if the static
                    // field is set in the meantime.
                    List<PageGraphicsConverter> converters = ComparePageRenderer.converters;
                    if( converters == null )
                    {
                        converters = ServerPluginManager.getInstance().get( PageGraphicsConverter.class );
                        // The final loop tries converters in this sorted order and stops at the
                        // first that returns data.
                        Collections.sort( converters );
                        ComparePageRenderer.converters = converters;
                    }

                    ResultPage resultPage = result.getPage( page, rightDocument );
                    RenderCacheBufferedGraphicsWithSize bgi;
                    if( CollapsePagesModelData.isRealPage( resultPage ) )
                    {
                        // Looks up a page drawn earlier, using a key built from the side and the
                        // mapped page index.
                        bgi = (RenderCacheBufferedGraphicsWithSize)cache
                            .getCacheContent( cache.getKeyForPage( rightDocument, page ) );

                        if( bgi == null )
                        {
                            // If this page is not yet read from the document, we do that now
                            bgi = renderPageFromDocument( page, rightDocument, cache );
                        }
                        else
                        {
                            // Reattaches the cached graphics to this scope's cache so the content
                            // it refers to resolves against the current cache.
                            bgi.getGraphics().getGraphicsProvider().setStoreMap( cache );
                        }

                    }
                    else
                    {
                        // for pages that are not real pages we create a virtual page
                        // and create a render cache page from the painting
                        RenderCacheBufferedGraphics temp = new RenderCacheBufferedGraphics( new DocumentCache( s -> new MemoryStoreMap( 0, false ), true ) );
                        // A null page means the index is outside the result; bgi stays null and
                        // the method returns null.
                        if( resultPage != null )
                        {
                            bgi = new RenderCacheBufferedGraphicsWithSize( temp, resultPage.getWidth(), resultPage.getHeight() );
                            // Paints the virtual page at scale 1 into graphics backed by its own
                            // in-memory cache, separate from the document cache.
                            resultPage.renderPage( 1, temp );
                        }
                        else
                        {
                            bgi = null;
                        }
                    }
                    if( bgi == null )
                    {
                        return null;
                    }

                    // Remembers the last runtime failure from a converter; it is rethrown only if
                    // no converter returned data.
                    RuntimeException lastEx = null;
                    // Pages with zero width or height skip drawing and conversion, and the method
                    // then returns null.
                    if( bgi.getHeight() > 0 && bgi.getWidth() > 0 )
                    {
                        // draw the cached page into a new render cache graphics
                        Graphics2D g;
                        // Highlights go onto this new graphics, so the cached page entry itself is
                        // not drawn on; the copy keeps the original page size.
                        g = new RenderCacheBufferedGraphics( cache );
                        bgi.getGraphics().drawTo( g );
                        RenderCacheBufferedGraphicsWithSize bgi2 = new RenderCacheBufferedGraphicsWithSize(
                            (RenderCacheBufferedGraphics)g, bgi.getWidth(), bgi.getHeight() );

                        // Applying the inverse of the current transform resets g to identity, so
                        // highlight rectangles are drawn in plain page coordinates. A singular
                        // transform throws NoninvertibleTransformException, which is logged, and
                        // null is returned.
                        g.transform( g.getTransform().createInverse() );

                        if( CollapsePagesModelData.isRealPage( resultPage ) )
                        {
                            // Enabling the annotation color setting is written back to the
                            // result's settings, so it stays enabled after this call.
                            if( displayAnnotation )
                            {
                                // activate permanent the annotations painting
                                Settings settings = result.getSettings();
                                Painter.HighlightColorSetting hcs = new Painter.HighlightColorSetting( "ANNOTATION" );
                                if( !settings.isEnabled( hcs ) )
                                {
                                    settings.setEnabled( true, hcs );
                                    result.setSetting( settings );
                                }
                            }

                            // highlights of the page
                            List<HighlightData.Highlight> highlights = result.getHighlightsForPage( page, rightDocument );
                            // With no highlight list, the page is converted without any overlay.
                            if( highlights != null )
                            {
                                // Painting highlights may store content in the cache, so writing
                                // is allowed from here on.
                                cache.setWritable( true );
                                g.setComposite( BlendComposite.getInstance( BlendComposite.BlendingMode.NORMAL ) );

                                Font font = new Font( "Sans Serif", Font.BOLD, 12 );
                                // Caption bounds are keyed by caption text, so a caption repeated
                                // on the page is measured only once.
                                Map<String, Rectangle2D> captions = new HashMap<>(); //performance cache
                                FontMetrics fmetrics = g.getFontMetrics( font );

                                // Restored before drawing render-cache images and attached images,
                                // which must not be cut off by the highlight clip.
                                Shape oldClip = g.getClip();
                                for( HighlightData.Highlight highlight : highlights )
                                {
                                    // Annotation highlights are dropped entirely when annotations
                                    // are not shown.
                                    if( !displayAnnotation && highlight.isAnnotation() )
                                    {
                                        continue;
                                    }

                                    HighlightData.Highlight.Appearance appearance = highlight.getAppearance();
                                    Rectangle rect = new Rectangle( highlight.x, highlight.y, highlight.width, highlight.height );
                                    // Clipping to the highlight keeps strokes and caption text
                                    // inside its rectangle.
                                    g.setClip( rect );
                                    // With form fields hidden, only CUSTOM highlights are drawn;
                                    // CUSTOM has no case below, so it gets only its cache image,
                                    // caption or attached image.
                                    if( (displayFormFields || appearance == HighlightData.Highlight.Appearance.CUSTOM) )
                                    {

                                        switch( appearance )
                                        {
                                            case RECTANGLE:
                                                // Alpha 160 of 255 gives a mostly opaque outline;
                                                // the fill below uses 100 so page content stays
                                                // visible through it.
                                                g.setColor( withAlpha( resolveHighlightColor( highlight ), 160 ) );
                                                g.setStroke( new BasicStroke( 1 ) );
                                                g.draw( rect );
                                                break;

                                            case FILLED_RECTANGLE:
                                                g.setColor( withAlpha( resolveHighlightColor( highlight ), 100 ) );
                                                g.fill( rect );
                                                g.setColor( withAlpha( resolveHighlightColor( highlight ), 160 ) );
                                                g.draw( rect );
                                                break;

                                            case STRIKEOUT:
                                                g.setColor( resolveHighlightColor( highlight ) );
                                                g.setStroke( new BasicStroke( 1 ) );
                                                // The strike line runs across the full width at the
                                                // rectangle's vertical center.
                                                g.drawLine( (int)rect.getX(), (int)rect.getCenterY(), (int)rect.getMaxX(),
                                                    (int)rect.getCenterY() );
                                                break;

                                            case UNDERLINE:
                                                g.setColor( resolveHighlightColor( highlight ) );
                                                g.setStroke( new BasicStroke( 1 ) );
                                                // The underline sits 4 px above the bottom edge: for
                                                // y=100 and height=20, maxY is 120 and the line is
                                                // drawn at 116.
                                                int y = (int)rect.getMaxY() - 4;
                                                g.drawLine( (int)rect.getX(), y, (int)rect.getMaxX(), y );
                                                break;

                                        }

                                        // If a render cache key is present, that cached content is
                                        // painted into an image the size of the rectangle and
                                        // drawn at its origin; continue then skips the caption and
                                        // attached image.
                                        String renderCacheKey = highlight.getRenderCacheKey();
                                        if( renderCacheKey != null )
                                        {
                                            g.setClip( oldClip );
                                            // The transform is saved and restored around the image
                                            // drawing so later highlights use the same
                                            // coordinates.
                                            AffineTransform oldTransform = g.getTransform();
                                            BufferedImage image = new BufferedImage( (int)rect.getWidth(),
                                                (int)rect.getHeight(), BufferedImage.TYPE_INT_ARGB );
                                            LayerGraphics2D gr = new LayerGraphics2D();
                                            gr.setGraphics( image.createGraphics() );
                                            cache.renderPage( PersistenceKey.create( renderCacheKey ), gr );
                                            g.drawImage( image, (int)rect.getX(), (int)rect.getY(), null );
                                            g.setTransform( oldTransform );
                                            continue;
                                        }
                                        else if( highlight.getCaption() != null && !highlight.isAnnotation() )
                                        {
                                            // copying caption to graphics if possible
                                            g.setColor( withAlpha( resolveHighlightColor( highlight ), 160 ) );
                                            Rectangle2D bounds = captions.get( highlight.getCaption() );
                                            if( bounds == null )
                                            {
                                                // Bounds are moved to the origin and reduced by the
                                                // font descent, so the stored height covers the text
                                                // above the baseline.
                                                bounds = fmetrics.getStringBounds( highlight.getCaption(), g );
                                                bounds.setFrame( 0, 0, bounds.getWidth(),
                                                    bounds.getHeight() - fmetrics.getDescent() );
                                                captions.put( highlight.getCaption(), bounds );
                                            }
                                            // 5 px of padding on each side: a 60x10 caption needs
                                            // a 70x20 highlight to fit unscaled.
                                            double xpad = 5;
                                            double captionWidth = bounds.getWidth() + 2 * xpad;
                                            double captionHeight = bounds.getHeight() + 2 * xpad;

                                            // Shrinks by the tighter ratio. A 60x10 caption in a
                                            // 35x40 highlight gives min(35/70, 40/20) = 0.5, so
                                            // xpad 2.5, captionHeight 5 and font size 6. The
                                            // baseline lands at y+7.5, truncated to y+7.
                                            if( highlight.width < captionWidth || highlight.height < captionHeight )
                                            {
                                                // caption doesn't fit into existing highlight, scale it
                                                double captionRatio = Math.min( highlight.width / captionWidth, highlight.height / captionHeight );
                                                xpad *= captionRatio;
                                                captionHeight = bounds.getHeight() * captionRatio;
                                                float newFontSize = (float)(font.getSize2D() * captionRatio);
                                                // Font size is floored at 5. With ratio 0.3 and
                                                // height 10, the size would be 3.6, so it becomes 5.
                                                // captionHeight becomes 10*5/12 ≈ 4.17, and xpad
                                                // drops from 1.5 by (4.17-3)/2 to about 0.92.
                                                if( newFontSize < 5 )
                                                {
                                                    // centered text if smallest fit is too small
                                                    newFontSize = 5;
                                                    captionHeight = bounds.getHeight() * 5 / (double)font.getSize2D();
                                                    xpad -= (captionHeight - bounds.getHeight() * captionRatio) / 2;
                                                }
                                                g.setFont( font.deriveFont( newFontSize ) );
                                                // The x offset stays 5 px even when scaled; any text
                                                // running past the rectangle is cut by the clip set
                                                // above.
                                                g.drawString( highlight.getCaption(), highlight.x + 5,
                                                    (int)(highlight.y + xpad + captionHeight) );
                                                // Resets the base font so the next highlight starts
                                                // at size 12.
                                                g.setFont( font );
                                            }
                                            else
                                            {
                                                // just write caption into existing highlight
                                                g.setFont( font );
                                                // When the caption fits, its baseline is 5 px of
                                                // padding plus the measured text height below the
                                                // highlight's top.
                                                g.drawString( highlight.getCaption(), highlight.x + 5,
                                                    (int)(highlight.y + 5 + bounds.getHeight()) );
                                            }
                                        }
                                        // An attached image is drawn above the highlight, with its
                                        // bottom edge on the rectangle's top; the clip is restored
                                        // first so the image shows.
                                        Image img = highlight.getImage();
                                        if( img != null )
                                        {
                                            g.setClip( oldClip );
                                            g.drawImage( img, (int)rect.getX(),
                                                (int)(rect.getY() - img.getHeight( null )), null );
                                        }
                                    }
                                }
                            }
                        }

                        // IOExceptions are logged and the next converter is tried; runtime
                        // failures are remembered and the next converter is tried as well.
                        for( PageGraphicsConverter conv : converters )
                        {
                            try
                            {
                                PageGraphicsData pageGraphicsData = conv.convert( bgi2, zoom );
                                if( pageGraphicsData != null )
                                {
                                    return pageGraphicsData;
                                }
                            }
                            catch( IOException e )
                            {
                                PDFCCore.LOGGER_CORE
                                    .error( PdfcException.create( PdfcErrorCode.errorWhileFetchingPage, e ) );
                            }
                            catch( RuntimeException ex )
                            {
                                lastEx = ex;
                            }
                        }
                    }
                    // Reached only when every converter returned null or failed. Rethrowing sends
                    // the failure to the outer handlers, where an IllegalStateException yields
                    // null and other runtime exceptions may trigger a retry.
                    if( lastEx != null )
                    {
                        throw lastEx;
                    }
                }
            }
            catch( NoninvertibleTransformException e )
            {
                // A singular page transform is logged, and the method returns null.
                PDFCCore.LOGGER_CORE.error( PdfcException.create( PdfcErrorCode.errorWhileFetchingPage, e ) );
            }

        }
        catch( IllegalStateException e )
        {
            // no page can be rendered, return null
        }
        catch( RuntimeException ex )
        {
            // Retry the rendering only one time if it failed in a state other than State#COMPARING
            // and the stored version does not match the current version.
            boolean retryRendering = false;
            // Retries only on the first attempt, only when the result version is current, and
            // never while a comparison is still running.
            if( !isRetry && comparePersistence.isResultVersionCurrent()
                && comparePersistence.getCompareState().getState() != State.COMPARING )
            {
                // Runs under renderLock so two failing threads do not clear and rewrite the cache
                // at once.
                synchronized( renderLock ) //Sync all updates to caches
                {
                    retryRendering = refreshStoredVersion( valueBeforeRendering );
                }
            }
            if( retryRendering )
            {
                // Passes the unmapped requestedPage and isRetry=true, so the retry maps the index
                // again and cannot retry a second time.
                return renderComparePage( requestedPage, rightDocument, isOriginalPageIndex, zoom, displayAnnotation,
                    displayFormFields, true );
            }

            // With no retry, the original failure goes to the caller.
            throw ex;
        }
        catch( Exception t )
        {
            // Checked exceptions, such as the IOException from renderPageFromDocument, are logged
            // only when the result version is current; null is returned either way.
            if( comparePersistence.isResultVersionCurrent() )
            {
                PDFCCore.LOGGER_CORE.error( PdfcException.create( PdfcErrorCode.errorWhileFetchingPage, t ) );
            }
        }
        finally
        {
            if( oldSession != null )
            {
                oldSession.setThreadLocal();
            }
        }
        return null;

    }

    /**
     * Keeps the RGB channels and replaces alpha; java.awt.Color rejects alpha outside 0..255.
     */
    private static Color withAlpha( Color color, int alpha )
    {
        return new Color( color.getRed(), color.getGreen(), color.getBlue(), alpha );
    }

    /**
     * Highlights with a type take the color currently configured for that type in the result
     * settings, so setting changes apply to stored highlights. Untyped highlights, a missing
     * result, a failed settings read or an unset color fall back to the highlight's own color.
     */
    private Color resolveHighlightColor( HighlightData.Highlight fh )
    {
        if( fh.getType() == null )
        {
            return fh.getColor();
        }

        Color currentColor = null;
        try
        {
            ResultModel result = comparePersistence.getResult();
            if( result != null )
            {
                currentColor = result.getSettings().getColor( new Painter.HighlightColorSetting( fh.getType() ) );
            }
        }
        catch( IOException e )
        {
            // On a settings read failure the error is logged, and the highlight's own color is
            // used.
            PDFCCore.LOGGER_CORE.error( PdfcException.create( PdfcErrorCode.errorWhileFetchingPage, e ) );
            // use the default color
        }

        if( currentColor == null )
        {
            currentColor = fh.getColor();
        }

        return currentColor;
    }

    /**
     * Opens the source document for the side and reads pages starting at the given index. It
     * caches the first page returned, then reads it back with the same key the caller used.
     * Returns null when no page is produced or the cache lacks the entry. A PdfcException is
     * wrapped in an IOException, and the document is always closed.
     */
    private RenderCacheBufferedGraphicsWithSize renderPageFromDocument( int page, boolean rightDocument,
                                                                        DocumentCache cache ) throws IOException
    {
        PdfSource pdfSource = comparePersistence.getDocument( rightDocument );
        try (Document document = DocumentReader.getInstance().readDocument( pdfSource ))
        {
            // get the page from the Document and put it into the cache
            EnumerationProgress pages = document.getPages( null, page, -1 );
            if( pages.hasMoreElements() )
            {
                cache.putPage( pages.nextElement() );
            }

            // second try to get the page from the cache
            return (RenderCacheBufferedGraphicsWithSize)cache
                .getCacheContent( cache.getKeyForPage( rightDocument, page ) );
        }
        catch( PdfcException e )
        {
            throw new IOException( e );
        }
    }

    /**
     * Tells the caller whether a retry is worthwhile. It returns false when the version seen
     * before rendering already matched the app version, because clearing would not change
     * anything, and false on an IOException. It returns true when the store already holds the app
     * version or after the cache has been cleared.
     */
    private boolean refreshStoredVersion( Version value )
    {
        if( value != null && value.compareTo( comparePersistence.getAppVersion() ) == 0 )
        {
            return false;
        }

        PdfcRenderCache persistence;

        try
        {
            persistence = comparePersistence.getSession().getStoreMap();
            // Read again here because the value passed in was captured before rendering, and
            // another thread may have refreshed the store since then.
            InetSerializable oldParameters = comparePersistence.getSession().getStoreMap()
                .getResultContent( CoreComparePersistence.versionKey );

            if( oldParameters instanceof VersionSerializable
                && ((VersionSerializable)oldParameters).getValue().compareTo( comparePersistence.getAppVersion() ) == 0 )
            {
                return true; // the current version is already stored
            }
            if( oldParameters instanceof AlternateVersionSerializable
                && ((AlternateVersionSerializable)oldParameters).getValue().compareTo( comparePersistence.getAppVersion() ) == 0 )
            {
                return true; // the current version is already stored
            }

            // The result model is saved before clear and written back, so only the rest of the
            // store map, including rendered content, is dropped.
            InetSerializable oldResultModel = persistence.getResultContent( CoreComparePersistence.resultModelKey );

            persistence.clear();

            if( oldResultModel != null )
            {
                persistence.putResult( CoreComparePersistence.resultModelKey, oldResultModel );
            }
            // Storing the current version makes later checks at the top of this method find the
            // store up to date.
            persistence.putResult( CoreComparePersistence.versionKey,
                new VersionSerializable( comparePersistence.getAppVersion() ) );
        }
        catch( IOException e )
        {
            PDFCCore.LOGGER_CORE.error( e );
            return false;
        }

        return true;
    }
}
