/*
 * Base for a cell placed in a LayoutGrid, holding border formats per side, spacing flags per side,
 * a span, its grid position and a background color. Border widths and default insets are asked of
 * the owning grid, so the grid, column and row must be set before getInsets or any width getter is
 * used. Insets are computed on first use and cached; updateTopBorder and updateLeftBorder then
 * shift that cached object by the width change of the swapped border. equals and hashCode cover
 * span, the four borders and the four spacing flags only, not position, grid, insets or
 * background.
 */
package com.inet.report.crosstab.layout;

import com.inet.report.GridLineFormat;

import java.awt.Insets;

/**
 * Base cell of a layout grid. Insets and border widths are derived from the
 * owning grid.
 */
abstract class GridCell implements Cloneable {

    /**
     * Shared with other cells; every border width and default inset is delegated to it.
     */
    private LayoutGrid grid;

    private GridLineFormat leftBorder;

    private GridLineFormat rightBorder;

    private GridLineFormat topBorder;

    private GridLineFormat bottomBorder;

    /**
     * -1 until a span is assigned.
     */
    private int span;

    private boolean topSpaced;

    private boolean leftSpaced;

    private boolean bottomSpaced;

    private boolean rightSpaced;

    /**
     * Together with row, selects the row and column sizes used for the insets.
     */
    private int column;

    private int row;

    /**
     * Cache filled by getInsets; null means not yet computed.
     */
    private Insets insets;

    /**
     * The background color, white draws no fill.
     */
    private int background = 0xFFFFFFFF;

    /**
     * Initializes the object.
     */
    GridCell() {
        // All four sides start spaced; a subclass or caller clears the sides that should not get
        // grid spacing.
        span = -1;
        topSpaced = true;
        leftSpaced = true;
        bottomSpaced = true;
        rightSpaced = true;
    }

    /**
     * Builds new insets from the grid's top, left, bottom and right sizes at this cell's position,
     * ignoring the cache.
     */
    Insets computeInsets() {
        return grid.computeInsets( column, row );
    }

    /**
     * Computed only once; later calls return the same object, which the update methods edit in
     * place.
     */
    Insets getInsets() {
        if( insets == null ) {

            insets = computeInsets();
            setInsets( insets );
        }
        return insets;
    }

    void setInsets( Insets insets ) {
        this.insets = insets;
    }

    /**
     * Creates a shallow copy.
     * @return the copy of the {@link GridCell}.
     */
    public GridCell copy() {
        // Object.clone is shallow, so the copy shares the grid, the border formats and the cached
        // Insets object with the original.
        try {
            return (GridCell)super.clone();
        } catch( CloneNotSupportedException ex ) {
            throw new RuntimeException( ex );
        }
    }

    GridLineFormat getLeftBorder() {
        return leftBorder;
    }

    void setLeftBorder( GridLineFormat leftBorder ) {
        this.leftBorder = leftBorder;
    }

    /**
     * The width comes from the grid rather than the format's own field, so the grid's style
     * decides it.
     */
    int getLeftBorderWidth() {
        return grid.getBorderWidth( leftBorder );
    }

    GridLineFormat getRightBorder() {
        return rightBorder;
    }

    void setRightBorder( GridLineFormat rightBorder ) {
        this.rightBorder = rightBorder;
    }

    int getRightBorderWidth() {
        return grid.getBorderWidth( rightBorder );
    }

    GridLineFormat getTopBorder() {
        return topBorder;
    }

    void setTopBorder( GridLineFormat topBorder ) {
        this.topBorder = topBorder;
    }

    int getTopBorderWidth() {
        return grid.getBorderWidth( topBorder );
    }

    GridLineFormat getBottomBorder() {
        return bottomBorder;
    }

    void setBottomBorder( GridLineFormat bottomBorder ) {
        this.bottomBorder = bottomBorder;
    }

    int getBottomBorderWidth() {
        return grid.getBorderWidth( bottomBorder );
    }

    public int getSpan() {
        return span;
    }

    public void setSpan( int span ) {
        this.span = span;
    }

    boolean isTopSpaced() {
        return topSpaced;
    }

    void setTopSpaced( boolean topSpaced ) {
        this.topSpaced = topSpaced;
    }

    boolean isLeftSpaced() {
        return leftSpaced;
    }

    void setLeftSpaced( boolean leftSpaced ) {
        this.leftSpaced = leftSpaced;
    }

    boolean isBottomSpaced() {
        return bottomSpaced;
    }

    void setBottomSpaced( boolean bottomSpaced ) {
        this.bottomSpaced = bottomSpaced;
    }

    boolean isRightSpaced() {
        return rightSpaced;
    }

    void setRightSpaced( boolean rightSpaced ) {
        this.rightSpaced = rightSpaced;
    }

