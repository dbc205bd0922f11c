/*
 * Compares two detected tables and turns their differences into ordered CompareDiffGroup lists.
 * Rows are aligned first by a shortest-path search over row slices, then columns the same way.
 * Each pair of matched rows is then crossed with each pair of matched columns to diff the content
 * of the corresponding cells. Pending groups keep the slices or cells in front of and behind each
 * change, and their after neighbours are filled in once the next matched slice or cell is known.
 * All groups are collected in a TreeMap keyed by the pair of row or column indices, so the result
 * comes out sorted by the index in the first table and then in the second.
 */
package com.inet.pdfc.filter.baselinetable.model.compare;

import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.filter.baselinetable.BaselineTablePlugin;
import com.inet.pdfc.filter.baselinetable.model.compare.TableInformation.Cell;
import com.inet.pdfc.filter.baselinetable.model.compare.TableInformation.Column;
import com.inet.pdfc.filter.baselinetable.model.compare.TableInformation.Row;
import com.inet.pdfc.filter.baselinetable.model.compare.TableInformation.SpanType;
import com.inet.pdfc.filter.baselinetable.utils.ShortestPath;
import com.inet.pdfc.generator.AbstractComparator;
import com.inet.pdfc.generator.comparator.ElementComparatorFactory;
import com.inet.pdfc.generator.comparator.IElementComparator;
import com.inet.pdfc.generator.continuous.structure.StructureElement;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.MinifiedDrawableElement;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.generator.model.diff.ShapeFillDiff;
import com.inet.pdfc.generator.model.text.WordElement;
import com.inet.pdfc.generator.postcompare.PaintComparator;
import com.inet.pdfc.model.AdditionalBoundsInfo;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.util.CollectionUtils;
import com.inet.pdfc.util.LocationUtils;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Compares two tables.<br>
 */
public class TableDiffer {

    /**
     * Decides element equality for the layout check in haveSameLayout and for the content check in
     * matchesPrefix.
     */
    private IElementComparator elementComparator;

    /**
     * Compares cell fills; a difference becomes a Modified group holding a ShapeFillDiff.
     */
    private PaintComparator paintComparator;

    /**
     * Kept so that AbstractComparator.simpleDiff can be called with the same options for cell
     * content and for slice costs.
     */
    private IProfile profile;

    /**
     * automatic detection of table id length is activated if true
     */
    private boolean autoTableId;

    /**
     * the configured length of the table id. If the table id is -1, no id column will be created
     */
    private int tableIdValue;

    /**
     * Create a new {@link TableDiffer}.
     *
     * @param profile {@link IProfile} with option for comparison
     */
    public TableDiffer( IProfile profile ) {
        elementComparator = ElementComparatorFactory.createComparator( profile );
        paintComparator = new PaintComparator( profile );
        tableIdValue = -1;

        // The option maps as follows: a missing option or "false" gives -1, which means no id
        // column; "true" gives 1 leading id cell; "auto" leaves -1 and lets compare try 1 to 3
        // cells; any other text is read as an integer.
        String readTableIDValue = profile.getString( BaselineTablePlugin.TABLE_ID_COLUMN );
        if( readTableIDValue != null ) {
            if( "auto".equalsIgnoreCase( readTableIDValue ) ) {
                autoTableId = true;
            } else if( "true".equalsIgnoreCase( readTableIDValue ) ) {
                tableIdValue = 1;
            } else if( "false".equalsIgnoreCase( readTableIDValue ) ) {
                tableIdValue = -1;
            } else {
                // A value that cannot be parsed only gets logged, and tableIdValue keeps its
                // initial -1.
                try {
                    tableIdValue = Integer.parseInt( readTableIDValue );
                } catch( Exception e ) {
                    BaselineTablePlugin.LOGGER
                            .debug( "Invalid value for " + BaselineTablePlugin.TABLE_ID_COLUMN.name() + ": " + readTableIDValue );
                }
            }
        }

        this.profile = profile;
    }

    /**
     * checks if columns are equal in both tables
     *
     * @param cols1 the content of the first table entry
     * @param cols2 the content of the second table entry
     * @return true when the layout has not much changed
     */
    public boolean haveSameLayout( List<@Nonnull DrawableElement> cols1, List<@Nonnull DrawableElement> cols2 ) {
        // Tables whose cell counts differ can never share a layout. Each cell pair must also have
        // nearly the same width and the same number of children, and all children must then be
        // equal in order. The arguments are cast to Cell, so every element must be a Cell.
        if( cols1.size() != cols2.size() ) {
            return false;
        }
        List<DrawableElement> elems1 = new ArrayList<>();
        List<DrawableElement> elems2 = new ArrayList<>();
        for( int iC = 0; iC < cols1.size(); iC++ ) {
            Cell t1 = (Cell)cols1.get( iC );
            Cell t2 = (Cell)cols2.get( iC );
            // A width tolerance of 1.1 allows rounding noise. For example, widths of 50.0 and 51.0
            // pass, while 50.0 and 51.2 fail.
            if( Math.abs( t1.getBounds().getWidth() - t2.getBounds().getWidth() ) > 1.1 ) {
                return false;
            }
            if( t1.getChildren().size() != t2.getChildren().size() ) {
                return false;
            }
            elems1.addAll( t1.getChildren() );
            elems2.addAll( t2.getChildren() );
        }
        // Both lists have the same length at this point, because every cell pair was checked for
        // the same child count.
        for( int iE = 0; iE < elems1.size(); iE++ ) {
            if( !elementComparator.isEqual( elems1.get( iE ), elems2.get( iE ) ) ) {
                return false;
            }
        }
        return true;
    }

    /**
     * checks if the first columns of both table entries can be used to identify corresponding rows
     *
     * @param table1 the first table
     * @param table2 the second table
     * @param tableIdLength the length of the table id
     * @return true if the length is useful to identify corresponding rows
     */
    public boolean isValidTableIdLength( TableInformation table1, TableInformation table2, int tableIdLength ) {
        // A missing table or a length of zero or less can never identify rows, and neither can a
        // length wider than either table.
        if( table1 == null || table2 == null || tableIdLength <= 0 ) {
            return false;
        }

        int width1 = table1.getColumnCount();
        int width2 = table2.getColumnCount();
        if( tableIdLength > width1 || tableIdLength > width2 ) {
            return false;
        }

        // Check if all table ids are unique in both tables
        return hasUniqueKeys( table1, tableIdLength ) && hasUniqueKeys( table2, tableIdLength );
    }

    /**
     * Builds a key from the text of the first tableIdLength cells of each row and fails as soon as
     * two rows share a key. A table with no rows passes.
     */
    private boolean hasUniqueKeys( TableInformation table, int tableIdLength ) {
        Set<String> keys = new HashSet<>();

        for( Row row : table.getRows() ) {
            StringBuilder key = new StringBuilder();
            for( int col = 0; col < tableIdLength; col++ ) {
                if( key.length() > 0 ) {
                    // The separator keeps cell boundaries apart, so cells "ab" and "c" give a
                    // different key than cells "a" and "bc".
                    key.append( '\u241F' );
                }

                // A row shorter than the id length adds nothing for its missing columns, and a
                // null cell counts as empty text.
                if( col < row.getColumnCount() ) {
                    Cell cell = row.getCell( col );
                    key.append( cell != null ? cell.getText() : "" );
                }
            }

            // Set.add returns false for a key that is already present, so one duplicate is enough
            // to reject this length.
            if( !keys.add( key.toString() ) ) {
                // Not unique => table id not valid
                return false;
            }
        }

        return true;
    }

