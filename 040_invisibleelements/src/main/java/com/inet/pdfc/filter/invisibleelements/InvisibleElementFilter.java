package com.inet.pdfc.filter.invisibleelements;

import com.inet.cache.PersistenceKey;
import com.inet.cache.image.SerializableImage;
import com.inet.pdfc.generator.continuous.structure.StructureElement;
import com.inet.pdfc.generator.model.text.TextModuleUtils;
import com.inet.pdfc.generator.rendercache.DocumentCache;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.ImageElement;
import com.inet.pdfc.model.PaintComparator;
import com.inet.pdfc.model.ShapeElement;
import com.inet.pdfc.model.TextElement;
import com.inet.pdfc.thread.PdfcSession;
import com.inet.pdfc.util.ElementCluster;
import com.inet.pdfc.util.LocationUtils;
import com.inet.pdfc.util.RattleSort;
import com.inet.pdfc.util.Sample;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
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
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;

/**
 * Filter invisible elements
 */
public class InvisibleElementFilter {

    private static final PaintComparator paintComparator = new PaintComparator(0);
    // an instance of the unit rectangle
    private static final Rectangle2D      unitRectangle  = new Rectangle2D.Double(0, 0, 1, 1);

    /**
     * Filter invisible elements from {@code elements}
     *
     * @param elements The list of elements
     * @param clip     limit to a clip
     * @return The changed list
     */
    public @Nonnull List<@Nonnull DrawableElement> filter( @Nonnull List<@Nonnull DrawableElement> elements, Rectangle clip ) {
        // Elements, and the children lists of structures in the input, are modified in place by
        // the steps below.
        List<DrawableElement> result = new ArrayList<>(elements.size() / 2);
        // Elements are first clipped to their render clips and, when given, to the clip rectangle.
        // No cover area is passed.
        clipElements( elements, null, false, result, clip );
        // Fill-only and stroke-only twins are joined before covering is computed, so each outline
        // counts as one element from here on.
        result = mergeShapes( result );
        result = subtractCovering( result );
        // Overlap merging runs after subtraction, and subtraction ignores pairs that canMerge
        // accepts. Those pairs survive until they are joined here.
        result = mergeOverlapping( result );
        // removeHidden relies on ElementID order to tell below from above.
        result = removeHidden(result);
        return simplifyShapes(result);
    }

    /**
     * simplifies and cleans up shape information
     * 
     * @param result
     * @return simplified shapes
     */
    private List<DrawableElement> simplifyShapes( List<DrawableElement> result ) {
        for (DrawableElement o : result) {
            if (o.getType() != ElementType.Shape)
                continue;
            dropRedundantStroke( (ShapeElement)o );
        }
        return result;
    }

    /**
     * remove stroke information if stroke and fill are equal and effectively not visible because of very
     * small line width
     * 
     * @param shapeElement the shape
     */
    private void dropRedundantStroke( ShapeElement shapeElement ) {
        BasicStroke stroke = shapeElement.getStroke();
        // A stroke thinner than 0.5, undashed and in the fill's own paint, paints only over the
        // fill's edge. Dropping it changes at most half that width at the border.
        if( shapeElement.getFillPaint()!=null 
                        && shapeElement.getStrokePaint() != null
                        && stroke !=null 
                        && stroke.getDashArray() == null
                        && stroke.getLineWidth() < 0.5
                        && paintComparator.isEqual( shapeElement.getFillPaint(), shapeElement.getStrokePaint()) ) {
            shapeElement.setStroke( null );
            shapeElement.setStrokePaint( null );
        }
    }

    /**
     * Remove elements which are drawn without a visible colour (white or transparent) and do not lie above
     * other elements.
     *
     * @param elements The elements
     * @return The updated list
     */
    private @Nonnull List<@Nonnull DrawableElement> removeHidden( @Nonnull List<@Nonnull DrawableElement> elements ) {
        ElementCluster cluster = new ElementCluster(elements, false);
        List<DrawableElement> result = new ArrayList<>(elements.size() / 2);
        Set<DrawableElement> completelyHidden = new HashSet<>(); //elements which were removed
        Map<Shape, Area> areaCache = new IdentityHashMap<>();
        
        L1: for( DrawableElement element : elements ) {
            Disposition disposition = classify( element );
            if (disposition != Disposition.dont) {
                // The inflated bounds let zero-width or zero-height lines still find neighbours.
                List<DrawableElement> near = (List<DrawableElement>)(List)cluster.getElementsInArea( inflateIfEmpty( LocationUtils.getNormedBounds(element) ), false );
                // With no neighbours, a clearFill shape keeps only its outline. Any other white or
                // transparent element is dropped.
                if(near.size() == 0)
                {
                    if( disposition == Disposition.clearFill && element.getType() == ElementType.Shape ) {
                        //element is white and inside nothing -> fill is not needed!
                        ((ShapeElement)element).setFillPaint( null );
                    }else{
                        continue;
                    }
                }
                Area areaBelow = null;
                for( DrawableElement below : near ) {
                    //find overlapping elements
                    if (completelyHidden.contains(below))
                        continue;
                    // Only elements drawn earlier (lower ElementID) can lie below this one.
                    if (element.getElementID().compareTo(below.getElementID()) <= 0) 
                        continue;
                    // White or transparent text is kept only where it lies over earlier elements.
                    // Their area is collected and the text is clipped to it below.
                    if( element.getType() == ElementType.Text ) { //only add area of filled covering element
                        Shape coverSpace;
                        switch( below.getType() ) {
                            case Shape:
                                // An unfilled shape contributes its bounds rectangle, and a filled
                                // one its exact outline.
                                if( below.getFillPaint() == null)
                                    coverSpace = LocationUtils.getNormedBounds(below);
                                else 
                                    coverSpace = ( (ShapeElement)below ).getShape();
                                break;
                            case Image:
                                coverSpace = visibleShape(below);
                                break;
                            default:
                                coverSpace = LocationUtils.getNormedBounds(below);
                        }
                        if( areaBelow == null ) {
                            areaBelow = new Area( coverSpace );
                        } else
                            areaBelow.add( new Area( coverSpace) );
                        continue;
                    }
                    if( element.getType() == ElementType.Shape ) {
                        // near is below, element is above
                        Shape elementShape = ( (ShapeElement)element ).getShape();
                        // A white or transparent shape stays if it shows against an earlier
                        // element. If that element is an unfilled shape, the earlier one must also
                        // show against this shape.
                        if (isVisibleAgainst( elementShape, cachedArea(elementShape, areaCache), below, areaCache ) ) {
                            // element is at least partially visible
                            if( below.getType() == ElementType.Shape && below.getFillPaint() == null ) {
                                Shape nearShape = ( (ShapeElement)below ).getShape();
                                if (!isVisibleAgainst( nearShape, cachedArea(nearShape, areaCache), element, areaCache ))
                                    continue;
                            }
                            result.add( element );
                            continue L1;
                        }
                        continue;
                    }
                    // Other element types are kept as soon as any earlier element is near.
                    result.add( element );
                    continue L1;
                }
                if (areaBelow != null) {
                    // text lying above other elements
                    if( element.getType() == ElementType.Text ) {
                        // clip text to the parts above other elements
                        clipElement( element, areaBelow, result, false,  null );
                    } else {
                        // add elements which have a part which is not hidden
                        result.add( element );
                    }
                }
                else if (disposition == Disposition.clearFill) {
                    // opaque and white - does not hide anything
                    ((ShapeElement)element).setFillPaint( null );
                    result.add( element );
                } else {
                    // Elements dropped here are skipped when later elements look for what lies
                    // below them.
                    completelyHidden.add( element );
                }
            }
            else {
                result.add( element );
            }
        }
        return result;
    }

    private enum Disposition {
        /**
         * don't do anything, element is kept
         */
        dont,
        /**
         * clear fill since it is white element only used to show borders
         */
        clearFill,
        /**
         * element has no influence
         */
        remove
    }

    /**
     * Get the disposition for an element.
     */
    private Disposition classify( DrawableElement element ) {
        if (element.getType().isStructuralType() || element.getType() == ElementType.Annotation)
            return Disposition.dont;

        // Color.WHITE is treated like no paint, as is any Color with alpha 0. Color.WHITE.equals
        // matches only fully opaque white.
        boolean strokeNone = Color.WHITE.equals(element.getStrokePaint()) || element.getStrokePaint() == null || element.getStrokePaint() instanceof Color && ( (Color)element.getStrokePaint() ).getAlpha() == 0;
        boolean fillNone = Color.WHITE.equals( element.getFillPaint() ) || element.getFillPaint() == null || element.getFillPaint() instanceof Color && ( (Color)element.getFillPaint() ).getAlpha() == 0;
        Disposition disposition = Disposition.remove;
        // a shape with a white fill and a visible stroke - only the border is relevant
        if (!strokeNone && fillNone && element.getType() == ElementType.Shape && Color.WHITE.equals( element.getFillPaint() )) {
            strokeNone = true;
            disposition = Disposition.clearFill;
        }

        // ignore elements that are invisible (white or fully transparent) with the exception of image and structure elements
        if( fillNone && strokeNone && !element.getType().isStructuralType() && element.getType() != ElementType.Image )
            return disposition;

        return Disposition.dont;
    }

    /**
     * merges a fill-only shape and a stroke-only shape with the same outline into one shape
     * 
     * @param elements
     * @return updated list
     */
    private @Nonnull List<@Nonnull DrawableElement> mergeShapes(@Nonnull List<@Nonnull DrawableElement> elements) {
        Set<DrawableElement> removed = new HashSet<>();
        //create a structure which contains all elements
        ElementCluster cluster = buildCluster( elements );
        //process all leaf elements
        ElementIterator it = new ElementIterator( elements );
        while( it.hasNext() ) {
            DrawableElement element = it.nextLeaf();
            Rectangle2D bounds = LocationUtils.getNormedBounds(element);
            // Elements without bounds are left out of the result.
            if( bounds==null)
                continue;
            if( element.getType() != ElementType.Shape ) {
                //just move pass through elements to the result
                it.addToTarget( element );
                continue;
            }
            if( removed.contains( element ) )
                continue;
            //find intersecting elements
            List<DrawableElement> near = (List<DrawableElement>)(List)cluster.getElementsInArea( inflateIfEmpty( bounds ), false );
            ShapeElement shapeElement = (ShapeElement)element;
            for( DrawableElement nextElement : near ) {
                if( nextElement == element )
                    continue;
                if( nextElement.getType() != ElementType.Shape )
                    continue;
                if( isComplementaryPair( element, nextElement ) ) {
                    //find style for the merged element
                    ShapeElement nextShape = (ShapeElement)nextElement;
                    // The current element's own paints and stroke win. Only missing ones are taken
                    // from the partner.
                    Paint fillPaint = shapeElement.getFillPaint()==null ?  nextShape.getFillPaint() : shapeElement.getFillPaint();
                    Paint strokePaint = shapeElement.getStrokePaint()==null ?  nextShape.getStrokePaint() : shapeElement.getStrokePaint();
                    BasicStroke stroke = shapeElement.getStroke()==null ?  nextShape.getStroke() : shapeElement.getStroke();
                    //adapt style for current shape
                    shapeElement.setFillPaint( fillPaint );
                    shapeElement.setStrokePaint( strokePaint );
                    shapeElement.setStroke( stroke );
                    //remove next
                    removed.add( nextShape );
                }
            }
            // After merging, fill and stroke may share one paint, so a thin stroke can now be
            // redundant.
            dropRedundantStroke(shapeElement);
            //add the processed element to the result
            it.addToTarget( element );
        }
        //build a new list from the structure
        return it.finish();
    }

