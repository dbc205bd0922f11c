package com.inet.pdfc.plugin.docxparser.view.paragraph;

import com.inet.pdfc.model.ShapeElement;
import com.inet.pdfc.plugin.docxparser.DocXParserPlugin;
import com.inet.pdfc.plugin.docxparser.document.elements.DocumentElement;
import com.inet.pdfc.plugin.docxparser.document.elements.style.LineStyle;
import com.inet.pdfc.plugin.docxparser.document.elements.style.BorderSpec;
import com.inet.pdfc.plugin.docxparser.document.elements.style.RunStyle;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.Drawing;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.PositionedElement;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.TextElement;
import com.inet.pdfc.plugin.docxparser.document.paragraph.Bounds;
import com.inet.pdfc.plugin.docxparser.document.paragraph.Paragraph;
import com.inet.pdfc.plugin.docxparser.document.utilities.DocxConversionUtils;
import com.inet.pdfc.plugin.docxparser.view.DrawableLayers;
import com.inet.pdfc.plugin.docxparser.view.Positioned;
import com.inet.pdfc.plugin.docxparser.view.RenderContext;
import com.inet.pdfc.plugin.docxparser.view.drawing.BorderDrawer;
import com.inet.pdfc.plugin.docxparser.view.drawing.SimpleShape;
import com.inet.pdfc.util.Pair;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A {@link ParagraphRow} is a {@link Positioned} element, that contains a {@link PositionedElement}
 * that needs to take up the entire line and can not be split up in multiple lines like text
 */
public class ParagraphRow extends PositionedElement implements Positioned
{
    /**
     * Elements are kept in the order they were added. Painting relies on this order because
     * adjacent elements with equal borders are merged into one underline.
     */
    private List<PositionedElement> elements = new ArrayList<>();

    private double height = 0, marginTop = 0, ascent = 0, marginBottom = 0;

    private ParagraphView paragraphView;

    private PageBreakPosition pageBreakPosition;

    /**
     * Cleared by addElement so the next height or ascent query recomputes from all elements.
     */
    private boolean layoutValid = false;

    /**
     * Creates a new instance of a row belonging to a paragraph.
     * 
     * @param paragraphView the parent paragraph of this row.
     * @param pageBreakPosition the code fitting position where this paragraph can be broken up across pages.
     */
    public ParagraphRow( ParagraphView paragraphView, PageBreakPosition pageBreakPosition )
    {
        this.paragraphView = paragraphView;
        this.pageBreakPosition = pageBreakPosition;
    }

    /**
     * @return the position in which this paragraph can be broken up to fit on a page
     */
    public PageBreakPosition getPageBreakPosition()
    {
        return pageBreakPosition;
    }

    /**
     * Adds an element to this row. The element will added to this line. If the element is too
     * large for the remaining space on current line, the behavior is not defined.
     * 
     * @param element the element to add.
     */
    public void addElement( PositionedElement element )
    {
        elements.add( element );
        layoutValid = false;
    }

    /**
     * Recomputes height, ascent and both margins as maxima over the elements. They are reset to
     * zero first, so an empty row reports zero for all of them.
     */
    private void updateLayout()
    {
        if( layoutValid )
        {
            return;
        }
        height = 0;
        marginTop = 0;
        ascent = 0;
        marginBottom = 0;
        if( elements.isEmpty() )
        {
            return;
        }
        // +-+----y-----+
        // | | marginTop | <= margin-top for underline
        // +-+-----------+
        // |A|A A A A A A|
        // |s| B         | y-marginBottom
        // |c+----toBase-+ <= toBase for text underline
        // |e|A A A A A A|
        // |n|B B B       |
        // |t+-----------+

        // calculate height
        boolean emptyTexts = true;
        // First pass: decide whether every element is a blank text piece. Blank pieces count
        // toward height and ascent only in that case. A blank piece in a large font beside a small
        // non-blank piece leaves the row at the small piece's height.
        for( PositionedElement element : elements )
        {
            if( !(element instanceof RowTextPiece) )
            {
                // elements that are not text need to increase the line height
                // but text elements with empty text do not, even though they have a height because of the font size
                emptyTexts = false;
                break;
            }
            if( !((RowTextPiece)element).isEmpty() )
            {
                emptyTexts = false;
                break;
            }
        }
        for( PositionedElement element : elements )
        {
            if( element instanceof RowTextPiece )
            {
                RowTextPiece textPiece = (RowTextPiece)element;
                Bounds shading = textPiece.getParent().getStyle().getShading();
                // Margins are taken from every text piece with shading, blank or not.
                if( shading != null )
                {
                    marginTop = Math.max( marginTop, shading.getHeight() );
                    marginBottom = Math.max( marginBottom, shading.getDescent() );
                }
                if( emptyTexts || !textPiece.isEmpty() )
                {
                    height = Math.max( height, element.getHeight() );
                    ascent = Math.max( ascent, element.getLineHeight() );
                }
            }
            else
            {
                // Anchored drawings that are not anchored to text do not enlarge the row. Drawings
                // without anchors always count.
                if( element instanceof Drawing && ((Drawing)element).isFloating() )
                {
                    Drawing drawing = (Drawing)element;
                    if( !drawing.isAnchoredToText() )
                    {
                        continue;
                    }
                }
                height = Math.max( height, element.getHeight() );
                ascent = Math.max( ascent, element.getLineHeight() );
            }
        }
        // Reached only when there is at least one element. An empty row returns early without
        // marking the layout valid.
        layoutValid = true;
    }

