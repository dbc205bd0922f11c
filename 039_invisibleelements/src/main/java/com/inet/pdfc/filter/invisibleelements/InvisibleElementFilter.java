/*
 * Reduces a page's drawable element list by removing what cannot be seen, in four stages that
 * filter2 runs in order. First it applies clip shapes and the given clip rectangle, then it drops
 * or cuts elements hidden behind opaque elements that the ElementID order places at or after them.
 * Next it merges touching shapes with equal fills into one outline, and last it keeps white or
 * transparent elements only where earlier elements lie beneath them. FlatElementIterator walks the
 * leaves of nested StructureElements and rebuilds those structures from the elements added back
 * while walking. Image cropping stores new images in the image cache of the current thread's
 * PdfcSession.
 */
package com.inet.pdfc.filter.invisibleelements;

import com.inet.cache.image.SerializableImage;
import com.inet.pdfc.generator.continuous.structure.StructureElement;
import com.inet.pdfc.generator.model.text.TextModuleUtils;
import com.inet.pdfc.generator.rendercache.SerializableImageCache;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.ImageElement;
import com.inet.pdfc.model.PaintComparator;
import com.inet.pdfc.model.ShapeElement;
import com.inet.pdfc.model.TextElement;
import com.inet.pdfc.thread.PdfcSession;
import com.inet.pdfc.util.ElementCluster;
import com.inet.pdfc.util.FrequencyOfOccurrence;
import com.inet.pdfc.util.LocationUtils;
import com.inet.pdfc.util.RattleSort;

import java.awt.Color;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Filters invisible elements and elements which are overwritten by other elements.
 */
public class InvisibleElementFilter {

    /**
     * Compares the fill paints of elements which may be merged.
     */
    private static final PaintComparator paintComparator = new PaintComparator( 0 );

    /**
     * Unit square that an image's render transform maps onto the image's painted area on the page.
     */
    private static final Rectangle2D UNIT_RECTANGLE = new Rectangle2D.Double( 0, 0, 1, 1 );

    /**
     * Filter the elements.
     * 
     * @param elements to remove the overwritten once
     * @param clip the clip which might have been applied
     * @return the remaining list, could be no longer in Z-Order
     */
    public List<DrawableElement> filter2( List<DrawableElement> elements, Rectangle clip )
    {
        // Receives the clipped elements. Clip shape elements are consumed while clipping and do
        // not reach this list.
        List<DrawableElement> fe = new ArrayList<>( elements.size() / 2 );

        // Starts with no active clip and the clip not yet applied, so clip shapes inside the list
        // set the clip for the elements after them. Elements whose bounds miss the clip rectangle
        // are dropped. The clip returned by the call is not needed here.
        clipElements( elements, null, false, fe, clip );

        // Occlusion runs before merging so that hidden shapes do not join merged outlines. The
        // background test runs last, on the merged result.
        return removeCoveredBackground( mergeAdjacentShapes( removeOccludedElements( fe ) ) );
    }

    /**
     * Detects the case where a background is only needed in an area where other elements exists in any case.
     * 
     * @param fe the elements in the current ZOrder
     * @return the resulting list, in Z-Order
     */
    private List<DrawableElement> removeCoveredBackground( List<DrawableElement> fe )
    {
        // The cluster holds every element of the list, invisible ones included. Each invisible
        // element finds its own entry among the candidates, but the ID test below skips it because
        // equal IDs compare as zero.
        ElementCluster ec = new ElementCluster( fe, false );
        List<DrawableElement> output = new ArrayList<>( fe.size() / 2 );
        // Invisible elements already dropped, so later invisible elements do not count them as
        // something to sit on.
        Set<DrawableElement> done = new HashSet<>();
        outer: for( DrawableElement fei : fe )
        {
            if( isInvisible( fei ) )
            {
                // An invisible element with nothing in its normed bounds has nothing to cover and
                // is dropped without being recorded in done.
                List<DrawableElement> inarea = ec.getElementsInArea( LocationUtils.getNormedBounds( fei ), false );
                if( inarea.size() == 0 )
                {
                    continue;
                }

                Area area = null;
                for( DrawableElement e : inarea )
                {
                    if( done.contains( e ) )
                    {
                        continue;
                    }

                    // Only elements whose ElementID orders strictly before fei count as the ground
                    // fei lies on. Equal or later IDs are skipped.
                    if( fei.getElementID().compareTo( e.getElementID() ) <= 0 )
                    {
                        continue;
                    }

                    // Text collects the union of all earlier geometry. A shape is kept at the
                    // first earlier element that it overlaps visibly. Any other type is kept as
                    // soon as one earlier element is found.
                    if( fei.getType() == ElementType.Text )
                    {
                        if( area == null )
                        {
                            area = new Area( getGeometry( e ) );
                        }
                        else
                        {
                            area.add( new Area( getGeometry( e ) ) );
                        }
                    }
                    else if( fei.getType() == ElementType.Shape )
                    {
                        Shape s = ( (ShapeElement)fei ).getShape();
                        // The shape is kept when an earlier element crosses its outline and
                        // overlaps its actual area. An element lying wholly inside the shape or
                        // wholly outside its outline does not keep it.
                        if( intersectsVisibly( s, new Area( s ), e ) )
                        {
                            output.add( fei );
                            continue outer;
                        }
                    }
                    else
                    {
                        output.add( fei );
                        continue outer;
                    }
                }

                // The area is only set for text, which is cut down to the parts lying over earlier
                // elements. For example, white text over a box covering half of it keeps only the
                // half over the box.
                if( area != null )
                {
                    if( fei.getType() == ElementType.Text )
                    {
                        clipElement( fei, area, output, false, null );
                    }
                    else
                    {
                        output.add( fei );
                    }
                }
                else
                {
                    // Reached when no earlier element qualified, including a shape with no visible
                    // overlap, which then leaves the output.
                    done.add( fei );
                }
            }
            else
            {
                output.add( fei );
            }
        }

        return output;
    }

    /**
     * Test if the given element is invisible.
     * 
     * @param el the element to test.
     * @return true, if the element is invisible
     */
    private boolean isInvisible( DrawableElement el )
    {
        // Invisible means that the fill and the stroke are each white, null or a Color with alpha
        // 0, and that the element is neither structural nor an image. For example, text with a
        // white fill and a null stroke counts as invisible, while a white image does not.
        return ( ( ( Color.WHITE.equals( el.getFillPaint() ) || el.getFillPaint() == null ) || ( el.getFillPaint() instanceof Color && ( (Color)el.getFillPaint() ).getAlpha() == 0 ) )
            && ( ( Color.WHITE.equals( el.getStrokePaint() ) || el.getStrokePaint() == null )
                 || ( el.getStrokePaint() instanceof Color && ( (Color)el.getStrokePaint() ).getAlpha() == 0 ) )
            && ( !el.getType().isStructuralType() && el.getType() != ElementType.Image ) );
    }

