package com.inet.pdfc.filter.baselinetable;

import com.inet.annotations.InternalApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Helper class to compute the edit-path from a source-list to a target-list.<br>
 *
 * @param <T>
 *            The type of the contents of the lists
 */
@InternalApi
public class ShortestPath<T>
{
  /**
   * A change of an element located at a specific position along the path.<br>
   * There are 3 types of changes:<br>
   * <ul>
   * <li>from == null: an element was added at the index provided by index2</li>
   * <li>to == null: an element located at index1 was removed</li>
   * <li>from != null && to != null: An element from index1 was replaced with another element from index2</li>
   * </ul>
   */
  @InternalApi
  public class Change
  {
    private T   fromValue;

    private T   toValue;

    private int sourceIndex;

    private int targetIndex;

    /**
     * Creates a change
     * 
     * @param from
     *            the source element or null
     * @param to
     *            the target element or null
     * @param sourceIndex
     *            the position in the source list
     * @param targetIndex
     *            the position in the target list
     */
    private Change( T from, T to, int sourceIndex, int targetIndex )
    {
      super();
      this.fromValue = from;
      this.toValue = to;
      this.sourceIndex = sourceIndex;
      this.targetIndex = targetIndex;
    }

    /**
     * The value to be replaced
     * 
     * @return the value
     */
    public T getFrom()
    {
      return fromValue;
    }

    /**
     * The new value to insert
     * 
     * @return the value
     */
    public T getTo()
    {
      return toValue;
    }

    /**
     * The position of "from" in the source list
     * 
     * @return the position
     */
    public int getIndex1()
    {
      return sourceIndex;
    }

    /**
     * The position of "to" in the target list
     * 
     * @return the position
     */
    public int getIndex2()
    {
      return targetIndex;
    }
  }

  /**
   * Represents the cost for individual operations along the path.
   *
   * @param <T>
   *            the element type
   */
  public interface Weights<T>
  {
    /**
     * @param source
     *            the original element at this position
     * @param target
     *            the target element at this position
     * @return the replace cost, that occur if you switch the element on this position with a different one.
     */
    double replaceCost( T source, T target );

    /**
     * @param target
     *            the value that is added
     * @return the cost of adding the new value
     */
    double addCost( T target );

    /**
     * @param source
     *            the value is removed
     * @return the cost of removing the value
     */
    double removeCost( T source );
  }

  private enum Operation
  {
    add, remove, replace
  }

  /**
   * One edge of the found path, holding the cost read from the node the edge leaves.
   */
  private class Step
  {

    private Operation operation;

    private double    cost;

    public Step( Operation operation, double cost )
    {
      super();
      this.operation = operation;
      this.cost = cost;
    }

    @Override
    public String toString()
    {
      return operation + ":" + cost;
    }

  }

  /**
   * Helper class implementing the Dijkstra path naively
   */
  private static class Node implements Comparable
  {
    /**
     * The edit cost for removing an element at this position
     */
    private double removeCost;

    /**
     * The edit cost for adding an element at this position
     */
    private double      addCost;

    /**
     * The edit cost for replacing an element at this position
     */
    private double      replaceCost;

    /**
     * The source index
     */
    private int         row;

    /**
     * The target index
     */
    private int         column;

    /**
     * The edge leading to this node
     */
    private Node        previous;

    /**
     * The edit cost from the start to this node
     */
    private double      totalCost;

    /**
     * Creates a new node with the given parameters
     * 
     * @param row
     *            the source-list index
     * @param column
     *            the target-list index
     * @param addCost
     *            the cost for adding an element at this position
     * @param removeCost
     *            the cost for removing an element at this position
     * @param replaceCost
     *            the cost for replacing an element at this position
     */
    public Node( int row, int column, double addCost, double removeCost, double replaceCost )
    {
      super();
      this.previous = null;
      // NaN marks a node not reached yet; relaxEdge accepts any first cost for it.
      this.totalCost = Double.NaN;
      this.row = row;
      this.column = column;
      this.addCost = addCost;
      this.removeCost = removeCost;
      this.replaceCost = replaceCost;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
      String path = "undefined";
      if( previous != null )
      {
        // Same labels as buildEditScript: moving down a row only is "add", moving right only is
        // "remove".
        if( previous.row < row )
        {
          if( previous.column < column )
          {
            path = "replace";
          }
          else
          {
            path = "add";
          }
        }
        else
        {
          path = "remove";
        }
      }
      return "(" + row + ":" + column + " | add: " + addCost + ", remove:" + removeCost + ", replace:" + replaceCost + "| total:" + totalCost
             + ", path:" + path + " )";
    }

