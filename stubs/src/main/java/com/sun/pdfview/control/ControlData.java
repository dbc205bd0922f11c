// Stand-in for the PDF library's class com.sun.pdfview.control.ControlData; the form fields are read by Apache PDFBox.
package com.sun.pdfview.control;

import java.awt.geom.Rectangle2D;

import com.sun.pdfview.PDFObject;

/**
 * A form field widget on a page.
 */
public class ControlData
{
    /**
     * The state of a check box.
     */
    public enum CBSTATE
    {
        on, off, undefined
    }

    private final PDFObject annot;

    private final String fieldType;

    private final String fieldName;

    private final String fieldValue;

    private final int flags;

    private final CBSTATE state;

    private final Rectangle2D bounds;

    private final int pageNumber;

    /**
     * @param annot the field dictionary
     * @param fieldType the field type: Tx, Ch, Btn or Sig
     * @param fieldName the fully qualified field name
     * @param fieldValue the value of the field
     * @param flags the field flags
     * @param state the appearance state of a button
     * @param bounds the bounds, y counted from the bottom of the page
     * @param pageNumber the index of the page
     */
    public ControlData( PDFObject annot, String fieldType, String fieldName, String fieldValue, int flags, CBSTATE state,
                        Rectangle2D bounds, int pageNumber )
    {
        this.annot = annot;
        this.fieldType = fieldType;
        this.fieldName = fieldName;
        this.fieldValue = fieldValue;
        this.flags = flags;
        this.state = state;
        this.bounds = bounds;
        this.pageNumber = pageNumber;
    }

    public PDFObject getAnnot()
    {
        return annot;
    }

    public String getFieldType()
    {
        return fieldType;
    }

    public String getFieldName()
    {
        return fieldName;
    }

    public String getFieldValue()
    {
        return fieldValue;
    }

    public int getFlags()
    {
        return flags;
    }

    public CBSTATE getState()
    {
        return state;
    }

    public Rectangle2D getBounds()
    {
        return bounds;
    }

    public int getPageNumber()
    {
        return pageNumber;
    }
}
