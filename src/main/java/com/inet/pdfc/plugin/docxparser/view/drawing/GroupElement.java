/*
 * Renders a set of child drawables as one layout group. The group's own placement, converted from
 * twips to points, is combined with the parent transform and passed down as the parent transform
 * of each child. The children draw into a separate layer set, and their sorted output is wrapped
 * in a StructureElement whose bounds join the bounds of the children. When enabled, debug shapes
 * describing the group are added to the caller's layers beside it.
 */
package com.inet.pdfc.plugin.docxparser.view.drawing;

import com.inet.pdfc.generator.continuous.structure.StructureElement;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.plugin.docxparser.document.utilities.DocxConversionUtils;
import com.inet.pdfc.plugin.docxparser.view.DebugShapeElement;
import com.inet.pdfc.plugin.docxparser.view.DrawableLayers;
import com.inet.pdfc.plugin.docxparser.view.RenderContext;
import com.inet.pdfc.util.LocationUtils;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

public class GroupElement extends AbstractDrawingElement
{

    /**
     * Held as passed in, not copied, so later changes to the caller's list show up here.
     */
    private List<Drawable> children;

    public GroupElement( Rectangle2D bounds, List<Drawable> children )
    {
        this( children, bounds, 0, 1.0, 1.0 );
    }

    public GroupElement( List<Drawable> children, Rectangle2D bounds, double rotation, double scaleX, double scaleY )
    {
        this( children, bounds, rotation, scaleX, scaleY, FlipMode.NONE );

    }

    public GroupElement( List<Drawable> children, Rectangle2D bounds, double rotation, double scaleX, double scaleY, FlipMode flip )
    {
        super( bounds, rotation, scaleX, scaleY, flip );
        this.children = children;
    }

    public List<Drawable> getChildren()
    {
        // Returns a fresh copy, so render loops over a snapshot and callers cannot change the
        // group's list through it.
        return new ArrayList<>( children );
    }

    @Override
    public void render( DrawableLayers elements, AffineTransform baseTransform, RenderContext context, long rowBasedId )
    {
        List groupElements = new ArrayList<>();
        AffineTransform groupTransform = transformFor( DocxConversionUtils.twipsToPoints( getPosition().getX() ), DocxConversionUtils.twipsToPoints( getPosition().getY() ), DocxConversionUtils.twipsToPoints( getWidth() ), DocxConversionUtils
                        .twipsToPoints( getHeight() ) );
        AffineTransform tmp = new AffineTransform( groupTransform );
        // preConcatenate makes child coordinates pass through the group's own placement first and
        // the parent transform after it; tmp keeps the group-only transform for the debug text.
        groupTransform.preConcatenate( baseTransform );
        // Children render into their own layers rather than the caller's, so their elements end up
        // inside the group and not beside it.
        DrawableLayers childLayers = new DrawableLayers();
        for( Drawable de : getChildren() )
        {
            de.render( childLayers, groupTransform, context, rowBasedId );
        }
        groupElements.addAll( childLayers.getSortedElements() );
        // The group's bounds are the union of what the children produced, not the group's declared
        // box.
        Rectangle2D groupBounds = LocationUtils.getJoinedBounds( groupElements );

        // debug shapes for the group
        if( DebugShapeElement.isEnabled( DebugShapeElement.DebugShapeType.DOCXSTRUCTURE ) )
        {
            // getShape works in twips, so scaling by 0.05 (20 twips to a point) brings it to the
            // points used by the rendered elements.
            DebugShapeElement shapeElement = new DebugShapeElement( java.awt.geom.AffineTransform.getScaleInstance( 0.05, 0.05 ).createTransformedShape( getShape() ), DebugShapeElement.DebugShapeType.DOCXSTRUCTURE, context.nextElementId() );
            shapeElement.setText( "Type = SHAPE GROUP" );
            elements.addElement( shapeElement, 0L );
        }
        if( DebugShapeElement.isEnabled( DebugShapeElement.DebugShapeType.GROUP ) )
        {
            DebugShapeElement shapeElement = new DebugShapeElement( groupBounds, DebugShapeElement.DebugShapeType.GROUP, context.nextElementId() );
            shapeElement.setText( "GroupTransformation Start = " + baseTransform + "\ttmp = " + tmp + "\ttransform = " + groupTransform );
            shapeElement.appendText( "\tSpiegelung = " + getFlip().name() );
            shapeElement.appendText( "\tRotation = " + getRotation() + "\u00B0" );
            elements.addElement( shapeElement, 0L );
        }

        StructureElement group = new StructureElement( ElementType.LayoutGroup, groupBounds, groupElements, context.getTotalPageNumber(), context.nextElementId() );
        // Only the wrapping group goes into the caller's layers under rowBasedId; the children
        // reach the output through it alone.
        elements.addElement( group, rowBasedId );
    }

}