    @Override
    public double getHeight()
    {
        updateLayout();
        return height;
    }

    @Override
    public double getLineHeight()
    {
        updateLayout();
        return ascent;
    }

    @Override
    public int getIndex()
    {
        return 0; // will be ignored because rows are the outmost text blocks and thus will be painted
                  // in the correct order automatically
    }

    @Override
    public double getWidth()
    {
        // Width comes from the union of the element rectangles, so an empty row has width zero.
        return getBounds().getWidth();
    }

    /**
     * Paints each element, then groups consecutive elements with an equal border into areas and
     * draws one underline across each area.
     */
    @Override
    public void paint( DrawableLayers sink, AffineTransform parentTransform, RenderContext rc, long order )
    {
        //maps to remember the styles and elements
        Map<PositionedElement, RunStyle> positionedElementToStyle = new HashMap<>();
        Map<PositionedElement, BorderSpec> positionedElementToBorder = new HashMap<>();
        Map<PositionedElement, Color> positionedElementToFontColor = new HashMap<>();
        //paint the elements
        List<Pair<PositionedElement>> destinctBorderAreas = new LinkedList<>();
        BorderSpec currentBorder = null;
        PositionedElement currentBorderStart = null;
        PositionedElement currentBorderEnd = null;
        double maxRight = 0;
        double maxY2 = 0;
        double maxUnderlineDepth = 0;
        for( int i = 0; i < elements.size(); i++ )
        {
            PositionedElement element = elements.get( i );
            element.paint( sink, parentTransform, rc, order );

            RunStyle style = null;
            // draw the custom info for this element depending on type
            if( element instanceof RowTextPiece )
            {
                TextElement textRun = ((RowTextPiece)element).getParent();
                style = textRun.getStyle();

                // Only text pieces record a font color. A drawing's border without a color
                // therefore falls back to black.
                positionedElementToFontColor.put( element, textRun.getColor() );
            }
            else if( element instanceof Drawing )
            {
                style = ((Drawing)element).getStyle();
            }
            else
            {
                DocXParserPlugin.LOGGER.warn( "Instance of " + element.getClass() + " is not implemented for underline" );
            }
            if( style == null )
            {
                // Elements without a style neither extend nor close the current border area, so
                // they do not split two neighbours with the same border.
                continue;
            }
            positionedElementToStyle.put( element, style );
            //add the element to different areas according to borders
            BorderSpec border = style.getBorder();
            if( border != null )
            {
                if( border.getType() != LineStyle.NONE && border.getType() != LineStyle.NIL )
                {
                    if( style.getShading() != null )
                    {
                        //calculate border offsets
                        maxRight = Math.max( maxRight, style.getShading().getAscent() );
                        // These maxima are shared by all areas of the row, so every underline in
                        // the row uses the same vertical offset and depth.
                        maxY2 = Math.max( maxY2, element.getY() );
                        // The depth is 1.2 times the largest font size among bordered elements,
                        // for example 12 for a font size of 10.
                        maxUnderlineDepth = Math.max( style.getFontSize() * 1.2, maxUnderlineDepth );
                    }
                }
                if( border.getColor() == null )
                {
                    Color color = positionedElementToFontColor.get( element );
                    if( color == null )
                    {
                        color = Color.BLACK;
                    }
                    // The fallback color is built into a new BorderSpec so the equality check
                    // against the neighbouring border includes it.
                    border = new BorderSpec( color, border.getType(), border.isHeavy(), border.getSize(), border.getSpace() );
                }

                positionedElementToBorder.put( element, border );
                // An equal border extends the open area, and a different one closes it and starts
                // a new area.
                if( currentBorder == null )
                {
                    currentBorder = border;
                    currentBorderStart = element;
                    currentBorderEnd = element;
                }
                else if( currentBorder.equals( border ) )
                {
                    currentBorderEnd = element;
                }
                else
                {
                    destinctBorderAreas.add( new Pair<>( currentBorderStart, currentBorderEnd ) );
                    currentBorder = border;
                    currentBorderStart = element;
                    currentBorderEnd = element;
                }
            }
            else
            {
                // An element with a style but no border closes any open area.
                if( currentBorder != null )
                {
                    destinctBorderAreas.add( new Pair<>( currentBorderStart, currentBorderEnd ) );
                    currentBorder = null;
                    currentBorderStart = null;
                    currentBorderEnd = null;
                }
            }
        }
        // Closes the area still open after the last element.
        if( currentBorder != null )
        {
            destinctBorderAreas.add( new Pair<>( currentBorderStart, currentBorderEnd ) );
        }
        //paint the underlines
        for( int i = 0; i < destinctBorderAreas.size(); i++ )
        {
            //the Y is the baseline and the x is the start
            // + the end - start which equals the width
            Pair<PositionedElement> area = destinctBorderAreas.get( i );
            PositionedElement start = area.get( true );
            PositionedElement end = area.get( false );
            AffineTransform underlineTransform = new AffineTransform( 1, 0, 0, -1, DocxConversionUtils.twipsToPoints( start.getX() ),
                                                                      DocxConversionUtils.twipsToPoints( maxY2 + maxRight ) );
            underlineTransform.preConcatenate( parentTransform );
            BorderSpec border = positionedElementToBorder.get( start );

            // Spans from the left of the first element to the right edge of the last. A start at
            // 100 and an end at 300 with width 50 give 250.
            double xSize = end.getX() + end.getWidth() - start.getX();
            // Areas with NONE or NIL borders still group elements but are never drawn.
            if( border.getType() == LineStyle.NONE || border.getType() == LineStyle.NIL )
            {
                continue;
            }
            Color borderColor = border.getColor() != null ? border.getColor() : Color.BLACK;
            double underlineDepth = maxUnderlineDepth;
            // Double lines are drawn as two lines at depth d and 3d, for example 12 and 36 for a
            // depth of 12.
            if( border.isType( LineStyle.DOUBLE ) || border.getType().getLineCount() == 2 )
            {
                //paint twice
                sink.addElement( createUnderline( rc, border, borderColor, underlineTransform, xSize, underlineDepth, underlineDepth ), order );
                sink.addElement( createUnderline( rc, border, borderColor, underlineTransform, xSize, underlineDepth, underlineDepth * 3 ),
                                 order );
            }
            else
            {
                if( border.isHeavy() )
                {
                    // Heavy single lines double the depth before the offset is derived, so a depth
                    // of 12 gives 24 and an offset of 60.
                    underlineDepth *= 2;
                }
                sink.addElement( createUnderline( rc, border, borderColor, underlineTransform, xSize, underlineDepth, underlineDepth * 2.5 ),
                                 order );
            }
        }
    }

