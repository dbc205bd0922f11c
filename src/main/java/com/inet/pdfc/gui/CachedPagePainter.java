package com.inet.pdfc.gui;

import com.inet.pdfc.presenter.BasePresenter;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.ResultPage;
import com.inet.pdfc.results.painter.PagePainter;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * This page painter stores all painted bitmaps in an cache and gives back the
 * cached bitmap when it is requested again.
 *
 */
public class CachedPagePainter extends PagePainter {
    /**
     * Represents a key for the page image cache.
     *
     */
    public static class CacheKey {
        private String key;

        private int pageIndex;

        private boolean leftSide;

        /**
         * Create a new key for the cache.
         *
         * @param pageIndex the index of the page starting with 0
         * @param leftSide If it is for the left side or false for the right side
         */
        CacheKey( int pageIndex, boolean leftSide ) {
            this.pageIndex = pageIndex;
            this.leftSide = leftSide;
            // Equality and hashing depend only on this string, so a freshly built key finds the
            // cached entry for the same page and side. Because the boolean suffix is letters,
            // different pairs never give the same string.
            this.key = Integer.toString( pageIndex ) + Boolean.toString( leftSide );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString() {
            // The identity hash tells apart distinct key instances with the same content in debug
            // output.
            return key + " - " + System.identityHashCode( this );
        }

        @Override
        public boolean equals( Object obj ) {
            try {
                // A null obj casts without an exception and is then rejected by the null check.
                // Any other type is rejected through the ClassCastException.
                CacheKey other = (CacheKey)obj;
                return obj != null && other.key.equals( key );
            } catch( ClassCastException e ) {
                return false;
            }
        }

        @Override
        public int hashCode() {
            return key.hashCode();
        }
    }

    /**
     * Entries live only while their key instance is strongly reachable. The key lists below keep
     * them alive, and once a key is in none of the lists its image may be collected.
     */
    private WeakHashMap<CacheKey, Image> imageCache = new WeakHashMap<>();

    /**
     * Counts invalidations of the cache. Guarded by the lock on imageCache.
     */
    private int cacheGeneration = 0;

    private List<CacheKey> forwardKeys = new ArrayList<>();

    private List<CacheKey> backwardKeys = new ArrayList<>();

    private List<CacheKey> currentKeys = new ArrayList<>();

    private boolean lastSide = false;

    /**
     * MAX_VALUE + 1 overflows to MIN_VALUE, which no page index equals, so the first access always
     * counts as non-sequential.
     */
    private int lastPage = Integer.MAX_VALUE;

    private Thread leftRenderThread = null;

    private Thread rightRenderThread = null;

    private Component repaintTarget;

    private ResultModel.ResultModelChangeListener modelListener = new ResultModel.ResultModelChangeListener() {

        @Override
        public void modelChanged( ResultModel.ChangeInfo info ) {
            // Highlight updates leave cached images in place.
            if( info.getType() == ResultModel.STATE_CHANGE_TYPE.HIGHLIGHT_UPDATE ) {
                return;
            }
            if( info.getType() != ResultModel.STATE_CHANGE_TYPE.CLEARED ) {
                if( info.getStartL() >= 0 || info.getEndL() >= 0 ) {
                    int start = info.getStartL() < 0 ? 0 : info.getStartL();
                    // A negative end means up to the total page count of the first document. The
                    // right side below uses the second document's count.
                    int end = info.getEndL() < 0 ? info.getSource().getComparisonParameters().getFirstTotalPageNumber() : info.getEndL();
                    invalidateRange( start, end, true );
                }
                if( info.getStartR() >= 0 || info.getEndR() >= 0 ) {
                    int start = info.getStartR() < 0 ? 0 : info.getStartR();
                    int end = info.getEndR() < 0 ? info.getSource().getComparisonParameters().getSecondTotalPageNumber() : info.getEndR();
                    invalidateRange( start, end, false );
                }
            } else {
                // A cleared model drops every cached image and the saved key lists.
                clearCache();
            }
        }

        @Override
        public void errorOcurred( Throwable ex, boolean loggedBefore, BasePresenter.ERROR_SOURCE source ) {
            // nothing to do
        }
    };

    private ResultModel model;

    /**
     * Creates a new PagePainter.
     *
     * @param model the result model
     * @param repaintTarget the target of the event notification
     */
    public CachedPagePainter( ResultModel model, Component repaintTarget ) {
        super( model );
        this.model = model;
        this.repaintTarget = repaintTarget;
        model.addChangeListener( modelListener );
    }

    /**
     * This method releases the listeners from the result model enabling the
     * Garbage Collector to reclaim the current object.
     *
     * @see ResultModel#removeChangeListener(ResultModel.ResultModelChangeListener)
     */
    public void detachFromModel() {
        model.removeChangeListener( modelListener );
    }

    private void clearCache() {
        synchronized( imageCache ) {
            imageCache.clear();
            cacheGeneration++;
        }
        synchronized( forwardKeys ) {
            forwardKeys.clear();
        }
        synchronized( backwardKeys ) {
            backwardKeys.clear();
        }
    }

