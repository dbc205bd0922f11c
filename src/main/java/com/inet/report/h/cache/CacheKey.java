/*
 * Identifies cached table metadata by datasource name, connection URL, catalog, schema and table
 * name. The static factory fills all five fields and reads the URL from the live connection's
 * metadata. equals compares the fields pairwise, with null equal only to null. hashCode adds the
 * hashes of the non-null fields, so equal keys always hash alike.
 */
package com.inet.report.h.cache;

import com.inet.report.Datasource;
import com.inet.report.ReportHelper;

/**
 * Class used as key in caches.
 * 
 */
public class CacheKey
{
    private String connection = null;

    private String url = null;

    private String catalog = null;

    private String schema = null;

    private String table = null;

    /**
     * Create a new instance of a CacheKey.
     * 
     * @param db the datasource
     * @param catalog the name of the catalog or <code>null</code>
     * @param schema the name of the schema or <code>null</code>
     * @param tableName the name of the table or view
     * @return the instance
     */
    public static CacheKey of( Datasource db, String catalog, String schema, String tableName )
    {
        CacheKey result = new CacheKey();
        result.connection = db.getDataSourceName();
        result.catalog = catalog;
        result.schema = schema;
        result.table = tableName;

        try
        {
            // Read before the URL lookup so that a connection that was not valid beforehand is
            // closed again afterwards rather than left open by building a key.
            boolean isOpen = db.isConnectionValid();
            // add the url of the connection to the key.
            if( db.getConnection() != null )
            {
                result.url = db.getConnection().getMetaData().getURL();
            }
            if( !isOpen )
            {
                db.closeConnection();
            }
        }
        catch( Throwable th )
        {
            ReportHelper.warn( "[METADATACACHE] get connection URL failed." );
            ReportHelper.printStackTrace( th );
        }

        return result;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( !( obj instanceof CacheKey ) )
        {
            return false;
        }

        CacheKey other = (CacheKey)obj;
        if( equals( connection, other.connection ) && equals( url, other.url ) && equals( catalog, other.catalog )
            && equals( schema, other.schema ) && equals( table, other.table ) )
        {
            return true;
        }
        return false;
    }

    /**
     * Null-safe comparison: null matches only null, otherwise String.equals decides.
     */
    private static boolean equals( String s1, String s2 )
    {
        if( s1 == null )
        {
            return s2 == null;
        }
        return s1.equals( s2 );
    }

    @Override
    public int hashCode()
    {
        // A plain sum of field hashes ignores which field holds a value, so keys with swapped
        // catalog and schema share a hash but still differ in equals.
        int result = 0;
        if( catalog != null )
        {
            result += catalog.hashCode();
        }
        if( schema != null )
        {
            result += schema.hashCode();
        }
        if( table != null )
        {
            result += table.hashCode();
        }
        if( url != null )
        {
            result += url.hashCode();
        }
        if( connection != null )
        {
            result += connection.hashCode();
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        // Fields are tab-separated. Connection and table are always written, even when null, while
        // url, catalog and schema appear only when set.
        StringBuilder sb = new StringBuilder();
        sb.append( "connection=" );
        sb.append( connection );
        sb.append( '\t' );

        if( url != null )
        {
            sb.append( "url=" );
            sb.append( url );
            sb.append( '\t' );
        }

        if( catalog != null )
        {
            sb.append( "catalog=" );
            sb.append( catalog );
            sb.append( '\t' );
        }
        if( schema != null )
        {
            sb.append( "schema=" );
            sb.append( schema );
            sb.append( '\t' );
        }
        sb.append( "table=" );
        sb.append( table );

        return sb.toString();
    }
}
