package com.inet.report.cache;

import com.inet.lib.collections.ObjectList;
import com.inet.report.ReportEngine;
import com.inet.report.ReportEngine3;
import com.inet.report.ReportException2;
import com.inet.report.ReportExceptions;
import com.inet.report.ReportHelper;
import com.inet.report.ReportPropertyConfigurer;
import com.inet.report.config.d.b.defaults.ConfigProperty;
import com.inet.report.error.ErrorCode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

/**
 * Cache implementation using hard disk for storing pages.
 */
class HDCache extends AbstractPageCache {

    /** 
     * The name of the index file for one report.
     */
    final static String indexFileName = "index.idx";

    /**
     * The name of the lock dummy file.
     */
    static final String lockFileName = "__sharedHDCacheLock__";

    /**
     * Name of the properties file in store.
     * It contains version information of the ReportEngine.
     */
    private static final String propertiesFileName = "cache.properties";
    
    /**
     * Used to synchronize with the store thread.
     */
    final static Object storeLock = new Object();
    
    /**
     * Amount of delete commands not executed yet.
     */
    static int pendingDeletes;

    /**
     * False if all access to the store is impossible due to exception in initialization.
     */
    private boolean valid = true;

    /**
     * Key for version value in properties file.
     */
    private static final String versionKey = "version";

    /**
     * Creates a new instance.
     */
    HDCache() {
        // A failed initialisation does not throw; it leaves valid false, which isValid reports.
        try {
            initialize();
        } catch( ReportException2 e ) {
            valid = false;
            ReportHelper.printStackTrace( e );
        }
    }

    /**
     * First creates the root directory if it does not exist.
     * 
     * Creates the store thread.
     */
    void initialize() throws ReportException2 {
        String rootPath;
        rootPath = CacheFiles.cacheDir.get();
        File root = new File(rootPath);

        // mkdirs may fail silently, so existence is checked again before giving up.
        if(!root.exists()) {
            root.mkdirs();

            if(!root.exists()) {
                throw ReportExceptions.create( ErrorCode.rootdir, new Object[] {rootPath} );
            }
        }

        // A version or subdirectory mode mismatch wipes the store here. This happens before any
        // index file is loaded, so old entries are never read.
        try {
            checkStoreVersion();
        } catch (Exception e) {
            throw ReportExceptions.wrap( e );
        }
        
        // initially save index Files
        CacheEntry[] entries = cleanExpired( true );
        // Lock flags persisted by a previous run are cleared on disk for every loaded entry.
        for (CacheEntry entry : entries) {
            setLocked(entry, false);
        }

        try {
            // The timeout thread runs only for a positive timeout and is started once. A failure
            // here is only logged, so the store thread below still starts.
            if ( CacheSettings.getTimeoutMillis() > 0 && writerThread==null ) {
                writerThread = new DiskCacheTimeoutThread( this );
                writerThread.start();
            }
        } catch (Exception e) {
            ReportHelper.printStackTrace( e );
        }
        
        // the store thread
        store = new DiskCacheWriter( this );
        store.start();
    }

    /**
     * {@inheritDoc}
     * <p>
     * Ensures that a every report only runs once in the engine.
     * If the report is already in the store its key is returned without starting an engine.
     */
    @Override
    public ReportCacheKey open( Properties prop, ReportPropertyConfigurer config, CacheReportFactory reportFactory, Object pageKey ) throws ReportException2 {
    
        ReportCacheKey key = open2( prop, config, reportFactory, pageKey );
        // The per-key semaphore object ensures that concurrent opens of one key see exists2 and
        // startEngine in turn. Only the first of them starts an engine.
        Object lockObj = ReportCacheKey.acquireSemaphore(key);
        try {
            synchronized (lockObj) {
                if (exists2(key)) {  
                    if (ReportHelper.isDebug()) {
                        ReportHelper.debug("[HDCache] GetKey: Found Key in store");
                    }
                }
                else {
                    if (ReportHelper.isDebug()) {
                        ReportHelper.debug("[HDCache] GetKey: Start Engine");
                    }
                    
                    startEngine( key, prop, config, reportFactory, pageKey );
                    if (ReportHelper.isDebug()) {
                        ReportHelper.debug("[HDCache] GetKey: Engine started");
                    }
                }
            }
        } finally {
            // The semaphore is released after leaving the synchronized block, whether startEngine
            // succeeded or threw.
            ReportCacheKey.releaseSemaphore(key);
        }
        return key;
    }

