package com.inet.pdfc.plugin.docxparser.document.elements.subelements.drawing;

import com.inet.pdfc.plugin.docxparser.DocXParserPlugin;
import com.inet.pdfc.plugin.docxparser.document.utilities.DocxConversionUtils;
import com.inet.pdfc.plugin.docxparser.view.PageProperties;

import javax.annotation.Nonnull;

/**
 * Encapsulates the anchor data
 */
public class Anchor {

    /**
     * Anchor relative to which the object is positioned
     */
    public enum AnchorPosition {

        /**
         * The anchor location is relative to the edges of the physical page
         */
        page,

        /**
         * The anchor location is relative to the page margins
         */
        margin,

        /**
         * The anchor location is relative to the margins on the inside edge of the page (for left/right text direction) or the outside edge of the page (for right/left text direction)
         */
        insideMargin,

        /**
         * The anchor location is relative to the margins on the outside edge of the page (for left/right text direction) or the inside edge of the page (for right/left text direction)
         */
        outsideMargin,

        /**
         * The anchor location is relative to the text run the object is currently anchored to
         */
        text,

        /**
         * The anchor location is relative to the top of the paragraph beside which the object is anchored.
         */
        paragraph,

        /**
         * The anchor location is relative to the lines beside which the object is anchored.
         */
        line,

        /**
         * The anchor location is relative to the top of the page margin.
         */
        topMargin,

        /**
         * The anchor location is relative to the bottom of the page margin.
         */
        bottomMargin,

        /**
         * The anchor location is relative to the inside edge of the column with which the object is anchored.
         */
        column,

        /**
         * The anchor location is relative to the position of the character with which the object is anchored.
         */
        character,

        /**
         * The anchor location is relative to the left edge of the page margin.
         */
        leftMargin,

        /**
         * The anchor location is relative to the right edge of the page margin.
         */
        rightMargin
    }

    /**
     * Align type relative to the reference which the object is positioned
     */
    public enum AnchorAlign {

        /**
         * The anchor aligned to the top of the referenced object
         */
        top,

        /**
         * The anchor aligned to the left of the referenced object
         */
        left,

        /**
         * The anchor aligned to the right of the referenced object
         */
        right,

        /**
         * The anchor aligned to the center of the referenced object
         */
        center,

        /**
         * The object is aligned to the inside of the referenced object (for left/right text flow: left; otherwise: right)
         */
        inside,

        /**
         * The object is aligned to the outside of the referenced object (for left/right text flow: right; otherwise: left)
         */
        outside,

        /**
         * The object is inline, it's anchored position set according to the text flow.
         */
        inline,

        /**
         * The object is aligned to the bottom of the referenced object
         */
        bottom
    };


    private AnchorPosition position;

    private AnchorAlign align;

    private double offset;

    /**
     * When set, offset is a share of a reference length given in millionths rather than an
     * absolute distance.
     */
    private boolean isPercentage;

    private boolean isVertical;

    /**
     * Creates a new anchor based on the given data
     *
     * @param referenceType the reference type
     * @param align         the align type
     * @param value         the offset to the reference position
     * @param isPercentage  if true, the offset is relative and must be calculated. The supplied value must be from 0 to 1000000
     * @param isVertical    if the element is positioned vertically
     */
    public Anchor(String referenceType, String align, double value, boolean isPercentage, boolean isVertical) {
        // Unknown strings do not throw. They are logged and mapped to bottomMargin and bottom.
        // "char" is accepted as an alias for character.
        this(parseReference(referenceType), parseAlign(align), value, isPercentage, isVertical);
    }

    /** Creates a new anchor based on the given data */
    public Anchor(AnchorPosition reference, @Nonnull AnchorAlign align, double value, boolean isPercentage, boolean isVertical) {
        this.isVertical = isVertical;
        position = reference;
        this.align = align;
        offset = value;
        this.isPercentage = isPercentage;
    }

    /** The align type defines how the object should be aligned to the reference position */
    public AnchorAlign getAlign() {
        return align;
    }

    /** The reference position */
    public AnchorPosition getPosition() {
        return position;
    }

    /**
     * The offset to the reference position.
     * <p>Note: If the offset is a relative value, then it should be able to get the value between 0 and 1000000.
     */
    public double getOffset() {
        return offset;
    }

    //calculate the relative offset value out of the offset percentage value
    public double calculateRelativeValue(PageProperties pageProperties) {
        double base = 0;
        switch (getPosition()) {
            case page:
                base = isVertical?pageProperties.getPageHeight():pageProperties.getPageWidth();
                break;
            case margin:
                return (isVertical?pageProperties.getTopMargin():pageProperties.getLeftMargin())+(isVertical?pageProperties.getPageHeight()-pageProperties.getTopMargin()-pageProperties.getBottomMargin():pageProperties.getPageWidth()-pageProperties.getLeftMargin()-pageProperties.getRightMargin())*offset/1000000.0;
            case bottomMargin:
                base = pageProperties.getBottomMargin();
                break;
            case topMargin:
                base = pageProperties.getPageHeight()-pageProperties.getTopMargin()-pageProperties.getBottomMargin();
                break;
            case leftMargin:
                base = pageProperties.getPageWidth()-pageProperties.getLeftMargin()-pageProperties.getRightMargin();
                break;
            default:
                DocXParserPlugin.LOGGER.error("Anchor calculateRelativeValue "+getPosition()+" not implemented!");
        }
        if(DocxConversionUtils.enabledFlag)DocXParserPlugin.LOGGER.debug("relative => "+(base*offset/1000000)+" \tisVertical => "+isVertical +"\tpercent => "+(offset/100));
        return base*offset/1000000;
    }

