/*
 * Finds the cheapest alignment of two lists as a sequence of per-element changes, using costs
 * supplied through Weights. findPath builds a grid of Node objects with one row per element of the
 * first list and one column per element of the second, plus a closing row and column, and stores
 * in each node the cost of stepping out of it. traceEdits runs Dijkstra's algorithm from the
 * top-left to the bottom-right node and walks the previous links back into an ordered list of
 * EditStep objects. findPath then replays those steps against both lists to emit Change objects
 * carrying the elements and their indices.
 */
package com.inet.pdfc.filter.baselinetable;

import com.inet.annotations.InternalApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Computes the cheapest sequence of edit operations between two lists, similar to the Levenshtein distance.
 */
@InternalApi
public class ShortestPath<T> {
  
  /**
   * Supplies every cost stored in the grid; it is read only while findPath builds the nodes.
   */
  private Weights<T> weights;

  public ShortestPath(Weights<T> weights)
  {
    this.weights = weights;
  }
  
  /**
   * List to list difference. Both list order and absolute elements will be respected as long as the order is not mult-dimensional.
   * The shortest path from a to b is calculated using dijkstra algorithm. 
   */
  public List<Change> findPath(List<T> aS, List<T> bS)
  {
    List<Change> returnValue = new ArrayList<>();
    // Row index follows aS and column index follows bS; the extra row and column hold the
    // positions after the last element of each list, so an empty list still yields a grid of at
    // least one node.
    Node[][] nodes = new Node[aS.size() + 1][bS.size() + 1];
    
    
    //build the map, expand aas horizontally rightwards 
    for(int ai = 0; ai < aS.size(); ai++) {
      T a = aS.get(ai);
      for(int bi = 0; bi < bS.size(); bi++) {
        T b = bS.get(bi);
        // Each node stores the cost of the three moves that leave it: right (add of b), down
        // (remove of a) and diagonal (replace of a by b).
        Node node = new Node(ai, bi, weights.addCost(b), weights.removeCost(a), weights.replaceCost(a, b));
        nodes[ai][bi] = node;
      }
    }
    
    //add end column
    for(int ai = 0; ai < aS.size(); ai++) {
      T a = aS.get(ai);
      // In the last column no b element remains, so only the downward move exists; the -1 costs
      // are never read because traceEdits relaxes only neighbours inside the grid.
      Node node = new Node(ai, bS.size(), -1, weights.removeCost(a), -1);
      nodes[ai][bS.size()] = node;
    }
    
    //add end row
    for(int bi = 0; bi < bS.size(); bi++) {
      T b = bS.get(bi);
      // In the last row only the move to the right exists, so only the add cost is real.
      Node node = new Node(aS.size(), bi, weights.addCost(b),-1, -1);
      nodes[aS.size()][bi] = node;
    }
    
    //add end node
    Node node = new Node(aS.size(), bS.size(), -1, -1, -1);
    nodes[aS.size()][bS.size()] = node;
    
    List<EditStep> editSteps = this.traceEdits(nodes);
    int a = 0;
    int b = 0;
    // A downward step consumes one element of aS, a rightward step one of bS and a diagonal step
    // one of each. Example: aS=[x,y], bS=[x] with a diagonal then a downward step gives
    // Change(x,x,0,0) and then Change(y,null,1,1).
    for(EditStep step : editSteps) {
      switch(step.operation) {
        case add:
          //nothing in b
          returnValue.add(new Change(aS.get(a), null, a++, b));
          break;
        case remove:
          //nothing in a
          returnValue.add(new Change(null, bS.get(b), a, b++));
          break;
        case replace:
          returnValue.add(new Change(aS.get(a), bS.get(b), a++, b++));
          break;
      }
    }
    
    return returnValue;
  }
  
  @InternalApi
  public class Change {
    /**
     * index1 and index2 are the positions in aS and bS at which the change applies; a null side
     * means that list contributed no element.
     */
    private T from, to;
    private int index1, index2;

    private Change (T from, T to, int index1, int index2)
    {
      this.from = from;
      this.to = to;
      this.index1 = index1;
      this.index2 = index2;
    }

    public T getFrom()
    {
      return from;
    }

    public T getTo()
    {
      return to;
    }

    public int getIndex1()
    {
      return index1;
    }

    public int getIndex2()
    {
      return index2;
    }
  }
  