    @Override
    public Image createPageImage( final boolean leftSide, final int pageIndex ) {
        if( !isCacheable() ) {
            return super.createPageImage( leftSide, pageIndex );
        }

        // This method only looks images up. Recording the map's own key instance in currentKeys
        // keeps that entry from being collected.
        CacheKey key = new CacheKey( pageIndex, leftSide );
        Image scaledImg = null;
        synchronized( imageCache ) {
            // only a cached image is returned, nothing is rendered here
            for( Map.Entry<CacheKey, Image> entry : imageCache.entrySet() ) {
                CacheKey entryKey = entry.getKey();
                if( key.equals( entry.getKey() ) ) {
                    scaledImg = entry.getValue();
                    currentKeys.add( entryKey );
                    break;
                }
            }
        }
        return scaledImg;
    }

    @Override
    public Image createScaledImage( final boolean leftSide, final int pageIndex, final Dimension zoomedSize ) {
        if( !isCacheable() ) {
            // without a repaint target the image is rendered directly
            return super.createScaledImage( leftSide, pageIndex, zoomedSize );
        }

        // Called before this key is added, so a jump moves the previous run of keys into a saved
        // list first.
        trackAccess( pageIndex, leftSide );

        CacheKey key = new CacheKey( pageIndex, leftSide );
        Image scaledImg = null;
        synchronized( imageCache ) {
            for( Map.Entry<CacheKey, Image> entry : imageCache.entrySet() ) {
                CacheKey entryKey = entry.getKey();
                if( key.equals( entry.getKey() ) ) {
                    scaledImg = entry.getValue();
                    // The map's own instance is kept instead of the equal new key, so that the
                    // reference held in currentKeys protects the map entry.
                    key = entryKey;
                    break;
                }
            }
            currentKeys.add( key );
        }
        // A cached image counts as matching within 1 pixel of width and 2 pixels of height.
        // Otherwise it is rendered again, and the stale image, which may be null, is returned
        // meanwhile.
        if( scaledImg == null || Math.abs( scaledImg.getWidth( null ) - zoomedSize.getWidth() ) > 1 || Math.abs( scaledImg.getHeight( null ) - zoomedSize.getHeight() ) > 2 ) {
            Thread lastThread = leftSide ? leftRenderThread : rightRenderThread;
            // At most one render thread runs per side. Requests that arrive while it runs get the
            // stale image, and the repaint after rendering brings a new request.
            if( lastThread != null && lastThread.isAlive() ) {
                return scaledImg;
            }
            ResultPage page = model.getPage( pageIndex, leftSide );
            if( page == null || !page.hasPageImage() || page.getHeight() <= 0 || page.getWidth() <= 0 ) {
                return null;
            }
            final CacheKey cacheKey = key;
            Thread thread = new Thread( new Runnable() {
                @Override
                public void run() {
                    try {
                        int generation;
                        synchronized( imageCache ) {
                            generation = cacheGeneration;
                        }
                        Image newImage = CachedPagePainter.super.createScaledImage( leftSide, pageIndex, zoomedSize );
                        synchronized( imageCache ) {
                            if( generation == cacheGeneration ) {
                                imageCache.put( cacheKey, newImage );
                            }
                        }

                        // print debug message for unexpected image sizes, to
                        // get more details, in case something does not work
                        if( newImage != null ) {
                            if( Math.abs( newImage.getWidth( null ) - zoomedSize.getWidth() ) > 1 || Math.abs( newImage.getHeight( null ) - zoomedSize.getHeight() ) > 2 ) {
                                System.out.println( "Incorrect rendering for " + cacheKey );
                            }
                            // Triggers another paint, which then picks up the image just cached.
                            repaintTarget.repaint();
                        }
                    } catch( Exception e ) {
                        e.printStackTrace();
                    }
                }
            } );
            thread.start();
            if( leftSide ) {
                leftRenderThread = thread;
            } else {
                rightRenderThread = thread;
            }

        }
        return scaledImg;
    }

    private void invalidateRange( int start, int end, boolean isLeftSide ) {
        synchronized( imageCache ) {
            Iterator<CacheKey> iterator = imageCache.keySet().iterator();
            while( iterator.hasNext() ) {
                CacheKey key = iterator.next();
                if( key.leftSide == isLeftSide && key.pageIndex >= start && key.pageIndex <= end ) {
                    iterator.remove();
                }
            }
            cacheGeneration++;
        }
        lastPage = -2; // no page index follows this value, so the next access is not sequential
    }

    private void trackAccess( int pageIndex, boolean leftSide ) {
        // A run of consecutive pages on one side collects its keys in currentKeys. When the run
        // breaks, they replace the contents of forwardKeys if the previous side was left,
        // otherwise of backwardKeys, and so stay strongly referenced.
        if( leftSide != lastSide || pageIndex != lastPage + 1 ) {
            List<CacheKey> list = lastSide ? forwardKeys : backwardKeys;
            synchronized( list ) {
                list.clear();
                list.addAll( currentKeys );
            }
            currentKeys.clear();
        }
        lastSide = leftSide;
        lastPage = pageIndex;
    }

    /**
     * Depending on the current environment the caching has benefits or not.
     *
     * @return {@code true} if caching can be used for this PagePainter
     */
    @Override
    public boolean isCacheable() {
        // Caching renders in the background and relies on a repaint target to show the result.
        return repaintTarget != null;
    }
}