    /**
     * Remove any elements which are fully occluded.
     * 
     * @param fe the element list
     * @return the resulting Z-Order in same order. No new instances are created.
     */
    private List<DrawableElement> removeOccludedElements( List<DrawableElement> fe )
    {
        // The cluster is built once from the input, so an occluder that is itself dropped or cut
        // later in this loop still hides the elements it covers.
        ElementCluster opaqueElementCluster = createOpaqueCluster( fe );

        // Walks the leaf elements. Every element that should stay must be handed back through
        // addElement, or through the iterator used as a List, before the next element is read, so
        // that it lands in the structure currently being rebuilt.
        FlatElementIterator fei = new FlatElementIterator( fe );

        outer: while( fei.hasNext() )
        {
            DrawableElement element = fei.nextElement();

            // Elements without bounds are skipped and never added back, so they leave the result.
            Rectangle2D normedBounds = LocationUtils.getNormedBounds( element );
            if( normedBounds == null )
            {
                continue;
            }

            List<DrawableElement> others = null;

            ElementID elIdElement = element.getElementID();
            for( DrawableElement e : opaqueElementCluster.getElementsInArea( normedBounds, false ) )
            {
                if( e == element )
                {
                    continue;
                }

                // Only opaque elements whose ElementID is equal to or after this element's can
                // hide it. Earlier ones are skipped.
                if( elIdElement.compareTo( e.getElementID() ) > 0 )
                {
                    continue;
                }

                Rectangle2D r = LocationUtils.getNormedBounds( e );
                // An occluder whose bounds contain this element's bounds hides it completely. The
                // element is not added back and so disappears.
                if( r.contains( normedBounds ) )
                {
                    // completely discarded
                    continue outer;
                }
                else
                {
                    // Partial overlaps are gathered, except for shapes that canMerge accepts.
                    // Those are left for mergeAdjacentShapes to join instead of being cut.
                    if( LocationUtils.intersects( normedBounds, r ) && !canMerge( element, e ) )
                    {
                        // this e is going to discard normedBounds, at least
                        // partially
                        if( others == null )
                        {
                            others = new ArrayList<>();
                        }
                        others.add( e );
                    }
                }
            }
            if( others != null && others.size() > 0 )
            {

                // Keeps only the occluders that cross the element's outline, plus those linked to
                // them through chains of visible overlaps.
                List<DrawableElement> collected = collectConnectedShapes( element, others );
                if( collected.size() == 0 )
                {
                    // no visible intersection with the other elements
                    fei.addElement( element );
                    continue;
                }
                Area area = new Area( normedBounds );
                Area other = new Area( getGeometry( collected.get( 0 ) ) );
                for( int i = 1; i < collected.size(); i++ )
                {
                    other.add( new Area( getGeometry( collected.get( i ) ) ) );
                }
                // When all the occluders sit inside the element's bounds, the element is kept
                // whole. Cutting holes into it is left out.
                if( area.contains( other.getBounds2D() ) )
                {
                    // the other elements lie inside the element, keep it unchanged
                    fei.addElement( element );
                    continue;
                }

                // What is left of the element's bounding box after removing the occluders becomes
                // the clip for the element.
                area.subtract( other );

                // The iterator acts as the target list here, so the clipped pieces go into the
                // structure currently being rebuilt.
                clipElement( element, area, fei, false, null );
            }
            else
            {
                fei.addElement( element );
            }
        }
        // Closes any structures still open and returns the rebuilt top-level list.
        return fei.flushStructures();
    }

    /**
     * @param fe the elements
     * @return a cluster of the opaque elements
     */
    private ElementCluster createOpaqueCluster( List<DrawableElement> fe )
    {
        List<DrawableElement> target = new ArrayList<>();
        // The input is wrapped in a dummy Block structure so that one serialize call writes its
        // elements into target. Only those that isOpaque accepts enter the cluster, and since
        // structural elements are never opaque, no structures enter it.
        StructureElement rs = new StructureElement( ElementType.Block, new Rectangle2D.Double(), fe, 0, ElementID.DUMMY );
        rs.serialize( target );
        List<DrawableElement> opaque = target.stream().filter( InvisibleElementFilter::isOpaque ).collect( Collectors.toList() );
        return new ElementCluster( opaque, false );
    }

    /**
     * Collects all elements which are transitively connected with the source element by intersecting.
     * 
     * @param element the source element
     * @param others list with possible connected elements. This method does not modify this list.
     * @return the connected elements, without the source.
     */
    private List<DrawableElement> collectConnectedShapes( DrawableElement element, List<DrawableElement> others )
    {
        // Shapes are tested with their real outline, other elements with their normed bounding
        // box.
        Shape elementGeometry = element instanceof ShapeElement ? ( (ShapeElement)element ).getShape()
                        : LocationUtils.getNormedBounds( element );
        Area area = new Area( elementGeometry );
        List<DrawableElement> found = new ArrayList<>();
        List<DrawableElement> otherOnlyList = new ArrayList<>();
        // First pass: the direct neighbours are the occluders that overlap the source element
        // visibly.
        for( DrawableElement e : others )
        {
            if( intersectsVisibly( elementGeometry, area, e ) )
            {
                found.add( e );
            }
            else
            {
                otherOnlyList.add( e );
            }
        }

        if( found.size() == 0 )
        {
            return new ArrayList<>();
        }

        // When every occluder is a direct neighbour, no transitive search is needed.
        if( otherOnlyList.size() == 0 )
        {
            return found;
        }

        List<DrawableElement> collected = new ArrayList<>( found );
        List<DrawableElement> currentSet = new ArrayList<>();

        // Breadth-first growth. Each round tests the elements not yet linked only against those
        // linked in the previous round, using a cluster of just those for the nearness lookup. The
        // loop stops when a round links nothing. Example: A overlaps B and B overlaps C, while D
        // touches neither, so the result is B and C.
        do
        {
            List<DrawableElement> nextSet = new ArrayList<>();
            currentSet.clear();
            ElementCluster foundCluster = new ElementCluster( found, false );

            outer: for( DrawableElement e : otherOnlyList )
            {
                // only test against the found elements near this element
                List<DrawableElement> near = foundCluster.getElementsInArea( LocationUtils.getNormedBounds( e ), false );
                // Elements with nothing linked near them stay pending for a later round.
                if( near.size() == 0 )
                {
                    nextSet.add( e );
                    continue;
                }
                Shape eI = e instanceof ShapeElement ? ( (ShapeElement)e ).getShape()
                                : LocationUtils.getNormedBounds( e );
                Area aI = new Area( eI );
                for( DrawableElement n : near )
                {
                    if( intersectsVisibly( eI, aI, n ) )
                    {
                        currentSet.add( e );
                        continue outer;
                    }
                }
                nextSet.add( e );
            }
            collected.addAll( currentSet );
            otherOnlyList = nextSet;
            found = new ArrayList<>( currentSet );
        }
        while( currentSet.size() > 0 );
        return collected;
    }

