package com.inet.report;

import com.inet.report.error.ErrorCode;

import java.io.PrintWriter;
import java.util.StringTokenizer;

/**
 * A field of a database table.
 */
public class DbField extends ReportField
{

    private static final long serialVersionUID = -3847558350543430351L;

    int fieldIndex;

    ReportField sourceField;

    /**
     * This stays null until setName resolves the alias, so getTable may return null.
     */
    TableSource table = null;

    /**
     * Readable label of the column, empty if none is set.
     */
    private String columnLabel = "";

    /**
     * Field name without the table alias.
     */
    String shortName;

    DbField( ReportEngine2 reportDef )
    {
        this.type = 14;
        this.reportDef = reportDef;
    }

    /**
     * @param newName
     *            SQL query name. This has the format: <code>{alias}.{fieldName}</code>
     * @throws ReportException2
     *             if the name can not be split into alias and field name
     * @see com.inet.report.ReportField#setName(java.lang.String)
     */
    @Override
    public void setName( String newName ) throws ReportException2
    {
        if( newName == null || newName.length() == 0 )
        {
            throw new IllegalArgumentException( "The name of a database field cannot be empty." );
        }
        String sPrefix;
        String sField;
        try
        {
            // Quotes and dots come back as tokens, so a quoted alias can itself contain dots.
            StringTokenizer stringtokenizer = new StringTokenizer( newName, "\".", true );
            sPrefix = stringtokenizer.nextToken();
            // read until ".
            if( sPrefix.equals( "\"" ) )
            {
                String token;
                do
                {
                    token = stringtokenizer.nextToken();
                    sPrefix += token;
                }
                while( !token.equals( "\"" ) );
                // token is now the closing "
            }
            // The token after the prefix is dropped without a check. A name without it runs out of
            // tokens and ends in the catch.
            stringtokenizer.nextToken(); // skip the point.
            sField = stringtokenizer.nextToken();
            // Later tokens, dots included, stay in the field name, so a.b.c gives the field b.c.
            while( stringtokenizer.hasMoreTokens() )
            {
                // append the remaining tokens
                String token = stringtokenizer.nextToken();
                sField += token;
            }
        }
        catch( Exception e )
        {
            throw ReportExceptions.create( ErrorCode.missingAliasOrTableName, newName );
        }

        // The table is replaced before the column check, so it stays changed even when the column
        // is unknown.
        table = reportDef.getCache().getTableSourceByAlias( sPrefix );
        int columnType = table.getColumnTypeByName( sField );
        // An unknown column leaves the name, short name and value type as they were and sends no
        // change notification.
        if( columnType == -1 )
        {
            // if field was not found, the information in this class are not relevant.
            return;
        }

        this.name = newName;
        this.shortName = sField;
        this.valueType = columnType;
        ReportDatabase.notifyFieldChanged( reportDef, this, 2 );
    }

    /**
     * Sets the new sql label for the field.
     *
     * @param label
     *            the new label.
     * @see #setName
     */
    public void setColumnLabel( String label )
    {
        // null is stored as the empty string, so hasColumnLabel never sees null.
        if( label == null )
        {
            label = "";
        }
        this.columnLabel = label;
        ReportDatabase.notifyFieldChanged( reportDef, this, 2 );
    }

    /**
     * Returns the column label, or the short name if no label is set.
     *
     * @return the column label or the short name
     * @see #setColumnLabel
     */
    public String getColumnLabel()
    {
        if( hasColumnLabel() )
        {
            return columnLabel;
        }
        return getShortName();
    }

    /**
     * Answers the question if this field has an column label defined.
     *
     * @return True if the columnLabel is not blank.
     */
    public boolean hasColumnLabel()
    {
        // A label of only whitespace counts as no label, and getColumnLabel then returns the short
        // name.
        return this.columnLabel.trim().length() > 0;
    }

    /**
     * Field Name without table name
     *
     * @return short name without table alias.
     */
    public String getShortName()
    {
        return shortName;
    }

    /**
     * {@inheritDoc} It has to change because the field could be in another table.
     */
    @Override
    public void rename( String name ) throws ReportException2
    {
        // When another database field already has the new name, this field takes its place. It
        // moves into that field's table, the other field is removed, and its parents are added to
        // this one.
        if( reportDef.getPageSetup().contains( name ) )
        {
            DbField dbField = reportDef.getReportOptions().findDatabaseField( name );
            reportDef.getPageSetup().remove( dbField );
            DbField newField = this;
            TableSource newTable = dbField.table;
            newField.getTable().removeColumnOnly( newField );
            newTable.attachColumn( newField );
            newTable.removeColumnOnly( dbField );
            SectionContainer[] sectionContainer = dbField.getParents();
            for( SectionContainer container : sectionContainer )
            {
                newField.addParent( container );
            }
        }
        // This keeps everything after the first dot, so "Orders.Total" gives "Total". A name
        // without a dot is kept whole.
        shortName = name.substring( name.indexOf( "." ) + 1 );
        super.rename( name );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    ReportField[] getChildren( int count )
    {
        return new DbField[count];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writeContent( PrintWriter out, int indent )
    {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    void applyAttribute( int aid, String value, ReportXmlReader reader )
    {
        switch( aid )
        {
            case 174:
                this.shortName = value;
                break;
            default:
                super.applyAttribute( aid, value, reader );
        }
    }

    /**
     * Whether the column is only used by summaries that are executable on the database.
     *
     * @return if the column is only used in such summaries
     */
    final boolean isCalculatedOnly()
    {
        // A column with no parents is not calculated-only. Otherwise every parent must be a
        // summary that is executable on the database.
        if( getParentCount() == 0 )
        {
            return false;
        }
        SectionContainer[] container = getParents();
        for( int i = 0; i < container.length; i++ )
        {
            if( !( container[i] instanceof SummaryField ) )
            {
                return false;
            }
            SummaryField summary = (SummaryField)container[i];
            if( !summary.isExecutableOnDb() )
            {
                return false;
            }
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isUsed()
    {
        // Columns needed only by such summaries count as unused.
        return super.isUsed() && !isCalculatedOnly();
    }

    /**
     * Return table containing this field.
     *
     * @return table reference or <code>null</code>
     */
    public TableSource getTable()
    {
        return table;
    }

    @Override
    Object getValue() throws ReportException2
    {
        SortedReportData dataCursor = reportDef.getDataCursor();
        SqlDialect dialect;
        // Without sort info the value is read through the dialect by its full name. When there is
        // no table, the dialect of connection 0 is used.
        if( dataCursor.getSortInfo() == null )
        {
            if( table != null )
            {
                dialect = table.getSource().getAwFactory();
            }
            else
            {
                dialect = reportDef.getCache().getConnection( 0 ).getAwFactory();
            }
            return dialect.getFieldValue( reportDef.getCache(), name );
        }
        int groupIndex = this.getGroupIndex();
        // A negative group index means none is assigned yet. It is fetched once from the data
        // cursor and then reused.
        if( groupIndex < 0 )
        {
            setGroupIndex( dataCursor.getDistinctColumnValue( this ) );
            groupIndex = getGroupIndex();
        }
        return dataCursor.getObject( groupIndex );
    }

}
