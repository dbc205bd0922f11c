/*
 * Serves a viewer report document from the shared report cache, identified by the properties in
 * reportProperties. Page, page-count, group-tree and isPageLimitExceeded requests each first call
 * prepareCacheKey, which reopens the cache entry with export_fmt forced to java, and then read
 * from the cache with that key. Exports take two steps: getExportChunkCount merges the export
 * properties, opens a key for them and sets the starting chunkIndex by format; repeated
 * getNextExportChunk calls then hand out chunks and advance chunkIndex. getFontData reads with
 * whatever key the last open stored, so another call must have set cacheKey first.
 */
package com.inet.report;

import com.inet.report.biff.HtmlViewer;
import com.inet.report.cache.CacheKeyNotFoundException;
import com.inet.report.cache.CacheReportFactory;
import com.inet.report.cache.PageOutOfRangeException;
import com.inet.report.cache.ReportCache;
import com.inet.report.cache.ReportCacheKey;
import com.inet.report.svg.SvgExport;
import com.inet.viewer.Log2;
import com.inet.viewer.ReportDocument;
import com.inet.viewer.ReportException;
import com.inet.viewer.search.text.DocumentSearch;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Report document whose pages and export chunks are served from the report cache.
 */
public class CachedReportSource
    implements ReportDocument
{

    /**
     * Taken from ReportCache.getInstance() in both constructors.
     */
    private final ReportCache cache;

    /**
     * Final and handed out by getProperties, so callers' changes affect every later key;
     * setReportLocation clears and refills it.
     */
    private final Properties reportProperties = new Properties();
    /**
     * Only setReportLocation assigns this, so it stays null after the Properties constructor.
     */
    private String url;

    private final ReportPropertyConfigurer resolver;

    private final Object context;

    /**
     * Replaced by getExportChunkCount; getNextExportChunk reads export_fmt and file from it.
     */
    private Properties exportProperties = new Properties();

    /**
     * Next chunk to hand out; getExportChunkCount sets it to 0 for svg, -1 for html formats and 1
     * otherwise.
     */
    private int chunkIndex = 1;

    /**
     * Overwritten by prepareCacheKey, getExportChunkCount and resetServerCacheTimeout; getFontData
     * uses the latest one.
     */
    private ReportCacheKey cacheKey;

    public CachedReportSource(String sReportLocation, ReportPropertyConfigurer resolver, Object context)
    {
        super();
        cache = ReportCache.getInstance();
        setReportLocation(sReportLocation);
        this.resolver = resolver;
        this.context = context;
    }

    public CachedReportSource(Properties props, ReportPropertyConfigurer resolver, Object context)
    {
        super();
        cache = ReportCache.getInstance();
        // Entries are copied in without normalizing, and url is left unset.
        reportProperties.putAll(props);
        this.resolver = resolver;
        this.context = context;
    }

    /**
     * When true, refreshPageData adds promptonrefresh=1, and the entry stays for later requests.
     */
    private boolean promptOnRefresh;

    private String title;

    @Override
    public void setReportTitle(String title)
    {
        this.title = title;
    }

    @Override
    public String getReportTitle()
    {
        return title;
    }

    @Override
    public void setReportLocation(String sReportLocation)
    {
        // Clearing first keeps keys from an earlier location out of the new set.
        reportProperties.clear();
        ReportEnvironment.parseQueryString(sReportLocation, reportProperties, false);
        try
        {
            ReportParameters.normalize(reportProperties);
        }
        catch (Throwable t)
        {
            // A normalizing failure is only logged, so the location is still stored with the
            // properties as parsed.
            ReportHelper.error("cannot decode props "+t);
        }
        url = sReportLocation;
    }

    @Override
    public String getReportLocation()
    {
        return url;
    }

    private void prepareCacheKey() throws ReportException
    {
        // Written into reportProperties itself, so the java format also persists into
        // getProperties and getCopy-independent state.
        reportProperties.put("export_fmt", "java");
        try
        {
            cacheKey = createCacheKey( reportProperties );
        }
        catch (ReportException2 ex)
        {
            Log2.printStackTrace(ex);
            // The ReportException2 is logged and rethrown wrapped as the viewer's ReportException.
            throw new ReportException("Problem while creating key... ", ex);
        }    
    }

    /**
     * Opens the report in the cache.
     * 
     * @param props the properties which identify the report
     * @return the cache key of the report.
     * @throws ReportException2 if some error happens
     */
    protected ReportCacheKey createCacheKey(Properties props ) throws ReportException2
    {
        // Protected hook; uses the factory from getCacheConfig, which subclasses can replace.
        return cache.open(props, resolver, getCacheConfig(), context);
    }

    @Override
    public byte[] getPageData( int page )
        throws ReportException
    {
        prepareCacheKey();
        try
        {
            return cache.getData( cacheKey, page, 600000);            
        }
        catch ( PageOutOfRangeException e )
        {
            // A page past the end yields null, not an error.
            return null;
        }
        catch (ReportException2 ex)
        {
            throw ReportException.wrap(ex);
        }
    }

    @Override
    public int getPageCount() throws ReportException 
    {
        prepareCacheKey();
        int ret=-1;
        try
        {
            ret = cache.getPageCount(cacheKey, 600000);
        }
        catch ( Exception e )
        {
            throw new ReportException("problem with getting page count", e);
        }
        return ret;
    }

	@Override
	public boolean isPageLimitExceeded()
	{
		prepareCacheKey();
		try
		{
			// Any failure is rethrown as ReportException; since this method declares no throws
			// clause, that type is unchecked.
			return cache.isCached(cacheKey);
		}
		catch ( Exception e )
		{
			throw new ReportException("problem with getting page count", e);
		}
	}
    
    @Override
    public byte[] getNextExportChunk() throws ReportException
    {

        try
        {
            // getExportChunkCount must run first: the initial exportProperties is empty, so type
            // would be null here.
            String type = exportProperties.getProperty("export_fmt");
            if(type.equals("svg"))
            {
                // Chunk 0 of an svg export is the viewer archive; the file name needs a dot after
                // its last slash, e.g. "out/report.svg" gives "report".
                if(chunkIndex == 0)
                {
                    chunkIndex++;
                    String file = exportProperties.getProperty("file");
                    file = file.substring(file.lastIndexOf("/")+1, file.lastIndexOf("."));
                    return SvgExport.buildViewerArchive(-1, true, file, SvgExport.getAutoRefresh(exportProperties));
                }
                else
                {
                    ByteArrayOutputStream bout = new ByteArrayOutputStream();
                    // The name is built before chunkIndex++ runs, so index 3 writes page 3 as
                    // "3.svg" and moves on to 4.
                    HtmlViewer.writeStringAndBytes(bout, (chunkIndex) + ".svg", cache.getData(cacheKey, chunkIndex++, 600000));
                    return bout.toByteArray();
                }
                
            }
            else
            {
                // Html starts at -1, so its first call skips this, bumps the index to 0 and
                // returns the index file; later calls return raw chunks 0, 1, and so on.
                if(chunkIndex>=0)
                    return cache.getData(cacheKey, chunkIndex++, 600000);

                chunkIndex++;
                // the index file for HTML
                if(type.startsWith("htm"))
                {
                    String file = exportProperties.getProperty("file");
    
                    // Only the directory is stripped, so "out/report.html" becomes "report.html".
                    file = file.substring(file.lastIndexOf("/")+1);
                        
                    ByteArrayOutputStream bout = new ByteArrayOutputStream();
                    HtmlViewer.writeStringAndBytes(bout, file, HtmlViewer.getHtml());
                    return bout.toByteArray();
                }
            }
        }
        catch ( PageOutOfRangeException e )
        {
            // Every failure below is logged and ends in a null return.
            ReportHelper.error("Chunk " + chunkIndex + " out of range...");
            ReportHelper.printStackTrace(e);
        }
        catch ( CacheKeyNotFoundException e )
        {
            ReportHelper.printStackTrace(e);
        }
        catch (ReportException2 ex)
        {
            ReportHelper.printStackTrace(ex);
        }
        catch ( IOException e )
        {
            ReportHelper.printStackTrace(e);
        }
        return null;
    }

    @Override
    public int getExportChunkCount( Properties p) throws ReportException
    {
        // The report properties merged with the export properties p.
        exportProperties = ReportEnvironment.mergeProperties(reportProperties, p);
        try
        {
            // A separate key for the export settings, which later chunk reads use.
            cacheKey = createCacheKey(exportProperties);
        }
        catch ( ReportException2 ex )
        {
            Log2.printStackTrace(ex);
            throw new ReportException("Problem while creating key... ", ex);
        }
        try
        {
            int count = -1;
            // Read from p rather than the merged set, so p itself must define export_fmt.
            String type = p.getProperty("export_fmt");
            if(type.equals("svg"))
            {
                chunkIndex = 0;
                // Archive plus pages 1..n, e.g. 5 pages gives 6 chunks.
                count = cache.getPageCount( cacheKey, 600000)+1 ;
            }
            else if(type.startsWith("htm"))
            {
                chunkIndex = -1;
                // Index file plus chunks 0..n, e.g. 5 pages gives 7 chunks.
                count = cache.getPageCount(cacheKey, 600000)+2;
            }
            else
            {
                chunkIndex = 1;
                count = cache.getPageCount( cacheKey, 600000);
            }
            // Checked after counting, so a failed render is reported even if a count came back.
            Throwable failure = cache.getFailureCause(cacheKey);
            if(failure!=null)
            {
                throw ReportException.wrap(failure);
            }
            return count;
        }
        catch ( CacheKeyNotFoundException e )
        {
            Log2.printStackTrace(e);
        }
        catch ( ReportException2 ex )
        {
            Log2.printStackTrace(ex);
        }
        // -1 when the key is missing or the cache raises ReportException2.
        return -1;
    }

    /**
     * Factory passed to cache.open; resetServerCacheTimeout uses open2 without it.
     */
    protected CacheReportFactory getCacheConfig()
    {
        return ReportCache.getEngineFactory();
    }

    @Override
    public byte[] getGroupTree() throws ReportException
    {
        prepareCacheKey();
        try
        {
            return cache.getData( cacheKey,
                    -1,
                    3, 600000);            
        }
        catch (CacheKeyNotFoundException ex)
        {
            // Failures are logged, and null is returned instead of throwing.
            Log2.printStackTrace(ex);
        }
        catch (ReportException2 ex)
        {
            Log2.printStackTrace(ex);
        }
        return null;
    }

    @Override
    public byte[] refreshPageData( int page )
        throws ReportException
    {
        if ( promptOnRefresh )
        {
            reportProperties.put("promptonrefresh", "1");
        }
        return getPageData(page);
    }

    @Override
    public void setReportProperty( String key , String value )
    {
        // Properties rejects null values, so null means removing the key.
        if(value==null)
            reportProperties.remove(key);
        else
            reportProperties.setProperty( key, value );
    }

    @Override
    public String getReportProperty( String key )
    {
        return reportProperties.getProperty( key );
    }

    @Override
    public Properties getProperties()
    {
        return reportProperties;
    }

    @Override
    public void setPromptOnRefresh( boolean prompt )
    {
        promptOnRefresh = prompt;
    }

    @Override
    public boolean isPromptOnRefresh()
    {
        return promptOnRefresh;
    }

    @Override
    public ReportDocument getCopy()
    {
        // Rebuilt from url alone, so properties set after the location, title and promptOnRefresh
        // are not carried over.
        return new CachedReportSource( url, resolver, context );
    }

    @Override
    public void stop()
    {
        // ignore
    }

  	@Override
  	public byte[] search( String searchPhrase, int start, int length )
  	{
  		try
  		{
  			DocumentSearch search =  new DocumentSearch( this );
  			return search.search( searchPhrase, start, length );
        }
        catch (ReportException ex)
        {
            // Search failures come back as encoded error bytes instead of an exception.
            return ReportRendererJava2.encodeError( ex, reportProperties );
        }
  	}

    @Override
    public byte[] getFontData(int fontId)
    {
        try
        {
            // Fonts are stored under negative indexes, e.g. fontId 5 reads index -5; the key is
            // not reopened here.
            return cache.getData(cacheKey, -fontId, 600000);
        }
        catch ( PageOutOfRangeException e )
        {
            return null;
        }
        catch (ReportException2 ex)
        {
            throw ReportException.wrap(ex);
        }
    }

    @Override
    public void resetServerCacheTimeout()
    {
        // open2 works on a copy, so reportProperties is left untouched by it.
        Properties p = (Properties)reportProperties.clone();
        try
        {
            cacheKey = cache.open2(p, resolver, context);
        }
        catch ( ReportException2 ex )
        {
            Log2.printStackTrace(ex);
            throw new ReportException("Problem while creating key... ", ex);
        }
        boolean isCompiled = cache.exists2(cacheKey);
        // Touching is only done for an entry that still exists; otherwise an exception is raised.
        if(isCompiled==false)
            throw new ReportException("report is no longer in the cache. You should not see this error.");
        cache.touch(cacheKey);
    }
}
