package com.inet.pdfc.generator.resultfilter;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.plugin.NamedExtension;

import java.io.Serializable;
import java.util.List;

/**
 * Filter to apply on {@link CompareDiffGroup} list to filter the results
 *
 */
@InternalApi
public interface IResultFilter extends NamedExtension, Serializable
{

  /**
   * Set profile to provide configuration of the filter
   * @param profile the profile to set
   * @return the new instance with profile
   */
  public IResultFilter setResultFilterProfile( IProfile profile );

  /**
   * Get highlighting data for the filtered content
   * @return the highlighting provider
   */
  public HighlightData getHighlightProvider();

  /**
   * Filter the given result
   * @param result the original results
   * @param documentsSwapped true if the documents to compare are swapped to the original input (document 2 is in PdfDocument1)
   * @return the filtered result
   */
  public List<CompareDiffGroup> filterResult( List<CompareDiffGroup> result, boolean documentsSwapped );

}
