package com.inet.pdfc.filter.baselinetable.utils;

import com.inet.annotations.InternalApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Find shortest path according to a given {@link CostModel}. The path is only "shortest" per each action in the path
 * and not for the entire path. However in a certain case of {@link CostModel} e.g. DTW Distance it makes
 * both, so we can also consider the entire path as the shortest one. There is an very simple and fast implementation but
 * if you need something more elegant change the algorithm {@link #findSteps(Cell[][], List, List)} and just add.
 *
 * @param <T> the object to compare
 */
@InternalApi
public class ShortestPath<T>
{

  /**
   * Model to calculate different costs for replace, add and remove. Within most cases a trivial cost function e.g.
   * {@code return f(a, b) ? 0 : 1;} is not enough. We can separate the cost in one where all actions are possible or
   * in two where only two actions are possible.
   *
   * @param <T> the object to compare
   */
  public interface CostModel<T>
  {
    /**
     * Replace a with b e.g. one word. (cost e.g. ~ hammingDistance(a, b))
     */
    double replaceCost( final T a, final T b );

    /**
     * Add extra element (cost e.g. ~ length(a))
     */
    double addCost( T a );

    /**
     * Remove an element (cost e.g. ~ length(a))
     */
    double removeCost( T b );

    /**
     * Return addition cell positions that should be checked. (Usually just 1:0 and 0:1 to get forward in the search
     * graph. No action performed) If you want to implement something like a split (e.g. from "n" to "rn" you need to
     * collect that in an hash table. Return ({@link PathEdge}('n', 'rn', 2, 1)) and pick out only one of 'n' or 'rn' in
     * {@link #removeCost(T)} (depending on your implementation). Lets say you remove 'n'. Purging 'rn' in
     * {@link #removeCost(T)} is not possible, for example if you have as a from-sequence: fromSequence: [s,n,o] and as
     * to-sequence: [s,rn,o] you may have the case where you remove 's' and then you have the sequence: [n,o]. In this
     * case n cannot be added again the the to sequence. If you now remove 'rn' only 'n' would be removed but not the
     * entire path 'rn'!
     *
     * @param from the from sequence
     * @param to the to sequence
     * @param fromIndex current position in the from sequence
     * @param toIndex current position in the to sequence
     */
    default List<PathEdge> extraEdges( final List<@Nonnull T> from, final List<@Nonnull T> to, final int fromIndex,
                                       final int toIndex )
    {
      return Collections.emptyList();
    }
  }

  /**
   * Edge in the path describing the action (add/remove/replace)
   */
  @InternalApi
  public static class PathEdge
  {
    /**
     * In case of a replace action returns the cost for replacing elements with the specified from and to offsets.
     */
    public static final String ACTION_REPLACE = "replace";

    /**
     * In case of a remove action returns the cost for removing an element.
     */
    public static final String ACTION_REMOVE = "remove";

    /**
     * In case of an add action returns the cost for adding an element.
     */
    public static final String ACTION_ADD = "add";

    private final int offsetI1;
    private final int offsetI2;
    private final double weight;
    private final String action;

    /**
     * Create new path edge.
     *
     * @param offsetI1 1 for remove or replace, 0 for add.
     * @param offsetI2 1 for add or replace, 0 for remove.
     * @param weight cost of this edge in the path from the current node to the next.
     * @param action action that happens while transversing from the current node to the next node.
     *
     * @see #ACTION_ADD
     * @see #ACTION_REMOVE
     * @see #ACTION_REPLACE
     */
    public PathEdge( int offsetI1, int offsetI2, double weight, String action )
    {
      this.offsetI1 = offsetI1;
      this.offsetI2 = offsetI2;
      this.weight = weight;
      this.action = action;
    }

    /**
     * See constructor.
     *
     * @return {@link #offsetI1}
     */
    public int getOffsetI1()
    {
      return offsetI1;
    }

    /**
     * See constructor.
     *
     * @return {@link #offsetI2}
     */
    public int getOffsetI2()
    {
      return offsetI2;
    }

    /**
     * Return cost associated to the edge.
     *
     * @return {@link #weight}
     */
    public double getWeight()
    {
      return weight;
    }

    /**
     * Return action associated to the edge.
     *
     * @return {@link #action}
     */
    public String getAction()
    {
      return action;
    }

    private void validate()
    {
      if( offsetI1 < 0 || offsetI2 < 0 || offsetI1 == 0 && offsetI2 == 0 )
      {
        throw new IllegalArgumentException(
            "Path edge offsets must consume at least one element and must not be negative." );
      }
      if( Double.isNaN( weight ) || weight < 0 )
      {
        throw new IllegalArgumentException( "Path edge weights must be >= 0." );
      }
    }

    @Override
    public String toString()
    {
      return action + "(" + offsetI1 + ":" + offsetI2 + "):" + weight;
    }
  }

  /**
   * One step of the path. Its element lists hold exactly the elements the edge consumed, possibly
   * none or several.
   */
  @InternalApi
  public class Change
  {
    private List<@Nonnull T> fromElements;
    private List<@Nonnull T> toElements;
    private int index1;
    private int index2;
    private String action;
    private double cost;

    private Change( final List<@Nonnull T> fromElements, final List<@Nonnull T> toElements, final int index1,
                    final int index2, final String action, final double cost )
    {
      this.fromElements = fromElements;
      this.toElements = toElements;
      this.index1 = index1;
      this.index2 = index2;
      this.action = action;
      this.cost = cost;
    }

    /**
     * Return the source element when there is only one element on the left side (replace, remove).
     *
     * @return {@code null} if this is an add or the single source element.
     */
    public @Nullable T getFrom()
    {
      // Only the first element. Edges from extraEdges may consume more, see getFromElements.
      return fromElements.isEmpty() ? null : fromElements.get( 0 );
    }

    /**
     * Return the target element when there is only one element on the right side (replace, add).
     *
     * @return {@code null} if this is a remove or the single target element.
     */
    public @Nullable T getTo()
    {
      return toElements.isEmpty() ? null : toElements.get( 0 );
    }

    /**
     * Return all source elements that are consumed by this change.
     */
    public List<@Nonnull T> getFromElements()
    {
      return fromElements;
    }

    /**
     * Return all target elements that are produced by this change.
     */
    public List<@Nonnull T> getToElements()
    {
      return toElements;
    }

    /**
     * Return the start index in the source sequence.
     */
    public int getIndex1()
    {
      return index1;
    }

    /**
     * Return the start index in the target sequence.
     */
    public int getIndex2()
    {
      return index2;
    }

    /**
     * See {@link ShortestPath.PathEdge#ACTION_REMOVE} and alike definitions.
     *
     * @return the action.
     */
    public String getAction()
    {
      return action;
    }

    /**
     * Return the cost.
     * 
     * @return {@link #cost}
     */
    public double getCost()
    {
      return cost;
    }
  }

  private CostModel<T> costModel;

  public ShortestPath( final CostModel<T> costModel )
  {
    super();
    this.costModel = costModel;
  }

  /**
   * @param comatchSeq1 lets say PDF
   * @param comatchSeq2 lets say PDF (OCR/PDFC)
   * @return the shortest path (according to {@link CostModel}, sometimes also global shortest path if the
   *         {@link CostModel} takes care of it).
   */
  public List<Change> findPath( List<@Nonnull T> comatchSeq1, List<@Nonnull T> comatchSeq2 )
  {
    List<Change> list = new ArrayList<>();
    // Cell (x, y) is the state after x elements of the first sequence and y of the second have
    // been consumed. The extra row and column stand for empty prefixes, so two empty lists give a
    // 1x1 grid and an empty result.
    @SuppressWarnings( "unchecked" ) Cell[][] grid = new ShortestPath.Cell[comatchSeq1.size() + 1][comatchSeq2.size()
        + 1];
    for( int x = 0; x <= comatchSeq1.size(); x++ )
    {
      for( int y = 0; y <= comatchSeq2.size(); y++ )
      {
        final Cell cell = new Cell( x, y );
        grid[x][y] = cell;
      }
    }
    List<Step> steps = findSteps( grid, comatchSeq1, comatchSeq2 );
    int i = 0;
    int j = 0;
    for( Step step : steps )
    {
      // i and j are this step's start positions. E.g. a 1:2 edge at i=3, j=4 gives from [seq1[3]]
      // and to [seq2[4], seq2[5]], then moves on to i=4, j=6.
      list.add( new Change( sliceElements( comatchSeq1, i, step.edge.offsetI1 ),
                            sliceElements( comatchSeq2, j, step.edge.offsetI2 ), i, j, step.edge.action,
                            step.edge.weight ) );
      i += step.edge.offsetI1;
      j += step.edge.offsetI2;
    }

    return list;
  }

  /*
   * Safely extract elements from fetched paths without shallow memory coupling.
   */
  private List<@Nonnull T> sliceElements( List<@Nonnull T> sourceSequence, int fromIndex, int elementCount )
  {
    if( elementCount == 0 )
    {
      return Collections.emptyList();
    }
    if( elementCount == 1 )
    {
      return Collections.singletonList( sourceSequence.get( fromIndex ) );
    }
    // Copied so the Change does not hold a view into the caller's list.
    return new ArrayList<>( sourceSequence.subList( fromIndex, fromIndex + elementCount ) );
  }

  private List<Step> findSteps( Cell[][] grid, List<@Nonnull T> comatchSeq1, List<@Nonnull T> comatchSeq2 )
  {
    // grid consists of nodes and edges
    final int gridLimitX = grid.length - 1;
    final int gridLimitY = grid[0].length - 1;
    // Settled cells whose distance is final. relax never updates them again.
    Set<Cell> perm = new HashSet<>();
    // This queue is ordered by grid position, not by distance, so lowering a queued cell's
    // distance never corrupts the TreeSet. The minimum is found by the linear scan in pickClosest.
    // Re-adding a queued cell is a no-op because ordering uses only x and y.
    Set<Cell> temp = new TreeSet<>();

    // Init first cell (Distance = 0)
    Cell cell = grid[0][0];
    cell.distance = 0;
    temp.add( cell );

    // Search all shortest paths for all nodes
    while( temp.size() != 0 )
    {
      // Search shortest path
      cell = pickClosest( temp );
      temp.remove( cell );

      // node has a remove cost to it's successor
      if( cell.x < gridLimitX )
      {
        // Cost model methods run each time a cell is settled, so the same element's cost may be
        // requested many times.
        relax( cell, new PathEdge( 1, 0, this.costModel.removeCost( comatchSeq1.get( cell.x ) ),
                                   PathEdge.ACTION_REMOVE ), grid, perm, temp );
        // node has a replace cost to it's successor
        if( cell.y < gridLimitY )
        {
          relax( cell,
                 new PathEdge( 1, 1,
                               this.costModel.replaceCost( comatchSeq1.get( cell.x ), comatchSeq2.get( cell.y ) ),
                               PathEdge.ACTION_REPLACE ),
                 grid, perm, temp );
        }
      }
      // node has an add cost to it's successor
      if( cell.y < gridLimitY )
      {
        relax( cell, new PathEdge( 0, 1, this.costModel.addCost( comatchSeq2.get( cell.y ) ), PathEdge.ACTION_ADD ),
               grid, perm, temp );
      }
      // for splits etc.
      List<PathEdge> otherSteps = this.costModel.extraEdges( comatchSeq1, comatchSeq2, cell.x, cell.y );
      for( PathEdge otherStep : otherSteps )
      {
        relax( cell, otherStep, grid, perm, temp );
      }
      // A cell is settled only after all its outgoing edges are relaxed. With non-negative
      // weights, no later path to it can be cheaper.
      perm.add( cell );
    }

    // We now have a path to the end cell at [gridLimitX,gridLimitY] calculate the optimal path
    List<Step> steps = new ArrayList<>();
    {
      cell = grid[gridLimitX][gridLimitY];
      // Walks back from the end cell. Only grid[0][0] has no previous, because every edge advances
      // at least one index. The end cell is always reached, since remove and add edges leave every
      // cell outside the last row and column.
      while( cell.previous != null )
      {
        steps.add( new Step( cell.incoming ) );
        cell = cell.previous;
      }
      Collections.reverse( steps );
    }
    return steps;
  }

  private void relax( Cell cell, PathEdge pathEdge, Cell[][] grid, Set<Cell> perm, Set<Cell> temp )
  {
    if( pathEdge == null )
    {
      return;
    }
    // Checked here rather than in the constructor, so edges returned by extraEdges are checked
    // too. A negative or NaN weight would let a settled cell be improved, and a 0:0 edge would
    // point a cell at itself.
    pathEdge.validate();
    int newX = cell.x + pathEdge.offsetI1;
    int newY = cell.y + pathEdge.offsetI2;
    // Extra edges may reach past the last row or column. Such edges are dropped, not clamped.
    if( newX >= grid.length || newY >= grid[0].length )
    {
      return;
    }
    Cell nextCell = grid[newX][newY];
    if( !perm.contains( nextCell ) )
    {
      applyEdge( cell, pathEdge, nextCell );
      temp.add( nextCell );
    }
  }

  private Cell pickClosest( Set<Cell> temp )
  {
    Cell candidate = null;
    double dist = Double.MAX_VALUE;
    for( Cell c : temp )
    {
      // Only a strictly smaller distance replaces the candidate, so ties keep the earliest cell in
      // (y, x) order. The null check lets the first cell win even when its distance is not below
      // Double.MAX_VALUE, e.g. Infinity from an infinite weight, so a non-empty set always yields
      // a cell.
      if( !( c.distance < dist ) && candidate != null )
      {
        continue;
      }
      candidate = c;
      dist = c.distance;
    }
    return candidate;
  }

  private static void applyEdge( Cell sourceCell, PathEdge edge, Cell nextCell )
  {
    double total = sourceCell.distance;
    // NaN marks a cell not yet reached. The explicit check is needed because every comparison with
    // NaN is false.
    if( Double.isNaN( nextCell.distance ) || total + edge.weight < nextCell.distance )
    {
      nextCell.distance = total + edge.weight;
      nextCell.previous = sourceCell;
      nextCell.incoming = edge;
    }
  }

  /**
   * Equality, hashing and ordering use only the coordinates. The other fields are search state,
   * which starts fresh because findPath builds a new grid each call.
   */
  private static class Cell implements Comparable
  {
    private int x;
    private int y;
    private Cell previous = null;
    private PathEdge incoming = null;
    private double distance = Double.NaN;

    public Cell( int x, int y )
    {
      this.x = x;
      this.y = y;
    }

    @Override
    public String toString()
    {
      String path = "undefined";
      if( incoming != null )
      {
        path = incoming.toString();
      }
      return "(" + x + ":" + y + " | total:" + distance + ", path:" + path + " )";
    }

    public int compareOrder( Cell o )
    {
      if( o.y == this.y )
      {
        return Integer.compare( this.x, o.x );
      }
      return Integer.compare( this.y, o.y );
    }

    @Override
    public boolean equals( Object obj )
    {
      if( obj instanceof Cell )
      {
        Cell cell = (Cell)obj;
        return x == cell.x && y == cell.y;
      }
      return false;
    }

    @Override
    public int hashCode()
    {
      // Uses the same fields as equals, so perm lookups match cells by position.
      return y * 65521 + x;
    }

    @Override
    public int compareTo( Object o )
    {
      return compareOrder( (Cell)o );
    }
  }

  private class Step
  {
    private PathEdge edge;

    public Step( PathEdge edge )
    {
      this.edge = edge;
    }

    @Override
    public String toString()
    {
      return this.edge.toString();
    }
  }
}
