package com.inet.cache2;

import com.inet.cache.CacheSource;
import com.inet.logging.Logger2;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ConcurrentModificationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stores the object in a database.
 */
class DatabaseStore<K,V> extends Storage<K,V> {

    private static final Logger2 LOG = MemoryWatcher.LOG;

    /**
     * Unique per store in this JVM and written as CACHE_ID, so all rows of one store can be
     * deleted together.
     */
    private final int storeId;

    private final CacheSource source;

    private final String tableName;

    /**
     * Each thread uses its own connection and prepared statements. They are created on first use
     * and kept until finalize.
     */
    private final ConcurrentHashMap<Thread,ConnectionStatements> statementsByThread = new ConcurrentHashMap<Thread,ConnectionStatements>();

    /**
     * Holds table name plus source key for each table already checked in this JVM, so init runs
     * once per pair.
     */
    private static final ConcurrentHashMap<String,String> initializedTables = new ConcurrentHashMap<String,String>();

    private static final AtomicInteger idCounter = new AtomicInteger();

    /**
     * Class contains all prepare statements for a connection source and the source itself.
     */
    class ConnectionStatements {
        private final Connection        connection;

        private final PreparedStatement insertStatement, selectStatement;

        /**
         * Opens a new connection from the source. The table name is joined into the SQL text, so
         * it must be a valid SQL identifier.
         */
        ConnectionStatements() throws SQLException {
            connection = source.getConnection();
            insertStatement = connection.prepareStatement(
                "INSERT INTO " + tableName + "( CACHE_ID, HOST_ID, DATA ) VALUES(?,?,?)", Statement.RETURN_GENERATED_KEYS );
            selectStatement = connection.prepareStatement( "SELECT DATA FROM " + tableName + " WHERE ID = ?" );
        }
    }

    DatabaseStore( CacheSource source, String tableName ) throws SQLException {
        storeId = idCounter.incrementAndGet();
        this.source = source;
        this.tableName = tableName;
        // Example: table DATACACHE and source key K give the entry DATACACHEK.
        String key = tableName + source.getKey();
        // check if a table with that name and this source is already initialized
        if( initializedTables.get( key ) == null ) {
            // If init throws, the key is not recorded, so the next store built for it checks
            // again.
            init();
            initializedTables.put( key, key );
        }
    }

    private void init() throws SQLException {
        Connection con = source.getConnection();
        Statement statement = con.createStatement();
        // make sure the database has a table for the data
        boolean exists;
        try {
            // Deletes rows left from an earlier run on this host. If the statement fails, the
            // table is taken as missing and created.
            statement.execute( "DELETE FROM " + tableName + " WHERE HOST_ID = " + DatabaseStoreFactory.hostHash );
            exists = true;
        } catch( SQLException ex ) {
            ex.printStackTrace();
            exists = false;
        }
        if( !exists ) {
            String dbidType;
            // check for databases that needs a indiv. column id type
            DatabaseMetaData meta = con.getMetaData();
            String databaseName = meta.getDatabaseProductName().toLowerCase();
            ResultSet typeInfo = meta.getTypeInfo();
            String binaryType = null;
            // Takes the last type the driver reports as LONGVARBINARY for the DATA column.
            while( typeInfo.next() ) {
                String name = typeInfo.getString("TYPE_NAME");
                int type = typeInfo.getInt("DATA_TYPE");
                System.err.println( type+" "+name );
                switch( type ) {
                    case Types.LONGVARBINARY:
                        binaryType = name;
                        break;
                    default:
                        break;
                }
            }
            typeInfo.close();
            if( binaryType == null ) {
              // Falls back to the standard SQL type name when the driver lists none.
              binaryType = "LONGVARBINARY";
            }
            // select specific types
            if( databaseName.contains( "access" ) ) {
                dbidType = "COUNTER PRIMARY KEY";
            } else if( databaseName.startsWith( "hsql" ) ) {
                dbidType = "INTEGER NOT NULL IDENTITY";
            } else {
                dbidType = "INTEGER NOT NULL IDENTITY PRIMARY KEY";
            }
            // A failure here fails the constructor. The index below is optional, and its failure
            // is only printed.
            statement.execute( "CREATE TABLE " + tableName + " (ID " + dbidType + ", CACHE_ID INTEGER NOT NULL, HOST_ID INTEGER NOT NULL, DATA "+binaryType+" NOT NULL)" );
            try {
                // The index serves the startup delete by HOST_ID.
                statement.execute("CREATE INDEX IDX_" + tableName + "_HOST_ID ON " + tableName + "(HOST_ID)");
            } catch( Exception ex ) {
                System.err.println( "Index was not created. This can be slow down the database cache." );
                ex.printStackTrace();
            }
        }
        statement.close();
        con.close();
    }

