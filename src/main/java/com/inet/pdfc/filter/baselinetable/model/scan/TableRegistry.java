/*
 * Records which structure element belongs to which table model, and which drawable elements are
 * already covered by some table, so later builders can check for them. Both collections compare
 * keys by identity, so equal but distinct element objects count as separate entries.
 */
package com.inet.pdfc.filter.baselinetable.model.scan;

import com.inet.pdfc.generator.continuous.structure.StructureElement;
import com.inet.pdfc.model.DrawableElement;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class TableRegistry
{
    @Nonnull
    private final Map<@Nonnull StructureElement, @Nonnull TableModel> elementToTable = new IdentityHashMap<>();

    @Nonnull
    private final Set<@Nonnull DrawableElement> coveredElements = Collections.newSetFromMap( new IdentityHashMap<>() );

    public void register( @Nullable StructureElement se, @Nonnull TableModel model )
    {
        if( se != null )
        {
            elementToTable.put( se, model );
            coveredElements.add( se );
        }
        // The model's elements are marked as covered even when se is null; the structure element
        // itself is covered too when it is given.
        coveredElements.addAll( model.getElements() );
    }

    public boolean containsElement( @Nonnull DrawableElement element )
    {
        return coveredElements.contains( element );
    }

    public boolean isCovered( @Nonnull DrawableElement element )
    {
        return containsElement( element );
    }
}
