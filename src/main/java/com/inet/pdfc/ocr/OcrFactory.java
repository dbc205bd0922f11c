/*
 * Lets an OCR plugin create its engines and optionally report its plugin id and a help link. Both
 * optional values default to null, so callers must handle a missing id or link.
 */
package com.inet.pdfc.ocr;

import com.inet.annotations.InternalApi;

/**
 * Extension of an OCR plugin that creates its OCR engines.
 */
@InternalApi
public interface OcrFactory
{
    /**
     * Create an OCR engine.
     * @return the engine
     */
    public OcrUsage createInstance();

    /**
     * @return the id of the plugin of the engine, can be null
     */
    public default String getPluginID()
    {
        return null;
    }

    /**
     * @return the link to the help of the engine, can be null
     */
    public default String getHelpUrl()
    {
        return null;
    }
}