    private static AnchorPosition parseReference(String str) {
        try {
            if ("char".equals(str)) {
                return AnchorPosition.character;
            }
            return AnchorPosition.valueOf(str);
        } catch (Exception e) {
            IllegalArgumentException ex = new IllegalArgumentException("Unknown reference type '" + str + "'");
            ex.initCause(e);
            DocXParserPlugin.LOGGER.error(ex);
            return AnchorPosition.bottomMargin;
        }
    }

    private static AnchorAlign parseAlign(String str) {
        try {
            return AnchorAlign.valueOf(str);
        } catch (Exception e) {
            IllegalArgumentException ex = new IllegalArgumentException("Unknown align type '" + str + "'");
            ex.initCause(e);
            DocXParserPlugin.LOGGER.error(ex);
            return AnchorAlign.bottom;
        }
    }
    /**
     * Calculates the position of the object.
     * @param pageProperties    the page properties
     * @param elementLength     width for horizontal and height for vertical
     * @param paragraphPosition the x position for horizontal and y for vertical
     * @return the position
     */
    public double calculatePosition(PageProperties pageProperties, double elementLength, double paragraphPosition) {
        if(isPercentage){
            return calculateRelativeValue(pageProperties);
        }
        double position = 0;
        AnchorPosition anchorPosition = getPosition();

        if (anchorPosition == null) {
            DocXParserPlugin.LOGGER.debug("Drawing calculate position "+anchorPosition +" not implemented!");
            return getOffset();
        }
        // Vertically, page, topMargin, insideMargin and unhandled positions use the offset as is.
        // paragraph, line and text add it to paragraphPosition, and margin adds it to the top
        // margin.
        if(isVertical){
            switch (anchorPosition) {
                case page:
                    position = getOffset();
                    break;
                case margin:
                    position = pageProperties.getTopMargin() + getOffset();
                    break;
                case bottomMargin:
                    // Starts at the bottom margin edge: with page height 1000, bottom margin 100
                    // and offset 20 the result is 920.
                    position = pageProperties.getPageHeight()-pageProperties.getBottomMargin() + getOffset();
                    break;
                case topMargin:
                    position = getOffset();
                    break;
                case insideMargin:
                    position = getOffset();
                    break;
                case paragraph:
                    position = paragraphPosition + getOffset();
                    break;
                case line:
                    position = paragraphPosition + getOffset();
                    break;
                case outsideMargin:
                    position = pageProperties.getPageHeight()-pageProperties.getBottomMargin() + getOffset();
                    break;
                case text:
                    position = paragraphPosition + getOffset();
                    break;
                default:
                    position = getOffset();
                    DocXParserPlugin.LOGGER.error("Drawing calculate vertical position "+anchorPosition +" not implemented!");
                    break;
            }
        } else {
            // Horizontally, only page, margin and column anchors take center and right alignment
            // into account; every other align keeps the offset-based position.
            switch (anchorPosition) {
                case page:
                    position = getOffset();
                    switch(getAlign()){
                        case center:
                            // Page width 600 and element width 100 give 250 plus the offset.
                            position = (pageProperties.getPageWidth() - elementLength) / 2 + getOffset();
                            break;
                        case right:
                            position = pageProperties.getPageWidth() - elementLength + getOffset();
                            break;
                    }
                    break;
                case margin:
                    position = pageProperties.getLeftMargin() + getOffset();
                    switch(getAlign()){
                        case center:
                            position = pageProperties.getLeftMargin() + (pageProperties.getPageWidth() - pageProperties.getRightMargin() - pageProperties.getLeftMargin() - elementLength) / 2;
                            break;
                        case right:
                            position = pageProperties.getPageWidth() - pageProperties.getRightMargin() - elementLength + getOffset();
                            break;
                    }
                    break;
                case leftMargin:
                    position = getOffset();
                    break;
                case insideMargin:
                    position = getOffset();
                    break;
                case outsideMargin:
                    position = pageProperties.getPageWidth()-pageProperties.getRightMargin() + getOffset();
                    break;
                // Uses the last column, in index order, whose start is at or left of
                // paragraphPosition. Column 0 is used when no column qualifies.
                case column:
                    double columnX = pageProperties.getColumnStart(0);
                    double columnWidth = pageProperties.getColumnWidth(0);
                    for (int i = 0;i<pageProperties.getColumnCount();i++){
                        if (pageProperties.getColumnStart(i)<=paragraphPosition){
                            columnX = pageProperties.getColumnStart(i);
                            columnWidth = pageProperties.getColumnWidth(i);
                        }
                    }
                    position = columnX + getOffset();
                    
                    switch(getAlign()){
                        case center:
                            // Column width 300 and element width 100 add 100 to the column start
                            // plus offset.
                            position += columnWidth/2-elementLength/2;
                            break;
                        case right:
                            position += columnWidth - elementLength;
                            break;
                    }
                    break;
                case rightMargin:
                    position = pageProperties.getPageWidth()-pageProperties.getRightMargin() + getOffset();
                    break;
                case character:
                    position = paragraphPosition + getOffset();
                    break;
                default:
                    // Unhandled horizontal positions fall back to the left margin plus the offset
                    // and log an error.
                    position = pageProperties.getLeftMargin() + getOffset();
                    DocXParserPlugin.LOGGER.error("Drawing calculate horizontal position "+anchorPosition +" not implemented!");
                    break;
            }
        }

        return position;
    }

    @Override
    public String toString() {
        return "Anchor{" +
                "anchorPosition=" + position +
                ", anchorAlign=" + align +
                ", anchorOffset=" + offset +
                ", isPercentageValue=" + isPercentage +
                ", isVertical=" + isVertical +
                '}';
    }
}
