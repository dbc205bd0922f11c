/*
 * Replaces the tiling pattern paints of the PDF parser with paints that the render cache can hold.
 * The converter replays one pattern cell into a RenderCacheBufferedGraphics bound to the given
 * cache. It then wraps that recording in a BufferedGraphicsTexturePaint, together with the steps,
 * the pattern transform, the size limit and whether the cell contains an image.
 */
package com.inet.pdfc.plugin.pdfparser;

import com.inet.pdfc.generator.rendercache.BufferedGraphicsTexturePaint;
import com.inet.pdfc.generator.rendercache.PdfcRenderCache;
import com.inet.pdfc.generator.rendercache.RenderCacheBufferedGraphics;
import com.inet.pdfc.plugin.interfaces.PaintConverterFactory;
import com.sun.pdfview.pattern.PatternType1.TilingPatternPaint.AWTPaint;

import java.awt.Paint;

/**
 * Converts the tiling pattern paints of the PDF parser into paints that the render cache can store: the cell of the
 * pattern is recorded into a graphics of the cache.
 */
public class PaintConverterFactoryImpl implements PaintConverterFactory
{
    /**
     * Longest side of the cell image in pixels when the paint is drawn.
     */
    private static final int SIZE_LIMIT = 512;

    /** {@inheritDoc} */
    @Override
    public Class<? extends Paint> getConvertableClass()
    {
        return AWTPaint.class;
    }

    /** {@inheritDoc} */
    @Override
    public PaintConverter<AWTPaint> createConverter()
    {
        return new PaintConverter<AWTPaint>()
        {
            @Override
            public Paint createReplacement( AWTPaint paint, PdfcRenderCache storeMap )
            {
                RenderCacheBufferedGraphics graphics = new RenderCacheBufferedGraphics( storeMap );
                paint.draw( graphics );
                // The double steps are narrowed to float for the constructor of the texture paint.
                return new BufferedGraphicsTexturePaint( graphics, (float)paint.getXStep(), (float)paint.getYStep(), paint.getTransform(),
                                                         SIZE_LIMIT, paint.hasImage() );
            }
        };
    }
}