    /**
     * compares the elements in the tables
     *
     * @param table1 first elements
     * @param table2 second elements
     * @return the groups found by the comparison
     */
    public List<CompareDiffGroup> compare( TableInformation table1, TableInformation table2 ) {
        // Works in three phases that share the groups map: row alignment, column alignment, and
        // then a cell-by-cell diff limited to rows and columns that were matched in both tables.
        if( table1 == null || table2 == null ) {
            throw new IllegalStateException( "TableComparator requires a pair of tables to compare" );
        }

        List<Row> rows1 = table1.getRows();
        List<Row> rows2 = table2.getRows();
        Map<PairKey, List<CompareDiffGroup>> groups = new TreeMap<>();

        // publish row changes
        List<MatchedRange> matchingRowIdx = new ArrayList<>();
        // In auto mode the shortest id length from 1 to 3 that is unique in both tables is used.
        // If none qualifies, the value stays -1 and rows are compared on all their cells.
        int tableIdValue = this.tableIdValue;
        if( autoTableId ) {
            for( int tableIdLength = 1; tableIdLength <= 3; tableIdLength++ ) {
                if( isValidTableIdLength( table1, table2, tableIdLength ) ) {
                    tableIdValue = tableIdLength;
                    break;
                }
            }
        }
        // Row slices carry a lastOnPage flag, which lets the cost model join rows that were split
        // across a page break.
        List<Slice> slicedRows1 = toSlices( rows1 );
        List<Slice> slicedRows2 = toSlices( rows2 );
        List<@Nonnull PendingGroup> rowDiffs = collectSlices( slicedRows1, slicedRows2, matchingRowIdx, tableIdValue );
        emitGroups( rowDiffs, true, table1, table2, groups );

        // publish column changes
        List<MatchedRange> matchingColIdx = new ArrayList<>();
        // Columns are aligned over all their cells, so -1 is passed as the id length. Column
        // slices never get merge edges, because getMergeEdges rejects slices that are not
        // vertical.
        List<Slice> slicedCols1 = collectColumnSlices( table1.getPageIndex(), rows1 );
        List<Slice> slicedCols2 = collectColumnSlices( table2.getPageIndex(), rows2 );
        List<@Nonnull PendingGroup> colDiffs = collectSlices( slicedCols1, slicedCols2, matchingColIdx, -1 );
        emitGroups( colDiffs, false, table1, table2, groups );

        // check for similarities in cells that are not marked as added or removed
        boolean[] usedRows1 = markUsedIndices( true, matchingRowIdx, table1.getRowCount() );
        boolean[] usedRows2 = markUsedIndices( false, matchingRowIdx, table2.getRowCount() );
        boolean[] usedCols1 = markUsedIndices( true, matchingColIdx, table1.getColumnCount() );
        boolean[] usedCols2 = markUsedIndices( false, matchingColIdx, table2.getColumnCount() );
        // handledCells holds cells already absorbed into a merged span cell. unpublishedGroups
        // holds groups still waiting for the cell that follows them.
        Set<Cell> handledCells = new HashSet<>();
        List<CompareDiffGroup> unpublishedGroups = new ArrayList<>();
        Iterator<MatchedRange> slicesIT = matchingRowIdx.iterator();
        Cell lastCell1 = null;
        Cell lastCell2 = null;
        while( slicesIT.hasNext() ) {
            MatchedRange mSlices = slicesIT.next();
            Slice slices1 = mSlices.getFirst();
            Slice slices2 = mSlices.getSecond();

            // check all cells to match them, this is needed to find cells which only need to be changed
            lastCell1 = new Cell( mSlices.getIndex1(), 0, SpanType.none, slices1.pageIndex, edgeRect( slices1.getBounds(), true, false ),
                null, new ArrayList<>(), slices1.getElement().getElementID().getDescendant() );
            lastCell2 = new Cell( mSlices.getIndex2(), 0, SpanType.none, slices2.pageIndex, edgeRect( slices2.getBounds(), true, false ),
                null, new ArrayList<>(), slices2.getElement().getElementID().getDescendant() );
            for( MatchedRange mCols : matchingColIdx ) {
                Cell cell1 = slices1.getCells().get( mCols.getIndex1() );
                Cell cell2 = slices2.getCells().get( mCols.getIndex2() );
                // A cell that an earlier span merge consumed becomes null here and is removed from
                // the set, so it is skipped only once.
                cell1 = takeIfNotConsumed( cell1, handledCells );
                cell2 = takeIfNotConsumed( cell2, handledCells );

                if( cell1 != null && cell2 != null ) {
                    // set the after elements of the pending groups
                    if( unpublishedGroups.size() > 0 ) {
                        PagedElement first = cell1.getMarker();
                        PagedElement second = cell2.getMarker();
                        unpublishedGroups.forEach( group -> group.setElementsAfterGroup( first, second ) );
                        unpublishedGroups.clear();
                    }

                    // both cells exist, check the content
                    if( (cell1.getSpanType().isMerged() || cell2.getSpanType().isMerged())
                            && cell1.getSpanType() != SpanType.spanned && cell2.getSpanType() != SpanType.spanned ) {
                        List<List<Cell>> spanCells1 = collectSpanRun( cell1.getRow(), cell1.getColumn(), table1, usedRows1, usedCols1 );
                        List<List<Cell>> spanCells2 = collectSpanRun( cell2.getRow(), cell2.getColumn(), table2, usedRows2, usedCols2 );
                        int rowSpan1 = spanCells1.size();
                        int rowSpan2 = spanCells2.size();
                        int colSpan1 = rowSpan1 > 0 ? spanCells1.get( 0 ).size() : 0;
                        int colSpan2 = rowSpan2 > 0 ? spanCells2.get( 0 ).size() : 0;

                        // Equal span sizes fall through to a normal cell diff. Differing sizes try
                        // to compare the two spans over a common rectangle.
                        if( rowSpan1 != rowSpan2 || colSpan1 != colSpan2 ) {
                            int colSpanCommon = Math.max( colSpan1, colSpan2 );
                            int rowSpanCommon = Math.max( rowSpan1, rowSpan2 );
                            // For example, a 2x3 span against a 3x2 span cannot be aligned, so
                            // only the two origin cells are diffed.
                            if( cell1.getSpanType().isMerged() && cell2.getSpanType().isMerged() && rowSpan1 != rowSpan2 && colSpan1 != colSpan2 ) {
                                // both spans differ in both directions => compare the content only
                                addCellGroups( groups, unpublishedGroups, mSlices, lastCell1, lastCell2, cell1, cell2 );
                                lastCell1 = cell1 != null ? cell1 : lastCell1;
                                lastCell2 = cell2 != null ? cell2 : lastCell2;
                                continue;
                            }

                            // The common rectangle takes the larger size in each direction. For
                            // example, a 1x2 span against a 1x3 span becomes a 1x3 rectangle in
                            // both tables.
                            spanCells1 = collectSpanRun( cell1.getRow(), cell1.getColumn(), rowSpanCommon, colSpanCommon, table1, usedRows1,
                                usedCols1 );
                            spanCells2 = collectSpanRun( cell2.getRow(), cell2.getColumn(), rowSpanCommon, colSpanCommon, table2, usedRows2,
                                usedCols2 );
                            if( spanCells1 == null || spanCells2 == null ) {
                                // cell span don't match and should not be matched => commit and continue
                                addCellGroups( groups, unpublishedGroups, mSlices, lastCell1, lastCell2, cell1, cell2 );
                                lastCell1 = cell1 != null ? cell1 : lastCell1;
                                lastCell2 = cell2 != null ? cell2 : lastCell2;
                                continue;
                            }

                            // cell span is different, merge the cells
                            Cell mergedCell1 = mergeCells( spanCells1, handledCells );
                            Cell mergedCell2 = mergeCells( spanCells2, handledCells );
                            addMergedCellDiffs( groups, unpublishedGroups, mSlices, lastCell1, lastCell2, mergedCell1, mergedCell2 );
                            // Besides the content diff, the whole merged area is reported as
                            // Replaced, keyed by the row indices of the two origin cells.
                            CompareDiffGroup groupAll = new CompareDiffGroup( mergedCell1.getChildren(), mergedCell2.getChildren(),
                                lastCell1, lastCell2, null, null, DiffGroup.GroupType.Replaced );
                            putGroup( groupAll, cell1.getRow(), cell2.getRow(), groups );
                            lastCell1 = cell1 != null ? cell1 : lastCell1;
                            lastCell2 = cell2 != null ? cell2 : lastCell2;
                            continue;
                        }
                    }

                    addCellGroups( groups, unpublishedGroups, mSlices, lastCell1, lastCell2, cell1, cell2 );
                } else if( cell1 != null && cell2 == null ) {
                    StructureElement removedCell = new StructureElement( ElementType.TableCell, cell1.getBounds(),
                        new ArrayList<>(), cell1.getPageNumber(), (cell1.getChildren().size() > 0
                                ? cell1.getChildren().get( 0 ).getElementID()
                                : table1.getElement().getElementID()).getDescendant() );
                    List<PagedElement> oldCells = Arrays.asList( new PagedElement[] { removedCell } );
                    ArrayList<@Nonnull PagedElement> newCells = new ArrayList<>();
                    CompareDiffGroup group = new CompareDiffGroup( oldCells, newCells, lastCell1.getMarker(), lastCell2.getMarker(),
                        null, null, DiffGroup.GroupType.AddedOrRemoved );
                    putGroup( group, mSlices.getIndex1(), mSlices.getIndex2(), groups );
                    unpublishedGroups.add( group );
                }
                // The mirror case is a cell only in the second table, reported as added. Both
                // branches keep the group pending so the next existing cell becomes its after
                // neighbour.
                if( cell1 == null && cell2 != null ) {
                    StructureElement addedCell = new StructureElement( ElementType.TableCell, cell2.getBounds(),
                        new ArrayList<>(), cell2.getPageNumber(), (cell2.getChildren().size() > 0
                                ? cell2.getChildren().get( 0 ).getElementID()
                                : table2.getElement().getElementID()).getDescendant() );
                    List<PagedElement> newCells = Arrays.asList( new PagedElement[] { addedCell } );
                    ArrayList<@Nonnull PagedElement> oldCells = new ArrayList<>();
                    CompareDiffGroup group = new CompareDiffGroup( oldCells, newCells, lastCell1.getMarker(), lastCell2.getMarker(),
                        null, null, DiffGroup.GroupType.AddedOrRemoved );
                    putGroup( group, mSlices.getIndex1(), mSlices.getIndex2(), groups );
                    unpublishedGroups.add( group );
                }

                // lastCell keeps the most recent non-null cell per side as the "before" neighbour
                // of the next change.
                lastCell1 = cell1 != null ? cell1 : lastCell1;
                lastCell2 = cell2 != null ? cell2 : lastCell2;
            }
            // Groups still open at the end of a row are closed with a one-unit marker at the row's
            // right edge.
            if( unpublishedGroups.size() > 0 ) {
                MinifiedDrawableElement first = new MinifiedDrawableElement( edgeRect( slices1.getBounds(), false, false ),
                    ElementType.TableCell, slices1.pageIndex, slices1.getElement().getElementID() );
                MinifiedDrawableElement second = new MinifiedDrawableElement( edgeRect( slices2.getBounds(), false, false ),
                    ElementType.TableCell, slices2.pageIndex, slices2.getElement().getElementID() );
                unpublishedGroups.forEach( group -> group.setElementsAfterGroup( first, second ) );
                unpublishedGroups.clear();
            }
        }

        // The TreeMap iterates its PairKeys in ascending order, and the groups under each key stay
        // in insertion order.
        List<CompareDiffGroup> result = new ArrayList<>();
        groups.values().forEach( group -> result.addAll( group ) );
        return result;
    }