    /**
     * Subtract the spaces covered by other elements from every element.
     *
     * @param elements The elements to subtract from
     */
    private @Nonnull List<@Nonnull DrawableElement> subtractCovering( @Nonnull List<@Nonnull DrawableElement> elements ) {
        ElementCluster cluster  = buildCluster( elements );
        Map<Shape, Area> areaCache = new IdentityHashMap<>();
        // maps the combination of a shape and bounds to a result.
        // bounds are mostly the same for nested elements but the relevant shape covering a nested element might be smaller
        Map<Object, Map<Object, Boolean>> twoShapeCache = new IdentityHashMap<>();
        ElementIterator it = new ElementIterator( elements );
        EL: while( it.hasNext() ) {
            DrawableElement element = it.nextLeaf();
            // Annotations pass through untouched, even when other elements cover them.
            if( element.getType() == ElementType.Annotation ) {
            	it.addToTarget( element );
            	continue;
            }
            Rectangle2D bounds = LocationUtils.getNormedBounds(element);
            // Elements without bounds are left out of the result.
            if( bounds==null )
                continue;
            List<DrawableElement> coveringElements = null;
            ElementID elementID = element.getElementID();

            Rectangle2D searchBounds = inflateIfEmpty( bounds );
            for( DrawableElement otherElement : (List<DrawableElement>)(List)cluster.getElementsInArea( searchBounds, false ) ) {
                // we search for fonts in shapes having the same bounds which are later in the element tree
                // the horizontal lines of 'E' can be at the same location like the corresponding fill of the E
                if( otherElement != element && isOpaque( otherElement ) && (  
                                elementID.compareTo(otherElement.getElementID()) 
                                <= 0  ||
                                element.getType() == ElementType.Text
                                    && otherElement.getType() == ElementType.Shape
                                    && paintComparator.isEqual(element.getFillPaint(), otherElement.getFillPaint())
                                         )) { 
                    Rectangle2D otherBounds = LocationUtils.getNormedBounds(otherElement);
                    // The cheap bounds test runs first. The element is dropped only when the other
                    // element's visible shape also holds its whole box.
                    if( otherBounds.contains( searchBounds ) && visibleShape( otherElement ).contains( searchBounds ) ) {
                        //visibleShape is used because fillPaint of image is null
                        continue EL; // completely covered
                    }
                    // Pairs that canMerge accepts are not subtracted, so mergeOverlapping can join
                    // them later.
                    if( LocationUtils.intersects( searchBounds, otherBounds ) && !canMerge( element, otherElement ) ) {
                        if( coveringElements == null )
                            coveringElements = new ArrayList<>();
                        coveringElements.add( otherElement );
                    }
                }
            }
            
            if( coveringElements==null || coveringElements.size() == 0) {
                // continue if nothing to remove
                it.addToTarget( element );
                continue;
            }
            if( element instanceof ShapeElement ) {
                ShapeElement shapeElement = (ShapeElement)element;
                //inline clipping needed?
                if( needsStrokeClip( shapeElement, cachedArea( shapeElement.getShape(), areaCache ) ) ) {
                    // get ALL areas, even those of elements that do not influence this one - the areas get clipped later
                    List<Area> coveringAreas = new ArrayList<>( coveringElements.size() );
                    for( DrawableElement above : coveringElements) {
                        coveringAreas.add( toArea( above, areaCache) );
                    }
                    clipOutline( shapeElement, unionClipped( coveringAreas, searchBounds ), false, it );
                    continue;
                }
            }
            //clip the area which has effect on the current element
            coveringElements = selectCovering( element, coveringElements, areaCache, twoShapeCache );
            // continue if nothing to remove
            if( coveringElements.size() == 0) {
                it.addToTarget( element );
                continue;
            }

            List<Area> coveringAreas = new ArrayList<>( coveringElements.size() );
            Rectangle2D coveringBounds = null;
            for( DrawableElement above : coveringElements ) {
                Area area = toArea( above, areaCache );
                if( area.isEmpty() )
                    continue;
                coveringAreas.add( area );
                coveringBounds = coveringBounds==null ? area.getBounds2D() : coveringBounds.createUnion( area.getBounds2D() );
            }
            
            // The remaining space starts from the element's bounds rectangle, not its exact shape.
            Area clipPath = new Area( bounds );
            // If every covering area lies inside the element's bounds, the element is kept
            // unclipped.
            if( coveringBounds!=null && clipPath.contains( coveringBounds ) ) {
                // the covering elements lie completely inside the current element space
                it.addToTarget( element );
                continue;
            }
            // clipElement then cuts text, shapes or images to what remains after subtraction.
            clipPath.subtract( unionClipped( coveringAreas, bounds ) );
            clipElement( element, clipPath, it, false, null );
        }
        return it.finish();
    }
    /**
     * build a cluster structure from the input
     * 
     * @param elements
     * @return the cluster 
     */
    private ElementCluster buildCluster( @Nonnull List<@Nonnull DrawableElement> elements ) {
        ArrayList<DrawableElement> list = new ArrayList<>();
        // The list is serialized through a temporary Block structure, and the cluster is built
        // from that serialized output.
        new StructureElement( ElementType.Block, new Rectangle2D.Double(), elements, 0, ElementID.DUMMY )
        .serialize( list );
        ElementCluster cluster = new ElementCluster( list, false );
        return cluster;
    }

    /**
     * calculates areas which may influence the visibility of element
     * 
     * @param element
     * @param coveringElements
     * @param areaCache
     * @param twoShapeCache
     * @return the selected elements
     */
    private List<DrawableElement> selectCovering( DrawableElement element, List<DrawableElement> coveringElements, Map<Shape, Area> areaCache, Map<Object, Map<Object, Boolean>> twoShapeCache ) {
        Shape shape = element instanceof ShapeElement ? ((ShapeElement)element).getShape() : LocationUtils.getNormedBounds(element);
        Area area = element instanceof ShapeElement ?  cachedArea( shape, areaCache ) : new Area( shape );
        List<DrawableElement> result = new ArrayList<>();
        List<DrawableElement> next = new ArrayList<>();
        for (DrawableElement above : coveringElements) {
            // Text never hides anything, so it is not used as a covering element.
            if( above.getType() == ElementType.Text )
                continue; //text is not relevant
            if( isVisibleAgainst( shape, area, above, areaCache ) ) {
                //directly relevant
                result.add(above);
            } else {
                next.add(above);
            }
        }
        // If nothing touches the element directly, transitive overlaps are not considered.
        if( result.size() == 0 )
            // no relevant elements found
            return new ArrayList<>();
        if( next.size() == 0 )
            //there are no unprocessed elements left anymore -> we are done
            return result;
        //combine all objects which have direct (clipped) or transitive overlapping with the element
        List<DrawableElement> finished = new ArrayList<>(result);
        List<DrawableElement> added = new ArrayList<>();
        do {
            List<DrawableElement> helper = new ArrayList<>();
            added.clear();
            // Each round tests the remaining candidates only against the elements added in the
            // previous round. The loop ends when a round adds nothing.
            ElementCluster cluster = new ElementCluster( result, false);
            L2: for (DrawableElement above : next) {
                List<DrawableElement> near = (List<DrawableElement>)(List)cluster.getElementsInArea( LocationUtils.getNormedBounds(above), false );
                if( near.size() == 0 ) {
                    helper.add( above );
                    continue;
                }
                for (DrawableElement otherElement : near) {
                    if( overlapsVisibly( above, otherElement, areaCache, twoShapeCache ) ) {
                        added.add(above);
                        continue L2;
                    }
                }
                helper.add( above );
            }
            finished.addAll( added );
            next = helper;
            result = new ArrayList<>( added );
        } while( added.size() > 0 );
        return finished;
    }
    
    private boolean overlapsVisibly( DrawableElement element, DrawableElement otherElement, Map<Shape, Area> areaCache, Map<Object, Map<Object, Boolean>> twoShapeCache ) {
        // the shape serves as cache key for shape elements, the element itself otherwise
        Object shallowKey = element instanceof ShapeElement ? ((ShapeElement)element).getShape() : (Object)element;
        ShapeBoundsKey deepKey = new ShapeBoundsKey( otherElement instanceof ShapeElement ? ((ShapeElement)otherElement).getShape() : otherElement , LocationUtils.getNormedBounds(otherElement) );
        return twoShapeCache.computeIfAbsent( shallowKey, key -> new HashMap<>() )
                        .computeIfAbsent( deepKey, (Object key) -> {
                            Shape shape = element instanceof ShapeElement ? ((ShapeElement)element).getShape() : LocationUtils.getNormedBounds(element);
                            return isVisibleAgainst( shape, element instanceof ShapeElement ?  cachedArea( shape, areaCache ) : new Area( shape ), otherElement, areaCache );
                        });
    }
    
    private record ShapeBoundsKey(Object owner, Rectangle2D bounds)
    {
        @Override
        public boolean equals( Object obj ) {
            if (!(obj instanceof ShapeBoundsKey) )
                return false;
            ShapeBoundsKey other = (ShapeBoundsKey)obj;
            // owner is compared by identity and bounds by value. hashCode uses the same split, so
            // the two stay consistent.
            return other.owner==owner && Objects.equals( other.bounds, bounds);
        }
        
        @Override
        public int hashCode() {
            return 31 * System.identityHashCode(owner) + Objects.hashCode( bounds);
        }
    }
    
    /**
     * Tells if a shape might be visible against other element
     * 
     * @param shape
     * @param area
     * @param element
     * @param areaCache
     * @return {@code true} if the Shape is not totally covered
     */
    private boolean isVisibleAgainst( Shape shape, Area area, DrawableElement element, Map<Shape, Area> areaCache ) {
        Rectangle2D intersection = inflateIfEmpty( LocationUtils.getNormedBounds(element) );
        // This returns false when the element's (inflated) bounds lie completely inside shape, or
        // do not touch it at all.
        if( shape.contains( intersection ) || !shape.intersects( intersection ) ) {
            //NOTE is contains the cheaper check so should be processed before the intersection check
            return false;
        }
        if( element instanceof ShapeElement ) {
            ShapeElement elementShape = (ShapeElement)element;
            Area elementArea = cachedArea( elementShape.getShape(), areaCache) ;
            // Exactly one of the two areas is empty, so one side is an outline without area. That
            // outline is cut against the other side's area. It counts as visible when curves
            // prevent the cut (null), or when some part lies inside the area.
            if (area.isEmpty() != elementArea.isEmpty()) {
                ClipResult clip = area.isEmpty() ? computeClipPaths( shape, elementArea, false ) : computeClipPaths( elementShape.getShape(), area, false );
                // return needed clipping? if not, it does not seem to be visible at all
                return clip==null || clip.isClosed();
            } else if( area.isRectangular() ) {
                //this is the cheaper check compared to the area check
                Rectangle2D areaBounds = area.getBounds2D();
                if (!elementArea.intersects( areaBounds ))
                    return false; //no relevant intersection
                if (elementArea.intersects( areaBounds.getX()+0.001, areaBounds.getY()+0.001, areaBounds.getWidth()-0.002, areaBounds.getHeight()-0.002 ))
                    return true; //there are points not in elementArea
            }
            //exact check on the areas
            Area visible = (Area)elementArea.clone();
            visible.intersect( area );
            return !visible.isEmpty();
        }
        // For non-shape elements, only the bounds test above is applied.
        return true; //shape.intersects( intersection) already checked
    }

