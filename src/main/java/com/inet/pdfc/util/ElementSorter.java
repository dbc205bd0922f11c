package com.inet.pdfc.util;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.generator.continuous.structure.StructureElement;
import com.inet.pdfc.generator.model.forms.GeomShape;
import com.inet.pdfc.generator.model.text.TextModuleUtils;
import com.inet.pdfc.generator.model.text.WordElement;
import com.inet.pdfc.model.AnnotationElement;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.ShapeElement;
import com.inet.pdfc.model.TextElement;
import com.inet.pdfc.textselection.TextInfo;

import java.awt.Color;
import java.awt.Paint;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Utility methods to provide sorted elements for parsing.
 *
 */
@InternalApi
public class ElementSorter {

    /**
     * Helper comparator for comparing drawable elements by their Y coordinate.
     */
    public static final Comparator<DrawableElement> Y_COMPARATOR = new Comparator<>(){
        @Override
        public int compare( DrawableElement o1, DrawableElement o2 ) {
            return Double.compare( Math.round(100*o1.getY() )/100, Math.round( 100*o2.getY()) / 100 );
        }

    };

    /**
     * Helper comparator for comparing drawable elements by their X coordinate.
     */
    public static final Comparator<DrawableElement> X_COMPARATOR = new Comparator<>(){
        @Override
        public int compare( DrawableElement o1, DrawableElement o2 ) {
            return Double.compare( Math.round(100*o1.getX() )/100, Math.round( 100*o2.getX() )/100 );
        }

    };

    /**
     * Comparator for comparing drawable elements by their Y or if the Y is equal their X coordinate, based on rounded values rounded to the MilliPoint.
     */
    public static final Comparator<DrawableElement> YX_COMPARATOR_RASTERED = new Comparator<>(){
        @Override
        public int compare( DrawableElement o1, DrawableElement o2 ) {
            // Ties after page, Y and X fall to element ID, then the taller element first, then the
            // wider.
            if(o1.getPageIndex() != o2.getPageIndex()) {
                return o1.getPageIndex() - o2.getPageIndex();
            }

            double xo1 = Math.round( 1000*o1.getX() )/1000d;
            double yo1 = Math.round( 1000*o1.getY() )/1000d;
            double xo2 = Math.round( 1000*o2.getX() )/1000d;
            double yo2 = Math.round( 1000*o2.getY() )/1000d;
            int diff = Double.compare(yo1, yo2);
            if(diff == 0) {
                diff = Double.compare(xo1, xo2);
                if(diff == 0) {
                    diff = o1.getElementID().compareTo( o2.getElementID() );
                    if(diff != 0) {
                        return diff;
                    } else {
                        // if element ids are identical, sort the larger elements first
                        double h1 = o1.getBounds().getHeight();
                        double h2 = o2.getBounds().getHeight();
                        if(h1 == h2) {
                            return Double.compare(o2.getBounds().getWidth(), o1.getBounds().getWidth());
                        } else {
                            return Double.compare(h2, h1);
                        }
                    }
                } else {
                    return diff;
                }
            } else {
                return diff;
            }
        }

    };
    /**
     * Comparator for comparing drawable elements by their Y or if the Y is equal their X coordinate.
     */
    public static final Comparator<DrawableElement> YX_COMPARATOR = new Comparator<>() {

        @Override
        public int compare( DrawableElement drEL, DrawableElement comEL ) {
            int compareY = Double.compare( drEL.getY(), comEL.getY() );
            if( compareY != 0 ) {
                return compareY;
            }
            int compareX = Double.compare( drEL.getX(), comEL.getX() );
            if( compareX != 0 ) {
                return compareX;
            }
            Rectangle2D comElRec = comEL.getBounds();
            Rectangle2D drELRec = drEL.getBounds();
            int compareElementID = drEL.getElementID().compareTo( comEL.getElementID() );
            if( compareElementID != 0 ) {
                return compareElementID;
            }
            // Only reached when Y, X and element ID are equal. Shapes then order by fill, stroke
            // and segment count.
            if( drEL instanceof ShapeElement shapeElementDrEL ) {
                ShapeElement shapeElementComEL = (ShapeElement)comEL;
                int comparePaint = comparePaint( shapeElementDrEL.getFillPaint(), shapeElementComEL.getFillPaint() );
                if( comparePaint != 0 ) {
                    return comparePaint;
                }
                comparePaint = comparePaint( shapeElementDrEL.getStrokePaint(), shapeElementComEL.getStrokePaint() );
                if( comparePaint != 0 ) {
                    return comparePaint;
                }
                if( drELRec != null && comElRec != null ) {
                    int compareShapes = shapeElementDrEL.getShapeSegments().size() - shapeElementComEL.getShapeSegments().size();
                    if( compareShapes != 0 ) {
                        return compareShapes;
                    }
                }
            }
            if( drEL instanceof GeomShape geomShapeDrEL ) {
                GeomShape geomShapeComEL = (GeomShape)comEL;
                int comparePaint = comparePaint( geomShapeDrEL.getFillPaint(), geomShapeComEL.getFillPaint() );
                if( comparePaint != 0 ) {
                    return comparePaint;
                }
                comparePaint = comparePaint( geomShapeDrEL.getStrokePaint(), geomShapeComEL.getStrokePaint() );
                if( comparePaint != 0 ) {
                    return comparePaint;
                }
            }

            return 0;
        }

    };


