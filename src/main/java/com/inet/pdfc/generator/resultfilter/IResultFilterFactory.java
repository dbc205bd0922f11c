package com.inet.pdfc.generator.resultfilter;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.generator.filter.IFilterFactory;

/**
 * Factory to get {@link IResultFilter}
 *
 */
@InternalApi
public interface IResultFilterFactory extends IFilterFactory<IResultFilter>
{
  // Nothing to add
}
