/*
 * Runs the same merge of nearby differences as its parent, registered under its own extension
 * name.
 */
package com.inet.pdfc.generator.resultfilter;

import com.inet.annotations.InternalApi;

/**
 * The {@link MergeResultFilter} that the comparison of the pages runs first when the profile has a merge factor.
 */
@InternalApi
public class DiffMergeFilter extends MergeResultFilter
{
    @Override
    public String getExtensionName()
    {
        return "DIFFMERGE";
    }
}