    /**
     * Null sorts first. Different classes order by class hash code, which holds within one run
     * only. Colors compare by packed ARGB int, and other paints of the same class compare equal.
     */
    private static int comparePaint( Paint p1, Paint p2 ) {
        if( (p1 == null) != (p2 == null) ) {
            return p1 == null ? -1 : 1;
        }
        if( p1 == null || p2 == null ) {
            // both are null
            return 0;
        }
        if( p1.getClass() != p2.getClass() ) {
            return p1.getClass().hashCode() - p2.getClass().hashCode();
        }

        if( p1 instanceof Color c1 ) {
            Color c2 = (Color)p2;
            return Integer.compare( c1.getRGB(), c2.getRGB() );
        }

        return 0; // unknown paint class
    }

    /**
     * Comparator for comparing drawable elements by their Y or if the Y is equal their X coordinate. And include the
     * sorting by {@link com.inet.pdfc.model.DrawableElement#getPageIndex()}.
     */
    public static final Comparator<DrawableElement> YX_COMPARATOR_PAGED = new Comparator<>() {

        @Override
        public int compare( DrawableElement drEL, DrawableElement comEL ) {
            // Page index comes first; within a page the exact YX order applies.
            if(drEL.getPageIndex() != comEL.getPageIndex()) {
                return drEL.getPageIndex() - comEL.getPageIndex();
            }

            return YX_COMPARATOR.compare(drEL, comEL);
        }

    };

    private static final Comparator<TextLine> LINE_Y_COMPARATOR = new Comparator<>(){

        @Override
        public int compare( TextLine o1, TextLine o2 ) {
            return Double.compare(o1.y, o2.y);
        }

    };

    /**
     * Align elements based on their on y and x and sort all them based on their y and x coordinates
     *
     * @param elementsList the elements list to sort
     * @param tolerance the maximum tolerance ratio
     * @param textOnly - if true, then only text and text-blocks should be aligned and sorted. Please be aware that element order will still be changed/preserved by the sort-method
     */
    public static <T extends DrawableElement> void alignAndSort( List<T> elementsList, double tolerance, boolean textOnly ) {
        alignAndSort(elementsList, tolerance, textOnly, false);
    }

    /**
     * Align elements based on their on y and x and sort all them based on their y and x coordinates
     *
     * @param elementsList the elements list to sort
     * @param tolerance the maximum tolerance ratio
     * @param textOnly - if true, then only text and text-blocks should be aligned and sorted. Please be aware that element order will still be changed/preserved by the sort-method
     * @param ignoreRotation - if true, then rotated text should be aligned as if not rotated
     */
    public static <T extends DrawableElement> void alignAndSort( List<T> elementsList, double tolerance, boolean textOnly, boolean ignoreRotation ) {
        alignAndSort(elementsList, tolerance, textOnly, ignoreRotation, false);
    }