    /**
     * @param elementShape
     * @param elementArea
     * @param e
     * @return true if the element intersects the shape without being contained in it
     */
    private boolean intersectsVisibly( Shape elementShape, Area elementArea, DrawableElement e )
    {
        // Returns false when e's bounds lie completely inside the shape or do not touch it at all.
        // Only a crossing of the outline counts.
        Rectangle2D normed = LocationUtils.getNormedBounds( e );

        if( elementShape.contains( normed ) || !elementShape.intersects( normed ) )
        {
            return false;
        }

        // Shapes also need a real area overlap, since a bounding box can cross the outline while
        // the shape itself stays clear of it. Other element types pass on the bounding box test
        // alone.
        if( e instanceof ShapeElement )
        {
            Area e2 = new Area( ( (ShapeElement)e ).getShape() );
            e2.intersect( elementArea );
            return !e2.isEmpty();
        }
        return true;
    }

    /**
     * Merge element which can be merged into one single element.
     * 
     * @param elements to alter
     * @return the altered list.
     */
    private List<DrawableElement> mergeAdjacentShapes( List<DrawableElement> elements )
    {
        // Only opaque elements are merge partners, so the cluster reflects the input list of this
        // stage.
        ElementCluster opaqueElementCluster = createOpaqueCluster( elements );

        // Links are recorded in both directions, so the map forms an undirected graph of mergeable
        // shapes. The LinkedHashMap keeps their insertion order.
        Map<DrawableElement, List<DrawableElement>> jointElements = new LinkedHashMap<>();

        FlatElementIterator fei = new FlatElementIterator( elements );
        while( fei.hasNext() )
        {
            DrawableElement element = fei.nextElement();
            Rectangle2D normedBounds = LocationUtils.getNormedBounds( element );
            if( normedBounds == null )
            {
                continue;
            }

            ElementID collectedElements = element.getElementID();
            // enlarge the test area by half a unit on each side
            Rectangle2D.Double test = new Rectangle2D.Double( normedBounds.getX() - 0.5, normedBounds.getY() - 0.5,
                            normedBounds.getWidth() + 1, normedBounds.getHeight() + 1 );
            for( DrawableElement e : opaqueElementCluster.getElementsInArea( test, false ) )
            {
                if( e == element )
                {
                    continue;
                }
                // Candidates whose ElementID orders before this element are skipped. Since the
                // links are stored in both directions, each pair still gets linked from its
                // earlier element.
                if( collectedElements.compareTo( e.getElementID() ) > 0 )
                {
                    continue;
                }

                if( e == element )
                {
                    continue;
                }
                // Once a candidate's bounds contain this element's bounds, the remaining
                // candidates of this element are not tested.
                if( LocationUtils.getNormedBounds( e ).contains( normedBounds ) )
                {
                    // contained in the bounds of e, stop testing further elements
                    break;
                }

                if( canMerge( element, e ) )
                {
                    jointElements.computeIfAbsent( element, k -> new ArrayList<>() ).add( e );
                    jointElements.computeIfAbsent( e, k -> new ArrayList<>() ).add( element );
                }
            }
        }

        // Without any mergeable pair, the list is returned as it came in, structures included.
        if( jointElements.size() == 0 )
        {
            return elements;
        }

        FlatElementIterator ch = new FlatElementIterator( elements );
        Set<DrawableElement> handledElements = new HashSet<>();
        while( ch.hasNext() )
        {
            DrawableElement e = ch.nextElement();
            // Members of a component that was already merged are skipped, because the merged shape
            // was emitted in place of the first member reached.
            if( handledElements.contains( e ) )
            {
                handledElements.remove( e );
                continue;
            }

            if( jointElements.containsKey( e ) )
            {
                List<Shape> shapes = new ArrayList<>();
                // Gathers the whole connected component starting at e and removes its entries from
                // the map, so each shape belongs to at most one merged result.
                List<DrawableElement> jointed = collectLinkedShapes( jointElements, shapes, e );

                // Snapping the vertices of all members to shared coordinates closes small gaps, so
                // the union can become one piece.
                List<Shape> rounded = simplifyShapes( shapes.toArray( new Shape[shapes.size()] ) );

                Area current = null;

                for( Shape shape : rounded )
                {
                    if( current == null )
                    {
                        current = new Area( shape );
                    }
                    else
                    {
                        current.add( new Area( shape ) );
                    }
                }

                // With an empty union, e stays as it is. Its partners are no longer in the map, so
                // they pass through unchanged as well.
                if( current.isEmpty() )
                {
                    // keep the element unmerged
                    ch.addElement( e );
                    continue;
                }
                handledElements.addAll( jointed );

                // The merged outline has no stroke and takes the fill paint, page and ElementID of
                // the first member reached, so it sits at that member's place in the order.
                ch.addElement( new ShapeElement( false, e.getPageIndex(), null, simplifyPath( current ), null, null,
                                e.getFillPaint(), e.getElementID() ) );
            }
            else
            {
                ch.addElement( e );
            }
        }

        return ch.flushStructures();
    }

    /**
     * Snap tolerance of a shape: a twentieth of its smaller integer bounds side, capped at 0.5.
     * For example, bounds of 40x4 give min(0.5, 2, 0.2) = 0.2.
     */
    private static double getTolerance( Shape shape )
    {
        Rectangle2D bounds = shape.getBounds();
        return Math.min( 0.5d, Math.min( bounds.getWidth() / 10d * 0.5, bounds.getHeight() / 10d * 0.5 ) );
    }

    /**
     * Returns the vertices of the provided shape.
     * 
     * @param shape to get the vertices from
     * @return the vertices of the shape
     */
    private static List<Point2D> getVertices( Shape shape )
    {
        List<Point2D> vertices = new ArrayList<>();
        PathIterator pathIterator = shape.getPathIterator( null );
        Path2D path = null;

        float startX = 0, startY = 0;

        while( !pathIterator.isDone() )
        {
            double[] coords = new double[6];
            int type = pathIterator.currentSegment( coords );

            if( type != PathIterator.SEG_MOVETO && path == null )
            {
                path = new Path2D.Double( pathIterator.getWindingRule() );
                path.moveTo( startX, startY );
            }

            Point2D p;
            switch( type )
            {
                case PathIterator.SEG_MOVETO:
                case PathIterator.SEG_LINETO:
                    p = new Point2D.Double( coords[0], coords[1] );
                    break;
                case PathIterator.SEG_QUADTO:
                    p = new Point2D.Double( coords[2], coords[3] );
                    break;
                case PathIterator.SEG_CUBICTO:
                    p = new Point2D.Double( coords[4], coords[5] );
                    break;
                default:
                    pathIterator.next();
                    continue;
            }

            vertices.add( p );

            pathIterator.next();
        }

        return vertices;
    }

