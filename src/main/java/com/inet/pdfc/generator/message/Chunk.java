package com.inet.pdfc.generator.message;

import com.inet.annotations.InternalApi;
import com.inet.annotations.PublicApi;

import java.io.Serializable;

import javax.annotation.Nonnull;

/**
 * Base interface for all data chunks.
 */
@InternalApi
public interface Chunk extends Serializable
{
  /**
   * A chunk type enum for a faster instanceof resolution.
   *
   */
  @PublicApi
  public static enum ChunkType
  {
    /**
     * Each implementation reports one constant; PageDataImpl uses pageParsed or textInfoUpdate
     * depending on whether a page size is set.
     */
    error,
    info,
    pageParsed,
    textInfoUpdate,
    pageAnalyzed,
    pageFiltered,
    partialDiffs,
    progress,
    highlight;
  }

  /**
   * Get the type of a chunk, this is an alternative to instanceof resolution.
   * 
   * @return the type, not {@code null}
   */
  @Nonnull
  ChunkType getType();

}
