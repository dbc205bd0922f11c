package com.inet.pdfc.plugin.docxparser.view.table;

import com.inet.pdfc.plugin.docxparser.document.elements.DocumentElement;
import com.inet.pdfc.plugin.docxparser.document.paragraph.Paragraph;
import com.inet.pdfc.plugin.docxparser.document.table.TableElement;
import com.inet.pdfc.plugin.docxparser.view.paragraph.PageBreakPosition;

/**
 * Stores position data for a break in a table cell.
 */
public class CellBreak
{
    /**
     * The type of break.
     */
    public static enum BreakKind
    {
        Table, Paragraph
    }

    /**
     * Set only by the table constructor. Its presence alone decides getKind, so a table break
     * built with a null child reports Paragraph.
     */
    private TableBreak tableBreak;

    private DocumentElement element;

    private PageBreakPosition paragraphView;

    private boolean atEnd;

    /**
     * Create a new break for a cell. The {@link #getKind()} method returns {@link BreakKind#Table} for this instance.
     *
     * @param tableElement the element to break
     * @param childBreak the break in the child
     * @param atEnd <code>true</code> if the break is at end of the child.
     */
    public CellBreak( TableElement tableElement, TableBreak childBreak, boolean atEnd )
    {
        this.tableBreak = childBreak;
        this.element = tableElement;
        this.atEnd = atEnd;
    }

    /**
     * Create a new break for a cell. The {@link #getKind()} method returns {@link BreakKind#Paragraph} for this instance.
     *
     * @param paragraph the element to break
     * @param paragraphView the paragraph break.
     * @param atEnd <code>true</code> if the break is at end of the child.
     */
    public CellBreak( Paragraph paragraph, PageBreakPosition paragraphView, boolean atEnd )
    {
        this.paragraphView = paragraphView;
        this.element = paragraph;
        this.atEnd = atEnd;
    }

    @Override
    public boolean equals( Object obj )
    {
        // A null argument fails the instanceof test and yields false.
        if( !( obj instanceof CellBreak ) )
        {
            return false;
        }
        CellBreak o = (CellBreak)obj;
        // The element is compared by identity, so breaks in equal-looking but distinct elements
        // differ. The nested breaks are compared by value, and two nulls count as equal.
        return o.atEnd == this.atEnd && o.element == this.element
            && ( paragraphView != null ? paragraphView.equals( o.paragraphView ) : o.paragraphView == null )
            && ( tableBreak != null ? tableBreak.equals( o.tableBreak ) : o.tableBreak == null );
    }

    /**
     * Get the kind of break.
     *
     * @return the kind
     */
    public BreakKind getKind()
    {
        // Derived from which field is set, not from which constructor ran.
        return tableBreak != null ? BreakKind.Table : BreakKind.Paragraph;
    }

    /**
     * Get the element that is the container of the break.
     *
     * @return the element
     */
    public DocumentElement getElement()
    {
        return element;
    }

    /**
     * Get the paragraph break of this cell break. May be <code>null</code>.
     *
     * @return the paragraph break
     */
    public PageBreakPosition getParagraphView()
    {
        return paragraphView;
    }

    /**
     * Get the table break that was detected for the break. May be <code>null</code>.
     *
     * @return the break
     */
    public TableBreak getTableBreak()
    {
        return tableBreak;
    }

    /**
     * Check if the break is at the end of the element or at the begin of the element.
     *
     * @return <code>true</code> for an end break.
     */
    public boolean isAtEnd()
    {
        return atEnd;
    }

    @Override
    public String toString()
    {
        // Uses getKind, so the printed kind follows the same null rule.
        return "CellBreak: " +  getKind() + " " + element;
    }
}
