package com.inet.pdfc.generator.filter;

import com.inet.pdfc.util.ElementSorter;

import inet.elements.DrawableElement;
import inet.elements.DrawableElementXY;
import inet.elements.ElementType;

import java.awt.geom.Rectangle2D;
import java.util.Collections;
import java.util.List;

/**
 * Helper for finding the index of an element in a sorted list.
 */
public class ElementSearch {

    /**
     * A drawable element that is initialized with just a position.
     */
    public static class PointElement extends DrawableElementXY {

        /**
         * Create an instance to search for
         *
         * @param x the x position of the element we want to find
         * @param y the y position of the element we want to find
         */
        public PointElement(double x, double y) {
            // Only the position is set, because the element serves purely as a search key.
            super(0);
            setX(x);
            setY(y);
        }

        @Override
        public Rectangle2D getBounds() {
            return new Rectangle2D.Double(getX(), getY(), 0, 0);
        }

        @Override
        public int getCompareHash() {
            return 10;
        }

        @Override
        public ElementType getType() {
            return ElementType.Text;
        }

        @Override
        public String getLabel() {
            return null;
        }

    }

    /**
     * Search an element for the specific position.
     *
     * @param x x position of the searched element
     * @param y y position of the searched element
     * @param elements the elements we are seeking for the point
     * @param needsEquality if no element has the position: true returns the index of the element after the position,
     *        false the index of the element before it
     * @return the index of the element or the index of the element before or after the element we look for.
     */
    public static int findIndex(double x, double y, List<DrawableElement> elements, boolean needsEquality) {
        PointElement searchElement = new PointElement(x, y);
        // elements must already be sorted by READING_ORDER. Otherwise the binary search result is
        // undefined.
        int result = Collections.binarySearch(elements, searchElement, ElementSorter.READING_ORDER);
        if (result < 0) {
            // A miss returns -(insertion point) - 1. For example, insertion point 3 gives -4,
            // which maps to 3 (the element after) when needsEquality is true and to 2 (the element
            // before) when it is false. An insertion point of 0 with false gives -1, which is
            // clamped to 0. With true the result can equal elements.size().
            result = Math.max(0, -(result + (needsEquality ? 1 : 2)));
        }
        return result;
    }
}
