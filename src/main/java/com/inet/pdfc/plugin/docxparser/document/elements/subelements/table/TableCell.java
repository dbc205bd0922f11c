package com.inet.pdfc.plugin.docxparser.document.elements.subelements.table;

import com.inet.pdfc.plugin.docxparser.document.elements.DocumentElement;
import com.inet.pdfc.plugin.docxparser.document.elements.style.ElementStyle;
import com.inet.pdfc.plugin.docxparser.document.table.TableElement;
import com.inet.pdfc.plugin.docxparser.document.utilities.DocxConversionUtils;

import java.awt.Color;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTextDirection;

/**
 * A single cell of a table.
 */
public class TableCell
{

    private int positionX;

    private int initialX;

    private int positionY;

    private int initialY;

    private int height;

    private int gridSpan;

    private boolean merged;

    private STTextDirection.Enum textDirection;

    private ElementStyle style;

    private ArrayList<DocumentElement> elements;

    private Insets insets;

    /**
     * @param table the table of this cell
     * @param positionX the initial X position
     * @param positionY the initial Y position
     * @param style the style of this cell
     */
    public TableCell( TableElement table, int positionX, int positionY, ElementStyle style )
    {
        // The initial position is recorded only here. The setters move just the current position,
        // and addElement compares that position against the initial one.
        this.positionX = positionX;
        initialX = positionX;
        this.positionY = positionY;
        initialY = positionY;
        this.style = style;
        // the margins of the style are used as insets, negative values are clamped to zero
        insets = style.getMargins();
        if( insets != null )
        {
            // Insets takes top, left, bottom, right in that order. Clamping keeps a negative
            // margin from shrinking the content area; for example, margins (-5, 10, 0, 3) become
            // (0, 10, 0, 3).
            insets = new Insets( Math.max( 0, insets.top ), Math.max( 0, insets.left ), Math.max( 0, insets.bottom ), Math.max( 0, insets.right ) );
        }
        else
        {
            // A style without margins gives zero insets, so getInsets never returns null.
            insets = new Insets( 0, 0, 0, 0 );
        }
        elements = new ArrayList<>();
    }

    /**
     * @return the style of this cell
     */
    public ElementStyle getStyle()
    {
        return style;
    }

    /**
     * sets the color on a copy of the style of this cell
     * @param color the RGB-color that we wish to apply.
     */
    public void setColor( Color color )
    {
        // The style is copied first because the same style object is passed to copies of this
        // cell, and changing it in place would recolor them too.
        style = style.copy();
        style.setColor( color );
    }

    /**
     * set X position of cell.
     * @param positionX the X position
     */
    public void setPositionX( int positionX )
    {
        this.positionX = positionX;
    }

    /**
     * set Y position of cell.
     * @param positionY the Y position
     */
    public void setPositionY( int positionY )
    {
        this.positionY = positionY;
    }

    /**
     * get X position of cell.
     * @return positionX the X position
     */
    public int getPositionX()
    {
        return positionX;
    }

    /**
     * get Y position of cell.
     * @return positionY the Y position
     */
    public int getPositionY()
    {
        return positionY;
    }

    /**
     * get initial X position of cell.
     * @return the initial X position
     */
    public int getInitialX()
    {
        return initialX;
    }

    /**
     * get initial Y position of cell.
     * @return the initial Y position
     */
    public int getInitialY()
    {
        return initialY;
    }

    /**
     * add element to elementList.
     * @param element that is to be added.
     */
    public void addElement( DocumentElement element )
    {
        // Elements are always kept while the cell is still at its initial Y position. Once
        // positionY differs from initialY, empty elements are dropped, so only content is added
        // there.
        if( getInitialY() == getPositionY() || !element.isEmpty() )
        {
            elements.add( element );
        }
    }

    /**
     * @return List&lt;Element&gt; elements
     */
    public List<DocumentElement> getElements()
    {
        // This returns the list itself, so elements added through it skip the empty-element filter
        // in addElement.
        return elements;
    }

    /**
     * set gridSpan of Cell.
     * @param gridSpan the gridSpan.
     * @param merged to set the cell.
     */
    public void setSpan( int gridSpan, boolean merged )
    {
        this.gridSpan = gridSpan;
        this.merged = merged;
    }

    /**
     * get gridSpan of Cell.
     * @return the gridSpan.
     */
    public int getGridSpan()
    {
        return gridSpan;
    }

    /**
     * get height of Cell.
     * @return the cell's height.
     */
    public int getHeight()
    {
        return height;
    }

    /**
     * set height of Cell.
     * @param height the height.
     */
    public void setHeight( int height )
    {
        this.height = height;
    }

    /**
     * get cell's insets of Cell. first is top, second is left, third is bottom, last is right.
     * @return the cell's insets.
     */
    public Insets getInsets()
    {
        return insets;
    }

    /**
     * @param ste text direction
     */
    public void setTextDirection( STTextDirection.Enum ste )
    {
        textDirection = ste;
    }

    /**
     * @param table the table of the copy
     * @return copy of table cell
     */
    public TableCell copy( TableElement table )
    {
        // The cell is built from the initial position so that initialX and initialY carry over,
        // and then the current position is restored. The insets are computed again from the shared
        // style.
        TableCell newCell = new TableCell( table, initialX, initialY, style );
        newCell.positionY = positionY;
        newCell.positionX = positionX;
        newCell.height = height;
        newCell.gridSpan = gridSpan;
        newCell.merged = merged;
        newCell.elements = DocxConversionUtils.collectElementValues( elements );
        return newCell;
    }
}
