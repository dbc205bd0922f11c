package com.inet.pdfc.plugin.docxparser.document.elements.subelements.table;

import com.inet.pdfc.plugin.docxparser.document.elements.style.BorderSpec;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.ElementStyles;
import com.inet.pdfc.plugin.docxparser.document.utilities.DocxConversionUtils;

import java.awt.Color;
import java.util.HashMap;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBorder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblBorders;

/**
 * POJO for TableBorders.
 */
public class TableBorders extends ElementStyles
{

    private BorderSpec insideHorizontal;

    private BorderSpec insideVertical;

    /**
     * Creates table borders with every border set to none.
     */
    private TableBorders()
    {
        // Starting from NONE means a border that no level defines is treated as no border rather
        // than left null.
        setLeft( BorderSpec.NONE );
        setRight( BorderSpec.NONE );
        setTop( BorderSpec.NONE );
        setBottom( BorderSpec.NONE );
        this.insideHorizontal = BorderSpec.NONE;
        this.insideVertical = BorderSpec.NONE;
    }

    /**
     * Constructor that creates a border for each side and for the inside borders.
     * @param borders CTTblBorders
     * @param colors HashMap that maps the color as HEX-String to a Java-Color
     */
    public TableBorders( CTTblBorders borders, HashMap<String, Color> colors )
    {
        // Unlike overlay, every side goes through createBorder even when its element is absent, so
        // how a missing side looks depends on createBorder.
        setLeft( DocxConversionUtils.createBorder( borders.getLeft(), colors ) );
        setRight( DocxConversionUtils.createBorder( borders.getRight(), colors ) );
        setTop( DocxConversionUtils.createBorder( borders.getTop(), colors ) );
        setBottom( DocxConversionUtils.createBorder( borders.getBottom(), colors ) );
        setInsideHorizontal( DocxConversionUtils.createBorder( borders.getInsideH(), colors ) );
        setInsideVertical( DocxConversionUtils.createBorder( borders.getInsideV(), colors ) );
    }

    /**
     * @return the insideHorizontal
     */
    public BorderSpec getInsideHorizontal()
    {
        return insideHorizontal;
    }

    /**
     * @return the insideVertical
     */
    public BorderSpec getInsideVertical()
    {
        return insideVertical;
    }

    /**
     * @param insideHorizontal the insideHorizontal to set
     */
    public void setInsideHorizontal( BorderSpec insideHorizontal )
    {
        this.insideHorizontal = insideHorizontal;
    }

    /**
     * @param insideVertical the insideVertical to set
     */
    public void setInsideVertical( BorderSpec insideVertical )
    {
        this.insideVertical = insideVertical;
    }

    /**
     * Returns the overlayed version of TableBorders. Borders missing in the given ones are taken from `this` object.
     * @param tblBorders that are additional.
     * @param colors Hashmap of <? , Color>
     * @return TableBorders
     */
    public TableBorders overlay( CTTblBorders tblBorders, HashMap<String, Color> colors )
    {
        // A null override changes nothing, so this same instance is returned instead of a new one,
        // and changes to the result also affect this object.
        if( tblBorders == null )
        {
            return this;
        }
        // Make new table borders-object.
        TableBorders overlayed = new TableBorders();
        // Each side comes from the override when its element is present and is otherwise inherited
        // from this object. A new instance is built, so repeated overlay calls can layer styles
        // without altering any earlier level.
        CTBorder border = tblBorders.getLeft();
        if( border != null )
        {
            overlayed.setLeft( DocxConversionUtils.createBorder( border, colors ) );
        }
        else
        {
            overlayed.setLeft( getLeft() );
        }

        border = tblBorders.getRight();
        if( border != null )
        {
            overlayed.setRight( DocxConversionUtils.createBorder( border, colors ) );
        }
        else
        {
            overlayed.setRight( getRight() );
        }

        border = tblBorders.getTop();
        if( border != null )
        {
            overlayed.setTop( DocxConversionUtils.createBorder( border, colors ) );
        }
        else
        {
            overlayed.setTop( getTop() );
        }

        border = tblBorders.getBottom();
        if( border != null )
        {
            overlayed.setBottom( DocxConversionUtils.createBorder( border, colors ) );
        }
        else
        {
            overlayed.setBottom( getBottom() );
        }

        border = tblBorders.getInsideV();
        if( border != null )
        {
            // The inside borders are set on the fields directly. Both branches assign them, so the
            // NONE defaults from the private constructor are always replaced.
            overlayed.insideVertical = DocxConversionUtils.createBorder( border, colors );
        }
        else
        {
            overlayed.insideVertical = insideVertical;
        }

        border = tblBorders.getInsideH();
        if( border != null )
        {
            overlayed.insideHorizontal = DocxConversionUtils.createBorder( border, colors );
        }
        else
        {
            overlayed.insideHorizontal = insideHorizontal;
        }
        return overlayed;

    }

    /**
     * @return the default BorderSet
     */
    public static TableBorders createDefault()
    {
        // Each call returns a new instance, so a caller can set borders on it without affecting
        // other defaults.
        return new TableBorders();
    }

}
