package com.inet.pdfc.filter.baselinetable;

import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.generator.AbstractComparator;
import com.inet.pdfc.generator.comparator.ElementComparatorFactory;
import com.inet.pdfc.generator.comparator.IElementComparator;
import com.inet.pdfc.generator.continuous.structure.StructureElement;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.MinifiedDrawableElement;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.util.Pair;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

public class TableComparator
{
  private IProfile profile;

  private IElementComparator elementComparator;

  public TableComparator( IProfile profile )
  {
    this.elementComparator = ElementComparatorFactory.createComparator( profile );
    this.profile = profile;
  }

  /**
   * Rows match when they have the same cell count, null cells in the same positions, and cell
   * widths within 1.1. Each cell must also hold the same number of elements, and the elements must
   * be equal in order.
   */
  public boolean haveSameContent( TableInformation.Cell[] row1Cell, TableInformation.Cell[] row2Cell )
  {
    if( row1Cell.length != row2Cell.length )
      return false;
    List<DrawableElement> row1Elements = new ArrayList<DrawableElement>();
    List<DrawableElement> row2Elements = new ArrayList<DrawableElement>();
    for( int i = 0; i < row1Cell.length; i++ )
    {
      TableInformation.Cell row1 = row1Cell[i];
      TableInformation.Cell row2 = row2Cell[i];
      if( row1 != null && row2 != null )
      {
        if( Math.abs(row1.getBounds().getWidth() - row2.getBounds().getWidth()) > 1.1 )
          return false;
        // Equal counts per cell keep the two flat lists the same length, so the index loop below
        // stays in range.
        if( row1.getElements().size() != row2.getElements().size() )
          return false;
        row1Elements.addAll( row1.getElements() );
        row2Elements.addAll( row2.getElements() );
      }
      else if( row1 != null || row2 != null )
        return false;
    }
    for( int i = 0; i < row1Elements.size(); i++ )
    {
      if( !elementComparator.isEqual( row1Elements.get( i ), row2Elements.get( i ) ) )
        return false;
    }
    return true;
  }

