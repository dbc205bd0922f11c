package com.inet.pdfc.plugin.interfaces;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.generator.rendercache.PdfcRenderCache;

import java.awt.Paint;

/**
 * Extension that converts paints of a class that the core does not know into paints that can be stored in the render cache.
 */
@InternalApi
public interface PaintConverterFactory {

    /**
     * Converts a paint into a replacement.
     * @param <T> the class of the paint
     */
    public interface PaintConverter<T extends Paint> {

        /**
         * Create the replacement of the paint.
         * @param paint the paint
         * @param storeMap the render cache of the comparison
         * @return the replacement
         */
        public Paint createReplacement( T paint, PdfcRenderCache storeMap );
    }

    /**
     * The class of the paints that the converters of this factory convert.
     * @return the paint class
     */
    public Class<? extends Paint> getConvertableClass();

    /**
     * Create a converter.
     * @return the converter
     */
    public PaintConverter<?> createConverter();
}
