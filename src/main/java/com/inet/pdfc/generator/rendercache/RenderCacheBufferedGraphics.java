/*
 * Records drawing calls through a provider that moves images, fonts and masks into a render cache,
 * and swaps each paint for a converted one as it is set. Plugin converters are loaded per instance
 * and chosen by the paint's exact class. The store map is kept both here and in the provider:
 * setStoreMap updates both, and drawTo requires it to be set.
 */
package com.inet.pdfc.generator.rendercache;

import com.inet.annotations.InternalApi;
import com.inet.graphics.buffered.BufferedGraphics2D;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.interfaces.PaintConverterFactory;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Special render cache handler that makes sure that no serialization of paint and other objects happen.
 * All such objects are transformed to persistent version when the draw commands are recorded.
 *
 */
@InternalApi
public class RenderCacheBufferedGraphics extends BufferedGraphics2D
{
    /**
     * Built once per instance from all PaintConverterFactory plugins; when two factories name the
     * same class, the one iterated later replaces the earlier one in the map.
     */
    private Map<Class<? extends Paint>, PaintConverterFactory.PaintConverter<?>> paintConverters =
        createPaintConverters();

    private PdfcRenderCache storeMap;

    public RenderCacheBufferedGraphics( PdfcRenderCache storeMap )
    {
        super( new RenderCacheBufferedGraphicsProvider( storeMap ) );
        this.storeMap = storeMap;
    }

    @Override
    public RenderCacheBufferedGraphicsProvider getGraphicsProvider()
    {
        return (RenderCacheBufferedGraphicsProvider)super.getGraphicsProvider();
    }

    @Override
    public void drawTo( Graphics2D graphics )
    {
        // Replay resolves recorded images and fonts through the store map, so it is refused while
        // none is set.
        if( storeMap == null )
        {
            throw new IllegalStateException(
                "RenderCacheBufferedGraphics must only be used with a backing persistence store map instance" );
        }
        super.drawTo( graphics );
    }

    public void setStoreMap( PdfcRenderCache storeMap )
    {
        this.storeMap = storeMap;
        // The provider's holder is shared with every recorded command, so commands queued earlier
        // also use the new map.
        getGraphicsProvider().setStoreMap( storeMap );
    }

    private static Map<Class<? extends Paint>, PaintConverterFactory.PaintConverter<?>> createPaintConverters()
    {
        Map<Class<? extends Paint>, PaintConverterFactory.PaintConverter<?>> paintConverters = new HashMap<>();

        for( PaintConverterFactory paintConverterFactory : PluginManager.get( PaintConverterFactory.class ) )
        {
            paintConverters.put( paintConverterFactory.getConvertableClass(), paintConverterFactory.createConverter() );
        }

        return paintConverters;
    }

    @Override
    public void setPaint( final Paint paint )
    {
        try
        {
            // Lookup uses getClass, so a subclass of a registered paint class gets no conversion;
            // a null paint skips the lookup and is passed on as null.
            PaintConverterFactory.PaintConverter paintConverter =
                paint != null ? paintConverters.get( paint.getClass() ) : null;

            Paint replacementPaint = paint;
            if( paintConverter != null )
            {
                replacementPaint = paintConverter.createReplacement( paint, storeMap );
            }

            super.setPaint( replacementPaint );
        }
        catch( Exception e )
        {
            // On any exception only this warning is logged and super.setPaint is not reached, so
            // the previous paint stays in effect.
            Logger.getLogger( this.getClass().getName() ).warning( "Null paint " + e.getMessage() );
        }
    }
}
