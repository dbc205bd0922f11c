/*
 * Adapts table naming, stored procedure metadata and SQL generation to Informix. splitIdentifier
 * breaks names of the form server@..., database:owner.table or owner.table into three parts, and
 * buildTableName rebuilds them with the catalog and schema of the data source. Procedure columns
 * without a name get generated names of the form "(expression):N" in queryProcedureColumns and
 * resolveColumnName, and isInformixProcedure later recognises a procedure by those names. Strings
 * are joined with || and identifiers are limited to 18 characters.
 */
package com.inet.report;

import com.inet.report.database.AbstractResultSet;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Dialect for Informix. Table names may use an "@" after the server name and a ":" after the database name.
 */
public class InformixDialect extends SqlDialect
{

    private static final long serialVersionUID = 3842929347458845980L;

    /**
     * Placeholder name for procedure columns without a real name.
     */
    final static String EXPRESSION_COLUMN_NAME = "(expression)";

    /**
     * {@inheritDoc}
     */
    @Override
    protected String[] splitIdentifier( String tablename )
    {
        // Returns server or database, owner and table in slots 0, 1 and 2, any of which may be
        // null; "db:own.tab" gives db, own, tab, "own.tab" gives null, own, tab, and "tab" gives
        // null, null, tab.
        String result[] = new String[3];
        result[0] = null; // server
        int iServer = tablename.indexOf( "@" );
        if( iServer != -1 )
        {
            result[0] = tablename.substring( 0, iServer );
        }
        // A database prefix fills slot 0 only when no server was found before an '@'.
        int iDB = tablename.indexOf( ":" );
        if( iDB != -1 && result[0] == null )
        {
            result[0] = tablename.substring( 0, iDB );
        }
        if( result[0] == null )
        {
            // Without any prefix the owner starts at index 0 instead of after a ':'.
            iDB = 0;
        }
        result[1] = null; // owner
        int iOwner = tablename.indexOf( "." );
        if( iOwner != -1 && iOwner > iDB )
        {
            result[1] = tablename.substring( iDB == 0 ? iDB : iDB + 1, iOwner );
        }
        result[2] = null;
        // With no dot iOwner is -1, so the whole name becomes the table.
        if( tablename.length() > iOwner )
        {
            result[2] = tablename.substring( iOwner + 1 );
        }
        return result;
    }

    // Stored Procedures
    /**
     * Gives procedure columns without a name a generated name.
     */
    @Override
    protected ResultSet queryProcedureColumns( Datasource source, String catalog, String procedurename, String schema )
                    throws SQLException, ReportException2
    {
        if( ReportHelper.isDebug() )
        {
            ReportHelper.debug( "[DB] getProcedureColumns " + catalog + " " + schema + " " + procedurename );
        }
        ResultSet rs = super.queryProcedureColumns( source, catalog, procedurename, schema );
        // A result of type AbstractResultSet from the base call is treated as a failed lookup, and
        // the query is repeated without catalog and schema.
        if( rs instanceof AbstractResultSet )
        {
            // retry without catalog and schema
            ReportHelper.error( "[DB] getProcedureColumns exception occurs" );
            rs = super.queryProcedureColumns( source, null, procedurename, null );
        }
        AbstractResultSet abstractRS = new AbstractResultSet( rs );
        if( ReportHelper.isDebug() )
        {
            ReportHelper.debug( "patch ResultSet of getProcedureColumns." );
        }
        // Rows are edited in place in the wrapper's row list, so the returned wrapper carries the
        // new names.
        List<Object[]> rows = abstractRS.getRows();
        for( int i = 0; i < rows.size(); i++ )
        {
            Object[] row = rows.get( i );
            // Slot 3 holds the column name, the fourth column of a JDBC procedure column result.
            String name = (String)row[3];
            if( ReportHelper.isDebug() )
            {
                if( name == null )
                {
                    ReportHelper.debug( "[DB] row name is null" );
                }
                else
                {
                    ReportHelper.debug( "[DB] row name:" + name );
                }
            }
            if( name == null || name.equals( "null" ) )
            {
                // The suffix is the 1-based row position, so a nameless third row becomes
                // "(expression):3"; a name equal to the text "null" counts as missing too.
                name = EXPRESSION_COLUMN_NAME + ':' + ( i + 1 );
                row[3] = name;
                if( ReportHelper.isDebug() )
                {
                    ReportHelper.debug( "row " + abstractRS.getRow() + "  -> " + name );
                }
            }
        }
        return abstractRS;
    }

