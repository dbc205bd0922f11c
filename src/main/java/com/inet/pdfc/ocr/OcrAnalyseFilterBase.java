/*
 * Gives sort filters lazy access to one OCR engine made by the first registered OcrFactory, and
 * ignores the profile handed to them.
 */
package com.inet.pdfc.ocr;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.generator.filter.ISortFilter;
import com.inet.plugin.DynamicExtensionManager;

import java.util.List;

/**
 * Base of the filters that read pages with the OCR engine of the registered {@link OcrFactory}.
 */
@InternalApi
public abstract class OcrAnalyseFilterBase implements ISortFilter
{
    /**
     * Not serialized; created again on first use.
     */
    private transient OcrUsage ocrUsage;

    @Override
    public ISortFilter setProfile( IProfile profile )
    {
        return this;
    }

    /**
     * @return the OCR engine of the first registered factory, null if no factory is registered
     */
    protected OcrUsage getOcrUsage()
    {
        // The engine is created once and then reused by this filter. While no factory is
        // registered the field stays null, so the lookup runs again on every call and can pick up
        // a factory registered later.
        if( ocrUsage == null )
        {
            List<OcrFactory> factories = DynamicExtensionManager.getInstance().get( OcrFactory.class );
            if( !factories.isEmpty() )
            {
                ocrUsage = factories.get( 0 ).createInstance();
            }
        }
        return ocrUsage;
    }

    /**
     * @return true if an OCR engine is available
     */
    protected boolean isActive()
    {
        return getOcrUsage() != null;
    }
}