    private static List<Shape> simplifyShapes( Shape... shapes )
    {
        // The snap tolerance is the mean of the tolerances of all given shapes. For example, 0.2
        // and 0.5 give 0.35.
        double tolerance = 0;
        List<Point2D> vertices = new ArrayList<>();
        for( Shape shape : shapes )
        {
            tolerance += getTolerance( shape );
            vertices.addAll( getVertices( shape ) );
        }

        tolerance /= shapes.length;

        // Maps each vertex value to its snapped point. Point2D compares by coordinates, so equal
        // vertices of different shapes share one entry and snap alike.
        Map<Point2D, Point2D> mapping = new HashMap<>();

        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = Double.MIN_VALUE, maxY = Double.MIN_VALUE;

        for( Point2D point : vertices )
        {
            mapping.put( point, new Point2D.Double() );
            minX = Math.min( minX, point.getX() );
            minY = Math.min( minY, point.getY() );
            maxX = Math.max( maxX, point.getX() );
            maxY = Math.max( maxY, point.getY() );
        }

        // Groups the vertices by X within the tolerance. Each FrequencyOfOccurrence carries the
        // vertices of one group and a value that they all snap to.
        RattleSort rs = new RattleSort( p -> ( (Point2D)p ).getX() );

        List<FrequencyOfOccurrence> fo = rs.sort( vertices, tolerance );

        for( int i = 0; i < fo.size(); i++ )
        {
            FrequencyOfOccurrence ps = fo.get( i );

            double value;
            // The first group snaps to the smallest X seen and the last group to the largest, so
            // the outer edges stay where they were. Groups in between take the group's own value.
            if( i == 0 )
            {
                value = minX;
            }
            else if( i == fo.size() - 1 )
            {
                value = maxX;
            }
            else
            {
                value = ps.doubleValue();
            }

            for( Point2D point : (List<Point2D>)(List<?>)ps.getOccurrences() )
            {
                mapping.get( point ).setLocation( value, 0 );
            }
        }

        // The second pass groups the vertices by Y and sets only the Y value, keeping the X that
        // the first pass set.
        rs = new RattleSort( p -> ( (Point2D)p ).getY() );

        fo = rs.sort( vertices, tolerance );

        for( int i = 0; i < fo.size(); i++ )
        {
            FrequencyOfOccurrence ps = fo.get( i );

            double value;
            if( i == 0 )
            {
                value = minY;
            }
            else if( i == fo.size() - 1 )
            {
                value = maxY;
            }
            else
            {
                value = ps.doubleValue();
            }

            for( Point2D point : (List<Point2D>)(List<?>)ps.getOccurrences() )
            {
                Point2D mapped = mapping.get( point );
                mapped.setLocation( mapped.getX(), value );
            }
        }

        // The output keeps the order of the input shapes, so callers can read each snapped shape
        // at its original index.
        List<Shape> output = new ArrayList<>();
        for( Shape x : shapes )
        {
            Shape shape = remapPoints( x, mapping );
            output.add( simplifyPath( shape ) );
        }

        return output;
    }

    private static Shape remapPoints( Shape shape, Map<Point2D, Point2D> mapping )
    {
        AffineTransform affineTransform = new AffineTransform();
        // Rebuilds the path with each segment's end point replaced by its snapped value. Control
        // points of curves stay, and points missing from the mapping stay unchanged.
        PathIterator pathIterator = shape.getPathIterator( affineTransform );
        Path2D path = new Path2D.Double( pathIterator.getWindingRule() );
        double[] coords = new double[6];

        while( !pathIterator.isDone() )
        {
            int type = pathIterator.currentSegment( coords );
            Point2D p = null;
            switch( type )
            {
                case PathIterator.SEG_MOVETO:
                case PathIterator.SEG_LINETO:
                    p = new Point2D.Double( coords[0], coords[1] );
                    break;
                case PathIterator.SEG_QUADTO:
                    p = new Point2D.Double( coords[2], coords[3] );
                    break;
                case PathIterator.SEG_CUBICTO:
                    p = new Point2D.Double( coords[4], coords[5] );
                    break;
                case PathIterator.SEG_CLOSE:
                    path.closePath();
                    pathIterator.next();
                    continue;
                default:
                    p = new Point2D.Double( coords[0], coords[1] );
                    break;
            }

            Point2D mappedPoint = mapping.getOrDefault( p, p );

            switch( type )
            {
                case PathIterator.SEG_MOVETO:
                    path.moveTo( mappedPoint.getX(), mappedPoint.getY() );
                    break;
                case PathIterator.SEG_LINETO:
                    path.lineTo( mappedPoint.getX(), mappedPoint.getY() );
                    break;
                case PathIterator.SEG_QUADTO:
                    path.quadTo( coords[0], coords[1], mappedPoint.getX(), mappedPoint.getY() );
                    break;
                case PathIterator.SEG_CUBICTO:
                    path.curveTo( coords[0], coords[1], coords[2], coords[3], mappedPoint.getX(), mappedPoint.getY() );
                    break;
                case PathIterator.SEG_CLOSE:
                    throw new IllegalStateException( "Inconsistent segment state" );
            }

            pathIterator.next();
        }

        // The last subpath is closed even if the source path left it open.
        path.closePath();

        return path;
    }

