package com.inet.pdfc.generator;

import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.util.Pair;

import java.io.Serializable;
import java.util.List;

/**
 * A base interface for synchronized, parallel, comparison of pages.
 *
 * <p>
 * <b>Attention:</b> this interface must return all diffs, which are found sequentially!
 * The results have to be passed on in exact the same sequence as they are found in the diff list.
 * </p>
 *
 * <p>
 * add the comparison data ({@link #addPage(Object, boolean)}) and get the diff result when add has commpletly added all pages ({@link #collectResults(boolean)})
 * To sync the left and the right document, the getStatus and the get Buffersize functions can be used.
 * </p>
 *
 * @param <T> the type of data, which has to be added.
 */
public interface SyncDataGenerator<T> extends Serializable {

  /**
   * possible results of {@link SyncDataGenerator#getStatus()}.
   *
   * <li>
   * <b>insufficentDataBoth</b>: not enough data has been provided, neither on right or left side.
   * </li>
   * <li>
   * <b>insufficentDataLeft</b>: not enough data has been provided, especially on left side.
   * </li>
   * <li>
   * <b>insufficentDataRight</b>: not enough data has been provided, especially on right side.
   * </li>
   * <li>
   * <b>starvingBoth</b>: the has an offset, which is bigger as it is provided, neither on right or left side.
   * </li>
   * <li>
   * <b>starvingLeft</b>: the has an offset, which is bigger as it is provided, especially the left side lacks.
   * </li>
   * <li>
   * <b>starvingRight</b>: the has an offset, which is bigger as it is provided, especially the right side lacks.
   * </li>
   * <li>
   * <b>canCompare</b>: the generator can compare above the provided buffer range.
   * </li>
   */
  public enum StarvationState {

    /**
     * PageDataGenerator compares the status only against starvingLeft and starvingRight. When one
     * side has finished and the inner generator starves for it, pages of the other side stop
     * waiting. The starving side is the one lacking pages. Java serializes enum constants by name,
     * so renaming a constant breaks reading serialized values, while reordering does not.
     */
    insufficentDataBoth, insufficentDataLeft, insufficentDataRight, starvingBoth, starvingLeft, starvingRight, canCompare;
  }

  /**
   * Tells the implementation of this interface the total number of pages of the document
   * This could take time for remote files and is not necessary relevat for first x pages,
   * so it is more or less an informational hint
   * @param leftTotal number of pages of left file or -1 if unknown
   * @param rightTotal number of pages of right file or -1 if unknown
   */
  public void setTotalPages( int leftTotal, int rightTotal );

  /**
   *
   * @param data the data to compare
   * @param left true, if the data is belong to left data.
   */
  public void addPage( T data, boolean left );

  /**
   * Signals the Engine is finished with providing pages. <p>
   * Should processing the given data of a document finish the comperation process.
   * The result can be then requested with collectResults(true)
   * </p>
   * @param left true, if the data which has been provided is the left document.
   */
  public void setFinished( boolean left );

  /**
   * collects the results of last comparison process.
   * <p>
   * Warning: This methods must return all found differences. See the comment above the Interface.
   * </p>
   *
   * @param finish true, if the comparison is finished and still-waiting data should be processed.
   * @return a list of all found changes.
   */
  public List<CompareDiffGroup> collectResults( boolean finish );

  /**
   * @return on of the possible values of {@link StarvationState}.
   */
  public StarvationState getStatus();

  /**
   * @param left true, if the minimum buffer size for the left side should be returned.
   * @return the minimum size about which the generator must be filled with objects
   */
  public int getBufferSize( boolean left );

  /**
   * @param left true, if the minimum buffer size for the left side should be returned.
   * @return the smallest index (inclusive) which must be inserted before all next can be added.
   */
  public int getMinBuffer( boolean left );

  /**
   * Returns the current sync offset. This can be queried for debugging or displaying.
   * @return a pair of left, right element index.
   */
  public Pair<Integer> getSyncOffsets();

  /**
   * Called after a complete document has finished all comparison steps.
   */
  public void clearState();

}
