/*
 * Supplies fonts to the HTML renderer by asking the report engine for a report font and turning it
 * into an AWT Font. Each lookup reattaches the render session that was current when the factory
 * was built. A FontHolder2 result yields its held font and an exact DefaultFont its AWT font. Any
 * other font is wrapped in an AwtReportFont.
 */
package com.inet.report.html.render;

import com.inet.html.InetHtmlFontFactory;
import com.inet.report.ReportEngine2;
import com.inet.report.ReportException2;
import com.inet.report.font.BaseFont2;
import com.inet.report.font.DefaultFont;
import com.inet.report.font.FontHolder2;
import com.inet.report.render.session.RenderSession;
import com.inet.report.render.session.RenderSessionContext;

import java.awt.Font;
import java.awt.font.TextAttribute;
import java.util.HashMap;
import java.util.Map;

class HtmlFontFactory implements InetHtmlFontFactory
{

    final ReportEngine2 reportEngine;

    final HtmlSection section;

    /**
     * Captured at construction and attached around each engine call in getFont.
     */
    private RenderSession guard;

    HtmlFontFactory( HtmlSection section, ReportEngine2 reportEngine )
    {
        this.section = section;
        this.reportEngine = reportEngine;
        guard = RenderSessionContext.current();
    }

    @Override
    public Font getFont( String family, int style, int size, String text )
    {
        return getFont( family, style, (float)size, text );
    }

    @Override
    public boolean requiresText()
    {
        return true;
    }

    @Override
    public Font getFont( String family, int style, float size, String text )
    {
        // The finally block detaches only when this call's attach returned true.
        boolean inContext = RenderSessionContext.attach( guard );
        try
        {
            // Size is scaled by 15 and rounded, e.g. 10.5 becomes 158; null text becomes a single
            // space.
            BaseFont2 font = reportEngine.createField( family, style, Math.round( size * 15 ), text != null ? text : new String( " " ) );
            if( font instanceof FontHolder2 )
            {
                return ( (FontHolder2)font ).getFont();
            }
            if( font.getClass() == DefaultFont.class )
            {
                return font.toAwtFont();
            }

            // create transparent Font wrapper
            Map<TextAttribute, Object> attributes = new HashMap<TextAttribute, Object>();
            attributes.put( TextAttribute.FAMILY, font.getName() );
            if( ( style & Font.BOLD ) != 0 )
            {
                // 2.0 and 0.2 are TextAttribute's WEIGHT_BOLD and POSTURE_OBLIQUE values.
                attributes.put( TextAttribute.WEIGHT, new Float( 2.0f ) );
            }
            if( ( style & Font.ITALIC ) != 0 )
            {
                attributes.put( TextAttribute.POSTURE, new Float( 0.2f ) );
            }
            attributes.put( TextAttribute.SIZE, new Float( size ) );
            return new AwtReportFont( this, attributes, font );
        }
        catch (ReportException2 e)
        {
            // The checked engine exception is rethrown unchecked, as this method declares none.
            throw new RuntimeException( e );
        }
        finally
        {
            if( inContext )
            {
                RenderSessionContext.detach( guard );
            }
        }
    }

}
