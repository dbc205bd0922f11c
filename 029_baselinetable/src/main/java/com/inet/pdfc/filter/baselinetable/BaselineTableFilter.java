/*
 * Finds ruled tables on each page from long horizontal and vertical line elements and replaces the
 * elements inside each table by one Table structure element, filled cell by cell. sortOrFilterPage
 * runs the whole chain per page and side: collect and sort lines, find framed rectangles, build
 * row and column axes, drop weak, overlapping or crossed tables, merge stacked single-row tables,
 * build the cell grid and place elements in cells. With header removal on, the last table of a
 * page is kept per side, and the next page's first table loses its header rows and matching
 * caption tail when they repeat it. filterResult later uses the recorded header areas and removed
 * elements to drop or complete added/removed diff groups. setProfile must run first, because it
 * creates the comparator.
 */
package com.inet.pdfc.filter.baselinetable;

import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.filter.baselinetable.utils.SearchPosition;
import com.inet.pdfc.generator.comparator.ElementComparatorFactory;
import com.inet.pdfc.generator.comparator.IElementComparator;
import com.inet.pdfc.generator.continuous.structure.StructureElement;
import com.inet.pdfc.generator.filter.ISortFilter;
import com.inet.pdfc.generator.filter.line.LineCombineSorter;
import com.inet.pdfc.generator.message.BasicHighlightDataImpl;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.message.HighlightData.Highlight;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.generator.resultfilter.IResultFilter;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.util.ElementSorter;
import com.inet.pdfc.util.LocationUtils;
import com.inet.pdfc.util.Pair;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Find tables using baselines and remove repeated header rows / top section.
 */
public class BaselineTableFilter implements ISortFilter, IResultFilter {

    /**
     * Fill colour for the highlights of detected tables; removed headers use red and removed
     * captions pink.
     */
    public final static Color highlightColor = Color.ORANGE;
    /**
     * Per side, maps a page number to its highlight list; createHighlightList puts a fresh list
     * for each page processed.
     */
    private BasicHighlightDataImpl highlightData = new BasicHighlightDataImpl( "BASELINETABLE" );
    /**
     * remove repeated header rows / top section <br>
     * If false, do not remove repeated elements
     */
    private boolean ignoreRepeatingHeader = true;
    /**
     * Per side (indexed by isFirst), the last detected table of the page processed before. It is
     * read and cleared at the start of each page and set again only when the new page ends with a
     * table.
     */
    private Pair<TableGrid> previousTables = new Pair<>();

    /**
     * Per side, maps a page number to rectangles spanning the header rows of tables whose header
     * repeats the table before them; filterResult drops added/removed groups lying inside one of
     * them.
     */
    private Pair<Map<Integer, List<Rectangle2D>>> repeatedHeaderBounds =
                    new Pair<Map<Integer, List<Rectangle2D>>>(new HashMap<>(), new HashMap<>());

    /** Records of the removed header elements for each side. */
    private Pair<List<HeaderRecord>> headerRecords = new Pair<List<BaselineTableFilter.HeaderRecord>>(new ArrayList<>(),
                                                                                                      new ArrayList<>());

    /**
     * Built in setProfile with continuous compare mode; matchingTailLength, indexOfEqualFromEnd
     * and isSameStructure all compare elements through it, so it is null until a profile is set.
     */
    private transient IElementComparator comparator;
    /**
     * Largest share of mismatched caption elements still treated as a repeat; used as the running
     * threshold in matchingTailLength and for the final caption decision.
     */
    private double headerDiffRatio;

    @Override
    public String getExtensionName() {
        return "BASELINETABLE";
    }

    @Override
    public IResultFilter setResultFilterProfile( IProfile profile ) {
        // Both the sort filter and the result filter read their settings from this one method.
        setProfile( profile );
        return this;
    }

    @Override
    public ISortFilter setProfile( IProfile profile ) {
        ignoreRepeatingHeader = profile.getBool( BaselineTablePlugin.TABLE_IGNORE_REPEATING_HEADER );
        headerDiffRatio = profile.getDouble( BaselineTablePlugin.TABLE_HEADER_DIFF_RATIO );
        // The continuous-compare override is put on a new DefaultProfile built from the given
        // profile, and only the comparator is created from it.
        IProfile cmpProfile = new DefaultProfile( profile );
        cmpProfile.putValue( PDFCProperty.CONTINUOUS_COMPARE, "CONTINUOUS" );
        comparator = ElementComparatorFactory.createComparator( cmpProfile );
        return this;
    }

    @Override
    public void setTotalPages( int pageCount, boolean sideFirst ) {
        // not needed
    }

    @Override
    public void analyze( int pageNr, Dimension pageSize, List<DrawableElement> elements, boolean isFirst ) {
    }

    /**
     * Remove lines from layout groups, recursing into tables
     *
     * @param elem the element to clean
     */
    private void stripLines( DrawableElement elem ) {
        // Non-structural elements have no children to clean.
        if( !elem.getType().isStructuralType() ) {
            return;
        }
        // The child list returned by getChildren is changed in place through clear and addAll.
        var children = ((StructureElement)elem).getChildren();
        // Tables are only walked into, so line children of layout groups nested in cells get
        // removed; a table's own line children are not touched here.
        if( elem.getType() == ElementType.Table ) {
            children.forEach( e -> stripLines( e ) );
        } else if( elem.getType() == ElementType.LayoutGroup ) {
            var children2 = children.stream().filter( c -> c.getType() != ElementType.LineHorizontal && c.getType() != ElementType.LineVertical )
                            .collect( Collectors.toList() );
            children.clear();
            children.addAll( children2 );
        }
    }