    /**
     * Align elements based on their on y and x and sort all them based on their y and x coordinates
     *
     * @param elementsList the elements list to sort
     * @param tolerance the maximum tolerance ratio
     * @param textOnly - if true, then only text and text-blocks should be aligned and sorted. Please be aware that element order will still be changed/preserved by the sort-method
     * @param ignoreRotation - if true, then rotated text should be aligned as if not rotated
     * @param restoreCoordinates if the y-coordinates of the changed elements should be restored, Means the elements lose there line assignment
     */
    public static <T extends DrawableElement> void alignAndSort( List<T> elementsList, double tolerance, boolean textOnly, boolean ignoreRotation, boolean restoreCoordinates ) {
        // Null, empty and single-element lists need no alignment or sorting.
        if(elementsList == null || elementsList.size() <= 1) {
            return;
        }

        // Only Y is saved, since alignment in this class only calls setY.
        List<SavedCoordinate> oldCoords = null;
        if(restoreCoordinates) {
            oldCoords = new ArrayList<>(elementsList.size());
            for(DrawableElement element : elementsList) {
                oldCoords.add(new SavedCoordinate(element));
            }
        }

        // Sorting by page then Y puts elements with equal Y next to each other, which the grouping
        // below relies on.
        Collections.sort(elementsList, YX_COMPARATOR_PAGED);

        List<TextLine> lines = new ArrayList<>();
        TextLine lastLine = null;
        double lastY = Double.NEGATIVE_INFINITY;
        // assign elements to TextLines
        for( int i = 0; i < elementsList.size(); i++ ) {
            DrawableElement element = elementsList.get( i );
            // With textOnly, only text types are grouped, and rotated ones (above 0.01) only when
            // ignoreRotation is set. All other elements still take part in both sorts.
            if((!textOnly || element.getType() == ElementType.TextWord || element.getType() == ElementType.Text || element.getType() == ElementType.TextInfo) &&
                (!textOnly || ignoreRotation || ! (Math.abs(element.getRotation()) > 0.01) )) {
                if( lastLine == null ) {
                    lastLine = new TextLine( element, tolerance, ignoreRotation );
                    lastY = element.getY();
                } else if( element.getY() == lastY ) {
                    lastLine.addElement( element );
                } else {
                    TextLine newLine = new TextLine( element, tolerance, ignoreRotation );
                    lastY = element.getY();
                    lastLine.setNext( newLine );
                    newLine.setPrevious( lastLine );
                    lines.add( lastLine );
                    lastLine = newLine;
                }
            }
        }

        // now we may create super and sub headings/indices
        if( lastLine != null ) {
            lines.add( lastLine );
            // The set is ordered by ratio, then y, then first element ID, not by position. A line
            // must leave the set before its ratio changes and be added back afterwards.
            SortedSet<TextLine> lineSet = new TreeSet<>();
            lineSet.addAll( lines );
            boolean modified = false;
            TextLine first = lineSet.first();
            // Lines merge smallest ratio first. A line without a successor holds
            // Integer.MAX_VALUE, so for any smaller tolerance first.getNext() is non-null here.
            // Each merge puts line1 back into the set, so first() is read again after every merge.
            while( first.getRatio() < tolerance ) {
                mergeLines( first, first.getNext(), lineSet );
                first = lineSet.first();
                modified = true;
            }
            lines.clear();
            lines.addAll( lineSet );
            Collections.sort( lines, LINE_Y_COMPARATOR );
            TextLine current = lines.get( 0 );
            TextLine scriptLine;
            // now we check for script lines that are closed above or below the others
            while (current != null) {
                // markSelfIfScript only runs when the next line is not a script of this one. After
                // a merge, current stays the same, so it is tested again against its new
                // successor.
                if (current.markPreviousIfScript() || current.markSelfIfScript()) {
                    mergeLines(current, current.getNext(), lineSet);
                    modified = true;
                    continue;
                }

                // E.g. for column text the brute ratio might be wrong
                // But if the next lines overlap they should be aligned in Y-Axis
                scriptLine = current.getNext();
                // Lines whose top (y minus height) lies above this line's y are checked for word
                // overlap. Merging scriptLine does not break this walk, because its own next link
                // is kept.
                while(scriptLine != null && scriptLine.y - scriptLine.height < current.y) {
                    if(current.overlaps(scriptLine)) {
                        mergeLines(current, scriptLine, lineSet);
                    }
                    scriptLine = scriptLine.getNext();
                }

                current = current.getNext();
            }
            // Merges in the loop above removed lines from the set, so the y-ordered list is
            // rebuilt from what remains.
            if( lineSet.size() != lines.size() ) {
                lines.clear();
                lines.addAll( lineSet );
                Collections.sort( lines, LINE_Y_COMPARATOR );
            }
            // Alignment only runs after at least one merge; otherwise every line still holds
            // elements of one exact Y.
            if( modified ) {
                scriptLine = lines.get( 0 );
                while (scriptLine != null) {
                    scriptLine.alignToLine(textOnly);
                    scriptLine = scriptLine.getNext();
                }
            }
        }

        // YX_COMPARATOR uses exact coordinates, so elements of one visual line sort left to right
        // only through the Y values written by alignToLine.
        try {
            Collections.sort(elementsList, YX_COMPARATOR);
        } catch (IllegalArgumentException e) {
            PDFCCore.LOGGER_COMPARE.error("Element sorting failed most likely because of the tolerance in X/Y space.");
            PDFCCore.LOGGER_COMPARE.debug(e);
            if("true".equals( System.getProperty( "checkcomparator" ))) {
                checkComparatorRules(elementsList);
                throw e;
            }
        }

        // restore coordinates
        if(oldCoords != null) {
            oldCoords.forEach( SavedCoordinate::reset );
        }
    }

    /**
     * Backup of a coordinate, this is used to align the coordinates of the elements and them restore them to there original position
     */
    private static class SavedCoordinate {

        private DrawableElement element;

        private double savedY;

        public SavedCoordinate( DrawableElement element ) {
            this.element = element;
            savedY = element.getY();
        }

        public void reset() {
            element.setY(savedY);
        }
    }

    /**
     * @param line1 to merge
     * @param line2 to merge
     * @param lineSet the set where the merged result will be placed
     */
    private static void mergeLines( TextLine line1, TextLine line2, SortedSet<TextLine> lineSet ) {
        // Both lines leave the set before mergeWith changes line1's ratio. line2 never comes back
        // and is unlinked from the chain below. line2 must not be null here.
        lineSet.remove( line1 );
        lineSet.remove( line2 );
        line1.mergeWith( line2 );
        if( line2.previous != null ) {
            boolean inSet = line2.previous != line1 && lineSet.remove( line2.previous );
            line2.previous.setNext( line2.next );
            if( inSet ) {
                lineSet.add( line2.previous );
            }
        }
        if( line2.next != null ) {
            line2.next.setPrevious( line2.previous );
        }

        // The merge moved line1's y and height, so the line before line1 gets its ratio recomputed
        // against the new values.
        refreshRatio(line1, lineSet);
        // For a non-adjacent line2, the line two places before line2 is refreshed as well.
        if(line2.previous != line1) {
            refreshRatio(line2.previous, lineSet);
        }
        lineSet.add( line1 );
    }

    /**
     * @param current to refresh ratio
     * @param lineSet the set the line is in
     */
    private static void refreshRatio(TextLine current, SortedSet<TextLine> lineSet) {
        // Only text-to-text neighbours get a new ratio; otherwise the earlier ratio stays.
        if( current.previous != null && current.hasText && current.previous.hasText) {
            // we only merge text, if one of the lines
            // has no text we do not set the ratio to 0 to avoid merging texts with shapes
            lineSet.remove(current.previous);
            current.previous.updateRatio();
            lineSet.add(current.previous);
        }
    }