    /**
     * Get the area of a shape from the cache, creating it if needed.
     *
     * @param shape     The shape
     * @param areaCache A cache to find the areas of shapes an retrieve them
     * @return The area
     */
    private static @Nonnull Area cachedArea( @Nonnull Shape shape, @Nonnull Map<Shape, Area> areaCache ) {
        // The cache is keyed by Shape identity, so equal but distinct shapes get separate areas.
        // The returned Area is shared, and callers must not modify it.
        return areaCache.computeIfAbsent( shape, Area::new );
    }

    /**
     * get fill area of the ShapeElement
     * <p>
     * If the element is not an opaque shape then its visible shape is used. An empty area is returned if it is not opaque.
     *
     * @param element The element
     * @return The area
     */
    private @Nonnull Area toArea( @Nonnull DrawableElement element, @Nonnull Map<Shape, Area> areaCache ) {
        if( element.getType() == ElementType.Shape && isOpaque( element ) ) {
            return cachedArea( ( (ShapeElement)element ).getShape(), areaCache );
        }
        return new Area( visibleShape( element ) );
    }

    /**
     * Create union of the intersection of bounds and areas
     *
     * @param coveringAreas The areas to process
     * @param bounds        The bounds to clip to
     * @return The non-null resulting area
     */
    private static @Nonnull Area unionClipped( @Nonnull List<Area> coveringAreas, @Nonnull Rectangle2D bounds ) {
        // create intersection area of covering elements and describing rectangle
        List<Area> helper = new ArrayList<>( coveringAreas.size() );
        for( Area area : coveringAreas ) {
            Rectangle2D areaBounds = area.getBounds2D();
            // A clone is stored because the areas are merged in place with add below. The inputs
            // may be cached, shared areas.
            if( bounds.contains( areaBounds ) ) {
                //completely inside the bounds
                helper.add( (Area)area.clone() );
            } else if( bounds.intersects( areaBounds ) ) {
                Area intersection = new Area( bounds );
                intersection.intersect( area );
                if( !intersection.isEmpty() )
                    helper.add( intersection );
            }
        }
        //no area influences the other
        if( helper.isEmpty() )
            return new Area();
        
        // combine the areas together in pairs to half the number of areas
        List<Area> next;
        // The areas are merged pairwise in rounds, for example 5 -> 3 -> 2 -> 1, instead of adding
        // each one to a single growing area.
        while (helper.size() > 1) {
            next = new ArrayList<>((helper.size() + 1) / 2);
            for (int n = 0; n < helper.size(); n += 2) {
                Area a = helper.get( n );
                if (n + 1 < helper.size()) {
                    a.add( helper.get( n + 1 ) );
                }
                next.add(a);
            }
            helper = next;
        }
        return helper.get( 0 );
    }

    /**
     * merge overlapping shapes which can be combined into one shape
     * 
     * @param elements
     * @return updated list
     */
    private @Nonnull List<@Nonnull DrawableElement> mergeOverlapping( @Nonnull List<@Nonnull DrawableElement> elements ) {
        ElementCluster cluster = buildCluster(elements);
        // find pairs of elements that overlap and can technically be merged
        Map<DrawableElement, List<DrawableElement>> mergeCandidates = new LinkedHashMap<>();
        ElementIterator it = new ElementIterator( elements );
        while( it.hasNext() ) {
            DrawableElement element = it.nextLeaf();
            Rectangle2D bounds = LocationUtils.getNormedBounds(element);
            if( bounds == null )
                continue;
            // The search box grows by 0.5 on every side. For example, bounds (10,10,5,5) become
            // (9.5,9.5,6,6), so shapes that merely touch are found too.
            Rectangle2D searchBounds = new Rectangle2D.Double(bounds.getX()-0.5, bounds.getY()-0.5, bounds.getWidth()+1, bounds.getHeight()+1);
            ElementID elementID = element.getElementID();
            for( DrawableElement otherElement : (List<DrawableElement>)(List)cluster.getElementsInArea( searchBounds, false ) ) {
                if( otherElement == element )
                    continue;
                // Only elements at the same ID or later are paired. The pairing is made symmetric
                // below.
                if( elementID.compareTo(otherElement.getElementID()) > 0)
                    continue;//only with elements drawn later
                // Once a later element's bounds hold this element's bounds, the remaining
                // neighbours are not examined.
                if( LocationUtils.getNormedBounds( otherElement ).contains( bounds ) )
                    break; //one element is completely above the other one
                if( canMerge( element, otherElement ) ) {
                    mergeCandidates.computeIfAbsent( element, (DrawableElement e) -> new ArrayList<>() ).add( otherElement );
                    mergeCandidates.computeIfAbsent( otherElement, (DrawableElement e) -> new ArrayList<>() ).add( element );
                }
            }
        }
        // Without candidates, the input list itself is returned unchanged.
        if( mergeCandidates.size() == 0 )
            return elements;

        // merge elements
        // first select elements for currently processed elements
        it = new ElementIterator( elements );
        Set<DrawableElement> removed = new HashSet<>();
        while( it.hasNext() ) {
            DrawableElement element = it.nextLeaf();
            // Each element is visited once, so its entry can be removed as soon as it has been
            // skipped.
            if( removed.contains( element ) ) {
                removed.remove( element );
                continue;
            }
            if( mergeCandidates.containsKey( element ) ) {
                List<Shape> shapes = new ArrayList<>();
                // This collects the whole connected group and removes its entries from
                // mergeCandidates. Later members are then not treated as roots again.
                List<DrawableElement> involvedElements = collectConnected( mergeCandidates, shapes, element );
                // All shapes of the group are straightened together, so shared edges snap to
                // common coordinates before the union is built.
                List<Shape> areas = straighten(shapes.toArray(new Shape[shapes.size()]));
                Area union = null;
                for( Shape area : areas ) {
                    if( union == null )
                        union = new Area( area );
                    else
                        union.add( new Area( area ) );
                }
                if( union != null && !union.isEmpty() ) {
                    Paint fill = element.getFillPaint();
                    BasicStroke stroke = element instanceof ShapeElement ? ((ShapeElement)element).getStroke() : null;
                    Paint strokePaint = element.getStrokePaint();
                    // take style from a leaf element if there are only two element involved
                    if( involvedElements.size()==2 )
                        for( DrawableElement involved : involvedElements ) {
                            if( involved instanceof ShapeElement ) {
                                ShapeElement involvedShape = ((ShapeElement)involved);
                                if( stroke == null )
                                    stroke = involvedShape.getStroke();
                                if( strokePaint == null )
                                    strokePaint = involvedShape.getStrokePaint();
                                if( fill == null )
                                    fill = involved.getFillPaint();
                            }
                        }
                    removed.addAll( involvedElements );
                    // The merged shape takes the root's page, ID and style. The other group
                    // members are dropped through removed.
                    it.addToTarget( new ShapeElement( element.getPageIndex(), null, simplifyPath( union ), stroke, strokePaint, fill, element.getElementID() ) );
                } else {
                    it.addToTarget( element ); //needed because canMerge is more simple in its calculation compared to straighten
                }
                continue;
            }
            it.addToTarget( element );
        }
        return it.finish();
    }

    /**
     * The distance within which points of a shape are snapped together when straightening: at most 0.5 and at most a twentieth of
     * the shape's width or height.
     *
     * @param area The shape
     * @return The spacing
     */
    private static double spacingFor( Shape area ) {
        Rectangle2D bounds = area.getBounds();
        // Example: bounds 4x2 give min(0.5, 0.2, 0.1) = 0.1. getBounds returns enclosing integer
        // bounds, so fractional sizes are rounded up first.
        return Math.min(0.5, Math.min(bounds.getWidth()/10 * 0.5, bounds.getHeight()/10 * 0.5));
    }
    
    /**
     * Collect the points in a path. Actual points, not control points, are recorded.
     *
     * @param path The path
     * @return A list of points
     */
    private static @Nonnull List<@Nonnull Point2D> extractPoints( Shape path ) {
        List<Point2D> points = new ArrayList<>();
        PathIterator iterator = path.getPathIterator( null );
        double[] coords = new double[6];
        while( !iterator.isDone() ) {
            double x, y;
            switch( iterator.currentSegment( coords ) ) {
                case PathIterator.SEG_MOVETO:
                case PathIterator.SEG_LINETO:
                    x = coords[0];
                    y = coords[1];
                    break;
                case PathIterator.SEG_QUADTO:
                    x = coords[2];
                    y = coords[3];
                    break;
                case PathIterator.SEG_CUBICTO:
                    x = coords[4];
                    y = coords[5];
                    break;
                default:
                    iterator.next();
                    continue;
            }
            points.add( new Point2D.Double( x, y ) );
            iterator.next();
        }
        return points;
    }

    /**
     * A translation of a shape or set of shapes with less detail, useful for simplifying intersection calculations. The profile of shapes is
     * maintained to the extent that graphic information does not get lost.
     *
     * @param shapes The shape(s)
     * @return A list of straightened shapes
     */
    private static List<Shape> straighten( Shape... shapes ) {
        double spacingSum = 0;
        List<Point2D> points = new ArrayList<>();
        for( Shape shape : shapes ) {
            spacingSum += spacingFor( shape );
            points.addAll( extractPoints( shape ) );
        }
        // The snapping distance is the average of the per-shape spacings.
        double spacing = spacingSum / shapes.length;

        // get the points, determine the appropriate translation
        Map<Point2D, Point2D> snappedPoints = new HashMap<>();
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for( Point2D point : points ) {
            // The map is keyed by point value, so a point repeated in several shapes snaps to one
            // location.
            snappedPoints.put( point, new Point2D.Double() );
            minX = Math.min( minX, point.getX() );
            minY = Math.min( minY, point.getY() );
            maxX = Math.max( maxX, point.getX() );
            maxY = Math.max( maxY, point.getY() );
        }
        List<Sample> horiz = (List<Sample>)(List)new RattleSort( point -> ((Point2D)point).getX() ).sort( points, spacing );
        for( int i = 0; i < horiz.size(); i++ ) {
            Sample sample = horiz.get( i );
            // The first and last groups snap to the exact minimum and maximum, so the outer extent
            // never shrinks. Inner groups snap to the sample value.
            double x = i == 0 ? minX : i == horiz.size() - 1 ? maxX : sample.doubleValue();
            for( Point2D point : (List<Point2D>)(List)sample.getOccurrences() ) {
                // y is set to 0 for now and is overwritten in the vertical pass below.
                snappedPoints.get( point ).setLocation( x, 0 );
            }
        }
        List<Sample> vert = (List<Sample>)(List)new RattleSort( point -> ((Point2D)point).getY() ).sort( points, spacing );
        for( int i = 0; i < vert.size(); i++ ) {
            Sample sample = vert.get( i );
            double y = i == 0 ? minY : i == vert.size() - 1 ? maxY : sample.doubleValue();
            for( Point2D point : (List<Point2D>)(List)sample.getOccurrences() ) {
                Point2D translated = snappedPoints.get( point );
                translated.setLocation( translated.getX(), y );
            }
        }

        List<Shape> result = new ArrayList<>();
        for( Shape shape : shapes ) {
            result.add( simplifyPath( remapPoints( shape, snappedPoints ) ) );
        }

        return result;
    }

