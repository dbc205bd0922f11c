/*
 * Scores a table model by its drawn ruling lines, its merged cells and its row count, then scales
 * the result by a configured weight. evaluate counts merged cells and multiplies in a penalty for
 * each line element that does not sit on the model's row and column positions. It then applies a
 * cell factor and a size factor, and getScore returns the value left in the field.
 */
package com.inet.pdfc.filter.baselinetable.model.scan.score;

import com.inet.pdfc.filter.baselinetable.model.scan.TableModel;
import com.inet.pdfc.filter.baselinetable.model.scan.WeightedValueList;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.util.LocationUtils;

import java.awt.geom.Rectangle2D;

import javax.annotation.Nonnull;

public class RulingLineScore implements TableScore {

    private double score;

    private double weight;

    private int minSize;

    /**
     * @param minSize Minimum size
     * @param weight  Weight for Score
     */
    public RulingLineScore(int minSize, double weight) {
        this.minSize = minSize;
        this.weight = weight;
    }

    @Override
    public double getScore() {
        return score;
    }

    @Nonnull
    @Override
    public TableScore copy() {
        // The copy keeps minSize and weight but not the computed score.
        return new RulingLineScore(minSize, weight);
    }

    @Override
    public void evaluate(@Nonnull TableModel tableModel) {
        // A minSize of 0 gives 0 and also keeps the row-count division at the end from dividing by
        // zero.
        if (minSize == 0) {
            score = 0;
            return;
        }
        score = 1;

        int totalCellsWithRules = 0;
        int numRows = tableModel.getRowCount();
        for (int row = 0; row < numRows; row++) {
            for (int col = 0; col < tableModel.getColumnCount(); col++) {
                TableModel.TableCell cell = tableModel.getCell(row, col);
                if (cell.isMergedHorizontally() || cell.isMergedVertically()) {
                    totalCellsWithRules++;
                }
            }
        }

        WeightedValueList xpos = tableModel.getXPositions();
        WeightedValueList ypos = tableModel.getYPositions();

        for (DrawableElement va : tableModel.getElements()) {
            switch (va.getType()) {
                case Line:
                case LineHorizontal:
                case LineVertical:
                    break;
                default:
                    continue;
            }
            Rectangle2D bounds = LocationUtils.getNormedBounds(va);
            int exactFromY = ypos.indexOf(bounds.getY());
            int exactToY = ypos.indexOf(bounds.getMaxY());
            // Row positions are matched within 3 units, column positions within 2.
            int nearFromY = ypos.indexOfNear(bounds.getY(), 3D);
            int nearToY = ypos.indexOfNear(bounds.getMaxY(), 3D);
            int exactFromX = xpos.indexOf(bounds.getX());
            int exactToX = xpos.indexOf(bounds.getMaxX());
            int nearFromX = xpos.indexOfNear(bounds.getX(), 2D);
            int nearToX = xpos.indexOfNear(bounds.getMaxX(), 2D);

            // A line on the grid is skipped: a horizontal line whose top is near a row position, a
            // vertical line whose left edge is near a column position, or any line whose x and y
            // extents each map to one exact index or to two near ones.
            if (va.getType() == ElementType.LineHorizontal && nearFromY >= 0 ||
                va.getType() == ElementType.LineVertical && nearFromX >= 0 ||
                (exactFromX == exactToX || nearFromX != -1 && nearToX != -1) &&
                (exactFromY == exactToY || nearFromY != -1 && nearToY != -1)) {
                continue;
            }
            // Each remaining line lowers the score by up to 5 percent; with 4 rows, 3 columns and
            // index spans summing to 0, the factor is 0.95.
            score *= 0.95 + (1 - 0.95) / (tableModel.getRowCount() + tableModel.getColumnCount()) * ((exactToX - exactFromX) + (exactToY - exactFromY));
        }

        if (tableModel.getColumnCount() == 1) {
            score = 0;
            return;
        }
        int cells = numRows * tableModel.getColumnCount();
        int sizeTarget = minSize;

        // With 10 cells of which 2 are merged, this factor is 0.3 + 0.7 * 8 / 10 = 0.86.
        score *= 0.3 + 0.7 * (cells - totalCellsWithRules) / cells;
        // numRows / sizeTarget is integer division, so this factor is 0.5 below minSize rows and 1
        // from there on: with minSize 5, 3 rows give 0.5 and 6 rows give 1.
        score *= 0.5 + 0.5 * Math.min(numRows / sizeTarget, 1);

        score *= weight;
    }
}
