/*
 * Keeps only the page elements whose type is in a set built once, at construction, from the
 * compare types that CompareType.getFilters returns for the configuration. The page index, side
 * and diff groups are ignored, and the kept elements keep their input order in a new list.
 */
package com.inet.pdfc.generator.filter;

import com.inet.pdfc.config.CompareType;
import com.inet.pdfc.config.IConfiguration;
import com.inet.pdfc.generator.model.DiffGroupImpl;

import inet.elements.DrawableElement;
import inet.elements.ElementType;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Filters all elements that does not match on of the filter types in the constructor.
 */
public class ElementTypeFilter extends AbstractPageFilter
{

    private Set<ElementType> allowedTypes;

    /**
     * @param configuration the configuration
     */
    public ElementTypeFilter( IConfiguration configuration )
    {
        List<CompareType> filters = CompareType.getFilters( configuration );
        // Built once here, so a later change to the configuration does not affect this filter
        // instance.
        this.allowedTypes = CompareType.getElementTypesForCompareTypes( filters );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<DrawableElement> filter( int pageIndex, List<DrawableElement> elements, boolean sideA,
                                         @Nullable List<DiffGroupImpl> diffGroups )
    {
        List<DrawableElement> result = new ArrayList<>();
        for( DrawableElement node : elements )
        {
            // An element whose type is absent from the set is dropped.
            if( allowedTypes.contains( node.getType() ) )
            {
                result.add( node );
            }
        }
        return result;
    }

}
