/*
 * Wraps a ResultModel so it can be cached through ResultModelSerializer or written as JSON, and
 * gives a rough memory estimate for the cache.
 */
package com.inet.pdfc.server.persistence.impl.file;

import com.inet.annotations.JsonData;
import com.inet.cache.InetSerializable;
import com.inet.cache.MemorySize;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.ResultModelData;

import java.util.List;

/**
 * Container class for InetSerializable and JSON
 */
@JsonData
public class ResultModelContainer implements InetSerializable<ResultModelContainer, ResultModelSerializer>, MemorySize {

  /**
   * Package-visible so that the serializer in the same package can read and set the model.
   */
  ResultModel model;

  /**
   * A negative value marks the estimate as not yet computed.
   */
  private long memSize = -1;

  /**
   * Empty constructor for JSON de-serialization.
   */
  public ResultModelContainer() {
    // empty constructor for JSON de-serialization
  }

  /**
   * 
   * @param model to hold
   */
  public ResultModelContainer( ResultModel model ) {
    this.model = model;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ResultModelSerializer getSerializer() {
    return new ResultModelSerializer();
  }

  /**
   * {@inheritDoc}
   */
  public long getSizeInMemory() {
    // The estimate adds 64 for each product of the two page counts, 368 per difference group, and
    // 30 plus 4 per label character for each added or removed element. For example, 2 and 3 pages
    // add 384, and one element labelled "hello" adds 50.
    if( memSize < 0 ) {
      //pages
      memSize += (model.getPageCount( true ) * model.getPageCount( false ))*64;
      //differences
      List<DiffGroup> diff = ResultModelData.getDifferences( false, true, model );
      for( DiffGroup diffGroup : diff ) {
        memSize += 368;
        if( diffGroup.getAddedElements() != null ) {
          for( PagedElement paged : diffGroup.getAddedElements() ) {
            memSize += 30+(paged.getLabel().length()*4);
          }
        }
        if( diffGroup.getRemovedElements() != null ) {
          for( PagedElement paged : diffGroup.getRemovedElements() ) {
            memSize += 30+(paged.getLabel().length()*4);
          }
        }
      }
    }

    return memSize;
  }
}
