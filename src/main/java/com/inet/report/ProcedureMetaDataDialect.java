/*
 * Lists stored procedures and their columns straight from the JDBC DatabaseMetaData of the data
 * source's connection. It falls back to empty results built by ResultSetFactory when there is no
 * source, no connection or a closed one.
 */
package com.inet.report;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads procedures and their columns directly from the JDBC metadata.
 */
public class ProcedureMetaDataDialect extends SqlDialect
{

    /**
     * {@inheritDoc}
     */
    @Override
    public ResultSet getProcedures( Datasource source, String tableNamePattern ) throws SQLException,
                    ReportException2
    {
        Connection connection = source == null ? null : source.getConnection();
        ResultSet rs;
        if( connection == null || connection.isClosed() )
        {
            // No open connection gives an empty procedure list built for the pattern.
            rs = ResultSetFactory.createProcedures( new String[0], tableNamePattern );
        }
        else
        {
            DatabaseMetaData metaData = connection.getMetaData();
            // The pattern argument is passed in the catalog position with no schema filter, and
            // "%" matches every procedure name.
            rs = metaData.getProcedures( tableNamePattern, null, "%" );
        }
        return rs;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ResultSet getProcedureColumns( Datasource source, String tableNamePattern, String schemaPattern,
                                          String procedureNamePattern ) throws SQLException, ReportException2
    {
        Connection connection = source == null ? null : source.getConnection();
        ResultSet rs = null;
        if( connection == null || connection.isClosed() )
        {
            rs = ResultSetFactory.createResultSet( null, new String[0], new int[0], new int[0] );
        }
        else
        {
            DatabaseMetaData metaData = connection.getMetaData();
            // The first argument again serves as catalog, and "%" selects every column of each
            // matching procedure.
            rs = metaData.getProcedureColumns( tableNamePattern, schemaPattern, procedureNamePattern, "%" );
        }
        return rs;
    }
}
