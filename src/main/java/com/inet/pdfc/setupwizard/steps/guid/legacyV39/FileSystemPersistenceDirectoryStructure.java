package com.inet.pdfc.setupwizard.steps.guid.legacyV39;

import com.inet.annotations.InternalApi;
import com.inet.persistence.PersistenceEntry;
import com.inet.usersandgroups.UsersAndGroups;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Abstraction of a directory-based persistence. This class is responsible for providing repeatable access on the file system
 * and also on managing {@link PersistenceEntry}s. <br>
 *
 * <br>
 *
 * All nodes are grouped into branches. The data is expected in the following layout: <br>
 *
 * <ol>
 * <li>The top level contains
 * <ol>
 * <li>the metadata file .metadata</li>
 * <li>one directory per branch</li>
 * </ol>
 * </li>
 * <li>Each branch directory contains directories with trivial integer names (<i>nodes</i>) of the format \d+</li>
 * <li>Each node directory contains a json data file named after the node, e.g. 42.json</li>
 * </ol>
 *
 *
 **/
@InternalApi
public class FileSystemPersistenceDirectoryStructure {

  /**
   * Nodes whose ids share the same multiple of this value live in one branch, e.g. nodes 0 to 9999
   * in branch 0.
   */
  public final static int   DEFAULT_MAX_NODES_PER_BRANCH = 10000;

  public final static int   DEFAULT_CURRENT_HIGHEST_ID   = 0;

  private final int         maxNodesPerBranch;

  private final PersistenceEntry directory;

  private final PersistenceEntry metadataFile;

  /**
   * @param directory
   *          a directory whose content agrees with the described structure
   */
  public FileSystemPersistenceDirectoryStructure(PersistenceEntry directory) {
    this(directory, DEFAULT_MAX_NODES_PER_BRANCH);
  }

  /**
   * @param directory
   *          a directory whose content agrees with the described structure
   * @param maxNodesPerBranch
   *          the maximum number of nodes per branch
   *
   * @see #FileSystemPersistenceDirectoryStructure(PersistenceEntry)
   */
  public FileSystemPersistenceDirectoryStructure(PersistenceEntry directory, int maxNodesPerBranch) {
    if (directory == null) {
      throw new IllegalArgumentException("directory must not be null");
    }
    // Zero is rejected because the branch id is computed with nodeID % maxNodesPerBranch, which
    // would throw ArithmeticException.
    if (maxNodesPerBranch <= 0) {
      throw new IllegalArgumentException("max number of nodes per branch must be greater than zero");
    }
    this.directory = directory;
    this.maxNodesPerBranch = maxNodesPerBranch;
    this.metadataFile = directory.resolve(".metadata");
  }

  /**
   * Returns an iterator that producing node ids.
   *
   * @return an {@link Iterator}.
   */
  public NodeIdIterator getNodeIdIterator() {
    return new NodeIdIterator(directory);
  }

  /**
   * Returns the directory belonging to the branch of a node as a {@link PersistenceEntry}.
   *
   * @param nodeID
   *          The node ID to get the branch directory for.
   * @return a directory name, which might not exists. It is never {@code null}.
   */
  public PersistenceEntry getBranchDirectory(int nodeID) {
    // Rounds the id down to a multiple of maxNodesPerBranch: with 10000, node 42 goes to branch 0
    // and node 12345 to branch 10000.
    int branchId = nodeID - nodeID % maxNodesPerBranch;
    return directory.resolve(String.valueOf(branchId));
  }

  /**
   * Returns the directory of a node as a {@link PersistenceEntry}.
   *
   * @param nodeID
   *          The node ID to get the node directory for.
   * @return a directory name, which might not exists. It is never {@code null}.
   */
  public PersistenceEntry getNodeDirectory(int nodeID) {
    return getBranchDirectory(nodeID).resolve(String.valueOf(nodeID));
  }

  /**
   * Get the {@link PersistenceEntry} of the json data file for the given {@code nodeId}.
   *
   * @param nodeID
   *          the internal {@code nodeId} of a node
   * @return the json data file
   */
  public PersistenceEntry getJsonDataFile(int nodeID) {
    return getJsonDataFile(getNodeDirectory(nodeID));
  }