  /**
   * Runs Dijkstra's algorithm over the node grid and traces back the cheapest path from the first to the last node.
   */
  private List<EditStep> traceEdits(Node[][] nodes) {
    int endRow = nodes.length - 1;
    int endColumn = nodes[0].length - 1;
    Set<Node> visited = new HashSet<>();
    // The TreeSet orders nodes by column then row, so adding a neighbour that is already queued
    // keeps a single entry while its distance is updated in place.
    Set<Node> unvisited = new TreeSet<>();
    
    // first place algorithm to start
    Node startNode = nodes[0][0];
    startNode.distance = 0;
    unvisited.add(startNode);
    
    // then apply standard djikstra algorithmus
    while (unvisited.size() != 0) {
      // Dijkstra's selection is only correct when all costs from Weights are non-negative.
      Node current = this.selectClosest(unvisited);
      
      unvisited.remove(current);
      
      // generate paths to neighbors
      if (current.row < endRow) {
        // bottom
        this.relaxNeighbor(current, 1, 0, current.removeCost, nodes, visited, unvisited);
        if (current.column < endColumn) {
          // right bottom
          this.relaxNeighbor(current, 1, 1, current.replaceCost, nodes, visited, unvisited);
        }
      }
      if (current.column < endColumn) {
        // right
        this.relaxNeighbor(current, 0, 1, current.addCost, nodes, visited, unvisited);
      }
      // Marking a node visited stops later relaxations from changing its settled distance.
      visited.add(current);
    }
    
    List<EditStep> path = new ArrayList<>();
    
    //trace back path.
    Node endNode = nodes[endRow][endColumn];
    Node current = endNode;
    // The start node never gets a previous link, so the walk stops there; when both lists are
    // empty the end node is the start node and the path is empty.
    while (current.previous != null) {
      Node previous = current.previous;
      Operation operation;
      if (previous.row < current.row) {
        if (previous.column < current.column) {
          operation = Operation.replace;
          path.add(new EditStep(operation, previous.replaceCost));
        } else {
          operation = Operation.add;
          path.add(new EditStep(operation, previous.addCost));
        }
      } else {
        operation = Operation.remove;
        path.add(new EditStep(operation, previous.removeCost));
      } 
      current = previous;
    }
    // The walk collects steps from end to start, so reversing restores the order in which findPath
    // must replay them.
    Collections.reverse(path);
    return path;
  }

  private class EditStep {
    private Operation operation;
    private double cost;
    
    public EditStep(Operation operation, double cost)
    {
      this.operation = operation;
      this.cost = cost;
    }
    
    @Override
    public String toString()
    {
      return operation + ":" + cost;
    }
  }

  private void relaxNeighbor(Node startNode, int a, int b, double weight, Node[][] nodes, Set<Node> visited, Set<Node> unvisited)
  {
    // a and b are row and column offsets from startNode; callers check the bounds before calling.
    Node neighbor = nodes[startNode.row + a][startNode.column + b];
    if (visited.contains(neighbor)) {
      return;
    }
    relax(startNode, weight, neighbor);
    unvisited.add(neighbor);
  }

  private Node selectClosest(Set<Node> queue)
  {
    // A linear scan over the queue; on equal distances the first node in TreeSet order, the
    // smallest column then row, wins.
    double distance = Double.MAX_VALUE;
    Node candidate = null;
    for (Node node : queue) {
      if (node.distance < distance || candidate == null) { 
        distance = node.distance;
        candidate = node;
      }
    }
    return candidate;
  }
  
  private static void relax(Node uNode, double weight, Node vNode)
  {
    double u = uNode.distance;
    // NaN marks a node that has not been reached yet, so the first relaxation always sets its
    // distance.
    if (Double.isNaN(vNode.distance) || u + weight < vNode.distance) {
      vNode.distance = u + weight;
      vNode.previous = uNode;
    }
  }
  
  /**
   * Ordering, equality and hash code depend only on row and column, never on costs or distance, so
   * a node keeps its place in both sets while its distance changes.
   */
  private static class Node implements Comparable {
    private double addCost;
    private double removeCost;
    private double replaceCost;
    private int row;
    private int column;
    private Node previous = null;
    private double distance = Double.NaN;
    
    public Node(int row, int column, double addCost, double removeCost, double replaceCost)
    {
      super();
      this.row = row;
      this.column = column;
      this.addCost = addCost;
      this.removeCost = removeCost;
      this.replaceCost = replaceCost;
    }
    
    @Override
    public String toString()
    {
      String operation = "undefined";
      if (this.previous != null) {
        if (this.previous.row < this.row) {
          if  (this.previous.column < this.column) {
            operation = "replace";
          } else {
            operation = "add";
          }
        } else {
          operation = "remove";
        }
      }
     
      return "(" + row + ":" + column + " | add: " + addCost + ", remove:" + removeCost + ", replace:" + replaceCost + "| total:" + distance 
      + ", path:" + operation + " )";
    }
    
    @Override
    public int compareTo(Object arg0)
    {
      return this.compareByPosition((Node) arg0);
    }
    
    public int compareByPosition(Node second)
    {
      if (second.column == this.column) {
        return Integer.compare(this.row, second.row);
      } else {
        return Integer.compare(this.column, second.column);
      }
    }
    
    @Override
    public boolean equals(Object arg0) 
    {
      if (!(arg0 instanceof Node)) {
        return false;
      }
      Node second = (Node) arg0;
      return this.row == second.row && this.column == second.column;
    }
    
    @Override
    public int hashCode()
    {
      // Consistent with equals, which compares only row and column.
      return (int) this.column * 65521 + this.row;
    }
  }
  
  private enum Operation {
    add, remove, replace;
  }
  
  /**
   * Costs for the three edit operations; findPath asks for each pair and each element once while
   * building the grid.
   */
  public interface Weights<T>
  {
    double replaceCost(T a, T b);
    double addCost(T b);
    double removeCost(T a);
  }
}
