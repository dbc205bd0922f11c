/*
 * Holds the parts of a possibly qualified table name together with its type and flag values. The
 * trimmed catalog, schema and table parts are joined into one dotted name once, at construction.
 * All fields are final, so the computed name always matches the stored parts.
 */
package com.inet.report.database;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Name of a SQL database table.
 */
public class TableName
{

    /**
     * The fully qualified name of the table.
     */
    private final String name;

    /**
     * The name of the catalog to which this table belongs.
     */
    private final @Nullable String catalog;

    /**
     * The name of the schema to which this table belongs.
     */
    private final @Nullable String schema;

    /**
     * The last part of <code>name</code>.
     */
    private final String table;

    /**
     * The type of table.
     */
    private final int type;

    /**
     * Table flags
     */
    private final int flags;

    /**
     * Recognize user table.
     */
    public static final int TYPE_TABLE = 0;

    /**
     * Recognize database views.
     */
    public static final int TYPE_VIEW = 1;

    /**
     * Recognize system table.
     */
    public static final int TYPE_SYSTEM_TABLE = 10;

    /**
     * Global temporary table.
     */
    public static final int TYPE_GLOBAL_TEMPORARY = 20;


    /**
     * Creates a new instance of <code>TableName</code> with the default flags.
     *
     * @param catalog the catalog name (optional).
     * @param schema the schema name (optional).
     * @param table the table name.
     * @param type the type of SQL table.
     */
    public TableName( @Nullable String catalog, @Nullable String schema, @Nonnull String table, int type )
    {
        // Delegates with a fixed flags value of 2, so both constructors share the same trimming
        // and name-building logic.
        this( catalog, schema, table, type, 2 );
    }

    /**
     * Creates a new instance of <code>TableName</code>.
     *
     * @param catalog the catalog name (optional).
     * @param schema the schema name (optional).
     * @param table the table name.
     * @param type the type of SQL table.
     * @param flags the information flags of the table
     */
    public TableName( @Nullable String catalog, @Nullable String schema, @Nonnull String table, int type, int flags )
    {
        // Builds the qualified name left to right. A dot is inserted only when the builder already
        // holds something and the next part is non-empty, so missing or blank parts never leave
        // leading, trailing or doubled dots.
        StringBuilder nameBuilder = new StringBuilder();
        if( catalog != null )
        {
            // The trimmed value replaces the parameter, so the getter returns the trimmed catalog.
            // An all-blank catalog is kept as an empty string and is not turned into null.
            catalog = catalog.trim();
            nameBuilder.append( catalog );
        }
        if( schema != null )
        {
            schema = schema.trim();
            // Example: catalog "c", schema "" and table "T" give "c", then no dot for the empty
            // schema, then ".T", producing "c.T".
            if( nameBuilder.length() > 0 && schema.length() > 0 )
            {
                nameBuilder.append( '.' );
            }
            nameBuilder.append( schema );
        }
        // This check runs after catalog and schema are processed but before any field is assigned,
        // so a null table still makes the constructor fail.
        if( table == null )
        {
            throw new IllegalArgumentException( "null argument 'table'" );
        }
        table = table.trim();
        // Example: catalog null, schema " s " and table " T " give "s.T". With table "" the name
        // is just "s", with no trailing dot.
        if( nameBuilder.length() > 0 && table.length() > 0 )
        {
            nameBuilder.append( '.' );
        }
        nameBuilder.append( table );
        this.catalog = catalog;
        this.schema = schema;
        this.table = table;
        this.name = nameBuilder.toString();
        this.type = type;
        this.flags = flags;
    }

    /**
     * Returns the fully qualified name of this table.
     *
     * @return the fully qualified name of this table.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Returns the name of the catalog to which this table belongs.
     *
     * @return the name of the catalog to which this table belongs or <code>null</code> if it is not known.
     */
    public @Nullable String getCatalog()
    {
        return catalog;
    }

    /**
     * Returns the name of the schema to which this table belongs.
     *
     * @return the name of the schema to which this table belongs or <code>null</code> if it is not known.
     */
    public @Nullable String getSchema()
    {
        return schema;
    }

    /**
     * Returns the name of table in the database.
     *
     * @return the name of table in the database.
     */
    public String getTable()
    {
        return table;
    }

    /**
     * The type of SQL table.
     *
     * @return The type of SQL table.
     */
    public int getType()
    {
        return type;
    }

    /**
     * The information flags of the table
     *
     * @return The information flags.
     */
    public int getFlags()
    {
        return flags;
    }

}
