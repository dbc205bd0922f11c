/*
 * Holds the annotation highlights of both documents under the filter key ANNOTATION, stored by
 * page index in the maps of the base class.
 */
package com.inet.pdfc.generator.filter;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.pdfc.generator.message.BasicHighlightDataImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * The highlights of the annotations of the documents.
 */
@JsonData
@InternalApi
public class AnnotationHighlightData extends BasicHighlightDataImpl
{
  /**
   * Create the annotation highlights.
   */
  public AnnotationHighlightData()
  {
    // This key tells these highlights apart from those of other filters through getFilterKey.
    super( "ANNOTATION" );
  }

  /**
   * Sets the highlights of a page.
   * @param page the page index
   * @param firstFile true for the first document
   * @param highlights the highlights of the annotations of the page
   */
  public void put( int page, boolean firstFile, List<? extends Highlight> highlights )
  {
    ( firstFile ? getFirst() : getSecond() ).put( page, new ArrayList<>( highlights ) );
  }

  /**
   * {@inheritDoc} The highlights are {@link com.inet.pdfc.generator.message.AnnotationHighlight}s, so the list can
   * be taken as a list of them.
   */
  @SuppressWarnings( "rawtypes" )
  @Override
  public List getPageHighlights( int pagenumber, boolean primaryFile )
  {
    // Only the raw return type differs from the base method; the stored list itself is returned,
    // or null if the page has no entry.
    return super.getPageHighlights( pagenumber, primaryFile );
  }
}