    private static Shape remapPoints( Shape shape, Map<Point2D, Point2D> snapped ) {
        PathIterator iterator = shape.getPathIterator( new AffineTransform() );
        Path2D normalized = new Path2D.Double( iterator.getWindingRule() );
        double[] coords = new double[6];
        boolean open = false;
        while( !iterator.isDone() ) {
            Point2D key;
            int type = iterator.currentSegment( coords );
            switch( type ) {
                case PathIterator.SEG_MOVETO:
                case PathIterator.SEG_LINETO:
                    key = new Point2D.Double( coords[0], coords[1] );
                    break;
                case PathIterator.SEG_QUADTO:
                    key = new Point2D.Double( coords[2], coords[3] );
                    break;
                case PathIterator.SEG_CUBICTO:
                    key = new Point2D.Double( coords[4], coords[5] );
                    break;
                case PathIterator.SEG_CLOSE:
                    // The open flag skips a close with nothing to close and a second close in a
                    // row.
                    if( open ) {
                        normalized.closePath();
                        open = false;
                    }
                    iterator.next();
                    continue;
                default:
                    key = null;
            }

            // Keys are built from the same end points as in extractPoints, so they match by value.
            // Control points are never snapped.
            Point2D point = snapped.getOrDefault( key, key );
            switch( type ) {
                case PathIterator.SEG_MOVETO:
                    normalized.moveTo( point.getX(), point.getY() );
                    break;
                case PathIterator.SEG_LINETO:
                    normalized.lineTo( point.getX(), point.getY() );
                    break;
                case PathIterator.SEG_QUADTO:
                    normalized.quadTo( coords[0], coords[1], point.getX(), point.getY() );
                    break;
                case PathIterator.SEG_CUBICTO:
                    normalized.curveTo( coords[0], coords[1], coords[2], coords[3], point.getX(), point.getY() );
                    break;
                case PathIterator.SEG_CLOSE:
                    throw new IllegalStateException( "Inconsistent segment state" );
            }
            open = true;
            iterator.next();
        }
        // A trailing subpath is always closed, so open polylines come back closed.
        if( open ) {
            normalized.closePath();
        }
        return normalized;
    }

    /**
     * @param shape
     * @return the simplified shape, points very close to a line are removed
     */
    private static Shape simplifyPath( Shape shape ) {
        PathIterator pathIterator = shape.getPathIterator( new AffineTransform() );
        Path2D path = new Path2D.Double(pathIterator.getWindingRule());
        double[] coords = new double[6];
        Point2D start = null;
        Point2D lastLine = null;
        while( !pathIterator.isDone() ) {
            int type = pathIterator.currentSegment( coords );
            Point2D point = null;
            switch( type ) {
                case PathIterator.SEG_MOVETO:
                case PathIterator.SEG_LINETO:
                    point = new Point2D.Double( coords[0], coords[1] );
                    break;
                case PathIterator.SEG_QUADTO:
                    point = new Point2D.Double( coords[2], coords[3] );
                    break;
                case PathIterator.SEG_CUBICTO:
                    point = new Point2D.Double( coords[4], coords[5] );
                    break;
                case PathIterator.SEG_CLOSE:
                    break;
                default:
                    point = new Point2D.Double( coords[0], coords[1] );
            }

            // A pending line end is flushed before any segment other than a line, unless it
            // coincides with the start point.
            if (type != PathIterator.SEG_LINETO && lastLine != null) {
                if( ! lastLine.equals( start ))
                    path.lineTo( lastLine.getX(), lastLine.getY() );
                lastLine = null;
            }
            switch( type ) {

                case PathIterator.SEG_MOVETO:
                    start = point;
                    path.moveTo( point.getX(), point.getY() );
                    break;
                case PathIterator.SEG_LINETO:
                    if (lastLine == null || lastLine.equals( start )) {
                        lastLine = point;
                    } else {
                        // The middle point is dropped when the next point lies within 0.1 (squared
                        // distance 0.01) of the line from start through it. For example, start
                        // (0,0), middle (10,0) and next (20,0.05) give 0.0025, so (10,0) is
                        // dropped.
                        if (Line2D.ptLineDistSq( start.getX(), start.getY(), lastLine.getX(), lastLine.getY(), point.getX(), point.getY() ) > 0.01) {
                            path.lineTo( lastLine.getX(), lastLine.getY() );
                            start = lastLine;
                        }
                        lastLine = point;
                    }
                    break;
                case PathIterator.SEG_QUADTO:
                    start = point;
                    path.quadTo( coords[0], coords[1], point.getX(), point.getY() );
                    break;
                case PathIterator.SEG_CUBICTO:
                    start = point;
                    path.curveTo( coords[0], coords[1], coords[2], coords[3], point.getX(), point.getY() );
                    break;
                case PathIterator.SEG_CLOSE:
                    path.closePath();
                    break;
            }
            pathIterator.next();
        }
        // Path2D.closePath adds nothing when the path already ends with a close.
        path.closePath();
        return path;
    }

    /**
     * Collect elements connected in a chain/tree structure
     *
     * @param elements        A map containing mappings from elements to a list of connected elements
     * @param path            A list to add the shapes of the found elements to
     * @param originalElement The root element
     * @return The elements that were found
     */
    private List<DrawableElement> collectConnected( Map<DrawableElement, List<DrawableElement>> elements, List<Shape> path, DrawableElement originalElement ) {
        List<DrawableElement> foundElements = new ArrayList<>();
        // Only Shape elements pass canMerge, so every key in the map is a ShapeElement.
        path.add( ((ShapeElement)originalElement).getShape() );
        foundElements.add( originalElement );
        List<DrawableElement> rectangles = elements.remove( originalElement );
        Set<DrawableElement> rectSet = new HashSet<>();
        rectSet.add( originalElement );
        rectSet.addAll( rectangles );
        List<DrawableElement> finishedRectangles;

        do {
            // collect the connected elements which were not found before
            finishedRectangles = new ArrayList<>();
            for( DrawableElement rect : rectangles ) {
                if (elements.containsKey(rect)) {
                    // Neighbours without a fill add no outline to the union, but they are still
                    // returned and so removed.
                    if( rect.getFillPaint() != null )
                        path.add( ((ShapeElement)rect).getShape() );
                    foundElements.add( rect );
                    for( DrawableElement found : elements.remove( rect ) ) {
                        if( !rectSet.contains( found ) ) {
                            rectSet.add( found );
                            finishedRectangles.add( found );
                        }
                    }
                }
            }
            rectangles = finishedRectangles;
        } while( finishedRectangles.size() > 0 );

        return foundElements;
    }

    /**
     * Check if two shapes can be safely merged into one element -- that is, they have the same colour and their union is a single polygon
     */
    private boolean canMerge( DrawableElement element1, DrawableElement element2 ) {
        if( element1.getType() != ElementType.Shape || element2.getType() != ElementType.Shape )
            return false;
        ShapeElement shape1 = (ShapeElement)element1;
        // The flag is true unless the shape is fill-only, that is, unless it has a fill and lacks
        // a stroke or stroke paint.
        boolean options1 = !(shape1.getFillPaint() != null && (shape1.getStroke() == null || shape1.getStrokePaint() == null));
        ShapeElement shape2 = (ShapeElement)element2;
        boolean options2 = !(shape2.getFillPaint() != null && (shape2.getStroke() == null || shape2.getStrokePaint() == null));
        if( options1 && options2 )
            return false;

        // A fill-only shape with a stroke-only partner merges when the fill and stroke paints
        // match and the vertices line up.
        if( options1 != options2 ) {
            ShapeElement fillShape = options2 ? shape1 : shape2;
            ShapeElement lineShape = options2 ? shape2 : shape1;
            if( !paintComparator.isEqual( fillShape.getFillPaint(), lineShape.getStrokePaint() ) )
                return false;

            return samePoints( extractPoints( fillShape.getShape() ), extractPoints( lineShape.getShape() ) );
        }

        // both elements are fill-only - let's see if colours are equal and they line up
        if( !paintComparator.isEqual( shape1.getFillPaint(), shape2.getFillPaint() ) )
            return false;

        // We know the two shapes at least have the same colour. Get the straightened shapes.
        if( hasSlantedCurve( shape1.getShape() ) || hasSlantedCurve( shape2.getShape() ) )
            return false;
        List<Shape> straightened = straighten( shape1.getShape(), shape2.getShape() );
        Shape straight1 = simplifyPath( straightened.get(0) ), straight2 = simplifyPath( straightened.get(1) );

        // both shapes need to be simple flat figures; their union must be a single polygon
        if( hasNonHorizontal( straight1 ) || hasNonHorizontal( straight2 ) ) {
            return false;
        }
        Area area1 = new Area(straight1);
        Area area2 = new Area(straight2);
        // isSingular on the union means one closed outline: the two shapes touch and leave no
        // hole.
        if( !area1.isPolygonal() || !area2.isPolygonal() )
            return false;
        area1.add( area2 );
        return area1.isSingular();
    }

    /**
     * check for curves in vertical direction
     * 
     * @param shape
     * @return true if a cubic segment has control points at different heights
     */
    private static boolean hasSlantedCurve( Shape shape ) {
        PathIterator pathIterator = shape.getPathIterator( null );
        double[] coords = new double[6];
        while( !pathIterator.isDone() ) {
            switch( pathIterator.currentSegment( coords ) ) {
                case PathIterator.SEG_CUBICTO:
                    // Only the y values of the two cubic control points are compared. Quadratic
                    // segments pass.
                    if( coords[1] != coords[3] )
                        return true;
                    break;
                default:
                    break;
            }
            pathIterator.next();
        }
        return false;
    }

    /**
     * does the shape contain non-horizontal curves
     * 
     * @param shape
     * @return contains non-horizontal curve segments
     */
    private static boolean hasNonHorizontal( Shape shape ) {
        PathIterator pathIterator = shape.getPathIterator( null );
        double[] coords = new double[6];
        double start = 0;
        double previous = 0;
        while( !pathIterator.isDone() ) {
            switch( pathIterator.currentSegment( coords ) ) {
                case PathIterator.SEG_QUADTO:
                    // Curves are accepted only when all their points stay at the y of the previous
                    // point. Lines of any slope pass.
                    if( coords[1] != previous || coords[3] != previous )
                        return true;
                    break;
                case PathIterator.SEG_CUBICTO:
                    if( coords[1] != previous || coords[3] != previous || coords[5] != previous )
                        return true;
                    break;
                case PathIterator.SEG_CLOSE:
                    // A close returns the current point to the subpath start.
                    previous = start;
                    break;
                case PathIterator.SEG_MOVETO:
                    start = coords[1];
                    previous = start;
                    break;
                case PathIterator.SEG_LINETO:
                    previous = coords[1];
                    break;
            }
            pathIterator.next();
        }
        return false;
    }