    /**
     * For every matched range, marks offset through offset plus the range's slice count minus one
     * on the chosen side. For example, index1 3 with two slices marks 3 and 4. The range must fit
     * within maxValue.
     */
    private boolean[] markUsedIndices( boolean first, List<MatchedRange> matchingRowIdx, int maxValue ) {
        boolean[] marked = new boolean[maxValue];
        for( MatchedRange mSlices : matchingRowIdx ) {
            int offset = first ? mSlices.getIndex1() : mSlices.getIndex2();
            List<Slice> rowSlices = mSlices.getSide( first );
            for( int i = 0, n = rowSlices.size(); i < n; i++ ) {
                marked[offset + i] = true;
            }
        }
        return marked;
    }

    /**
     * Collects, row by row, the cells that belong to the span whose origin is at (row, col), using
     * only used rows and columns. For example, a 2x2 span returns [[a, b], [c, d]]. A row that
     * fails at the first column ends the run, and a narrower row limits the width of all later
     * rows.
     */
    private List<List<Cell>> collectSpanRun( int row, int col, TableInformation table, boolean[] usedRows,
            boolean[] usedCols ) {
        List<List<Cell>> result = new ArrayList<>();
        Cell rootCell = table.getCell( true, row, col );
        int maxCols = table.getColumnCount();
        List<Cell> currentRow = null;
        int r = row;
        rows: while( r < table.getRowCount() ) {
            if( !usedRows[r] ) {
                r++;
                continue;
            }
            // Each row is added only once the next used row begins, so a final empty row from
            // break rows is never added.
            if( currentRow != null ) {
                result.add( currentRow );
            }
            currentRow = new ArrayList<>();
            int c = col;
            while( c < maxCols ) {
                if( !usedCols[c] ) {
                    c++;
                    continue;
                }
                Cell cell = table.getCell( true, r, c );
                // A cell outside the origin's span at the first column ends the whole run. Further
                // right, it only caps maxCols.
                if( !cell.isPartOf( rootCell ) ) {
                    if( c == col ) {
                        break rows;
                    }
                    maxCols = c;
                    break;
                }
                currentRow.add( cell );
                c++;
            }
            r++;
        }
        if( currentRow != null && !currentRow.isEmpty() ) {
            result.add( currentRow );
        }
        return result;
    }

    /**
     * Collects an exact rowSpan x colSpan rectangle over used rows and columns. It returns null if
     * a span origin other than the start cell lies inside. The result may have fewer rows when the
     * used rows run out.
     */
    private List<List<Cell>> collectSpanRun( int row, int col, int rowSpan, int colSpan, TableInformation table,
            boolean[] usedRows, boolean[] usedCols ) {
        List<List<Cell>> result = new ArrayList<>();
        int r = row;
        while( result.size() < rowSpan && r < usedRows.length ) {
            if( !usedRows[r] ) {
                r++;
                continue;
            }
            int c = col;
            List<Cell> currentRow = new ArrayList<>();
            result.add( currentRow );
            while( currentRow.size() < colSpan && c < usedCols.length ) {
                if( !usedCols[c] ) {
                    c++;
                    continue;
                }
                Cell cell = table.getCell( true, r, c );
                // A cell whose type is neither none nor spanned starts its own span, which cannot
                // be folded into this one.
                if( (r != row || c != col) && (cell.getSpanType() != SpanType.none && cell.getSpanType() != SpanType.spanned) ) {
                    // another span starts inside the range
                    return null;
                }
                c++;
                currentRow.add( cell );
            }
            r++;
        }
        return result;
    }

    /**
     * Builds a single cell with the origin's position, span type, fill and ID, the joined bounds
     * of all cells, and the children of all non-spanned cells in row-major order. The input needs
     * at least one row with one cell.
     */
    private Cell mergeCells( List<List<Cell>> spanCells, Set<Cell> handledCells ) {
        Cell root = spanCells.get( 0 ).get( 0 );
        @Nonnull
        List<@Nonnull DrawableElement> content = new ArrayList<>();
        List<Cell> allCells = new ArrayList<>();
        for( int row = 0; row < spanCells.size(); row++ ) {
            List<Cell> rowCells = spanCells.get( row );
            for( int col = 0; col < rowCells.size(); col++ ) {
                Cell cell = rowCells.get( col );
                // The origin is left out of handledCells, because it is the cell being processed
                // right now.
                if( row != 0 || col != 0 ) {
                    handledCells.add( cell );
                }
                // Covered cells contribute only to the bounds. Their content, if any, is gathered
                // from their own origin cell.
                if( cell.getSpanType() != SpanType.spanned ) {
                    content.addAll( cell.getChildren() );
                }
                allCells.add( cell );
            }
        }
        Cell cell = new Cell( root.getRow(), root.getColumn(), root.getSpanType(),
            root.getPageNumber(), LocationUtils.getJoinedBounds( allCells ), root.getFill(),
            content, root.getElementID() );
        return cell;
    }

    /**
     * Consumes the mark on a merged-away cell. A second encounter of the same cell returns it
     * again.
     */
    private Cell takeIfNotConsumed( Cell cell, Set<Cell> handledCells ) {
        if( handledCells.contains( cell ) ) {
            handledCells.remove( cell );
            return null;
        }
        return cell;
    }

    /**
     * Adds the content and fill diffs of a single pair of cells under the key of the matched row
     * range.
     */
    private void addCellGroups( Map<@Nonnull PairKey, @Nonnull List<CompareDiffGroup>> groups,
            List<CompareDiffGroup> unpublishedGroups, MatchedRange mSlices, Cell lastCell1, Cell lastCell2,
            Cell cell1, Cell cell2 ) {
        addMergedCellDiffs( groups, unpublishedGroups, mSlices, lastCell1, lastCell2, cell1, cell2 );
    }

    /**
     * Diffs the children with simpleDiff and drops add/remove groups that only reflow the same
     * text. The first group's missing front neighbours are taken from the last cells, and the last
     * group is deferred if its after neighbours are missing. The fill is compared separately.
     */
    private void addMergedCellDiffs( Map<@Nonnull PairKey, @Nonnull List<CompareDiffGroup>> groups,
            List<CompareDiffGroup> unpublishedGroups, MatchedRange mSlices, Cell lastCell1, Cell lastCell2,
            Cell cell1, Cell cell2 ) {
        List<CompareDiffGroup> content = AbstractComparator.simpleDiff( cell1.getChildren(), cell2.getChildren(),
            profile, true );
        if( content != null && content.size() > 0 ) {
            // check for full added/removed blocks
            removeRedundantAddRemove( content );
            // The list is checked again because removeRedundantAddRemove may have emptied it.
            if( content.size() > 0 ) {
                CompareDiffGroup firstContentGroup = content.get( 0 );
                // Cell content diffs lack context from outside the cell, so the markers of the
                // previous cells fill that gap.
                if( firstContentGroup.getBeforeFirst() == null || firstContentGroup.getBeforeSecond() == null ) {
                    firstContentGroup.setElementsInFrontOfGroup( lastCell1.getMarker(), lastCell2.getMarker() );
                }

                // add groups, but delay publishing the missing after elements
                content.forEach( group -> putGroup( group, mSlices.getIndex1(), mSlices.getIndex2(), groups ) );
                CompareDiffGroup lastGroup = content.get( content.size() - 1 );
                // Only the last group can be missing after elements. It is resolved by the next
                // cell pair or at the end of the row in compare.
                if( lastGroup.getAfterFirst() == null || lastGroup.getAfterSecond() == null ) {
                    // if the after elements are still missing, set them in the next iteration
                    unpublishedGroups.add( lastGroup );
                }
            }
        }

        // report a changed cell fill
        if( !paintComparator.isEqual( cell1.getFill(), cell2.getFill() ) && cell1.getSpanType() != SpanType.spanned
                && cell2.getSpanType() != SpanType.spanned ) {
            // The fill difference is a separate Modified group, so a recoloured cell is reported
            // even when its text is equal.
            List wrappedDiffs = new ArrayList<>();
            wrappedDiffs.add( new ShapeFillDiff( cell1.getFill(), cell2.getFill() ) );
            Modification wrappedMod = new Modification( DiffGroup.GroupType.Modified, cell1, cell2, wrappedDiffs );
            CompareDiffGroup groupDiff = new CompareDiffGroup( wrappedMod, DiffGroup.GroupType.Modified );
            putGroup( groupDiff, mSlices.getIndex1(), mSlices.getIndex2(), groups );
        }
    }

