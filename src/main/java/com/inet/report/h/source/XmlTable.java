/*
 * Streams the rows of one table out of XML data through a JDBC result set. The startElement,
 * endElement and endDocument overrides collect the data. endElement finds the table element by
 * name and binds one SchemaNode per selected column. It then appends one Object array per closing
 * table element to rows, the same list the result set iterates. getResultSet buffers at least 100
 * rows, or the whole document, and converts their text before returning. Later rows are parsed on
 * demand as the result set advances.
 */
package com.inet.report.h.source;

import com.inet.report.ReportExceptions;
import com.inet.report.database.AbstractResultSet;
import com.inet.report.csv.ValueConverter;
import com.inet.report.error.ErrorCode;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Read a {@link XmlTable} from XML data and allow a {@link #getResultSet()} for it.
 */
class XmlTable extends XmlSchemaReader
{
    /**
     * The expected owner name. It is checked against the first element and cleared afterwards.
     */
    private String ownerName;

    /**
     * The table name we are interest in.
     */
    @Nonnull
    private final String name;

    /**
     * The element that reference this table. It contain all columns for this table.
     */
    private SchemaNode matchedElement;

    /**
     * The data holder
     */
    @Nonnull
    private final XmlRowResultSet resultSet;

    /**
     * The row storage of the result set.
     */
    private final List<Object[]> rows;

    /**
     * All columns
     */
    private final String[] columnNames;

    /**
     * Column fields for all columns.
     */
    @Nonnull
    private final SchemaNode[] columnFields;
    /**
     * The XML file is processed completely.
     */
    private boolean finished;

    /**
     * Create a new table.
     *
     * @param nameParts the qualified table name
     * @param cols the selected column names
     */
    XmlTable( @Nonnull String[] nameParts, @Nonnull String[] cols )
    {
        // nameParts[1] is compared with the first element started and nameParts[2] names the table
        // element; nameParts[0] is not used here.
        ownerName = nameParts[1];
        name = nameParts[2];
        // rows is the result set's own list, so rows added by endElement become visible to it
        // without copying.
        resultSet = new XmlRowResultSet( cols );
        rows = resultSet.getRows();
        columnNames = cols;
        columnFields = new SchemaNode[cols.length];
    }

    /**
     * Returns the JDBC result set.
     *
     * @return the ResultSet
     */
    @Nonnull
    ResultSet getResultSet() throws Exception
    {
        // read up to 100 rows before the result set is returned
        while( !finished )
        {
            // One parse step may add several rows, so the buffer can end above 100; the rest are
            // read later by XmlRowResultSet.next.
            if( rows.size() >= 100 )
            {
                break;
            }
            parse();
        }
        // Rows are added only after a match, so a missing table keeps the loop going until the
        // whole document has been read, and is reported only then.
        if( matchedElement == null )
        {
            throw ReportExceptions.create( ErrorCode.TableNotFound, name );
        }
        int nRows = rows.size();
        if( nRows > 0 )
        {
            // Only the buffered rows are converted. Columns whose node type is 11, which
            // SchemaParser assigns to xsd:string, keep their text, and null values stay null.
            for( int i = 0; i < columnFields.length; i++ )
            {
                SchemaNode field = columnFields[i];
                if( field.getType() != 11 )
                {
                    ValueConverter<?> converter = field.getConverter();
                    if( converter != null )
                    {
                        for( int row = 0; row < nRows; row++ )
                        {
                            Object[] r = rows.get( row );
                            // endElement stored the node values as read, so they are expected to
                            // be strings at this point.
                            String val = (String)r[i];
                            if( val != null )
                            {
                                r[i] = converter.convert( val );
                            }
                        }
                    }
                }
            }
        }
        return resultSet;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    boolean hasMore()
    {
        // Reports more data only while nothing is buffered and the document is unfinished.
        return rows.size() == 0 && !finished;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void startElement()
    {
        SchemaNode current = getCurrent();
        // The owner is checked once, against the first element started, ignoring case; after a
        // match ownerName is null and the check is skipped.
        if( ownerName != null )
        {
            if( ownerName.equalsIgnoreCase( current.getName() ) )
            {
                ownerName = null;
            }
            else
            {
                throw ReportExceptions.create( ErrorCode.TableNotFound, ownerName + "." + name );
            }
        }
        // Clearing at each table start keeps a column missing from one row from inheriting the
        // previous row's value.
        if( matchedElement == current )
        {
            // prepare for a new row
            for( int i = 0; i < columnFields.length; i++ )
            {
                SchemaNode columnField = columnFields[i];
                columnField.clearValue();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void endElement()
    {
        SchemaNode current = getCurrent();
        // The first closing element with the table's name and at least one child becomes the table
        // element, so a same-named leaf is passed over. Columns are looked up or created as its
        // children, so a selected column absent from the schema still gets a node.
        if( matchedElement == null )
        {
            // first schema match for this table
            if( current.getName().equals( name ) && current.getChildCount() > 0 )
            {
                matchedElement = current;
                for( int i = 0; i < columnFields.length; i++ )
                {
                    columnFields[i] = current.getOrCreateChild( columnNames[i] );
                }
            }
        }
        if( matchedElement != current )
        {
            // this is only a child of matched element in the XML, but no table element.
            return;
        }
        // Row is read complete
        // fetch the values for all columns.
        Object[] r = new Object[columnFields.length];
        // Values follow the order of the selected column names, so r[i] belongs to cols[i].
        for( int i = 0; i < columnFields.length; i++ )
        {
            SchemaNode columnField = columnFields[i];
            r[i] = columnField.getValue();
        }
        rows.add( r );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void endDocument()
    {
        // Once set, getResultSet stops parsing and XmlRowResultSet.next reads no more XML.
        finished = true;
    }

    /**
     * JDBC {@link ResultSet} implementation for {@link XmlTable}.
     *
     */
    private class XmlRowResultSet extends AbstractResultSet
    {
        /**
         * Create a new {@link XmlRowResultSet} instance.
         *
         * @param fields only supply for the column names.
         */
        XmlRowResultSet( String[] fields )
        {
            super( fields );
        }

        /**
         * {@inheritDoc}
         *
         * <br>
         * This parses further XML data first if the document is not finished.
         */
        @Override
        public boolean next() throws SQLException
        {
            // Parse failures are wrapped because ResultSet.next may throw only SQLException; the
            // advance itself is done by AbstractResultSet over the shared rows list.
            try
            {
                if( !finished )
                {
                    parse();
                }
            }
            catch( Exception e )
            {
                throw new SQLException( e );
            }
            return super.next();
        }
    }
}