    /**
     * Marks a cache entry in an index file as locked, which means that a new start of
     * the report does not delete this cache.
     *
     * @param cacheEntry
     *            cache entry instance whose lock flag is written
     * @param isLocked
     *                   true if the entry is marked as locked.
     */
    @Override
    void setLocked(CacheEntry cacheEntry, boolean isLocked) {
        // The method search the requested entry and overwrite the lock flag
        
        try{
            // Lock order is the key's lock file, then the JVM monitor of the index. Other writers
            // of the index take them in the same order.
            lockEntry(cacheEntry.getKey());
            try {
            synchronized( CacheFiles.indexLock( cacheEntry.getKey() ) ) {
                RandomAccessFile indexFile=new RandomAccessFile(CacheFiles.getIndexFile(cacheEntry.getKey()),"rw");
                try {
                while(indexFile.getFilePointer()<indexFile.length()) {
                    int headerLength=indexFile.readInt();
                    int key=indexFile.readInt();
                    if(key!=cacheEntry.pageIndex) {
                        // headerLength counts the whole record including the two ints just read,
                        // so the rest of the record is headerLength-8 bytes long. After the id
                        // come the time long and then the locked flag.
                        indexFile.skipBytes(headerLength-8); // skip rest of header
                    } else {
                        indexFile.readLong(); // skip last reportTime
                        indexFile.writeBoolean( isLocked ); // overwrite locked flag
                        // The in-memory flag changes only when the record exists on disk.
                        cacheEntry.locked=isLocked;
                        return; // key found and flag set.
                    }

                }
                } finally {
                    indexFile.close();
                }
            }
            } finally {
                unlockEntry(cacheEntry.getKey());
            }
        } catch( Exception e ) {
            ReportHelper.printStackTrace( e );
        }
    
    }

    /**
     * lock for a cache entry. This lockEntry method has to be
     * call before any concurent access to this  cache entry occured.
     * The unlockEntry method has to be called when the concurent access is
     * finished.
     *
     * @param reportCacheKey
     *              key for the cache entry which had to be locked.
     */
    void lockEntry(final ReportCacheKey reportCacheKey) {
        try {
            lockKey( reportCacheKey, true );
        } catch( Exception e ) {
            ReportHelper.printStackTrace( e );
        }
    }

    /**
     * unlock for a cache entry.
     *
     * @param reportCacheKey
     *              key for the cache entry which had to be unlocked.
     */
    void unlockEntry(final ReportCacheKey reportCacheKey) {
        try {
            lockKey( reportCacheKey, false );
        } catch( Exception e ) {
            ReportHelper.printStackTrace( e );
        }
    }

    /**
     * Lock the cache file with a lock file.
     * @param reportFile
     *            file the file name which has to loked.
     */
    void lockFile(final String reportFile) {
        try {
            acquireFileLock( reportFile, true );
        } catch( Exception e ) {
            ReportHelper.printStackTrace( e );
        }
    }