  /**
   * Compares two tables by the elements they contain. The rows and the columns of both
   * tables are aligned first, then the contents of the aligned cells are compared.
   * 
   * @param first the first table
   * @param second the second table
   * @return the diff groups that represent the differences between the tables.
   */
  public List<CompareDiffGroup> compareTables( TableInformation first, TableInformation second )
  {
    if( first == null || second == null )
      throw new IllegalStateException( "TableComparator requires a pair of tables to compare" );
    // first step: align the tables by rows
    List<TableInformation.Row> rows1 = first.getRows();
    List<TableInformation.Row> rows2 = second.getRows();

    // Keyed by IndexPair, so the result comes out sorted no matter what order the groups were
    // found in.
    Map<IndexPair, List<CompareDiffGroup>> rowGroups = new TreeMap<>();

    // create groups for removed/added rows
    List<Pair> alignedRows = new ArrayList<>();
    // alignSlices returns only the unmatched rows. The matched index pairs go into alignedRows and
    // drive the third step.
    buildGroups( alignSlices( toRowSlices( rows1 ), toRowSlices( rows2 ), alignedRows ), rowGroups );

    // second step: align the columns
    List<Pair> alignedCells = new ArrayList<>();
    // The column count comes from the first row of each table, so a table without rows throws
    // here.
    buildGroups( alignSlices( toColumnSlices( first.getStartPage(), rows1 ), toColumnSlices( second.getStartPage(), rows2 ),
                              alignedCells ),
                 rowGroups );

    // third step: find differences in the aligned cells
    List<CompareDiffGroup> rest = new ArrayList<>();
    for( Pair pair : alignedRows )
    {
      TableInformation.Row leftRow = rows1.get( (Integer) pair.get( true ) );
      TableInformation.Row rightRow = rows2.get( (Integer) pair.get( false ) );

      // create edge markers for rows. This way changes before and after both rows can be determined.
      TableInformation.Cell leftMarker = new TableInformation.Cell( (Integer) pair.get( true ), 0, leftRow.getPageIndex(),
                                                                    edgeBounds( leftRow.getBounds(), true, false ),
                                                                    new ArrayList<>() );
      TableInformation.Cell rightMarker = new TableInformation.Cell( (Integer) pair.get( false ), 0, rightRow.getPageIndex(),
                                                                     edgeBounds( rightRow.getBounds(), true, false ),
                                                                     new ArrayList<>() );
      for( Pair cellPair : alignedCells )
      {
        TableInformation.Cell leftCell = leftRow.getCell( (Integer) cellPair.get( true ) );
        TableInformation.Cell rightCell = rightRow.getCell( (Integer) cellPair.get( false ) );
        if( leftCell != null && rightCell != null )
        {
          // Groups left open by earlier cells get this cell pair as their after elements, because
          // this is the first position present on both sides.
          if( !rest.isEmpty() )
          {
            // use the current cell position as after elements of the still open groups
            PagedElement afterLeft = leftCell.toPagedElement();
            PagedElement afterRight = rightCell.toPagedElement();
            rest.forEach( g -> g.setElementsAfterGroup( afterLeft, afterRight ) );
            rest.clear();
          }
          List<CompareDiffGroup> cellDiff = AbstractComparator.simpleDiff( leftCell.getElements(), rightCell.getElements(),
                                                                           profile, true );
          // simpleDiff may return null, which counts as no difference.
          if( cellDiff != null && cellDiff.size() > 0 )
          {
            removeSameTextGroups( cellDiff );
            if( cellDiff.size() > 0 )
            {
              // add the last cell position before the cell diff to the first found modification
              CompareDiffGroup firstGroup = cellDiff.get( 0 );
              // In front elements from simpleDiff are kept. Only missing ones are filled with the
              // current markers.
              if( firstGroup.getBeforeFirst() == null || firstGroup.getBeforeSecond() == null )
                firstGroup.setElementsInFrontOfGroup( leftMarker.toPagedElement(), rightMarker.toPagedElement() );
              cellDiff.forEach(
                                g -> addGroup( g, (Integer) pair.get( true ), (Integer) pair.get( false ), rowGroups ) );
              // a last group without after elements is kept open and closed by the next cell
              CompareDiffGroup lastGroup = cellDiff.get( cellDiff.size() - 1 );
              // Only the last group can lack after elements. It stays in rest until the next
              // common cell or the row end closes it.
              if( lastGroup.getAfterFirst() == null || lastGroup.getAfterSecond() == null )
                rest.add( lastGroup );
            }
          }
        }
        else
        {
          // handle added/removed cells. This requires additional diff groups because no real elements
          // can be compared.
          if( leftCell != null && rightCell == null )
          {
            // The cell has no counterpart, so a TableCell placeholder stands for it. Its id
            // derives from the first element of the cell, or from the table start marker when the
            // cell is empty.
            List<PagedElement> beforeLeft = Arrays
                    .asList( new StructureElement( ElementType.TableCell, leftCell.getBounds(), new ArrayList<>(),
                                                   leftCell.getPageIndex(),
                                                   ( leftCell.getElements().size() > 0
                                                           ? leftCell.getElements().get( 0 ).getElementID()
                                                           : first.getStartMarker().getElementID() ).getDescendant() ) );
            List<PagedElement> beforeRight = new ArrayList<>();
            // The markers are given as the position in front of the group. The after elements stay
            // null until rest is closed.
            CompareDiffGroup group = new CompareDiffGroup( beforeLeft, beforeRight, leftMarker.toPagedElement(),
                                                           rightMarker.toPagedElement(), null, null,
                                                           DiffGroup.GroupType.AddedOrRemoved );
            addGroup( group, (Integer) pair.get( true ), (Integer) pair.get( false ), rowGroups );
            rest.add( group );
          }
          if( leftCell == null && rightCell != null )
          {
            List<PagedElement> beforeLeft = new ArrayList<>();
            List<PagedElement> beforeRight = Arrays
                    .asList( new StructureElement( ElementType.TableCell, rightCell.getBounds(), new ArrayList<>(),
                                                   rightCell.getPageIndex(),
                                                   ( rightCell.getElements().size() > 0
                                                           ? rightCell.getElements().get( 0 ).getElementID()
                                                           : second.getStartMarker().getElementID() ).getDescendant() ) );
            CompareDiffGroup group = new CompareDiffGroup( beforeLeft, beforeRight, leftMarker.toPagedElement(),
                                                           rightMarker.toPagedElement(), null, null,
                                                           DiffGroup.GroupType.AddedOrRemoved );
            addGroup( group, (Integer) pair.get( true ), (Integer) pair.get( false ), rowGroups );
            rest.add( group );
          }
        }
        leftMarker = leftCell != null ? leftCell : leftMarker;
        rightMarker = rightCell != null ? rightCell : rightMarker;
      }
      // Groups still open at the row end are closed by a 1-unit strip right of the row.
      if( rest.size() > 0 )
      {
        // close all changes with a common after marker
        DrawableElement afterLeft =
                new MinifiedDrawableElement( edgeBounds( leftRow.getBounds(), false, false ), ElementType.TableCell,
                                             leftRow.getPageIndex(), ElementID.DUMMY );
        DrawableElement afterRight =
                new MinifiedDrawableElement( edgeBounds( rightRow.getBounds(), false, false ), ElementType.TableCell,
                                             rightRow.getPageIndex(), ElementID.DUMMY );
        rest.forEach( g -> g.setElementsAfterGroup( afterLeft, afterRight ) );
        rest.clear();
      }
    }
    List<CompareDiffGroup> result = new ArrayList<>();
    // The TreeMap yields the groups ordered by first index, then by second index.
    rowGroups.values().forEach( l -> result.addAll( l ) );
    return result;
  }

