package com.inet.report.cache;

import com.inet.report.ReportException2;
import com.inet.report.ReportExceptions;
import com.inet.report.ReportHelper;
import com.inet.report.error.ErrorCode;

import java.sql.Connection;
import java.util.Vector;

import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 *  This Cache holds a list of externally DataSource-opened connections.
 */
public class JndiConnectionCache extends DatabaseCache
{

    /** connection List*/
    private static final Vector<Connection> connections = new Vector<Connection>();

    static private InitialContext initialContext;

    /**
     * Constructor only callable by package
     */
    JndiConnectionCache()
    {
    }

    public static boolean canAddConnection() throws ReportException2
    {
        // Counts only the connections held now, so each one handed out by openConnection frees a
        // slot.
        return connections.size() < 3; // add up to three this way
    }

    /**
     * Adds a connection to this cache and initializes the cache database.
     * @param conn the connection to add
     * @throws ReportException2 if the external database cache is not enabled
     */
    public static void addConnection( Connection conn ) throws ReportException2
    {
        checkExternalCacheEnabled();
        // The limit is not checked here; fillFromDataSource checks canAddConnection first. The
        // cast below requires the cache instance to be a JndiConnectionCache.
        connections.add( conn );
        ((JndiConnectionCache)ReportCache.getInstance()).initDatabase();

    }

    private static void checkExternalCacheEnabled() throws ReportException2 {
        // 3 is the external database cache type
        if (CacheSettings.getCacheType() != 3)
            throw ReportExceptions.create(ErrorCode.noExternalDBCache);
    }

    /**
     * Add all possible connections from a JNDI datasource into this cache.
     * @param datasourceName Name of the datasource (will be combined with java:comp/env/jdbc/)
     * @throws ReportException2
     */
    public static void fillFromDataSource( String datasourceName ) throws ReportException2
    {
        checkExternalCacheEnabled();

        // Declared outside the try so the NameNotFoundException handler can log it; e.g. "orders"
        // becomes "java:comp/env/jdbc/orders".
        String jndiName = null;
        if( canAddConnection() )
        {
            try
            {
                jndiName = "java:comp/env/jdbc/" + datasourceName;

                // Created once and reused by later calls.
                if( initialContext == null) {
                    initialContext = new InitialContext();
                }
                // NameNotFoundException is a subclass of NamingException, so its handler must stay
                // first.
                DataSource ds = (DataSource) initialContext.lookup( jndiName );
                if( ReportHelper.isInfoEnabled() )
                    ReportHelper.info( "[Cache] lookup of ds okay : " + ds );

                // Fills until three connections are held.
                while( canAddConnection() )
                {
                    addConnection( ds.getConnection() );
                }
            }
            catch (NameNotFoundException e)
            {
                if( ReportHelper.isWarning() )
                    ReportHelper.warn( "[Cache] datasource not found: >"+ jndiName +"<" );
            }
            catch (NamingException e)
            {
                if( ReportHelper.isWarning() )
                    ReportHelper.warn( "[Cache] JNDI problems: " + e.getMessage() );
            }
            catch (Exception e)
            {
                ReportHelper.printStackTrace( e );
            }
        }
    }

    /**
     * Test if the CacheDatabase is currently online. The database is always online.
     * @return <code>true</code> because the CacheDatabase is always online
     */
    @Override
    boolean isValid()
    {
        return true;
    }

    /**
     * @return a prepared java.sql.Connection
     * @throws ReportException2
     */
    @Override
    Connection openConnection() throws ReportException2
    {
        // Waits through up to ten one-second pauses, about ten seconds in all, for a connection to
        // come back before failing.
        for( int i=0; i<10; i++)
        {
            try
            {
                // Vector.remove throws ArrayIndexOutOfBoundsException when the list is empty; the
                // connection leaves the list, so only the caller holds it.
                return connections.remove(0);
            }
            catch( ArrayIndexOutOfBoundsException e)
            {
                try {
                    Thread.sleep( 1000 );
                } catch (InterruptedException e1) {
                    throw ReportExceptions.wrap(e1);
                }
            }
        }
        throw ReportExceptions.create(ErrorCode.noConnInCache, new Object[0]);
    }

}
