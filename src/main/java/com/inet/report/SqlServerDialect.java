/*
 * Generates SQL for a server whose object names can end in ";1". Such tables are treated as
 * read-only, and only the part before the suffix is quoted. Names that begin with '[' are taken as
 * already quoted. Conversions use convert(), and dates and times are built from JDBC escape
 * functions. loadColumnLabels reads column descriptions from the syscolumns, sysobjects and
 * sysproperties system tables and sets them as column labels. Literals get an N prefix when
 * canUseQuote is false, and identifiers may be up to 128 characters long.
 */
package com.inet.report;

import com.inet.report.database.AbstractResultSet;
import com.inet.report.database.StatementHelper;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A SQL-Server {@link SqlDialect}.
 * It supports names with the suffix ";1".
 */
public class SqlServerDialect extends SqlDialect
{

    /**
     * Serial version.
     */
    private static final long serialVersionUID = 3970039286603832285L;

    /**
     * Creates a new instance of <code>SqlServerDialect</code>.
     */
    public SqlServerDialect()
    {
    }

    @Override
    protected boolean isReadOnly(TableSource table, SqlDialect.Context context, boolean write ) throws SQLException, ReportException2
    {
        // A table is read-only if the base class says so, or if its stripped name ends in ";1".
        return super.isReadOnly(table, context, write) || table.getTableNameStripped().endsWith( ";1" );
    }

    @Override
    protected String quoteColumnName(DatabaseTables tables, String s, boolean usePrefix )
    {
        // The ";1" suffix is removed, the rest is quoted, and the suffix is added again after the
        // quotes, so "col;1" becomes the quoted form of "col" followed by ;1.
        if( s.endsWith( ";1" ) )
        {
            return super.quoteColumnName( tables,
                               s.substring( 0,
                                            s.length() - 2 ),
                               usePrefix )
                    + ";1";
        }
        return super.quoteColumnName( tables, s, usePrefix );
    }

    @Override
    protected boolean needsQuotes( String col )
    {
        // Only the first character is checked: any name that starts with '[' is left without added
        // quotes.
        if( col.startsWith( "[" ) )
        {
            return false;
        }
        return super.needsQuotes( col );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMaxIdentifierLength()
    {
        // Identifiers may be up to 128 characters long.
        return 128;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toChar( String col ) throws ReportException2
    {
        // Converts to varchar without a length.
        return "convert(varchar," + col + ')';
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toInt( String col ) throws ReportException2
    {
        // Converts to int using the same convert form as toChar.
        return "convert(int," + col + ')';
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String extractTime( String col ) throws ReportException2
    {
        // Hour, minute and second are taken with JDBC escape functions and passed to this
        // dialect's buildTime.
        return buildTime( "{fn HOUR(" + col + ")}",
                             "{fn MINUTE(" + col + ")}",
                             "{fn SECOND(" + col + ")}" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String extractDate( String col ) throws ReportException2
    {
        // The day is taken with DAYOFMONTH, and the three parts are passed to buildDate.
        return buildDate( "{fn YEAR(" + col + ")}",
                             "{fn MONTH(" + col + ")}",
                             "{fn DAYOFMONTH(" + col + ")}" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadColumnLabels( TableSource dbTable )

    {
        try
        {
            // Only tables of type 1 are looked up; all other tables keep their labels unchanged.
            if( dbTable.getType() != 1 )
            {
                return;
            }
            Connection con = dbTable.getSource().getConnection();
            String table = dbTable.getDatabaseIdentifier();
            // Only the part after the last dot is kept, because sysobjects is matched by the bare
            // object name: "a.b.orders" becomes "orders".
            if( table.indexOf( '.' ) != -1 )
            {
                table = table.substring( table.lastIndexOf( '.' ) + 1,
                                         table.length() );
            }
            // Matches each column to its description property through the object id and the column
            // order (smallid), keeping only properties named 'MS_Description'. Single quotes in
            // the table name are doubled so the literal stays intact. Both the statement and the
            // result set are closed when the block ends.
            try( Statement st = con.createStatement();
                 ResultSet rs = StatementHelper.executeQuery( st, 
                                                    "select syscolumns.name ,sysobjects.name , sysproperties.value from syscolumns, sysobjects,sysproperties where syscolumns.id = sysobjects.id and sysobjects.id=sysproperties.id and syscolumns.colorder=sysproperties.smallid and sysproperties.name = 'MS_Description' and sysobjects.name = '"
                                                            + table.replace( "'", "''" ) + '\'', null ) )
            {
                AbstractResultSet reader = new AbstractResultSet( rs );
                if( ReportHelper.isDebug() )
                {
                    ReportHelper.debug( "search column labels COLUMN_NAME\t\tTABLE_NAME\t\tCOMMENTS" );
                }
                while( reader.next() )
                {
                    if( ReportHelper.isDebug() )
                    {
                        ReportHelper.debug( reader.getString( 1 ) + "\t\t" + reader.getString( 2 ) + "\t\t"
                                    + reader.getString( 3 ) );
                    }
                    // Rows whose column name does not match a column of the table are skipped.
                    DbField columnField = dbTable.findColumn( reader.getString( 1 ) );
                    if( columnField != null )
                    {
                        // The description from the third result column becomes the label.
                        columnField.setColumnLabel( reader.getString( 3 ) );
                    }
                }
            }
        }
        catch( Exception ex )
        {
            // Any failure, including a missing system table, is swallowed; labels stay as they
            // were, and the message appears only in debug mode.
            if( ReportHelper.isDebug() )
            {
                ReportHelper.debug( "unable to fetch column labels: " + ex );
            }
        }
    }

    /**
     * prefixes the string with 'N' if canUseQuote is false. {@inheritDoc}
     */
    @Override
    public String formatLiteral( String str,
                          boolean canUseQuote )
    {
        if( !canUseQuote )
        {
            // Whatever the base class returns gets an N placed in front of it, so a literal 'abc'
            // becomes N'abc'.
            return 'N' + super.formatLiteral( str,
                                   canUseQuote );
        }
        return super.formatLiteral( str,
                           canUseQuote );
    }

}