    /**
     * Check different rules of the comparator. That may fail because of the tolerance for X/Y coordinates.<br>
     * Coords of line/text elements may not contain rounded values, so an equal Y may not be detected, and the sort order is hard to predict.
     */
    private static <T extends DrawableElement> void checkComparatorRules(List<T> elementsList) {
        // Rule #1
        for (int i = 0; i < elementsList.size(); i++) {
            // These checks run in cubic time and only log at debug level. Rule 1 is antisymmetry.
            for (int j = 0; j < elementsList.size(); j++) {
                DrawableElement a = elementsList.get( i );
                DrawableElement b = elementsList.get( j );
                if (YX_COMPARATOR.compare(a, b) != -YX_COMPARATOR.compare(b, a)) {
                    if(PDFCCore.LOGGER_COMPARE.isDebug()) PDFCCore.LOGGER_COMPARE.debug("Rule#1 failed for " + a + " and " + b);
                }
            }
        }
        // Rule #2
        for (int i = 0; i < elementsList.size(); i++) {
            // Rule 2 is transitivity.
            for (int j = 0; j < elementsList.size(); j++) {
                for (int k = 0; k < elementsList.size(); k++) {
                    DrawableElement a = elementsList.get( i );
                    DrawableElement b = elementsList.get( j );
                    DrawableElement c = elementsList.get( k );
                    int compareAB = (int) Math.signum(YX_COMPARATOR.compare(a, b));
                    int compareBC = (int) Math.signum(YX_COMPARATOR.compare(b, c));
                    int compareAC = (int) Math.signum(YX_COMPARATOR.compare(a, c));
                    if (compareAB > 0 && compareBC > 0 && compareAC <= 0) {
                        if(PDFCCore.LOGGER_COMPARE.isDebug()) PDFCCore.LOGGER_COMPARE.debug("Rule#2 failed for " + a + ", " + b + " and " + c);
                    }
                }
            }
        }
        // Rule #3
        for (int i = 0; i < elementsList.size(); i++) {
            // Rule 3: elements comparing equal must compare alike against any third.
            for (int j = 0; j < elementsList.size(); j++) {
                for (int k = 0; k < elementsList.size(); k++) {
                    DrawableElement a = elementsList.get( i );
                    DrawableElement b = elementsList.get( j );
                    DrawableElement c = elementsList.get( k );
                    int compareAB = (int) Math.signum(YX_COMPARATOR.compare(a, b));
                    int compareBC = (int) Math.signum(YX_COMPARATOR.compare(b, c));
                    int compareAC = (int) Math.signum(YX_COMPARATOR.compare(a, c));
                    if (compareAB == 0 && compareBC != compareAC) {
                        if(PDFCCore.LOGGER_COMPARE.isDebug()) PDFCCore.LOGGER_COMPARE.debug("Rule#3 failed for " + a + ", " + b + " and " + c);
                    }
                }
            }
        }
    }


    /**
     * A group of elements treated as one line, chained to its neighbours by y. ratio holds
     * Integer.MAX_VALUE until a successor is set.
     */
    private static class TextLine implements Comparable{

        private List<DrawableElement> elements;
        private double y;
        private double height;
        private double width;

        private TextLine next;
        private TextLine previous;
        private double ratio;
        private boolean modified;
        private boolean hasText;
        private double tolerance;
        private boolean ignoreRotation;
        private double normedMinY;

        private TextLine( DrawableElement firstElement, double tolerance, boolean ignoreRotation ) {
            elements = new ArrayList<>();
            this.ratio = Integer.MAX_VALUE;
            this.tolerance = tolerance;
            this.ignoreRotation = ignoreRotation;
            elements.add(firstElement);
            hasText = isTextElement(firstElement);
            y = firstElement.getY();
            height = getElementHeight(firstElement);
            width = firstElement.getBounds().getWidth();
            // normedMinY comes from the first element only; addElement and mergeWith do not update
            // it.
            normedMinY = LocationUtils.getNormedBounds(firstElement).getMinY();
        }

        public void setPrevious( TextLine previous ) {
            this.previous = previous;
        }

        public void updateRatio() {
            this.ratio = computeRatio();
        }

