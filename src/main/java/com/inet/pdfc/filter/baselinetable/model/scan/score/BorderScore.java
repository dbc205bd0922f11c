/*
 * Rates how well a table model's cells are enclosed by borders, starting at 1 and lowering the
 * value through fixed cut-offs and multiplicative penalties. evaluate visits every cell once and
 * counts merged cells, non-empty cells, cells with four complete borders, and rows whose used
 * cells all have complete bottom borders. It then combines these counts and stores the result in a
 * field that getScore reads, so evaluate must run first.
 */
package com.inet.pdfc.filter.baselinetable.model.scan.score;

import com.inet.pdfc.filter.baselinetable.model.scan.CellBorders;
import com.inet.pdfc.filter.baselinetable.model.scan.TableModel;

import javax.annotation.Nonnull;

public class BorderScore implements TableScore {

    private double score;

    /**
     * Creates a Score that checks the border of a table.
     */
    public BorderScore() {

    }

    @Override
    public double getScore() {
        return score;
    }

    @Nonnull
    @Override
    public TableScore copy() {
        // The copy holds no score until evaluate is called on it.
        return new BorderScore();
    }

    @Override
    public void evaluate(TableModel tableModel) {
        score = 1;
        int cellsWithRules = 0;
        int rowsWithRules = 0;
        // hasHoles stays true only while every used cell in the first column has a present left
        // border and every used cell in the last column has a present right border.
        boolean hasHoles = true;
        boolean tableClosed = true;
        int heightTarget = tableModel.getRowCount();
        int usedCells = 0;
        int completeCells = 0;
        int currentCompleteCells = 0;
        boolean noSpare = true;

        for (int row = 0; row < heightTarget; row++) {
            // A row with no used cells keeps completeLine true, so it counts as ruled unless it is
            // the last row.
            boolean completeLine = true;
            for (int col = 0; col < tableModel.getColumnCount(); col++) {
                TableModel.TableCell lineCell = tableModel.getCell(row, col);
                if (lineCell == null) {
                    score = 0;
                    return;
                }
                if (lineCell.isMergedHorizontally() || lineCell.isMergedVertically()) {
                    cellsWithRules++;
                }

                if (!lineCell.isEmpty()) {
                    usedCells++;

                    TableModel.CellBorder borderBottom = lineCell.getBorder(CellBorders.Side.bottom);
                    completeLine &= borderBottom.isComplete();
                    TableModel.CellBorder cellBorder = lineCell.getBorder(CellBorders.Side.left);
                    if (col == 0) {
                        hasHoles &= cellBorder.isPresent();
                    }
                    TableModel.CellBorder borderRight = lineCell.getBorder(CellBorders.Side.right);
                    if (col == tableModel.getColumnCount() - 1) {
                        hasHoles &= borderRight.isPresent();
                    }
                    TableModel.CellBorder borderTop = lineCell.getBorder(CellBorders.Side.top);

                    if (cellBorder.isComplete() && borderRight.isComplete() && borderTop.isComplete() && borderBottom.isComplete()) {
                        completeCells++;
                    }
                    // noSpare stays true only if every used cell has all four borders present;
                    // currentCompleteCells counts merged used cells that lack at least one border.
                    if (!cellBorder.isPresent() ||// left
                        !borderRight.isPresent() ||// right
                        !borderTop.isPresent() ||// top
                        !borderBottom.isPresent()) {
                        noSpare = false;
                        if (lineCell.isMergedHorizontally() || lineCell.isMergedVertically()) {
                            currentCompleteCells++;
                        }
                    }

                }

            }

            if (row < heightTarget - 1 && completeLine) {
                rowsWithRules++;
            }
        }
        // With no used cells noSpare stays true and the next check returns 1, so the divisions at
        // the end always see at least two used cells.
        if (usedCells == 1) {// no full table
            score = 0;
            return;
        }
        if (noSpare) {
            score = 1;
            return;
        }
        int cells = heightTarget * tableModel.getColumnCount();
        // Integer division: with 3 rows of 3 columns, fewer than 4 fully bordered cells drops the
        // score to 0.75.
        if (completeCells < cells / 2) {
            score = 0.75;
        }

        if (hasHoles && tableClosed && rowsWithRules > heightTarget / 2) {
            score = 1;
        }
        if (!hasHoles) {
            score *= 0.98;
        }
        if (!tableClosed) {
            score *= 0.98;
        }
        // For example, 4 rows with 1 ruled row gives 0.8 + 0.2 * 2 / 4 = 0.9. Only rows before the
        // last can count as ruled, so this factor never exceeds 1.
        score *= 0.8 + (1 - 0.8) * (rowsWithRules + 1) / heightTarget; //at least empty line
        // With 12 cells of which 3 are merged, this factor is 0.75 + 0.25 * 9 / 12 = 0.9375.
        score *= 0.75 + 0.25 * (cells - cellsWithRules) / cells;
        score *= 0.8 + (1 - 0.8) * (usedCells - currentCompleteCells) / usedCells;
    }
}