    /**
     * Store a reference to the value of this key. The value may be restored later with the key. The call of this
     * method may take some time as the value is stored.
     *
     * @param key identifies the value
     * @param value the value to store
     * @return a reference to the value, never null
     * @throws Exception if the value can't be store at this time
     */
    @Override
    public ValueRef<K,V> store( Object key, Object value ) throws Exception {

        ConnectionStatements statements = getStatements();
        PreparedStatement statement = statements.insertStatement; // insert value
        // CACHE_ID and HOST_ID tag the row so finalize and the next startup on this host can
        // delete it.
        statement.setInt( 1, storeId );
        statement.setInt( 2, DatabaseStoreFactory.hostHash );
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream( bout );
        // The key is written before the value so readValue can check that the row belongs to the
        // entry.
        out.writeObject( key );
        out.writeObject( value );
        out.flush();
        out.close();
        out = null;
        byte[] data = bout.toByteArray();
        int size = data.length;
        bout = null;
        statement.setBytes( 3, data );
        data = null;
        statement.executeUpdate();

        // Reads the ID the driver generated. The insert was prepared with RETURN_GENERATED_KEYS
        // for this.
        ResultSet dbids = statement.getGeneratedKeys(); // get result value
        dbids.next();
        int id = dbids.getInt( 1 );
        dbids.close();

        return new DbValueRef<K,V>( this, id, size );
    }

    /**
     * Reads the row back and sets the value on the entry. Any failure, or a row whose key differs,
     * ends in ConcurrentModificationException.
     */
    void readValue( CacheEntry<K,V> cacheEntry, int id ) throws ConcurrentModificationException {
        try {
            ConnectionStatements statements = getStatements();
            PreparedStatement statement = statements.selectStatement; // select stored value
            statement.setInt( 1, id );
            ResultSet results = statement.executeQuery();
            boolean matchingKey = false;
            while( results.next() ) {
                InputStream inputStream = results.getBinaryStream( 1 );
                ObjectInputStream in = new ObjectInputStream( new BufferedInputStream( inputStream ) );
                Object key = in.readObject();
                // Guards against the ID pointing to a row written for another entry.
                matchingKey = cacheEntry.getKey().equals( key );
                if( matchingKey ) {
                    @SuppressWarnings( "unchecked" )
                    V value = (V)in.readObject();
                    in.close();
                    // setValue also drops the value reference, so the entry is written again on
                    // its next eviction.
                    cacheEntry.setValue( value );
                    results.close();
                    return;
                }
                in.close();
            }
            results.close();
        } catch( Exception e ) {
            ConcurrentModificationException ex = new ConcurrentModificationException( e.toString() );
            ex.initCause( e );
            throw ex;
        }
        // Reached when no row has this ID or its key differs.
        throw new ConcurrentModificationException( String.valueOf( cacheEntry.getKey() ) );
    }

    /**
     * Close this storage to avoid unused files or files that not overwritten.<br>
     * This method is allowed to removes all the values from the stored. But it is also allowed not to do that.
     *
     * @throws IOException if values can't be stored or removed from the store
     */
    @Override
    void finish() throws IOException {
    }

    /**
     * The cache will be deleted and the device or memory that stored the values should be cleaned up.
     */
    @Override
    protected void finalize() {
        // Uses the first stored connection to delete this store's rows once, then closes every
        // connection.
        boolean first = true;
        DatabaseStore.ConnectionStatements[] statements = statementsByThread.values().toArray( new DatabaseStore.ConnectionStatements[statementsByThread.size()] );
        statementsByThread.clear();
        for( DatabaseStore.ConnectionStatements s : statements ) {
            try {
                if( first ) {
                    deleteRows( s );
                    first = false;
                }
                s.connection.close();
            } catch( SQLException ex ) {
                // ignore
            }
        }
        // No thread had connected, so a connection is opened just for the delete.
        if( first ) {
            try {
                ConnectionStatements statements2 = getStatements();

                deleteRows( statements2 );
                statements2.connection.close();
            } catch( SQLException ex ) {
                LOG.error( ex );
            }
        }
    }

    private void deleteRows( ConnectionStatements statements ) throws SQLException {
        Connection con = statements.connection;
        // Deletes by CACHE_ID, so other stores on the same table keep their rows.
        PreparedStatement statement = con.prepareStatement( "DELETE FROM " + tableName + " WHERE CACHE_ID=?" );
        statement.setInt( 1, storeId );
        statement.execute();
        statement.close();
    }

    private ConnectionStatements getStatements() throws SQLException {
        // create thread local storage
        Thread currentThread = Thread.currentThread();
        // Get then put needs no lock, because only the current thread ever uses its own key.
        ConnectionStatements statements = statementsByThread.get( currentThread );
        if( statements == null ) {
            statements = new ConnectionStatements();
            statementsByThread.put( currentThread, statements );
        }
        return statements;
    }
}
