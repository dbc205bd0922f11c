/*
 * Serves page images without blocking the caller. getScaledImageFromCache returns a cached image
 * when its size matches and it is not stale; otherwise it queues one render on a single background
 * thread and returns the old image or null. render calls the parent's scaled lookup, stores the
 * result, clears the stale mark and repaints the view on the event thread. The images map and the
 * stale and pending sets are guarded by the images lock and shared between the calling threads and
 * the renderer thread.
 */
package com.inet.pdfc.gui;

import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.painter.DifferenceImageCache;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.SwingUtilities;

/**
 * Page image cache that renders the scaled page images in the background. A request for an image that is not ready
 * schedules its rendering and returns the last image of that page (or null); the view is repainted when the image is
 * ready. Pages whose differences changed are marked stale and rendered again on their next request.
 */
public class LazyImageCache extends DifferenceImageCache {

    /**
     * At most this many page images are kept.
     */
    private static final int MAX_IMAGES = 64;

    private final Component view;

    /** Rendered images by page key, the least recently used is dropped first. */
    private final Map<String, Rendered> images = new LinkedHashMap<String, Rendered>( 16, 0.75f, true ) {
        @Override
        protected boolean removeEldestEntry( Map.Entry<String, Rendered> eldest ) {
            // The access order set by the true flag makes each get count as a use, so adding the
            // 65th image evicts the least recently read one.
            return size() > MAX_IMAGES;
        }
    };

    /**
     * Page keys whose image is outdated; the image is still returned until its new render is
     * stored.
     */
    private final Set<String> stale = new HashSet<>();

    /**
     * Holds the key plus the size of each queued render, so the same page at the same size is
     * queued only once, while another size can be queued alongside.
     */
    private final Set<String> pending = new HashSet<>();

    /**
     * One thread renders in request order; as a daemon thread it does not keep the JVM alive.
     */
    private final ExecutorService renderer = Executors.newSingleThreadExecutor( r -> {
        Thread thread = new Thread( r, "PDFC page image renderer" );
        thread.setDaemon( true );
        return thread;
    } );

    /**
     * @param model the result model whose pages are rendered
     * @param view the component repainted when an image is ready
     * @param persistence the comparison the model belongs to
     */
    public LazyImageCache( ResultModel model, Component view, ComparePersistence persistence ) {
        super( model );
        this.view = view;
    }

    @Override
    public boolean isLazyLoadingEnabled() {
        return true;
    }

    @Override
    public Image getImageFromCache( boolean first, int pageIndex ) {
        synchronized( images ) {
            // Returns whatever image is stored for the page, ignoring its size and stale mark, and
            // never queues a render.
            Rendered rendered = images.get( key( first, pageIndex ) );
            return rendered == null ? null : rendered.image;
        }
    }

    @Override
    public Image getScaledImageFromCache( boolean first, int pageIndex, Dimension size ) {
        String key = key( first, pageIndex );
        // The size is copied, so later changes to the caller's Dimension do not affect the pending
        // key or the stored size.
        Dimension target = new Dimension( size );
        synchronized( images ) {
            Rendered rendered = images.get( key );
            // An image is reused only if it was rendered for exactly this size and is not stale;
            // e.g. a zoom from 600x800 to 660x880 misses.
            if( rendered != null && rendered.size.equals( target ) && !stale.contains( key ) ) {
                return rendered.image;
            }
            // The pending entry includes the size, e.g. L3/660x880, so a second request before the
            // render ends queues nothing.
            if( pending.add( key + '/' + target.width + 'x' + target.height ) ) {
                renderer.execute( () -> render( first, pageIndex, target ) );
            }
            // Until the new image arrives, the old one is returned, even if it has another size.
            return rendered == null ? null : rendered.image;
        }
    }

    /**
     * Renders one page image on the background thread and repaints the view.
     * @param first the document side
     * @param pageIndex the page index
     * @param size the image size
     */
    private void render( boolean first, int pageIndex, Dimension size ) {
        String key = key( first, pageIndex );
        Image image = null;
        try {
            // The parent does the actual rendering, here on the background thread.
            image = super.getScaledImageFromCache( first, pageIndex, size );
        } finally {
            // The finally block clears the pending entry even if rendering throws, so the page can
            // be requested again.
            synchronized( images ) {
                pending.remove( key + '/' + size.width + 'x' + size.height );
                if( image != null ) {
                    // The new render replaces the entry whatever its size; the stale mark is
                    // cleared only when an image was produced.
                    images.put( key, new Rendered( image, size ) );
                    stale.remove( key );
                }
            }
        }
        if( image != null ) {
            // The repaint makes the view request the image again, and this time it finds the image
            // in the cache.
            SwingUtilities.invokeLater( view::repaint );
        }
    }

    /**
     * The page is rendered again on its next request; its old image is shown until then.
     * @param pageIndex the page index
     * @param first the document side
     */
    public void markStale( int pageIndex, boolean first ) {
        synchronized( images ) {
            // The image is kept and shown until the new render replaces it.
            stale.add( key( first, pageIndex ) );
        }
        SwingUtilities.invokeLater( view::repaint );
    }

    /**
     * All pages are rendered again on their next request.
     */
    public void markAllStale() {
        synchronized( images ) {
            // Only pages with a stored image are marked; pages never rendered have nothing to
            // refresh.
            stale.addAll( images.keySet() );
        }
        SwingUtilities.invokeLater( view::repaint );
    }

    @Override
    public void clearCache() {
        // Queued renders are not cancelled, so a render that finishes after clearing stores its
        // image again.
        synchronized( images ) {
            images.clear();
            stale.clear();
        }
    }

    private static String key( boolean first, int pageIndex ) {
        // Keys one side of a page, e.g. L5 for page index 5 of the first side and R5 for the other
        // side.
        return ( first ? "L" : "R" ) + pageIndex;
    }

    /** A rendered image with the size it was rendered for. */
    private static class Rendered {

        private final Image image;

        private final Dimension size;

        private Rendered( Image image, Dimension size ) {
            this.image = image;
            this.size = size;
        }
    }
}