    /**
     * Removes line vertices that lie almost on a straight run. Curves, moves and closes are copied
     * as they are.
     */
    private static Shape simplifyPath( Shape shape )
    {
        // Create an affine transform (identity matrix, so no transformation is applied)
        AffineTransform affineTransform = new AffineTransform();

        // Get a path iterator
        PathIterator pathIterator = shape.getPathIterator( affineTransform );

        Path2D path = new Path2D.Double( pathIterator.getWindingRule() );

        double[] coords = new double[6];
        Point2D currentPoint = null;

        // pending end point of a line, written when the direction changes
        Point2D lastPoint = null;

        while( !pathIterator.isDone() )
        {
            int type = pathIterator.currentSegment( coords );
            Point2D p = null;
            switch( type )
            {
                case PathIterator.SEG_MOVETO:
                case PathIterator.SEG_LINETO:
                    p = new Point2D.Double( coords[0], coords[1] );
                    break;
                case PathIterator.SEG_QUADTO:
                    p = new Point2D.Double( coords[2], coords[3] );
                    break;
                case PathIterator.SEG_CUBICTO:
                    p = new Point2D.Double( coords[4], coords[5] );
                    break;
                case PathIterator.SEG_CLOSE:
                default:
                    break;
            }

            // A pending line end is written before any segment that is not a line, so a run ends
            // at its last point before a curve, move or close.
            if( type != PathIterator.SEG_LINETO && lastPoint != null )
            {
                if( !lastPoint.equals( currentPoint ) )
                {
                    path.lineTo( lastPoint.getX(), lastPoint.getY() );
                }

                lastPoint = null;
            }

            switch( type )
            {
                case PathIterator.SEG_MOVETO:
                    currentPoint = p;
                    path.moveTo( p.getX(), p.getY() );
                    break;
                case PathIterator.SEG_LINETO:
                    // Tests how far the new end p lies from the line through the last written
                    // point and the pending point. When the distance exceeds 0.1, so its square
                    // exceeds 0.01, the pending point is a corner and is kept.
                    if( lastPoint != null && !lastPoint.equals( currentPoint ) )
                    {
                        double dI = Line2D.ptLineDistSq( currentPoint.getX(), currentPoint.getY(), lastPoint.getX(),
                                        lastPoint.getY(),
                                        p.getX(), p.getY() );

                        // Example: last written (0,0), pending (5,0), new (10,0.05): the squared
                        // distance is 0.0025, so (5,0) is dropped and (10,0.05) becomes pending.
                        // With the new point (5,5) the squared distance is 25, so (5,0) is written
                        // and becomes the new anchor.
                        if( dI > 0.01 )
                        {
                            path.lineTo( lastPoint.getX(), lastPoint.getY() );
                            currentPoint = lastPoint;
                        }
                    }

                    // A pending point equal to the anchor is simply replaced, which drops
                    // zero-length steps.
                    lastPoint = p;

                    break;
                case PathIterator.SEG_QUADTO:
                    currentPoint = p;
                    path.quadTo( coords[0], coords[1], p.getX(), p.getY() );
                    break;
                case PathIterator.SEG_CUBICTO:
                    currentPoint = p;
                    path.curveTo( coords[0], coords[1], coords[2], coords[3], p.getX(), p.getY() );
                    break;
                case PathIterator.SEG_CLOSE:
                    path.closePath();
                    break;
                default:
                    break;
            }

            pathIterator.next();
        }

        path.closePath();

        return path;
    }

    /**
     * Breadth-first walk over the link map from e. Each element visited is removed from the map,
     * and its shape is added to the shapes argument, which fills in step with the returned element
     * list. The casts hold because canMerge links only Shape elements.
     */
    private List<DrawableElement> collectLinkedShapes( Map<DrawableElement, List<DrawableElement>> jointElements,
                                                       List<Shape> shapes, DrawableElement e )
    {
        List<DrawableElement> jointed = new ArrayList<>();

        shapes.add( ( (ShapeElement)e ).getShape() );
        jointed.add( e );

        List<DrawableElement> linkedElements = jointElements.remove( e );

        Set<DrawableElement> linkedHash = new HashSet<>();
        linkedHash.add( e );
        // Marks the elements already queued, so that each element is scheduled only once when the
        // links form cycles.
        linkedHash.addAll( linkedElements );

        do
        {
            List<DrawableElement> newLevel = new ArrayList<>();
            for( DrawableElement linked : linkedElements )
            {
                // Only elements still in the map are taken. Their unseen partners form the next
                // level.
                if( jointElements.containsKey( linked ) )
                {
                    shapes.add( ( (ShapeElement)linked ).getShape() );
                    jointed.add( linked );
                    List<DrawableElement> sublinks = jointElements.remove( linked );
                    for( DrawableElement sublink : sublinks )
                    {
                        if( !linkedHash.contains( sublink ) )
                        {
                            linkedHash.add( sublink );
                            newLevel.add( sublink );
                        }
                    }
                }
            }
            linkedElements = newLevel;
        }
        while( linkedElements.size() > 0 );
        return jointed;
    }

    /**
     * Compares if the shapes of the two elements can be merged into one.
     * 
     * @param one the first element to test
     * @param two the other element to test
     * @return true yes, can merged
     */
    private boolean canMerge( DrawableElement one, DrawableElement two )
    {
        // Only two shapes can merge. Each needs a fill, and neither may carry both a stroke and a
        // stroke paint, since a merged outline would lose the inner stroke edges.
        if( one.getType() != ElementType.Shape || two.getType() != ElementType.Shape )
        {
            return false;
        }

        ShapeElement el0 = (ShapeElement)one;
        if( el0.getFillPaint() == null || ( el0.getStroke() != null && el0.getStrokePaint() != null ) )
        {
            return false;
        }

        ShapeElement el1 = (ShapeElement)two;
        if( el1.getFillPaint() == null || ( el1.getStroke() != null && el1.getStrokePaint() != null ) )
        {
            return false;
        }

        // The fills must match under the comparator that is created with a tolerance argument of
        // 0.
        if( !paintComparator.isEqual( el0.getFillPaint(), el1.getFillPaint() ) )
        {
            return false;
        }

        // Both shapes are snapped together, so that edges lying within the tolerance meet exactly
        // before the union test.
        List<Shape> simplified = simplifyShapes( el0.getShape(), el1.getShape() );

        Area area0 = new Area( simplifyPath( simplified.get( 0 ) ) );
        Area area1 = new Area( simplifyPath( simplified.get( 1 ) ) );

        if( !area0.isPolygonal() || !area1.isPolygonal() )
        {
            // the current code supports only polygons
            return false;
        }

        area0.add( area1 );

        // Mergeable only when the union is one connected piece. For example, rectangles
        // (0,0,10,10) and (10,0,10,10) with the same fill share an edge and merge.
        return area0.isSingular();
    }

    /**
     * Provides a geometry representing the element.
     * 
     * @param el the element to test
     * @return the geometry to test
     */
    private Shape getGeometry( DrawableElement el )
    {
        switch( el.getType() )
        {
            case Shape:
                return ( (ShapeElement)el ).getShape();

            case Image:
                // The render transform maps the unit square onto the page, so the result is the
                // painted outline of the image, which may be rotated.
                return ( (ImageElement)el ).getRenderTransform().createTransformedShape( UNIT_RECTANGLE );

            default:
                return LocationUtils.getNormedBounds( el );
        }
    }