        private double getElementHeight( DrawableElement elem ) {
            // Line types fall through to the Curve case. Unstroked shapes and all other types end
            // below.
            switch (elem.getType()) {
                case Text:
                    if( elem.getLabel().isBlank() ) {
                        return 1D;
                    }
                    // Above a rotation of 1, the bounds width is taken as the height unless
                    // ignoreRotation is set.
                    if(!ignoreRotation && Math.abs(((TextElement)elem).getRotation()) > 1D) {
                        return Math.abs(elem.getBounds().getWidth());
                    } else {
                        return Math.abs(elem.getBounds().getHeight());
                    }
                case TextWord:
                    if( elem.getLabel().isBlank() ) {
                        return 1D;
                    }
                    if(!ignoreRotation && Math.abs(((WordElement)elem).getStyle().getRotation()) > 1D) {
                        return Math.abs(elem.getBounds().getWidth());
                    } else {
                        return Math.abs(elem.getBounds().getHeight());
                    }
                case TextInfo:
                    if(!ignoreRotation && Math.abs(((TextInfo)elem).getRotation()) > 1D) {
                        return Math.abs(elem.getBounds().getWidth());
                    } else {
                        return Math.abs(elem.getBounds().getHeight());
                    }
                case Line:
                    ;
                case LineHorizontal:
                    ;
                case LineVertical:
                    ;
                case Curve:
                    GeomShape shape = (GeomShape) elem;
                    if( shape.getStroke() != null && shape.getStrokePaint() != null ) {
                        Rectangle2D shapeBounds = shape.getBounds();
                        double diag = Math.sqrt( shapeBounds.getWidth()*shapeBounds.getWidth() + shapeBounds.getHeight()*shapeBounds.getHeight() );
                        // Stroked lines and curves grow with the square root of stroke width times
                        // diagonal. Example: width 1 and a 300 by 400 box (diagonal 500) give
                        // sqrt(5) ≈ 2.24. The result is never below 1.
                        return Math.max( 1, Math.sqrt( shape.getStroke().getLineWidth() * diag / 100 ) );
                    }
                    break;
            }
            // Structural elements take the tallest child; without children they count as height 1.
            if( elem.getType().isStructuralType() ) {
                List<DrawableElement> children = ( (StructureElement)elem ).getChildren();
                if( children != null && children.size() > 0 ) {
                    double max = 0;
                    for( DrawableElement dl : children ) {
                        max = Math.max( max, getElementHeight( dl ) );
                    }
                    return max;
                }
            }
            return 1D;
        }

        public double getRatio() {
            return ratio;
        }

        public void addElement( DrawableElement el ) {
            hasText |= isTextElement(el);
            height = Math.max(height, getElementHeight(el));
            width += el.getBounds().getWidth();
            elements.add( el );
        }

        public TextLine getNext() {
            return next;
        }

        public void alignToLine(boolean textOnly) {
            boolean throwAligment = false;
            boolean found = false;
            for( DrawableElement elem : elements ) {
                if(isTextElement(elem)) {
                    throwAligment = !textOnly;
                    found = true;
                    break;
                }
            }
            // Lines without any text element are left unchanged.
            if(!found) return;

            if(throwAligment || textOnly) {
                List<DrawableElement> sortedTextElements = new ArrayList<>();
                // align all elements found in this line
                for (DrawableElement elem : elements) {
                    if(isTextElement(elem)) {
                        sortedTextElements.add(elem);
                    }
                }

                Collections.sort(sortedTextElements, X_COMPARATOR);
                double avgTextHeight = averageTextHeight();
                // The tolerance is 15 % of the average text height. With an average of 10, tops
                // and bottoms within 1.5 count as the same baseline.
                double tolerance = 0.15 * avgTextHeight;
                boolean lastWasSubOrSuperScript = false;
                Rectangle2D lastBounds = null;

                for (int i = 0; i < sortedTextElements.size(); i++) {
                    DrawableElement elem = sortedTextElements.get(i);
                    if(elem.getLabel().isBlank()) {
                        continue;
                    }
                    Rectangle2D bounds = LocationUtils.getNormedBounds(elem);
                    double characterDistance = lastBounds == null ? Double.MAX_VALUE : bounds.getX() - lastBounds.getMaxX();

                    // possible sub/super script letters of a single word have no bigger distance than the letters are wide/high
                    // There can be a tiny negative space (excessive kerning)
                    double mNegBound = -getSpaceWidth(elem) / 4d;
                    // A new word starts, and the script state resets, on a gap of at least the
                    // line height. A negative gap beyond a quarter of the space width does the
                    // same, e.g. −1 for space width 4.
                    if (characterDistance >= height || characterDistance <= mNegBound) {
                        lastWasSubOrSuperScript = false;
                    } else if (!lastWasSubOrSuperScript && (Math.abs(lastBounds.getMinY() - bounds.getMinY()) <= tolerance) && (Math.abs(lastBounds.getMaxY() - bounds.getMaxY()) <= tolerance)) {
                        // Doesn't seem to be a super or subscript by size and position
                    } else {
                        // maybe superscript
                        lastWasSubOrSuperScript = adjustScript(avgTextHeight, tolerance, elem, bounds);

                        // The second element is the first one with a predecessor, so it also
                        // decides whether the first element gets a script style.
                        if (i == 1) {
                            DrawableElement firstElement = sortedTextElements.get(0);
                            // && binds tighter than ||: a first element with more than one
                            // character qualifies, and so does any gap under half the line height.
                            if(!firstElement.getLabel().isBlank() && firstElement.getLabel().length() > 1 || characterDistance < height/2d) { // let's align the first if more than one character
                                // we are at the second element of this line, so let's check if we have to correct the first element as well
                                adjustScript(avgTextHeight, tolerance, firstElement, lastBounds);
                            }
                        }
                    }

                    lastBounds = bounds;
                }
            }

            // Only lines built by mergeWith get their Y changed.
            if(!modified) {
                return;
            }

            // now align all other elements to the same y
            for( DrawableElement elem : elements ) {
                // Text and text-linked annotations move exactly onto the line Y.
                if(isTextElement(elem) || ((elem.getType() == ElementType.Annotation && ((AnnotationElement)elem).isLinkedToText()))) {
                    elem.setY(y);
                } else if(!textOnly) {
                    if(throwAligment) {
                        // Other elements move to 0.05 above or below the line Y, keeping the side
                        // they were on.
                        elem.setY(y + ((elem.getY() < y) ? -0.05 : 0.05));
                    } else {
                        elem.setY(y);
                    }
                }
            }
        }

