/*
 * Renders one page of a comparison result into page graphics data. fetchPageGraphics installs the
 * comparison's session as the thread-local session and gets the page's recorded drawing: from the
 * session render cache, from the source document through renderPageToCache on a cache miss, or
 * from the result page itself for pages that are not real. It replays that drawing into a new
 * buffer, paints highlight markers, captions and images on top, and returns the output of the
 * first plugin converter that yields data. The caller's session is put back in finally blocks. A
 * runtime failure can lead to a single retry after checkCacheVersion, run under the instance lock,
 * has cleared a session cache stamped with a different application version.
 */
package com.inet.pdfc.server.persistence.impl.file;

import com.inet.cache.InetSerializable;
import com.inet.cache.MemoryStoreMap;
import com.inet.cache.PersistenceKey;
import com.inet.graphics.buffered.BGClip;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.PdfSource;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.config.VisibilitySetting;
import com.inet.pdfc.error.PdfcErrorCode;
import com.inet.pdfc.error.PdfcException;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.message.State;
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
import com.inet.shared.utils.LayerGraphics2D;
import com.inet.shared.utils.Version;
import com.inet.thread.BaseRunnableSession;
import com.inet.thread.RunnableSession;
import com.inet.thread.SessionLocator;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper class for rendering pages
 */
public class ComparePageRenderer {

    /**
     * Shared by all instances and loaded from the plugin manager and sorted on the first fetch;
     * once set it is never reloaded, so the same sorted list is used for every later call.
     */
    private static List<PageGraphicsConverter> converters;

    /**
     * Serializes checkCacheVersion so only one thread at a time checks, clears and re-stamps the
     * session cache.
     */
    private Object lock = new Object();

    /**
     * Supplies the session, result model, source documents, compare state and version information
     * used by every method here.
     */
    private CoreComparePersistence comparePersistence;

    /**
     * @param comparePersistence the persistence
     */
    public ComparePageRenderer( CoreComparePersistence comparePersistence )
    {
        this.comparePersistence = comparePersistence;
    }

