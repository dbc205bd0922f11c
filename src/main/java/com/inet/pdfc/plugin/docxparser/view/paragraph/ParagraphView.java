package com.inet.pdfc.plugin.docxparser.view.paragraph;

import com.inet.pdfc.plugin.docxparser.DocXParserPlugin;
import com.inet.pdfc.plugin.docxparser.document.elements.DocumentElement;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.PositionedElement;
import com.inet.pdfc.plugin.docxparser.document.paragraph.Paragraph;
import com.inet.pdfc.plugin.docxparser.view.DrawableLayers;
import com.inet.pdfc.plugin.docxparser.view.Positioned;
import com.inet.pdfc.plugin.docxparser.view.RenderContext;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents the {@link Positioned} representation of a {@link Paragraph}.
 */
public class ParagraphView extends PositionedElement implements Positioned
{
    private List<ParagraphRow> rows = new ArrayList<>();

    private Paragraph paragraph;

    private double width;

    /**
     * NaN marks the height as not yet computed. Once computed it is kept, so rows added later do
     * not change it.
     */
    private double cachedHeight = Double.NaN;

    /**
     * Creates a new instance.
     * 
     * @param paragraph the docx paragraph for this view.
     * @param x left of the paragraph
     * @param y y position of the paragraph
     * @param width the width of the paragraph
     */
    public ParagraphView( Paragraph paragraph, double x, double y, double width )
    {
        this.paragraph = paragraph;
        setX( x );
        setY( y );
        this.width = width;
    }

    @Override
    public void move( double xOffset, double yOffset )
    {
        super.move( xOffset, yOffset );
        // Rows move together with the view so their positions stay aligned with the getY2 used for
        // the height.
        rows.forEach( r -> r.move( xOffset, yOffset ) );
    }

    @Override
    public Rectangle2D getBounds()
    {
        // The width is fixed by the constructor, while the height is derived from the rows.
        return new Rectangle2D.Double( getX(), getY(), width, getHeight() );
    }

    @Override
    public double getWidth()
    {
        return getBounds().getWidth();
    }

    @Override
    public double getLineHeight()
    {
        return 0;
    }

    @Override
    public void paint( DrawableLayers sink, AffineTransform parentTransform, RenderContext rc, long order )
    {
        for( ParagraphRow row : rows )
        {
            row.paint( sink, parentTransform, rc, order );
        }
    }

    /**
     * @return the number of rows in this {@link ParagraphView}
     */
    public int getRowCount()
    {
        if( rows == null )
        {
            return 0;
        }
        return rows.size();
    }

    /**
     * @return the ParagraphRow with the given index in this {@link ParagraphView} or null if not present
     */
    public ParagraphRow getRow( int index )
    {
        if( index >= 0 && index < rows.size() )
        {
            return rows.get( index );
        }
        return null;
    }

    private double computeHeight()
    {
        if( rows == null )
        {
            DocXParserPlugin.LOGGER.info( "row null " + paragraph.getChildren().size() );
            return 0;
        }
        double max = 0;
        for( ParagraphRow row : rows )
        {
            max = Math.max( max, row.getY() + row.getHeight() );
        }
        // Height runs from the view's top to the lowest row bottom.
        return max - getY();
    }

    @Override
    public double getHeight()
    {
        if( Double.isNaN( cachedHeight ) )
        {
            cachedHeight = computeHeight();
        }
        return cachedHeight;
    }

    /**
     * Adds an {@link ParagraphRow} to the end of this {@link ParagraphView}
     */
    public void addRow( ParagraphRow row )
    {
        rows.add( row );
    }

    /**
     * Gets the position where the {@link ParagraphView} fits into the given height
     * 
     * @param y the height to fit the {@link ParagraphView} into
     * @return the break position if there was one otherwise null
     */
    public PageBreakPosition findBreakPosition( double y )
    {
        // Row heights are summed, not their positions. The first row whose running total exceeds
        // the limit supplies the break. Heights 10, 10, 10 with a limit of 25 return the third
        // row's position, and null is returned when all rows fit.
        double height = 0;
        for( ParagraphRow row : rows )
        {
            height += row.getHeight();
            if( height > y )
            {
                return row.getPageBreakPosition();
            }
        }
        return null;
    }

    @Override
    public int getIndex()
    {
        // The gap to the next element is the spacing after the paragraph.
        return getParagraph().getStyle().getSpacingAfter();
    }

    @Override
    public void collect( List<PositionedElement> all )
    {
        // Only the rows are collected, not the view itself.
        rows.forEach( r -> r.collect( all ) );
    }

    /**
     * @return the {@link Paragraph} for this objekt
     */
    public Paragraph getParagraph()
    {
        return paragraph;
    }

    @Override
    public String toString()
    {
        String rowString = "";
        for( ParagraphRow row : rows )
        {
            rowString += row.toString() + " ,";
        }
        return "ParagraphView{" + rowString + ", height = " + getHeight() + '}';
    }

    @Override
    public DocumentElement getBlock()
    {
        return getParagraph();
    }
}
