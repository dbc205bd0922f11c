package com.inet.pdfc.plugin.docxparser.document.elements.style;

import java.awt.Color;
import java.util.HashMap;

import com.inet.pdfc.plugin.docxparser.document.elements.subelements.ElementStyles;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.table.TableBorderDefinition;
import com.inet.pdfc.plugin.docxparser.document.utilities.DateFormatter;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcBorders;

/**
 * Contains the cell borders from the parent table, and cell border that can override
 */
public class TableCellBorders extends ElementStyles
{

    /** Empty cell border style */
    public static final TableCellBorders EMPTY = new TableCellBorders( Border.NONE );

    /**
     * Diagonal from top left to bottom right (tl2br).
     */
    private Border diagonalDown;

    /**
     * Diagonal from top right to bottom left (tr2bl).
     */
    private Border diagonalUp;

    /**
     * @param cell element that includes new Style properties
     */
    protected TableCellBorders( TableBorderDefinition cell )
    {
        // Top and bottom both take the horizontal border, left and right the vertical one; the
        // diagonals stay null.
        this.setFirstStyle( cell.getHorizontalBorder() );
        this.setSecondStyle( cell.getVerticalBorder() );
        this.setFourthStyle( cell.getVerticalBorder() );
        this.setThirdStyle( cell.getHorizontalBorder() );
    }

    /**
     * @param borders the border definitions
     * @param themeColorsMap theme colors
     */
    protected TableCellBorders( CTTcBorders borders, HashMap<String, Color> themeColorsMap )
    {
        // Side mapping used throughout the class: first is top, second left, third bottom, fourth
        // right. Each value comes from DateFormatter.toBorder for the matching XML element.
        this.setDiagonalDown( DateFormatter.toBorder( borders.getTl2Br(), themeColorsMap ));
        this.setDiagonalUp( DateFormatter.toBorder( borders.getTr2Bl(), themeColorsMap ));
        this.setSecondStyle( DateFormatter.toBorder( borders.getLeft(), themeColorsMap ));
        this.setFourthStyle( DateFormatter.toBorder( borders.getRight(), themeColorsMap ));
        this.setFirstStyle( DateFormatter.toBorder( borders.getTop(), themeColorsMap ));
        this.setThirdStyle( DateFormatter.toBorder( borders.getBottom(), themeColorsMap ));
    }

    /**
     * Constructor
     *
     * @param first border style for top
     * @param second border style for left
     * @param third border style for bottom
     * @param fourth border style for right
     */
    public TableCellBorders( Border first, Border second, Border third, Border fourth )
    {
        this.setSecondStyle( second );
        this.setFourthStyle( fourth );
        this.setFirstStyle( first );
        this.setThirdStyle( third );
    }

    /**
     * Used for table cells that can override the border style.
     *
     * @param tableStyle the original style of table
     * @param cellStyle the style overrides for the cell
     * @param themeColorsMap theme colors
     */
    public TableCellBorders( TableCellBorders tableStyle, CTTcBorders cellStyle, HashMap<String, Color> themeColorsMap )
    {
        // Cell values are read first. The table style then only fills sides and diagonals still
        // null, so a cell setting always wins. A null table style leaves the cell values alone.
        this( cellStyle, themeColorsMap );
        if( tableStyle != null )
        {
            if( this.getFirstStyle() == null )
                this.setFirstStyle( tableStyle.getFirstStyle() );

            if( this.getSecondStyle() == null )
                this.setSecondStyle( tableStyle.getSecondStyle() );

            if( this.getThirdStyle() == null )
                this.setThirdStyle( tableStyle.getThirdStyle() );

            if( this.getFourthStyle() == null )
                this.setFourthStyle( tableStyle.getFourthStyle() );

            if( this.getDiagonalUp() == null )
                this.setDiagonalUp( tableStyle.getDiagonalUp() );

            if( this.getDiagonalDown() == null )
                this.setDiagonalDown( tableStyle.getDiagonalDown() );
        }
    }

    /**
     * Create all Cell Borders with the same style
     * @param allBorder Border Style used for all cell border styles
     */
    protected TableCellBorders( Border allBorder )
    {
        // Diagonals are not set and stay null, so EMPTY has no diagonals.
        this.setFirstStyle( allBorder );
        this.setSecondStyle( allBorder );
        this.setThirdStyle( allBorder );
        this.setFourthStyle( allBorder );
    }

    /**
     * @return the diagonalDown
     */
    public Border getDiagonalDown()
    {
        return this.diagonalDown;
    }

    /**
     * @param diagonalDown the diagonalDown to set
     */
    public void setDiagonalDown( Border diagonalDown )
    {
        this.diagonalDown = diagonalDown;
    }

    /**
     * @return the diagonalUp
     */
    public Border getDiagonalUp()
    {
        return diagonalUp;
    }

    /**
     * @param diagonalUp the diagonalUp to set
     */
    public void setDiagonalUp( Border diagonalUp )
    {
        this.diagonalUp = diagonalUp;
    }

    /**
     * @return a new copy of TableCellBorders
     */
    public TableCellBorders copy()
    {
        // Border objects are shared, not duplicated. Border has no setters, so one copy cannot
        // change the other through them.
        TableCellBorders newBorders = new TableCellBorders( this.getFirstStyle(), this.getSecondStyle(), this.getThirdStyle(), this.getFourthStyle() );
        newBorders.setDiagonalDown( this.getDiagonalDown() );
        newBorders.setDiagonalUp( this.getDiagonalUp() );

        return newBorders;
    }

    /**
     * Overrides the table value of the TableCellBorders
     *
     * @param cellBorders cell borders to use
     * @param tableBorders table borders as the common styles
     * @return a new copy of TableCellBorders
     */
    public static TableCellBorders merge( TableCellBorders cellBorders, TableCellBorders tableBorders )
    {
        // Both arguments must be non-null. A side counts as unset only when it is the shared
        // Border.NONE instance. Any other value, including null, is taken from the cell. Diagonals
        // are not merged, and the result has none.
        TableCellBorders copy = new TableCellBorders( Border.NONE );
        if( cellBorders.getFirstStyle() != Border.NONE )
            copy.setFirstStyle( cellBorders.getFirstStyle() );
        else
            copy.setFirstStyle( tableBorders.getFirstStyle() );

        if( cellBorders.getSecondStyle() != Border.NONE )
            copy.setSecondStyle( cellBorders.getSecondStyle() );
        else
            copy.setSecondStyle( tableBorders.getSecondStyle() );

        if( cellBorders.getThirdStyle() != Border.NONE )
            copy.setThirdStyle( cellBorders.getThirdStyle() );
        else
            copy.setThirdStyle( tableBorders.getThirdStyle() );

        if( cellBorders.getFourthStyle() != Border.NONE )
            copy.setFourthStyle( cellBorders.getFourthStyle() );
        else
            copy.setFourthStyle( tableBorders.getFourthStyle() );

        return copy;
    }

    /**
     * @param cellBorder cell border format
     * @param tableBorders table border format
     * @return new copy of TableCellBorders for the cell
     */
    public static TableCellBorders fromTableCell( TableBorderDefinition cellBorder, TableCellBorders tableBorders )
    {
        // Without table borders the cell definition is used alone. Otherwise its NONE sides fall
        // back to the table's sides.
        if( tableBorders == null )
        {
            return new TableCellBorders( cellBorder );
        }
        return merge( new TableCellBorders( cellBorder ), tableBorders );
    }

    /**
     * @return a new Copy of TableCellBorders
     * @throws CloneNotSupportedException is not expected to be thrown
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return this.copy();
    }

}