    /**
     * @param pageIndex the index of the page
     * @param right right (or left) page
     * @param zoom the zoom level
     * @param showAnnotations current setting to show annotations
     * @param retried true if this call is already a retry after the cache was reset
     * @return the page graphics
     */
    PageGraphicsData fetchPageGraphics( int pageIndex, boolean right, double zoom, boolean showAnnotations, boolean retried )
    {
        // Remembers the caller's session so the outer finally can reinstall it after the
        // comparison's session was made current.
        RunnableSession old = null;
        if( SessionLocator.exists() )
        {
            old = SessionLocator.getCurrent();
        }
        // Declared outside the try so the RuntimeException handler can pass it to
        // checkCacheVersion; it stays null when the cache holds no version entry or the failure
        // happened before it was read.
        Version versionCache = null;
        try
        {
            // Session reinstalled by the inner finally; when none exists a new BaseRunnableSession
            // is created so the finally always has one to install.
            RunnableSession session;
            if( SessionLocator.exists() )
            {
                session = SessionLocator.getCurrent();
            }
            else
            {
                session = new BaseRunnableSession();
            }
            PdfcSession pdfcSession = comparePersistence.getOrCreateSession();
            try
            {
                // Makes the comparison's session current for the render cache and page code that
                // runs below.
                pdfcSession.setThreadLocal();
                // Reads the shared field once into a local so the loop below always works on one
                // list, even if the field is assigned while this call is running.
                List<PageGraphicsConverter> convs = converters;
                if( convs == null )
                {
                    convs = ServerPluginManager.getInstance().get( PageGraphicsConverter.class );
                    Collections.sort( convs );
                    converters = convs;
                }
                PdfcRenderCache cache = pdfcSession.getStoreMap();
                // The cast expects a VersionSerializable under versionKey; any ClassCastException
                // is a RuntimeException and so goes to the retry handler below.
                VersionSerializable versionSerializable = (VersionSerializable)cache.getCacheContent( CoreComparePersistence.versionKey );
                if( versionSerializable != null )
                {
                    versionCache = versionSerializable.getValue();
                }
                // Wraps the session cache; page lookups, newly rendered pages and the replay
                // buffer for this call all go through this wrapper.
                final PdfcRenderCache shortlivedImageCache = new ImageCachingRenderCache( cache );
                ResultModel result = comparePersistence.getResult();
                // Without a result model there is nothing to render.
                if( result == null )
                {
                    return null;
                }
                ResultPage page = result.getPage( pageIndex, right );
                RenderCacheBufferedGraphicsWithSize renderedPage;
                // Real pages are cached by side and page index; a miss renders the page from the
                // source PDF, while a hit gets its graphics provider rebound to this call's
                // wrapper so later lookups from the cached drawing use it.
                if( CollapsePagesModelData.isRealPage( page ) )
                {
                    renderedPage = (RenderCacheBufferedGraphicsWithSize)shortlivedImageCache.getCacheContent( shortlivedImageCache.getKeyForPage( right, pageIndex ) );
                    if( renderedPage == null )
                    {
                        renderedPage = renderPageToCache( pageIndex, right, shortlivedImageCache );
                    }
                    else
                    {
                        renderedPage.getGraphics().getGraphicsProvider().setStoreMap( shortlivedImageCache );
                    }
                }
                else
                {
                    // Pages that are not real are drawn by the result page itself into a throwaway
                    // in-memory store at scale 1 and never reach the session cache.
                    RenderCacheBufferedGraphics renderCache = new RenderCacheBufferedGraphics( new PdfcRenderCache( new MemoryStoreMap( 0, false ) ) );
                    if( page != null )
                    {
                        renderedPage = new RenderCacheBufferedGraphicsWithSize( renderCache, page.getWidth(), page.getHeight() );
                        page.renderPage( 1, renderCache );
                    }
                    else
                    {
                        renderedPage = null;
                    }
                }
                // Null here means the document yielded no page for the index or the result had no
                // page at all.
                if( renderedPage == null )
                {
                    return null;
                }
                // Keeps the last RuntimeException thrown by a converter, so the remaining
                // converters are still tried; it is rethrown only when none of them returned data.
                RuntimeException rt = null;
                // A page with zero width or height skips highlighting and conversion, and the
                // method ends with null.
                if( renderedPage.getHeight() > 0 && renderedPage.getWidth() > 0 )
                {
                    // Replays the recorded drawing into a new buffer backed by the wrapper cache
                    // and wraps that buffer with the original page size, so the highlights below
                    // are drawn into the new buffer rather than into the looked-up recording.
                    RenderCacheBufferedGraphics bg = new RenderCacheBufferedGraphics( shortlivedImageCache );
                    renderedPage.getGraphics().drawTo( bg );
                    renderedPage = new RenderCacheBufferedGraphicsWithSize( bg, renderedPage.getWidth(), renderedPage.getHeight() );
                    // Applies the inverse of the current transform so highlight coordinates are
                    // drawn in page units; a singular transform throws
                    // NoninvertibleTransformException, which is logged below and yields null.
                    bg.transform( bg.getTransform().createInverse() );
                    if( CollapsePagesModelData.isRealPage( page ) )
                    {
                        // When annotations are shown, the ANNOTATION highlight color setting is
                        // switched on and stored back into the result settings if it was off.
                        if( showAnnotations )
                        {
                            Settings settings = result.getSettings();
                            Painter.HighlightColorSetting brs = new Painter.HighlightColorSetting( "ANNOTATION" );
                            if( !settings.isEnabled( brs ) )
                            {
                                settings.setEnabled( true, new VisibilitySetting[] { brs } );
                                result.setSetting( settings );
                            }
                        }

                        List<HighlightData.Highlight> highlights = result.getHighlightsForPage( pageIndex, right );
                        if( highlights != null )
                        {
                            // One bold 12pt font and its metrics serve all captions; captionMap
                            // keeps the measured bounds per caption text so a repeated caption is
                            // measured once per call.
                            Font bold = new Font( "Sans Serif", Font.BOLD, 12 );
                            Map<String, Rectangle2D> captionMap = new HashMap<>();
                            FontMetrics fontMetric = bg.getFontMetrics( bold );
                            // The original clip is kept so captions from render keys and images,
                            // which may extend beyond the highlight rectangle, can be drawn
                            // unclipped.
                            BGClip baseClip = bg.getClip();
                            for( HighlightData.Highlight highlight : highlights )
                            {
                                // Annotation highlights are skipped entirely when annotations are
                                // hidden.
                                if( !showAnnotations && highlight.isAnnotation() )
                                {
                                    continue;
                                }
                                HighlightData.Highlight.Appearance appearance = highlight.getAppearance();
                                Rectangle r = new Rectangle( highlight.x, highlight.y, highlight.width, highlight.height );
                                // Clips to the highlight rectangle so the marker shape stays
                                // inside it.
                                bg.setClip( r );
                                switch( appearance )
                                {
                                    case RECTANGLE:
                                        // Outline uses alpha 160; the filled variant below paints
                                        // a lighter alpha 100 fill and then the same outline.
                                        bg.setColor( withAlpha( getHighlightColor( highlight ), 160 ) );
                                        bg.draw( r );
                                        break;
                                    case FILLED_RECTANGLE:
                                        bg.setColor( withAlpha( getHighlightColor( highlight ), 100 ) );
                                        bg.fill( r );
                                        bg.setColor( withAlpha( getHighlightColor( highlight ), 160 ) );
                                        bg.draw( r );
                                        break;
                                    case STRIKEOUT:
                                        bg.setColor( getHighlightColor( highlight ) );
                                        bg.setStroke( new BasicStroke( 1f ) );
                                        // Strike line runs through the vertical middle: a
                                        // rectangle at y=100 with height 20 gives a line at y=110.
                                        bg.drawLine( (int)r.getX(), (int)r.getCenterY(), (int)r.getMaxX(), (int)r.getCenterY() );
                                        break;
                                    case UNDERLINE:
                                        bg.setColor( getHighlightColor( highlight ) );
                                        bg.setStroke( new BasicStroke( 1f ) );
                                        // Underline sits 4 pixels above the bottom edge: y=100 and
                                        // height 20 give a line at y=116.
                                        bg.drawLine( (int)r.getX(), (int)r.getMaxY() - 4, (int)r.getMaxX(), (int)r.getMaxY() - 4 );
                                        break;
                                    default:
                                        break;
                                }

                                // A highlight with a render cache key shows stored page content
                                // instead of a caption or image; continue skips the caption and
                                // image steps.
                                if( highlight.getRenderCacheKey() != null )
                                {
                                    bg.setClip( baseClip );

                                    // The transform is saved because rendering from the page image
                                    // cache and drawImage may change it; it is restored
                                    // afterwards.
                                    AffineTransform at = bg.getTransform();
                                    // ARGB image of the rectangle's size so areas the stored
                                    // content does not paint stay transparent when drawn onto the
                                    // page.
                                    BufferedImage image = new BufferedImage( (int)r.getWidth(), (int)r.getHeight(), BufferedImage.TYPE_INT_ARGB );
                                    LayerGraphics2D lg = new LayerGraphics2D();
                                    lg.setGraphics( image.createGraphics() );
                                    result.getPageImageCache().renderPage( PersistenceKey.create( highlight.getRenderCacheKey() ), lg );
                                    bg.drawImage( image, (int)r.getX(), (int)r.getY(), null );
                                    bg.setTransform( at );
                                    continue;
                                }
                                else if( highlight.getCaption() != null && !highlight.isAnnotation() )
                                {
                                    // Captions are drawn only for highlights that are not
                                    // annotations and use the same alpha 160 color as the outline.
                                    bg.setColor( withAlpha( getHighlightColor( highlight ), 160 ) );
                                    // draw the caption of the highlight
                                    Rectangle2D r2 = captionMap.get( highlight.getCaption() );
                                    if( r2 == null )
                                    {
                                        r2 = fontMetric.getStringBounds( highlight.getCaption(), bg );
                                        // Moves the bounds to the origin and drops the descent, so
                                        // the height used as baseline offset covers only the part
                                        // above the baseline.
                                        r2.setFrame( 0, 0, r2.getWidth(), r2.getHeight() - fontMetric.getDescent() );
                                        captionMap.put( highlight.getCaption(), r2 );
                                    }
                                    // Adds 5 pixels of padding on each side of the text.
                                    double titleWidth = r2.getWidth() + 10;
                                    double titleHeight = r2.getHeight() + 10;
                                    // Caption too large for the highlight: everything scales by
                                    // the tighter ratio, e.g. bounds 60x12 give a title of 70x22;
                                    // a 35x40 highlight gives scale min(0.5, 1.82)=0.5, a 6pt
                                    // font, offset 2.5 and text height 6, so the baseline is at
                                    // y+8.
                                    if( highlight.width < titleWidth || highlight.height < titleHeight )
                                    {
                                        double scaleValue = Math.min( (double)highlight.width / titleWidth, (double)highlight.height / titleHeight );
                                        double titleYOffset = 5 * scaleValue;
                                        double textHeight = r2.getHeight() * scaleValue;
                                        // Calculate scaled font. Ensure that it is readable.
                                        float newSize = (float)( bold.getSize2D() * scaleValue );
                                        // Font is clamped to 5pt and the offset shifted up by half
                                        // the extra height: with text height 12 and scale 0.25,
                                        // 3pt becomes 5pt, text height 5, offset 1.25 - (5 - 3)/2
                                        // = 0.25.
                                        if( newSize < 5 )
                                        {
                                            newSize = 5;
                                            textHeight = 5 * r2.getHeight() / bold.getSize2D();
                                            titleYOffset -= ( textHeight - r2.getHeight() * scaleValue ) / 2;
                                        }
                                        bg.setFont( bold.deriveFont( newSize ) );
                                        bg.drawString( highlight.getCaption(), highlight.x + 5, (int)( highlight.y + titleYOffset + textHeight ) );
                                        // Restores the unscaled font for the next highlight.
                                        bg.setFont( bold );
                                    }
                                    else
                                    {
                                        bg.setFont( bold );
                                        // Caption fits: baseline sits 5 pixels of padding plus the
                                        // text height below the highlight's top edge.
                                        bg.drawString( highlight.getCaption(), highlight.x + 5, (int)( highlight.y + 5 + r2.getHeight() ) );
                                    }
                                }
                                // The highlight's own image is placed so its bottom edge touches
                                // the top of the highlight rectangle, with the original clip so it
                                // is not cut off.
                                Image image = highlight.getImage();
                                if( image != null )
                                {
                                    bg.setClip( baseClip );
                                    bg.drawImage( image, (int)r.getX(), (int)( r.getY() - image.getHeight( null ) ), null );
                                }
                            }
                        }
                    }
                    // The first converter that returns non-null data wins; an IOException is
                    // logged and the next converter is tried.
                    for( PageGraphicsConverter con : convs )
                    {
                        try
                        {
                            PageGraphicsData convertedData = con.convert( renderedPage, zoom );
                            if( convertedData != null )
                            {
                                return convertedData;
                            }
                        }
                        catch( IOException ex )
                        {
                            PDFCCore.LOGGER_CORE.error( PdfcException.create( PdfcErrorCode.errorWhileFetchingPage, ex ) );
                        }
                        catch( RuntimeException ex )
                        {
                            rt = ex;
                        }
                    }
                }
                // Reached only when no converter produced data.
                if( rt != null )
                {
                    throw rt;
                }
            }
            catch( NoninvertibleTransformException ex )
            {
                PDFCCore.LOGGER_CORE.error( PdfcException.create( PdfcErrorCode.errorWhileFetchingPage, ex ) );
            }
            finally
            {
                // Always detaches the comparison session and reinstalls the session captured at
                // the start, even when an exception leaves this block.
                pdfcSession.resetThreadLocal();
                session.setThreadLocal();
            }
        }
        catch( IllegalStateException ex )
        {
            // no page available, return null
        }
        catch( RuntimeException ex )
        {
            // Retries at most once, only when the version is still current and no comparison is
            // running; checkCacheVersion runs under the lock, and the recursive call passes
            // retried=true so a second failure is rethrown.
            boolean newCacheExists = false;
            if( !retried && comparePersistence.isVersionCurrent() && comparePersistence.getCompareState().getState() != State.COMPARING )
            {
                synchronized( lock )
                {
                    newCacheExists = checkCacheVersion( versionCache );
                }
            }
            if( newCacheExists )
            {
                return fetchPageGraphics( pageIndex, right, zoom, showAnnotations, true );
            }
            // Rethrown when no retry was possible or the cache could not be reset.
            throw ex;
        }
        catch( Exception ex )
        {
            // only log if the version is still current
            if( comparePersistence.isVersionCurrent() )
            {
                PDFCCore.LOGGER_CORE.error( PdfcException.create( PdfcErrorCode.errorWhileFetchingPage, ex ) );
            }
        }
        finally
        {
            // Reinstalls the caller's original session; when none existed, the session set by the
            // inner finally stays current.
            if( old != null )
            {
                old.setThreadLocal();
            }
        }
        // Reached when a converter loop found no data or a non-runtime exception was handled
        // above.
        return null;
    }

