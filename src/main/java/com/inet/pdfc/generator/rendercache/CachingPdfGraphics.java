/*
 * Records graphics calls with images and fonts kept in a RenderCache. Paints whose class is
 * registered in the adapter map are replaced before recording. A tiling pattern paint is drawn
 * into a nested recorder that shares the same cache and is wrapped as a TilingPaint. While
 * readFrom runs, the cache is published in a thread-local so that objects restored from the stream
 * can find it.
 */
package com.inet.pdfc.generator.rendercache;

import com.inet.report.graphics.buffered.BufferedGraphics;
import com.sun.pdfview.pattern.PatternType1;

import java.awt.Paint;
import java.io.DataInputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * A BufferedGraphics implementation that stores its images and fonts in a RenderCache. Tiling pattern paints
 * are recorded into a TilingPaint that uses an instance of this class.
 *
 */
public class CachingPdfGraphics extends BufferedGraphics {

    private static ThreadLocal<RenderCache> currentCache = new ThreadLocal<>();
    private static Map<Class<? extends Paint>, PaintAdapter<?>> paintAdapters = createAdapters();

    private RenderCache renderCache;

    public CachingPdfGraphics(RenderCache renderCache) {
        super(new RenderCacheStreamFactory(renderCache));
        this.renderCache = renderCache;
    }

    private static Map<Class<? extends Paint>, PaintAdapter<?>> createAdapters() {
        Map<Class<? extends Paint>, PaintAdapter<?>> map = new HashMap<>();
        // The tile is drawn once, and its x and y steps become the TilingPaint tile size, with 512
        // as the maximum texture size.
        map.put(PatternType1.TilingPatternPaint.AWTPaint.class, new PaintAdapter<PatternType1.TilingPatternPaint.AWTPaint>() {
            @Override
            public Paint adapt(PatternType1.TilingPatternPaint.AWTPaint paint, RenderCache cache) {
                CachingPdfGraphics gfx = new CachingPdfGraphics(cache);
                paint.draw(gfx);
                return new TilingPaint(gfx, (float) paint.getXStep(), (float) paint.getYStep(), paint.getTransform(), 512);
            }
        });
        return map;
    }

    @Override
    public void setPaint(Paint paint) {
        // The lookup uses the paint's exact class, so subclasses of a registered paint are not
        // adapted.
        PaintAdapter adapter = paintAdapters.get(paint.getClass());
        if (adapter != null) {
            paint = adapter.adapt(paint, renderCache);
        }
        super.setPaint(paint);
    }

    @Override
    public void readFrom(DataInputStream in) {
        // The previous cache is restored afterwards, so a read nested inside another read hands
        // the outer one back its own cache.
        RenderCache oldCache = currentCache.get();
        currentCache.set(renderCache);
        super.readFrom(in);
        currentCache.set(oldCache);
    }

    public static RenderCache currentRenderCache() {
        return currentCache.get();
    }

    private interface PaintAdapter<T extends Paint> {
        Paint adapt(T paint, RenderCache cache);
    }
}