  private void addGroup( CompareDiffGroup group, int row, int col, Map<IndexPair, List<CompareDiffGroup>> result )
  {
    IndexPair key = new IndexPair( row, col );
    List<CompareDiffGroup> groups = result.get( key );
    if( groups == null )
    {
      groups = new ArrayList<CompareDiffGroup>();
      result.put( key, groups );
    }
    groups.add( group );
  }

  /**
   * Drops added/removed groups whose two sides spell the same text and differ only in how words
   * are split or wrapped. It edits the list in place through the iterator.
   */
  private void removeSameTextGroups( List<CompareDiffGroup> groups )
  {
    for( ListIterator<CompareDiffGroup> it = groups.listIterator(); it.hasNext(); )
    {
      CompareDiffGroup group = it.next();
      if( group.getType() != DiffGroup.GroupType.AddedOrRemoved )
        continue;
      List<PagedElement> added = group.getAddedElements();
      List<PagedElement> removed = group.getRemovedElements();
      // only handle differences with at least two elements
      if( added.size() < 1 || removed.size() < 1 || ( added.size() == 1 && removed.size() == 1 ) )
        continue;
      if( isWordRun( added ) && isWordRun( removed ) )
      {
        // extract the full text of the diff group
        String addedText = added.stream().map( el -> el.getLabel() ).collect( Collectors.joining() );
        String removedText = removed.stream().map( el -> el.getLabel() ).collect( Collectors.joining() );
        if( removedText.equals( addedText ) )
          it.remove();
      }
    }
  }