    /**
     * Keeps the RGB components and replaces only the alpha, which must be in 0 to 255.
     */
    private static Color withAlpha( Color base, int alpha )
    {
        return new Color( base.getRed(), base.getGreen(), base.getBlue(), alpha );
    }

    /**
     * Extract the highlight color for the given highlight.
     *
     * @param highlight the highlight object
     * @return the color
     */
    private Color getHighlightColor( HighlightData.Highlight highlight )
    {
        // A highlight without a type uses its own color; a typed one uses the configured color for
        // its type and falls back to its own color when there is no result, no configured color or
        // an IOException.
        if( highlight.getType() == null )
        {
            return highlight.getColor();
        }
        Color color = null;
        try
        {
            ResultModel result = comparePersistence.getResult();
            if( result != null )
            {
                Settings settings = result.getSettings();
                Painter.HighlightColorSetting setting = new Painter.HighlightColorSetting( highlight.getType() );
                color = settings.getColor( setting );
            }
        }
        catch( IOException e )
        {
            PDFCCore.LOGGER_CORE.error( PdfcException.create( PdfcErrorCode.errorWhileFetchingPage, e ) );
        }
        if( color == null )
        {
            color = highlight.getColor();
        }
        return color;
    }

    /**
     * Renders a page to a {@link RenderCacheBufferedGraphicsWithSize}. <br>
     *
     * @param page the pageIndex
     * @param right the left or the right document
     * @param cache the cache the pages is put at
     * @return the rendered page data
     * @throws IOException when I/O error occurs
     */
    private RenderCacheBufferedGraphicsWithSize renderPageToCache( int page, boolean right, PdfcRenderCache cache ) throws IOException
    {
        // The document is closed by try-with-resources after the first page from the enumeration
        // is stored, and the page is read back with the same key that fetchPageGraphics looks up;
        // it is null if nothing was stored.
        PdfSource source = comparePersistence.getDocument( right );
        try( Document model = DocumentReader.getInstance().readDocument( source ) )
        {
            EnumerationProgress pages = model.getPages( null, page );
            if( pages.hasMoreElements() )
            {
                cache.putPage( pages.nextElement(), right );
            }

            return (RenderCacheBufferedGraphicsWithSize)cache.getCacheContent( cache.getKeyForPage( right, page ) );
        }
        catch( PdfcException e )
        {
            // PdfcException is wrapped so callers deal with IOException only.
            throw new IOException( e );
        }
    }