    @Override
    public int hashCode() {
        // Mixes the same fields that equals compares; the 1231 and 1237 constants match
        // Boolean.hashCode.
        final int prime = 31;
        int result = 1;
        result = prime * result + span;
        result = prime * result + ( ( bottomBorder == null ) ? 0 : bottomBorder.hashCode() );
        result = prime * result + ( bottomSpaced ? 1231 : 1237 );
        result = prime * result + ( ( leftBorder == null ) ? 0 : leftBorder.hashCode() );
        result = prime * result + ( leftSpaced ? 1231 : 1237 );
        result = prime * result + ( ( rightBorder == null ) ? 0 : rightBorder.hashCode() );
        result = prime * result + ( rightSpaced ? 1231 : 1237 );
        result = prime * result + ( ( topBorder == null ) ? 0 : topBorder.hashCode() );
        result = prime * result + ( topSpaced ? 1231 : 1237 );
        return result;
    }

    @Override
    public boolean equals( Object obj ) {
        // Checkstyle: se off
        if( this == obj ) {
            return true;
        }
        if( obj == null ) {
            return false;
        }
        // Exact class match, so instances of different subclasses never compare equal.
        if( getClass() != obj.getClass() ) {
            return false;
        }
        GridCell other = (GridCell)obj;
        if( span != other.span ) {
            return false;
        }
        if( bottomBorder == null ) {
            if( other.bottomBorder != null ) {
                return false;
            }
        } else if( !bottomBorder.equals( other.bottomBorder ) ) {
            return false;
        }
        if( bottomSpaced != other.bottomSpaced ) {
            return false;
        }
        if( leftBorder == null ) {
            if( other.leftBorder != null ) {
                return false;
            }
        } else if( !leftBorder.equals( other.leftBorder ) ) {
            return false;
        }
        if( leftSpaced != other.leftSpaced ) {
            return false;
        }
        if( rightBorder == null ) {
            if( other.rightBorder != null ) {
                return false;
            }
        } else if( !rightBorder.equals( other.rightBorder ) ) {
            return false;
        }
        if( rightSpaced != other.rightSpaced ) {
            return false;
        }
        if( topBorder == null ) {
            if( other.topBorder != null ) {
                return false;
            }
        } else if( !topBorder.equals( other.topBorder ) ) {
            return false;
        }
        if( topSpaced != other.topSpaced ) {
            return false;
        }
        return true;
        // Checkstyle: se on
    }

    /**
     * @return the background color as ARGB, white for none
     */
    public int getBackground() {
        return background;
    }

    /**
     * @param background the background color as ARGB
     */
    public void setBackground( int background ) {
        this.background = background;
    }

    protected LayoutGrid getGrid() {
        return grid;
    }

    protected void setGrid( LayoutGrid grid ) {
        this.grid = grid;
    }

    int getColumn() {
        return column;
    }

    void setColumn( int column ) {
        this.column = column;
    }

    int getRow() {
        return row;
    }

    void setRow( int row ) {
        this.row = row;
    }

    /**
     * A null border counts as width 0 and the raw width field is used. Example: first width 3,
     * second null gives 3.
     */
    static int widthDifference( GridLineFormat first, GridLineFormat second ) {
        int widthA = 0;
        int widthB = 0;
        if( first != null ) {
            widthA = first.width;
        }
        if( second != null ) {
            widthB = second.width;
        }
        return widthA - widthB;
    }

    /**
     * The difference is taken before the border is replaced, so it is old width minus new.
     * Example: old 1, new 3 gives -2, so top grows by 2. Reading the insets computes them if they
     * are not cached, which needs the grid.
     */
    void updateTopBorder( GridLineFormat format ) {
        int diff = widthDifference( topBorder, format );
        if( diff != 0 ) {
            Insets insets = getInsets();
            insets.top -= diff;
            setInsets( insets );
        }
        setTopBorder( format );
    }

    void updateLeftBorder( GridLineFormat format ) {
        int diff = widthDifference( leftBorder, format );
        if( diff != 0 ) {
            Insets insets = getInsets();
            insets.left -= diff;
            setInsets( insets );
        }
        setLeftBorder( format );
    }

    /**
     * Unlike the top and left updates, the bottom and right assignments leave the insets
     * untouched.
     */
    void assignBottomBorder( GridLineFormat format ) {
        setBottomBorder( format );
    }

    void assignRightBorder( GridLineFormat format ) {
        setRightBorder( format );
    }

    /**
     * Delegates to {@link #copy()}.
     *
     * @throws CloneNotSupportedException
     * @return the copy of the {@link GridCell}.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // copy wraps any CloneNotSupportedException in a RuntimeException, so this method does not
        // throw the checked exception in practice.
        return copy();
    }
}
