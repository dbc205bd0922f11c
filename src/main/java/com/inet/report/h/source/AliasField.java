/*
 * A schema leaf that sits under one parent but forwards its value, type and converter to another
 * node, so the same data node can show up at a second place in the schema tree.
 */
package com.inet.report.h.source;

import com.inet.report.csv.ValueConverter;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * An leaf field element the points to its origin {@link SchemaNode}
 */
class AliasField extends SchemaNode
{

    private SchemaNode source;

    /**
     * Create a node that points to a source node.
     *
     * @param parent The parent
     * @param source The source node
     * @param locale the locale at which the data is requested
     */
    public AliasField( @Nonnull SchemaNode parent, @Nonnull SchemaNode source, Locale locale )
    {
        // The name is copied from the source once, here, while value, type and converter are
        // looked up on the source at every call and so follow later changes to it.
        super( parent, source.getName(), locale );
        this.source = source;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    Object getValue()
    {
        return source.getValue();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    int getType()
    {
        return source.getType();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    ValueConverter<?> getConverter()
    {
        return source.getConverter();
    }
}
