/*
 * A chunk that carries the next batch of difference groups, plus a flag that is set when the
 * comparison is fully done.
 */
package com.inet.pdfc.generator.message;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.MutableDiffGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A chunk with the differences found since the last one.
 */
@JsonData
@InternalApi
public class PartialDiffs implements Chunk
{

  private List<? extends DiffGroup> models;

  private boolean completed;

  /**
   * Create a new chunk.
   * @param models the new differences; the list is kept as passed
   * @param completed true if the comparison is fully finished
   */
  public PartialDiffs( List<? extends DiffGroup> models, boolean completed )
  {
    this.models = models;
    this.completed = completed;
  }

  /**
   * Starts with an empty list, so a chunk read without a models field still has a list to return.
   */
  @SuppressWarnings("unused")
  private PartialDiffs()
  {
    // for json
    models = new ArrayList<>();
  }

  /**
   * Get the differences.
   * @return the list
   */
  @SuppressWarnings( { "unchecked", "rawtypes" } )
  public List<MutableDiffGroup> getList()
  {
    // The raw cast returns the stored list itself, not a copy, so changes made through the
    // returned list change the chunk.
    return (List)models;
  }

  /**
   * Returns whether the comparison is fully finished.
   * @return true if finished
   */
  public boolean isCompleted()
  {
    return completed;
  }

  @Override
  public ChunkType getType()
  {
    return ChunkType.partialDiffs;
  }
}
