package com.inet.pdfc.filter.invisibleelements;

import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.generator.resultfilter.IResultFilter;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.PagedElement;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class removes very small lines and curves from the differences and drops groups which have no changed elements left.
 */
public class InvisibleResultFilter implements IResultFilter
{

    @Override
    public String getExtensionName()
    {
        return "INVISIBLEELEMENTS";
    }

    @Override
    public IResultFilter setResultFilterProfile( IProfile profile )
    {
        return this;
    }

    @Override
    public HighlightData getHighlightProvider()
    {
        // the outlines under this name are those of InvisibleObjectsFilter
        return null;
    }

    @Override
    public List<CompareDiffGroup> filterResult( List<CompareDiffGroup> diffGroups, boolean needsDetails )
    {
        // Null or empty input is returned unchanged.
        if( diffGroups == null || diffGroups.isEmpty() )
        {
            return diffGroups;
        }
        // Collects the groups to return, in input order. Groups not added here are dropped from
        // the result.
        List<CompareDiffGroup> removedDiffGroups = new ArrayList<>();
        for( CompareDiffGroup diffGroup : diffGroups )
        {
            switch( diffGroup.getType() )
            {
                // Metadata, sync and modified groups are always passed through unchanged.
                case MetadataChanged:
                    removedDiffGroups.add( diffGroup );
                    break;
                case Sync:
                case Modified:
                    removedDiffGroups.add( diffGroup );
                    break;
                default:
                    // For other groups, tiny strokes are removed from both sides. The group is
                    // kept only if added or removed elements remain afterwards.
                    boolean reCheckCacheElements = false;
                    for( boolean side : new boolean[]{true, false} )
                    {
                        for( Modification modification : diffGroup.getModifications() )
                        {
                            Iterator<PagedElement> iter = modification.getAffectedElements( side ).iterator();
                            while( iter.hasNext() )
                            {
                                if( isTinyStroke( iter.next() ) )
                                {
                                    iter.remove();
                                    reCheckCacheElements = true;
                                }
                            }
                        }
                    }
                    if( reCheckCacheElements )
                    {
                        diffGroup.resetCache();// after removing the elements we need to reset the cache         
                    }
                    // These counts are read after the cache reset, so they reflect the removals.
                    if( diffGroup.getAddedElements().size() > 0 || diffGroup.getRemovedElements().size() > 0 )
                    {
                        removedDiffGroups.add( diffGroup );
                    }
            }
        }
        return removedDiffGroups;
    }

    /**
     * Check if a line element inclusive its stroke looks very small in rendering. 
     * 
     * @param element the element to check
     * @return true if the line looks very small in rendering
     */
    private boolean isTinyStroke( PagedElement element )
    {
        // Uses the diagonal of the bounds as the length. For example, 0.6 x 0.6 gives about 0.85
        // and is tiny, while 0.9 x 0.1 gives about 0.906 and is kept.
        if( element.getType() == ElementType.Curve || element.getType().getBaseType() == ElementType.Line )
        {
            Rectangle2D bounds = element.getBounds();
            double width = Math.sqrt( bounds.getWidth() * bounds.getWidth() + bounds.getHeight() * bounds.getHeight() );
            if( width <= 0.9 )
            {
                // line is very small
                return true;
            }
        }
        return false;
    }
}