        /**
         * Returns true when a superscript or subscript style was applied. Elements with negative
         * height use separate checks against their own Y and y minus the average height.
         */
        private boolean adjustScript(double avgTextHeight, double tolerance, DrawableElement elem, Rectangle2D bounds) {
            boolean lastWasSubOrSuperScript = true;
            if (elem.getBounds().getHeight() < 0) {
                if(y - elem.getY() > tolerance) {
                    applySuperscript( elem );
                } else if(bounds.getMinY() - (y - avgTextHeight) > tolerance) {
                    applySubscript( elem );
                } else {
                    lastWasSubOrSuperScript = false;
                }
            } else {
                if((y + avgTextHeight) - bounds.getMaxY() > tolerance) {
                    applySuperscript( elem );
                } else if(bounds.getMinY() - y > tolerance) {
                    applySubscript( elem );
                } else {
                    lastWasSubOrSuperScript = false;
                }
            }
            return lastWasSubOrSuperScript;
        }

        /**
         * Heights are weighted by label length. Example: height 10 with 4 characters and height 6
         * with 1 character give 46/5 = 9.2.
         */
        private double averageTextHeight() {
            double weightedTextHeight = 0D;
            int letterCount = 0;
            for( DrawableElement elem : elements ) {
                if(isTextElement(elem)) {
                    letterCount += elem.getLabel().length();
                    weightedTextHeight += Math.abs(elem.getBounds().getHeight()) * elem.getLabel().length();
                }
            }
            return weightedTextHeight / letterCount;
        }

        private boolean isTextElement(DrawableElement elem) {
            return elem.getType() == ElementType.TextWord || elem.getType() == ElementType.Text || elem.getType() == ElementType.TextInfo;
        }

        private void applySuperscript( DrawableElement elem ) {
            if( elem instanceof TextElement ) {
                ((TextElement) elem).getStyle().setSuperscript();
            }
            if( elem instanceof WordElement ) {
                ((WordElement) elem).getStyle().setSuperscript();
            }
        }

        private void applySubscript( DrawableElement elem ) {
            if( elem instanceof TextElement ) {
                ((TextElement)elem).getStyle().setSubscript();
            }
            if( elem instanceof WordElement ) {
                ((WordElement) elem).getStyle().setSubscript();
            }
        }

        public void mergeWith( TextLine line ) {
            if( line == null ) {
                return;
            }
            double w0 = computeWeight(elements);
            double w1 = computeWeight(line.elements);
            // The merged y is weighted by computeWeight. Example: a text line at y 100 with weight
            // 50 and a shape line at y 106 with weight 1 give (5000 + 106) / 51 ≈ 100.1.
            this.y = (w0 * y + w1 * line.y) / (w0 + w1);
            this.elements.addAll( line.elements );
            this.width = this.elements.stream().mapToDouble(el -> el.getBounds().getWidth()).sum();
            this.hasText |= line.hasText;
            this.height = Math.max(this.height, line.height);
            // Takes over the successor of an adjacent line; the caller fixes the links around line.
            if( this.next == line ) {
                this.next = line.next;
            }
            this.ratio = computeRatio();
            // Marks the line for alignToLine and rules it out as the super line in isScriptOf.
            this.modified = true;
        }

        /**
         * Text and TextWord weigh characters times height, e.g. 5 characters at height 10 weigh
         * 50. Structural elements sum their children. Everything else, TextInfo included, weighs
         * 1.
         */
        private double computeWeight( List<DrawableElement> elementsList ) {
            double w = 0;
            for( DrawableElement elem : elementsList ) {
                switch (elem.getType()) {
                    case Text:
                    case TextWord:
                        double elemHeight = Math.abs(elem.getBounds().getHeight());
                        w += elem.getLabel().length() * elemHeight;
                        break;
                    default:
                        if (elem.getType().isStructuralType() && elem instanceof StructureElement) {
                            w += computeWeight( ( (StructureElement)elem ).getChildren() );
                        } else {
                            w += 1D;
                        }
                }
            }
            return w;
        }

        private void setNext( TextLine next ) {
            this.next = next;
            // update ratio
            this.ratio = computeRatio();
        }

        /**
         * The ratio is the vertical distance to the next line measured in line heights. Example: y
         * 100 and 103, heights 10 and 12, equal element counts: size is 11 and the ratio is 3/11 ≈
         * 0.27.
         */
        private double computeRatio() {
            // Integer.MAX_VALUE keeps the last line from having the smallest ratio.
            if( next == null ) {
                return Integer.MAX_VALUE; // ratio is obsolete
            }
            double size;
            // A height of exactly 1 is what getElementHeight returns for blank text and unstroked
            // shapes. In that case the other line's height is used, with a floor of 0.1.
            if( height == 1 ) {
                // only empty words: use next heights
                size = Math.max( 0.1, next.height );
            } else if( next.height == 1 ) {
                // only empty words: use heights
                size = Math.max( 0.1, this.height );
            } else if( elements.size() < next.elements.size() ) {
                // more elements in the next line: use its height
                size = next.height;
            } else if( elements.size() > next.elements.size() ) {
                // more elements in the current line: use its height
                size = this.height;
            } else {
                // use the average of both lines
                size = (this.height + next.height) / 2;
            }
            double ratio = Math.abs( (this.y - next.y) / size );
            // Lines too far apart by ratio still merge when their words overlap. A ratio of 0 puts
            // them first in the set.
            if( ratio > tolerance && overlaps( next )) {
                // a ratio of "0" forces the overlapping lines to be merged
                ratio = 0D;
            }
            return ratio;
        }

