/*
 * Holds a table cell's four side borders, inherited from ElementStyles, plus its two diagonal
 * borders. Constructors build the set in four ways: from a table's inside borders, from a cell's
 * CTTcBorders with theme colors resolved, from explicit sides, or from the cell element with
 * per-side fallback to a parent set. merge and fromTable combine a table-derived set with a cell
 * set. A side can be null or BorderSpec.NONE, and merge treats those two differently.
 */
package com.inet.pdfc.plugin.docxparser.document.elements.style;

import java.awt.Color;
import java.util.HashMap;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcBorders;

import com.inet.pdfc.plugin.docxparser.document.elements.subelements.ElementStyles;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.table.TableBorders;
import com.inet.pdfc.plugin.docxparser.document.utilities.DocxConversionUtils;

public class CellBorders extends ElementStyles {

    /**
     * All four sides are BorderSpec.NONE and the diagonals are null. ResolvedStyle.getBorders
     * returns this one instance.
     */
    public static final CellBorders EMPTY = new CellBorders(BorderSpec.NONE);

    private BorderSpec tl2br;

    private BorderSpec tr2bl;

    /**
     * A cell edge inside a table takes the table's inside lines: top and bottom use the inside
     * horizontal line, left and right use the inside vertical line. The diagonals stay null.
     */
    protected CellBorders(TableBorders tableBorders) {
        setTop(tableBorders.getInsideHorizontal());
        setLeft(tableBorders.getInsideVertical());
        setRight(tableBorders.getInsideVertical());
        setBottom(tableBorders.getInsideHorizontal());
    }

    protected CellBorders(CTTcBorders borders, HashMap<String, Color> themeColors) {
        setTl2br(DocxConversionUtils.createBorder(borders.getTl2Br(), themeColors));
        setTr2bl(DocxConversionUtils.createBorder(borders.getTr2Bl(), themeColors));
        setLeft(DocxConversionUtils.createBorder(borders.getLeft(), themeColors));
        setRight(DocxConversionUtils.createBorder(borders.getRight(), themeColors));
        setTop(DocxConversionUtils.createBorder(borders.getTop(), themeColors));
        setBottom(DocxConversionUtils.createBorder(borders.getBottom(), themeColors));
    }

    public CellBorders(BorderSpec top, BorderSpec left, BorderSpec bottom, BorderSpec right) {
        setLeft(left);
        setRight(right);
        setTop(top);
        setBottom(bottom);
    }

    /**
     * Cell borders; every border that is not set is taken from the parent borders.
     * 
     * @param parent
     * @param cellBorders
     * @param themeColors
     */
    public CellBorders(CellBorders parent, CTTcBorders cellBorders, HashMap<String, Color> themeColors) {
        // Only sides and diagonals still null after reading the cell element are taken from the
        // parent; any non-null value from the cell is kept.
        this(cellBorders, themeColors);
        if (parent != null) {
            if (getTop() == null) {
                setTop(parent.getTop());
            }
            if (getLeft() == null) {
                setLeft(parent.getLeft());
            }
            if (getBottom() == null) {
                setBottom(parent.getBottom());
            }
            if (getRight() == null) {
                setRight(parent.getRight());
            }

            if (getTr2bl() == null) {
                setTr2bl(parent.getTr2bl());
            }
            if (getTl2br() == null) {
                setTl2br(parent.getTl2br());
            }
        }
    }

    /**
     * Puts the same spec on all four sides and leaves the diagonals null.
     */
    protected CellBorders(BorderSpec borders) {
        setTop(borders);
        setLeft(borders);
        setBottom(borders);
        setRight(borders);
    }

    public BorderSpec getTl2br() {
        return tl2br;
    }

    public void setTl2br(BorderSpec tl2br) {
        this.tl2br = tl2br;
    }

    public BorderSpec getTr2bl() {
        return tr2bl;
    }

    public void setTr2bl(BorderSpec tr2bl) {
        this.tr2bl = tr2bl;
    }

    /**
     * A new object holding the same BorderSpec references, diagonals included.
     */
    public CellBorders copy() {
        CellBorders result = new CellBorders(getTop(), getLeft(), getBottom(), getRight());
        result.setTl2br(getTl2br());
        result.setTr2bl(getTr2bl());
        return result;
    }

    /**
     * For each side, first wins unless it is the BorderSpec.NONE instance itself (reference
     * comparison); then second is used. A null side in first is not NONE and is kept. A diagonal
     * of first wins unless it is null or NONE. Both arguments must be non-null.
     */
    public static CellBorders merge(CellBorders first, CellBorders second) {
        CellBorders resultBorders = new CellBorders(BorderSpec.NONE);
        // Example: first top NONE and second top single gives single. First top null keeps null
        // and ignores second. Every side is assigned below, so the NONE passed to the constructor
        // never survives on its own.
        if (first.getTop() != BorderSpec.NONE) {
            resultBorders.setTop(first.getTop());
        } else {
            resultBorders.setTop(second.getTop());
        }

        if (first.getLeft() != BorderSpec.NONE) {
            resultBorders.setLeft(first.getLeft());
        } else {
            resultBorders.setLeft(second.getLeft());
        }

        if (first.getBottom() != BorderSpec.NONE) {
            resultBorders.setBottom(first.getBottom());
        } else {
            resultBorders.setBottom(second.getBottom());
        }

        if (first.getRight() != BorderSpec.NONE) {
            resultBorders.setRight(first.getRight());
        } else {
            resultBorders.setRight(second.getRight());
        }

        if (first.getTl2br() != null && first.getTl2br() != BorderSpec.NONE) {
            resultBorders.setTl2br(first.getTl2br());
        } else {
            resultBorders.setTl2br(second.getTl2br());
        }

        if (first.getTr2bl() != null && first.getTr2bl() != BorderSpec.NONE) {
            resultBorders.setTr2bl(first.getTr2bl());
        } else {
            resultBorders.setTr2bl(second.getTr2bl());
        }

        return resultBorders;
    }

    /**
     * Converts the table's inside borders into cell borders, which then win over second except on
     * sides where they are exactly NONE. If second is null, the table-derived set is returned
     * alone.
     */
    public static CellBorders fromTable(TableBorders firstBorders, CellBorders second) {
        if (second == null) {
            return new CellBorders(firstBorders);
        }
        CellBorders first = new CellBorders(firstBorders);
        return merge(first, second);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

}
