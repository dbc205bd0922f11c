package com.inet.report;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * An API for a {@link SqlDialect} to read Table Names from a {@link DatabaseMetaData}.
 */
public class MetaDataDialect extends SqlDialect
{
    /**
     * Serial version.
     */
    private static final long serialVersionUID = 5937350639435778699L;

    /**
     * creates a {@link SqlDialect} with tunings to read MetaData.
     */
    public MetaDataDialect()
    {
        // Turns off catalog, schema and procedure support for this dialect.
        getSqlSyntax().setCatalogSupport(false,false);
        getSqlSyntax().setSchemaSupport(false,false);
        getSqlSyntax().setProcedureSupport(false,false,false);
    }

    /**
     * calls the {@link DatabaseMetaData} implementation to return the table list. {@inheritDoc}
     */
    @Override
    protected ResultSet getTables(Datasource d, String catalog ) throws SQLException, ReportException2
    {
        Connection connection = d.getConnection();
        DatabaseMetaData metaData = connection.getMetaData();
        // "%" matches every schema and table name. Null types means all table types.
        return metaData.getTables( catalog, "%", "%", null );
    }

}