  /**
   * Checks if the elements are a single word or a sequence of words that contains
   * exactly one line break.
   * 
   * @param elements the elements to check
   * @return true if it is a single word or words with exactly one line break, otherwise false.
   */
  private boolean isWordRun( List<PagedElement> elements )
  {
    // A single element passes if it is a word. An empty list never passes.
    if( elements.size() == 1 )
    {
      return elements.get( 0 ).getType() == ElementType.TextWord;
    }
    else if( elements.size() > 1 )
    {
      boolean hasNewLine = false;
      PagedElement last = elements.get( 0 );
      for( int i = 1; i < elements.size(); i++ )
      {
        PagedElement current = elements.get( i );
        if( last.getType() != ElementType.TextWord || current.getType() != ElementType.TextWord )
          return false;
        Rectangle2D lastBounds = last.getBounds();
        Rectangle2D currentBoound = current.getBounds();
        // A line break means the next word starts left of the previous word's right edge and lower
        // on the page, assuming y grows downward. More than one break rejects the run, and no
        // break at all returns false.
        if( lastBounds.getMaxX() > currentBoound.getMinX() && lastBounds.getY() < currentBoound.getY() )
        {
          if( hasNewLine )
            return false;
          hasNewLine = true;
        }
        last = current;
      }
      return hasNewLine;
    }
    return false;
  }

  /**
   * Builds all modifications and creates diff groups for added or removed table slices
   * 
   * @param alignedRows the alignment steps of the unaligned slices
   * @param result the map the groups are added to
   */
  private void buildGroups( List<AlignmentStep> alignedRows, Map<IndexPair, List<CompareDiffGroup>> result )
  {
    if( alignedRows.size() == 0 )
      return;
    LinkedHashMap<IndexPair, CompareDiffGroup> groups = new LinkedHashMap<>();
    for( AlignmentStep step : alignedRows )
    {
      List<PagedElement> beforeFirst = step.getLeftSlice() != null
              ? Arrays.asList( step.getLeftSlice().toElement() )
              : new ArrayList<>();
      List<PagedElement> beforeSecond = step.getRightSlice() != null
              ? Arrays.asList( step.getRightSlice().toElement() )
              : new ArrayList<>();
      DrawableElement firstElement = step.getLeftElement() != null ? step.getLeftElement().toElement() : null;
      DrawableElement secondElement = step.getRightElement() != null ? step.getRightElement().toElement() : null;
      DrawableElement afterFirst = step.getAfterLeft() != null ? step.getAfterLeft().toElement() : null;
      DrawableElement afterSecond = step.getAfterRight() != null ? step.getAfterRight().toElement() : null;
      groups.put( new IndexPair( step.fromIndex, step.toIndex ), new CompareDiffGroup( beforeFirst, beforeSecond,
                                                                                       firstElement, secondElement,
                                                                                       afterFirst, afterSecond,
                                                                                       DiffGroup.GroupType.AddedOrRemoved ) );
    }
    // With one group there is nothing to merge.
    if( groups.size() == 1 )
    {
      Map.Entry<IndexPair, CompareDiffGroup> entry = groups.entrySet().iterator().next();
      addGroup( entry.getValue(), entry.getKey().row, entry.getKey().column, result );
      return;
    }
    CompareDiffGroup lastGroup = null;
    IndexPair lastIndex = null;
    for( Map.Entry<IndexPair, CompareDiffGroup> entry : groups.entrySet() )
    {
      CompareDiffGroup group = entry.getValue();
      if( lastGroup == null || lastIndex == null )
      {
        lastGroup = group;
        lastIndex = entry.getKey();
        continue;
      }
      // if the group has the same surrounding elements as the current group
      // the two groups are merged in one.
      if( group.getBeforeFirst() == lastGroup.getBeforeFirst() && group.getBeforeSecond() == lastGroup.getBeforeSecond()
              && group.getAfterFirst() == lastGroup.getAfterFirst()
              && group.getAfterSecond() == lastGroup.getAfterSecond() )
      {
        // The second group's affected elements move into the first modification of the kept group.
        // The kept group keeps the first index as key, and its cached state must be reset because
        // its content changed.
        Modification first = lastGroup.getModifications().get( 0 );
        Modification second = group.getModifications().get( 0 );
        first.getAffectedElements( true ).addAll( second.getAffectedElements( true ) );
        first.getAffectedElements( false ).addAll( second.getAffectedElements( false ) );
        lastGroup.resetCache();
      }
      else
      {
        addGroup( lastGroup, lastIndex.row, lastIndex.column, result );
        lastGroup = group;
        lastIndex = entry.getKey();
      }
    }
    // Adds the group still pending after the loop.
    if( lastIndex != null )
      addGroup( lastGroup, lastIndex.row, lastIndex.column, result );
  }