        /**
         * Both lines need text. Their bounds, widened by the space width, must intersect before
         * word spans are compared.
         */
        public boolean overlaps(TextLine nextLine ) {
            if( nextLine != null && hasText && nextLine.hasText ) {
                // first we determine if the two lines are in the same X-Space
                Rectangle2D bounds1 = getTextBounds();
                Rectangle2D bounds2 = nextLine.getTextBounds();
                if(bounds1 != null && bounds2 != null && bounds1.intersects( bounds2 ) ) {
                    // if they are, we collect the text elements of both lines sorted by X and test them
                    List<WordSpan> wordSpans = new ArrayList<>();
                    for( DrawableElement el : elements ) {
                        if( isTextElement( el ) ) {
                            wordSpans.add( new WordSpan( el, 1 ) );
                        }
                    }
                    for( DrawableElement el : nextLine.elements ) {
                        if( isTextElement( el ) ) {
                            wordSpans.add( new WordSpan( el, 2 ) );
                        }
                    }
                    // Spans are sorted by x, so once one is not close, later ones are not either,
                    // and the inner loop stops.
                    Collections.sort( wordSpans );
                    for( int i = 0; i < wordSpans.size()-1; i++ ) {
                        WordSpan word1 = wordSpans.get(i);
                        for (int j = i+1; j < wordSpans.size(); j++) {
                            WordSpan word2 = wordSpans.get(j);
                            if (!word1.isCloseTo( word2 )) {
                                break;
                            }
                            if( word1.canJoin( word2 ) ) {
                                return true;
                            }
                        }
                    }

                }
            }
            return false;
        }

        private Rectangle2D getTextBounds() {
            Rectangle2D bounds2D = null;
            for( DrawableElement el : elements ) {
                if(el.getType() == ElementType.Text || el.getType() == ElementType.TextWord) {
                    if( bounds2D == null ) {
                        bounds2D = getBounds( el );
                    } else {
                        Rectangle2D.union( bounds2D, getBounds( el ), bounds2D );
                    }
                }
            }
            return bounds2D;
        }

        private Rectangle2D getBounds( DrawableElement el ) {
            Rectangle2D bounds2D = el.getBounds();
            double spaceWidth = getSpaceWidth(el);

            // inverted height
            if( bounds2D.getMaxY() < bounds2D.getMinY() ) {
                // Negative heights are flipped into a positive rectangle so intersects works; both
                // sides grow by the space width.
                return new Rectangle2D.Double( bounds2D.getMinX() - spaceWidth, bounds2D.getMaxY(), bounds2D.getWidth() + 2 * spaceWidth, bounds2D.getMinY() - bounds2D.getMaxY() );
            }

            return new Rectangle2D.Double( bounds2D.getX() - spaceWidth, bounds2D.getY(), bounds2D.getWidth() + 2 * spaceWidth, bounds2D.getHeight() );
        }

        /**
         * The first line is tested as a script of the second. It is rejected in any of these
         * cases: the upper line's ratio exceeds 0.85; the sub line has fewer elements (integer
         * division); the sub line is less than twice as wide or lower than the super line; the
         * super line was already merged or has no text; the gap below the upper line exceeds its
         * height.
         */
        private static boolean isScriptOf( TextLine superScriptLine, TextLine subScriptLine ) {
            // let's check if all text elements in superScriptOption have another element within the same X-Space:
            TextLine small = superScriptLine.y < subScriptLine.y ? superScriptLine : subScriptLine;
            if(small.ratio > 0.85 // then we would probably have merged before
                    || subScriptLine.elements.size()/superScriptLine.elements.size() < 1
                    || subScriptLine.width/superScriptLine.width < 2
                    || superScriptLine.modified || subScriptLine.height < superScriptLine.height // height rule
                    || small.normedMinY + small.height < small.next.normedMinY // too much gap, so no script
                    || !superScriptLine.hasText) {
                return false;
            }
            // Example: a sub line of height 12 allows a horizontal slack of 4.
            double spaceWidth = subScriptLine.height / 3; // use height instead spaceWidth of word, for better script calculation
            boolean anyText = false;
            for( DrawableElement elem : superScriptLine.elements ) {
                if( elem.getType() != ElementType.Text || ((TextElement)elem).getText().trim().length() == 0 ) {
                    // only non-blank text elements are considered for sup-/sub-script
                    continue;
                }
                Rectangle2D elBounds = elem.getBounds();
                double x1 = elBounds.getMinX();
                double x2 = elBounds.getMaxX();
                boolean found = false;

                // Each non-blank Text element of the super line needs a non-blank Text element
                // with a larger font size in the other line within that slack. One miss rejects
                // the whole line.
                for( DrawableElement subElem : subScriptLine.elements ) {
                    if( subElem.getType() == ElementType.Text && ((TextElement)subElem).getFontSize() > ((TextElement)elem).getFontSize() ) {
                        Rectangle2D subElBounds = subElem.getBounds();
                        if( x2 + spaceWidth > subElBounds.getMinX() && x1 < subElBounds.getMaxX() + spaceWidth
                                && ((TextElement)subElem).getText().trim().length() > 0 ) {
                            anyText = true;
                            found = true;
                            break;
                        }
                    }
                }
                if( !found ) {
                    return false;
                }
            }
            return anyText; // only if at least one of the super/subscript fonts have actual text we consider them as sub/superscript
        }

