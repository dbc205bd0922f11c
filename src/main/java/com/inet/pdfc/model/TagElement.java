/*
 * Serializable value holders for a structure tag. A TagElement carries optional LayoutAttributes,
 * which hold five optional values. All fields are final and set only by the constructors, though
 * getBBox returns the stored rectangle itself.
 */
package com.inet.pdfc.model;

import com.inet.annotations.InternalApi;

import java.awt.geom.Rectangle2D;
import java.io.Serializable;

/**
 * A tag of the logical structure of a tagged document, e.g. a table cell, with its layout attributes.
 */
@InternalApi
public class TagElement implements Serializable {

    private final LayoutAttributes layoutAttributes;

    /**
     * @param layoutAttributes the layout attributes of the tag, may be null
     */
    public TagElement( LayoutAttributes layoutAttributes ) {
        this.layoutAttributes = layoutAttributes;
    }

    /**
     * @return the layout attributes, null if the tag has none
     */
    public LayoutAttributes getLayoutAttributes() {
        return layoutAttributes;
    }

    /**
     * The layout attributes of a tag; each is null if the tag doesn't set it.
     */
    public static class LayoutAttributes implements Serializable {

        /**
         * Serialization works only if the stored Rectangle2D subclass is serializable, as
         * Rectangle2D.Double and Rectangle2D.Float are.
         */
        private final Rectangle2D bBox;

        /**
         * Boxed so that an unset width stays distinguishable from a width of 0; the same holds for
         * the height.
         */
        private final Double width;

        private final Double height;

        /**
         * A cell spanning two columns holds 2, while null leaves the span unset, distinct from any
         * number.
         */
        private final Integer colSpan;

        private final Integer rowSpan;

        /**
         * @param bBox the bounding box of the content
         * @param width the width
         * @param height the height
         * @param colSpan the number of columns a table cell spans
         * @param rowSpan the number of rows a table cell spans
         */
        public LayoutAttributes( Rectangle2D bBox, Double width, Double height, Integer colSpan, Integer rowSpan ) {
            this.bBox = bBox;
            this.width = width;
            this.height = height;
            this.colSpan = colSpan;
            this.rowSpan = rowSpan;
        }

        /**
         * @return the bounding box of the content
         */
        public Rectangle2D getBBox() {
            return bBox;
        }

        /**
         * @return the width
         */
        public Double getWidth() {
            return width;
        }

        /**
         * @return the height
         */
        public Double getHeight() {
            return height;
        }

        /**
         * @return the number of columns a table cell spans
         */
        public Integer getColSpan() {
            return colSpan;
        }

        /**
         * @return the number of rows a table cell spans
         */
        public Integer getRowSpan() {
            return rowSpan;
        }
    }
}