    @Override
    public List<DrawableElement> sortOrFilterPage( int pageNr, List<DrawableElement> elements, boolean isFirst, List<CompareDiffGroup> context ) {
        // Horizontal lines wider than 20 and vertical lines taller than 11 are the only candidates
        // for table frames and grid lines; shorter strokes are ignored.
        List<DrawableElement> horizontalCandidates =
                        elements.stream().filter( e -> e.getType() == ElementType.LineHorizontal && e.getBounds().getWidth() > 20 ).collect( Collectors.toList() );
        List<DrawableElement> verticalCandidates =
                        elements.stream().filter( e -> e.getType() == ElementType.LineVertical && e.getBounds().getHeight() > 11 ).collect( Collectors.toList() );

        // Both candidate lists go through LineCombineSorter with styles ignored, so lines of
        // different styles are treated alike.
        List<DrawableElement> horizontal = new LineCombineSorter().setIgnoreStyles( true ).sortOrFilterPage( pageNr, horizontalCandidates, isFirst, null );
        List<DrawableElement> vertical = new LineCombineSorter().setIgnoreStyles( true ).sortOrFilterPage( pageNr, verticalCandidates, isFirst, null );
        // findElementsInRect binary-searches with ZERO_TOLERANCE_YX_COMPARATOR, so both line lists
        // must be sorted with that comparator before any search.
        Collections.sort( horizontal, ElementSorter.ZERO_TOLERANCE_YX_COMPARATOR );
        Collections.sort( vertical, ElementSorter.ZERO_TOLERANCE_YX_COMPARATOR );

        // Registers a new list for this page and side; every highlight added below ends up in it.
        List<Highlight> hlrecs = createHighlightList( pageNr, isFirst );

        // Table elements already in the input are highlighted and lose their direct horizontal and
        // vertical line children.
        for( DrawableElement elem : elements ) {
            if( elem.getType() == ElementType.Table ) {
                Rectangle bounds = LocationUtils.getBounds( elem );
                hlrecs.add( new HighlightData.Highlight( bounds.x, bounds.y, bounds.width, bounds.height, "Table", Highlight.Appearance.FILLED_RECTANGLE,
                                                         highlightColor ) );
                // remove lines from the tables
                List<DrawableElement> childs = ((StructureElement)elem).getChildren();
                // Capacity of half the children is only an initial size; the list grows as needed.
                List<DrawableElement> childs2 = new ArrayList<>( childs.size() / 2 );
                for( DrawableElement child : childs ) {
                    if( child.getType() != ElementType.LineHorizontal && child.getType() != ElementType.LineVertical ) {
                        childs2.add( child );
                    }
                }
                childs.clear();
                childs.addAll( childs2 );
            }
        }

        // Clearing the stored table means a page that finds no table breaks the chain, so the next
        // page has no previous table to compare its header with.
        TableGrid tablePrev = previousTables.get( isFirst );
        previousTables.set( isFirst, null );

        // remove other lines
        elements.forEach( e -> stripLines( e ) );
        // detect the tables
        List<TableGrid> newTables = findTablesFromLines( pageNr, horizontal, vertical );

        // No framed rectangle found: the elements go back with only their lines stripped.
        if( newTables.isEmpty() ) {
            return elements;
        }

        // Effectively final copy of the list for use inside the lambda.
        final List<DrawableElement> pageElements = elements;
        // setTableContent must run before initGridLines, which snaps the rules that
        // setTableContent collects onto the axes.
        newTables.forEach( table -> setTableContent( table, pageNr, pageElements, horizontal, vertical ) );
        newTables.forEach( table -> initGridLines( table ) );
        // Remove tables which have no vertical lines or only one column
        newTables = newTables.stream().filter( t -> t.getColumnCount() >= 2 ).collect( Collectors.toList() );
        // getColumnCount is one less than the number of column lines, so a table with only its two
        // border lines has one column and is removed here.
        if( newTables.isEmpty() ) {
            return elements;
        }

        // Overlaps are settled first, so removeTablesWithContent and the merge step only see
        // tables that do not intersect each other.
        removeOverlappingTables( newTables );
        removeTablesWithContent( pageNr, elements, newTables );
        if( newTables.isEmpty() ) {
            return elements;
        }
        // merge single-row tables with the rows below them
        extendTableBounds( newTables, horizontal, elements, pageNr );

        // buildCellGrid allocates the cells array that assignElementsToCells reads through
        // getCell, so the order of these two passes matters.
        newTables.forEach( table -> buildCellGrid( table, pageNr, isFirst ) );
        newTables.forEach( table -> assignElementsToCells( table ) );

        // Each table is keyed by its first element, so the rebuild loop below inserts the Table
        // structure element where that element stood. Tables without elements get no entry; two
        // tables sharing a first element would make Collectors.toMap throw IllegalStateException.
        Map<DrawableElement, TableGrid> tablesByElement =
                        newTables.stream().filter( t -> t.elements.size() > 0 ).collect( Collectors.toMap( TableGrid::getFirstElement, Function.identity() ) );

        // Every element in this set is left out of the rebuilt page list: table contents first,
        // then removed caption elements added below.
        Set<DrawableElement> newTableElemenSet = new HashSet<>();
        newTables.forEach( t -> newTableElemenSet.addAll( t.elements ) );

        // Each table is compared with the one before it, the first with the previous page's last
        // table. A repeat records the area from the table top down to the bottom of its header
        // rows.
        if( ignoreRepeatingHeader ) {
            List<Rectangle2D> repeatedBounds = new ArrayList<>();
            repeatedHeaderBounds.get( isFirst ).put( pageNr, repeatedBounds );

            TableGrid prevTable = tablePrev;
            for( int i = 0; i < newTables.size(); i++ ) {
                TableGrid table = newTables.get( i );
                if( isSameStructure( prevTable, table ) ) {
                    // With one header row and row lines at 100, 120 and 140 on a table whose top
                    // is 100, getRowOffset(0) gives 20, so the recorded area is 20 high.
                    double top = table.getRowOffset( table.getHeaderRowCount() - 1 );
                    repeatedBounds.add( new Rectangle2D.Double( table.bounds.getX(), table.bounds.getY(), table.bounds.getWidth(), top ) );
                }
                // The first table's caption is everything above it across the page; a last table
                // (when there are several) gets the band between the table before it and itself.
                // Other tables keep a null caption list.
                if( i == 0 ) {
                    table.captionElements = findElementsInRect( 0, 0, 10000, table.bounds.getMinY() - 1, elements, pageNr );
                    Collections.sort( table.captionElements, ElementSorter.ZERO_TOLERANCE_YX_COMPARATOR );
                } else if( i == newTables.size() - 1 ) {
                    table.captionElements =
                                    findElementsInRect( 0, newTables.get( i - 1 ).bounds.getMaxY() + 1, 10000, table.bounds.getMinY() - 1, elements, pageNr );
                    Collections.sort( table.captionElements, ElementSorter.ZERO_TOLERANCE_YX_COMPARATOR );
                }
                prevTable = table;
            }
        }

        // Header removal looks only at the first table of the page, the one that can continue the
        // previous page's last table.
        if( ignoreRepeatingHeader && newTables.size() > 0 && tablePrev != null ) {
            TableGrid table0 = newTables.get( 0 );
            // Equal header cells and text decide header removal; an equal column layout alone
            // still lets a repeated caption tail be removed.
            boolean removeHeader = isSameStructure( tablePrev, table0 );

            HeaderRecord hr = new HeaderRecord( pageNr );
            int firstRowIndex = 0;
            if( removeHeader || isSameLayout( tablePrev, table0 ) ) {
                // Now check the caption
                int captionExPos = matchingTailLength( tablePrev.captionElements, table0.captionElements, headerDiffRatio );
                if( captionExPos > 0 ) {
                    // With 10 caption elements and a matching tail of 8 the ratio is 0.2; at a
                    // threshold of 0.1 the header is kept, at 0.25 the 8 tail elements are removed
                    // and recorded.
                    double diffRatio = 1 - (double)captionExPos / table0.captionElements.size();
                    if( diffRatio > headerDiffRatio ) {
                        removeHeader = false;
                    } else {
                        List<DrawableElement> captionElems = table0.captionElements;
                        // subList is a view of the caption list; addAll copies its elements into
                        // the record and the set.
                        List<DrawableElement> extraElements = captionElems.subList( captionElems.size() - captionExPos, captionElems.size() );
                        // save the extra elements
                        hr.elements.addAll( extraElements );
                        newTableElemenSet.addAll( extraElements );
                        // Add Highlight for caption elements
                        Rectangle bds = LocationUtils.getJoinedBounds( extraElements ).getBounds();
                        hlrecs.add( new HighlightData.Highlight( bds.x, bds.y, bds.width, bds.height, "Caption", Highlight.Appearance.FILLED_RECTANGLE,
                                                                 Color.PINK ) );
                    }
                }
            }
            // headerRemoved makes getContent skip the header rows, and their elements are recorded
            // so filterResult can put them back into matching diff groups.
            if( removeHeader ) {
                table0.headerRemoved = true;
                Rectangle bds = LocationUtils.getBounds( table0.bounds );
                int maxRow = table0.getHeaderRowCount();
                firstRowIndex = maxRow;
                // Rows are read slot by slot, so a cell spanning several columns is visited once
                // per covered slot.
                for( int row = 0; row < maxRow; row++ ) {
                    for( GridCell cell : table0.cells[row] ) {
                        hr.elements.addAll( cell.elements );
                    }
                }
                double top = table0.getRowOffset( maxRow - 1 );
                // The red highlight covers the table width and the header height from
                // getRowOffset.
                hlrecs.add( new HighlightData.Highlight( bds.x, bds.y, bds.width, (int)top, "Removed Header", Highlight.Appearance.FILLED_RECTANGLE, Color.RED ) );
            }
            // Records are only kept when something was removed and at least one row remains; the
            // first and last anchor elements let filterResult find diff groups that cover this
            // table.
            if( hr.elements.size() > 0 && firstRowIndex < table0.cells.length ) {
                // find the first element of the first remaining row and the last element of the last row
                GridCell[] RT = table0.cells[firstRowIndex];
                // firstElement is set only from the leftmost cell: it must hold elements and start
                // in this row, otherwise the anchor stays null.
                for( int i = 0; i < RT.length; i++ ) {
                    if( RT[i].elements.size() > 0 ) {
                        if( RT[i].row == firstRowIndex && RT[0].elements.size() > 0 ) {
                            hr.firstElement = RT[0].elements.get( 0 );
                            break;
                        }
                    }
                }
                // Scanning the last row from the right, cells that only reach into it from a row
                // above are passed over; the first cell starting there that holds elements gives
                // the last element.
                RT = table0.cells[table0.cells.length - 1];
                for( int i = RT.length - 1; i >= 0; i-- ) {
                    List<DrawableElement> cellElems = RT[i].elements;
                    if( cellElems.size() > 0 ) {
                        if( RT[i].row == table0.cells.length - 1 ) {
                            hr.lastElement = cellElems.get( cellElems.size() - 1 );
                            break;
                        }
                    }
                }
                List<HeaderRecord> heads = headerRecords.get( isFirst );
                // The per-side record list is read and pruned in filterResult under the same lock.
                synchronized( heads ) {
                    heads.add( hr );
                }
            }
        }

        // Replace the elements of the detected tables by table structure elements and strip lines from existing tables
        TableGrid lastGrid = null;
        // Elements of detected tables and removed captions are dropped, and a Table structure
        // element is put in place of each table's first element, keeping the page order.
        List<DrawableElement> newElements = new ArrayList<>( elements.size() / 2 );
        for( DrawableElement elem : elements ) {
            if( !newTableElemenSet.contains( elem ) ) {
                // Tables that were in the input stay, with their direct line children removed.
                if( elem.getType() == ElementType.Table ) {
                    List<DrawableElement> children = ((StructureElement)elem).getChildren();
                    List<DrawableElement> cleaned = children.stream().filter( c -> c.getType() != ElementType.LineHorizontal && c.getType() != ElementType.LineVertical )
                                    .collect( Collectors.toList() );
                    children.clear();
                    children.addAll( cleaned );
                }
                newElements.add( elem );
            }
            TableGrid table = tablesByElement.get( elem );
            if( table != null ) {
                // getContent returns the elements cell by cell in row order, each spanning cell
                // once, without the header rows if they were removed.
                newElements.add( new StructureElement( ElementType.Table, table.bounds, table.getContent(), pageNr ) );
                lastGrid = table;
            }
        }
        elements = newElements;

        if( newTables.size() > 0 ) {
            for( TableGrid table : newTables ) {
                Rectangle bds = LocationUtils.getBounds( table.bounds );
                hlrecs.add( new HighlightData.Highlight( bds.x, bds.y, bds.width, bds.height, "Table", Highlight.Appearance.FILLED_RECTANGLE, highlightColor ) );
            }
            // A table is only carried to the next page when the rebuilt list ends with a Table
            // element; content after the table would come between it and a continuation on the
            // next page.
            if( ignoreRepeatingHeader ) {
                // The last table is only useful for the page if it is the last element after filtering, too.
                if( elements.get( elements.size() - 1 ).getType() == ElementType.Table ) {
                    previousTables.set( isFirst, lastGrid );
                }
            }
        }

        return elements;
    }