    /**
     * Clips the elements by the provide area.
     * 
     * @param list the input list
     * @param a1 the clip
     * @param a1applied true is the clip is already applied, setting this field as true will suppress the clip
     * @param target target list
     * @param bounds the bounds to filter
     * @return the current clip after processing the list
     */
    private static Shape clipElements( List<DrawableElement> list, Area a1, boolean a1applied,
                                       List<DrawableElement> target, Rectangle bounds )
    {
        // Cached bounds of the current clip, used as a quick reject before any exact clipping.
        Rectangle2D a1bounds = a1 != null ? a1.getBounds2D() : null;

        for( DrawableElement element : list )
        {
            // A clip shape replaces the current clip for the elements after it in this list, and a
            // null shape removes it. Clip shapes are consumed and never added to the target.
            if( !a1applied && element instanceof ShapeElement && ( (ShapeElement)element ).getIsClip() )
            {
                Shape as = ( (ShapeElement)element ).getShape();
                if( as == null )
                {
                    a1 = null;
                    a1bounds = null;
                }
                else
                {
                    a1 = new Area( as );
                    a1bounds = as.getBounds2D();
                }
                continue;
            }

            Area localA1 = a1;
            // Elements without bounds are skipped and do not reach the target.
            Rectangle2D bnds = LocationUtils.getNormedBounds( element );
            if( bnds == null )
            {
                continue;
            }

            // Elements outside the filter rectangle are dropped. A null rectangle lets every
            // element through.
            if( bounds == null || LocationUtils.intersects( bounds, bnds ) )
            {
                if( !a1applied )
                {
                    // set the clip to the text element
                    if( a1bounds != null && element.getType() == ElementType.Text && element instanceof TextElement )
                    {
                        ( (TextElement)element ).setClip( a1bounds );
                    }

                    // set the clip to the image
                    if( element instanceof ImageElement )
                    {
                        // An image with its own render clip is clipped by that shape instead of
                        // the current clip. The current clip stays in force for the following
                        // elements.
                        Shape rc = ( (ImageElement)element ).getRenderClip();
                        if( rc != null )
                        {
                            localA1 = new Area( rc );
                        }
                    }
                }

                // Elements whose bounds miss the current clip bounds are dropped without exact
                // clipping.
                if( a1bounds == null || LocationUtils.intersects( bnds, a1bounds ) )
                {
                    clipElement( element, localA1, target, a1applied, bounds );
                }
            }
        }
        // Returns the clip in force after the last element, reflecting the clip shapes in this
        // list.
        return a1;
    }

    /**
     * Clip the element if needed and add it to the target list.
     * <p>
     * This can modify the DrawableElement, so that the original content is no longer available.
     * 
     * @param el the element to clip
     * @param a1 the clip, the clip initially includes only elements in the clip boundary. So the clip might having
     *            multiple areas.
     * @param target the target to add this element.
     * @param a1applied true is the clip is already applied, setting this field as true will suppress the clip
     * @param bounds the bounds to filter
     */
    private static void clipElement( DrawableElement el, Area a1, List<DrawableElement> target, boolean a1applied,
                                     Rectangle bounds )
    {
        // A structure is emptied and refilled from a copy of its children, clipped with the same
        // clip. Clip shapes among the children affect only the rest of that structure. The
        // structure is added only if something is left.
        if( el.getType().isStructuralType() )
        {
            StructureElement se = (StructureElement)el;
            ArrayList<DrawableElement> old = new ArrayList<>( se.getChildren() );
            se.getChildren().clear();
            clipElements( old, a1, a1applied, se.getChildren(), bounds );
            // do not return empty structural elements
            if( se.getChildren().size() > 0 )
            {
                target.add( el );
            }
            return;
        }

        // Without a clip, the element is kept as it is.
        if( a1 == null )
        {
            target.add( el );
            return;
        }

        switch( el.getType() )
        {
            case Shape:
            {
                clipShape( a1, (ShapeElement)el, target );
                break;
            }
            case Image:
            {
                DrawableElement img = clipImage( a1, (ImageElement)el );
                if( img != null )
                {
                    target.add( img );
                }
                break;
            }
            case Text:
            {
                // Text clipping may yield several elements, or none, which all go to the target.
                target.addAll( TextModuleUtils.clipText( (TextElement)el, a1, null ) );
                break;
            }
            default:
                target.add( el );
        }
    }

    private static DrawableElement clipImage( Area a1, ImageElement img )
    {
        // Works on the image's bounding rectangle. An image fully inside the clip stays, one fully
        // outside is dropped, and one meeting a non-rectangular clip region is kept uncut.
        Area areaOutside = new Area( img.getBounds() );
        areaOutside.subtract( a1 );

        if( areaOutside.isEmpty() )
        {
            return img;
        }

        Area areaInside = new Area( img.getBounds() );
        areaInside.intersect( a1 );

        if( areaInside.isEmpty() )
        {
            // the image lies entirely outside the clip
            return null;
        }

        if( !areaInside.isRectangular() )
        {
            // can not clip non rectangular areas, so do nothing
            return img;
        }

        return cropImage( img, areaInside.getBounds2D() );
    }

    private static ImageElement cropImage( ImageElement img, Rectangle2D clipBounds )
    {
        // Without a cache key the pixels cannot be loaded, so the image is kept uncut.
        Object cacheKey = img.getCacheKey();
        if( cacheKey == null )
        {
            return img;
        }

        SerializableImageCache cache = PdfcSession.getStoreMapFromSession();
        if( cache == null )
        {
            throw new IllegalStateException(
                            "A PdfcSession is required in the current thread to process image clipping" );
        }

        // An image missing from the cache is kept uncut.
        SerializableImage img2 = cache.getImage( cacheKey );
        if( img2 != null && img2.getImage() != null )
        {
            try
            {
                // transform the clip bounds back to the unit space of the image
                Shape inverted = img.getRenderTransform().createInverse().createTransformedShape( clipBounds );

                // build a transformation to image coordinates
                AffineTransform at = new AffineTransform();
                at.scale( img2.getWidth(), img2.getHeight() );
                Shape imgLocation = at.createTransformedShape( inverted );

                Rectangle area = new Rectangle( img2.getWidth(), img2.getHeight() );
                Rectangle clip = LocationUtils.getNormedBounds( imgLocation.getBounds2D() ).getBounds();
                // The pixel box is cut to the image size, because rounding or a clip reaching past
                // the image can exceed it.
                if( !area.contains( clip ) )
                {
                    clip = clip.intersection( area );
                }

                if( clip.isEmpty() )
                {
                    // no image output in that case
                    return null;
                }

                // The cropped pixels are stored in the session cache under a new key, and the new
                // element refers to that key.
                img2 = new SerializableImage( img2.getSubimage( clip.x, clip.y, clip.width, clip.height ), null );
                cacheKey = cache.putImage( img2 );

                AffineTransform at2 = new AffineTransform( img.getRenderTransform() );
                at2 = new AffineTransform();
                // The new transform maps the unit square straight onto the clip bounds, since the
                // cropped image fills exactly that page region.
                at2.translate( clipBounds.getX(), clipBounds.getY() );
                at2.scale( clipBounds.getWidth(), clipBounds.getHeight() );

                img = new ImageElement( img2, cacheKey, at2, img.getRenderClip(), img.getPageIndex(), img.isType3Glyph(),
                                img.getElementID() );

                return img;
            }
            catch( NoninvertibleTransformException e )
            {
                // A render transform that cannot be inverted gives no way back into image space,
                // so processing stops with an unchecked exception.
                throw new IllegalStateException( e );
            }
        }
        return img;
    }