  /**
   * creates table slices for the list of rows
   * 
   * @param rows the rows of the table
   * @return the list of row slices
   */
  private List<TableSlice> toRowSlices( List<TableInformation.Row> rows )
  {
    // Row slices use the row's page index as their index. toElement uses it as the page.
    return rows.stream().map( r -> new TableSlice( r.getPageIndex(), true, Arrays.asList( r.getCells() ) ) )
            .collect( Collectors.toList() );
  }

  /**
   * creates table slices that represents the columns of a table
   * 
   * @param startPage the first page index of the table
   * @param rows the rows of the table
   * @return a list of table slices, one for every column
   */
  private List<TableSlice> toColumnSlices( int startPage, List<TableInformation.Row> rows )
  {
    int columns = rows.get( 0 ).getCellCount();
    List<TableSlice> result = new ArrayList<>( columns );
    for( int c = 0; c < columns; c++ )
    {
      List<TableInformation.Cell> colCells = new ArrayList<>();
      for( TableInformation.Row row : rows )
      {
        colCells.add( row.getCell( c ) );
      }
      result.add( new TableSlice( startPage, false, colCells ) );
    }
    return result;
  }

  /**
   * Aligns the two lists of table slices. Every slice without a partner is returned as
   * an alignment step, the index pairs of aligned slices are added to the given list.
   * 
   * @param first the list of table slices
   * @param second a second list of table slices to be compared with
   * @param alignedSteps receives the index pairs of the aligned slices
   * @return a list of alignment steps for the unaligned table slices
   */
  private List<AlignmentStep> alignSlices( List<TableSlice> first, List<TableSlice> second, List<Pair> alignedSteps )
  {
    ShortestPath<TableSlice> path = new ShortestPath<TableSlice>( new SliceCost() );
    List<ShortestPath<TableSlice>.Change> changes = path.findPath( first, second );
    List<AlignmentStep> alignment = new ArrayList<>();
    TableSlice slice1 = first.get( 0 ).getEdgeSlice( true );
    TableSlice slice2 = second.get( 0 ).getEdgeSlice( true );
    for( ShortestPath<TableSlice>.Change change : changes )
    {
      if( change.getFrom() == null )
      {
        alignment.add( new AlignmentStep( null, second.get( change.getIndex2() ), slice1, slice2, change.getIndex1(),
                                          change.getIndex2() ) );
      }
      else if( change.getTo() == null )
      {
        alignment.add( new AlignmentStep( first.get( change.getIndex1() ), null, slice1, slice2, change.getIndex1(),
                                          change.getIndex2() ) );
      }
      else
      {
        slice1 = first.get( change.getIndex1() );
        slice2 = second.get( change.getIndex2() );
        // Unaligned steps recorded since the last match get this matched pair as their after
        // slices. The backwards walk stops at the first step that already has them.
        for( int i = alignment.size() - 1; i >= 0; i-- )
        {
          AlignmentStep step = alignment.get( i );
          if( step.getAfterLeft() != null )
            break; // all pairs were already modified and must not be changed
          step.setAfterSlices( slice1, slice2 );
        }
        alignedSteps.add( new Pair( change.getIndex1(), change.getIndex2() ) );
      }
    }
    // Steps after the last match are closed by the end edge of the last slices. first.get(0) above
    // and these lookups require both lists to be non-empty.
    slice1 = first.get( first.size() - 1 ).getEdgeSlice( false );
    slice2 = second.get( second.size() - 1 ).getEdgeSlice( false );
    for( int i = alignment.size() - 1; i >= 0; i-- )
    {
      AlignmentStep step = alignment.get( i );
      if( step.getAfterLeft() != null )
        break; // all pairs were already modified and must not be changed
      step.setAfterSlices( slice1, slice2 );
    }
    return alignment;
  }