    /**
     * Check whether the cache of the session matches the current application version. If it does not, the
     * cache is cleared, keeping only the result model, and marked with the current version.
     *
     * @param versionCache the version that was found in the cache before, can be null
     * @return true when the cache is usable now and rendering can be retried, false otherwise.
     */
    private boolean checkCacheVersion( Version versionCache )
    {
        // Does nothing when the version seen before the failure equals the application version.
        if( versionCache == null || versionCache.compareTo( comparePersistence.getApplicationVersion() ) != 0 )
        {
            try
            {
                // The version is read again under the lock because another thread may already have
                // reset the cache; a matching version then means a retry is worth it.
                PdfcRenderCache sessionCache = comparePersistence.getOrCreateSession().getStoreMap();
                // check again under the lock
                InetSerializable vSer = comparePersistence.getOrCreateSession().getStoreMap().getCacheContent(
                        CoreComparePersistence.versionKey );
                if( vSer instanceof VersionSerializable )
                {
                    // the cache already has the current version
                    if( ( (VersionSerializable)vSer ).getValue().compareTo( comparePersistence.getApplicationVersion() ) == 0 )
                    {
                        return true;
                    }
                }
                else if( vSer instanceof LegacyVersionSerializable )
                {
                    if( ( (LegacyVersionSerializable)vSer ).getValue().compareTo( comparePersistence.getApplicationVersion() ) == 0 )
                    {
                        return true;
                    }
                }

                // cache content does not match the version
                InetSerializable resultModel = sessionCache.getCacheContent( CoreComparePersistence.resultModelKey );

                // cleanup old document:
                sessionCache.clear();

                // store back not recreatable data!
                if( resultModel != null )
                {
                    // The result model is put back first, then the cache is stamped with the
                    // current version below.
                    sessionCache.putData( CoreComparePersistence.resultModelKey, resultModel );
                }

                // all other cache content is regenerateable and was cleared.
                sessionCache.putData( CoreComparePersistence.versionKey, new VersionSerializable( comparePersistence.getApplicationVersion() ) );

                // True tells the caller to retry rendering with the reset cache.
                return true;
            }
            catch( IOException e )
            {
                // A failed reset is logged and reported as false, so the caller rethrows the
                // original exception.
                PDFCCore.LOGGER_CORE.error( e );
            }
        }
        // cache is equal to version or cleanup failed
        return false;
    }
}