    @Override
    protected void initialize( Datasource datasource ) throws SQLException, ReportException2
    {
        DatabaseMetaData metaData = datasource.getConnection().getMetaData();
        String tokens = getCapabilities().getIdentifierQuoteString();
        tokens = metaData.getIdentifierQuoteString();
        // A missing or blank quote string from the driver is replaced by a double quote.
        if( tokens != null && tokens.trim().length() != 0 )
        {
        }
        else
        {
            tokens = "\"";
        }
        readMetaData( metaData, true, true );
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.SqlDialect#resolveColumnName(java.lang.String, java.lang.String, int,
     * com.inet.report.TableSource, int)
     */
    @Override
    protected String resolveColumnName( String defaultColumnName, String columnName, int sqlType, TableSource table,
                                        int column )
    {
        // An empty or null name, or the bare placeholder in any letter case, is replaced; any
        // other name is returned unchanged.
        if( defaultColumnName == null || defaultColumnName.length() == 0 || defaultColumnName.equalsIgnoreCase( EXPRESSION_COLUMN_NAME ) )
        {
            String displayName = null;
            // A column index beyond the table's known columns gets a generated name using the
            // index as given, so index 4 of a table with 3 columns gives "(expression):4"; a known
            // index reuses the existing column name.
            if( table.getColumnCount() <= column )
            {
                displayName = EXPRESSION_COLUMN_NAME + ':' + column;
                if( ReportHelper.isDebug() )
                {
                    ReportHelper.debug( "New Stored Procedure column \"" + defaultColumnName + "\" -> " + displayName );
                }
            }
            else
            {
                displayName = table.getColumnName( column );
                if( ReportHelper.isDebug() )
                {
                    ReportHelper.debug( "Stored Procedure column \"" + defaultColumnName + "\" -> " + displayName );
                }
            }
            return displayName;
        }
        else
        {
            return defaultColumnName;
        }
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.SqlDialect#getConcatOperator()
     */
    @Override
    public String getConcatOperator()
    {
        return "||";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String combineSql( Object f1, Object f2 )
    {
        // Joins as text when either operand is a String, for example "a" and 1 give "a||1";
        // otherwise the base class combines them.
        if( f1 instanceof String || f2 instanceof String )
        {
            return f1 + "||" + f2;
        }
        return super.combineSql( f1, f2 );
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.SqlDialect#getMaxIdentifierLength()
     */
    @Override
    public int getMaxIdentifierLength()
    {
        return 18;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.SqlDialect#isInformixProcedure(com.inet.report.TableSource,
     * com.inet.report.SqlDialect.ProcedureInfo, boolean)
     */
    @Override
    protected boolean isInformixProcedure( TableSource table, SqlDialect.ProcedureInfo procedure, boolean hasReturn )
                    throws SQLException, ReportException2
    {
        boolean result = super.isInformixProcedure( table, procedure, hasReturn );
        if( !result )
        {
            // When the base check fails, any column name containing a generated "(expression):"
            // name marks the table as an Informix procedure.
            String test = EXPRESSION_COLUMN_NAME + ':';
            for( int i = 0; i < table.getColumnCount(); i++ )
            {
                String name = table.getColumnName( i );
                if( name.indexOf( test ) > -1 )
                {
                    result = true;
                    break;
                }
            }
        }
        if( result )
        {
            if( ReportHelper.isDebug() )
            {
                ReportHelper.debug( "[DB] is a Informix SP" );
            }
        }
        return result;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.SqlDialect#buildTableName(com.inet.report.TableSource, boolean)
     */
    @Override
    protected String buildTableName( TableSource source, boolean stripEnclosingTags )
    {
        Datasource ds = source.getSource();
        DatabaseTables reportDef = ds.getEngine().reportData.getCache();
        String name = source.getDatabaseIdentifier();
        String[] names = splitIdentifier( name );
        if( ReportHelper.isDebug() )
        {
            ReportHelper.debug( "[DB] getSourceNameWithChange catalog " + names[0] + " schema " + names[1] + " table "
                + names[2] );
        }
        // With a catalog or schema set on the data source, the name is rebuilt as
        // catalog:schema.table. The catalog replaces slot 0 only when the name already had a
        // prefix, while the schema always replaces the owner. Example: schema "s" and "own.tab"
        // give "s.tab".
        if( ds.isSchemaDefined() || ds.isCatalogDefined() )
        {
            // builds catalog:schema.table
            StringBuilder buffer = new StringBuilder();
            if( ds.isCatalogDefined() && names[0] != null )
            {
                names[0] = ds.getCatalog();
            }
            if( ds.isSchemaDefined() )
            {
                names[1] = ds.getSchema();
            }
            if( names[0] != null )
            {
                buffer.append( names[0] );
            }
            if( buffer.length() > 0 )
            {
                buffer.append( ':' );
            }
            if( names[1] != null )
            {
                buffer.append( names[1] );
            }
            if( buffer.length() > 0 )
            {
                buffer.append( '.' );
            }
            buffer.append( names[2] );
            name = buffer.toString();
        }
        else
        {
            // Without them the owner is dropped, so "own.tab" becomes "tab", except for owner
            // informix in any letter case, where the full identifier is kept.
            if( !"informix".equalsIgnoreCase( names[1] ) )
            {
                name = names[names.length - 1];
            }
        }
        if( ReportHelper.isDebug() )
        {
            ReportHelper.debug( "[DB] getSourceNameWithChange result: " + name );
        }
        // The final text is passed with the report's table cache to buildSourceName.
        return buildSourceName( reportDef, name, stripEnclosingTags );
    }
}