    /**
     * Appends the group to the list under key (i1, i2) and creates the list the first time the key
     * occurs.
     */
    private void putGroup( CompareDiffGroup group, int i1, int i2,
            Map<@Nonnull PairKey, @Nonnull List<CompareDiffGroup>> groups ) {
        PairKey key = new PairKey( i1, i2 );
        List<CompareDiffGroup> list = groups.get( key );
        if( list == null ) {
            list = new ArrayList<>();
            groups.put( key, list );
        }
        list.add( group );
    }

    /**
     * removes added/removed text groups whose added and removed elements contain the same text
     *
     * @param content the groups to filter
     */
    private void removeRedundantAddRemove( List<CompareDiffGroup> content ) {
        // Removes in place through the ListIterator, so callers must pass a modifiable list.
        ListIterator<CompareDiffGroup> groupsIt = content.listIterator();
        while( groupsIt.hasNext() ) {
            CompareDiffGroup group = groupsIt.next();
            if( group.getType() != DiffGroup.GroupType.AddedOrRemoved ) {
                continue;
            }
            @Nonnull
            List<PagedElement> addedElems = group.getAddedElements();
            @Nonnull
            List<PagedElement> removedElems = group.getRemovedElements();

            // Only groups with text words on both sides qualify. A one-word-for-one-word change
            // without split words is a real edit and is kept.
            if( addedElems.size() >= 1 && removedElems.size() >= 1 && isTextOnly( addedElems ) && isTextOnly( removedElems ) ) {
                // check for split words
                if( addedElems.size() == 1 && removedElems.size() == 1 && !isSplitWord( addedElems.get( 0 ) )
                        && !isSplitWord( removedElems.get( 0 ) ) ) {
                    continue;
                }

                // check if added and removed contain the same string
                if( labelOf( removedElems, false ).equals( labelOf( addedElems, false ) ) ) {
                    // Labels joined without separators detect reflowed text. For example, removed
                    // "ab" "cd" and an added "abcd" give the same string and drop the group.
                    groupsIt.remove();
                    continue;
                }
                // check if added and removed contain the same string when split word elements are counted with line
                // breaks
                if( labelOf( removedElems, true ).equals( labelOf( addedElems, true ) ) ) {
                    // The second check inserts a hyphen at each break of split words, which
                    // matches text where one side shows the hyphenated break as separate words.
                    groupsIt.remove();
                }
            }
        }
    }

    /**
     * Concatenates the labels of the given elements. With hyphen set, a TextWord with additional
     * bounds is cut at each break offset with a '-' inserted. For example, label "foobar" with one
     * break at 3 yields "foo-bar".
     */
    private String labelOf( List<PagedElement> removedElems, boolean hyphen ) {
        StringBuilder builder = new StringBuilder();
        for( PagedElement elem : removedElems ) {
            if( hyphen && elem.getType() == ElementType.TextWord && ((WordElement)elem).hasAdditionalBounds() ) {
                WordElement wordElem = (WordElement)elem;
                List<AdditionalBoundsInfo> additionalBounds = wordElem.getAdditionalBounds();
                String label = wordElem.getLabel();
                int charOffset = 0;
                for( AdditionalBoundsInfo split : additionalBounds ) {
                    // Break offsets are used as ascending positions within the label; charOffset
                    // carries the start of the next piece.
                    builder.append( label.substring( charOffset, split.getBreakOffset() ) );
                    builder.append( '-' );
                    charOffset = split.getBreakOffset();
                }
                // write the rest after the last split
                builder.append( label.substring( charOffset ) );

            } else {
                builder.append( elem.getLabel() );
            }
        }
        return builder.toString();
    }

    /**
     * A single element qualifies if it is a TextWord. Several elements qualify if the first is a
     * split word, or if all are TextWords that wrap to a new line exactly once. An empty list does
     * not qualify.
     */
    private boolean isTextOnly( List<PagedElement> elems ) {
        if( elems.size() == 1 ) {
            return elems.get( 0 ).getType() == ElementType.TextWord;
        }
        if( elems.size() > 1 ) {
            boolean vertical = false;
            int iElem = 0;
            PagedElement before = elems.get( iElem++ );
            // A leading split word accepts the list without checking the remaining elements.
            if( isSplitWord( before ) ) {
                return true;
            }
            while( iElem < elems.size() ) {
                PagedElement current = elems.get( iElem );
                if( before.getType() != ElementType.TextWord || current.getType() != ElementType.TextWord ) {
                    return false;
                }

                Rectangle2D beforeBounds = before.getBounds();
                Rectangle2D currentBounds = current.getBounds();
                // A wrap is seen when the previous word reaches past the current word's left edge
                // and starts above it. For example, words on one line give false, two lines give
                // true, and a second wrap gives false.
                if( (beforeBounds.getMaxX() > currentBounds.getMinX()) && (beforeBounds.getY() < currentBounds.getY()) ) {
                    if( vertical ) {
                        return false;
                    }
                    vertical = true;
                }
                before = current;
                iElem++;
            }
            return vertical;
        }
        return false;
    }

    /**
     * A split word is a TextWord whose WordElement has additional bounds, which are the pieces of
     * a word broken across lines.
     */
    private boolean isSplitWord( PagedElement elem ) {
        if( elem.getType() != ElementType.TextWord ) {
            return false;
        }

        return ((WordElement)elem).hasAdditionalBounds();
    }

    /**
     * Joins adjacent pending groups, lets attachSide dissolve one-sided groups that only shift
     * content within spans, and publishes the remaining groups as AddedOrRemoved under their index
     * pair.
     */
    private void emitGroups( List<@Nonnull PendingGroup> groups, boolean rows, TableInformation table1,
            TableInformation table2, Map<@Nonnull PairKey, @Nonnull List<CompareDiffGroup>> cellGroups ) {
        if( groups.size() == 0 ) {
            return;
        }

        // merge adjacent groups
        Iterator<@Nonnull PendingGroup> iterator = groups.iterator();
        PendingGroup lastGroup = null;
        while( iterator.hasNext() ) {
            @Nonnull
            PendingGroup group = iterator.next();
            if( lastGroup == null ) {
                lastGroup = group;
                continue;
            }

            // For example, a group at (5, 5) with one first-table slice and none in the second is
            // followed by a group at (6, 5). The merged group then holds both runs.
            if( lastGroup.isFollowedBy( group ) ) {
                lastGroup.merge( group );
                iterator.remove();
            } else {
                lastGroup = group;
            }
        }

        // The first call handles groups with slices only in the second table, the second call
        // handles groups with slices only in the first table.
        attachSide( groups, rows, table1, table2, true, cellGroups );
        attachSide( groups, rows, table1, table2, false, cellGroups );

        // publish row diffs
        for( PendingGroup group : groups ) {
            // The neighbour slices are turned into drawable Row or Column elements. Null
            // neighbours stay null.
            List<PagedElement> before = group.getFirstElements();
            List<PagedElement> after = group.getSecondElements();
            DrawableElement afterBefore1 = group.getBeforeFirst() != null
                    ? group.getBeforeFirst().getElement()
                    : null;
            DrawableElement afterBefore2 = group.getBeforeSecond() != null
                    ? group.getBeforeSecond().getElement()
                    : null;
            DrawableElement afterAfter1 = group.getAfterFirst() != null
                    ? group.getAfterFirst().getElement()
                    : null;
            DrawableElement afterAfter2 = group.getAfterSecond() != null
                    ? group.getAfterSecond().getElement()
                    : null;
            CompareDiffGroup compareGroup = new CompareDiffGroup( before, after, afterBefore1, afterBefore2,
                afterAfter1, afterAfter2, DiffGroup.GroupType.AddedOrRemoved );
            putGroup( compareGroup, group.index1, group.index2, cellGroups );
        }
    }