        private boolean markPreviousIfScript() {
            if( next == null ) {
                return false;
            }
            // Treats the next line as the script of this one.
            boolean isSpript = isScriptOf( next, this);
            if(isSpript) {
                next.markAsIndex();
            }
            return isSpript;
        }

        private boolean markSelfIfScript() {
            if( next == null ) {
                return false;
            }
            // Treats this line as the script of the next one.
            boolean isSpript = isScriptOf( this, next);
            if(isSpript) {
                markAsIndex();
            }
            return isSpript;
        }

        private void markAsIndex() {
            for( DrawableElement elem : elements ) {
                if( elem instanceof TextElement ) {
                    ((TextElement)elem).setIndex( true );
                }
            }
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            for( DrawableElement el : elements ) {
                if( el.getType() == ElementType.Text || el.getType() == ElementType.TextWord ) {
                    if( sb.length() > 0 ) {
                        sb.append( ' ' );
                    }
                    sb.append( el.getType() == ElementType.Text ? ((TextElement) el).getText() : ((WordElement)el).getLabel() );
                } else {
                    sb.append('[').append(el.getType().name()).append("] ");
                }
            }
            if( sb.length() == 0 ) {
                sb.append( elements.get( 0 ).toString() );
            }
            return "Line @"+new DecimalFormat("0.##").format( y )+" = " + sb.toString() + " (ratio=" + ratio + ")";
        }

        /**
         * This is the order of the ratio set: ratio, then y, then ID of the first element. A
         * TreeSet keeps two lines equal in all three only once.
         */
        public int compareByRatio( TextLine line ) {
            int ratioComparison = Double.compare(this.ratio, line.ratio);
            if(ratioComparison == 0) {
                int yComparison = Double.compare(this.y, line.y);
                if(yComparison != 0) {
                    return yComparison;
                }
                DrawableElement e0 = this.elements.get( 0 );
                DrawableElement e1 = line.elements.get( 0 );
                return e0.getElementID().compareTo( e1.getElementID() );
            }
            return ratioComparison;
        }

        @Override
        public int compareTo( Object o ) {
            return compareByRatio( (TextLine)o );
        }

    }

    /**
     * source is 1 or 2 and tells the two compared lines apart.
     */
    private static class WordSpan implements Comparable {

        private DrawableElement element;
        private int source;
        private double spaceWidth;
        private double x;
        private double maxX;
        private double minY;
        private double maxY;

        public WordSpan( DrawableElement element, int source ) {
            super();
            this.element = element;
            this.source = source;
            this.spaceWidth = getSpaceWidth(element);
            Rectangle2D bounds = element.getBounds();
            this.maxX = bounds.getMaxX();
            this.x = element.getX();
            this.minY = LocationUtils.getMinY(bounds);
            this.maxY = LocationUtils.getMaxY(bounds);
        }

        public boolean canJoin( WordSpan word2 ) {
            // Spans from the same line never join.
            if( word2.source == this.source ) {
                return false; // same line
            }
            Point2D.Double p1 = new Point2D.Double( maxX, 0 );
            Point2D.Double p2 = new Point2D.Double( word2.x, 0 );
            if( TextModuleUtils.canJoinOnOneWord( Math.min(spaceWidth, word2.spaceWidth), p1, p2 ) ) {
                // let's check that we have some vertical overlap
                double commonHeight = Math.min(maxY, word2.maxY) - Math.max(minY, word2.minY);
                // A join is rejected only when the shared height is below half of both heights.
                if(commonHeight < (maxY - minY) / 2 && commonHeight < (word2.maxY - word2.minY) / 2) {
                    return false; // less than half of the common height
                }
                return true;
            }
            return false;
        }

        /**
         * cheap method to check how much it is worth to call {@link WordSpan#canJoin}
         * @param word to check with
         * @return true only if the next item might be used
         */
        public boolean isCloseTo( WordSpan word ) {
            // Allows a gap of up to two space widths.
            return word.x < maxX + 2 * spaceWidth;
        }

        public int compareX( WordSpan word ) {
            return Double.compare( this.element.getX(), word.element.getX() );
        }

        @Override
        public String toString() {
            return element.getLabel() + '#' + source;
        }

        @Override
        public int compareTo( Object o ) {
            return compareX( (WordSpan)o );
        }
    }

    private static double getSpaceWidth( DrawableElement el ) {
        if(el.getType() == ElementType.Text) {
            return ((TextElement)el).getStyle().getWsWidthScaled();
        } else if(el.getType() == ElementType.TextWord) {
            // TextWord space widths are truncated to whole units, e.g. 3.7 gives 3. Other types
            // give 0, so their bounds are not widened.
            return (int)((WordElement)el).getStyle().getWsWidthScaled();
        } else {
            return 0;
        }
    }


}
