package com.inet.pdfc.plugin.docxparser.view.paragraph;

import com.inet.pdfc.model.AWTFontInfo;
import com.inet.pdfc.plugin.docxparser.document.elements.style.BorderSpec;
import com.inet.pdfc.plugin.docxparser.document.elements.style.RunStyle;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.PositionedElement;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.TextElement;
import com.inet.pdfc.plugin.docxparser.document.paragraph.TextMetrics;
import com.inet.pdfc.plugin.docxparser.document.utilities.DocxConversionUtils;
import com.inet.pdfc.plugin.docxparser.view.DebugShapeElement;
import com.inet.pdfc.plugin.docxparser.view.DebugShapeElement.DebugShapeType;
import com.inet.pdfc.plugin.docxparser.view.DrawableLayers;
import com.inet.pdfc.plugin.docxparser.view.RenderContext;
import com.inet.pdfc.plugin.docxparser.view.StyledTextElement;

import java.awt.Color;
import java.awt.Font;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import org.openxmlformats.schemas.officeDocument.x2006.sharedTypes.STVerticalAlignRun;

/**
 * This is part of a {@link TextRun} that has been split on for example a line break 
 * this {@link RowTextPiece} is a {@link PositionedElement} that only contains the text
 * that fits in the current line. It also contains the {@link TextRun} that it was 
 * split from. 
 */
public class RowTextPiece extends PositionedElement
{
    private String text;

    private double width;

    private TextElement parent;

    private int index;

    private double heightScale = 1;

    private boolean empty = false;

    private boolean custom = false;

    /**
     * Creates a new text piece.
     * 
     * @param text the text of the row
     * @param width the width of the {@link RowTextPiece}
     * @param depth the depth of the {@link RowTextPiece}
     * @param parent the {@link TextRun} parent of this {@link RowTextPiece}
     * @param index the index of this piece
     * @param heightScale the height scale of the row
     */
    public RowTextPiece( String text, double width, double depth, TextElement parent, int index, double heightScale )
    {
        this.parent = parent;
        this.text = text;
        this.width = width;
        this.index = index;
        this.heightScale = heightScale;
        // Blank means null or only whitespace after trimming. ParagraphRow leaves such pieces out
        // of the row height unless every piece is blank.
        this.empty = text == null || text.trim().length() == 0;
        setDepth( depth );
    }

    /**
     * @return the text of this {@link RowTextPiece}
     */
    public String getText()
    {
        return text;
    }

    @Override
    public double getWidth()
    {
        return width;
    }

    /**
     * Sets whether this {@link RowTextPiece} is drawn with a {@link StyledTextElement}.
     * 
     * @param custom true to draw the text with a {@link StyledTextElement}
     */
    public void setCustom( boolean custom )
    {
        this.custom = custom;
    }

    public TextElement getParent()
    {
        return parent;
    }

    @Override
    public double getHeight()
    {
        return parent.getStyle().getShading().getHeight() * heightScale;
    }

    /**
     * @return true if the piece of text in this row is empty string or blank
     */
    public boolean isEmpty()
    {
        return empty;
    }

    @Override
    public double getLineHeight()
    {
        return parent.getStyle().getShading().getAscent();
    }

    @Override
    public void paint( DrawableLayers sink, AffineTransform parentTransform, RenderContext rc, long order )
    {
        TextElement textRun = getParent();
        RunStyle style = textRun.getStyle();
        TextMetrics textMetrics = rc.getDocument().createFont( style );
        Font font = textMetrics.getFont();
        AWTFontInfo fontInfo = new AWTFontInfo( font );
        //The text transform transforms from text coordinates to page coordinates
        AffineTransform textLocation = new AffineTransform( 1, 0, 0, -1,
                                                            DocxConversionUtils.twipsToPoints( getX() ),
                                                            DocxConversionUtils.twipsToPoints( getY() + getParent().getStyle().getShading().getAscent() ) );
        textLocation.preConcatenate( parentTransform );
        Color textHighlighting = textRun.getBackgroundColor();
        if( textHighlighting == null )
        {
            textHighlighting = rc.getDocument().getBackground();
        }
        String text = getText();
        double[] advances = DocxConversionUtils.twipsToPointsArray( textMetrics.getCharWidths( text ) );
        double[] adjusts = null;
        // Adjustments exist only when there is letter spacing. The first entry stays 0, so spacing
        // applies only between characters: three characters with spacing 2 give {0, -2, -2}.
        if( advances.length > 0 && style.getSpacingPoints() != 0 )
        {
            adjusts = new double[Math.max( advances.length, 1 )];
            for( int i = 1; i < adjusts.length; i++ )
            {
                adjusts[i] = -style.getSpacingPoints();
            }
        }
        Color fontColor = textRun.getColor();
        if( fontColor == null )
        {
            fontColor = Color.BLACK;
        }
        com.inet.pdfc.model.TextElement textElement;
        //Custom styled text element
        if( custom )
        {
            textElement =
                new StyledTextElement( fontInfo, style.getFontSize(), textLocation, text, fontColor, textHighlighting,
                                       advances,
                                       adjusts, false, rc.nextElementId() );
        }
        else
        {
            textElement =
                new com.inet.pdfc.model.TextElement( fontInfo, style.getFontSize(), textLocation, text, fontColor, textHighlighting, advances,
                                 adjusts, false, rc.nextElementId() );
        }
        //Add debug bounds
        if( DebugShapeElement.isEnabled( DebugShapeType.TEXT ) && !getText().trim().isEmpty() )
        {
            Rectangle2D bounds = textElement.getBounds();
            // A negative-height rectangle is normalized for the debug outline by moving y by the
            // height and negating the height.
            if( bounds.getHeight() < 0 )
            {
                bounds =
                    new Rectangle2D.Double( textElement.getBounds().getX(),
                                            textElement.getBounds().getY() + textElement.getBounds().getHeight(),
                                            textElement.getBounds().getWidth(),
                                            textElement.getBounds().getHeight() * -1 );
            }
            // Debug outlines get the highest possible order value instead of the element's own
            // order.
            sink.addElement( new DebugShapeElement( bounds, DebugShapeType.TEXT,
                                                    rc.nextElementId() ),
                             Long.MAX_VALUE );
        }
        // The page index is set before the element is handed to the sink.
        textElement.setPageIndex( rc.getTotalPageNumber() );
        sink.addElement( textElement, order );

        BorderSpec border = style.getBorder();
        // Any border other than the NONE constant marks the text as underlined, matching
        // ParagraphRow, which draws underlines from the same border.
        if( border != null && border != BorderSpec.NONE )
        {
            textElement.getStyle().setUnderlined();
        }
        if( style.isBold() )
        {
            textElement.getStyle().setStrikethrough();
        }
        if( style.getVerticalAlign() == STVerticalAlignRun.SUPERSCRIPT )
        {
            textElement.getStyle().setSuperscript();
        }
        else if( style.getVerticalAlign() == STVerticalAlignRun.SUBSCRIPT )
        {
            textElement.getStyle().setSubscript();
        }

    }

    public int getPieceIndex()
    {
        return index;
    }

    @Override
    public String toString()
    {
        return "RowTextPiece{" + "text='" + text + '\'' + ", parent=" + parent + '}';
    }
}