    /**
     * dissolves groups that only contain slices of one table if their cells continue the spans of the neighbouring
     * cells and moves the content of those cells into the neighbouring cells
     *
     * @param pendingGroups groups that are subject to check
     * @param rows true if diffs are in one row, false for diffs in one column
     * @param table1 the first table
     * @param table2 the second table
     * @param check1 true to check the slices of the second table, false for the slices of the first table
     * @param cellGroups the target groups that are printed in the resulting document
     */
    protected void attachSide( List<@Nonnull PendingGroup> pendingGroups, boolean rows, TableInformation table1,
            TableInformation table2, boolean check1, Map<@Nonnull PairKey, @Nonnull List<CompareDiffGroup>> cellGroups ) {
        // Row changes are checked against vertical spans and column changes against horizontal
        // spans, since only those can absorb an inserted or removed line.
        SpanType dir = rows
                ? SpanType.vertical
                : SpanType.horizontal;
        // table1Side is the table that holds the group's slices, and table2Side is the other
        // table.
        TableInformation table1Side = check1
                ? table2
                : table1;
        TableInformation table2Side = check1
                ? table1
                : table2;
        // This counts the lines running across the group's direction, for example the columns when
        // rows are inserted.
        int complementaryCount = table1Side.getLineCount( !rows );
        Iterator<@Nonnull PendingGroup> it = pendingGroups.iterator();
        while( it.hasNext() ) {
            @Nonnull
            PendingGroup group = it.next();
            // Groups with slices on both sides, or on neither, are replacements and are left
            // alone.
            List<Slice> processedSlices1 = check1
                    ? group.getSecondSlices()
                    : group.getFirstSlices();
            // only groups with slices on one side
            if( processedSlices1.isEmpty() || !(check1 ? group.getFirstSlices() : group.getSecondSlices()).isEmpty() ) {
                continue;
            }

            boolean mergedBefore = false;
            boolean mergedAfter = false;
            // start and end bound the group's lines in its own table. For example, two inserted
            // rows at index 4 give start 4 and end 6.
            int start = check1
                    ? group.index2
                    : group.index1;
            int end = start + processedSlices1.size();
            // find the first line with a span that covers the whole group
            lines: for( int iCol = 0; iCol < complementaryCount; iCol++ ) {
                // Each crossing line is searched for a span of the right direction that starts
                // before the group and covers every line up to end. The first such line decides
                // mergedBefore and mergedAfter.
                List<Cell> col2 = table1Side.getLine( !rows, iCol );
                int endCol = end + 1;
                Cell edge = null;
                // The walk goes back from start over covered cells to the nearest origin. It stops
                // at index 1, so an origin at index 0 is not found.
                for( int lastCol = start; lastCol > 0; lastCol-- ) {
                    Cell currentCell = col2.get( lastCol );
                    if( currentCell.getSpanType() == SpanType.spanned ) {
                        continue;
                    }

                    if( currentCell.getSpanType() == dir ) {
                        endCol = lastCol;
                        edge = currentCell;
                    }
                    break;
                }
                if( edge != null ) {
                    // check for match
                    for( int iCol2 = endCol + 1; iCol2 < end; iCol2++ ) {
                        // Every cell between the origin and the end of the group must belong to
                        // that origin, otherwise the next crossing line is tried.
                        Cell cell = col2.get( iCol2 );
                        if( !cell.isPartOf( edge ) ) {
                            continue lines;
                        }
                    }
                    // mergedBefore is set when the span starts above the group. mergedAfter is set
                    // when the line after the group still belongs to it.
                    mergedBefore |= endCol < start;
                    mergedAfter |= col2.size() > end && col2.get( end ).isPartOf( edge );
                    break;
                }
            }

            // move added/removed content
            boolean allMatched = true;
            // allMatched stays true only if every crossing line's content can be explained by a
            // neighbouring span. additionalGroups holds replacements that are published only if
            // the whole group dissolves.
            List<CompareDiffGroup> additionalGroups = new ArrayList<>();
            for( int iCol = 0; iCol < complementaryCount; iCol++ ) {
                List<Cell> mergedCells = new ArrayList<>();
                Cell basisCell = null;
                // Within one crossing line, basisCell ends up as the last origin of a span in this
                // direction among the group's cells, and it is reset by a cell with no span.
                for( Slice rowSlice : processedSlices1 ) {
                    Cell cell = rowSlice.cells.get( iCol );
                    SpanType cellDir = cell.getSpanType();
                    if( cellDir != SpanType.spanned ) {
                        mergedCells.add( cell );
                    }
                    if( cellDir == dir ) {
                        basisCell = cell;
                    } else if( cellDir == SpanType.none ) {
                        basisCell = null;
                    }
                }

                if( mergedCells.isEmpty() ) {
                    continue;
                }

                // A span that starts inside the group and continues past it with content cannot be
                // attributed to a neighbour.
                if( basisCell != null ) {
                    Cell nextCell = table1Side.getCell( rows, (check1
                            ? group.index2
                            : group.index1)
                            + processedSlices1.size(), iCol );
                    if( nextCell != null && nextCell.isPartOf( basisCell ) && !basisCell.getChildren().isEmpty() ) {
                        // the span continues after the group and has content
                        allMatched = false;
                    }
                } else {
                    // Without an open span, the content of the group's cells is checked against
                    // the cells next to the group.
                    List<@Nonnull DrawableElement> mergedContent = mergedCells.stream().flatMap( mergedCell -> mergedCell.getChildren().stream() ).collect( Collectors.toCollection( ArrayList::new ) );
                    boolean mergedEmpty = mergedContent.isEmpty();
                    // The cell before the group in the other table must hold the cell before the
                    // group in this table, followed by the group's content.
                    if( mergedBefore ) {
                        Cell mergedCellBefore1 = table2Side.getCell( rows, (check1
                                ? group.index1
                                : group.index2)
                                - 1, iCol );
                        Cell mergedCellBefore2 = table1Side.getCell( rows, (check1
                                ? group.index2
                                : group.index1)
                                - 1, iCol );
                        // When the prefix matches, the old and new cells are reported as one
                        // Replaced group. An empty move is deferred, while one with content is
                        // published right away.
                        if( mergedCellBefore1 != null && matchesPrefix( mergedCellBefore1.getChildren(),
                            mergedCellBefore2.getChildren(), mergedContent ) ) {
                            List<PagedElement> afterContent = new ArrayList<>( mergedCells );
                            afterContent.add( 0, mergedCellBefore2 );
                            List<PagedElement> changedCells = CollectionUtils.toList( new PagedElement[] { mergedCellBefore1 } );
                            // we also have to mark the removed/added cell as replaced instead of removed/added
                            CompareDiffGroup removedGroup = new CompareDiffGroup( check1
                                    ? changedCells : afterContent,
                                check1
                                    ? afterContent : changedCells,
                                group.getBeforeFirst().getElement(), group.getBeforeSecond().getElement(), group.getAfterFirst().getElement(),
                                group.getAfterSecond().getElement(), DiffGroup.GroupType.Replaced );
                            if( mergedEmpty ) {
                                additionalGroups.add( removedGroup );
                            } else {
                                putGroup( removedGroup, group.index1, group.index2, cellGroups );
                            }
                            // The moved content is appended to the neighbour cell, so the
                            // following cell diff sees both tables with the same content.
                            mergedCellBefore2.getChildren().addAll( mergedContent );
                            continue;
                        }
                    }
                    // The same check after the group: the other table's cell at the group position
                    // must hold the group's content followed by the content of the cell after the
                    // group.
                    if( mergedAfter ) {
                        Cell mergedCellAfter1 = table2Side.getCell( rows, (check1
                                ? group.index1
                                : group.index2), iCol );
                        Cell mergedCellAfter2 = table1Side.getCell( rows, (check1
                                ? group.index2
                                : group.index1)
                                + processedSlices1.size(), iCol );
                        if( mergedCellAfter1 != null && matchesPrefix( mergedCellAfter1.getChildren(),
                            mergedContent, mergedCellAfter2.getChildren() ) ) {
                            List<PagedElement> afterContent = new ArrayList<>( mergedCells );
                            afterContent.add( mergedCellAfter2 );
                            List<PagedElement> changedCells = CollectionUtils.toList( new PagedElement[] { mergedCellAfter1 } );
                            CompareDiffGroup removedGroup = new CompareDiffGroup( check1
                                    ? changedCells : afterContent,
                                check1
                                    ? afterContent : changedCells,
                                group.getBeforeFirst().getElement(), group.getBeforeSecond().getElement(), group.getAfterFirst().getElement(),
                                group.getAfterSecond().getElement(), DiffGroup.GroupType.Replaced );
                            if( mergedEmpty ) {
                                additionalGroups.add( removedGroup );
                            } else {
                                putGroup( removedGroup, group.index1, group.index2, cellGroups );
                            }
                            // The content is prepended here, because it comes before the next
                            // cell's content.
                            mergedCellAfter2.getChildren().addAll( 0, mergedContent );
                            continue;
                        }
                    }
                    // No neighbour explains this crossing line, so the group stays as an added or
                    // removed line.
                    allMatched = false;
                }
            }

            // delete the group
            if( allMatched ) {
                // A dissolved group is not published as AddedOrRemoved. Its deferred replacement
                // groups are published instead.
                it.remove();
                if( !additionalGroups.isEmpty() ) {
                    additionalGroups.forEach( cGroup -> putGroup( cGroup, group.index1, group.index2, cellGroups ) );
                }
            }
        }

        // check if remaining partial cell content groups may be inserted into other cell groups
        for( PendingGroup group : pendingGroups ) {
            // For groups that remain, a span that starts in the group and covers all its later
            // slices has its content copied into the matching cell of the line after the group,
            // when that cell belongs to the same span.
            List<Slice> slices = check1
                    ? group.getSecondSlices()
                    : group.getFirstSlices();
            for( int iSlice = 0; iSlice < slices.size(); iSlice++ ) {
                Slice slice = slices.get( iSlice );
                for( int iCol = 0; iCol < slice.cells.size(); iCol++ ) {
                    Cell cell = slice.cells.get( iCol );
                    if( cell.getSpanType() != dir ) {
                        continue;
                    }

                    // The other table must have enough lines for the span's end position,
                    // otherwise this cell is skipped.
                    if( table2Side.getLineCount( rows ) < cell.getIndex( rows ) + (slices.size() - iSlice) ) {
                        continue;
                    }

                    boolean spanMatched = true;

                    // check if other cells also have this cell as origin
                    for( int iSlice2 = iSlice + 1; iSlice2 < slices.size(); iSlice2++ ) {
                        // Every later slice of the group must hold a cell of this span in the same
                        // column.
                        Cell cell2 = slices.get( iSlice2 ).getCells().get( iCol );
                        if( !cell2.isPartOf( cell ) ) {
                            spanMatched = false;
                            break;
                        }
                    }
                    if( !spanMatched ) {
                        continue;
                    }

                    // add added/removed content to the cell on the opposite side.
                    List<Cell> complCol = table1Side.getLine( rows, cell.getIndex( rows ) + (slices.size() - iSlice) );
                    // getLine may return null when there is no line at that index.
                    if( complCol == null ) {
                        // not enough elements
                        continue;
                    }

                    Cell complCell = complCol.get( iCol );
                    if( !complCell.isPartOf( cell ) ) {
                        continue;
                    }

                    List<@Nonnull DrawableElement> children = cell.getChildren();
                    // Copies the span's children into the complementary cell; the slice cell keeps
                    // its own list.
                    complCell.getChildren().addAll( children );
                }
            }
        }
    }

