// Stand-in for the PDF library's class com.sun.pdfview.PDFXref; the objects are read by Apache PDFBox.
package com.sun.pdfview;

/**
 * The reference of an indirect object.
 */
public class PDFXref
{
    private final int id;

    private final int generation;

    PDFXref( int id, int generation )
    {
        this.id = id;
        this.generation = generation;
    }

    /**
     * @return the object number
     */
    public int getID()
    {
        return id;
    }

    @Override
    public String toString()
    {
        return id + " " + generation + " R";
    }
}