  /**
   * Creates the edge bounds of the table slice
   * 
   * @param bounds the bounds of the slice
   * @param first true for the start edge, false for the end edge
   * @param row true if the slice is a row
   * @return the edge bound of the table slice.
   */
  private Rectangle2D.Float edgeBounds( Rectangle2D bounds, boolean first, boolean row )
  {
    float x = (float)bounds.getX();
    float width = (float)bounds.getWidth();
    float y = (float)bounds.getY();
    float height = (float)bounds.getHeight();
    if( first )
    {
      if( row )
        return new Rectangle2D.Float( x, y - 1, width, 1 );
      else
        return new Rectangle2D.Float( x - 1, y, 1, height );
    }
    else
    {
      if( row )
        return new Rectangle2D.Float( x, y + height, width, 1 );
      else
        return new Rectangle2D.Float( x + width, y, 1, height );
    }
  }

  /**
   * One unmatched slice: one of leftSlice/rightSlice is null. leftElement/rightElement are the
   * slices in front of it, and the after slices are set once the next match or the table end is
   * known.
   */
  private class AlignmentStep
  {

    private TableSlice leftSlice;

    private TableSlice rightSlice;

    private TableSlice leftElement;

    private TableSlice rightElement;

    private TableSlice afterLeft;

    private TableSlice afterRight;

    private int fromIndex;

    private int toIndex;

    public AlignmentStep( TableSlice leftSlice, TableSlice rightSlice, TableSlice leftElement, TableSlice rightElement,
                          int fromIndex, int toIndex )
    {
      this.leftSlice = leftSlice;
      this.rightSlice = rightSlice;
      this.leftElement = leftElement;
      this.rightElement = rightElement;
      this.fromIndex = fromIndex;
      this.toIndex = toIndex;
    }

    public void setAfterSlices( TableSlice afterLeft, TableSlice afterRight )
    {
      this.afterLeft = afterLeft;
      this.afterRight = afterRight;

    }

    /**
     * @return the leftElement
     */
    public TableSlice getLeftElement()
    {
      return leftElement;
    }

    /**
     * @return the rightElement
     */
    public TableSlice getRightElement()
    {
      return rightElement;
    }

    /**
     * @return the afterLeft
     */
    public TableSlice getAfterLeft()
    {
      return afterLeft;
    }

    /**
     * @return the afterRight
     */
    public TableSlice getAfterRight()
    {
      return afterRight;
    }

    /**
     * @return the rightSlice
     */
    public TableSlice getRightSlice()
    {
      return rightSlice;
    }

    /**
     * @return the leftSlice
     */
    public TableSlice getLeftSlice()
    {
      return leftSlice;
    }

  }

  private class TableSlice
  {
    private int index;

    private boolean isRow;

    private List<TableInformation.Cell> cells;

    private Rectangle2D bounds;

    private DrawableElement element;

    public TableSlice( int index, boolean isRow, List<TableInformation.Cell> cells )
    {
      this.index = index;
      this.isRow = isRow;
      this.cells = cells;
    }

    /**
     * Computed lazily as the union of the non-null cells. It stays null when every cell is null.
     * Edge slices have their bounds set directly.
     */
    public Rectangle2D getBounds()
    {
      if( this.bounds == null )
      {
        for( TableInformation.Cell cell : cells )
        {
          if( cell == null )
            continue;
          if( this.bounds == null )
            this.bounds = cell.getBounds().getBounds2D();
          else
            Rectangle2D.union( this.bounds, cell.getBounds(), this.bounds );
        }
      }
      return this.bounds;
    }

