/*
 * Walks the comparison result once and folds runs of added, removed or replaced groups into one
 * group when the equal blocks between them are short enough. filterResult keeps two buffers: merge
 * holds the differences of the current run, and gap holds the equal blocks seen since the run's
 * last difference; flush emits the run. The merge factor must be set by setResultFilterProfile
 * before filterResult, since the field starts at zero. Equal blocks are never emitted as groups of
 * their own; their elements only survive inside a merged group, and every other group type passes
 * through unchanged and ends any run.
 */
package com.inet.pdfc.generator.resultfilter;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.model.DiffGroup.GroupType;
import com.inet.pdfc.model.PagedElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Merges the added, removed and replaced content that is separated by no more equal elements than the merge factor of
 * the profile into one replacement, and drops the groups of equal elements that the comparison reports for this
 * filter.
 */
@InternalApi
public class MergeResultFilter implements IResultFilter
{
    /** the number of equal elements between two differences up to which they are merged */
    private int mergeFactor;

    @Override
    public String getExtensionName()
    {
        return "MERGERESULT";
    }

    @Override
    public IResultFilter setResultFilterProfile( IProfile profile )
    {
        // The value must be read here before filtering; with the default of zero, only equal
        // blocks without elements can bridge two differences.
        mergeFactor = profile.getInt( PDFCProperty.DIFF_MERGE_FACTOR );
        return this;
    }

    @Override
    public HighlightData getHighlightProvider()
    {
        return null;
    }

    @Override
    public List<CompareDiffGroup> filterResult( List<CompareDiffGroup> result, boolean documentsSwapped )
    {
        List<CompareDiffGroup> filtered = new ArrayList<>();
        List<CompareDiffGroup> merge = new ArrayList<>();
        List<CompareDiffGroup> gap = new ArrayList<>();
        for( CompareDiffGroup group : result )
        {
            if( isEqualBlock( group ) )
            {
                // An equal block bridges only while a run is open and its larger side has at most
                // mergeFactor elements; e.g. with factor 2, an equal block with 2 removed and 3
                // added elements ends the run.
                if( !merge.isEmpty() && Math.max( group.getRemovedElements().size(), group.getAddedElements().size() ) <= mergeFactor )
                {
                    gap.add( group );
                }
                else
                {
                    // A long equal block, or any equal block while no run is open, closes the run;
                    // the block itself is dropped and the buffered gap is discarded.
                    flush( merge, filtered );
                    gap.clear();
                }
            }
            else if( group.getType() == GroupType.AddedOrRemoved || group.getType() == GroupType.Replaced )
            {
                // Buffered equal blocks are absorbed only once a further difference follows, so
                // equal blocks after the last difference of a run never join the merge.
                merge.addAll( gap );
                gap.clear();
                merge.add( group );
            }
            else
            {
                // Any other group type, such as a sync group with modifications, ends the run and
                // is kept as is, after the flushed run so the order stays.
                flush( merge, filtered );
                gap.clear();
                filtered.add( group );
            }
        }
        // Closes a run that is still open at the end of the result.
        flush( merge, filtered );
        return filtered;
    }

    /**
     * Whether the group holds only equal elements.
     */
    private static boolean isEqualBlock( CompareDiffGroup group )
    {
        // A sync group that carries modifications is not an equal block, so filterResult passes it
        // through instead of bridging or dropping it.
        return group.getType() == GroupType.Sync && group.getModifications().isEmpty();
    }

    /**
     * Adds the collected groups to the result, merged into one group if there are more than one, and clears them.
     */
    private static void flush( List<CompareDiffGroup> merge, List<CompareDiffGroup> filtered )
    {
        // A single group is kept as it is, without rebuilding it.
        if( merge.size() == 1 )
        {
            filtered.add( merge.get( 0 ) );
        }
        else if( merge.size() > 1 )
        {
            List<PagedElement> removed = new ArrayList<>();
            List<PagedElement> added = new ArrayList<>();
            for( CompareDiffGroup group : merge )
            {
                removed.addAll( group.getRemovedElements() );
                added.addAll( group.getAddedElements() );
            }
            CompareDiffGroup first = merge.get( 0 );
            CompareDiffGroup last = merge.get( merge.size() - 1 );
            // The merged group is a replacement whenever both lists have elements; e.g. two added
            // groups around an equal block with one element on each side give a Replaced group,
            // because the equal elements fill both lists.
            GroupType type = removed.isEmpty() || added.isEmpty() ? GroupType.AddedOrRemoved : GroupType.Replaced;
            // The anchors come from the outer ends of the run: the before positions of its first
            // group and the after positions of its last group.
            filtered.add( new CompareDiffGroup( removed, added, first.getBeforeFirst(), first.getBeforeSecond(), last.getAfterFirst(),
                                                last.getAfterSecond(), type ) );
        }
        // Clearing lets filterResult reuse the same buffer for the next run.
        merge.clear();
    }
}