    /**
     * Grows single-row tables downward, row by row. A single-row table directly below of the same
     * width and column layout is absorbed with the elements between; failing that, a horizontal
     * rule of equal width about one row height lower closes one more row. Both need content in
     * between that crosses no column line.
     */
    private void extendTableBounds( List<TableGrid> tables, List<DrawableElement> horizontal, List<DrawableElement> elements, int pageNr ) {
        List<TableGrid> rowOnlyTables = tables.stream().filter( t -> t.getRowCount() == 1 ).collect( Collectors.toList() );
        // Shared tolerance for edge matching, the insets of the search window and the row-height
        // slack.
        final double eps = 1.1;
        Set<TableGrid> mergedList = new HashSet<>();
        for( TableGrid t : rowOnlyTables ) {
            if( mergedList.contains( t ) ) {
                continue;
            }
            // The height of the starting row is the expected height of each added row.
            double height = t.bounds.getHeight();
            double cmpHeight = height + eps;
            double rowWidth = t.bounds.getWidth();

            // limit is the current bottom of the growing table; each absorbed table moves it down.
            double limit = t.bounds.getMaxY();
            // We accept other tables with a similar layout to our table below the table in question
            while( true ) {
                // The next table or rule is looked for about one row height below limit, leaving
                // room for the row between. For a row from 100 to 120, limit is 120, currentLimit
                // 140, and a table may start from 138.9 to 161.1.
                final double currentLimit = limit + height;
                Optional<TableGrid> otherOpt = Optional.empty();
                // look if another row-only Table exists below this one
                for( TableGrid t2 : rowOnlyTables ) {
                    // Tables grown by earlier merges no longer have one row and are passed over as
                    // candidates.
                    if( t2 == t || mergedList.contains( t2 ) || t2.getRowCount() != 1 ) {
                        continue;
                    }

                    // The first table matching edges, height and lower top bound ends the scan,
                    // even when its top is too low or its columns differ; then no table is taken.
                    if( isClose( t.bounds.getMinX(), t2.bounds.getMinX() ) && isClose( t.bounds.getMaxX(), t2.bounds.getMaxX() )
                        && Math.abs( t2.bounds.getHeight() - height ) <= cmpHeight && t2.bounds.getY() >= currentLimit - eps ) {
                        if( t2.bounds.getY() <= currentLimit + cmpHeight && isSameLayout( t, t2 ) ) {
                            otherOpt = Optional.of( t2 );
                        }
                        break;
                    }
                }
                if( otherOpt.isPresent() ) {
                    // merge tables if there is no crossing element
                    Rectangle2D otherBounds = otherOpt.get().bounds;
                    // The window lies between the table's bottom and the candidate's top, inset by
                    // eps on every side so border lines and touching elements are left out.
                    List<DrawableElement> middleElements =
                                    findElementsInRect( t.bounds.getMinX() + eps, limit + eps, t.bounds.getMaxX() - eps, otherBounds.getY() - eps, elements,
                                                        pageNr );
                    if( containsNoCrossingElement( t, middleElements ) ) {
                        TableGrid other = otherOpt.get();
                        // The absorbed table's rules and row lines lie below the current ones, so
                        // appending keeps the row lines in ascending order; columns stay those of
                        // t, already checked equal by isSameLayout.
                        t.elements.addAll( middleElements );
                        t.elements.addAll( other.elements );
                        t.horizontalRules.addAll( other.horizontalRules );
                        t.rowAxis.lines.addAll( other.rowAxis.lines );
                        limit = other.bounds.getMaxY();
                        mergedList.add( other );
                        t.setBounds( new Rectangle2D.Double( t.bounds.getX(), t.bounds.getY(), t.bounds.getWidth(), limit - t.bounds.getMinY() ) );
                        // Try to chain yet another table below the new bottom.
                        continue;
                    }

                }
                // No table found, look for a horizontal line
                final double wd = rowWidth;
                // The first horizontal rule of equal width whose top lies near currentLimit closes
                // one more row.
                Optional<DrawableElement> otherLine =
                                horizontal.stream().filter( d -> isRowCandidate( d.getBounds(), currentLimit, wd, cmpHeight ) ).findFirst();
                if( otherLine.isPresent() ) {
                    // merge with the line if there is no crossing element
                    Rectangle2D otherBounds = otherLine.get().getBounds();
                    List<DrawableElement> middleElements =
                                    findElementsInRect( t.bounds.getMinX() + eps, limit + eps, t.bounds.getMaxX() - eps, otherBounds.getY() - eps, elements,
                                                        pageNr );
                    if( containsNoCrossingElement( t, middleElements ) ) {
                        t.elements.addAll( middleElements );
                        t.horizontalRules.add( otherLine.get() );
                        t.rowAxis.addLine( otherLine.get().getY(), rowWidth );
                        limit = otherLine.get().getY();
                        t.setBounds( new Rectangle2D.Double( t.bounds.getX(), t.bounds.getY(), t.bounds.getWidth(), limit - t.bounds.getMinY() ) );
                    }
                }
                // A rule extension ends the growth of this table; only absorbed tables repeat the
                // loop.
                break;
            }
        }
        // Absorbed tables now live inside the table that took them.
        tables.removeAll( mergedList );
    }

