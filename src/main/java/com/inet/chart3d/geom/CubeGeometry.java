/*
 * Holds one cell of a surface: four top corners plus the row and column of the data item whose
 * paint and labels the cell uses.
 */
package com.inet.chart3d.geom;

/**
 * A cell of a surface: the four corners of its top and the item whose value and name it shows.
 */
public class CubeGeometry {

    private final Point3D[] top;

    private final int row, column;

    /**
     * Creates a cell.
     * @param top the four top corners
     * @param row the row of the item of the cell
     * @param column the column of the item of the cell
     */
    public CubeGeometry( Point3D[] top, int row, int column ) {
        // Stores the array itself, so later changes to it change the cell.
        this.top = top;
        this.row = row;
        this.column = column;
    }

    /**
     * @return the four top corners
     */
    public Point3D[] getTop() {
        return top;
    }

    /**
     * @return the row of the item
     */
    public int getRow() {
        return row;
    }

    /**
     * @return the column of the item
     */
    public int getColumn() {
        return column;
    }

    /**
     * @return the middle of the top
     */
    public Point3D getCenter() {
        double x = 0, y = 0, z = 0;
        for( Point3D p : top ) {
            x += p.getX();
            y += p.getY();
            z += p.getZ();
        }
        // Averages the corners, so tops at heights 0, 1, 1 and 2 give a center at height 1; this
        // point orders cells by depth and anchors their labels.
        return new Point3D( x / top.length, y / top.length, z / top.length );
    }
}