    /**
     * returns an element that represents the slice by its bounds.
     * 
     * @return the element representing the table slice
     */
    public DrawableElement toElement()
    {
      // Cached so that repeated calls return the same instance, which the identity merge in
      // buildGroups depends on.
      if( element == null )
      {
        Rectangle2D bounds = getBounds();
        element = new MinifiedDrawableElement( new Rectangle2D.Float( (float)bounds.getX(), (float)bounds.getY(),
                                                                      (float)bounds.getWidth(), (float)bounds.getHeight() ),
                                               isRow ? ElementType.TableRow : ElementType.TableColumn, index,
                                               ElementID.DUMMY );
      }
      return element;
    }

    /**
     * @return the cells
     */
    public List<TableInformation.Cell> getCells()
    {
      return cells;
    }

    /**
     * returns one edge of this table slice.
     * 
     * @param firstSide if true, the start of the slice is used as edge, otherwise the end
     *        of the slice
     * @return the edge slice
     */
    public TableSlice getEdgeSlice( boolean firstSide )
    {
      // The edge slice has no cells, only preset bounds.
      TableSlice result = new TableSlice( index, isRow, new ArrayList<>() );
      result.bounds = edgeBounds( getBounds(), firstSide, isRow );
      return result;
    }

  }

  private class SliceCost implements ShortestPath.Weights<TableSlice>
  {

    @Override
    public double replaceCost( TableSlice a, TableSlice b )
    {
      List<DrawableElement> elements1 = new ArrayList<>( a.getCells().size() * 5 );
      for( TableInformation.Cell cell : a.getCells() )
        if( cell != null )
          elements1.addAll( cell.getElements() );
      List<DrawableElement> elements2 = new ArrayList<>( b.getCells().size() * 5 );
      for( TableInformation.Cell cell : b.getCells() )
        if( cell != null )
          elements2.addAll( cell.getElements() );
      // Two slices without elements cost nothing to replace.
      int count = elements1.size() + elements2.size();
      if( count == 0 )
        return 0;
      List<CompareDiffGroup> diffGroups = AbstractComparator.simpleDiff( elements1, elements2, profile, false );
      int diffs = diffGroups.stream().mapToInt( g -> g.getAddedElements().size() + g.getRemovedElements().size() ).sum();
      // The cost is the share of differing elements, scaled by 2.1. Remove plus add costs 2, so a
      // replace wins only below about 95% difference. Example: 2 differing of 10 elements costs
      // 0.42; a fully different pair costs 2.1 and becomes remove plus add.
      return (double)diffs / count * 2.1;
    }

    @Override
    public double addCost( TableSlice b )
    {
      return 1;
    }

    @Override
    public double removeCost( TableSlice a )
    {
      return 1;
    }

  }

  /**
   * Orders by row, then by column, consistent with equals and hashCode, so it works as a TreeMap
   * key.
   */
  private static class IndexPair implements Comparable
  {
    private int row;

    private int column;

    public IndexPair( int row, int column )
    {
      this.row = row;
      this.column = column;
    }

    public int compareIndex( IndexPair o )
    {
      int result = Integer.compare( row, o.row );
      if( result != 0 )
        return result;
      return Integer.compare( column, o.column );
    }

    @Override
    public int hashCode()
    {
      final int prime = 31;
      int result = 1;
      result = prime * result + row;
      result = prime * result + column;
      return result;
    }

    @Override
    public boolean equals( Object obj )
    {
      if( this == obj )
        return true;
      if( obj == null )
        return false;
      if( getClass() != obj.getClass() )
        return false;
      IndexPair other = (IndexPair)obj;
      if( row != other.row )
        return false;
      if( column != other.column )
        return false;
      return true;
    }

    @Override
    public int compareTo( Object o )
    {
      return compareIndex( (IndexPair)o );
    }
  }
}