    /**
     * Builds a horizontal line from x 0 to the given length at minus the given depth in the
     * transformed space. The depth argument also becomes the stroke size, truncated to an int.
     */
    private ShapeElement createUnderline( RenderContext rc, BorderSpec border, Color fontColor, AffineTransform textLocation,
                                          double currentUnderlineLength, double maxUnderlineDepth, double currentUnderlineDepth )
    {
        double linePositionX = textLocation.getTranslateX();
        double linePositionY = textLocation.getTranslateY() + DocxConversionUtils.twipsToPoints( currentUnderlineDepth );
        Point2D.Double startPoint = new Point2D.Double( 0, -currentUnderlineDepth );
        Point2D.Double endPoint = new Point2D.Double( currentUnderlineLength, -currentUnderlineDepth );
        SimpleShape simpleShape = BorderDrawer.newLineEdge(
                                                  new BorderSpec( fontColor, border.getType(), border.isHeavy(), (int)maxUnderlineDepth,
                                                                  0 ),
                                                  startPoint, endPoint );
        return new ShapeElement( false, rc.getTotalPageNumber(), new Point2D.Double( linePositionX, linePositionY ),
                                 textLocation.createTransformedShape( simpleShape.getShapeInPoints() ), simpleShape.createStroke(),
                                 simpleShape.getFillPaint(), simpleShape.getLinePaint(), rc.nextElementId() );
    }

    @Override
    public Rectangle2D getBounds()
    {
        // With no elements, a zero rectangle at the origin is returned because there is nothing to
        // unite.
        if( elements.isEmpty() )
        {
            return new Rectangle2D.Double( 0, 0, 0, 0 );
        }
        PositionedElement element = elements.get( 0 );
        Rectangle2D.Double bounds = new Rectangle2D.Double( element.getX(), element.getY(), element.getWidth(), element.getHeight() );
        for( int i = 1; i < elements.size(); i++ )
        {
            element = elements.get( i );
            Rectangle2D.Double rect = new Rectangle2D.Double( element.getX(), element.getY(), element.getWidth(), element.getHeight() );
            Rectangle2D.union( bounds, rect, bounds );
        }
        return bounds;
    }

    @Override
    public void collect( List<PositionedElement> all )
    {
        // The row is collected as one unit, and its elements are not added individually.
        all.add( this );
    }

    @Override
    public void move( double xOffset, double yOffset )
    {
        // Only the children are moved, because the row's bounds are derived from them.
        for( PositionedElement element : elements )
        {
            element.move( xOffset, yOffset );
        }
    }

    @Override
    public String toString()
    {
        String elementString = "";
        for( PositionedElement element : elements )
        {
            elementString += element.toString() + " ,";
        }
        return "ParagraphRow{" + elementString + '}';
    }

    /**
     * @return the {@link Paragraph} this row belongs to
     */
    public Paragraph getParagraph()
    {
        return paragraphView.getParagraph();
    }

    @Override
    public DocumentElement getBlock()
    {
        return getParagraph();
    }
}