    /**
     * Requires that children1 equals children2 followed by mergedChildren, compared element by
     * element. For example, children1 [a, b, c] matches children2 [a, b] with mergedChildren [c].
     * Any size mismatch fails at once.
     */
    private boolean matchesPrefix( @Nonnull List<@Nonnull DrawableElement> children1,
            @Nonnull List<@Nonnull DrawableElement> children2,
            @Nonnull List<@Nonnull DrawableElement> mergedChildren ) {
        if( children1.size() != children2.size() + mergedChildren.size() ) {
            return false;
        }
        for( int i2 = 0; i2 < children2.size(); i2++ ) {
            if( !elementComparator.isEqual( children1.get( i2 ), children2.get( i2 ) ) ) {
                return false;
            }
        }
        for( int iM = children2.size(); iM < children1.size(); iM++ ) {
            if( !elementComparator.isEqual( children1.get( iM ), mergedChildren.get( iM - children2.size() ) ) ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Makes one row slice per Row. A change of page index marks the previous slice as last on its
     * page, but the final row is never marked. For example, rows on pages 0, 0, 1 mark only the
     * second slice.
     */
    private @Nonnull List<@Nonnull Slice> toSlices( @Nonnull List<@Nonnull Row> rows ) {
        List<Slice> slices = new ArrayList<>( rows.size() );
        int page = -1;
        for( Row row : rows ) {
            Slice slice = new Slice( row.getPageIndex(), true, row.getRowIndex(), row.getCells() );
            if( row.getPageIndex() != page && slices.size() > 0 ) {
                Slice slice2 = slices.get( slices.size() - 1 );
                slice2.lastOnPage = true;
            }
            page = row.getPageIndex();
            slices.add( slice );
        }
        return slices;
    }

    /**
     * Builds column slices from the column count of the first row, so at least one row is needed.
     * Every column slice gets the table's page index.
     */
    private List<@Nonnull Slice> collectColumnSlices( int pageIndex, List<@Nonnull Row> rows ) {
        List<Slice> columns;
        columns = new ArrayList<>( rows.get( 0 ).getColumnCount() );
        for( int iCol = 0, maxCol = rows.get( 0 ).getColumnCount(); iCol < maxCol; iCol++ ) {
            List<Cell> colSlices = new ArrayList<>();
            for( Row row : rows ) {
                colSlices.add( row.getCell( iCol ) );
            }
            Slice colSlice = new Slice( pageIndex, false, iCol, colSlices );
            columns.add( colSlice );
        }
        return columns;
    }

    /**
     * Aligns two slice lists with ShortestPath using the given id length. Matched runs go into
     * matchingRowIdx, and the unmatched slices become pending groups with before and after
     * neighbours. Both lists must be non-empty.
     */
    private List<@Nonnull PendingGroup> collectSlices( List<@Nonnull Slice> rows1, List<@Nonnull Slice> rows2,
            List<MatchedRange> matchingRowIdx, int tableIdLength ) {
        List<@Nonnull PendingGroup> result = new ArrayList<>();
        // The cost model prices matches by content difference and each insertion or removal at
        // 1.0. Merge edges let several row slices match as one.
        List changes = new ShortestPath<>( new SliceCostModel( tableIdLength ) ).findPath( rows1, rows2 );
        List<PendingGroup> unpublishedGroups = new ArrayList<>();
        // Edge slices just outside the first slice act as "before" neighbours for changes at the
        // very start.
        Slice beforeFirst = rows1.get( 0 ).edgeSlice( true );
        Slice beforeSecond = rows2.get( 0 ).edgeSlice( true );
        for( ShortestPath.Change change : (List<ShortestPath.Change>)changes ) {
            int i1 = change.getIndex1();
            int i2 = change.getIndex2();

            // Publish the pending either Added/Removed or Replaced groups
            if( change.getFrom() == null ) {
                // A change without a source is an inserted slice of the second table. A change
                // with neither side is rejected.
                PendingGroup group = new PendingGroup( null, (Slice)change.getTo(), beforeFirst, beforeSecond, i1, i2 );
                unpublishedGroups.add( group );
                if( change.getTo() == null ) {
                    throw new IllegalStateException();
                }
            } else if( change.getTo() == null ) {
                PendingGroup group;
                // A change without a target is a slice removed from the first table.
                group = new PendingGroup( (Slice)change.getFrom(), null, beforeFirst, beforeSecond, i1, i2 );
                unpublishedGroups.add( group );
            } else {
                // A matched change may span several slices when a merge edge was taken, so the
                // range keeps the full lists.
                MatchedRange slices = new MatchedRange( (List)change.getFromElements(), (List)change.getToElements(), i1, i2 );
                beforeFirst = slices.getFirst();
                beforeSecond = slices.getSecond();
                // The new match becomes the after neighbour of each preceding pending group, going
                // back until one that already has neighbours.
                for( int i = unpublishedGroups.size() - 1; i >= 0; i-- ) {
                    PendingGroup group = unpublishedGroups.get( i );
                    if( group.getAfterFirst() != null ) {
                        break;
                    }
                    group.setAfter( beforeFirst, beforeSecond );
                }

                matchingRowIdx.add( slices );
            }
        }

        // Groups still open after the last match get edge slices just behind the last slices as
        // their after neighbours.
        Slice afterFirst = rows1.get( rows1.size() - 1 ).edgeSlice( false );
        Slice afterSecond = rows2.get( rows2.size() - 1 ).edgeSlice( false );
        for( int i = unpublishedGroups.size() - 1; i >= 0; i-- ) {
            PendingGroup group = unpublishedGroups.get( i );
            if( group.getAfterFirst() != null ) {
                break;
            }
            group.setAfter( afterFirst, afterSecond );
        }

        result.addAll( unpublishedGroups );
        return result;
    }

    /**
     * Returns a one-unit strip touching the given bounds: to the left or above for before1, and to
     * the right or below otherwise. For example, bounds (10, 20, 30, 40), before and not vertical,
     * give (9, 20, 1, 40).
     */
    private Rectangle2D.Float edgeRect( Rectangle2D boundsBefore, boolean before1, boolean vertical ) {
        float bx = (float)boundsBefore.getX();
        float bw = (float)boundsBefore.getWidth();
        float by = (float)boundsBefore.getY();
        float bh = (float)boundsBefore.getHeight();
        if( before1 ) {
            if( vertical ) {
                return new Rectangle2D.Float( bx, by - 1, bw, 1 );
            }
            return new Rectangle2D.Float( bx - 1, by, 1, bh );
        }
        if( vertical ) {
            return new Rectangle2D.Float( bx, by + bh, bw, 1 );
        }
        return new Rectangle2D.Float( bx + bw, by, 1, bh );
    }

    /**
     * Joins the slices from i inclusive to j exclusive into one slice. Each position gets the
     * concatenated children of all slices and the metadata of the first non-null cell. The merged
     * slice keeps the page, orientation and index of slice i.
     */
    private Slice mergeSlices( List<@Nonnull Slice> slices, int i, int j ) {
        if( i < 0 || j > slices.size() || i >= j ) {
            throw new IllegalArgumentException( "Invalid merge range: " + i + " - " + j );
        }

        Slice root = slices.get( i );
        List<Cell> resultCells = new ArrayList<>( root.getCells().size() );
        for( int iCell = 0; iCell < root.getCells().size(); iCell++ ) {
            Cell rootCell = root.getCells().get( iCell );
            // The root cell is used as the template when it exists; a null root is replaced by the
            // first non-null cell further down.
            Cell resultCell = rootCell;
            List<@Nonnull DrawableElement> resultChildren = new ArrayList<>();
            for( int iRow = i; iRow < j; iRow++ ) {
                Slice slice = slices.get( iRow );
                List<Cell> cells = slice.getCells();
                if( iCell < cells.size() ) {
                    Cell cellLvl2 = cells.get( iCell );
                    if( cellLvl2 != null ) {
                        List<@Nonnull DrawableElement> c = cellLvl2.getChildren();
                        resultChildren.addAll( c );
                        // A position that is null in every slice stays null in the merged slice.
                        if( resultCell == null ) {
                            resultCell = cellLvl2;
                        }
                    }
                }
            }
            if( resultCell == null ) {
                resultCells.add( null );
            } else {
                resultCell = new Cell( resultCell.getRow(), resultCell.getColumn(),
                    resultCell.getSpanType(),
                    resultCell.getPageNumber(),
                    resultCell.getBounds(), resultCell.getFill(), resultChildren,
                    resultCell.getElementID() );
                resultCells.add( resultCell );
            }
        }
        Slice merged = new Slice( root.pageIndex, root.vertical, root.index, resultCells );
        return merged;
    }

    /**
     * Pairs the run of slices matched in the first table with the run in the second, together with
     * the starting index in each.
     */
    private class MatchedRange {

        private final List<@Nonnull Slice> firstSlices;

        private final List<@Nonnull Slice> secondSlices;

        private final int index2;

        private final int index1;

        private Slice firstMerged, secondMerged;

        /**
         * Create a new {@link MatchedRange}.
         *
         * @param firstSlices the matched slices of the first table
         * @param secondSlices the matched slices of the second table
         * @param index1 the index of the first slice in the first table
         * @param index2 the index of the first slice in the second table
         */
        public MatchedRange( List<@Nonnull Slice> firstSlices, List<@Nonnull Slice> secondSlices, int index1,
                int index2 ) {
            this.firstSlices = firstSlices;
            this.secondSlices = secondSlices;
            this.index1 = index1;
            this.index2 = index2;
        }

        public int getIndex1() {
            return index1;
        }

        public int getIndex2() {
            return index2;
        }

        public List<@Nonnull Slice> getSide( boolean first ) {
            return first
                    ? firstSlices
                    : secondSlices;
        }

        /**
         * Several matched slices are merged once on the first call and then cached, so repeated
         * calls return the same Slice.
         */
        public Slice getFirst() {
            if( firstMerged == null ) {
                firstMerged = firstSlices.size() == 1
                        ? firstSlices.get( 0 )
                        : mergeSlices( firstSlices, 0, firstSlices.size() );
            }
            return firstMerged;
        }

        public Slice getSecond() {
            if( secondMerged == null ) {
                secondMerged = secondSlices.size() == 1
                        ? secondSlices.get( 0 )
                        : mergeSlices( secondSlices, 0, secondSlices.size() );
            }
            return secondMerged;
        }
    }

    /**
     * An unmatched run of slices, at first a single slice on one side, together with the slices
     * around it in both tables. emitGroups widens it through merge.
     */
    private class PendingGroup {

        private Slice afterSecond;

        private Slice afterFirst;

        private Slice beforeSecond;

        private Slice beforeFirst;

        @Nonnull
        private List<@Nonnull Slice> rightSlices;

        @Nonnull
        private List<@Nonnull Slice> leftSlices;

        /**
         * These are the starting indices of the run in the first and second table and form its key
         * in the groups map.
         */
        private int index1, index2;

        /**
         * Create a new {@link PendingGroup}.
         *
         * @param leftSlice the slice of the first table or null
         * @param rightSlice the slice of the second table or null
         * @param beforeFirst the slice in front of the group in the first table
         * @param beforeSecond the slice in front of the group in the second table
         * @param index1 the index in the first table
         * @param index2 the index in the second table
         */
        public PendingGroup( Slice leftSlice, Slice rightSlice, Slice beforeFirst, Slice beforeSecond, int index1,
                int index2 ) {
            leftSlices = leftSlice != null
                    ? CollectionUtils.toList( new Slice[] { leftSlice } )
                    : new ArrayList<>();
            rightSlices = rightSlice != null
                    ? CollectionUtils.toList( new Slice[] { rightSlice } )
                    : new ArrayList<>();
            this.beforeFirst = beforeFirst;
            this.beforeSecond = beforeSecond;
            this.index1 = index1;
            this.index2 = index2;
        }

        /**
         * @param afterFirst the afterFirst to set
         * @param afterSecond the afterSecond to set
         */
        public void setAfter( Slice afterFirst, Slice afterSecond ) {
            this.afterFirst = afterFirst;
            this.afterSecond = afterSecond;
        }

        /**
         * @return the beforeFirst
         */
        public Slice getBeforeFirst() {
            return beforeFirst;
        }

        /**
         * @return the beforeSecond
         */
        public Slice getBeforeSecond() {
            return beforeSecond;
        }

        /**
         * @return the afterFirst
         */
        public Slice getAfterFirst() {
            return afterFirst;
        }

        /**
         * @return the afterSecond
         */
        public Slice getAfterSecond() {
            return afterSecond;
        }

        /**
         * @return the elements of the slices of the second table
         */
        public List<PagedElement> getSecondElements() {
            return rightSlices.stream().map( slice -> slice.getElement() ).collect( Collectors.toList() );
        }

        /**
         * @return the elements of the slices of the first table
         */
        public List<PagedElement> getFirstElements() {
            return leftSlices.stream().map( slice -> slice.getElement() ).collect( Collectors.toList() );
        }

        /**
         * Checks whether the other group starts exactly where this one ends in both tables.
         */
        public boolean isFollowedBy( PendingGroup group ) {
            return group.index1 == index1 + leftSlices.size() && group.index2 == index2 + rightSlices.size();
        }

        /**
         * Merges the other slices into this group.
         *
         * @param group to merge
         */
        public void merge( PendingGroup group ) {
            // Only the slices are appended; the neighbours of this group are kept.
            leftSlices.addAll( group.leftSlices );
            rightSlices.addAll( group.rightSlices );
        }

        /**
         * Returns the slices removed from the first table.
         * 
         * @return Slices
         */
        public List<@Nonnull Slice> getFirstSlices() {
            return leftSlices;
        }

        /**
         * Returns the slices added from the second table.
         * 
         * @return Slices
         */
        public List<@Nonnull Slice> getSecondSlices() {
            return rightSlices;
        }

    }

    /**
     * One row or column of a table: its cells, its position, and lazily derived bounds and
     * element.
     */
    private class Slice {

        private List<Cell> cells;

        private DrawableElement element;

        private boolean vertical;

        /**
         * The page index is used for the derived element and for the page-break flag set by
         * toSlices.
         */
        private int pageIndex;

        /**
         * The index is the row or column position. Edge slices use index minus one or plus one.
         */
        private int index;

        /**
         * Set to true if the slice is last on a page
         */
        private boolean lastOnPage;

        /**
         * This holds cached bounds; edgeSlice sets them directly, because edge slices have no
         * cells.
         */
        private Rectangle2D bounds;

        /**
         * Create a new {@link Slice}.
         * 
         * @param p the page index to set
         * @param v true for row, false for columns
         * @param j index of the slice position
         * @param collect cells of the slice
         */
        public Slice( int p, boolean v, int j, List<Cell> collect ) {
            pageIndex = p;
            vertical = v;
            index = j;
            this.cells = collect;
        }

        /**
         * @return the bounds
         */
        public Rectangle2D getBounds() {
            // For a row, the width is the union of the cells and the height their intersection, so
            // taller spanning cells do not stretch the row. For a column, the height is the union
            // and the width the intersection of the non-spanned cells.
            if( bounds == null ) {
                double minX = vertical
                        ? Double.MAX_VALUE
                        : Double.MIN_VALUE;
                double minY = vertical
                        ? Double.MIN_VALUE
                        : Double.MAX_VALUE;
                double maxX = vertical
                        ? Double.MIN_VALUE
                        : Double.MAX_VALUE;
                double maxY = vertical
                        ? Double.MAX_VALUE
                        : Double.MIN_VALUE;
                for( Cell cell : cells ) {
                    if( cell == null ) {
                        continue;
                    }

                    Rectangle2D cellBounds = cell.getBounds();
                    if( vertical ) {
                        minX = Math.min( minX, cellBounds.getX() );
                        maxX = Math.max( maxX, cellBounds.getMaxX() );
                        minY = Math.max( minY, cellBounds.getY() );
                        maxY = Math.min( maxY, cellBounds.getMaxY() );
                    } else {
                        if( cell.getSpanType() != SpanType.spanned ) {
                            minX = Math.max( minX, cellBounds.getX() );
                            maxX = Math.min( maxX, cellBounds.getMaxX() );
                        }
                        minY = Math.min( minY, cellBounds.getY() );
                        maxY = Math.max( maxY, cellBounds.getMaxY() );
                    }

                }
                bounds = new Rectangle2D.Double( minX, minY, maxX - minX, maxY - minY );
            }
            return bounds;
        }

        /**
         * @return the element
         */
        public DrawableElement getElement() {
            // Builds an empty Row or Column element once, with the float bounds of the slice and
            // an ID derived from the first cell. A slice without cells uses ElementID.DUMMY.
            if( element == null ) {
                Rectangle2D b = getBounds();
                ElementID elementID = cells.isEmpty()
                        ? ElementID.DUMMY
                        : cells.get( 0 ).getElementID().getDescendant();
                Rectangle2D.Float bounds = new Rectangle2D.Float( (float)b.getX(), (float)b.getY(), (float)b.getWidth(), (float)b.getHeight() );
                if( vertical ) {
                    element = new Row( pageIndex, index, bounds, new ArrayList<>(), elementID );
                } else {
                    element = new Column( pageIndex, index, bounds, new ArrayList<>(), elementID );
                }
            }
            return element;
        }

        /**
         * Get the cells of this slice.
         *
         * @return list of cells
         */
        public List<Cell> getCells() {
            return cells;
        }

        /**
         * Creates a cell-less neighbour slice at index minus one or plus one, bounded by a
         * one-unit strip on the matching side.
         */
        protected Slice edgeSlice( boolean before ) {
            Slice edge = new Slice( pageIndex, vertical, before
                    ? index - 1
                    : index + 1, new ArrayList<>() );
            edge.bounds = edgeRect( getBounds(), before, vertical );
            return edge;
        }
    }

    /**
     * A sort key for (index in first table, index in second table) that orders by the first index
     * and then by the second, consistent with equals and hashCode.
     */
    private static class PairKey implements Comparable {

        private int first;

        private int second;

        /**
         * Create a new {@link PairKey}.
         *
         * @param i1 the first index
         * @param i2 the second index
         */
        public PairKey( int i1, int i2 ) {
            first = i1;
            second = i2;
        }

        /**
         * Example: (2, 5) sorts before (3, 0), and (3, 0) before (3, 1).
         */
        public int compareWith( @Nonnull PairKey o ) {
            int compare = Integer.compare( first, o.first );
            if( compare != 0 ) {
                return compare;
            }
            return Integer.compare( second, o.second );
        }

        /**
         * {@inheritDoc}
         * 
         * @see Object#hashCode()
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + first;
            result = prime * result + second;
            return result;
        }

        /**
         * {@inheritDoc}
         * 
         * @see Object#equals(Object)
         */
        @Override
        public boolean equals( @Nullable Object obj ) {
            if( this == obj ) {
                return true;
            }
            if( obj == null ) {
                return false;
            }
            if( getClass() != obj.getClass() ) {
                return false;
            }
            PairKey other = (PairKey)obj;
            if( first != other.first ) {
                return false;
            }
            return second == other.second;
        }

        /**
         * {@inheritDoc}
         * 
         * @see Comparable#compareTo(Object)
         */
        @Override
        public int compareTo( @Nonnull Object o ) {
            return compareWith( (PairKey)o );
        }
    }

    /**
     * Costs for ShortestPath: insertion and removal cost 1.0 each, while a match costs the share
     * of differing content scaled by 2.1. A match is therefore chosen only while it is cheaper
     * than removing plus inserting.
     */
    private class SliceCostModel implements ShortestPath.Model {

        /**
         * This holds the number of leading cells compared for matching. A value of zero or less
         * compares all cells.
         */
        private final int maxRangeStart;

        /**
         * Create a new {@link SliceCostModel}.
         *
         * @param i the number of leading cells to compare, a value &lt;= 0 compares all cells
         */
        public SliceCostModel( int i ) {
            maxRangeStart = i;
        }

        public double cost( Slice r1, Slice r2 ) {
            return cost( r1, r2, maxRangeStart );
        }

        /**
         * Gathers the children of the first maxRangeStart1 cells of each slice, skipping null and
         * covered cells, and diffs them. The cost is added plus removed elements divided by all
         * elements, times 2.1. For example, 4 elements per side with 2 reported changes give 2 / 8
         * * 2.1 = 0.525.
         */
        private double cost( Slice r1, Slice r2, int maxRangeStart1 ) {
            int totalCells = 0;
            List<@Nonnull DrawableElement> children1 = new ArrayList<>( r1.getCells().size() * 5 );
            int iCell = 0;
            for( Cell cell : r1.getCells() ) {
                // With an id length, only the id cells decide the match, so rows with equal ids
                // cost 0 even when other cells changed.
                if( maxRangeStart1 > 0 && iCell >= maxRangeStart1 ) {
                    break;
                }
                iCell++;

                if( cell == null || cell.getSpanType() == SpanType.spanned ) {
                    continue;
                }

                List<@Nonnull DrawableElement> content = cell.getChildren();
                if( !content.isEmpty() ) {
                    children1.addAll( content );
                }
            }
            List<@Nonnull DrawableElement> children2 = new ArrayList<>( r2.getCells().size() * 5 );
            iCell = 0;
            for( Cell cell : r2.getCells() ) {
                if( maxRangeStart1 > 0 && iCell >= maxRangeStart1 ) {
                    break;
                }
                iCell++;

                if( cell == null || cell.getSpanType() == SpanType.spanned ) {
                    continue;
                }

                List<@Nonnull DrawableElement> content = cell.getChildren();
                if( !content.isEmpty() ) {
                    children2.addAll( content );
                }
            }
            totalCells += children1.size() + children2.size();
            // at this point we compare the elements. The costs will be the amount of added and removed elements
            if( children1.size() + children2.size() == 0 ) {
                // Two slices with no content at all cost 0 and match freely.
                return totalCells;
            }
            // When every element is reported as changed, the cost reaches 2.1, above the 2.0 of a
            // removal plus an insertion, so the pair is not matched. The pair is matched while
            // less than about 95% of the elements differ.
            List<CompareDiffGroup> groups = AbstractComparator.simpleDiff( children1, children2, profile, false );
            return groups.stream().mapToInt( g -> g.getAddedElements().size() + g.getRemovedElements().size() ).sum()
                    / (double)totalCells * 2.1;
        }

        /**
         * A flat price per slice, independent of how much content it holds.
         */
        public double removalCost( Slice element ) {
            return 1.0;
        }

        public double insertionCost( Slice element ) {
            return 1.0;
        }

        /**
         * {@inheritDoc}
         * 
         * @see ShortestPath.Model#getMergeEdges(List, List, int, int)
         */
        @Override
        public List getMergeEdges( List unmatched1, List unmatched2, int k1, int k2 ) {
            // Offers to match several consecutive row slices on either side as one when a row was
            // split at a page break. Slices flagged lastOnPage, plus the first one after them, can
            // be joined.
            if( k1 >= unmatched1.size() || k2 >= unmatched2.size() ) {
                return Collections.emptyList();
            }

            Slice slice1 = (Slice)unmatched1.get( k1 );
            // Column slices never get merge edges.
            if( !slice1.vertical ) {
                return Collections.emptyList();
            }

            Slice slice2 = (Slice)unmatched2.get( k2 );
            // At least one of the two current slices must end a page, otherwise there is nothing
            // to join.
            if( !slice1.lastOnPage && !slice2.lastOnPage ) {
                return Collections.emptyList();
            }

            // kMax runs over the following lastOnPage slices and includes the first slice that is
            // not last on its page. For example, k1 last on its page and k1 + 1 not give k1Max =
            // k1 + 1.
            int k1Max = k1;
            if( slice1.lastOnPage ) {
                for( int iSlice = k1 + 1; iSlice < unmatched1.size(); iSlice++ ) {
                    k1Max = iSlice;
                    if( !((Slice)unmatched1.get( iSlice )).lastOnPage ) {
                        break;
                    }
                }
            }
            int k2Max = k2;
            if( slice2.lastOnPage ) {
                for( int iSlice = k2 + 1; iSlice < unmatched2.size(); iSlice++ ) {
                    k2Max = iSlice;
                    if( !((Slice)unmatched2.get( iSlice )).lastOnPage ) {
                        break;
                    }
                }
            }

            List<ShortestPath.PathEdge> result = new ArrayList<>();
            // Every combination of joined runs is tried except the plain single-to-single pair,
            // which the normal match cost already covers.
            for( int k = k1; k <= k1Max; k++ ) {
                Slice r1 = k == k1
                        ? slice1
                        : mergeSlices( unmatched1, k1, k + 1 );
                for( int l = k2; l <= k2Max; l++ ) {
                    if( k == k1 && l == k2 ) {
                        continue;
                    }
                    Slice r2 = l == k2
                            ? slice2
                            : mergeSlices( unmatched2, k2, l + 1 );
                    // With an id length, a merge is considered only when the id cells match
                    // exactly. The merged content must then cost less than 2.1 when compared over
                    // all cells.
                    if( maxRangeStart <= 0 || !(cost( r1, r2 ) > 0.0) ) {
                        double costs = cost( r1, r2, 0 );
                        if( costs < 2.1 ) {
                            int i = k - k1;
                            int j = l - k2;
                            // The edge consumes i + 1 and j + 1 slices. The extra 0.001 makes a
                            // merge slightly dearer than a plain match of the same cost.
                            ShortestPath.PathEdge melt = new ShortestPath.PathEdge( i + 1, j + 1, costs + 0.001, "merged_" + (i + 1) + "_" + (j + 1) );
                            result.add( melt );
                        }
                    }
                }
            }
            return result;
        }

        /**
         * {@inheritDoc}
         * 
         * @see com.inet.pdfc.filter.baselinetable.utils.ShortestPath.Model#getInsertionCost(Object)
         */
        @Override
        public double getInsertionCost( Object element ) {
            return insertionCost( (Slice)element );
        }

        /**
         * {@inheritDoc}
         * 
         * @see com.inet.pdfc.filter.baselinetable.utils.ShortestPath.Model#getRemovalCost(Object)
         */
        @Override
        public double getRemovalCost( Object element ) {
            return removalCost( (Slice)element );
        }

        /**
         * {@inheritDoc}
         * 
         * @see com.inet.pdfc.filter.baselinetable.utils.ShortestPath.Model#getMatchCost(Object, Object)
         */
        @Override
        public double getMatchCost( Object element1, Object element2 ) {
            return cost( (Slice)element1, (Slice)element2 );
        }

    }
}