    /**
     * Clips the shape element by the provide a1 area. Added elements are all inside the <code>a1</code> area.
     * 
     * @param a1 the area to clip for
     * @param source the element to test
     * @param target the target to add the additional or altered elements
     */
    private static void clipShape( Area a1, ShapeElement source, List<DrawableElement> target )
    {
        // Quick case: a rectangular clip containing the shape's bounds leaves the shape untouched.
        if( a1.isRectangular() && a1.getBounds2D().contains( source.getBounds() ) )
        {
            target.add( source );
            return;
        }

        Area areaOutside = new Area( source.getShape() );
        areaOutside.subtract( a1 );
        if( areaOutside.isEmpty() )
        {
            // no clipping needed
            target.add( source );
            return;
        }

        Area areaInside = new Area( source.getShape() );
        areaInside.intersect( a1 );
        if( areaInside.isEmpty() )
        {
            // drop the element
            return;
        }

        // a single area without stroke can replace the shape directly
        if( areaInside.isSingular() && ( source.getStrokePaint() == null || source.getStroke() == null ) )
        {
            if( areaInside.isRectangular() )
            {
                source.setShape( areaInside.getBounds2D() );
            }
            else
            {
                source.setShape( areaInside );
            }
            target.add( source );
            return;
        }

        // Original vertices of the shape. Only edges that touch one of them are drawn below, so
        // edges newly created by the clip carry no stroke.
        Set<Point2D> refVertices = new HashSet<>( getVertices( source.getShape() ) );

        Shape shape = areaInside;

        // Get a path iterator
        PathIterator pathIterator = shape.getPathIterator( null );

        Path2D path = null;

        float[] coords = new float[6];
        Point2D currentPoint = null;

        float startX = 0, startY = 0;
        boolean lastPointContained = false;
        boolean hasLineElement = false;

        // New pieces get ElementIDs derived from a descendant of the source ID, one getNext call
        // for each piece.
        ElementID elementID = source.getElementID().getDescendant();

        while( !pathIterator.isDone() )
        {
            int type = pathIterator.currentSegment( coords );

            if( type != PathIterator.SEG_MOVETO && path == null )
            {
                path = new Path2D.Double( pathIterator.getWindingRule() );
                path.moveTo( startX, startY );
            }

            Point2D p = null;
            switch( type )
            {
                case PathIterator.SEG_MOVETO:
                case PathIterator.SEG_LINETO:
                    currentPoint = new Point2D.Float( coords[0], coords[1] );
                    p = currentPoint;
                    break;
                case PathIterator.SEG_QUADTO:
                    currentPoint = new Point2D.Float( coords[2], coords[3] );
                    p = currentPoint;
                    break;
                case PathIterator.SEG_CUBICTO:
                    currentPoint = new Point2D.Float( coords[4], coords[5] );
                    p = currentPoint;
                    break;
                case PathIterator.SEG_CLOSE:
                default:
                    // At each close, a subpath piece is emitted as its own ShapeElement with the
                    // source's stroke and paints. When the last run drew no edge, a line to and a
                    // move to the start point are appended first.
                    if( !hasLineElement )
                    {
                        path.lineTo( startX, startY );
                        path.moveTo( startX, startY );
                    }
                    path.closePath();
                    target.add( new ShapeElement( false, source.getPageIndex(), new Point2D.Double(), path,
                                    source.getStroke(), source.getStrokePaint(), source.getFillPaint(),
                                    elementID.getNext() ) );
                    path = null;
                    pathIterator.next();
                    continue;
            }

            // A segment is drawn when its end point or the previous point is an original vertex.
            // Otherwise the pen moves, leaving a gap in the stroke where the clip cut the outline.
            boolean pContained = refVertices.contains( p );

            if( pContained || lastPointContained )
            {
                hasLineElement = true;
                lastPointContained = pContained;

                switch( type )
                {
                    case PathIterator.SEG_MOVETO:
                        startX = coords[0];
                        startY = coords[1];
                        break;
                    case PathIterator.SEG_LINETO:
                        path.lineTo( coords[0], coords[1] );
                        break;
                    case PathIterator.SEG_QUADTO:
                        path.quadTo( coords[0], coords[1], coords[2], coords[3] );
                        break;
                    case PathIterator.SEG_CUBICTO:
                        path.curveTo( coords[0], coords[1], coords[2], coords[3], coords[4], coords[5] );
                        break;
                    case PathIterator.SEG_CLOSE:
                        throw new IllegalStateException( "Inconsistent segment state" );
                }
            }
            else
            {
                // Before any path exists, the point is only remembered as the start for the path
                // that the next drawn segment begins.
                if( path != null )
                {
                    path.moveTo( p.getX(), p.getY() );
                }
                else
                {
                    startX = coords[0];
                    startY = coords[1];
                }
                lastPointContained = false;
                hasLineElement = false;
            }

            pathIterator.next();
        }

        // A final piece that was left open is closed and emitted as well.
        if( path != null )
        {
            path.closePath();
            target.add( new ShapeElement( false, source.getPageIndex(), new Point2D.Double(), path,
                            source.getStroke(), source.getStrokePaint(), source.getFillPaint(), elementID.getNext() ) );
        }
    }

    /**
     * Checks if the delivered element type is opaque, thus no other elements can be seen behind.
     * 
     * @param el the element to check
     * @return true if opaque.
     */
    private static boolean isOpaque( DrawableElement el )
    {
        if( el.getType().isStructuralType() )
        {
            return false;
        }

        switch( el.getType() )
        {
            case Shape:
            {
                Paint paint = el.getFillPaint();
                // A Color fill with alpha under 250 lets elements behind it show through.
                if( paint instanceof Color && ( (Color)paint ).getAlpha() < 250 )
                {
                    return false;
                }

                // A gradient is opaque only when all its color stops have alpha of at least 250.
                if( paint instanceof MultipleGradientPaint )
                {
                    for( Color color : ( (MultipleGradientPaint)paint ).getColors() )
                    {
                        if( color.getAlpha() < 250 )
                        {
                            return false;
                        }
                    }
                    return true;
                }

                // Other fills are decided by the paint's own transparency. A missing fill is never
                // opaque.
                return paint != null && paint.getTransparency() == Transparency.OPAQUE;
            }

            // Images and image parts are treated as opaque regardless of their pixel alpha.
            case Image:
            case ImagePart:
                return true;
        }
        return false;
    }

    /**
     * Iterates over the leaf elements of a structured element list and rebuilds the structure with the elements added
     * during the iteration.
     */
    private static class FlatElementIterator implements Iterator<DrawableElement>, List<DrawableElement>
    {
        /**
         * The rebuilt top-level list that flushStructures returns.
         */
        private List<DrawableElement> outputList;

