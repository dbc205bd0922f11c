/*
 * An AWT Font that measures text and reports which characters it can show through a wrapped report
 * font instead of AWT's own metrics. HtmlFontFactory builds it from a map of family, weight,
 * posture and size when the report engine returns a font it cannot hand over directly.
 */
package com.inet.report.html.render;

import com.inet.report.font.BaseFont2;

import java.awt.Font;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.text.AttributedCharacterIterator;
import java.util.Map;

class AwtReportFont extends Font
{

    final BaseFont2 reportFont;

    final HtmlFontFactory owner;

    AwtReportFont( HtmlFontFactory owner, Map<? extends AttributedCharacterIterator.Attribute, ?> attributes, BaseFont2 font2 )
    {
        super( attributes );
        this.owner = owner;
        this.reportFont = font2;
    }

    @Override
    public Rectangle2D getStringBounds( char[] chars, int start, int end, FontRenderContext frc )
    {
        // end is exclusive, so the characters from start to end - 1 are measured.
        String s = new String( chars, start, end - start );
        // Report width scaled down by 15 and rounded, e.g. 1500 gives 100. Height is ascent plus
        // descent, scaled the same way.
        int width = Math.round( reportFont.stringWidth( s ) / 15.0f );
        int height = Math.round( ( reportFont.getAscent() + reportFont.getDescent() ) / 15.0f );
        return new Rectangle( width, height );
    }

    @Override
    public boolean canDisplay( char c )
    {
        return reportFont.canDisplay( c );
    }

    @Override
    public int canDisplayUpTo( String str )
    {
        // Returns the index of the first character the report font cannot show, e.g. 1 when only
        // the second fails, or -1 when all pass or str is empty.
        final int len = str.length();
        for( int i = 0; i < len; i++ )
        {
            if( !reportFont.canDisplay( str.charAt( i ) ) )
            {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean equals( Object obj )
    {
        // The exact-class check keeps this wrapper from equaling a plain Font with the same
        // attributes.
        return super.equals( obj ) && obj.getClass() == getClass() && ( (Font)obj ).getSize2D() == getSize2D();
    }

    @Override
    public int hashCode()
    {
        return super.hashCode() + 1;
    }
}
