/*
 * Answers JDBC result-set metadata for a fixed list of column names with no other column
 * information. Only getColumnCount, getColumnName, getColumnLabel and getColumnType give results,
 * read from the name array or constant. Every other method, including the wrapper methods, throws
 * SQLException regardless of its argument.
 */
package com.inet.report.h.metadata;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * A simple ResultSetMetaData implementation that has a set of column names. The column type
 * of all columns is 0.
 */
public class StaticResultSetMetaData implements ResultSetMetaData
{
    /**
     * Stored as passed to the constructor, without a copy; its length is the column count.
     */
    private final String[] columnNames;
    
    /**
     * Create a new StaticResultSetMetaData with the given column names.
     * 
     * @param colNames the column names
     */
    public StaticResultSetMetaData (String[] colNames)
    {
        columnNames = colNames;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <T> T unwrap( Class<T> iface ) throws SQLException
    {
        // Throws instead of returning false or an object, so callers cannot probe for wrapped
        // interfaces.
        throw new SQLException( "unsupported method call" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isWrapperFor( Class<?> iface ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getColumnCount() throws SQLException
    {
        // With a null array this throws NullPointerException rather than SQLException.
        return columnNames.length;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAutoIncrement( int column ) throws SQLException
    {
        // Per-column flags such as auto increment, case sensitivity, searchability and nullability
        // are not known here and always throw.
        throw new SQLException( "unsupported method call" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCaseSensitive( int column ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSearchable( int column ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCurrency( int column ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int isNullable( int column ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSigned( int column ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getColumnDisplaySize( int column ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getColumnLabel( int column ) throws SQLException
    {
        // JDBC columns are 1-based: column 1 reads columnNames[0], while column 0 or a value above
        // the length throws ArrayIndexOutOfBoundsException rather than SQLException.
        return columnNames[column-1];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getColumnName( int column ) throws SQLException
    {
        // Returns the same entry as getColumnLabel, so labels and names never differ.
        return columnNames[column-1];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSchemaName( int column ) throws SQLException
    {
        // No source table, schema or catalog is recorded, so these lookups throw.
        throw new SQLException( "unsupported method call" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPrecision( int column ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getScale( int column ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTableName( int column ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getCatalogName( int column ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getColumnType( int column ) throws SQLException
    {
        // Returns 0 for any column number without a range check; 0 is the value of
        // java.sql.Types.NULL.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getColumnTypeName( int column ) throws SQLException
    {
        // Throws even though getColumnType answers 0, so only the numeric type code is available.
        throw new SQLException( "unsupported method call" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isReadOnly( int column ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isWritable( int column ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDefinitelyWritable( int column ) throws SQLException
    {
        throw new SQLException( "unsupported method call" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getColumnClassName( int column ) throws SQLException
    {
        // As with the type name, no Java class is associated with any column.
        throw new SQLException( "unsupported method call" );
    }

}
