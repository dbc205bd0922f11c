/*
 * Adapts SQL generation and metadata handling to MySQL. Catalog and schema support is switched
 * off, and the catalog part of split names is cleared. Strings are joined with the concat
 * function, while several conversions and the timestamp function always throw, so no SQL is
 * produced for them. Column labels are read from the comments returned by SHOW FULL COLUMNS,
 * procedure calls are built with JDBC escape syntax, names with '#' count as temporary, and given
 * column names are preferred for raw types 2 and 3.
 */
package com.inet.report;

import com.inet.report.database.AbstractResultSet;
import com.inet.report.database.StatementHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Dialect for MySql. Catalogs and schemas are not supported.
 */
public class MySqlDialect extends SqlDialect
{

    private static final long serialVersionUID = 318423061684538994L;

    /*
     * (non-Javadoc)
     * @see com.inet.report.SqlDialect#splitIdentifier(java.lang.String)
     */
    @Override
    protected String[] splitIdentifier( String fullname )
    {
        String[] result = super.splitIdentifier( fullname );
        // Owner and table from the base split stay; slot 0 is always null because catalogs are not
        // supported.
        result[0] = null;// no Catalog
        return result;
    }

    /**
     * {@inheritDoc}
     *
     * @return false
     */
    @Override
    public boolean supportsCatalogs()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean supportsSchemas()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMaxIdentifierLength()
    {
        return 200;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String combineSql( Object f1, Object f2 )
    {
        if( f1 instanceof String || f2 instanceof String )
        {
            // Either operand being a String gives a concat call, so "a" and 5 become "
            // concat(a,5)"; the leading space is part of the result.
            StringBuilder buffer = new StringBuilder( 20 );
            buffer.append( " concat(" ).append( f1 ).append( "," ).append( f2 ).append( ")" );
            return buffer.toString();
        }
        else
        {
            return super.combineSql( f1, f2 );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toChar( String f1 )
    {
        // Concat with a single argument returns the value as text.
        return "Concat(" + f1 + ")";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toInt( String f1 )
    {
        // Truncating to 0 decimals drops the fractional part, so Truncate( x,0) turns 3.7 into 3.
        return "Truncate( " + f1 + ",0)";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toDouble( String f1 ) throws ReportException2
    {
        // Error code -150 marks the function as not executable on the database; the methods below
        // that throw use the same code.
        throw new ReportException2( "Not Executable on Database.", -150 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String substringSql( String str, String ind, String len ) throws ReportException2
    {
        throw new ReportException2( "Not Executable on Database.", -150 );

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String instrFunction( String str, String ind, String pos ) throws ReportException2
    {
        throw new ReportException2( "Not Executable on Database.", -150 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toDecimal( String f1 ) throws ReportException2
    {
        throw new ReportException2( "Not Executable on Database.", -150 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String timestampFunction( String year, String month, String day, String hour, String minute, String second )
                    throws ReportException2
    {
        throw new ReportException2( "Not Executable on Database.", -150 );
    }

    /**
     * MySQL offers a similar mechanism to DB2.
     *
     * @param table the TableSource to load labels for
     */
    @Override
    protected void loadColumnLabels( TableSource table )
    {
        try
        {
            // Only sources of type 1 are read; others keep their labels.
            if( table.getType() != 1 )
            {
                return;
            }
            Connection connection = table.getSource().getConnection();
            String tablename = table.getDatabaseIdentifier();
            if( tablename.indexOf( '.' ) != -1 )
            {
                // Any owner or database before the last dot is dropped, so "shop.orders" is looked
                // up as orders.
                tablename = tablename.substring( tablename.lastIndexOf( '.' ) + 1, tablename.length() );
            }
            StringBuilder sqlQuery = new StringBuilder( 30 );
            // The bare table name is quoted with backticks before it enters the statement text.
            sqlQuery.append( "show full columns from " ).append( quoteIdentifier( tablename ) );
            Statement statement = connection.createStatement();
            try
            {
            ResultSet rset = StatementHelper.executeQuery( statement, sqlQuery.toString(), null );
            AbstractResultSet ref = new AbstractResultSet( rset );
            if( ReportHelper.isDebug() )
            {
                ReportHelper.debug( "search column labels COLUMN_NAME\t\tTABLE_NAME\t\tCOMMENTS" );
            }
            String colName, commentColName;
            // The result is read by column name: a result with a Field column uses Field and
            // Comment, otherwise COLUMN_NAME and COLUMN_COMMENT.
            if( ref.findColumn( "Field" ) != -1 )
            {
                colName = "Field";
                commentColName = "Comment";
            }
            else
            {
                colName = "COLUMN_NAME";
                commentColName = "COLUMN_COMMENT";
            }
            while( ref.next() )
            {
                if( ReportHelper.isDebug() )
                {
                    ReportHelper.debug( ref.getString( colName ) + "\t\t" + tablename + "\t\t"
                        + ref.getString( commentColName ) );
                }
                // Matching is by column name, and unmatched rows are skipped. An empty comment
                // clears the label, which then falls back to the short name.
                DbField dbField = table.findColumn( ref.getString( colName ) );
                if( dbField != null )
                {
                    dbField.setColumnLabel( ref.getString( commentColName ) );
                }
            }
            }
            finally
            {
                // closing the statement also closes its result set
                statement.close();
            }
        }
        catch( Exception e )
        {
            // Failures are swallowed and only logged in debug mode, leaving labels as they were.
            if( ReportHelper.isDebug() )
            {
                ReportHelper.debug( e );
            }
        }
    }

    /**
     * Encloses a table name in backticks. A name that is already enclosed is unwrapped first.
     *
     * @param name the table name
     * @return the quoted identifier
     */
    private static String quoteIdentifier( String name )
    {
        // An already quoted name such as `a``b` is first unwrapped to a`b, then every backtick is
        // doubled and the result enclosed again, giving `a``b`; a plain my`t becomes `my``t`.
        if( name.length() >= 2 && name.charAt( 0 ) == '`' && name.charAt( name.length() - 1 ) == '`' )
        {
            name = name.substring( 1, name.length() - 1 ).replace( "``", "`" );
        }
        return '`' + name.replace( "`", "``" ) + '`';
    }

    /**
     * Creates a Mysql version of a Stored Procedure call, which has only 1 place for the return value and the
     * parameter must always be in brackets
     *
     * @param table
     *            the table
     * @return prepared Statement
     * @throws SQLException
     *             SQL errors
     * @throws ReportException2
     *             Report exception
     */
    @Override
    protected PreparedStatement prepareProcedureCall( TableSource table ) throws SQLException, ReportException2
    {
        String name = buildTableName( table, false );
        String sql = null;
        SqlDialect.ParameterSet procedure = table.getTableDef();
        // A return value adds a leading ?= slot, and one ? follows per parameter. So two
        // parameters with a return give {?=call name(?,?)}, and none without a return give {call
        // name()}.
        if( procedure.hasReturnValue() )
        {
            sql = "{?=call " + name + '(';
        }
        else
        {
            sql = "{call " + name + '(';
        }
        int iMax = procedure.getParameterCount();
        for( int i = 0; i < iMax; i++ )
        {
            if( i == 0 )
            {
                sql = sql + '?';
            }
            else
            {
                sql = sql + ",?";
            }
        }
        sql = sql + ")}";
        if( ReportHelper.isInfo() )
        {
            ReportHelper.info( sql );
        }
        // The escape text goes to the connection's prepareCall, so the returned statement is
        // callable.
        return table.getSource().getConnection().prepareCall( sql );
    }

    /**
     * Names that contain a '#' are temporary names.
     */
    @Override
    protected boolean isTemporaryName( String schema )
    {
        // A '#' anywhere in the name marks it temporary; otherwise the base class decides.
        if( schema.indexOf( '#' ) > -1 )
        {
            // is it a temporary name
            return true;
        }
        return super.isTemporaryName( schema );
    }

    /**
     * Uses the given column name for tables of raw type 2 or 3 if at least 5 columns are present.
     */
    @Override
    protected String resolveColumnName( String defaultColumnName, String nextName, int columncount,
                                        TableSource table, int iColumn )
    {
        // The given name wins only for raw types 2 or 3, a count of at least 5 and a non-blank
        // name; for example a count of 4 falls through to the base class.
        if( ( table.getRawType() == 2 || table.getRawType() == 3 )
            && columncount >= 5 && nextName != null && nextName.trim().length() > 0 )
        {
            return nextName;
        }
        return super.resolveColumnName( defaultColumnName, nextName, columncount, table, iColumn );
    }

}
