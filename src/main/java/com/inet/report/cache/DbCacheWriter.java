/*
 * Runs as a page writer that drains the shared write buffer and stores each cached unit in the
 * database: one head row per cache key in CCCACHE and one row per unit in CCDATA, keyed by the
 * entry's ID and the unit index. In run, a connection and its prepared statements are created on
 * demand; then each taken item gets an ID through assignId, is inserted or updated, and has its
 * head row refreshed. Index 0 (the group tree) finishes the entry once no other writer is still
 * busy with the same key. Each write is bracketed by the pendingDeletes counter under
 * DatabaseCache.deleteLock. readPage serves pages from the buffer, from the writers' in-flight
 * slots, then from the database, and createEntry rebuilds an entry from its head row.
 */
package com.inet.report.cache;

import com.inet.logging.LogId;
import com.inet.lib.layout2.IoUtils;
import com.inet.report.ReportEngine3;
import com.inet.report.ReportException2;
import com.inet.report.ReportHelper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.WeakHashMap;

/**
 * Menge Schreiberfaeden bewegen Pages preemptiv von MemoryCache in die Datenbank
 */
class DbCacheWriter extends PageWriter
{

    /**
     * Statement to query PageData
     */
    private PreparedStatement pageQueryStatement;

    /**
     * current active Entry
     */
    private CacheEntry currentEntry;

    /**
     * current active Pageindex
     */
    private int pageIndex;

    /**
     * current active log-state
     */
    private int state = -2;

    /**
     * curently active container where written date is taken
     */
    private byte[] data;

    /**
     * current DB-connection
     */
    Connection connection;

    /**
     * The item this writer is storing right now; getCurrentSlot exposes it, so readPage on any
     * writer can return its data before it reaches the database. It is reset to null after a
     * successful write.
     */
    private PageWriteBuffer.BufferedPage currentItem;

    /**
     * counts number of instances of DBCacheWriters that were created since class
     * init
     */
    private static int instanceCount;

    /**
     * lock objects per cache key
     */
    private static final WeakHashMap<ReportCacheKey, Object> lockMap = new WeakHashMap<ReportCacheKey, Object>();

    /**
     * synchronisationobects for assingid-method
     */
    private static final Object entryLock = new Object();

    /**
     * next ID for created CacheEntries
     */
    private static int lastId;

    /**
     * default value for old files where format
     * was not explizitly set or is "" or NULL
     */
    static final byte[] defaultFormat = {1};

    /**
     * Source of connections, head records, the LAST_ID property and the store creation time used
     * by createEntry.
     */
    final DatabaseCache store;