        /**
         * Iterator over the children of the innermost structure being read. It is also the head of
         * iteratorStack.
         */
        private Iterator<DrawableElement> currentIterator;

        /**
         * The list that addElement writes to, which is either the children of the innermost
         * rebuilt structure or the top-level list.
         */
        private List<DrawableElement> targetList;

        /**
         * Iterators of the open structures, innermost first. The input list's iterator stays at
         * the bottom.
         */
        private LinkedList<Iterator<DrawableElement>> iteratorStack = new LinkedList<>();

        /**
         * Empty copies of the open structures, innermost first. Each one collects the elements
         * added while its source is being read.
         */
        private LinkedList<StructureElement> structureStack = new LinkedList<>();

        public FlatElementIterator( List<DrawableElement> fe )
        {
            outputList = new ArrayList<>( fe.size() / 2 );
            targetList = outputList;
            currentIterator = fe.iterator();
            iteratorStack.add( currentIterator );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean hasNext()
        {
            // Outer iterators are checked too, since the current structure can be used up while
            // enclosing ones still have elements.
            if( currentIterator.hasNext() )
            {
                return true;
            }

            // check the iterators of the enclosing structures
            for( Iterator<DrawableElement> check : iteratorStack )
            {
                if( check.hasNext() )
                {
                    return true;
                }
            }

            return false;
        }

        /**
         * Returns the next leaf element and descends into structure elements.
         * 
         * @return the next non structural element
         */
        public DrawableElement nextElement()
        {
            // Each used-up structure is closed. Its copy goes into the parent target only if
            // something was added to it, so structures that lose all their leaves vanish.
            while( !currentIterator.hasNext() )
            {
                // current iterator has no more elements
                StructureElement poll = structureStack.poll();
                targetList = structureStack.size() > 0 ? structureStack.peek().getChildren() : outputList;
                if( poll.getChildren().size() > 0 )
                {
                    targetList.add( poll );
                }
                iteratorStack.poll();
                currentIterator = iteratorStack.peek();
                if( currentIterator == null )
                {
                    throw new NoSuchElementException();
                }
            }

            DrawableElement next = currentIterator.next();
            // Entering a structure pushes a fresh copy with its own child list and makes that list
            // the target. A structure whose first child is a structure is descended repeatedly
            // until a leaf is reached.
            while( next.getType().isStructuralType() )
            {
                StructureElement rs = (StructureElement)next;
                targetList = new ArrayList<>();
                StructureElement rs2 = new StructureElement( rs.getType(), rs.getBounds(), targetList, rs.getPageIndex(),
                                rs.getElementID() );
                structureStack.push( rs2 );

                currentIterator = rs.getChildren().iterator();
                iteratorStack.push( currentIterator );
                next = currentIterator.next();
            }

            return next;
        }

        /**
         * Has to be called after the last element, because structures still open at the end are
         * only added to their parents here. Inner copies are added first, and empty ones are left
         * out.
         */
        public List<DrawableElement> flushStructures()
        {
            while( !structureStack.isEmpty() )
            {
                StructureElement poll = structureStack.poll();
                targetList = structureStack.size() > 0 ? structureStack.peek().getChildren() : outputList;
                if( poll.getChildren().size() > 0 )
                {
                    targetList.add( poll );
                }
            }
            return outputList;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int size()
        {
            // Of the List methods, only the add and addAll variants and toArray work, which lets
            // the iterator serve as a clip target. The other List methods throw.
            throw new IllegalStateException( "Not implemented" );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isEmpty()
        {
            throw new IllegalStateException( "Not implemented" );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean contains( Object o )
        {
            throw new IllegalStateException( "Not implemented" );
        }

        /**
         * Not supported.
         * 
         * @see java.util.Collection#iterator()
         */
        @Override
        public Iterator<DrawableElement> iterator()
        {
            throw new IllegalStateException( "Not implemented" );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Object[] toArray()
        {
            // Reflects only the top-level list built so far, not the structures that are still
            // open.
            return outputList.toArray();
        }

        /**
         * {@inheritDoc}
         */
        @SuppressWarnings( "unchecked" )
        @Override
        public <T> T[] toArray( T[] a )
        {
            return (T[])outputList.toArray( a );
        }

        /**
         * Adds the element to the current target list.
         * 
         * @param e the element to add
         * @return the result of the target list
         */
        public boolean addElement( DrawableElement e )
        {
            return targetList.add( e );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean remove( Object o )
        {
            throw new IllegalStateException( "Not implemented" );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean containsAll( Collection<?> c )
        {
            throw new IllegalStateException( "Not implemented" );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean addAll( Collection<? extends DrawableElement> c )
        {
            // Appends to the current target, like addElement.
            return targetList.addAll( c );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean addAll( int index, Collection<? extends DrawableElement> c )
        {
            return targetList.addAll( index, c );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean removeAll( Collection<?> c )
        {
            throw new IllegalStateException( "Not implemented" );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean retainAll( Collection<?> c )
        {
            throw new IllegalStateException( "Not implemented" );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void clear()
        {
            throw new IllegalStateException( "Not implemented" );
        }

        public DrawableElement getElement( int index )
        {
            throw new IllegalStateException( "Not implemented" );
        }

        public DrawableElement setElement( int index, DrawableElement element )
        {
            throw new IllegalStateException( "Not implemented" );
        }

        public void insertElement( int index, DrawableElement element )
        {
            // Inserts into the top-level list, not into the current target structure.
            outputList.add( index, element );
        }

        public DrawableElement removeElement( int index )
        {
            throw new IllegalStateException( "Not implemented" );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int indexOf( Object o )
        {
            throw new IllegalStateException( "Not implemented" );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int lastIndexOf( Object o )
        {
            throw new IllegalStateException( "Not implemented" );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public ListIterator<DrawableElement> listIterator()
        {
            throw new IllegalStateException( "Not implemented" );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public ListIterator<DrawableElement> listIterator( int index )
        {
            throw new IllegalStateException( "Not implemented" );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public List<DrawableElement> subList( int fromIndex, int toIndex )
        {
            throw new IllegalStateException( "Not implemented" );
        }

        @Override
        public DrawableElement next()
        {
            return nextElement();
        }

        @Override
        public DrawableElement remove( int index )
        {
            return removeElement( index );
        }

        @Override
        public void add( int index, DrawableElement element )
        {
            insertElement( index, element );
        }

        @Override
        public DrawableElement set( int index, DrawableElement element )
        {
            return setElement( index, element );
        }

        @Override
        public DrawableElement get( int index )
        {
            return getElement( index );
        }

        @Override
        public boolean add( DrawableElement e )
        {
            return addElement( e );
        }
    }
}