    private boolean containsNoCrossingElement( TableGrid t, List<DrawableElement> middleElements ) {
        // An empty gap counts as a failure, so two single-row tables with nothing between them are
        // not merged.
        if( middleElements.isEmpty() ) {
            return false;
        }
        for( DrawableElement elem : middleElements ) {
            Rectangle2D bounds = elem.getBounds();
            // An element crosses when a column line lies strictly between its left and right
            // edges; touching a line does not count.
            for( AxisLine line : t.columnAxis.lines ) {
                // Crossing: left edge is left of the line and right edge right of the line
                if( bounds.getMinX() < line.position && bounds.getMaxX() > line.position ) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean isRowCandidate( Rectangle2D bds, double limit, double tableWidth, double cmpHeight ) {
        // Only width and top are checked; the rule's horizontal position is not compared with the
        // table.
        return Math.abs( bds.getWidth() - tableWidth ) < 1.1 && bds.getY() > limit - 1.1 && bds.getY() < limit + cmpHeight;
    }

    /**
     * Find the length of matching elements at the end of two element lists until the difference of stored header
     * elements to all header elements exceeds the threshold.
     *
     * @param thresh max ratio difference mismatches/elements
     * @return position (length of the matching tail list)
     */
    private int matchingTailLength( List<DrawableElement> headerElementsA, List<DrawableElement> headerElementsB, double thresh ) {
        // Both lists are walked from their ends. colA and colB count consumed elements, eindex
        // counts matched pairs, mismatch counts skipped elements, and findex keeps the last colB
        // at which mismatch/(eindex+mismatch) was within thresh.
        int colA = 0, colB = 0, mismatch = 0, findex = 0, eindex = 0;
        while( colA < headerElementsA.size() && colB < headerElementsB.size() ) {
            DrawableElement eleA = headerElementsA.get( headerElementsA.size() - 1 - colA );
            DrawableElement eleB = headerElementsB.get( headerElementsB.size() - 1 - colB );
            if( comparator.isEqual( eleA, eleB ) ) {
                colA++;
                colB++;
                eindex++;
                if( mismatch / (double)(eindex + mismatch) <= thresh ) {
                    findex = colB;
                }
            } else {
                // Each unmatched element is looked for further on in the other list; the side
                // needing the shorter skip is advanced, and its skipped elements count as
                // mismatches.
                int endTable1 = indexOfEqualFromEnd( eleB, headerElementsA, colA + 1 );
                int endTable2 = indexOfEqualFromEnd( eleA, headerElementsB, colB + 1 );
                // not Found in both lists - do not add mismatched positions!
                if( endTable1 == Integer.MAX_VALUE && endTable2 == Integer.MAX_VALUE ) {
                    // With A = [x, p, q] and B = [y, z, p, q], q and p match giving 2; then
                    // neither z nor x is found further on, so 2 is returned.
                    return findex;
                } else if( endTable1 - colA < endTable2 - colB ) {
                    // mismatch was found
                    // only mismatched elements from here to the mismatch (not including)
                    mismatch += (endTable1 - colA);
                    colA = endTable1;
                } else {
                    // mismatch was found
                    mismatch += (endTable2 - colB);
                    colB = endTable2;
                }
                // The pair that was found now counts as a match and both sides step past it.
                eindex++;
                colA++;
                colB++;
                // With A = [a, b, c], B = [a, x, b, c] and thresh 0.3: c and b match, x is skipped
                // in B, a matches, and 1/(3+1) = 0.25 gives 4.
                if( mismatch / (double)(eindex + mismatch) <= thresh ) {
                    findex = colB;
                }
            }
        }
        return findex;
    }

    /**
     * @param ele The element to find in list1, counted from its end.
     * @param list1 List to look for the element
     * @param list2Offset index from the end of list1 to start the search at
     * @return index from the end of the next matching element in list1, Integer#MAX_VALUE if not found
     */
    private int indexOfEqualFromEnd( DrawableElement ele, List<DrawableElement> list1, int list2Offset ) {
        // Indices count from the end of list1, the same way colA and colB do in
        // matchingTailLength.
        for( int i = list2Offset; i < list1.size(); i++ ) {
            DrawableElement tableElem3 = list1.get( list1.size() - 1 - i );
            if( comparator.isEqual( ele, tableElem3 ) ) {
                return i;
            }
        }
        // not found
        return Integer.MAX_VALUE;
    }

    @Override
    public List<CompareDiffGroup> filterResult( List<CompareDiffGroup> groups, boolean collapsedDiffData ) {
        // Groups are only changed when header removal is on; otherwise they pass through as given.
        if( ignoreRepeatingHeader ) {
            if( groups == null ) {
                return null;
            }
            for( Iterator<CompareDiffGroup> it = groups.iterator(); it.hasNext(); ) {
                CompareDiffGroup gr = it.next();
                // Only added or removed groups can come from header rows or captions present on
                // one side.
                if( gr.getType() != DiffGroup.GroupType.AddedOrRemoved ) {
                    continue;
                }
                // The first modification decides the side: its first-document elements when it has
                // any, else its second-document elements; that side's first element gives the
                // page.
                Modification m = gr.getModifications().get( 0 );
                // assume a single change in one of the sides
                boolean firstSide = m.getAffectedElements( true ).size() > 0;
                List<PagedElement> elements = m.getAffectedElements( firstSide );
                int pageIndex = elements.get( 0 ).getPageIndex();
                // Test whether this added / removed group lies within a repeated header area

                List<Rectangle2D> headerBounds = repeatedHeaderBounds.get( firstSide ).get( pageIndex );
                if( headerBounds != null && headerBounds.size() > 0 ) {
                    List<PagedElement> changedElems = firstSide ? gr.getRemovedElements() : gr.getAddedElements();
                    // The group is only tested when its changed elements start and end on the same
                    // page; the union of their bounds must then lie fully inside one recorded
                    // header area.
                    if( pageIndex == changedElems.get( changedElems.size() - 1 ).getPageIndex() ) {
                        Rectangle union = unionBounds( changedElems );
                        boolean repeatedHeaderArea = false;
                        for( Rectangle2D headerArea : headerBounds ) {
                            if( contains( headerArea, union ) ) {
                                repeatedHeaderArea = true;
                                break;
                            }
                        }
                        if( repeatedHeaderArea ) {
                            // A change inside a repeated header area is dropped from the result.
                            it.remove();
                            continue;
                        }
                    }
                }
                // Each modification looks at its own side, but all use the page taken from the
                // first one.
                for( Modification m2 : gr.getModifications() ) {
                    firstSide = m2.getAffectedElements( true ).size() > 0;
                    elements = m2.getAffectedElements( firstSide );
                    List<HeaderRecord> headsList = headerRecords.get( firstSide );
                    synchronized( headsList ) {
                        // remove records of earlier pages
                        while( headsList.size() > 0 && headsList.get( 0 ).pageIndex < pageIndex ) {
                            headsList.remove( 0 );
                        }
                        for( HeaderRecord hr : headsList ) {
                            if( elements.size() == 0 ) {
                                continue;
                            }
                            int minPage = elements.get( 0 ).getPageIndex();
                            int maxPage = elements.get( elements.size() - 1 ).getPageIndex();
                            // The record's page must lie within the pages of the affected
                            // elements, and both anchor elements must be among them, so the group
                            // covers the table the header was removed from.
                            if( minPage <= hr.pageIndex && maxPage >= hr.pageIndex ) {
                                int startIndex = elements.indexOf( hr.firstElement );
                                if( startIndex >= 0 && elements.contains( hr.lastElement ) ) {
                                    // Is Connected to the added / removed elements
                                    elements.addAll( startIndex, hr.elements );
                                    gr.resetCache();
                                }
                            }
                        }
                    }

                }
            }
        }
        return groups;
    }

    /**
     * Returns null for an empty list. The union is built in integer coordinates: (0,0,10,10) and
     * (5,5,10,10) give (0,0,15,15).
     */
    private Rectangle unionBounds( List<PagedElement> elements ) {
        Rectangle result = null;
        for( PagedElement pe : elements ) {
            // The first rectangle from LocationUtils.getBounds is widened in place and returned.
            Rectangle bd = LocationUtils.getBounds( pe );
            if( result == null ) {
                result = bd;
                continue;
            }
            int right1 = result.x + result.width;
            int right2 = bd.x + bd.width;
            int bottom1 = result.y + result.height;
            int bottom2 = bd.y + bd.height;
            result.x = Math.min( result.x, bd.x );
            result.y = Math.min( result.y, bd.y );
            result.width = Math.max( right1, right2 ) - result.x;
            result.height = Math.max( bottom1, bottom2 ) - result.y;
        }
        return result;
    }

    /**
     * Two tables share a layout when they have as many column lines, widths within 1.1 and each
     * column line at the same offset from the table's left edge.
     */
    private boolean isSameLayout( TableGrid t1, TableGrid t2 ) {
        List<AxisLine> lines1 = t1.columnAxis.lines;
        List<AxisLine> lines2 = t2.columnAxis.lines;
        if( lines1.size() != lines2.size() ) {
            return false;
        }

        if( !isClose( t1.bounds.getWidth(), t2.bounds.getWidth() ) ) {
            return false;
        }
        // Check the lines e.g. if the cell widths match
        double xpos2 = t2.bounds.getMinX() - t1.bounds.getMinX();
        for( int i = 0; i < lines1.size(); i++ ) {
            AxisLine line1 = lines1.get( i );
            AxisLine line2 = lines2.get( i );
            if( !isClose( line1.position, line2.position - xpos2 ) ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Headers are equal when both tables have as many header rows at the same offsets, the same
     * cells with the same relative edges in each header row, and pairwise equal content in each
     * cell, compared in list order.
     */
    private boolean isSameStructure( TableGrid prev, TableGrid next ) {
        if( prev == null ) {
            return false;
        }

        // compare the Headers of two tables, if all sizes, texts and the placement of the two are equal
        int rowcount = prev.getHeaderRowCount();
        if( rowcount != next.getHeaderRowCount() ) {
            return false;
        }
        for( int row = 0; row < rowcount; row++ ) {
            // Row bottoms are compared relative to each table's top, so the header may sit at a
            // different page height.
            if( Math.abs( prev.getRowOffset( row ) - next.getRowOffset( row ) ) > 1.1 ) {
                return false;
            }
        }

        for( int row = 0; row < rowcount; row++ ) {
            // Same number of cells ?
            List<GridCell> cells1 = getCellsOfRow( prev, row );
            List<GridCell> cells2 = getCellsOfRow( next, row );
            if( cells1.size() != cells2.size() ) {
                return false;
            }
            // Check each cell on the row
            for( int col = 0; col < cells1.size(); col++ ) {
                GridCell c1 = cells1.get( col );
                GridCell c2 = cells2.get( col );

                // equal position?
                if( Math.abs( c1.getBounds().getX() - prev.bounds.getX() - (c2.getBounds().getX() - next.bounds.getX()) ) > 1.1 ) {
                    return false;
                }
                if( Math.abs( c1.getBounds().getMaxX() - prev.bounds.getX() - (c2.getBounds().getMaxX() - next.bounds.getX()) ) > 1.1 ) {
                    return false;
                }

                // Check elements
                long count1 = countContentElements( c1.elements );
                long count2 = countContentElements( c2.elements );
                if( count1 != count2 ) {
                    return false;
                }
                List<DrawableElement> elements1 = filterContentElements( c1.elements );
                List<DrawableElement> elements2 = filterContentElements( c2.elements );

                for( int i = 0; i < elements1.size(); i++ ) {
                    DrawableElement e1 = elements1.get( i );
                    DrawableElement e2 = elements2.get( i );
                    if( !comparator.isEqual( e1, e2 ) ) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private long countContentElements( List<DrawableElement> cellElements ) {
        // Structure elements and annotations are not counted as cell content.
        return cellElements.stream().filter( e -> !e.getType().isStructuralType() && e.getType() != ElementType.Annotation ).count();
    }

    /**
     * @param cellElements the elements of a cell
     * @return List of elements, excluding structural elements and annotations
     */
    private List<DrawableElement> filterContentElements( List<DrawableElement> cellElements ) {
        int eleCount = (int)countContentElements( cellElements );
        // When nothing would be filtered out, the given list itself is returned and no copy is
        // made.
        if( eleCount == cellElements.size() ) {
            return cellElements;
        }
        return cellElements.stream().filter( e -> !e.getType().isStructuralType() && e.getType() != ElementType.Annotation ).collect( Collectors.toList() );
    }

    /**
     * @return A list of the cells starting in the given row, from left to right.
     */
    private List<GridCell> getCellsOfRow( TableGrid table, int row ) {
        // Only cells whose top-left slot is this row and column are taken, so cells spanning into
        // the row from above or from the left are left out.
        int cols = table.getColumnCount();
        List<GridCell> cells = new ArrayList<>( cols );
        for( int j = 0; j < cols; j++ ) {
            GridCell c = table.getCell( row, j );
            if( c.column == j && c.row == row ) {
                cells.add( c );
            }
        }
        return cells;
    }

    /**
     * Add and register list of highlights for the given page and page side.
     *
     * @param pageNr page to create the highlight list for.
     * @param first <code>true</code> use the first document, <code>false</code> use the second document.
     * @return the new list.
     */
    protected List<HighlightData.Highlight> createHighlightList( int pageNr, boolean first ) {
        // A second call for the same page and side replaces the earlier list in the map.
        List<HighlightData.Highlight> result = new ArrayList<HighlightData.Highlight>();
        if( first ) {
            highlightData.getFirst().put( pageNr, result );
        } else {
            highlightData.getSecond().put( pageNr, result );
        }
        return result;
    }

    /**
     * Each element goes to the cell containing the centre of its normed bounds. Horizontal rules
     * on a row line, vertical rules on a column line and generic Line elements under 2.2 in a
     * dimension lying near a grid line are left out.
     */
    protected void assignElementsToCells( TableGrid t ) {
        for( DrawableElement elem : t.elements ) {
            // edge lines shall be ignored
            if( (elem.getType() != ElementType.LineHorizontal || !t.rowAxis.isNearLine( elem.getY() )) && (
                            elem.getType() != ElementType.LineVertical || !t.columnAxis.isNearLine( elem.getX() )) && (elem.getType() != ElementType.Line ||
                                                                                                                     (elem.getBounds().getWidth() >= 2.2 && elem.getBounds().getHeight() >= 2.2) ||
                                                                                                                     !t.rowAxis.isNearLine( elem.getY() ) && !t.columnAxis.isNearLine( elem.getX() )) ) {
                Rectangle2D bounds = LocationUtils.getNormedBounds( elem );
                int col = t.columnAxis.findLowerIndex( bounds.getCenterX() );
                int row = t.rowAxis.findLowerIndex( bounds.getCenterY() );
                GridCell c = t.getCell( row, col );
                c.elements.add( elem );
            }
        }
    }

    /**
     * Builds the cell grid.
     */
    private void buildCellGrid( TableGrid t, int pageNr, boolean isFirst ) {
        // matrix of boolean pairs: 1st element: touching "left" wall, 2nd: touching "top" wall
        int rows = t.rowAxis.lines.size();
        int cols = t.columnAxis.lines.size();
        List<List<Pair<Boolean>>> wallMatrix = new ArrayList<>();
        // rows and cols still count lines here; the matrix has one fewer of each, one slot per
        // cell.
        for( int i = 1; i < rows; i++ ) {
            List<Pair<Boolean>> row = new ArrayList<>();
            for( int j = 1; j < cols; j++ ) {
                row.add( new Pair<Boolean>( Boolean.FALSE, Boolean.FALSE ) );
            }
            wallMatrix.add( row );
        }
        // A horizontal rule on row line k marks row k-1, the row above it, from the column line at
        // its start up to the one at its end; rules on the top line give -1 and are skipped.
        for( DrawableElement elem : t.horizontalRules ) {
            Rectangle2D bounds = elem.getBounds();
            // Rules narrower than 8 never mark walls.
            if( bounds.getWidth() < 8 ) {
                continue;
            }
            // findIndex returns 0 for positions above every line and -1 where no line is near, so
            // positions off the grid are dropped by the checks below.
            int row = t.rowAxis.findIndex( bounds.getY() ) - 1;
            int col1 = t.columnAxis.findIndex( bounds.getX() );
            int col2 = t.columnAxis.findIndex( bounds.getMaxX() );
            if( row < 0 || col1 < 0 || col2 < 0 || row == wallMatrix.size() ) {
                continue;
            }
            List<Pair<Boolean>> wallRow = wallMatrix.get( row );
            for( int c = col1; c < col2; c++ ) {
                wallRow.get( c ).set( false, Boolean.TRUE );
            }
        }
        // A vertical rule on column line k marks column k-1, the column to its left, for the rows
        // it spans; rules on the left border are skipped.
        for( DrawableElement elem : t.verticalRules ) {
            Rectangle2D bounds = elem.getBounds();
            if( bounds.getHeight() < 8 ) {
                continue;
            }
            int row1 = t.rowAxis.findIndex( bounds.getY() );
            int row2 = t.rowAxis.findIndex( bounds.getMaxY() );
            int col = t.columnAxis.findIndex( bounds.getX() ) - 1;
            if( row1 < 0 || col < 0 || row2 < 0 || col == wallMatrix.get( 0 ).size() ) {
                continue;
            }
            for( int r = row1; r < row2; r++ ) {
                wallMatrix.get( r ).get( col ).set( true, Boolean.TRUE );
            }
        }
        // From here rows and cols are cell counts, matching the wall matrix.
        rows--;
        cols--;
        t.allocateCells( rows, cols );
        for( int row = 0; row < rows; row++ ) {
            List<Pair<Boolean>> rowMatrix = wallMatrix.get( row );
            for( int col = 0; col < cols; col++ ) {
                // Slots already covered by a spanning cell from earlier in row order are skipped.
                if( t.getCell( row, col ) != null ) {
                    continue;
                }
                Pair<Boolean> lr = rowMatrix.get( col );
                if( lr.get( true ) && lr.get( false ) ) {
                    t.addCell( row, col, 1, 1 );
                } else {
                    int colspan = 1;
                    int rowspan = 1;
                    // The cell widens to the right while no wall marks its right side; in a 2x2
                    // grid whose only vertical rule is the right border, cell (0,0) spans both
                    // columns.
                    while( !lr.get( true ) && colspan + col < cols ) {
                        lr = rowMatrix.get( col + colspan );
                        colspan++;
                    }
                    lr = rowMatrix.get( col );
                    // The height grows downward along the starting column while no wall marks the
                    // bottom.
                    while( !lr.get( false ) && rowspan + row < rows ) {
                        lr = wallMatrix.get( row + rowspan ).get( col );
                        rowspan++;
                    }
                    t.addCell( row, col, rowspan, colspan );
                }
            }
        }
    }

    /**
     * The four frame edges become axis lines first, weighted by the length of the opposite side,
     * so inner rules are snapped against a frame that is already present.
     */
    private void initGridLines( TableGrid table ) {
        table.rowAxis.addLine( table.bounds.getY(), table.bounds.getWidth() );
        table.rowAxis.addLine( table.bounds.getMaxY(), table.bounds.getWidth() );
        table.columnAxis.addLine( table.bounds.getX(), table.bounds.getHeight() );
        table.columnAxis.addLine( table.bounds.getMaxX(), table.bounds.getHeight() );
        // Rules up to 8 long are never snapped; setTableContent already applies the same limit.
        List<DrawableElement> nonEdgeH = table.horizontalRules.stream().filter( e -> e.getBounds().getWidth() > 8 ).collect( Collectors.toList() );
        List<DrawableElement> nonEdgeV = table.verticalRules.stream().filter( e -> e.getBounds().getHeight() > 8 ).collect( Collectors.toList() );
        snapGridLines( table, nonEdgeH, nonEdgeV );
    }

    private void removeOverlappingTables( List<TableGrid> tables ) {
        // On each overlap the smaller table goes, and equal areas drop the earlier one. When the
        // later table wins it takes slot i, and the scan for that slot starts again after it.
        for( int i = 0; i < tables.size() - 1; i++ ) {
            TableGrid t1 = tables.get( i );
            for( int j = i + 1; j < tables.size(); j++ ) {
                TableGrid t2 = tables.get( j );
                if( t1.bounds.intersects( t2.bounds ) ) {
                    // Overlapping tables: keep the larger one
                    tables.remove( j );
                    if( t1.bounds.getWidth() * t1.bounds.getHeight() > t2.bounds.getWidth() * t2.bounds.getHeight() ) {
                        j--;
                    } else {
                        tables.set( i, t2 );
                        t1 = t2;
                        j = i;
                    }
                }
            }
        }

    }

    /**
     * Horizontal rules whose two ends both lie near column lines become row lines; vertical rules
     * whose two ends lie near row lines become column lines. Rows added in a pass can qualify
     * vertical rules in the same pass.
     */
    private void snapGridLines( TableGrid table, List<DrawableElement> horizontalLines, List<DrawableElement> verticalLines ) {
        List<DrawableElement> nonEdgeH = horizontalLines;
        List<DrawableElement> nonEdgeV = verticalLines;
        // Repeat the procedure until no more vertical border lines are found
        do {
            List<DrawableElement> nextH = new ArrayList<DrawableElement>( nonEdgeH.size() );
            List<DrawableElement> nextV = new ArrayList<DrawableElement>( nonEdgeV.size() );
            boolean foundBorder = false;
            for( DrawableElement elem : nonEdgeH ) {
                Rectangle2D bds = normalize( elem.getBounds() );
                // only lines whose both ends lie on column lines
                if( table.columnAxis.isNearLine( bds.getX() ) && table.columnAxis.isNearLine( bds.getMaxX() ) ) {
                    // The rule's width is its weight when merged with a nearby row line.
                    table.rowAxis.addLine( bds.getY(), bds.getWidth() );
                } else {
                    nextH.add( elem );
                }
            }
            for( DrawableElement elem : nonEdgeV ) {
                Rectangle2D bds = normalize( elem.getBounds() );
                // only lines whose both ends lie on row lines
                if( table.rowAxis.isNearLine( bds.getY() ) && table.rowAxis.isNearLine( bds.getMaxY() ) ) {
                    table.columnAxis.addLine( bds.getX(), bds.getHeight() );
                    foundBorder = true;
                } else {
                    nextV.add( elem );
                }
            }
            nonEdgeH = nextH;
            nonEdgeV = nextV;
        } while( foundBorder );
    }

    /**
     * Margin of 0.55 on each side lets lines drawn on the frame be found too.
     */
    private void setTableContent( TableGrid table, int pageNr, List<DrawableElement> elements, List<DrawableElement> horizontal, List<DrawableElement> vertical ) {
        // bounds of the table must also include any lines
        double minX = table.bounds.getX() - 0.55;
        double minY = table.bounds.getY() - 0.55;
        double maxX = table.bounds.getMaxX() + 0.55;
        double maxY = table.bounds.getMaxY() + 0.55;
        Rectangle2D.Double bds = new Rectangle2D.Double( minX, minY, maxX - minX, maxY - minY );
        // Content is found by each element's top-left point, so an element starting in the box
        // counts even if it reaches out of it.
        table.elements = findElementsInRect( minX, minY, maxX, maxY, elements, pageNr );
        // Rules must lie wholly inside the widened box and be longer than 8.
        table.horizontalRules = horizontal.stream().filter( e -> e.getBounds().getWidth() > 8 && contains( bds, e.getBounds() ) ).collect( Collectors.toList() );
        table.verticalRules = vertical.stream().filter( e -> e.getBounds().getHeight() > 8 && contains( bds, e.getBounds() ) ).collect( Collectors.toList() );
    }

    private void removeTablesWithContent( int pageNr, List<DrawableElement> elements, List<TableGrid> tables ) {
        for( Iterator<TableGrid> it = tables.iterator(); it.hasNext(); ) {
            TableGrid t = it.next();
            // The search runs from the page origin to the table's expanded bottom-right, so
            // elements above or left of the table that reach into it are seen too.
            List<DrawableElement> elems = findElementsInRect( 0, 0, t.expandedBounds.getMaxX(), t.expandedBounds.getMaxY(), elements, pageNr );
            for( DrawableElement elem : elems ) {
                // Only content elements count; containsElement is true when an element overlaps
                // the table yet is not inside its expanded bounds, which means it crosses the
                // frame.
                if( !elem.getType().isStructuralType() && elem.getType() != ElementType.Annotation && t.containsElement( elem ) ) {
                    // a content element crosses the table border
                    it.remove();
                    break;
                }
            }
        }
    }

    private List<TableGrid> findTablesFromLines( int pageNr, List<DrawableElement> horizontal, List<DrawableElement> vertical ) {
        List<TableGrid> tables = new ArrayList<TableGrid>( 10 );
        // Each horizontal line is tried as a top edge. The longest verticals starting at its two
        // ends must have heights within 1.1; the frame runs to the bottom of the right one and
        // needs a bottom line starting at the left vertical's lower end and ending at the lower
        // right corner.
        for( DrawableElement line1 : horizontal ) {
            Point2D p1l = topLeft( line1 );
            // findElementsNear matches lines by their start point, so only verticals starting at
            // the line's left end are found.
            DrawableElement vline1 = largestElement( findElementsNear( p1l, vertical, pageNr ) );
            DrawableElement vline2 = largestElement( findElementsNear( bottomRight( line1 ), vertical, pageNr ) );
            if( vline1 == null || vline2 == null || !isClose( vline1.getBounds().getHeight(), vline2.getBounds().getHeight() ) ) {
                continue;
            }
            Point2D p2l = bottomRight( vline2 );
            final Rectangle2D.Double bounds = new Rectangle2D.Double( p1l.getX(), p1l.getY(), p2l.getX() - p1l.getX(), p2l.getY() - p1l.getY() );
            // Frames without at least one inner grid line spanning them are dropped here.
            if( !isIsolatedTable( bounds, horizontal, vertical, pageNr ) ) {
                continue;
            }
            List<DrawableElement> hlines2 = findElementsNear( bottomRight( vline1 ), horizontal, pageNr );
            DrawableElement hline2 = null;
            for( DrawableElement hl2 : hlines2 ) {
                // The last matching line in the list is kept when several end at the corner.
                if( p2l.distance( bottomRight( hl2 ) ) < 1.1 ) {
                    hline2 = hl2;
                }
            }
            if( hline2 == null ) {
                continue;
            }
            TableGrid table = new TableGrid( bounds );
            tables.add( table );
        }
        return tables;
    }

    /**
     * Checks whether a vertical line of the rectangle's height starts at its top edge or a horizontal line of the
     * rectangle's width starts at its left edge.
     *
     * @return <code>true</code> if such a line exists, <code>false</code> else
     */
    private boolean isIsolatedTable( Rectangle2D bounds, List<DrawableElement> horizontal, List<DrawableElement> vertical, int pageNr ) {
        // Lines must lie within the frame grown by 2.2 on each side, and with a height of the
        // frame's height times 1.1 times 4: for a 50 high frame that is 220.
        Rectangle2D.Double compareBounds =
                        new Rectangle2D.Double( bounds.getX() - 2.2, bounds.getY() - 2.2, bounds.getWidth() + 2 * 2.2, bounds.getHeight() * (1 + 2 * 0.05) * 4 );
        boolean islands = false;
        // vertical line starting at the top edge
        Optional<DrawableElement> hl =
                        findElementsInRect( bounds.getMinX() + 2.2 * 2, bounds.getY() - 2.2, bounds.getMaxX() - 2.2 * 2, bounds.getY() + 2.2, vertical, pageNr )
                                        .stream().filter( e -> isClose( e.getBounds().getHeight(), bounds.getHeight() ) && contains( compareBounds, e.getBounds() ) )
                                        .findAny();
        if( hl.isPresent() ) {
            islands = true;
        }
        // horizontal line starting at the left edge
        hl = findElementsInRect( bounds.getX() - 2.2, bounds.getMinY() + 2.2 * 2, bounds.getX() + 2.2, bounds.getMaxY() - 2.2 * 2, horizontal, pageNr ).stream()
                        .filter( e -> isClose( e.getBounds().getWidth(), bounds.getWidth() ) && contains( compareBounds, e.getBounds() ) ).findAny();
        if( hl.isPresent() ) {
            islands = true;
        }
        return islands;
    }

    private static boolean contains( Rectangle2D bounds, Rectangle2D elBounds ) {
        // Containment is inclusive: equal edges still count as inside.
        return (bounds.getMinX() <= elBounds.getMinX() && bounds.getMinY() <= elBounds.getMinY() && bounds.getMaxX() >= elBounds.getMaxX()
                && bounds.getMaxY() >= elBounds.getMaxY());
    }

    private boolean isClose( double a, double b ) {
        // 1.1 is the shared tolerance for positions and lengths in this filter.
        return Math.abs( a - b ) < 1.1;
    }

    private Point2D topLeft( DrawableElement elem ) {
        return new Point2D.Double( elem.getX(), elem.getY() );
    }

    private Point2D bottomRight( DrawableElement elem ) {
        Rectangle2D bds = elem.getBounds();
        return new Point2D.Double( bds.getMaxX(), bds.getMaxY() );
    }

    private List<DrawableElement> findElementsNear( Point2D point, List<DrawableElement> elements, int pageNr ) {
        double eps = 1.1;
        // Looks for elements whose top-left point lies within 1.1 of the point on each axis.
        return findElementsInRect( point.getX() - eps, point.getY() - eps, point.getX() + eps, point.getY() + eps, elements, pageNr );
    }

    /**
     * The list must be sorted with ZERO_TOLERANCE_YX_COMPARATOR. The binary searches for the two
     * corners bound the index range, and the x test drops elements outside the window; elements
     * are tested by their top-left point only.
     */
    private <T extends DrawableElement> List<T> findElementsInRect( double minX, double minY, double maxX, double maxY, List<T> elements, int pageNr ) {
        List<T> result = new ArrayList<>();

        SearchPosition ds = new SearchPosition( minX, minY, pageNr );
        SearchPosition de = new SearchPosition( maxX, maxY, pageNr );
        int i = Collections.binarySearch( elements, ds, ElementSorter.ZERO_TOLERANCE_YX_COMPARATOR );
        int j = Collections.binarySearch( elements, de, ElementSorter.ZERO_TOLERANCE_YX_COMPARATOR );
        // A negative result encodes the insertion point as -(point) - 1.
        if( i < 0 ) {
            i = -(i + 1);
        }
        if( j < 0 ) {
            j = -(j + 1);
        } else {
            // An exact match for the end corner is itself inside the window, so the range end
            // moves past it.
            j = Math.min( j + 1, elements.size() );
        }
        for( int l = i; l < j; l++ ) {
            DrawableElement elem = elements.get( l );
            if( elem.getX() < minX || elem.getX() > maxX ) {
                continue;
            }
            result.add( (T)elem );
        }
        return result;
    }

    /**
     * Size is the squared diagonal, so a long line beats a short one; the first of equal sizes
     * wins and an empty list gives null.
     */
    private DrawableElement largestElement( List<DrawableElement> elements ) {
        double sz = -1;
        DrawableElement result = null;
        for( DrawableElement elem : elements ) {
            Rectangle2D bds = elem.getBounds();
            double val = (bds.getWidth() * bds.getWidth() + bds.getHeight() * bds.getHeight());
            if( val > sz ) {
                result = elem;
                sz = val;
            }
        }
        return result;
    }

    @Override
    public HighlightData getHighlightProvider() {
        return highlightData;
    }

    @Override
    public int getLookAheadWindowSize() {
        // No pages ahead are needed; each page is handled alone.
        return 0;
    }

    @Override
    public void setCurrentSyncOffset( int syncOffset ) {
    }

    @Override
    public void reInit( IProfile profile ) {
        setProfile( profile );
    }

    private static boolean isDisjoint( Rectangle2D rect1, Rectangle2D rect2 ) {
        // Negative sizes are normalized first, so both rectangles have their min corner at x and
        // y.
        if( rect1.getWidth() < 0 || rect1.getHeight() < 0 ) {
            rect1 = normalize( rect1 );
        }
        if( rect2.getWidth() < 0 || rect2.getHeight() < 0 ) {
            rect2 = normalize( rect2 );
        }

        double width1 = rect1.getWidth();
        double height1 = rect1.getHeight();
        double width2 = rect2.getWidth();
        double height2 = rect2.getHeight();

        double x1 = rect1.getX();
        double y1 = rect1.getY();
        double x2 = rect2.getX();
        double y2 = rect2.getY();

        // From here width and height hold the right and bottom edges.
        width2 += x2;
        height2 += y2;
        width1 += x1;
        height1 += y1;

        // True when each rectangle's right edge is right of the other's left edge and each bottom
        // below the other's top, which holds exactly when the two overlap.
        return (width2 < x2 || width2 > x1) && (height2 < y2 || height2 > y1) && (width1 < x1 || width1 > x2) && (height1 < y1 || height1 > y2);
    }

    /**
     * normalize rectangle with a negative width or height
     *
     * @return a new instance of the Rectangle if the given one has a negative width or height.
     * Otherwise return the given Instance.
     */
    private static Rectangle2D normalize( final Rectangle2D bds ) {
        if( bds.getWidth() >= 0 && bds.getHeight() >= 0 ) {
            return bds;
        } else {
            double x = LocationUtils.getMinX( bds );
            double y = LocationUtils.getMinY( bds );
            // The max edges are rounded up, so the normalized rectangle can be slightly larger
            // than the given one.
            double maxX = Math.ceil( LocationUtils.getMaxX( bds ) );
            double maxY = Math.ceil( LocationUtils.getMaxY( bds ) );
            return new Rectangle2D.Double( x, y, maxX - x, maxY - y );
        }
    }

    /**
     * Structure for each grid/table
     */
    private static class TableGrid {
        /** Bounding box of all grid lines of the table */
        private Rectangle2D bounds;
        /** Any element completely outside this region is not part of the table */
        private Rectangle2D expandedBounds;
        /** Horizontal table lines */
        private List<DrawableElement> horizontalRules;
        /** Vertical table lines */
        private List<DrawableElement> verticalRules;
        /** Elements within the table */
        private List<DrawableElement> elements;

        /** Elements to the top of the table */
        private List<DrawableElement> captionElements;

        /**
         * Column lines in ascending x, from the frame edges and snapped vertical rules; a table
         * has one column fewer than lines.
         */
        private GridAxis columnAxis = new GridAxis( 1.1 );

        /**
         * Row lines in ascending y; extendTableBounds adds to them when rows are merged.
         */
        private GridAxis rowAxis = new GridAxis( 1.1 );

        /**
         * cells[row][col] for every grid slot; a spanning cell is the same GridCell object in each
         * slot it covers.
         */
        private GridCell[][] cells;

        /**
         * Set when the header rows were taken out; getContent then leaves them out.
         */
        private boolean headerRemoved = false;

        public TableGrid( Rectangle2D bounds ) {
            setBounds( bounds );
        }

        void setBounds( Rectangle2D bounds ) {
            // Both rectangles are rebuilt from the given one; eps2 is 1.65, so bounds (100, 200,
            // 300, 50) give expanded bounds (98.35, 198.35, 303.3, 53.3).
            double eps2 = 1.1 * 1.5;
            this.bounds = new Rectangle2D.Double( bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight() );
            this.expandedBounds =
                            new Rectangle2D.Double( bounds.getX() - eps2, bounds.getY() - eps2, bounds.getWidth() + 2 * eps2, bounds.getHeight() + 2 * eps2 );
        }

        public boolean containsElement( DrawableElement elem ) {
            Rectangle2D bds = LocationUtils.getNormedBounds( elem );
            // True for an element that overlaps the table but is not inside the expanded bounds,
            // so it crosses the frame.
            return !contains( expandedBounds, bds ) && isDisjoint( bounds, bds );
        }

        public void allocateCells( int rows, int cols ) {
            // Slots start null; buildCellGrid uses null to tell free slots from those covered by a
            // span.
            this.cells = new GridCell[rows][];
            for( int r = 0; r < rows; r++ ) {
                cells[r] = new GridCell[cols];
            }
        }

        public int getColumnCount() {
            return this.columnAxis.lines.size() - 1;
        }

        public int getRowCount() {
            return this.rowAxis.lines.size() - 1;
        }

        public DrawableElement getFirstElement() {
            // Throws for a table without elements; callers filter those out first.
            return elements.get( 0 );
        }

        public GridCell addCell( int row, int col, int rowspan, int colspan ) {
            if( cells == null ) {
                throw new IllegalStateException( "Initialize the model before adding cells" );
            }
            GridCell cell = new GridCell( row, col );
            double x1 = columnAxis.lines.get( col ).position;
            double x2 = columnAxis.lines.get( col + colspan ).position;
            double y1 = rowAxis.lines.get( row ).position;
            double y2 = rowAxis.lines.get( row + rowspan ).position;
            cell.bounds = new Rectangle2D.Double( x1, y1, x2 - x1, y2 - y1 );
            for( int r = row; r < row + rowspan; r++ ) {
                for( int c = col; c < col + colspan; c++ ) {
                    cells[r][c] = cell;
                }
            }
            return cell;
        }

        public GridCell getCell( int row, int col ) {
            // Indices past the grid are clamped to the last row and column, so elements centred on
            // or past the bottom or right line still find a cell.
            GridCell[] rowA = cells[Math.min( row, cells.length - 1 )];
            return rowA[Math.min( col, rowA.length - 1 )];
        }

        public List<DrawableElement> getContent() {
            // take each cell only at its top left grid position
            List<DrawableElement> elements = new ArrayList<>();
            int skipRows = headerRemoved ? getHeaderRowCount() : 0;
            for( int row = skipRows; row < cells.length; row++ ) {
                GridCell[] rowA = cells[row];
                for( int col = 0; col < rowA.length; col++ ) {
                    GridCell cell = rowA[col];
                    if( cell.column != col || cell.row != row ) {
                        continue;
                    }
                    elements.addAll( cell.elements );
                }
            }
            return elements;
        }

        public int getHeaderRowCount() {
            // The header is as many rows deep as the tallest cell starting in row 0, and at least
            // one: a first-row cell spanning two rows gives 2.
            int maxRows = 1;
            int row2 = 0;
            for( GridCell[] row : cells ) {
                for( int col = 0; col < row.length; col++ ) {
                    if( row[col].row == 0 ) {
                        maxRows = Math.max( maxRows, row2 + 1 );
                    }
                }
                row2++;
            }
            return maxRows;
        }

        /**
         * Calculate the vertical offset of the bottom line of the given row relative to the top of the table.
         */
        public double getRowOffset( int row ) {
            return rowAxis.lines.get( row + 1 ).position - bounds.getY();
        }

        @Override
        public String toString() {
            return "Table [" + (int)bounds.getX() + ", " + (int)bounds.getY() + ", " + (int)bounds.getWidth() + ", " + (int)bounds.getHeight() + "]: "
                            + Arrays.toString( elements.stream().filter( e -> e.getType() == ElementType.TextWord ).toArray() );
        }

    }

    private static class GridCell {
        /** Bounds of this cell */
        private Rectangle2D.Double bounds;
        /**
         * row and column give the cell's top-left slot; other slots covered by the cell hold the
         * same object.
         */
        private int row;
        private int column;
        private List<DrawableElement> elements = new ArrayList<>();

        public GridCell( int row, int col ) {
            this.row = row;
            this.column = col;
        }

        public Rectangle2D getBounds() {
            return bounds;
        }
    }

    /**
     * Cumulative axis (only horizontal or vertical lines allowed)
     */
    private static class GridAxis {
        /** All lines in ascending position order */
        private List<AxisLine> lines = new ArrayList<>();
        /** Find tolerance */
        private double tolerance;

        /**
         * tolerance is how far from a line findIndex still matches it.
         */
        public GridAxis( double tolerance ) {
            this.tolerance = tolerance;
        }

        /**
         * Find the index of the line at or near the given position.
         *
         * @param position the position to look up
         * @return position index, or -1 if no line is near
         */
        public int findIndex( double position ) {
            // The axis' own tolerance; isNearLine searches with 2.2 instead.
            return findIndexWithin( position, tolerance );
        }

        /**
         * Find the lower index of the grid line.
         *
         * @param position the position to look up
         * @return position index
         */
        public int findLowerIndex( double position ) {
            if( lines.size() == 0 ) {
                return -1;
            }
            int i = Collections.binarySearch( lines, new AxisLine( position, 1 ) );
            if( i > 0 ) {
                return i - 1;
            } else {
                return Math.max( 0, -(i + 1) - 1 );
            }
        }

        public int findIndexWithin( double position, double tolerance ) {
            if( lines.size() == 0 ) {
                return -1;
            }

            int i = Collections.binarySearch( lines, new AxisLine( position, 1 ) );
            if( i >= 0 ) {
                return i;

            }
            if( i == -1 ) {
                // lower than all existing separators
                return 0;
            }
            i = -(i + 1); // i will now be the first position exceeding the value

            // i is at least 1 here, since -1 was handled above, so the line before always exists.
            if( position - lines.get( i - 1 ).position < tolerance + lines.get( i - 1 ).getSpan() ) {
                return i - 1;
            } else if( i < lines.size() && lines.get( i ).position - position < tolerance + lines.get( i ).getSpan() ) {
                return i;
            }
            return -1;
        }

        /**
         * A position near an existing line shifts that line instead of adding one, so close rules
         * collapse into a single grid line.
         */
        public void addLine( double position, double weight ) {
            int i = findIndex( position );
            if( i >= 0 ) {
                AxisLine line = lines.get( i );
                // Calculate a weighted average
                line.merge( position, weight );
            } else {
                // Add new line
                lines.add( new AxisLine( position, weight ) );
                // New lines are sorted in, keeping the ascending order the binary searches need.
                Collections.sort( lines );
            }
        }

        public boolean isNearLine( double position ) {
            // The wider 2.2 tolerance decides whether rule ends and small lines lie on the grid.
            return findIndexWithin( position, 2.2 ) >= 0;
        }
    }

    private static class AxisLine implements Comparable<AxisLine> {
        private double position;
        private double weight;
        private double minValue;
        private double maxValue;

        public AxisLine( double position, double weight ) {
            this.position = position;
            this.weight = weight;
            this.minValue = position;
            this.maxValue = position;
        }

        public void merge( double otherPosition, double otherWeight ) {
            // Weighted mean: a line at 100 with weight 300 merged with 101 at weight 100 moves to
            // 100.25 with weight 400 and a span of 1.
            position = (otherPosition * otherWeight + position * weight) / (otherWeight + weight);
            weight = otherWeight + weight;
            minValue = Math.min( otherPosition, minValue );
            maxValue = Math.max( otherPosition, maxValue );
        }

        /** Calculate the line "thickness" from minimum and maximum values / positions */
        public double getSpan() {
            return maxValue - minValue;
        }

        public int compareByPosition( AxisLine o ) {
            return Double.compare( position, o.position );
        }

        @Override
        public int compareTo( AxisLine o ) {
            return compareByPosition( o );
        }
    }

    /**
     * Holds what sortOrFilterPage removed from the first table of a page, plus two anchor elements
     * that filterResult uses to find diff groups covering that table.
     */
    private static class HeaderRecord {
        /** Page in which the header was taken */
        private int pageIndex;
        /** First element of the first remaining row of the table */
        private DrawableElement firstElement;
        /** Last element of the last row of the table */
        private DrawableElement lastElement;
        /** List of elements to add */
        private List<DrawableElement> elements = new ArrayList<>();

        public HeaderRecord( int pageIndex ) {
            this.pageIndex = pageIndex;
        }

        @Override
        public String toString() {
            return "Data, page #" + pageIndex + ", " + elements.size() + " elements";
        }
    }
}