    /**
     * Check if two shapes are complementary -- one has only a fill and the other has not -- and if their vertices and
     * colours match up.
     */
    private boolean isComplementaryPair( DrawableElement element1, DrawableElement element2 ) {
        if( element1.getType() != ElementType.Shape || element2.getType() != ElementType.Shape )
            return false;
        ShapeElement shape1 = (ShapeElement)element1;
        boolean options1 = !(shape1.getFillPaint() != null && (shape1.getStroke() == null || shape1.getStrokePaint() == null));
        ShapeElement shape2 = (ShapeElement)element2;
        boolean options2 = !(shape2.getFillPaint() != null && (shape2.getStroke() == null || shape2.getStrokePaint() == null));
        if( options1 == options2 )
            return false;

        ShapeElement fillShape = options2 ? shape1 : shape2;
        ShapeElement lineShape = options2 ? shape2 : shape1;

        if( !paintComparator.isEqual( fillShape.getFillPaint(), lineShape.getStrokePaint() ) )
            return false;

        return samePoints( extractPoints( fillShape.getShape() ), extractPoints( lineShape.getShape() ) );
    }

    /**
     * Check if two lists of points match up, that is whether they have the same length and every sequential pair lies within a certain distance
     * of each other
     *
     * @param chain1 The first list of points
     * @param chain2 The second list of points
     * @return True if both chains are the same length and all points lie within 0.5 of each other
     */
    private boolean samePoints( List<Point2D> chain1, List<Point2D> chain2 ) {
        if( chain1.size() != chain2.size() )
            return false;
        for( int k = 0; k < chain1.size(); k++ ) {
            // Points are compared by index, so both outlines must list their vertices in the same
            // order. For example, (0,0) and (0.3,0.4) differ by 0.5 and still match.
            if( chain1.get( k ).distance( chain2.get( k ) ) > 0.5 )
                return false;
        }
        return true;
    }

    /**
     * Check if an element is opaque
     *
     * @param element The element to check
     * @return True if the element's area covers what lies below it
     */
    private boolean isOpaque( DrawableElement element ) {
        if( element.getType() == ElementType.Text )
            return false;
        if( element.getType() == ElementType.Shape ) {
            Paint paint = element.getFillPaint();
            // Alpha 253 and above counts as opaque, 252 does not. Other paints count as opaque
            // only if they report Transparency.OPAQUE.
            return paint instanceof Color ? ( (Color)paint ).getAlpha() >= 253 : paint != null && paint.getTransparency() == Transparency.OPAQUE;
        }
        // other elements are assumed opaque
        return true;
    }

    /**
     * Get the visible area of an element. For elements which are not opaque, this is an empty shape.
     *
     * @param element The element to check
     * @return An opaque shape -- usually the same as {@link ShapeElement#getShape()}
     */
    private Shape visibleShape( DrawableElement element ) {
        if( !isOpaque( element ) )
            return new Rectangle2D.Double();
        switch( element.getType() ) {
            case Shape:
                return ( (ShapeElement)element ).getShape();
            case Image:
                // The render transform maps the unit square onto the image's parallelogram on the
                // page.
                return ( (ImageElement)element ).getRenderTransform().createTransformedShape( unitRectangle );
            default:
                return LocationUtils.getNormedBounds( element );
        }
    }

    /**
     * Clip elements to the cover area and, unless contour is set, to their render clips.
     *
     * @param elements    A list of elements to check
     * @param coverArea   The area to clip to, may be null
     * @param contour     Whether to clip the outline of stroked shapes and ignore render clips
     * @param unclipped   List to which the resulting elements are added
     * @param clip        Only elements intersecting this rectangle are processed, may be null
     *
     * @return The cover area
     */
    private static Shape clipElements( List<DrawableElement> elements, Area coverArea, boolean contour, List<DrawableElement> unclipped, Rectangle clip ) {
        Rectangle2D coverBounds = coverArea != null ? coverArea.getBounds2D() : null;
        Shape coverClip = null;
        Area clipArea = coverArea;
        for( DrawableElement element : elements ) {
            Rectangle2D bounds = LocationUtils.getNormedBounds(element);
            if( bounds == null )
                continue;
            // inflate empty bounds of lines and points so they can still intersect
            Rectangle2D originalBounds  = inflateIfEmpty( bounds );

            if( clip!=null && !LocationUtils.intersects( clip, originalBounds ) ) {
                continue;
            }
            
            if (!contour) {
                // clipping area is always the fitting part of the render clip
                Shape elementClip = element.getRenderClip();
                // The render clip is compared by reference. Consecutive elements sharing a clip
                // object reuse the intersection computed before.
                if( elementClip != coverClip ) { //clip normally just reference to one object
                    if( elementClip != null ) {
                        clipArea = new Area(elementClip);
                        if (coverArea != null)
                            clipArea.intersect( coverArea );
                    } else
                        clipArea = coverArea;
                    coverBounds = clipArea != null ? clipArea.getBounds2D() : null;
                    coverClip = elementClip;
                }
            }
            if (coverBounds != null && !LocationUtils.intersects( originalBounds, coverBounds ))
                continue; //no relevant intersection
            clipElement( element, clipArea, unclipped, contour, clip);
        }
        // The cover area is returned as the same instance that was passed in.
        return coverArea; //always a reference -> must not be modified by calling method
    }


