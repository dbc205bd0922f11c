/*
 * Wraps a drawing shape so it also shows the document elements inside it. Size, position and scale
 * come straight from the wrapped shape, and rotation adds a turn for vertical text. On render the
 * wrapped shape is drawn first. The child elements are then laid out into a one-column page sized
 * to the box and painted through a transform built from the box's position, size and rotation.
 * That layout is cached by whichever of collectSubElements or render runs first, so the context of
 * that call decides the content for every later call.
 */
package com.inet.pdfc.plugin.docxparser.document.elements.subelements.drawing;

import static com.inet.pdfc.plugin.docxparser.document.utilities.DocxConversionUtils.twipsToPoints;

import com.inet.pdfc.plugin.docxparser.document.elements.DocumentElement;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.PositionedElement;
import com.inet.pdfc.plugin.docxparser.layout.PageBuilder;
import com.inet.pdfc.plugin.docxparser.layout.PageRect;
import com.inet.pdfc.plugin.docxparser.view.DebugShapeElement;
import com.inet.pdfc.plugin.docxparser.view.DefaultRenderContext;
import com.inet.pdfc.plugin.docxparser.view.DrawableLayers;
import com.inet.pdfc.plugin.docxparser.view.PageLayout;
import com.inet.pdfc.plugin.docxparser.view.PageProperties;
import com.inet.pdfc.plugin.docxparser.view.Positioned;
import com.inet.pdfc.plugin.docxparser.view.RenderContext;
import com.inet.pdfc.plugin.docxparser.view.drawing.SimpleShape;

import java.awt.Insets;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

public class TextBoxDrawing extends SimpleShape{
   
    /**
     * Wrapped shape that supplies geometry, style references and the first rendering pass; size,
     * position, scale and base rotation are all read from it.
     */
    private SimpleShape source;
    private List<DocumentElement> childElements;
    /**
     * Null until layoutContent first runs; after that it holds the laid-out items and is never
     * rebuilt.
     */
    private List<Positioned> layoutItems;
    
    public TextBoxDrawing(SimpleShape source, List<DocumentElement> childElements) {
        // Only the source's bounds size is used here, with the rectangle at the origin; the
        // position is read from the source through getPosition.
        super(SimpleShape.ShapeType.rect.name(), new Rectangle2D.Double(0, 0, source.getShape().getBounds2D().getWidth(),  source.getShape().getBounds2D().getHeight()));
        this.setLinePaint(source.getLinePaint());
        this.setMirrored(source.isMirrored());
        this.source = source;
        this.childElements = childElements;
        
    }

    /**
     * Builds a page whose left and top margins are the box position plus the style insets and
     * whose width is the box width less the side insets, then lays the children out on it; the
     * transform argument plays no part in the layout.
     */
    private List<Positioned> layoutContent(RenderContext context, AffineTransform affineTransform) {

        if (layoutItems == null) {
            layoutItems = new ArrayList<>();

            double x = getPosition().getX();
            double y = getPosition().getY();
            double width;

            if (getWidth() == 0) {
                //without width the text box spans the page width between the left and right margin
                width = context.getPageProperties().getPageWidth() - context.getPageProperties().getLeftMargin()
                        - context.getPageProperties().getRightMargin();
            } else {
                // Width is in the same twips units as the position, since render converts both
                // with twipsToPoints; for example, with a page width of 12240 and margins of 1440
                // each, a zero-width box gets 9360.
                width = getWidth();
            }

            if (source.getStyleRef() != null) {
                x += source.getStyleRef().getLeftInset();
                y += source.getStyleRef().getTopInset();
                // Example: a 2880 wide box with left and right insets of 91 each leaves 2698 for
                // the text.
                width += -(source.getStyleRef().getLeftInset() + source.getStyleRef().getRightInset());
            }

            // The int casts truncate fractional positions; right and bottom margins are zero, so
            // the page width alone bounds the lines.
            Insets newMargins = new Insets((int) y, (int) x, 0, 0);

            // Integer.MAX_VALUE as height keeps the page height from limiting the text box
            // content.
            PageProperties groupProperties = new PageProperties((int) width, Integer.MAX_VALUE, newMargins);

            DefaultRenderContext groupContext = new DefaultRenderContext(context.getDocument(), groupProperties,
                    context, RenderContext.RenderScope.textBox, context.nextElementId());

            List<PageLayout> layouts = PageBuilder.layoutRange(childElements, null, null, groupContext, true);

            // Only the first layout is kept; an empty result leaves the cached list empty, so
            // nothing is painted inside the box.
            if (layouts.size() >= 1) {
                PageLayout pageLayout = layouts.get(0);
                layoutItems.addAll(pageLayout.getElements());
            }
        }

        return layoutItems;
    }
    