    DbCacheWriter( DatabaseCache store )
    {
        super();
        this.store = store;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    String getThreadName()
    {
        return "DB Writer";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run()
    {
        // Tags this writer's log context with a running number taken from the static instance
        // counter.
        LogId.begin( "DBWr", ++instanceCount );
        while( store == null )
        {
            try
            {
                Thread.sleep( 1 );
            }
            catch( InterruptedException e )
            {
                // ignore
            }
        }
        // Declared outside the outer loop so the catch block can close them, and the next pass can
        // prepare them again on a fresh connection.
        PreparedStatement insertHeadStmt = null;
        PreparedStatement updateHeadStmt = null;
        PreparedStatement selectStmt = null;
        PreparedStatement pageInsertStmt = null;
        PreparedStatement pageUpdateStmt = null;
        PreparedStatement pageExistStmt = null;
        ResultSet rs = null;
        // Outer loop: each pass connects if needed and then runs the inner take/write loop; any
        // Throwable drops the connection in the catch block, so the next pass reconnects and
        // prepares everything again.
        while( true )
        {

            try
            {
                if( connection == null )
                {
                    // create connection in 1st cycle and on demand after error
                    // occurred
                    connection = store.connect();
                    if( connection == null )
                    {
                        if( ReportHelper.isError() )
                        {
                            ReportHelper.error( "failed created Connection in DBWriter " ); //$NON-NLS-1$
                        }
                    }

                    // Takes the 11 head columns in the order that insertEntry binds them.
                    insertHeadStmt = connection
                                                                               .prepareStatement( "Insert into CCCACHE (HASHCODE,REPORT,ISFINISH,DATASIZE,VGEN,FORMAT,SCHEDULE,PARAMETER,ZEIT,ID,ISLOCKED) values (?,?,?,?,?,?,?,?,?,?,?)" ); //$NON-NLS-1$
                    updateHeadStmt = connection
                                                                               .prepareStatement( "update CCCACHE set ZEIT = ? , ISFINISH = ?, DATASIZE = ?, SCHEDULE=? where ID = ?" ); //$NON-NLS-1$
                    selectStmt = connection.prepareStatement( "SELECT ID FROM CCCACHE WHERE ID = ?" ); //$NON-NLS-1$
                    pageInsertStmt = connection.prepareStatement( "Insert into CCDATA (ID,PAGE,DATA) values (?,?,?)" ); //$NON-NLS-1$
                    pageUpdateStmt = connection.prepareStatement( "UPDATE CCDATA SET DATA = ? WHERE ID = ? AND PAGE = ? " ); //$NON-NLS-1$
                    // A field rather than a local because readPage uses the same statement and
                    // prepares it itself when the connection or statement is missing.
                    pageQueryStatement = connection.prepareStatement( "select DATA from CCDATA where ID = ? and PAGE = ?" ); //$NON-NLS-1$
                    pageExistStmt = connection.prepareStatement( "SELECT ID FROM CCDATA WHERE ID=? AND PAGE=?" );

                    // set QueryTimeouts in Sec
                    try
                    {
                        // Each timeout sits in its own try block, so a driver that rejects
                        // setQueryTimeout for one statement does not stop the others from getting
                        // theirs.
                        insertHeadStmt.setQueryTimeout( 5000 );
                    }
                    catch( SQLException e )
                    {
                        // ignore
                    }
                    try
                    {
                        updateHeadStmt.setQueryTimeout( 5000 );
                    }
                    catch( SQLException e )
                    {
                        // ignore
                    }
                    try
                    {
                        selectStmt.setQueryTimeout( 5000 );
                    }
                    catch( SQLException e )
                    {
                        // ignore
                    }
                    try
                    {
                        pageInsertStmt.setQueryTimeout( 5000 );
                    }
                    catch( SQLException e )
                    {
                        // ignore
                    }
                    try
                    {
                        pageUpdateStmt.setQueryTimeout( 5000 );
                    }
                    catch( SQLException e )
                    {
                        // ignore
                    }
                    try
                    {
                        pageExistStmt.setQueryTimeout( 5000 );
                    }
                    catch( SQLException e )
                    {
                        // ignore
                    }
                }
                // With auto-commit on, every insert, update and delete commits by itself; no
                // transaction spans a page row and its head row.
                connection.setAutoCommit( true );

                while( true )
                {
                    // currentEntry is cleared before blocking in take, so another writer's
                    // group-tree wait loop does not keep waiting on an idle writer that still
                    // shows an old entry.
                    CacheEntry lentry = currentEntry = null;
                    // readPage searches the buffer and then every writer's current slot while
                    // holding this same lock. Taking the item under the lock keeps a page visible
                    // in one of those two places while it changes hands.
                    synchronized( writeBuffer )
                    {
                        //  get next PageItem from writebuffer
                        //  await enqueue of not found
                        currentItem = writeBuffer.take();
                    }

                    // A null from take is the only normal way out of run.
                    if( currentItem == null )
                    { // no more items: end this instance of DBWriter
                        return;
                    }

                    // The item's values are copied into fields so that other writers (wait loop)
                    // and readers (getCurrentSlot) can see which entry and index this writer is
                    // busy with.
                    data = currentItem.getData();
                    state = currentItem.getState();
                    lentry = currentEntry = currentItem.getEntry();
                    pageIndex = currentItem.getIndex();
                    // Kept for comparing against the keys of other writers' entries when the group
                    // tree is written.
                    ReportCacheKey key = currentEntry.getKey();

                    // State -1 carries error data; for example, the report buffer enqueues its
                    // error bytes with index 1 and state -1. A null or empty payload is thrown,
                    // which ends in the outer catch and resets the connection.
                    if( state == -1 )
                    {            // Exception occurred write report to store
                                 // and try to get last error messsage
                        if( ReportHelper.isDebug() )
                        {
                            ReportHelper.debug( "[DBWriter] error message start" );
                        }
                        if( data == null )
                        {
                            throw new NullPointerException( "Exceptionhandling in DBWriter got no Exception-information\n" );
                        }
                        else if( data.length == 0 )
                        {
                            throw new Exception( "Exceptionhandling in DBWriter got no Exception-information\n" );
                        }
                    }
                    // Skipped before pendingDeletes is incremented, so the counter is never
                    // touched for such items.
                    if( state == -2 )
                    { // nothing to write for this item
                        continue;
                    }

                    // The increment happens before any database access, and the finally block
                    // always decrements and notifies. This keeps the counter balanced even when
                    // the write throws.
                    try
                    {
                        // register a pending write with the delete lock
                        synchronized( DatabaseCache.deleteLock )
                        {
                            DatabaseCache.pendingDeletes++;
                        }
                        //  Wenn die zu speichernde Unit vom typ Head oder Erweiterung oder noch keine ID vorhanden so weise ID zu
                        if( (pageIndex == -1) || (pageIndex == 1) || (lentry.pageIndex < 0) )
                        { //  assign id to currententry
                            assignId( lentry, insertHeadStmt );
                        }

                        // Nonzero indexes are pages (positive) and fonts (negative) and are
                        // upserted. Index 0 (the group tree) is handled afterwards and finishes
                        // the entry.
                        if( pageIndex != 0 )
                        { //  update  page
                            pageExistStmt.setInt( 1, lentry.pageIndex );
                            pageExistStmt.setInt( 2, pageIndex );

                            // An existing row for (ID, index) means the unit was stored before and
                            // is updated; otherwise it is inserted.
                            rs = pageExistStmt.executeQuery();

                            if( rs.next() )
                            { // old page exists
                              // update old page in DB
                                pageUpdateStmt.setBinaryStream( 1, new ByteArrayInputStream( data ), data.length );
                                pageUpdateStmt.setInt( 2, lentry.pageIndex );
                                pageUpdateStmt.setInt( 3, pageIndex );
                                try
                                {
                                    // A row count other than 1 is only logged; the item still
                                    // counts as written.
                                    int count = pageUpdateStmt.executeUpdate();
                                    if( count != 1 )
                                    {
                                        if( ReportHelper.isError() )
                                        {
                                            ReportHelper.error( "[DBWriter] update page write " + count + " rows." ); //$NON-NLS-1$ //$NON-NLS-2$
                                        }
                                    }
                                }
                                catch( SQLException ee )
                                {
                                    // When the update fails, the row is deleted and inserted again
                                    // with the same ID, index and data. The delete statement is
                                    // built by concatenating the two int values.
                                    if( ReportHelper.isDebug() )
                                    {
                                        ReportHelper.debug( ee );
                                    }
                                    Statement delStmt = connection.createStatement();
                                    delStmt.execute( "DELETE FROM CCDATA WHERE ID=" + lentry.pageIndex //$NON-NLS-1$
                                                             + " AND PAGE=" + pageIndex ); //$NON-NLS-1$
                                    delStmt.close();
                                    // save page again
                                    pageInsertStmt.setInt( 1, lentry.pageIndex );
                                    pageInsertStmt.setInt( 2, pageIndex );
                                    pageInsertStmt.setBinaryStream( 3, new ByteArrayInputStream( data ), data.length );
                                    pageInsertStmt.execute();
                                }
                                if( ReportHelper.isDebug() )
                                {
                                    ReportHelper.debug( "[DBWriter] save again page" + pageIndex + "  length" + data.length + "  id:" + lentry.pageIndex ); //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

                                }
                            }
                            else
                            {
                                // save page
                                pageInsertStmt.setInt( 1, lentry.pageIndex );
                                pageInsertStmt.setInt( 2, pageIndex );
                                pageInsertStmt.setBinaryStream( 3, new ByteArrayInputStream( data ), data.length );
                                pageInsertStmt.execute();
                                if( ReportHelper.isDebug() )
                                {
                                    ReportHelper.debug( "[DBWriter] save page" + pageIndex + "  length" + data.length + "  id:" + lentry.pageIndex ); //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

                                }
                            }
                            rs.close();
                            // The head row's time, state and DATASIZE are refreshed after every
                            // page or font unit, not only at the end.
                            updateEntry( currentEntry.getState(), updateHeadStmt );
                        }
                        // The group tree is always inserted without an existence check; a null
                        // payload at index 0 skips finishing the entry.
                        if( pageIndex == 0 && data != null )
                        {
                            pageInsertStmt.setInt( 1, lentry.pageIndex );
                            pageInsertStmt.setInt( 2, pageIndex );
                            pageInsertStmt.setBinaryStream( 3, new ByteArrayInputStream( data ), data.length );
                            pageInsertStmt.execute();
                            if( ReportHelper.isDebug() )
                            {
                                ReportHelper.debug( "[DBWriter] save page" + pageIndex + "  length" + data.length + "  id:" + lentry.pageIndex ); //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                            }

                            // For each other writer whose current entry has an equal key and a
                            // nonzero index, this writer sleeps in 10 ms steps and re-reads that
                            // writer's fields until it moves on. The final head update and ready
                            // flag therefore follow any page of this key that another writer was
                            // storing at that moment. An interrupt ends this writer; the finally
                            // block still releases the pending write.
                            for( int i = 0; i < writers.size(); i++ )
                            { // find another DBWriters writeing to the same
                              // CacheEntry and wait until they are done
                                DbCacheWriter writer2 = (DbCacheWriter)writers.get( i );
                                CacheEntry lentry2 = writer2.currentEntry;
                                int pageIndex2 = writer2.pageIndex;
                                while( writer2 != this && lentry2 != null && lentry2.getKey().equals( key ) && (pageIndex2 != 0) )
                                { // Only alow update Index Page jast once even in Parallel operation
                                    try
                                    {
                                        Thread.sleep( 10 );
                                    }
                                    catch( InterruptedException e )
                                    {
                                        return;
                                    }
                                    lentry2 = writer2.currentEntry;
                                    pageIndex2 = writer2.pageIndex;
                                }
                            }
                            updateEntry( currentEntry.getState(), updateHeadStmt );
                            // The entry is marked ready only after the final head update.
                            currentEntry.ready = true;
                            if( ReportHelper.isDebug() )
                            {
                                ReportHelper.debug( "[DBWriter] Finish written to store  id:" + lentry.pageIndex ); //$NON-NLS-1$

                            }
                        }
                        // Resetting the fields makes getCurrentSlot return null and keeps other
                        // writers' wait loops from matching this one.
                        state = -2;
                        currentEntry = lentry = null;
                        currentItem = null;
                    }
                    finally
                    {
                        // release the pending write and wake up waiting threads
                        synchronized( DatabaseCache.deleteLock )
                        {
                            DatabaseCache.pendingDeletes--;
                            DatabaseCache.deleteLock.notifyAll();
                        }
                    }
                }
            }
            catch( Throwable ex )
            {
                // On any failure the writer logs, closes the insert/update statements and the
                // connection, and sets the connection to null so the outer loop reconnects. The
                // item being written is not retried.
                try
                {
                    ReportHelper.printStackTrace( ex );
                }
                catch( Throwable e )
                {
                    // ignore
                }
                try
                {
                    insertHeadStmt.close();
                }
                catch( Throwable e )
                {
                    // ignore
                }
                try
                {
                    updateHeadStmt.close();
                }
                catch( Throwable e )
                {
                    // ignore
                }
                try
                {
                    pageInsertStmt.close();
                }
                catch( Throwable e )
                {
                    // ignore
                }
                try
                {
                    pageUpdateStmt.close();
                }
                catch( Throwable e )
                {
                    // ignore
                }
                try
                {
                    connection.close();
                }
                catch( Throwable e )
                {
                    // ignore
                }
                connection = null;
                try
                {
                    // Marks the entry ready even after a failed write. When no entry was current,
                    // the NullPointerException is swallowed.
                    currentEntry.ready = true;
                }
                catch( Throwable e )
                {
                    //ignore
                }
            }
        }
    }

    /**
     * speichert die ID inr lentry.pageIndex ab. Wenn die ID mit diesem
     * reportname noch nicht in lentry UnitHead steht, wird eine neue ID ermittelt
     * 
     * @param lentry
     *            the CacheEntry to assign id to
     * @param stmt
     *            insert statement to create ne id
     * @throws ReportException2
     *             may be SQLException
     * @throws SQLException
     *             if sql Exception occurres
     */
    void assignId( CacheEntry lentry, PreparedStatement stmt ) throws ReportException2, SQLException
    {
        // entryLock is static, so all writers look up and create IDs one at a time, and the shared
        // lastId cannot be handed out twice within this process.
        synchronized( entryLock )
        {
            // hole die Entry von store
            DatabaseCache.CacheRecord rentry = store.loadEntry( lentry.getKey() );
            if( rentry != null )
            { //Entry exists in database assign id
                lentry.pageIndex = rentry.id;
            }
            else
            { // assign new id
                // IDs are reserved in blocks of 100 through the LAST_ID property. The database is
                // read whenever lastId is a multiple of 100, including the initial 0. For example,
                // if LAST_ID is 250, lastId becomes 300, LAST_ID is set to 400, this entry gets
                // 300, and IDs 301 to 399 follow without touching the database.
                if( lastId % 100 == 0 )
                { // read id form db if lastId is 100, 200, 300 etc
                    Connection con = store.getConnection();
                    lastId = store.getIntProperty( con, "LAST_ID" );
                    // (250 + 99) / 100 * 100 = 300, and an exact 300 stays 300.
                    lastId = ( ( lastId + 99 ) / 100 ) * 100; // round up to next full hundred
                    store.setIntProperty( con, "LAST_ID", lastId + 100 );
                }
                // write new Unit Head
                lentry.pageIndex = lastId++;
                // The new ID goes straight into a head row, so later pages of this key find it
                // through loadEntry.
                insertEntry( stmt, lentry.getKey(), lentry.pageIndex );
            }
        }
    }

    /** 
     * write CacheRecord to DB 
     */
    private void insertEntry( PreparedStatement stmt, ReportCacheKey key, int id ) throws SQLException
    {
        // Reads state and lock flag from currentEntry rather than from a parameter, so it must
        // only run while currentEntry is the entry that owns key and id. Report name, format and
        // parameter are stored as the bytes returned by encodeUtf16.
        stmt.setInt( 1, key.hashCode() ); // HashCode
        stmt.setBytes( 2, encodeUtf16( key.getReportName() ) ); // Report
        stmt.setInt( 3, currentEntry.getState() ); // Finish
        stmt.setInt( 4, 0 ); // Datasize
        stmt.setInt( 5, (int)key.getGeneration() ); // Vgen
        // Format
        if( key.getFormat().length() > 255 )
        {
            if( ReportHelper.isWarning() )
            {
                ReportHelper.warn( "[DBCache] the export format contains more than 255 letters" );
            }
        }
        byte[] formatbytes = encodeUtf16( key.getFormat() );
        // An unset or empty format is stored as defaultFormat, matching how older rows without a
        // format are treated.
        if( formatbytes == null || formatbytes.length == 0 )
        {
            formatbytes = defaultFormat;
        }
        stmt.setBytes( 6, formatbytes );
        stmt.setInt( 7, 0 ); // Schedule
        stmt.setBytes( 8, encodeUtf16( key.getParameter() ) ); // Parameter
        stmt.setTimestamp( 9, new java.sql.Timestamp( System.currentTimeMillis() ) ); // Zeit
        stmt.setInt( 10, id ); // ID
        if( currentEntry.locked )
        {
            stmt.setInt( 11, 1 ); // locked
        }
        else
        {
            stmt.setInt( 11, 0 ); // not locked
        }
        int count = stmt.executeUpdate();
        if( count != 1 )
        {
            if( ReportHelper.isError() )
            {
                ReportHelper.error( "[DBWriter] saveReport write " + count + " rows." ); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
    }

    /** 
     * update CacheRecord in DB 
     */
    private void updateEntry( int state, PreparedStatement stmt ) throws SQLException
    {
        // DATASIZE is taken from currentEntry.loadedPages, SCHEDULE is reset to 0, and the row is
        // chosen by currentEntry.pageIndex, which is the entry's database ID.
        stmt.setTimestamp( 1, new java.sql.Timestamp( System.currentTimeMillis() ) ); // Zeit
        stmt.setInt( 2, state ); // Finish
        stmt.setInt( 3, currentEntry.loadedPages ); // Datasize
        stmt.setInt( 4, 0 ); // Schedule
        stmt.setInt( 5, currentEntry.pageIndex ); // ID
        int count = stmt.executeUpdate();
        if( count != 1 )
        {
            if( ReportHelper.isError() )
            {
                ReportHelper.error( "[DBWriter] updateReport write " + count + " rows." ); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] readPage( ReportCacheKey key, int pageIndex )
    {
        //  check for buffered pages in writebuffer
        synchronized( writeBuffer )
        {
            // Lookup order: pages still queued in the write buffer, then the unit any writer is
            // storing right now, then the database. The first two happen under the writeBuffer
            // lock that take also uses.
            byte[] data = writeBuffer.findBufferedPage( key, pageIndex );
            if( data != null )
            {
                return data;
            }

            // check the pages that are currently written
            for( int i = 0; i < writers.size(); i++ )
            {
                PageWriter w = writers.get( i );
                PageWriteBuffer.BufferedPage bp = w.getCurrentSlot();
                // A slot matches only on both the same unit index and an equal key.
                if( bp != null && bp.getIndex() == pageIndex && bp.getEntry().getKey().equals( key ) )
                {
                    return bp.getData();
                }
            }
        }
        //  prepare loading page
        byte[] pageData = null;
        ResultSet rs = null;
        try
        {
            // Uses this writer's connection field and may set it, so readPage can create the
            // connection before run does.
            if( connection == null || pageQueryStatement == null )
            {
                connection = store.connect();
                pageQueryStatement = connection.prepareStatement( "select DATA from CCDATA where ID = ? and PAGE = ?" ); //$NON-NLS-1$
                // set QueryTimeouts in Sec
                try
                {
                    pageQueryStatement.setQueryTimeout( 5000 );
                }
                catch( SQLException ex )
                {
                    // ignore
                }
            }
            CacheEntry entry = store.getEntry( key );
            // An entry with ID -1 has no head row yet, so nothing is read and null is returned.
            if( entry != null && entry.pageIndex != -1 )
            {
                // The shared statement is locked while its parameters are bound and the query
                // runs, so concurrent readers cannot mix their ID and page values.
                synchronized( pageQueryStatement )
                {
                    pageQueryStatement.setInt( 1, entry.pageIndex );
                    pageQueryStatement.setInt( 2, pageIndex );
                    rs = pageQueryStatement.executeQuery();
                    if( rs.next() )
                    {
                        InputStream is = rs.getBinaryStream( 1 );
                        try
                        {
                            pageData = IoUtils.readBytes( is );
                        }
                        finally
                        {
                            is.close(); // release the stream before the result set is closed
                        }
                        return pageData;
                    }
                }
            }
        }
        catch( Exception ex )
        {
            // Errors are only logged; the caller gets null as if the page did not exist.
            ReportHelper.printStackTrace( ex );
        }
        finally
        {
            try
            {
                // rs is still null when no query ran; the resulting exception is swallowed.
                rs.close();
            }
            catch( Throwable e )
            {
                // ignore
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    CacheEntry createEntry( ReportCacheKey key ) throws ReportException2
    {
        if( ReportHelper.isDebug() )
        {
            ReportHelper.debug( "[DBWriter] CacheEntry from store" );
        }
        // An entry already known to the writer base class wins over the stored head row.
        CacheEntry entry = findEntry( key );
        if( entry != null )
        {
            return entry;
        }
        DatabaseCache.CacheRecord data = store.loadEntry( key );
        if( data != null )
        {
            // Rebuilds the entry from its head row and marks it ready, since its units already
            // live in the database.
            CacheEntry ne = new CacheEntry( key );
            ne.pageIndex = data.id;
            ne.setState( data.state );
            ne.ready = true;
            // The lock flag survives only if the row was written after this store was created;
            // lock flags from earlier rows are dropped.
            ne.locked = data.locked && store.getCreatedTime() < data.time;
            if( ReportHelper.isDebug() )
            {
                ReportHelper.debug( "[DBWriter]restoreCacheEntry id:" + data.id + "  savesPages:" + data.pageCount );
            }
            ne.loadedPages = data.dataSize;
            ne.totalPages = data.pageCount;
            // The head record's negative page count becomes the font count, since fonts are stored
            // at negative indexes.
            ne.fontCount = data.negativePageCount;
            ne.setJob( (ReportEngine3)null );
            ne.setLastAccessTime( data.time );
            ne.setContent( new CacheContent( ne, false ) );
            return ne;
        }
        return null;
    }

    @Override
    protected void finalize()
    {
        // Closes the connection opened by run or readPage when the writer is collected; close
        // errors are ignored.
        if( connection != null )
        {
            try
            {
                connection.close();
            }
            catch( SQLException e )
            {
                // ignore
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    PageWriteBuffer.BufferedPage getCurrentSlot()
    {
        return currentItem;
    }

    /**
     * get the lock object for the given key, create it if none exists
     */
    private static Object getLock( ReportCacheKey key )
    {
        // Hands out one lock object per key, creating it on first request. The WeakHashMap lets an
        // entry disappear once its key is no longer strongly referenced elsewhere.
        synchronized( lockMap )
        {
            Object obj = lockMap.get( key );
            if( obj != null )
            {
                return obj;
            }
            Object newLock = new Object();
            lockMap.put( key, newLock );
            return newLock;

        }
    }
}