  /**
   * Reads the datafile holding the highest number of a user. If this data file is not present or not valid, then the file will be generated.
   *
   * @return The highest number of a user.
   */
  public int readOrRestoreCurrentHighestID() {
    // Fallback that rescans the directories and writes the result back. A failed write is only
    // logged, and the scanned value is still returned.
    Supplier<Integer> supplier = () -> {
      int highestId = findHighestId();
      try {
        saveCurrentHighestID(highestId);
      } catch (IOException e) {
        UsersAndGroups.LOGGER.error(e);
      }
      return highestId;
    };
    try {
      byte[] bytes = metadataFile.getBytes();
      // Null bytes mean the metadata file is missing. A negative stored value is treated like a
      // missing one and also triggers a rescan.
      if (bytes != null) {
        int current = Integer.parseInt(new String(bytes, StandardCharsets.UTF_8));
        if (current >= 0) {
          return current;
        }
      }
      // if there is no valid number, find the highest nodeId
      //  and remember it
      return supplier.get();
    } catch (NumberFormatException e) {
      UsersAndGroups.LOGGER.error(e);
    }
    return supplier.get();
  }

  private int findHighestId() {
    // Picks the child with the highest numeric name among those the predicate accepts. Parsing the
    // name cannot fail because every predicate used here requires isBranchOrNodeDirectory.
    BiFunction<PersistenceEntry, Predicate<? super PersistenceEntry>, Optional<PersistenceEntry>> maxChildFinder = (parent, p) -> {
      List<PersistenceEntry> children = parent.getChildren().stream().filter(p).collect(Collectors.toList());

      if (children.size() == 0) {
        return Optional.empty();
      }

      OptionalInt maxId = children.stream().mapToInt(f -> Integer.parseInt(f.getName())).max();
      return maxId.isPresent() ? Optional.of(parent.resolve(String.valueOf(maxId.getAsInt()))) : Optional.empty();
    };

    // Only branches holding at least one numeric subdirectory count, so an empty highest branch
    // does not hide the nodes of a lower one. Node directories are counted whether or not their
    // json file exists.
    Predicate<PersistenceEntry> branchFilter = f -> isBranchOrNodeDirectory(f) && f.getChildren().stream().anyMatch(c -> isBranchOrNodeDirectory(c));

    Optional<PersistenceEntry> entry = maxChildFinder.apply(directory, branchFilter)
                                                     .flatMap(f -> maxChildFinder.apply(f, (child) -> isBranchOrNodeDirectory(child)));

    // Zero when no branch contains a node.
    return entry.map(ePE -> Integer.parseInt(ePE.getName())).orElse(0);
  }

  /**
   * Saves the currentHighestID to the internal metadata file.
   *
   * @param currentHighestID
   *          The highest number of a user id to be saved as state information.
   * @throws IOException
   */
  public void saveCurrentHighestID(int currentHighestID) throws IOException {
    metadataFile.setString(String.valueOf(currentHighestID));
  }

  public PersistenceEntry getMetaDataFile() {
    return metadataFile;
  }

  /**
   * The data file carries the directory's own name, e.g. node 42 maps to 42/42.json.
   */
  public static PersistenceEntry getJsonDataFile(PersistenceEntry node) {
    String nodeId = node.getName();
    return node.resolve(nodeId + ".json");
  }

  /**
   * This determines whether a {@code file} is a branch directory or a node directory.
   *
   * @param file
   *          the file object to be checked
   *
   * @return true if the file is directory eligible for a branch or node directory
   */
  public static boolean isBranchOrNodeDirectory(PersistenceEntry file) {
    byte[] bytes = file.getBytes();
    if (bytes != null) { // if the given bytes are not null then the persistence entry is a file
      return false;
    }

    try {
      String name = file.getName();
      // Example: "042" parses to 42 but prints back as "42", so it is rejected, as are negative
      // names.
      int id = Integer.parseInt(name);

      // should be able to recreate the same name again, otherwise the name is malformed
      return id >= 0 && name.equals(String.valueOf(id));
    } catch (NumberFormatException e) {
      return false;
    }
  }

}