    /**
     * Node are sorted by their column index first then by their row index
     * 
     * @param o
     *            the other Node
     * @return a value indicating which item is before and which is after
     */
    public int compareByPosition( Node o )
    {
      // Column-major order. The TreeSet in buildEditScript uses it only to keep one entry per grid
      // position, not to order by cost.
      if( o.column == column )
      {
        return Integer.compare( row, o.row );
      }
      return Integer.compare( column, o.column );

    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals( Object obj )
    {
      if( !(obj instanceof Node) )
      {
        return false;
      }
      Node other = (Node)obj;
      return row == other.row && column == other.column;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
      // Uses only row and column, like equals, so HashSet and TreeSet both treat one grid position
      // as one node.
      return column * 65521 + row;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo( Object o )
    {
      return compareByPosition( (Node)o );
    }

  }

  private Weights<T> weights;

  /**
   * @param weights
   *            the costs of the individual operations
   */
  public ShortestPath( Weights<T> weights )
  {
    super();
    this.weights = weights;
  }

  /**
   * Finds the edit path that transforms the given source list into the target list with the minimal cost that is
   * defined by the weights object.<br>
   * To allow the elements to be added, replaced or removed a virtual matrix is built from the source list and the
   * target list.<br>
   * In this matrix the diagonal elements are the combinations of source and target elements.
   * 
   * @param source
   *            the source list
   * @param target
   *            the target list
   * @return the changes required to transform the source into the target
   */
  public List<Change> findPath( List<T> source, List<T> target )
  {
    // all "replace/add/remove" operations are at these pairs.
    List<Change> result = new ArrayList<>();
    // The extra row and column hold the borders, so an empty source or target still yields cell
    // [0][0]. With both lists empty the path has no steps.
    Node[][] grid = new Node[source.size() + 1][target.size() + 1];
    for( int row = 0; row < source.size(); row++ )
    {
      T sourceT = source.get( row );
      for( int column = 0; column < target.size(); column++ )
      {
        T targetT = target.get( column );
        grid[row][column] =
                          new Node( row, column, weights.addCost( targetT ), weights.removeCost( sourceT ), weights.replaceCost( sourceT, targetT ) );
      }
    }
    // the last col needs to be filled with the cost of reducing a element
    // without an add
    for( int row = 0; row < source.size(); row++ )
    {
      // In the last column only moving down is possible, which reads removeCost; the -1 add and
      // replace costs are never read.
      grid[row][target.size()] = new Node( row, target.size(), -1, weights.removeCost( source.get( row ) ), -1 );
    }
    // the last row needs to be filled with the cost of adding a missing element
    for( int column = 0; column < target.size(); column++ )
    {
      // In the last row only moving right is possible, which reads addCost; the -1 entries are
      // never read.
      grid[source.size()][column] = new Node( source.size(), column, weights.addCost( target.get( column ) ), -1, -1 );
    }
    // The goal node has no outgoing edges.
    grid[source.size()][target.size()] = new Node( source.size(), target.size(), -1, -1, -1 );

    List<Step> list = buildEditScript( grid );
    // pos walks the source list and target_pos the target list. Each step advances one or both,
    // ending at source.size() and target.size().
    int pos = 0;
    int target_pos = 0;
    for( Step step : list )
    {
      switch( step.operation )
      {
        // Steps that advanced only the source index. The change holds the source element and a
        // null target value.
        case add:
          result.add( new Change( source.get( pos ), null, pos++, target_pos ) );
          break;
        // Steps that advanced only the target index. The change holds the target element and a
        // null source value.
        case remove:
          result.add( new Change( null, target.get( target_pos ), pos, target_pos++ ) );
          break;
        case replace:
          result.add( new Change( source.get( pos ), target.get( target_pos ), pos++, target_pos++ ) );
          break;
      }

    }

    return result;
  }

  /**
   * Behold of a very naive Dijkstra-Implementation
   *
   * @param grid
   *            the matrix of nodes built from the source and target lists
   * @return the steps from the top left to the bottom right node
   */
  private List<Step> buildEditScript( Node[][] grid )
  {
    int sourceLength = grid.length - 1;
    int targetLength = grid[0].length - 1;
    Set<Node> visitedNodes = new HashSet<>();
    // Ordered by position, so adding a node that is already waiting does nothing. The cheapest
    // node is found by the linear scan in selectNearest.
    Set<Node> currentNodes = new TreeSet<>();
    // the starting point is the top left. this is most likely a replace
    Node startNode = grid[0][0];
    startNode.totalCost = 0;
    currentNodes.add( startNode );

    while( currentNodes.size() != 0 )
    {
      Node currentNode = selectNearest( currentNodes );
      currentNodes.remove( currentNode );
      // Moving down consumes one source element at removeCost; the diagonal consumes one of each
      // at replaceCost.
      if( currentNode.row < sourceLength )
      {
        relax( currentNode, 1, 0, currentNode.removeCost, grid, visitedNodes, currentNodes );
        if( currentNode.column < targetLength )
        {
          relax( currentNode, 1, 1, currentNode.replaceCost, grid, visitedNodes, currentNodes );
        }
      }
      // Moving right consumes one target element at addCost.
      if( currentNode.column < targetLength )
      {
        relax( currentNode, 0, 1, currentNode.addCost, grid, visitedNodes, currentNodes );
      }
      // A visited node is never relaxed again, so the path is minimal only when all weights are
      // non-negative.
      visitedNodes.add( currentNode );
    }
    List<Step> steps = new ArrayList<>();
    // Every node is reached from [0][0] by moving right or down, so following previous from the
    // goal ends at the start.
    Node currentNode = grid[sourceLength][targetLength];
    while( currentNode.previous != null )
    {
      Node nextNode = currentNode.previous;
      if( nextNode.row < currentNode.row )
      {
        if( nextNode.column < currentNode.column )
        {
          steps.add( new Step( Operation.replace, nextNode.replaceCost ) );
        }
        else
        {
          steps.add( new Step( Operation.add, nextNode.addCost ) );
        }
      }
      else
      {
        steps.add( new Step( Operation.remove, nextNode.removeCost ) );
      }
      currentNode = nextNode;
    }
    // Steps were collected from goal to start.
    Collections.reverse( steps );
    return steps;
  }

  private void relax( Node currentNode, int rowDelta, int columnDelta, double cost, Node[][] grid, Set<Node> visitedNodes, Set<Node> currentNodes )
  {
    Node relaxNode = grid[currentNode.row + rowDelta][currentNode.column + columnDelta];
    // Visited nodes are final; skipping them also keeps them out of the frontier.
    if( !visitedNodes.contains( relaxNode ) )
    {
      relaxEdge( currentNode, cost, relaxNode );
      currentNodes.add( relaxNode );
    }
  }

  /**
   * Find the node with the shortest cost
   * 
   * @param set
   *            the candidate nodes
   * @return the node
   */
  private Node selectNearest( Set<Node> set )
  {
    double min = Double.MAX_VALUE;
    Node nearest = null;
    for( Node node : set )
    {
      // The null check picks the first node even when no cost is below Double.MAX_VALUE.
      if( node.totalCost < min || nearest == null )
      {
        nearest = node;
        min = node.totalCost;
      }
    }
    return nearest;
  }

  private static void relaxEdge( Node u, double weight, Node v )
  {
    double distanceU = u.totalCost;
    // Only a strictly lower cost replaces the predecessor, so on ties the first path found is
    // kept.
    if( Double.isNaN( v.totalCost ) || distanceU + weight < v.totalCost )
    {
      v.totalCost = distanceU + weight;
      v.previous = u;
    }
  }
}
