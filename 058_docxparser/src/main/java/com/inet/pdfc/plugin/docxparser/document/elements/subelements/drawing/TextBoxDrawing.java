/*
 * Draws a text box as a shape that wraps another DrawingShape, the container: size, position,
 * offsets and rotation are read from the container on every call, and fill and line style are
 * taken from it once at construction. Painting first lets the container paint itself, then
 * optionally adds debug outlines, then draws the box's text on top. The text comes from laying out
 * the source elements once with PageBuilder into a frame as wide as the box, minus any text box
 * insets. The resulting blocks are cached in layoutItems and turned into positioned elements on
 * each paint.
 */
package com.inet.pdfc.plugin.docxparser.document.elements.subelements.drawing;

import com.inet.pdfc.plugin.docxparser.document.elements.DocumentElement;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.PositionedElement;
import com.inet.pdfc.plugin.docxparser.document.utilities.DateFormatter;
import com.inet.pdfc.plugin.docxparser.layout.PageBuilder;
import com.inet.pdfc.plugin.docxparser.layout.PageRect;
import com.inet.pdfc.plugin.docxparser.view.DebugOverlay;
import com.inet.pdfc.plugin.docxparser.view.DebugOverlay.DebugOverlayType;
import com.inet.pdfc.plugin.docxparser.view.LayoutContext;
import com.inet.pdfc.plugin.docxparser.view.LayoutPage;
import com.inet.pdfc.plugin.docxparser.view.PageFrame;
import com.inet.pdfc.plugin.docxparser.view.RenderCanvas;
import com.inet.pdfc.plugin.docxparser.view.RenderConfig;
import com.inet.pdfc.plugin.docxparser.view.ViewBlock;
import com.inet.pdfc.plugin.docxparser.view.drawing.DrawingShape;

import java.awt.Insets;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

public class TextBoxDrawing extends DrawingShape
{

    /**
     * Content of the box, handed unchanged to PageBuilder.layoutRange on the first layout.
     */
    private List<DocumentElement> sourceElements;

    private DrawingShape container; // Describes position and style of the textbox.

    /**
     * Cached layout result; null until the first buildLayoutItems call, after which the same list
     * is returned whatever layout context is passed.
     */
    private List<ViewBlock> layoutItems;

    /**
     * {@link TextBoxDrawing} is a {@link DrawingShape} for textboxes. The bounds of the shape are a rectangle with
     * the size of the textbox. The rectangle is transformed in the {@link #getShape()} method.
     * 
     * @param container
     *            the container is the original drawing that holds the textbox. The container provides all the styling
     *            and spatial properties.
     * @param sourceElements
     *            elements of the text box
     */
    public TextBoxDrawing( DrawingShape container, List<DocumentElement> sourceElements )
    {
        // The base bounds sit at the origin and take only the width and height of the container's
        // shape bounds; getShape later places the rectangle using getPosition, which reads the
        // container.
        super( DrawingShape.ShapeType.rect.name(), new Rectangle2D.Double( 0, 0, container.getShape().getBounds2D().getWidth(),
                                                                   container.getShape().getBounds2D().getHeight() ) );
        // Fill and line style are set once here; in paint the container draws itself, so the box's
        // own fill and outline come from container.paint.
        setFillStyle( container.getFillStyle() );
        setLineStyle( container.getLineStyle() );
        this.container = container;
        this.sourceElements = sourceElements;
    }

    private List<ViewBlock> buildLayoutItems( LayoutContext layoutContext, AffineTransform transform )
    {
        if( layoutItems == null )
        {
            layoutItems = new ArrayList<>();
            double x = getPosition().getX();
            double y = getPosition().getY();
            // A width of zero makes the box as wide as the page's text area: page width minus left
            // and right margin.
            double width = getWidth() == 0 ? layoutContext.getPageLayout().getPageWidth() - layoutContext.getPageLayout().getLeftMargin()
                                                                    - layoutContext.getPageLayout().getRightMargin()
                : getWidth();
            // Insets move the text origin inward and narrow the width. Example: position (100,
            // 50), width 200 and insets left 10, top 5, right 10 give origin (110, 55) and width
            // 180.
            if( container.getTextBoxStyle() != null )
            {
                x += container.getTextBoxStyle().getLeftInset();
                y += container.getTextBoxStyle().getTopInset();
                width += -container.getTextBoxStyle().getLeftInset() - container.getTextBoxStyle().getRightInset();
            }
            // The casts truncate the fractional part; the origin becomes the top and left inset of
            // the render frame, with bottom and right at 0.
            Insets insets = new Insets( (int)y, (int)x, 0, 0 );
            // Height Integer.MAX_VALUE lets the whole content fit on one layout page.
            RenderConfig renderConfig = new RenderConfig( (int)width, Integer.MAX_VALUE, insets );
            PageFrame pageFrame = new PageFrame( layoutContext.getDocument(), renderConfig,
                                                 layoutContext, LayoutContext.ContextKind.textBox );
            List<LayoutPage> list = PageBuilder.layoutRange( sourceElements, null, null, pageFrame, true );
            // Only the first page's blocks are kept; an empty result leaves layoutItems empty but
            // non-null, so layout is not run again.
            if( list.size() >= 1 )
            {
                layoutItems.addAll( list.get( 0 ).getBlocks() );
            }
        }
        return layoutItems;
    }

