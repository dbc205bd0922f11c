package com.inet.pdfc.generator.filter;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.generator.postcompare.IPostComparator;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.PagedElement;
import com.inet.plugin.NamedExtension;

import java.util.List;
import java.util.Set;

/**
 * Extension of a filter that lets elements of some types through the {@link TypeFilter} and compares them itself. Its
 * name is the name of the filter, so it is used when the filter is configured.
 */
@InternalApi
public interface TypeFilterPostComparerFactory extends NamedExtension
{
    /**
     * Lets elements through the type filter and compares them.
     *
     * @param <T> the type of the elements it handles
     */
    public interface TypeFilterAcceptor<T extends PagedElement>
    {
        /**
         * The element types that this acceptor handles.
         * @return the types
         */
        public Set<ElementType> getAcceptedTypes();

        /**
         * Whether the element is compared.
         * @param element an element of an accepted type
         * @return true to let it through
         */
        public boolean accepts( PagedElement element );

        /**
         * Compares two matching elements.
         * @param first the element of the first document
         * @param second the element of the second document
         * @param diffOnly true if only the differences are needed
         * @return the result or null if the elements are equal
         */
        public IPostComparator.PostCompareResult compareElements( PagedElement first, PagedElement second, boolean diffOnly );
    }

    /**
     * The acceptors of this filter.
     * @return the acceptors
     */
    public List<TypeFilterAcceptor<?>> getAcceptorList();
}
