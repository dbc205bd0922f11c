/*
 * A SQL dialect that leaves identifiers unquoted and builds dotted qualified names from the
 * optional catalog and schema. It normalises procedure column kinds, both when reading procedure
 * columns and in the buffered column list, so that an unknown kind becomes a return value for
 * "RETURN_VALUE" and an input for anything else. It treats "message" as a special column name. It
 * also loads column labels from the remarks stored in the SYS.SYSCOLUMN and SYS.SYSTABLE system
 * tables.
 */
package com.inet.report;

import com.inet.report.database.AbstractResultSet;
import com.inet.report.database.StatementHelper;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * Dialect that reads column remarks from the system tables SYS.SYSCOLUMN and SYS.SYSTABLE.
 */
public class OracleMetadataSource extends SqlDialect
{
    private static final long serialVersionUID = 5415039309636663872L;

    /**
     * {@inheritDoc}
     */
    @Override
    protected String quoteName(DatabaseTables driverData, String name, boolean assumeSimple)
    {
        return name; // we do not have to quote identifiers.
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String buildQualifiedName(Connection conn, String catalog, String schema, String simple)
            throws SQLException
    {
        StringBuilder buf = new StringBuilder();
        // Each prefix is added only when the driver allows it in data manipulation, qualification
        // is switched on and the value is not empty; with catalog "db", schema "sch" and name "t"
        // both parts apply and the result is "db.sch.t".
        if (conn.getMetaData().supportsCatalogsInDataManipulation() && isCatalogQualified()
            && catalog != null && catalog.length() != 0)
        {
            buf.append(catalog);
            buf.append('.');
        }
        if (conn.getMetaData().supportsSchemasInDataManipulation() && isSchemaQualified()
            && schema != null && schema.length() != 0)
        {
            buf.append(schema);
            buf.append('.');
        }
        buf.append(simple);
        return buf.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean readProcedureColumns(ResultSet columns, ProcedureColumnList record) throws SQLException
    {
        // The record is cleared first, so it holds only the columns of this result.
        record.clear();
        boolean found = false;
        while (columns.next())
        {
            found = true;
            // Reads the name, kind, SQL type and size from the fourth, fifth, sixth and ninth
            // columns of the procedure column result.
            final String name = columns.getString(4);
            int kind = columns.getInt(5);
            final int sqltype = columns.getInt(6);
            final int size = columns.getInt(9);
            // An unknown kind is inferred from the name: "RETURN_VALUE" becomes a return column
            // and every other name becomes an input.
            if (kind == DatabaseMetaData.procedureColumnUnknown)
                kind = name.equals("RETURN_VALUE") ? DatabaseMetaData.procedureColumnReturn : DatabaseMetaData.procedureColumnIn;
            record.add(new ProcedureColumn(name, kind, sqltype, size, mapSqlType(sqltype)));
        }
        // False when the result had no rows, so callers can tell an empty procedure from one with
        // columns.
        return found;
    }

    @Override
    public int getMaxIdentifierLength()
    {
        return 200;
    }

    
    @Override
    protected ResultSet listTables(Datasource dsource, String catalog) throws SQLException, ReportException2
    {
        Connection conn = dsource.getConnection();
        DatabaseMetaData dbMeta = conn.getMetaData();
        // All tables of the catalog are listed for any schema and any type, using the "%" pattern.
        return dbMeta.getTables(catalog, null, "%", null);
    }
    /**
    * {@inheritDoc}
    */
    @Override
    protected ResultSet listColumns(Datasource dsource, String schemaPattern, String tableNamePattern, String columnNamePattern)
            throws SQLException, ReportException2
    {
        ResultSet result = super.listColumns(dsource, schemaPattern, tableNamePattern, columnNamePattern);
        if (result == null)
            return null;
        // Need column access and modification, therefore buffer!
        AbstractResultSet rowSet = new AbstractResultSet(result);
        List rows = rowSet.getRows();
        for (int idx = 0; idx < rows.size(); ++idx)
        {
            Object[] record = (Object[]) rows.get(idx);
            Object nullCol = record[4];
            // A missing value counts as 0, so rows with a null fifth column are rewritten as well.
            int nullable = nullCol == null ? 0 : Integer.parseInt(nullCol.toString());
            if (nullable == 0)
            {
                String colName = (String) record[3];
                if (colName != null && colName.equalsIgnoreCase("RETURN_VALUE"))
                    record[4] = DatabaseMetaData.procedureColumnReturn;
                else
                    record[4] = DatabaseMetaData.procedureColumnIn;
            }
        }
        return rowSet;
    }

    
    @Override
    protected boolean isSpecialColumn(String columnName)
    {
        if ("message".equals(columnName))    
            return true;
        return super.isSpecialColumn(columnName);
    }

    /**
     * Reads the column remarks of a table from the system tables and sets them as column labels.
     * @param tableSource to get other informations.
     */
    @Override
    protected void loadColumnRemarks(TableSource tableSource)
    {
        try
        {
            // Only table sources of type 1 are handled; every other type returns without loading
            // remarks.
            if (tableSource.getType() != 1)
                return;
            Connection conn = tableSource.getSource().getConnection();
            String tableName = tableSource.getDatabaseIdentifier();
            if (tableName.indexOf('.') != -1)
                tableName = tableName.substring(tableName.lastIndexOf('.') + 1, tableName.length());
            StringBuilder builder = new StringBuilder();
            builder.append("SELECT column_name,table_name, C.remarks ");
            builder.append("FROM SYS.SYSCOLUMN C,SYS.SYSTABLE T ");
            builder.append("WHERE C.table_id=t.table_id ");
            builder.append("AND NOT c.remarks is null ");
            // quotes in the table name are doubled to keep the literal intact
            builder.append("and table_name ='").append(tableName.replace("'", "''")).append("'");
            Statement statement = conn.createStatement();
            AbstractResultSet result;
            try
            {
                ResultSet rs = StatementHelper.executeQuery(statement, builder.toString(), null);
                // The rows are read into the buffered result before the finally block closes the
                // statement, so the loop below runs after the statement is closed.
                result = new AbstractResultSet(rs);
            }
            finally
            {
                statement.close();
            }
            if (ReportHelper.isDebug())
                ReportHelper.debug("search column labels COLUMN_NAME\t\tTABLE_NAME\t\tCOMMENTS");
            while (result.next())
            {
                if (ReportHelper.isDebug())
                    ReportHelper.debug(result.getString(1) + "\t\t" + result.getString(2) + "\t\t" + result.getString(3));
                // Remarks for columns that the table source does not know are ignored.
                DbField field = tableSource.findColumn(result.getString(1));
                if (field != null)
                {
                    field.setColumnLabel(result.getString(3));
                }
            }
        }
        catch (Exception e)
        {
            // Errors are only logged in debug mode, so a failed lookup leaves the labels as they
            // were.
            if (ReportHelper.isDebug())
                ReportHelper.debug(e);
        }
    }
}
