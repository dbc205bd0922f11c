package com.inet.report;

/**
 * Uses the column name given by the statement for tables of raw type 3.
 */
public class ColumnAliasDialect extends SqlDialect
{

    @Override
    protected String resolveColumnName( String result, String saveName, int rows, TableSource table,
                                        int iColumn )
    {
        // For raw type 3 a non-blank saveName wins. null or blank names fall back to the base
        // resolution.
        if( table.getRawType() == 3 && saveName != null && saveName.trim().length() > 0 )
        {
            return saveName;
        }
        return super.resolveColumnName( result, saveName, rows, table, iColumn );
    }
}
