package com.inet.report;

import com.inet.lib.collections.PairIndex;
import com.inet.report.database.StatementHelper;
import com.inet.report.export.ReportTag;
import com.inet.report.export.XmlElementException;
import com.inet.report.rows.RowReader;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * A DynamicPrompt is a special prompt that fetches its default values from the database. <br>
 * The query has to return at max 2 columns for a DynamicPrompt to be valid. If there are already 2 columns, they can be
 * in any given order, as long as one of them is called "value" and the other "description". <br>
 * If there is only 1 column, it will be used for values.
 * 
 */
public abstract class DynamicPrompt implements FieldProvider
{

    /**
     * The maximum length of a value in characters.
     */
    private static final int MAX_VALUE_LENGTH = 10000;

    /**
     * The max number of values that can be fetched from the database.
     */
    public static final int MAX_VALUE_COUNT = 1000;

    DynamicPrompt()
    {
    }

    /**
     * {@inheritDoc}<br>
     * <br>
     * It first checks if the backingDatasource is connected to the database and connect if necessary. Besides it is
     * checked if the backingDatasource is valid - if that is not the case, the backingDatasource is closed again at the
     * end. If the backingDatasource was valid however, the backingDatasource remains in state open.
     */
    @Override
    public TypedValue[] getFields()
    {
        Datasource backingDatasource = getDatasource();
        // Starts true so a failure in isConnectionValid never triggers a close in finally.
        boolean isConnectionValid = true;
        try
        {
            // The previous validity is read before getConnection, so finally closes only a
            // connection that this call opened.
            isConnectionValid = backingDatasource.isConnectionValid();
            final Connection connection = backingDatasource.getConnection();
            if (connection == null)
            {
                throw new IllegalStateException("Connection for datasource " + backingDatasource.getDataSourceName()
                    + " could not be established");
            }
            final String query = getQuery();
            if (ReportHelper.isDebug())
            {
                ReportHelper.logDebug("[DynamicPrompt] " + getClass().getName()
                    + " is fetching the default values with the query: ");
            }
            // loops through the results of the given query and generates a TypedValue for each row.
            final List<TypedValue> defaultValues = new ArrayList<>();
            int numberOfRecords = 0;

            // Only the statement and result set are closed here; the connection's lifetime is
            // decided in finally.
            try (final Statement statement = connection.createStatement(); final ResultSet resultSet = StatementHelper.executeQuery(statement, query, null))
            {

                final ResultSetMetaData metaData = resultSet.getMetaData();
                final int columnCount = metaData.getColumnCount();
                if (columnCount == 0 || columnCount > 2)
                {
                    throw new IllegalStateException("Query for default values returned either 0 columns or more than 2");
                }

                // the columns are to be found at these positions
                int valuesPosition = 1;
                int descriptionPosition = 2;
                if (columnCount == 2)
                {
                    final String firstColumnName = metaData.getColumnName(1);
                    final String secondColumnName = metaData.getColumnName(2);
                    // Columns are swapped only for exactly description then value,
                    // case-insensitively; any other names keep column 1 as the value.
                    if ("description".equalsIgnoreCase(firstColumnName) && "value".equalsIgnoreCase(secondColumnName))
                    {
                        // descriptions first and values second? -> we just "swap" the variables in our mind
                        valuesPosition = 2;
                        descriptionPosition = 1;
                    }
                    // else: either we already got correctly named columns, or they are useless, anyway.
                }
                int valuesType = metaData.getColumnType(valuesPosition);
                PairIndex<Object, String> index = new PairIndex<Object, String>();
                // Stays null for a single column, so every entry then has a null description.
                String description = null;
                // The limit counts distinct values, not rows; skipped duplicates still raise
                // numberOfRecords.
                while (resultSet.next() && defaultValues.size() < MAX_VALUE_COUNT)
                {
                    // loop through the results of the query, read one database row per loop pass
                    numberOfRecords++;
                    // get columns.
                    final Object value = RowReader.readColumn(valuesType, resultSet, valuesPosition, false, false);
                    // we do not accept any columns which are longer than MAX_VALUE_LENGTH
                    if (value != null && value.toString().length() > MAX_VALUE_LENGTH)
                    {
                        throw new IllegalStateException(
                                "Query for default values returned a value which was longer than " + MAX_VALUE_LENGTH
                                + " characters");
                    }
                    if (columnCount == 2)
                    {
                        description = resultSet.getString(descriptionPosition);
                        if (description != null && description.length() > MAX_VALUE_LENGTH)
                        {
                            throw new IllegalStateException(
                                    "Query for default values returned a description which was longer than "
                                        + MAX_VALUE_LENGTH + " characters");
                        }
                    }
                    // check if it is a duplicate
                    if (index.contains(value, description))
                    {
                        continue;
                    }

                    index.add(value, description);
                    defaultValues.add(new TypedValue(value, description));
                }
            }
            // The loop stops at exactly MAX_VALUE_COUNT, so reaching that many values logs
            // truncation even when no rows remained.
            if (defaultValues.size() >= MAX_VALUE_COUNT)
            {
                ReportHelper.error(
                        "truncating results because the number of default values exceeded " + MAX_VALUE_COUNT + '!');
            } else if (ReportHelper.isDebug())
            {
                ReportHelper.logDebug("number of records from query: " + numberOfRecords);
                ReportHelper.logDebug("got " + defaultValues.size() + " default values from this query.");
            }

            return defaultValues.toArray(new TypedValue[defaultValues.size()]);
        } catch (Throwable t)
        {
            // instead of failing on the whole report, no values are returned
            ReportHelper.printStackTrace(t);
        } finally
        {
            if (!isConnectionValid)
            {
                // close connection again - it was opened just for our request
                backingDatasource.closeConnection();
            }
        }
        // Reached after any failure, so the prompt gets no defaults instead of failing the report.
        return new TypedValue[0];
    }

    /**
     * The statement used to retrieve default values for this certain DynamicPrompt Has to return a ResultSet.
     * 
     * @return The generated statement
     */
    public abstract String getQuery();

    /**
     * Returns the datasource that is used by the DynamicPrompt.
     * 
     * @return the datasource used by the DynamicPrompt.
     */
    public abstract Datasource getDatasource();

    @Override
    public boolean isDomCapture()
    {
        return false;
    }

    @Override
    public void endElement(ReportTag reportTag, String name, Map<String, Object> parseTag) throws XmlElementException
    {
    }

    @Override
    public void handleText(String text, Map<String, Object> props)
    {

    }

    @Override
    public void handleNode(Node node, Map<String, Object> props) throws XmlElementException
    {

    }
}