    /**
     * clip a single element
     * @param element
     * @param coverArea
     * @param unclipped
     * @param contour
     * @param clip
     */
    private static void clipElement( DrawableElement element, Area coverArea, List<DrawableElement> unclipped, boolean contour, Rectangle clip ) {
        if (element.getType().isStructuralType() ) {
            StructureElement structure = (StructureElement)element;
            // The structure's children are rebuilt in place from a copy. A structure left without
            // children is dropped.
            ArrayList<DrawableElement> originalChildren = new ArrayList<>( structure.getChildren() );
            structure.getChildren().clear();
            clipElements( originalChildren, coverArea, contour, structure.getChildren(), clip );
            //add only not empty structures
            if( structure.getChildren().size() > 0 )
                unclipped.add( structure );
            return;
        }
        // Shapes that draw nothing are dropped even when there is no cover area.
        if( element instanceof ShapeElement && isEmptyShape((ShapeElement)element))
            return;
        if (coverArea == null) {
            // nothing to clip with
            unclipped.add( element );
            return;
        }
        switch( element.getType() ) {
            case Shape:
                // get all shape elements overlapping with the clip
                ShapeElement shape = (ShapeElement)element;
                if( shape.getFillPaint() != null || shape.getStrokePaint() != null )
                    clipShape( coverArea, shape, unclipped );
                break;
            case Image:
                DrawableElement drawableElement = clipImage( coverArea, (ImageElement)element );
                if (drawableElement != null) {
                    unclipped.add(drawableElement);
                }
                break;
            case Text:
                TextElement textElement = (TextElement)element;
                if( textElement.getFillPaint() != null || textElement.getStrokePaint() != null )
                    unclipped.addAll( TextModuleUtils.clipText( textElement, coverArea, null ) );
                break;
            default:
                unclipped.add( element );
                break;
        }
    }
    /**
     * detect shapes which draw nothing: no fill and no stroke, or an empty area without a stroke
     * 
     * @param shapeElement
     */
    private static boolean isEmptyShape( ShapeElement shapeElement ) {
        if( shapeElement.getFillPaint() == null && shapeElement.getStrokePaint() == null ) {
            return true;
        }
        if( shapeElement.getStrokePaint() == null || shapeElement.getStroke() == null ) {
            Rectangle2D bounds = shapeElement.getBounds();
            // Without a drawn stroke, a zero-width or zero-height shape paints no area.
            if( bounds!=null && (bounds.getWidth()<=0 || bounds.getHeight()<=0) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Perform clipping of an image
     *
     * @param coverArea  The covering area
     * @param imageElement The image element to clip
     * @return The image element, a clipped image, or null if the image lies outside the area
     */
    private static DrawableElement clipImage( Area coverArea, ImageElement imageElement ) {
        Rectangle2D.Double elementBox = new Rectangle2D.Double( imageElement.getX(), imageElement.getY(), imageElement.getWidth(), imageElement.getHeight() );
        Area outer = new Area( elementBox );
        outer.subtract( coverArea );
        if( outer.isEmpty() )
            // completely inside the area - nothing to clip
            return imageElement;
        Area inner = new Area( elementBox );
        inner.intersect( coverArea );
        // An image that does not meet the cover area at all is dropped (null).
        if( inner.isEmpty() )
            return null;
        // Only rectangular intersections are cropped. A non-rectangular cover keeps the image
        // whole.
        if( !inner.isRectangular() )
            return imageElement;
        Rectangle2D visibleBounds = inner.getBounds2D();
        return cropImage( imageElement, visibleBounds );
    }

    /**
     * Crop an image to the specified bounds. This modifies the rendering matrix and creates a new backing image.
     *
     * @param oldElement The element to clip
     * @param clipBounds The clip bounds in normalized coordinates
     * @return A new element with a clipped backing image
     */
    private static ImageElement cropImage( ImageElement oldElement, Rectangle2D clipBounds ) {
        PersistenceKey key = oldElement.getCacheKey();
        // Without a cache key there is no backing image to cut, so the element is kept whole.
        if( key == null )
            return oldElement;
        // The document cache is reached through the thread's session, so image clipping needs a
        // PdfcSession on the calling thread.
        if (!PdfcSession.hasSession())
            throw new IllegalStateException( "A PdfcSession is required in the current thread to process image clipping" );
        DocumentCache cache = PdfcSession.getSession().getDocumentCache();
        SerializableImage serializableImage = null;
        Dimension imageSize = oldElement.getDataSize();
        if( imageSize == null ) {
            serializableImage = cache.getImage( key );
            if( serializableImage == null || serializableImage.getImage() == null )
                return oldElement;
            imageSize = new Dimension( serializableImage.getWidth(), serializableImage.getHeight() );
        }
        // convert the clip shape to image space
        try {
            // The render transform maps the unit square onto the image's place on the page. Its
            // inverse brings the page clip into the unit square.
            AffineTransform inverse = oldElement.getRenderTransform().createInverse();
            Shape inversePath = inverse.createTransformedShape( clipBounds );
            // scale out to pixel space for this image
            inverse = new AffineTransform();
            // Example: a 200x100 pixel image clipped to the unit-space range x 0.5..1 gives pixels
            // x 100..200, width 100.
            inverse.scale( imageSize.width, imageSize.height );
            Shape pixelPath = inverse.createTransformedShape( inversePath );
            // find the element's bounds, now in image space, and shrink to the nearest pixels
            Rectangle imageBounds = new Rectangle( imageSize );
            Rectangle2D pathBounds = LocationUtils.getNormedBounds(pixelPath.getBounds2D());
            // Rectangle2D.getBounds returns the smallest integer rectangle that encloses the
            // fractional bounds, so partly covered pixels are kept.
            Rectangle intPixelBounds = pathBounds.getBounds();
            // The pixel rectangle is cut back to the image's pixel grid before the sub-image is
            // taken.
            if (!imageBounds.contains( intPixelBounds )) {
                intPixelBounds = intPixelBounds.intersection( imageBounds );
            }

            if (intPixelBounds.isEmpty())
                return null;

            PersistenceKey newKey = createClipKey( key, intPixelBounds );
            // The crop key depends only on the source key and the pixel rectangle. A repeated crop
            // of the same region reuses the stored image instead of cutting it again.
            if( !cache.hasKey( newKey ) ) {
                if( serializableImage == null ) {
                    serializableImage = cache.getImage( key );
                    if( serializableImage == null || serializableImage.getImage() == null )
                        return oldElement;
                }
                SerializableImage backingImage = new SerializableImage( serializableImage.getSubimage( intPixelBounds.x, intPixelBounds.y, intPixelBounds.width, intPixelBounds.height ), null );
                backingImage.setPersistenceKey( newKey );
                // The key returned by the cache is the one used from here on.
                newKey = cache.putImage( backingImage );
            }
            // build a new transform
            AffineTransform newTransform = new AffineTransform();
            // The new transform maps the unit square onto clipBounds, the same way the old
            // transform did for the whole image.
            newTransform.translate( clipBounds.getX(), clipBounds.getY() );
            newTransform.scale( clipBounds.getWidth(), clipBounds.getHeight() );

            return new ImageElement( intPixelBounds.getSize(), newKey, newTransform, oldElement.getRenderClip(), oldElement.getPageIndex(), oldElement.isType3Glyph(), oldElement.getElementID() );
        } catch( NoninvertibleTransformException e ) {
            throw new IllegalStateException( e );
        }
    }

    /**
     * Create a persistence key for a clipped image
     *
     * @param original The original key
     * @param clip     The clip area to use in image space
     * @return A new key
     */
    private static @Nonnull PersistenceKey createClipKey( @Nonnull PersistenceKey original, @Nonnull Rectangle clip ) {
        // Example: key "img7" with clip (10,20,30,40) gives "img7_c10_20_30_40".
        String string = original.keyValue() + "_c" + clip.x + "_" + clip.y + "_" + clip.width + "_" + clip.height;
        if( string.length() > 150 )
            string = "clip" + UUID.nameUUIDFromBytes( string.getBytes(StandardCharsets.UTF_8) ).toString().replace( "-", "" );
        return PersistenceKey.create( string, original.getRuntimeData() );
    }


    /**
     * Perform clipping of a shape
     *
     * @param coverArea          The array to clip with
     * @param element      The element to clip
     * @param unclippedElements The list of elements
     */
    private static void clipShape( Area coverArea, ShapeElement element, List<DrawableElement> unclippedElements ) {
        // This is the cheap accept: a rectangular cover that holds the (inflated) bounds keeps the
        // element unchanged, without building an Area.
        if (coverArea.isRectangular() && coverArea.getBounds2D().contains( inflateIfEmpty( element.getBounds() ) )) {
            unclippedElements.add( element );
            return;
        }
        Area shapeArea = new Area( element.getShape() );
        if( needsStrokeClip( element, shapeArea ) ) {
            // stroked outline: clip the path itself
            clipOutline( element, coverArea, true, unclippedElements );
            return;
        }
        if( shapeArea.isEmpty() )
            // no area - don't bother
            return;
        Rectangle2D shapeBounds = shapeArea.getBounds2D();
        if( coverArea.contains( shapeBounds ) ) {
            unclippedElements.add( element );
            return; // if the bounds are completely inside the clip, no point in figuring out the areas
        }
        if( !coverArea.intersects( shapeBounds ) ) {
            // Only the bounds are tested here. A shape whose bounds miss the cover is dropped.
            return; //if the bounds are completely outside the clip, the area probably is as well
        }

        // check if the current shape is completely inside the clip
        Area clipped = (Area)shapeArea.clone();
        clipped.subtract( coverArea );
        if( clipped.isEmpty() ) {
            unclippedElements.add( element );
            return; // if the area completely contained within the clip, it is still viable
        }

        // check again non inside
        clipped = (Area)shapeArea.clone();
        clipped.intersect( coverArea );
        if( clipped.isEmpty() ) {
            return;
        }

        // test singularity of shape
        shapeArea = clipped;
        // An unstroked clipped area with a single outline replaces the element's shape. A
        // rectangular result is stored as its bounds rectangle.
        if( shapeArea.isSingular() && (  element.getStrokePaint()==null || element.getStroke() == null ) ) {
            if( shapeArea.isRectangular() ) {
                element.setShape( shapeArea.getBounds2D() );
            } else {
                element.setShape( shapeArea );
            }
            unclippedElements.add( element );
            return;

        }
        
        if( element.getStrokePaint() != null && element.getStroke() != null ) {
           // the clipped shape is not singular and stroked: reconstruct paths out of the clipped area.
           // Segments are collected as long as they touch a point of the original shape.
            Set<Point2D> originalPoints = new HashSet<>();
            // The vertices of the unclipped outline decide which edges of the clipped area are
            // kept. Edges created by the cut do not end on such a vertex.
            for( Point2D point : extractPoints( element.getShape() ) ) {
                originalPoints.add( toPoint( point.getX(), point.getY() ) );
            }

            PathIterator pathIterator = shapeArea.getPathIterator( null );
            Path2D path = null;
            float x1 = 0, y1 = 0;
            boolean collecting = false, collected = false;
            // Every emitted piece gets the next descendant ID of the clipped element.
            ElementID id = element.getElementID().getDescendant();
            while( !pathIterator.isDone() ) {
                float[] coords = new float[6];
                int type = pathIterator.currentSegment( coords );
                // A path is created lazily at the last remembered move point, as soon as a drawing
                // segment appears.
                if (type != PathIterator.SEG_MOVETO && path == null) {
                    path = new Path2D.Double(pathIterator.getWindingRule());
                    path.moveTo( x1, y1 );
                }
                Point2D point;
                switch( type ) {
                    case PathIterator.SEG_MOVETO:
                    case PathIterator.SEG_LINETO:
                        point = toPoint( coords[0], coords[1] );
                        break;
                    case PathIterator.SEG_QUADTO:
                        point = toPoint( coords[2], coords[3] );
                        break;
                    case PathIterator.SEG_CUBICTO:
                        point = toPoint( coords[4], coords[5] );
                        break;
                    default:
                        if (!collected) {
                            // make sure more lines aren't added to the previous line
                            path.lineTo( x1, y1 );
                            path.moveTo( x1, y1 );
                        }
                        path.closePath();
                        id = id.getNext();
                        addPath( element, path, id, unclippedElements );
                        pathIterator.next();
                        path = null;
                        continue;
                }
                // A segment is kept when it ends on an original vertex, or when the previous kept
                // segment did (collecting). So one segment leaving an original vertex is still
                // kept.
                boolean original = originalPoints.contains( point );
                if (!original && !collecting) {
                    // skip the segment
                    if (path != null) {
                        path.moveTo( point.getX(), point.getY() );
                    } else {
                        x1 = coords[0];
                        y1 = coords[1];
                    }
                    pathIterator.next();
                    collected = false;
                    continue;
                }
                collected = true;
                collecting = original;
                switch( type ) {
                    case PathIterator.SEG_MOVETO:
                        x1 = coords[0];
                        y1 = coords[1];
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
                pathIterator.next();
            }
            if( path != null ) {
                path.closePath();
                addPath( element, path, id.getNext(), unclippedElements );
            }
        } else {
            addAreaPaths( element, shapeArea, unclippedElements );
        }
    }

    /**
     * Decompose a shape area into a set of paths.
     *
     * @param element The element the original paths belong to
     * @param area    The area to find paths for
     * @param result  The list in which to place the new paths
     */
    private static void addAreaPaths( ShapeElement element, Area area, List<DrawableElement> result ) {
        List<Path2D> paths = new ArrayList<>();
        // break down the area into separate paths
        PathIterator iterator = area.getPathIterator( null );
        double[] coords = new double[6];
        Path2D next = null;

        while( !iterator.isDone() ) {
            switch( iterator.currentSegment( coords ) ) {
                case PathIterator.SEG_MOVETO:
                    next = new Path2D.Double(iterator.getWindingRule());
                    paths.add( next );
                    next.moveTo( coords[0], coords[1] );
                    break;
                case PathIterator.SEG_LINETO:
                    next.lineTo( coords[0], coords[1] );
                    break;
                case PathIterator.SEG_QUADTO:
                    next.quadTo( coords[0], coords[1], coords[2], coords[3] );
                    break;
                case PathIterator.SEG_CUBICTO:
                    next.curveTo( coords[0], coords[1], coords[2], coords[3], coords[4], coords[5] );
                    break;
                default:
                    next.closePath();
            }
            iterator.next();
        }

        // find the path with the largest area; its winding order marks the islands
        double[] areas = new double[paths.size()];
        // A non-empty area is expected. With no subpaths, areas[normalIndex] would index an empty
        // array.
        int normalIndex = 0;
        for( int k = 0; k < areas.length; k++ ) {
            areas[k] = signedArea( paths.get( k ) );
            if( Math.abs( areas[k] ) > Math.abs( areas[normalIndex] ) )
                normalIndex = k;
        }
        // The largest path by absolute area sets the outer orientation. Paths with the opposite
        // sign are holes, and zero-area paths count as islands.
        boolean normalPolarity = areas[normalIndex] >= 0;

        // sort into holes and islands
        List<Integer> islands = new ArrayList<>();
        List<Path2D> holes = new ArrayList<>();
        for( int k = 0; k < areas.length; k++ ) {
            if( areas[k] == 0 || areas[k] > 0 == normalPolarity ) {
                // it's an island
                islands.add( k );
            } else {
                // it's a hole
                holes.add( paths.get( k ) );
            }
        }

        // add the island shapes to the hole paths
        for( Path2D hole : holes ) {
            Rectangle2D bounds = hole.getBounds2D();
            List<Integer> possible = new ArrayList<>();
            for (Integer island : islands) {
                Path2D path = paths.get(island);
                if (path.getBounds2D().intersects( bounds )) {
                    possible.add( island );
                }
            }
            // The candidates are tried smallest first. Every candidate except the last must fully
            // contain the hole. The last one is taken without a test. A hole whose bounds meet no
            // island is not added anywhere.
            possible.sort( Comparator.comparingDouble( island -> Math.abs( areas[island] ) ) ); // smallest island first -- otherwise a larger island may clip prematurely

            // Find a matching island for this hole. The correct island is the first one that completely contains the hole, which is not
            // necessarily the one with the matching path index among islands.
            for( int n = 0; n < possible.size(); n++ ) {
                Path2D island = paths.get( possible.get( n ) );
                if( n < possible.size() - 1 ) {
                    Area original = new Area( hole );
                    original.subtract( new Area( island ) );
                    if( !original.isEmpty() ) {
                        continue;
                    }
                }
                // connect=false keeps the hole as its own subpath inside the island's path.
                island.append( hole, false );
                break;
            }
        }

        // draw the islands as new elements
        ElementID nextID = element.getElementID().getDescendant();
        for( Integer island : islands ) {
            nextID = nextID.getNext();
            addPath( element, paths.get( island ), nextID, result );
        }
    }

    /**
     * Determine the signed area of a shape. This assumes that the shape is either a simple shape or a couple of closed polygons with no
     * crossover points.
     *
     * @param shape The shape to determine the area for
     * @return The signed area. The sign indicates the winding order.
     */
    private static double signedArea( Path2D shape ) {
        // This is the shoelace sum, with the exact area terms for quadratic and cubic Bézier
        // segments. For moveTo(0,0), lineTo(1,0), lineTo(1,1), lineTo(0,1), close, the cross terms
        // are 0+1+1+0 = 2, so the result is 1.
        double area = 0, start[] = new double[6], startX = 0, startY = 0, x = 0, y = 0;
        PathIterator iterator = shape.getPathIterator( null );

        while( !iterator.isDone() ) {
            switch( iterator.currentSegment( start ) ) {
                case PathIterator.SEG_MOVETO:
                    startX = x = start[0];
                    startY = y = start[1];
                    break;
                case PathIterator.SEG_LINETO:
                    area += cross( x, y, start[0], start[1] );
                    x = start[0];
                    y = start[1];
                    break;
                case PathIterator.SEG_QUADTO:
                    area += (2 * cross( x, y, start[0], start[1] ) + cross( x, y, start[2], start[3] ) + 2 * cross( start[0], start[1], start[2], start[3] )) / 3.0;
                    x = start[2];
                    y = start[3];
                    break;
                case PathIterator.SEG_CUBICTO:
                    area += (6 * cross( x, y, start[0], start[1] ) + 3 * cross( x, y, start[2], start[3] ) + cross( x, y, start[4], start[5] ) + 3 * cross( start[0], start[1], start[2], start[3] ) + 3 * cross( start[0], start[1], start[4], start[5] ) + 6 * cross( start[2], start[3], start[4], start[5] )) / 10.0;
                    x = start[4];
                    y = start[5];
                    break;
                case PathIterator.SEG_CLOSE:
                    area += cross( x, y, startX, startY );
                    x = startX;
                    y = startY;
                    break;
            }
            iterator.next();
        }
        return area / 2;
    }

    /**
     * Find the cross product of two vectors without creating two objects.
     */
    private static double cross( double x0, double y0, double x1, double y1 ) {
        return x0 * y1 - x1 * y0;
    }

    /**
     * Add a path as a new shape element. Points are dropped, and lines only kept if the original is stroked.
     *
     * @param original          The original shape element
     * @param path              The path to add
     * @param nextID            The ID of the resulting shape
     * @param unclippedElements The list of shapes to add to
     */
    private static void addPath( ShapeElement original, Path2D path, ElementID nextID, List<DrawableElement> unclippedElements ) {
        Rectangle2D bounds = path.getBounds2D();
        // Example: a path 5 wide and 0.0005 high has no height. It is kept only if the original is
        // stroked, because a fill of zero area draws nothing. A path with neither width nor height
        // is always dropped.
        boolean noWidth = bounds.getWidth() <= 0.001,
                noHeight = bounds.getHeight() <= 0.001,
                hasStroke = original.getStrokePaint() != null && original.getStroke() != null;
        if( noWidth && noHeight )
            return;
        if( hasStroke || !noWidth && !noHeight )
            unclippedElements.add( new ShapeElement( original.getPageIndex(), new Point2D.Double(), path, original.getStroke(), original.getStrokePaint(), original.getFillPaint(), nextID ) );
    }

    /**
     * Check whether a rectangle has a width or height of 0, and if so inflate it so it is guaranteed to have a positive area
     *
     * @param rect The rectangle to check
     * @return Either the same rectangle or one inflated to intersect with area
     */
    private static Rectangle2D inflateIfEmpty( Rectangle2D rect ) {
        // Example: the horizontal line bounds (10,5,20,0) become (9.999,4.999,20.002,0.002). A
        // non-empty rectangle is returned as the same instance, so callers must not modify the
        // result.
        if (rect.getWidth() <= 0 || rect.getHeight() <= 0) {
            return new Rectangle2D.Double( rect.getX() - 0.001, rect.getY() - 0.001, rect.getWidth() + 0.002, rect.getHeight() + 0.002 );
        }
        return rect;
    }

    /**
     * Check whether a stroked shape needs to be clipped as an outline: its area is empty, or it has no fill and consists of
     * straight lines only.
     */
    private static boolean needsStrokeClip( ShapeElement shape, Area shapeArea ) {
        if( shape.getStroke() == null || shape.getStrokePaint() == null )
            return false;

        // && binds tighter than ||. An empty area always qualifies, and a filled shape never
        // qualifies through the line test.
        return shapeArea.isEmpty() || shape.getFillPaint() == null && hasLineSegments( shape.getShape() );
    }

    /**
     * Check whether a shape consists of straight segments only and contains at least one line.
     *
     * @param path The Path to check
     * @return True if the shape has no curves and any of its subshapes contains a line
     */
    private static boolean hasLineSegments( Shape path ) {
        // A closePath resets lastSegLine, and moveTo only adds the value left before it. So closed
        // polygons never count. Only a subpath that ends on a line segment without a close sets
        // the result to true. Any curve returns false immediately.
        boolean lastSegLine = false, hasLine = false;
        double[] coords = new double[6];
        PathIterator pathIterator = path.getPathIterator( null );
        while( !pathIterator.isDone() ) {
            switch( pathIterator.currentSegment( coords ) ) {
                case PathIterator.SEG_MOVETO:
                    hasLine |= lastSegLine;
                    lastSegLine = false;
                    break;
                case PathIterator.SEG_LINETO:
                    lastSegLine = true;
                    break;
                case PathIterator.SEG_CLOSE:
                    lastSegLine = false;
                    break;
                default:
                    return false;
            }
            pathIterator.next();
        }
        return hasLine || lastSegLine;
    }

    /**
     * Clip the outline of a shape element with an area. If the outline is cut, the remaining pieces are added as new elements,
     * otherwise the element itself is added.
     *
     * @param shapeElement      The element to clip
     * @param area              The area to clip with
     * @param useNormal         Whether parts outside the area (true) or inside the area (false) are cut away
     * @param unclippedElements The list to which the resulting elements are added
     */
    private static void clipOutline( ShapeElement shapeElement, Area area, boolean useNormal, List<DrawableElement> unclippedElements ) {
        Shape theirShape = shapeElement.getShape();
        ClipResult result = computeClipPaths( theirShape, area, useNormal );
        
        if( result==null || !result.isClosed() ) {
            unclippedElements.add( shapeElement );
        } else {
            ElementID id = shapeElement.getElementID().getDescendant();
            for( Path2D path2D : result.getPaths() ) {
                id = id.getNext();
                addPath( shapeElement, path2D, id, unclippedElements );
            }
        }
    }

    private record ClipResult( @Nonnull List<Path2D> paths, boolean closed ) {
        public @Nonnull List<Path2D> getPaths() {
            return paths;
        }
        
        public boolean isClosed() {
            return closed;
        }
    }

    /**
     * Cut the segments of the provided shape at the edges of the area and collect the remaining pieces as paths.
     *
     * @param filledShape  The shape to be clipped
     * @param area         The clip area (given in normed coordinates)
     * @param useNormal    Whether parts outside the area (true) or inside the area (false) are cut away
     * @return          The remaining paths and whether anything was cut, or null if the shape contains curves
     */
    private static ClipResult computeClipPaths( Shape filledShape, Area area, boolean useNormal ) {
        Rectangle2D clipRect = area.getBounds2D();
        List<Line2D> clipLines = null;
        List<Path2D> result = new ArrayList<>();
        Path2D single = null;
        boolean cuttingShape = false;
        double[] coords = new double[6];
        double startX = 0, startY = 0, lastX = 0, lastY = 0;
        PathIterator pathIterator = filledShape.getPathIterator( null );
        while( !pathIterator.isDone() ) {
            int type = pathIterator.currentSegment( coords );
            switch( type ) {
                case PathIterator.SEG_MOVETO:
                    startX = lastX = coords[0];
                    startY = lastY = coords[1];
                    // every move starts a new path
                    single = null;
                    break;
                case PathIterator.SEG_QUADTO:
                case PathIterator.SEG_CUBICTO:
                    // curves cannot be clipped here
                    return null;
            }
            // A close segment ends at the subpath start.
            if( type != PathIterator.SEG_MOVETO ) {
                double x = type == PathIterator.SEG_CLOSE ? startX : coords[0], y = type == PathIterator.SEG_CLOSE ? startY : coords[1];

                // the segment runs from (lastX, lastY) along the vector (dx, dy)
                double dx = x - lastX, dy = y - lastY;
                // The last point stays unchanged, so the next segment still starts at the right
                // place.
                if( dx == 0 && dy == 0 ) {
                    // zero-length lines won't help us here
                    pathIterator.next();
                    continue;
                }

                // find intersections with the clip shape
                List<Double> clipPoints = new ArrayList<>();
                // The fractions 0 and 1 are always present, so a segment that crosses nothing is
                // classified as a single interval.
                clipPoints.add( 0D );
                clipPoints.add( 1D );
                Rectangle2D coveredRect = new Rectangle2D.Double( Math.min( lastX, x ), Math.min( lastY, y ), Math.abs( dx ), Math.abs( dy ) );
                coveredRect = inflateIfEmpty( coveredRect );
                if( coveredRect.intersects( clipRect ) ) {
                    // The edge list is built at most once per call, and only when some segment's
                    // box reaches the area's bounds.
                    if (clipLines == null)
                        clipLines = extractEdges( area );
                    for( Line2D line : clipLines ) {
                        if( coveredRect.intersects( inflateIfEmpty( line.getBounds2D() ) ) ) {
                            intersectLine( lastX, lastY, dx, dy, line, clipPoints );
                        }
                    }
                    clipPoints.sort( null );
                }

                // nextGoal is the start fraction of a run that is kept. -1 means no run is open.
                double nextGoal = -1;
                for( int n = 0; n+1 < clipPoints.size(); n++ ) {
                    // After sorting, duplicate fractions produce empty intervals, and those are
                    // skipped.
                    if( clipPoints.get( n + 1 ) <= clipPoints.get( n ) )
                        continue;
                    // Each interval between neighbouring cut fractions is classified by its
                    // midpoint. A 0.002-wide square around the midpoint is tested against the
                    // area.
                    double x0 = lastX + dx * (clipPoints.get( n ) + clipPoints.get( n + 1 )) / 2.0;
                    double y0 = lastY + dy * (clipPoints.get( n ) + clipPoints.get( n + 1 )) / 2.0;
                    double halfWidth = 0.001;
                    double width = 2 * halfWidth;
                    // With useNormal, an interval is cut when its midpoint square does not touch
                    // the area (it lies outside). Without useNormal, it is cut when the square
                    // lies fully inside the area.
                    if( useNormal ? !area.intersects( x0 - halfWidth, y0 - halfWidth, width, width ) : area.contains( x0 - halfWidth, y0 - halfWidth, width, width ) ) {
                        cuttingShape = true;

                        if( nextGoal >= 0 ) {
                            appendSegment( result, single, pathIterator.getWindingRule(), lastX, lastY, x, y, nextGoal, clipPoints.get( n ) );
                            nextGoal = -1;
                        }
                        single = null;
                    } else {
                        if( nextGoal == -1 ) {
                            nextGoal = clipPoints.get( n );
                        }
                    }
                }

                if( nextGoal >= 0 )
                    single = appendSegment( result, single, pathIterator.getWindingRule(), lastX, lastY, x, y, nextGoal, 1 );

                lastX = x;
                lastY = y;
            }
            pathIterator.next();
        }

        // The second value is true as soon as any interval was cut away. Callers read it through
        // isClosed().
        return new ClipResult(result, cuttingShape);
    }

    /**
     * nextGoal and clipPoint are fractions (0..1) along the segment from start to end. A new path
     * is started whenever nextGoal is positive or there is no open path. A clipPoint of 1 means
     * the piece runs through to the segment end.
     */
    private static Path2D appendSegment( List<Path2D> result, Path2D single, int original, double startX, double startY, double endX, double endY, double nextGoal, double clipPoint ) {
        if( nextGoal > 0 || single == null ) {
            // single is clipped or unusable
            single = new Path2D.Double(original);
            result.add( single );
            // place at the intersection with the clip shape
            single.moveTo( startX + (endX - startX) * nextGoal, startY + (endY - startY) * nextGoal );
        }
        if( clipPoint >= 1 )
            // this single now goes all the way to the end of the path movement
            single.lineTo( endX, endY );
        else
            // a new cutoff point has been reached -- finish the part of the shape outside the clip and begin a new path
            single.lineTo( startX + (endX - startX) * clipPoint, startY + (endY - startY) * clipPoint );
        return single;
    }

    /**
     * Convert an Area into a list of connected lines
     *
     * @param area The area to convert
     * @return A list of lines that represent the provided outline
     */
    private static List<Line2D> extractEdges( Area area ) {
        List<Line2D> edges = new ArrayList<>();
        // get all edges; connect them when the end of the previous one (for this path) matches the start of this
        double[] coords = new double[6];
        double firstX = 0, firstY = 0, lastX = 0, lastY = 0;
        // A flatness of 0.01 turns curved area boundaries into line edges, so intersectLine only
        // has to handle straight lines.
        PathIterator iterator = area.getPathIterator( null, 0.01 );
        while( !iterator.isDone() ) {
            switch( iterator.currentSegment( coords ) ) {
                case PathIterator.SEG_MOVETO:
                    firstX = lastX = coords[0];
                    firstY = lastY = coords[1];
                    break;
                case PathIterator.SEG_LINETO:
                    edges.add( new Line2D.Double( lastX, lastY, coords[0], coords[1] ) );
                    lastX = coords[0];
                    lastY = coords[1];
                    break;
                default:
                    // The closing edge is added only when the subpath does not already end at its
                    // start point.
                    if( lastX != firstX || lastY != firstY )
                        edges.add( new Line2D.Double( lastX, lastY, firstX, firstY ) );
                    lastX = firstX;
                    lastY = firstY;
                    break;
            }
            iterator.next();
        }
        return edges;
    }

    /**
     * Find parametric intersections between a line and a line segment
     *
     * @param anchorX The anchor x coordinate the line
     * @param anchorY The anchor y coordinate the line
     * @param rayX    The x coordinate of the vector of the line
     * @param rayY    The y coordinate of the vector of the line
     * @param segment The segment to test
     * @param result  A list to add the intersections to (will be between 0 and 1, exclusive, based on the line segment)
     */
    private static void intersectLine( double anchorX, double anchorY, double rayX, double rayY, Line2D segment, List<Double> result ) {
        double segX = segment.getX2() - segment.getX1(), segY = segment.getY2() - segment.getY1();
        double diffX = segment.getX1() - anchorX, diffY = segment.getY1() - anchorY;
        double rayPow2 = rayX * rayX + rayY * rayY;
        double cross = cross( rayX, rayY, segX, segY );

        // The tolerance scales with both lengths, so this tests the sine of the angle between the
        // two directions, not a raw cross product. Lines that are nearly parallel go through the
        // overlap branch instead of producing a far-off crossing.
        if( Math.abs( cross ) <= 1e-09 * Math.sqrt( rayPow2 * (segX * segX + segY * segY) ) ) {
            // lines are parallel -- check whether they lie on the same line
            if( Math.abs( cross( rayX, rayY, diffX, diffY ) ) <= 0.001 * Math.sqrt( rayPow2 ) ) {
                // along the same line
                addParameter( (diffX * rayX + diffY * rayY) / rayPow2, result );
                addParameter( ((diffX + segX) * rayX + (diffY + segY) * rayY) / rayPow2, result );
            }
            return;
        }

        // This value is the crossing's position along the clip edge: 0 at its first point, 1 at
        // its second. For example, ray (0,0)+(10,0) and edge (4,-1)->(4,1) give 10/20 = 0.5.
        double rayParam = cross( diffX, diffY, rayX, rayY ) / cross;
        if( rayParam < 0 || rayParam > 1 )
            // segment movement is outside the ray
            return;
        // This is the crossing's position along the moving segment. With the same numbers it is
        // 8/20 = 0.4, the point (4,0).
        addParameter( cross( diffX, diffY, segX, segY ) / cross, result );
    }

    /**
     * Add a parameter to a list, ignoring if outside the line segment
     *
     * @param parameter The parameter to add
     * @param result    The list to add it to
     */
    private static void addParameter( double parameter, List<Double> result ) {
        if( parameter > 0 && parameter < 1 )
            result.add( parameter );
    }

    /**
     * Create a Point2D with a single precision floating point. The fields are rounded to the nearest float; adding 0 turns -0 into 0.
     *
     * @param x The x field
     * @param y The y field
     * @return A new point
     */
    private static @Nonnull Point2D toPoint( double x, double y ) {
        // Area iteration and the original path can differ in the last double digits, and rounding
        // to float lets them compare equal. Point2D.hashCode uses the bit pattern, so -0 and 0
        // would land in different HashSet buckets without the +0.
        return new Point2D.Float( (float)x + 0, (float)y + 0 );
    }

    /**
     * Iterates over the leaf elements of a structured element list. Elements passed to the target are collected in a copy of the
     * structure; structure elements are added after their child elements have been processed.
     */
    private static class ElementIterator implements Iterator, List {
        /**
         * The list containing all elements
         */
        @Nonnull
        private List<@Nonnull DrawableElement> result;
        /**
         * The iterator doing the main parsing
         */
        private Iterator<@Nonnull DrawableElement> current;
        /**
         * The list to which elements are added
         */
        private List<@Nonnull DrawableElement> target;
        /**
         * A list of iterators, allowing parsing of elements within structures
         */
        private LinkedList<Iterator<DrawableElement>> iterators = new LinkedList<>();
        /**
         * A list of structures
         */
        private LinkedList<StructureElement> structures = new LinkedList<>();

        /**
         * The result starts with room for half the input size, and structures are rebuilt as
         * copies in it.
         */
        public ElementIterator( List<DrawableElement> elements ) {
            result = new ArrayList<>( elements.size() / 2 );
            target = result;
            current = elements.iterator();
            iterators.add( current );
        }

        @Override
        public boolean hasNext() {
            if( current.hasNext() )
                return true;
            // Iterators of enclosing structures are also checked, so elements after a nested
            // structure are still reached.
            for( Iterator iterator : iterators ) {
                if( iterator.hasNext() )
                    return true;
            }
            return false;
        }

        public DrawableElement nextLeaf() {
            while( !current.hasNext() ) {
                // this iterator is empty -- remove
                StructureElement structureElement = structures.poll();
                // The finished structure copy goes into its parent's copy, or into the result at
                // top level. Copies left empty are dropped.
                target = structures.size() > 0 ? structures.peek().getChildren() : result;
                if (structureElement != null && structureElement.getChildren().size() > 0) {
                    // don't waste memory with nonexistent structures
                    target.add( structureElement );
                }
                // delete this iterator and use the next one
                iterators.poll();
                current = iterators.peek();
                if (current == null)
                    // no more items
                    throw new NoSuchElementException();
            }
            // get the next element
            // if it's a structure, start processing its children.
            DrawableElement next = current.next();
            // A structure's first child may itself be a structure, so this descends until a leaf
            // is found.
            while( next.getType().isStructuralType() ) {
                StructureElement structure = (StructureElement)next;
                // create a new list to hold any queue data
                target = new ArrayList<>();

                // create a copy of the current element without the child structure, then add to stack
                StructureElement newStructure = new StructureElement( structure.getType(), structure.getBounds(), target, structure.getPageIndex(),
                                structure.getElementID() );
                structures.push( newStructure );

                // begin parsing the new iterator
                current = structure.getChildren().iterator();
                iterators.push( current );
                next = current.next();
            }
            // top level iterator
            return next;
        }

        /**
         * Call this after the last leaf. It closes the open structure copies from the innermost
         * outward.
         */
        public @Nonnull List<@Nonnull DrawableElement> finish() {
            while( !structures.isEmpty() ) {
                StructureElement structureElement = structures.poll();
                target = structures.size() > 0 ? structures.peek().getChildren() : result;
                if (structureElement != null && structureElement.getChildren().size() > 0) {
                    // don't waste memory with nonexistent structures
                    target.add( structureElement );
                }
            }
            return result;
        }

        // Only adding and toArray are supported; the other List methods are not implemented.

        @Override
        public int size() {
            throw new IllegalStateException( "Not implemented" );
        }

        @Override
        public boolean isEmpty() {
            throw new IllegalStateException( "Not implemented" );
        }

        @Override
        public boolean contains( Object o ) {
            throw new IllegalStateException( "Not implemented" );
        }

        @Override
        public Iterator<DrawableElement> iterator() {
            throw new IllegalStateException( "Not implemented" );
        }

        @Override
        public Object[] toArray() {
            return result.toArray();
        }

        @Override
        public Object[] toArray( Object[] a ) {
            return result.toArray(a);
        }

        public boolean addToTarget( DrawableElement drawableElement ) {
            // New elements go into the copy of the structure currently being walked.
            return target.add( drawableElement );
        }

        @Override
        public boolean remove( Object o ) {
            throw new IllegalStateException( "Not implemented" );
        }

        @Override
        public boolean containsAll( Collection collection ) {
            throw new IllegalStateException( "Not implemented" );
        }

        @Override
        public boolean addAll( Collection collection ) {
            return target.addAll( collection );
        }

        @Override
        public boolean addAll( int i, Collection collection ) {
            return target.addAll( i, collection );
        }

        @Override
        public boolean removeAll( Collection collection ) {
            throw new IllegalStateException( "Not implemented" );
        }

        @Override
        public boolean retainAll( Collection collection ) {
            throw new IllegalStateException( "Not implemented" );
        }

        @Override
        public void clear() {
            throw new IllegalStateException( "Not implemented" );
        }

        public DrawableElement getAt( int i ) {
            throw new IllegalStateException( "Not implemented" );
        }

        public DrawableElement setAt( int i, DrawableElement drawableElement ) {
            throw new IllegalStateException( "Not implemented" );
        }

        public void insertAt( int i, DrawableElement drawableElement ) {
            // Inserting by index targets the top-level result, not the current structure.
            result.add( i, drawableElement );
        }

        public DrawableElement removeAt( int i ) {
            throw new IllegalStateException( "Not implemented" );
        }

        @Override
        public int indexOf( Object o ) {
            throw new IllegalStateException( "Not implemented" );
        }

        @Override
        public int lastIndexOf( Object o ) {
            throw new IllegalStateException( "Not implemented" );
        }

        @Override
        public ListIterator<DrawableElement> listIterator() {
            throw new IllegalStateException( "Not implemented" );
        }

        @Override
        public ListIterator<DrawableElement> listIterator( int i ) {
            throw new IllegalStateException( "Not implemented" );
        }

        @Override
        public List<DrawableElement> subList( int i, int i1 ) {
            throw new IllegalStateException( "Not implemented" );
        }

        @Override
        public Object next() {
            return nextLeaf();
        }

        @Override
        public Object remove(int index) {
            return removeAt(index);
        }

        @Override
        public void add(int index, Object element) {
            insertAt(index, (DrawableElement)element);
        }

        @Override
        public Object set(int index, Object element) {
            return setAt(index, (DrawableElement)element);
        }

        @Override
        public Object get(int index) {
            return getAt(index);
        }

        @Override
        public boolean add( Object element ) {
            return addToTarget( (DrawableElement)element );
        }
    }
}
