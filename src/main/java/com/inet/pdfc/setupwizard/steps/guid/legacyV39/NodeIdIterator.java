/*
 * Iterates, in ascending numeric order, the ids of node directories spread over numbered branch
 * directories, yielding only nodes whose json data file exists. The branch list is read and sorted
 * lazily on the first hasNext or next call. A BranchIterator then loads and sorts the node ids of
 * one branch at a time, and branches without nodes are skipped by moving on by index. A cached
 * state keeps hasNext and next from recomputing, and each next resets it so that the following
 * call checks again.
 */
package com.inet.pdfc.setupwizard.steps.guid.legacyV39;

import com.inet.annotations.InternalApi;
import com.inet.persistence.PersistenceEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.stream.Collectors;

@InternalApi
public class NodeIdIterator implements Iterator<Integer> {

  private enum State {
    HAS_NEXT, HAS_NOT_NEXT, UNKNOWN
  }

  private PersistenceEntry directory;

  private List<PersistenceEntry> branchDirectories;

  private BranchIterator currentBranch;

  /**
   * UNKNOWN forces computeState on the next hasNext or next; HAS_NEXT means currentBranch still
   * holds at least one id.
   */
  private State             state = State.UNKNOWN;

  public NodeIdIterator(PersistenceEntry dirWithBranches) {
    directory = dirWithBranches;
  }

  @Override
  public boolean hasNext() {
    if (state == State.UNKNOWN) {
      state = computeState();
    }

    return state == State.HAS_NEXT;
  }

  private State computeState() {
    if (branchDirectories == null) {
      // Listing happens only once; a child counts as a branch only if it has no bytes and its name
      // is a canonical non-negative integer.
      branchDirectories = directory.getChildren().stream().filter(FileSystemPersistenceDirectoryStructure::isBranchOrNodeDirectory).collect(Collectors.toList());

      if (branchDirectories == null) {
        return State.HAS_NOT_NEXT;
      }

      // Numeric order matters: as strings "100000" would sort before "20000", breaking the
      // ascending order of the ids returned.
      Collections.sort(branchDirectories,
                       (f1, f2) -> Integer.valueOf(f1.getName()).compareTo(Integer.valueOf(f2.getName())));

      if (branchDirectories.size() == 0) {
        return State.HAS_NOT_NEXT;
      }

      currentBranch = new BranchIterator(branchDirectories.get(0), 0);
    }
    // skip branches without nodes
    while (!currentBranch.hasNext()) {
      // The BranchIterator carries its position in the sorted list, so the next branch is index +
      // 1; past the last branch there is nothing left.
      int oldIndex = currentBranch.getIndex();
      if ((oldIndex + 1) >= branchDirectories.size()) {
        return State.HAS_NOT_NEXT;
      }
      currentBranch = new BranchIterator(branchDirectories.get(oldIndex + 1), oldIndex + 1);
    }
    return State.HAS_NEXT;
  }

  @Override
  public Integer next() {
    if (state == State.UNKNOWN) {
      state = computeState();
    }

    if (state == State.HAS_NEXT) {
      // Back to UNKNOWN so the next call checks again and can advance to a later branch once this
      // one is used up.
      state = State.UNKNOWN;
      return currentBranch.next();
    } else {
      throw new NoSuchElementException();
    }
  }

  /**
   * Holds the sorted node ids of one branch together with that branch's position in the branch
   * list.
   */
  private static class BranchIterator {

    private int index;

    private List<Integer> nodeIds = new ArrayList<>();

    public BranchIterator(PersistenceEntry branch, int index) {
      this.index = index;
      // Reads the branch once; a node directory counts only if its json file, e.g. 42/42.json,
      // exists.
      branch.getChildren().stream()
            .filter(entry -> FileSystemPersistenceDirectoryStructure.isBranchOrNodeDirectory(entry)
                             && FileSystemPersistenceDirectoryStructure.getJsonDataFile(entry).exists())
            .forEach(f -> {
              nodeIds.add(Integer.valueOf(Integer.parseInt(f.getName())));
            });

      Collections.sort(nodeIds);
    }

    public int getIndex() {
      return index;
    }

    public boolean hasNext() {
      return !nodeIds.isEmpty();
    }

    public Integer next() {
      if (nodeIds.isEmpty()) {
        return null;
      }

        // The list is sorted, so removing the first element always hands out the smallest
        // remaining id.
        return nodeIds.remove(0);

    }

  }

}
