package com.inet.report.h.source;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The matching model node for a row index.
 * 
 */
class IdColumn extends SchemaNode
{
    /**
     * Starts at 0 and is raised each time the owning element starts, so the first row gets id 1.
     */
    private int value;

    /**
     * Create a new IdColumn.
     * 
     * @param parent parent node
     * @param name the name of the table plus the suffix <code>_Id</code>
     * @param en the Locale to be used
     */
    IdColumn( @Nullable SchemaNode parent, @Nonnull String name, Locale en )
    {
        super( parent, name, en );
    }

    /**
     * Increments the current id for the next row.
     */
    void increment()
    {
        value++;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    Object getValue()
    {
        return value;
    }

    /**
     * The id values always have the type 6.
     */
    @Override
    int getType()
    {
        // The same code that inferType returns for numeric values.
        return 6;
    }


}
