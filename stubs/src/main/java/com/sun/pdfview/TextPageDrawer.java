// Stand-in part of the PDF library's page drawing: the page drawer of Apache PDFBox, with the glyphs drawn by the text
// calls of the graphics.
package com.sun.pdfview;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.GraphicAttribute;
import java.awt.font.ShapeGraphicAttribute;
import java.awt.font.TextAttribute;
import java.io.IOException;
import java.text.AttributedString;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.rendering.PageDrawer;
import org.apache.pdfbox.rendering.PageDrawerParameters;
import org.apache.pdfbox.util.Matrix;
import org.apache.pdfbox.util.Vector;

import com.inet.shared.utils.LayerGraphics2D;

/**
 * Draws a page as PDFBox does, but each glyph that PDFBox fills is drawn as a character of text whose graphic is the
 * outline of the glyph, so that a graphics that filters or records text calls sees the text as text.
 */
class TextPageDrawer extends PageDrawer
{
    private boolean glyph;

    private TextPageDrawer( PageDrawerParameters parameters ) throws IOException
    {
        super( parameters );
    }

    /**
     * @param document the document
     * @return a renderer of PDFBox that draws with this drawer
     */
    static org.apache.pdfbox.rendering.PDFRenderer createRenderer( PDDocument document )
    {
        return new org.apache.pdfbox.rendering.PDFRenderer( document )
        {
            @Override
            protected PageDrawer createPageDrawer( PageDrawerParameters parameters ) throws IOException
            {
                return new TextPageDrawer( parameters );
            }
        };
    }

    @Override
    public void drawPage( Graphics2D g, PDRectangle pageSize ) throws IOException
    {
        LayerGraphics2D text = new LayerGraphics2D()
        {
            @Override
            public void fill( Shape s )
            {
                if( !glyph )
                {
                    super.fill( s );
                    return;
                }
                AttributedString character = new AttributedString( "\uFFFC" );
                character.addAttribute( TextAttribute.CHAR_REPLACEMENT, new ShapeGraphicAttribute( s, GraphicAttribute.ROMAN_BASELINE, ShapeGraphicAttribute.FILL ) );
                drawString( character.getIterator(), 0f, 0f );
            }
        };
        text.setGraphics( g );
        super.drawPage( text, pageSize );
    }

    @Override
    protected void showGlyph( Matrix textRenderingMatrix, PDFont font, int code, Vector displacement ) throws IOException
    {
        boolean outer = glyph;
        glyph = true;
        try
        {
            super.showGlyph( textRenderingMatrix, font, code, displacement );
        }
        finally
        {
            glyph = outer;
        }
    }
}
