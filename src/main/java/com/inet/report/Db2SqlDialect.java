/*
 * Adapts SQL generation and column metadata to DB2. String joins use the concat keyword, and
 * conversions map to DB2's char, int, double and date functions. Timestamps are assembled from
 * character parts. Substring, instr and decimal conversion always throw, so no SQL is produced for
 * them. Column labels come from the REMARKS of SYSCAT.COLUMNS for tables of type 1, and DAYOFMONTH
 * is renamed to DAY before the base class maps function names.
 */
package com.inet.report;

import com.inet.report.database.AbstractResultSet;
import com.inet.report.database.StatementHelper;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * SQL Dialect for DB2
 */
public class Db2SqlDialect extends SqlDialect
{

    private static final long serialVersionUID = 4963635231294598340L;

    /**
     * {@inheritDoc}
     */
    @Override
    public String getConcatOperator()
    {
        return " concat ";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String combineSql( Object f1, Object f2 )
    {
        // When either operand is a String, both are joined as text, so f1 "NAME" and f2 5 give
        // "NAME concat 5"; two non-string operands go to the base class.
        if( f1 instanceof String || f2 instanceof String )
        {
            return f1 + " concat " + f2;
        }
        return super.combineSql( f1, f2 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toChar( String f1 )
    {
        return "char(" + f1 + ")";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toInt( String f1 )
    {
        return "int( " + f1 + ")";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toDouble( String f1 )
    {
        return "double( " + f1 + ")";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String extractDate( String f1 ) throws ReportException2
    {
        return "date( " + f1 + " )";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String substringSql( String arg1, String arg2, String arg3 ) throws ReportException2
    {
        // Error code 150 marks the function as not executable on the database; instrFunction and
        // toDecimal below throw the same.
        throw new ReportException2( "Not Executable on Database.", 150 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String instrFunction( String str, String substr, String startindex ) throws ReportException2
    {
        throw new ReportException2( "Not Executable on Database.", 150 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toDecimal( String f1 ) throws ReportException2
    {
        throw new ReportException2( "Not Executable on Database.", 150 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String timestampFunction( String year, String month, String day, String hour, String min, String sec )
    {
        // Each part is converted with char and joined as year-month-day-hour.minute.second, so the
        // arguments y, m, d, h, mi, s become timestamp(char(y) concat '-' concat char(m) ...
        // concat '.' concat char(s)).
        return "timestamp(char(" + year + ") concat '-' concat char(" + month + ") concat '-' concat char(" + day
            + ") concat '-' concat char(" + hour + ") concat '.' concat char(" + min + ") concat '.' concat char("
            + sec + "))";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMaxIdentifierLength()
    {
        return 128;
    }

    /**
     * Loads the DB2 column comments as column labels.
     * 
     * @param table the TableSource
     */
    @Override
    protected void loadColumnLabels( TableSource table )
    {
        try
        {
            // Only sources of type 1 are looked up; every other type keeps its labels unchanged.
            if( table.getType() != 1 )
            {
                return;
            }
            Connection connection = table.getSource().getConnection();
            String tablename = table.getDatabaseIdentifier();
            String owner = "";
            if( tablename.indexOf( '.' ) != -1 )
            {
                owner = tablename.substring( 0, tablename.indexOf( '.' ) );
                // Only the part after the last dot is used in the query, so "OWNER.ORDERS" is
                // searched as "ORDERS".
                tablename = tablename.substring( tablename.lastIndexOf( '.' ) + 1, tablename.length() );
            }
            if( owner.length() == 0 )
            {
                // if a table name alone was used, use the user name as owner
                owner = table.getSource().getUsername();
            }
            Statement statement = connection.createStatement();
            // quotes in the table name are doubled to keep the literal intact
            String sqlQuery = "SELECT TABNAME,COLNAME,REMARKS FROM SYSCAT.COLUMNS WHERE TABNAME =  '"
                + tablename.replace( "'", "''" ) + "'";
            ResultSet rset = StatementHelper.executeQuery( statement, sqlQuery, null );
            AbstractResultSet ref = new AbstractResultSet( rset );
            if( ReportHelper.isDebug() )
            {
                ReportHelper.debug( "search column labels TABNAME\t\tCOLUMN_NAME\t\tCOMMENTS" );
            }
            while( ref.next() )
            {
                if( ReportHelper.isDebug() )
                {
                    ReportHelper.debug( ref.getString( 1 ) + "\t\t" + ref.getString( 2 ) + "\t\t" + ref.getString( 3 ) );
                }
                // Rows are matched to report columns by COLNAME alone; a row without a matching
                // column is skipped, and the REMARKS of a match becomes its label, where null
                // turns into an empty label.
                DbField dbField = table.findColumn( ref.getString( 2 ) );
                if( dbField != null )
                {
                    dbField.setColumnLabel( ref.getString( 3 ) );
                }
            }
        }
        catch( Exception e )
        {
            // Any failure leaves labels already set as they are and is only logged when debug
            // output is on.
            if( ReportHelper.isDebug() )
            {
                ReportHelper.debug( e );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String mapFunctionName( String name, ReportField parentField ) throws ReportException2
    {
        if( "DAYOFMONTH".equals( name ) )
        {
            // DB2 names the day-of-month function DAY, so the name is replaced before the base
            // mapping runs.
            name = "DAY";
        }
        return super.mapFunctionName( name, parentField );
    }

}