    /**
     * Unlock the cache file.
     * @param reportFile
     *            file the file name which has to unlocked.
     */
    void unlockFile(final String reportFile) {
        try {
            acquireFileLock( reportFile, false );
        } catch( Exception e ) {
            ReportHelper.printStackTrace( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean exists2(ReportCacheKey key) {
        // Only the in-memory entries are consulted here; the disk store is not read.
        if (getEntry(key) != null) {
            return true;
        }
        
        return false;
    }

    /**
     * Check all index files and return the keys of all corresponding reports.
     * @return report keys of reports in cache.
     */
    @Override
    public ReportCacheKey[] getKeys() {
        // Keys already in memory come first, and keys found only on disk are appended without
        // duplicates.
        ObjectList keys = new ObjectList();
        Iterator<ReportCacheKey> iterator = keyIterator();
        while (iterator.hasNext()) {
            keys.addElement(iterator.next());
        }
        
        CacheEntry[] allEntries = loadEntries(null);

        for (int i = 0; i < allEntries.length; i++) {
            boolean contains = false;
            no:
            {
                CacheEntry inStoreCacheEntry = allEntries[i];
                ReportCacheKey inStoreKey = inStoreCacheEntry.getKey();
                for (int j = 0; j < keys.size(); j++) {
                    CacheEntry ce = getEntry((ReportCacheKey)keys.get(j));
                    if (keys.elementAt(j).equals(allEntries[i].getKey())) {
                        contains = true;
                        // A disk entry replaces the in-memory one for the same key when its access
                        // time is equal or newer. The labelled break leaves the inner search after
                        // the first match.
                        if (inStoreCacheEntry.getLastAccessTime() >= ce.getLastAccessTime())
                            putEntry(inStoreKey, inStoreCacheEntry);

                        break no;
                    }
                }
            }
            if (!contains) {
                keys.addElement(allEntries[i].getKey());
            }
        }

        ReportCacheKey[] valuesToPass = new ReportCacheKey[keys.size()];
        for (int i = 0; i < valuesToPass.length; i++){
            valuesToPass[i] = (ReportCacheKey)keys.elementAt(i);
        }

        return valuesToPass;
    }

    /**
     * Loads all cache entries from index files that corresponds to the given report. All
     * existing cache entries are reused.
     *
     * @param name
     *            name of the report we are interested in, or null for all reports
     * @return array of the matching cache entries saved on disk.
     */
    private CacheEntry[] loadEntries(final String name) {
        Vector indexFileNameList = listIndexFiles();

        ObjectList cacheEntries = new ObjectList();

        // load all entries from listed index files
        for(int i = 0; i < indexFileNameList.size(); i++) {
            try {
                String indexFileName = indexFileNameList.get(i).toString();
                String lockFile = new File(indexFileName).getParent() + '/' + HDCache.lockFileName;
                lockFile(lockFile);
                try {
                    // The lock file serialises across processes, and the interned path serialises
                    // threads of this JVM. Both are taken in that order everywhere an index is
                    // read or rewritten.
                    synchronized( CacheFiles.intern(indexFileName) ) {
                        RandomAccessFile indexFile;
        
                        indexFile = new RandomAccessFile(indexFileName, "r");
                        try {
                            while(indexFile.getFilePointer() < indexFile.length()){
                                IndexRecord indexRecord = CacheFiles.readIndexEntry(indexFile);

                                if(name==null || name.equalsIgnoreCase(indexRecord.reportName)) {
                                    ReportCacheKey key=new ReportCacheKey(indexRecord.reportName, indexRecord.reportPath, indexRecord.userName, indexRecord.reportTime);
                                    // An entry already known in memory is reused unchanged, and
                                    // the disk record is ignored for it.
                                    CacheEntry e = rawEntry(key);
                                    if(e==null) {
                                        e = new CacheEntry(key);
                                        e.pageIndex = indexRecord.id;
                                        // A lock flag counts only if the record was written after
                                        // this cache was created. Locks left from an earlier run
                                        // are therefore ignored.
                                        e.locked = indexRecord.locked && getCreatedTime() < (indexRecord.time);
                                        e.setState(indexRecord.state);
                                        e.totalPages = indexRecord.pageCount;
                                        // The record's pageLength field is stored as the entry's
                                        // fontCount, and its priority as loadedPages.
                                        e.fontCount = indexRecord.pageLength;
                                        e.ready = true;
                                        e.loadedPages = indexRecord.priority;
                                        e.setLastAccessTime(indexRecord.time);
                                        putEntry(key, e);
                                    }
                                    cacheEntries.addElement(e);
                                }
                            }
                        } catch( Throwable t ) {
                            indexFile.close();
                            deleteCorruptIndex( indexFileName );
                            ReportHelper.error( t );
                        } finally {
                            indexFile.close();
                        }
                    }
                } finally {
                    unlockFile(lockFile);
                }
            }
            catch (Throwable t) {
                if (ReportHelper.isDebug()) {
                    ReportHelper.debug("Error in HDCache.getIndexFileInformation()");
                }
                ReportHelper.printStackTrace(t);
            }
        }
        CacheEntry[] entryArray = new CacheEntry[cacheEntries.size()];
        for(int i = 0; i < entryArray.length; i++) {
            entryArray[i] = (CacheEntry)cacheEntries.elementAt(i);
        }

        return entryArray;
    }

    /** 
     * Delete a corrupt index file together with all files of its directory. 
     * @param indexFileName the filename 
     */
    private static void deleteCorruptIndex( String indexFileName ) {
        File indexFile = new File( indexFileName );
        boolean deleted = indexFile.delete();
        ReportHelper.error( "Corrupt index file "+indexFileName+" delete:"+deleted );
        File dir = indexFile.getParentFile();
        // Every plain file of the directory is deleted. A subdirectory inside it keeps dir.delete
        // from succeeding.
        File[] rest = indexFile.getParentFile().listFiles();
        for (File elem : rest) {
            elem.delete();
        }
        dir.delete();
    }

    /**
     * Delete report from store with the given report name. This removes the unlocked entries
     * of the report from all index files and their cache files.
     *
     * @param name
     *            name of report in store or thats queued for store.
     */
    @Override
    void deleteFromStore(String name ) {
        if (ReportHelper.isDebug()) {
            ReportHelper.debug("[HDCache]Enter deleteReportFromStore Report: " + name);
        }
        Vector indexFileList = listIndexFiles();
        for (int i = 0; i < indexFileList.size(); i++) {
            String ifn = indexFileList.get(i).toString();
            deleteReportFromIndex(ifn,name);
        }
    }

    /**
     * Delete a report from the index file.
     * @param indexFileName
     *            the file name that contains the index data.  
     *            An empty index file is deleted together with its directory.
     * @param name
     *            name of report in store or thats queued for store.
     */
    private void deleteReportFromIndex(String indexFileName, String name) {
        
        if (ReportHelper.isDebug()) {
            ReportHelper.debug("[HDCache]Enter deleteReportFromStore indexFile: " + indexFileName + "\n");
        }
        String dir = new File(indexFileName).getParent();
        String lockFile = dir + '/' +HDCache.lockFileName;
        lockFile(lockFile);
        try {
            synchronized( CacheFiles.intern(indexFileName) ) {
                RandomAccessFile index=null;
                try{
                    index=new RandomAccessFile(new File(indexFileName),"r");
                    // An empty index file is removed with its directory, and index is set to null
                    // so the loop below is skipped.
                    if(index.length()==0){
                        index.close();
                        index = null;
                        new File(indexFileName).delete();
                        new File(indexFileName).getParentFile().delete();
                    }

                    while(index!=null && index.getFilePointer()<index.length()){
                        IndexRecord indexRecord = CacheFiles.readIndexEntry(index);
                        // Locked records and other reports are kept. Report names compare
                        // case-insensitively.
                        if( indexRecord.locked || !name.equalsIgnoreCase(indexRecord.reportName) ) {
                            continue;
                        }
                        long offset=index.getFilePointer();
                        // offset is the end of the matched record, so offset-headerLength is its
                        // start. For records of 40 and 50 bytes with the second matching, offset
                        // is 90, oben holds 40 bytes and unten 0.
                        byte[] oben=new byte[(int)offset-indexRecord.headerLength];
                        byte[] unten=new byte[(int)(index.length()-offset)];
                        index.seek(0);
                        index.read(oben,0,oben.length);
                        index.skipBytes(indexRecord.headerLength); // skip rest of found entry
                        index.read(unten,0,unten.length);
                        index.close();
                        index=null;
                        File f=null;
                        
                        File file=new File(indexFileName);
                        if(!file.delete()) {
                            if(ReportHelper.isDebug()) {
                                ReportHelper.debug("[HDCache] deleting indexfile failed. ");
                            }
                        }

                        // rewrite the index file without the removed entry
                        boolean writeClean=oben!=null && oben.length>0 || unten!=null && unten.length>0;
                        if(writeClean) {
                            file=new File(indexFileName);
                            FileOutputStream out=new FileOutputStream(file);
                            out.write(oben);
                            out.write(unten);
                            out.flush();
                            out.close();
                        }
                            
                        File filedir=new File(dir);
                        String sublist[]=filedir.list();

                        for(int j=0;j<sublist.length;j++){
                            if(sublist[j].startsWith("cache"+indexRecord.id+"_")){
                                if(!new File(file.getParent()+"/"+sublist[j]).delete()){
                                    if(ReportHelper.isDebug()) {
                                        ReportHelper.debug("[HDCache] deleting failed: " +dir+"/"+sublist[j]+"\n File not yet written to srore.");
                                    }
                                }
                            }
                        }
                        // The directory itself is removed only once nothing at all is left in it.
                        if(filedir.list().length==0) {
                            if(filedir.delete()) {
                                if(ReportHelper.isDebug()) {
                                    ReportHelper.debug("[HDCache] delete directory: " +dir);
                                }
                            } else if(ReportHelper.isDebug()) {
                                ReportHelper.debug("[HDCache] delete directory failed: " +dir);
                            }
                        }
                        // The index file was rewritten, so the scan restarts from byte 0 of the
                        // new file and re-reads the records that were kept.
                        index=new RandomAccessFile(new File(indexFileName),"r");
                    }
                    if(index !=null){
                        index.close();
                    }
                }catch(Exception e){
                    if(ReportHelper.isDebug()) {
                        ReportHelper.debug("[HDCache]Error in HDCache.deleteReportFromStore() IndexFile exists : "+ new File(indexFileName).exists()+"  -  "+indexFileName);
                    }
                    ReportHelper.printStackTrace(e);
                }

            }
        } finally {
            unlockFile(lockFile);
        }

    }

    /**
     * Searches the index file of the key's cache directory for the record matching the key.
     * @param key the cache key
     * @return the matching index record or null if none exists or the index can not be read
     */
    IndexRecord findIndexRecord(ReportCacheKey key) {
        String indexFileName = CacheFiles.getCacheDirectory(key)+'/'+HDCache.indexFileName;
        String dir = CacheFiles.getCacheDirectory(key);
        String lockFile = dir + '/' +HDCache.lockFileName;
        RandomAccessFile indexFile = null;
        // Without an index file, null is returned without taking the lock file.
        if( !new File( indexFileName ).exists() ) {
            return null;
        }
        lockFile(lockFile);
        try {
            synchronized (CacheFiles.intern(indexFileName)) {
                indexFile = new RandomAccessFile(indexFileName, "r");
                while (indexFile.getFilePointer() < indexFile.length()) {
                    IndexRecord indexRecord = CacheFiles.readIndexEntry(indexFile);
                    // The first record matching name, user, path and report time is returned.
                    if (key.matches(indexRecord.reportName, indexRecord.userName, indexRecord.reportPath, indexRecord.reportTime)) {
                        indexFile.close();
                        return indexRecord;
                    }
                }
                indexFile.close();
                return null;
            }
        }
        catch (Throwable t) {
            if (ReportHelper.isDebug()) {
                ReportHelper.debug("[HDCache] Error in HDCache.getIndexFileInformation()");
            }
            ReportHelper.printStackTrace(t);
        } finally {
            unlockFile(lockFile);
        }
        return null;
    }

    /**
     * Removes the given cache entry from cache and store, including its index record and cache files.
     *
     * @param cacheEntry
     *            the entry that has to be deleted. Same state checks must be done before running this.
     * @param force
     *              true if the entry has to be removed in every case.
     */
    @Override
    void removeEntry(final CacheEntry cacheEntry, boolean force) {
        try {
            if (ReportHelper.isDebug()) {
                ReportHelper.debug("[HDCache] Enter deleteReport");
            }
            // Without force, this polls every 300 ms until the entry is unlocked. An interrupt
            // returns without removing anything.
            while (true) {
                if (force || !cacheEntry.locked)
                    break;
                try {
                    if (ReportHelper.isDebug()) {
                        ReportHelper.debug("[HDCache] wait for unlock in delete");
                    }
                    Thread.sleep(300);
                }
                catch (InterruptedException e) {
                    return;
                }
            }

            // When a job is still attached, it is retitled and this thread sleeps one second
            // before the files are touched. An interrupt during that sleep is ignored.
            if (!force) {
                ReportEngine3 job = cacheEntry.getJob();
                if (job!=null) {
                    job.setTitle( "HDCache.deleteReport" );
                    try {
                        Thread.sleep( 1000 );
                    } catch( InterruptedException e ) {
                        //we do nothing here
                    }
                }
            }

            ReportCacheKey key = cacheEntry.getKey();
            // The whole removal holds storeLock. It first waits until pendingDeletes reaches zero,
            // checking again at least every second. The lock order is storeLock, then the key's
            // lock file, then the index monitor.
            synchronized (storeLock) {
                while (pendingDeletes > 0) {
                    storeLock.wait(1000);
                }
            
                lockEntry(key);
                 
                try {
                    int pageIndex = cacheEntry.pageIndex;
                    synchronized( CacheFiles.indexLock( cacheEntry.getKey() ) ) {
                        // A forced removal leaves the in-memory entry in place, so cleanExpired
                        // drops it separately afterwards.
                        if( !force ) {
                            dropEntry( key );
                        }
                        File file = CacheFiles.getIndexFile(key);
                        if(file.exists()) {
                            RandomAccessFile indexFile = new RandomAccessFile(file, "rw");
                            String cacheDirName = CacheFiles.getCacheDirectory(key);
                            while(indexFile.getFilePointer() < indexFile.length()){
                                int position = (int)indexFile.getFilePointer();
                                int headerLength = indexFile.readInt();
                                int index = indexFile.readInt();

                                if (index == pageIndex) {
                                    indexFile.readLong(); // skip last time
                                    boolean isLocked = indexFile.readBoolean();
                                    // A record still marked locked on disk stops a non-forced
                                    // removal. The finally block still releases the lock file.
                                    if( !force && isLocked ) {
                                        indexFile.close();
                                        return;
                                    }
                                    // position is the start of the matched record. With position
                                    // 40, headerLength 50 and a 120 byte file, begin holds 40
                                    // bytes and end the last 30.
                                    byte[] begin = new byte[position];
                                    byte[] end = new byte[(int)indexFile.length()-position-headerLength];
                                    indexFile.seek(0);
                                    indexFile.read( begin, 0, begin.length );
                                    indexFile.skipBytes( headerLength ); // skip found entry
                                    indexFile.read( end, 0, end.length );
                                    indexFile.close();
                                    indexFile = null;
                                    if(!file.delete()) {
                                        if(ReportHelper.isDebug()) {
                                            ReportHelper.debug("[HDCache] deleting index file failed.");
                                        }
                                    }
                                    if(ReportHelper.isDebug()) {
                                        ReportHelper.debug("[HDCache] delete IndexFile" );
                                    }
                                    boolean writeClean=begin!=null && begin.length>0 || end!=null && end.length>0;
                                    if(writeClean) {
                                        FileOutputStream j=new FileOutputStream(file);
                                        j.write(begin);
                                        j.write(end);
                                        j.flush();
                                        j.close();
                                    }
                                    
                                    File dir=new File(cacheDirName);
                                    String sublist[]=dir.list();
                                    // Cache files of an entry are named "cache"+id+"_...", so the
                                    // prefix needs the underscore to keep id 1 from matching id
                                    // 12.
                                    String filepart = "cache"+index+"_";
                                    
                                    for(int j=0;j<sublist.length;j++){
                                        if( sublist[j].startsWith( filepart )){            
                                            if(!new File(cacheDirName+"/"+sublist[j]).delete()){
                                                if(ReportHelper.isDebug()) {
                                                    ReportHelper.debug("[HDCache] delete failed: " +cacheDirName+"/"+sublist[j]+"\n File maybee not written in store.");
                                                }
                                            } else 
                                            if(ReportHelper.isDebug()) {
                                                ReportHelper.debug("[HDCache] deleted: "+cacheDirName+"/"+sublist[j]);
                                            }
                                        }
                                    }
                                    dir=new File(cacheDirName);
                                    if(dir.list().length==0) {
                                        if(dir.delete()) {
                                            if(ReportHelper.isDebug()) {
                                                ReportHelper.debug("[HDCache] delete directory "+cacheDirName);
                                            }
                                        } else if(ReportHelper.isDebug()) {
                                            ReportHelper.debug("[HDCache] delete directory failed "+cacheDirName);
                                        }
                                    }
        
                                    break;
                                }
                                indexFile.skipBytes(headerLength-8); // skip rest of header
                            }
                            // indexFile is set to null only when a record matched, so a remaining
                            // handle means the scan reached the end without finding pageIndex.
                            if(indexFile !=null){
                                indexFile.close();
                                if(ReportHelper.isDebug()) {
                                    ReportHelper.debug("[HDCache] deleteReport not find: "+key);
                                }
                            }
                        }
                    }
                    // cancel waiting read operations
                    PageWriter.writeBuffer.cancelPending(key);
            
                    // cancel write operation for the currently processed page
                    for (int i=0; i<PageWriter.writers.size(); i++) {
                        PageWriteBuffer.BufferedPage page = PageWriter.writers.get(i).getCurrentSlot();
                        if( page!=null && page.getEntry() == cacheEntry ) {
                            page.cancel();
                        }
                    }
                }
                finally {
                    unlockEntry(key);
                }
            }
        }
        catch (Exception e) {
            if(ReportHelper.isDebug()) {
                ReportHelper.debug("[HDCache] Error in HDCache.deleteReport()");
            }
            ReportHelper.printStackTrace(e);
        }

    }

    /** 
     * Lock the cache dir with a cache lock file.
     * @param key - the cache key
     * @param lock - lock
     */
    private void lockKey(ReportCacheKey key, boolean lock) {
        String reportFile = CacheFiles.getCacheDirectory(key) + '/' +HDCache.lockFileName;
        acquireFileLock( reportFile, lock );
    }

    /**
     * Creates or removes a lock file, waiting until this is possible. Does nothing if the
     * hard disk cache is not enabled.
     * @param reportFile the path of the lock file
     * @param lock true to create the lock file, false to delete it
     */
    private static void acquireFileLock( final String reportFile, boolean lock ) {
        // With the disk cache disabled, no lock files are created or removed.
        if (!CacheSettings.isEnabled()) { 
            return;
        }
        if(lock){
            boolean interrupted = false;
            while(true){
                // The lock is held by whoever created the file, so an existing file is polled
                // every 100 ms.
                if (new File(reportFile).exists()) {
                    if (ReportHelper.isDebug()) {
                        ReportHelper.debug("[HDCache] " + reportFile + " exists");
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        // An interrupt does not end the wait. It is restored once the lock
                        // file is created.
                        if (ReportHelper.isDebug()) {
                            ReportHelper.debug("[HDCache] got an interrupt sharedLock");
                        }
                        interrupted = true;
                    }
                    continue;
                }
                try {
                    // createNewFile is atomic, so a false result means another thread or process
                    // created the lock first, and the loop waits again. An IOException retries at
                    // once, without sleeping.
                    if(new File(reportFile).createNewFile()) { 
                        if (interrupted) {
                            Thread.currentThread().interrupt();
                        }
                        return;
                    }
                } catch (IOException e) {
                    // try again
                }
             }

       }else{

           // Deletion is retried every 100 ms until it succeeds.
           while (!new File(reportFile).delete()) {
               if (ReportHelper.isDebug()) {
                   ReportHelper.debug("[HDCache] cannot delete Lockfile exists:" + new File(reportFile).exists());
               }
               try {
                   Thread.sleep(100);

               } catch (InterruptedException e) {
                   if (ReportHelper.isDebug()) {
                       ReportHelper.debug("[HDCache]got an interrupt sharedUnlock");
                   }
                   // When interrupted, the lock file is at least removed when the JVM exits.
                   new File(reportFile).deleteOnExit();
                   Thread.interrupted();
                   return;
               }
           }
       }

    }

    /**
     * Writes the new access time of a finished entry (for key) to its index file,
     * unless the entry has succeeded.
     *
     * @param key the cache key
     */
    @Override
    final void touch2(ReportCacheKey key) {
        CacheEntry entry = getEntry(key);
        // Only finished entries are written, and an entry that succeeded is skipped.
        if(entry!=null && entry.isFinished()) {
            if(entry.succeeded) {
                return;
            }
            writeReportTime(key, entry);
        }
    }

    private void writeReportTime(ReportCacheKey key, CacheEntry entry) {
        // The in-memory access time is updated first, then the same value is written to disk.
        long time = entry.touch();

        try {
            lockEntry(key);

            // now get index record to overwrite the time
            synchronized( CacheFiles.indexLock( key ) ) {
                File file = CacheFiles.getIndexFile(key);
                if( file.exists() ) {
                    RandomAccessFile indexFile = new RandomAccessFile( file, "rw" );
                    while(indexFile.getFilePointer() < indexFile.length()) {
                        int headerLength = indexFile.readInt();
                        int index = indexFile.readInt();
    
                        if(index == entry.pageIndex) {
                            // The time long sits right after headerLength and id, so it is
                            // overwritten in place. Only the first record with this id is changed.
                            indexFile.writeLong(time);
                            break;
                        }
                        indexFile.skipBytes(headerLength-8); // skip rest of header
                    }
                    indexFile.close();
                }
            }
        } catch( Exception e ) {
            if (ReportHelper.isDebug()) {
                ReportHelper.debug("[HDCache] Error in HDCache.setReportTime()");
            }
            ReportHelper.printStackTrace(e);
        } finally {
            unlockEntry(key);
        }
    
    }

    CacheEntry[] cleanExpired( boolean initial ) {
        CacheEntry[] entries = loadEntries(null);
        for (int i = 0; i < entries.length; i++) {
            CacheEntry entry = entries[i];
            
            boolean deleteCache = entry.isExpired( CacheSettings.getTimeoutMillis() );
            boolean hdCache = CacheSettings.isEnabled();
            
            // On start with the disk cache disabled, every unfinished entry is removed.
            if (!deleteCache && (initial && !hdCache && !entry.isFinished())) {
                deleteCache = true;
            }
            
            // On start, a finished entry is removed when its number of page files on disk does not
            // match.
            if (!deleteCache && initial && entry.isFinished()) {
                File dir = new File(CacheFiles.getCacheDirectory(entry.getKey()));
                deleteCache = !checkPageCount( entry.pageIndex, entry.totalPages+entry.fontCount, dir); 
            }
            
            if (deleteCache) {
                // in this case always remove
                if( entry.locked && !hdCache ) {
                    setLocked(entry, false);
                }
                removeEntry(entry, true);
                dropEntry( entry.getKey() );
            }
        }
        return entries;
    }

    /** 
     * This structure is a intermediate structure for some fields of a index record. 
     */
    static class IndexRecord {
        /**
         * Loading and deletion by name compare this case-insensitively.
         */
        String reportName;
        /**
         * Name of the report path.
         */        
        String reportPath;
        /**
         * Name of the user for a cache key.
         */        
        String userName;
        
        /**
         * Part of the cache key, together with name, path and user.
         */
        long reportTime;
        
        /**
         * Time in milliseconds stored with the record.
         */
        long time;
        /**
         * Id of the cache entry.
         */
        int id;

        /**
         * Header length for this index record.
         */        
        int headerLength;

        /**
         * Amount of pages for the report. 
         */
        int pageCount;
        
        /**
         * Loaded into the entry's fontCount.
         */
        int pageLength;

        /**
         * State of the entry in cache.
         */
        int state;
        
        /**
         * Priority of the entry in cache.
         */
        int priority;
        
        /**
         * True if the entry must not get deleted from disk store. 
         */
        boolean locked;
    }

    /**
     * Lists all index files in subdirectories of all root directories for cache.
     *
     * @return list of all index files
     */
    Vector listIndexFiles() {
        Vector indexFiles = new Vector();
        String rootPath = CacheFiles.cacheDir.get();
        int mode = CacheFiles.cacheMode.get().intValue();
        // Modes 0 and 1 look only one level below the root, at root/<child>/index.idx. Every other
        // mode searches the whole tree recursively.
        switch( mode ) {
                case 0:
                case 1:
                {
                    File root = new File(rootPath);
                    if (!root.exists()) return indexFiles;
                    for (int i = 0; i < root.list().length; i++) {
                        String newDirectory = rootPath.concat("/").concat(root.list()[i]).concat("/").concat(indexFileName);
                        if (new File(newDirectory).exists()) indexFiles.add(newDirectory);
                    }
                    break;
                }
                default:
                {
                    File root = new File(rootPath);
                    if (root.exists()) {
                        collectIndexFiles(indexFiles, root);
                    }
                    break;
                }
            
        }
        return indexFiles;
    }

    /**
     * Finds and collects all index files in all subdirectories of the given root directory.
     *
     * @param indexFiles
     *            result vector to which the found index file names will be added
     * @param root
     *            root directory in which the search has to be started
     */
    private static void collectIndexFiles(Vector indexFiles, File root) {
        // The given directory is checked itself before its subdirectories, so an index file
        // directly in the root is also found.
        if(new File(root.getAbsolutePath() + '/' + indexFileName).exists()) {
            indexFiles.add(root.getAbsolutePath() + '/' + indexFileName);
        }
        String[] subdirectories = root.list();
        for(int i = 0; i < subdirectories.length; i++) {
            File subdirectory = new File(root.getAbsolutePath() + '/' + subdirectories[i]);
            if (subdirectory.isDirectory()) collectIndexFiles(indexFiles, subdirectory);
        }
    }

    private boolean checkPageCount(int entryId, int pagecount, File rootDirectory) {
        int pages = 0;
        // Only the files of this entry are counted: the underscore keeps id 1 from matching id 12.
        String prefix = "cache"+entryId+"_";
        String[] list = rootDirectory.list();
        if (list!=null) {
            for (int i=0; i < list.length; i++) {
                if (list[i].startsWith(prefix)) 
                    pages++;
            }
        }
        
        // The directory must hold exactly one file more than pages plus fonts. For totalPages 5
        // and fontCount 2, 8 matching files are expected.
        if (pages==pagecount+1)
            return true;
        if (ReportHelper.isDebug())
            ReportHelper.debug("[HDCache_Info] Init: page count for id "+entryId+" should be "+pagecount+" but is "+pages+" with saved pages at "+rootDirectory.getAbsolutePath() + " is not correct. deleting cache entry");

        return false;
    }

    
    /**
     * Reads properties file and compares the saved version value with
     * the current version of ReportEngine. 
     * 
     * If the version or the saved subdirectory type is different the cache content of the store
     * directory will be deleted. Also a new properties file will be created.
     * 
     * Only files and folders with names like the cached files are deleted, all other files are kept.
     * 
     * @throws Exception if the properties file can not be read or written.
     */
    private void checkStoreVersion() throws Exception {
        String rootPath = CacheFiles.cacheDir.get();
        int mode = CacheFiles.cacheMode.get().intValue();
        
        File propFile = new File(rootPath+"/"+HDCache.propertiesFileName);
        // Without a properties file, existing content is kept and only a new file is written.
        if (!propFile.exists()) {
            writeStoreProperties(propFile);
            return;
        }
        Properties p = new Properties();
        FileInputStream in = new FileInputStream(propFile);
        p.load(in);
        in.close();
        String currentVersion = p.getProperty(versionKey);
        
        // compare the reading version value with the current version of ReportEngine. 
        if (currentVersion == null || !currentVersion.equalsIgnoreCase(ReportEngine.getVersion())) {
            if (ReportHelper.isDebug())
                ReportHelper.debug("[HDCache] reports in store were created with an other CC version then the current. start cleaning store ... ");
            cleanStoreDirectory( new File(rootPath), true);
            if (ReportHelper.isDebug())
                ReportHelper.debug("[HDCache] store cleaned. ");
            writeStoreProperties(propFile);
            return;
        }
        
        String storeType = p.getProperty(ConfigProperty.cacheHdSubDirectory.getKey());
        // The stored mode is compared as the decimal string of the current mode, and a missing
        // value counts as a mismatch.
        if (storeType==null || !storeType.equals(String.valueOf(mode))) {
            if (ReportHelper.isDebug())
                ReportHelper.debug("[HDCache] existing reports in store were created with an other subdirectory type then the current. start cleaning store ... ");
            cleanStoreDirectory( new File(rootPath), true);
            if (ReportHelper.isDebug())
                ReportHelper.debug("[HDCache] store cleaned. ");
            writeStoreProperties(propFile);
            return;
        }
    }

    /**
     * Generate the properties value and write the file.
     * 
     * @param propFile the properties file to write
     * @throws IOException if the file can not be written
     */
    private void writeStoreProperties(File propFile) throws IOException {
        propFile.getParentFile().mkdirs();
        propFile.createNewFile();
        FileOutputStream out = new FileOutputStream(propFile);
        Properties p = new Properties();
        p.put(versionKey, ReportEngine.getVersion());
        // The mode is saved so that a later start with a different subdirectory mode wipes the
        // store.
        p.put(ConfigProperty.cacheHdSubDirectory.getKey(), String.valueOf(CacheFiles.cacheMode.get()) );
        p.store(out, "dearUser if manipulating "+versionKey+" property all stored reports will be deleted");
        out.flush();
        out.close();
    }

    /**
     * Deletes the content of the store. 
     * All sub directories and files with names like the cache files are deleted.
     * All other files or folders are skipped.
     * 
     * @param dir the directory to clean
     * @param strict - If strict is true only sub directories with hexadecimal names are deleted
     */
    private void cleanStoreDirectory(File dir, boolean strict) {
        if (!dir.isDirectory()) {
            return;
        }
        File[] files = dir.listFiles();
        for (int i = 0; files!=null && i < files.length; i++) {
            File file = files[i];
            
            // cleaning contained directories
            if (file.isDirectory()) {
                try {
                    // At the top level, only directories whose names parse as hexadecimal are
                    // cleaned. Deeper levels are cleaned without this check.
                    if (strict)
                        Long.parseLong(file.getName(), 16);
                    cleanStoreDirectory( file, false );
                } catch (NumberFormatException e) {
                    if (ReportHelper.isDebug())
                        ReportHelper.debug("[HDCache] Cache directory include a foreign directory: " + file);
                    continue;
                }
            } else {
                String name = file.getName();
                // Only the properties, lock, index and cache*.dat files are deleted, and any other
                // file is kept. A directory that still holds such a file fails to delete, which is
                // only logged.
                if (name.equals( propertiesFileName ) 
                        || name.equals( HDCache.lockFileName ) 
                        || name.equals( HDCache.indexFileName ) 
                        || (name.startsWith( "cache" ) && name.endsWith( ".dat" ))) {
                } else {
                    if (ReportHelper.isDebug())
                        ReportHelper.debug("[HDCache] Cache directory include a foreign file: " + file);
                    continue;
                }
            }
            
            if(!file.delete()) {
                if(ReportHelper.isDebug()) {
                    ReportHelper.debug("[HDCache]VersionChecker delete " + dir + " failed");
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see com.inet.report.cache.AbstractPageCache#isValid()
     */
    @Override
    boolean isValid() {
        return valid;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void touch(ReportCacheKey key) {
        CacheEntry entry = getEntry( key );
        if(entry!=null) {
            // Unlike touch2, the time is written for any known entry, finished or not.
            writeReportTime(key, entry);
        }
    }

}