    public List<PositionedElement> collectSubElements(RenderContext context, AffineTransform affineTransform) {
        ArrayList<PositionedElement> elements = new ArrayList<>();
        // Reuses the cached layout but builds a fresh list on each call, letting every laid-out
        // item add its own PositionedElements through collect.
        List<Positioned> layoutItems = layoutContent(context, affineTransform);
        layoutItems.forEach(item -> item.collect(elements));
        return elements;
    }

    /**
     * Renders the source shape and then the laid out content of the text box.
     */
    @Override
    public void render(DrawableLayers layout, AffineTransform transform, RenderContext context, long id) {

        // The source is rendered before the content, so the text elements are added to the layers
        // after the shape's own fill and outline.
        source.render(layout, transform, context, id);

        if (DebugShapeElement.isEnabled(DebugShapeElement.DebugShapeType.DOCXSTRUCTURE)) {
            // Debug outline of the box in points, mapped only through the outer transform.
            Shape visualizationForTextBoxShape = transform.createTransformedShape(new PageRect(twipsToPoints(getPosition().getX()), twipsToPoints(getPosition().getY()), twipsToPoints(getWidth()), twipsToPoints(getHeight()), true));
            DebugShapeElement element = new DebugShapeElement(visualizationForTextBoxShape, DebugShapeElement.DebugShapeType.DOCXSTRUCTURE, context.nextElementId());
            element.setText("Type = TEXTBOX");
            layout.addElement(element, Long.MAX_VALUE);
        }
      //Add transformation debug
        AffineTransform t = transformFor(twipsToPoints(getPosition().getX()), twipsToPoints(getPosition().getY()), twipsToPoints(getWidth()), twipsToPoints(getHeight()));
        // preConcatenate applies the box transform first and the outer transform after it; this
        // debug outline shows where that combination puts the box.
        t.preConcatenate(transform);
        if (DebugShapeElement.isEnabled(DebugShapeElement.DebugShapeType.TEXTBOXTRANSFORMED)) {
            Shape visualizationForTextBoxShape = t.createTransformedShape(new PageRect(twipsToPoints(getPosition().getX()), twipsToPoints(getPosition().getY()), twipsToPoints(getWidth()), twipsToPoints(getHeight()), true));
            layout.addElement(new DebugShapeElement(visualizationForTextBoxShape,DebugShapeElement.DebugShapeType.TEXTBOXTRANSFORMED, context.nextElementId()), Long.MAX_VALUE);
        }

        // Unlike the debug transform above, this one receives getRotation, so the vertical text
        // turn is included when painting the content.
        AffineTransform innerTransform = createTransform(twipsToPoints(getPosition().getX()), twipsToPoints(getPosition().getY()), twipsToPoints(getWidth()), twipsToPoints(getHeight()), getRotation());
        innerTransform.preConcatenate(transform);

        for (PositionedElement elem : collectSubElements(context, innerTransform)) {
			// Every sub-element is painted with the same id as the text box itself.
			elem.paint(layout, innerTransform,context, id);
		}
    }

    @Override
    public Shape getShape() {
        // Rectangle in the source's own coordinates, mapped through the inherited transform to
        // give the outline on the page.
        Shape result = new Rectangle2D.Double(getPosition().getX(), getPosition().getY(), getWidth(), getHeight());
        if (source.getStyleRef() != null && !source.getStyleRef().isSquareWrap()) {
        }
        return getTransform().createTransformedShape(result);
    }

    /**
     * Delegating all calls to the original object
     */
    @Override
    public double getWidth() {
        return source.getWidth();
    }


    @Override
    public double getHeight() {
        return source.getHeight();
    }


    @Override
    public Point2D getPosition() {
        return source.getPosition();
    }


    @Override
    public double getScaleX() {
        return source.getScaleX();
    }


    @Override
    public double getScaleY() {
        return source.getScaleY();
    }

    @Override
    public double getRotation() {
        // Example: a source rotated by 30 with vertical type vert gives 120.
        return source.getRotation() + getVerticalTextRotation();
    }
    
    private double getVerticalTextRotation() {
        // vert270 yields 270, vert and eaVert yield 90; any other value, or no style reference,
        // adds nothing.
        if(source.getStyleRef() != null && source.getStyleRef().getVertical() != null){
            switch(source.getStyleRef().getVertical()) {
            case vert270:
                return 270;
            case vert:
            return 90;
            case eaVert:
                return 90;
                default:
                    break;
            }
        }
        return 0;
    }
}