    /**
     * Returns a new list on every call, filled by each cached block's collectElements; the
     * transform is only passed on to buildLayoutItems.
     */
    public List<PositionedElement> getSubElements( LayoutContext layoutContext, AffineTransform transform )
    {
        List<PositionedElement> elements = new ArrayList<>();
        buildLayoutItems( layoutContext, transform ).forEach( item -> item.collectElements( elements ) );
        return elements;
    }

    @Override
    public void paint( RenderCanvas canvas, AffineTransform transform, LayoutContext layoutContext, long capabilities )
    {
        // The container paints first, so its fill and outline lie under the text drawn at the end.
        container.paint( canvas, transform, layoutContext, capabilities );
        if( DebugOverlay.isEnabled( DebugOverlayType.DOCXSTRUCTURE ) )
        {
            // Debug outline of the box rectangle, mapped by the incoming transform only.
            Shape shape = transform.createTransformedShape( new PageRect( DateFormatter.toPoints( getPosition().getX() ),
                                                                          DateFormatter.toPoints( getPosition().getY() ),
                                                                          DateFormatter.toPoints( getWidth() ),
                                                                          DateFormatter.toPoints( getHeight() ), true ) );
            DebugOverlay overlay = new DebugOverlay( shape, DebugOverlayType.DOCXSTRUCTURE );
            overlay.setDescription( "Type = TEXTBOX" );
            canvas.addElement( overlay, Long.MAX_VALUE );
        }

        // textboxTransform feeds only the TEXTBOXTRANSFORMED debug outline; the text itself is
        // drawn with transform2 below.
        AffineTransform textboxTransform = createTransform( DateFormatter.toPoints( getPosition().getX() ),
                                                                 DateFormatter.toPoints( getPosition().getY() ),
                                                                 DateFormatter.toPoints( getWidth() ),
                                                                 DateFormatter.toPoints( getHeight() ) );
        // preConcatenate applies the caller's transform after the local one, so box coordinates
        // are mapped by the local transform first and then by the caller's.
        textboxTransform.preConcatenate( transform );
        if( DebugOverlay.isEnabled( DebugOverlayType.TEXTBOXTRANSFORMED ) )
        {
            Shape shape = textboxTransform.createTransformedShape( new PageRect( DateFormatter.toPoints( getPosition().getX() ),
                                                                                 DateFormatter.toPoints( getPosition().getY() ),
                                                                                 DateFormatter.toPoints( getWidth() ),
                                                                                 DateFormatter.toPoints( getHeight() ), true ) );
            DebugOverlay overlay2 = new DebugOverlay( shape, DebugOverlayType.TEXTBOXTRANSFORMED );
            canvas.addElement( overlay2, Long.MAX_VALUE );
        }

        // The rotation passed here is getRotation, which adds the text direction angle to the
        // container's rotation, so vertical text turns by a further 90 or 270 degrees.
        AffineTransform transform2 = createRotatedTransform( DateFormatter.toPoints( getPosition().getX() ),
                                                         DateFormatter.toPoints( getPosition().getY() ),
                                                         DateFormatter.toPoints( getWidth() ),
                                                         DateFormatter.toPoints( getHeight() ), getRotation() );
        transform2.preConcatenate( transform );
        // Sub elements are rebuilt from the cached blocks on each paint and drawn with the rotated
        // transform.
        List<PositionedElement> subElements = getSubElements( layoutContext, transform2 );
        for( PositionedElement positionedElement : subElements )
        {
            positionedElement.draw( canvas, transform2, layoutContext, capabilities );
        }
    }

    /** {@inheritDoc} */
    @Override
    public Shape getShape()
    {
        Rectangle2D.Double rect = new Rectangle2D.Double( getPosition().getX(), getPosition().getY(), getWidth(),
                                                         getHeight() );
        if( container.getTextBoxStyle() != null && !container.getTextBoxStyle().isUpright() )
        {
            // nothing is adjusted for this case yet
        }
        // The rectangle at the container's position and size is mapped through getShapeTransform;
        // the origin-based bounds from the constructor are not used here.
        return getShapeTransform().createTransformedShape( rect );
    }

    /** {@inheritDoc} */
    @Override
    public double getWidth()
    {
        // The geometry getters delegate to the container, so the box follows the container's
        // current values.
        return container.getWidth();
    }

    /** {@inheritDoc} */
    @Override
    public double getHeight()
    {
        return container.getHeight();
    }

    /** {@inheritDoc} */
    @Override
    public Point2D getPosition()
    {
        return container.getPosition();
    }

    /** {@inheritDoc} */
    @Override
    public double getOffsetX()
    {
        return container.getOffsetX();
    }

    /** {@inheritDoc} */
    @Override
    public double getOffsetY()
    {
        return container.getOffsetY();
    }

    /** {@inheritDoc} */
    @Override
    public double getRotation()
    {
        // Example: container rotation 30 with text direction vert270 gives 300.
        return container.getRotation() + getTextDirectionAngle();
    }

    private double getTextDirectionAngle()
    {
        // With no text box style, no text direction, or any direction other than vert270, vert and
        // eaVert, the angle is 0.
        if( container.getTextBoxStyle() != null && container.getTextBoxStyle().getTextDirection() != null )
        {
            switch( container.getTextBoxStyle().getTextDirection() )
            {
                case vert270:
                    return 270;
                case vert:
                    return 90;
                case eaVert:
                    return 90;
            }
        }
        return 0;
    }

}
