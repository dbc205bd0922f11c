package com.inet.pdfc.server.persistence.impl.file;

import com.inet.annotations.JsonData;
import com.inet.cache.InetSerializable;
import com.inet.cache.MemorySize;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.results.ResultModel;

import java.util.List;

/**
 * Container that deals with {@link ResultModel}
 * 
 *
 */
@JsonData
public class ResultModelContainer implements InetSerializable<ResultModelContainer, ResultModelSerializer>, MemorySize
{
    /**
     * Package-private because ResultModelSerializer reads it directly. The no-arg constructor
     * leaves it null, and getSizeInMemory then fails.
     */
    ResultModel model;

    /**
     * Constructor for {@link ResultModelContainer}
     */
    public ResultModelContainer()
    {

    }

    /**
     * Constructor for {@link ResultModelContainer}
     * 
     * @param model the model that shall be serialised
     */
    public ResultModelContainer( ResultModel model )
    {
        this.model = model;
    }

    @Override
    public ResultModelSerializer getSerializer()
    {
        return new ResultModelSerializer();
    }

    /**
     * -1 means not yet calculated.
     */
    private long memSize = -1;

    /**
     * Rough estimate: pageCount(true) * pageCount(false) * 64. Then 368 per difference and 30 + 4
     * per label character per element. With 10 and 12 pages, one difference and one 5-character
     * label, that adds 7680 + 368 + 50.
     */
    @Override
    public long getSizeInMemory()
    {
        // calculate the memory size only once
        if( memSize < 0 )
        {
            // memory size of page count and page offsets
            memSize += model.getPageCount( true ) * model.getPageCount( false ) * 8 * 8;

            // memory size of differences
            for( DiffGroup group : model.getDifferences( false ) )
            {
                // estimated memory size of a single difference
                memSize += 368;

                // find the added and removed elements and add memory size of each element
                if( group.getAddedElements() != null )
                {
                    // Every element needs a non-null label, or the estimate throws.
                    for( PagedElement element : group.getAddedElements() )
                    {
                        // estimated memory size of the element including its label
                        memSize += 30 + element.getLabel().length() * 4;
                    }
                }
                if( group.getRemovedElements() != null )
                {
                    for( PagedElement element : group.getRemovedElements() )
                    {
                        // estimated memory size of the element including its label
                        memSize += 30 + element.getLabel().length() * 4;
                    }
                }
            }
        }
        return memSize;
    }
}
