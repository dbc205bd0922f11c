package com.inet.report.statistics;

import com.inet.report.ReportHelper;
import com.inet.report.error.Messages;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Set;

/**
 * Class to store some statistics to the user home dir.<br>
 * <br>
 * If the user home dir is not valid or not writeable then the statistics are
 * only kept in memory.<br>
 * <br>
 * Saved values and the values of the current day are combined in relation 7/8
 * and 1/8.
 */
public class Statistics

{
    /*
     * This keys should be named the  as in msgnames
     * See also Messages.getMsg(Accumulator_"+key.replaceAll(" ", "_")); 
     */
    private final static String TOTAL_REQUESTS_KEY = "Total Requests";

    private final static String REPORT_REQUESTS_KEY = "Report Requests";

    private final static String RENDERED_REPORTS_KEY = "Rendered Reports";

    private final static String REPORT_TEMPLATES_KEY = "Report Templates";

    private final static String CLIENT_LANGUAGES_KEY = "Client Languages";

    private final static String LAST_CLIENT_LANGUAGES_KEY = "Last used Client Languages";

    private final static String REPORT_FORMATS_KEY = "Report Formats";

    private final static String LAST_REPORT_FORMATS_KEY = "Last used Report Formats";

    private final static String TOTAL_PAGE_COUNT_KEY = "Total Page Count";

    private final static String AVERAGE_PAGE_COUNT_KEY = "Average Page Count";

    private final static String MAXIMAL_PAGE_COUNT_KEY = "Maximal Page Count";

    private final static String TOTAL_FETCHED_RECORDS_KEY = "Total fetched Records";

    private final static String TOTAL_DISCARDED_RECORDS_KEY = "Total discarded Records";

    private final static String MAXIMAL_FETCHED_RECORDS_KEY = "Maximal fetched Records";

    private final static String MAXIMAL_DISCARDED_RECORDS_KEY = "Maximal discarded Records";

    private static File statisticsFile;

    /**
     * Runs loadStatistics during class initialization. The fields declared below have no
     * initializers, so the counters and times it restores are kept. Giving any of them an
     * initializer would overwrite the loaded value when initialization reaches it.
     */
    private static Hashtable<String, Object> statistics = loadStatistics();

    private static final String NEXT_DAY_KEY = "Next Day";

    private static long nextDayTime;

    private static long nextHourTime;

    // current day counters
    private static int totalRequests;

    private static int reportRequests;

    private static int renderedReports;

    private static volatile int activeCount;

    /**
     * Only beginRender raises this value and rotateIfDue never resets it, so it is a high-water
     * mark for the life of the class.
     */
    private static volatile int maxActiveCount;

    private static Set<Integer> reportTemplates;

    private static Set<String> clientLanguages;

    private static Set<String> reportFormats;

    private static double totalPageCount;

    private static int pageCountSamples;

    private static int maxPageCount;

    private static double totalFetchedRecords;

    private static double totalDiscardedRecords;

    private static int maxFetchedRecords;

    private static int maxDiscardedRecords;

    private Statistics()

    {

    }

    /**
     * Increment the total request counter.<br>
     * <br>
     * Should be called for each request send to the report server.
     */
    public static void recordRequest()

    {
        // Rotation runs before the increment, so a request arriving after the day boundary is
        // counted in the new day. Only this method triggers the daily rotation and the hourly
        // backup.
        rotateIfDue();
        totalRequests++;
    }

    /**
     * Increments the report request counter.<br>
     * <br>
     * Should be called for each report request to the report server
     */
    public static void recordReport()

    {
        reportRequests++;
    }

    /**
     * Increments the rendered reports counter.<br>
     * <br>
     * Should be called for each report that is actually rendered
     */
    public static void beginRender()

    {
        renderedReports++;
        activeCount++;
        maxActiveCount = Math.max( maxActiveCount, activeCount );
    }

    /**
     * Endof a report rendering
     */
    public static void endRender()
    {
        activeCount--;
    }

    /**
     * get the number of reports that are in the active rendering state
     * 
     * @return active reports count
     */
    public static int getActiveCount()
    {
        return activeCount;
    }

    /**
     * get the maximal number of reports that are in the active rendering state
     * 
     * @return active reports count
     */
    public static int getMaxActiveCount()
    {
        return maxActiveCount;
    }

    /**
     * Store the template hashcode to the templates set.
     * 
     * @param url the template url
     */
    public static void recordTemplate( URL url )

    {
        // Only the URL hash code is kept, so the set counts distinct hash codes rather than
        // distinct URLs.
        reportTemplates.add( new Integer( url.hashCode() ) );
    }

    /**
     * Store the language
     * 
     * @param locale the client locale
     */
    public static void recordLanguage( Locale locale )

    {
        clientLanguages.add( locale.getLanguage() );
    }

    /**
     * store used format name
     * 
     * @param formatName the format name, all formats starting with "htm" are counted as "htm"
     */
    public static void recordFormat( String formatName )

    {
        if( formatName.startsWith( "htm" ) )
            formatName = "htm";
        reportFormats.add( formatName );
    }

    /**
     * add pages to statistics
     * 
     * @param pageCount the count of pages
     */
    public static void recordPageCount( int pageCount )

    {
        totalPageCount += pageCount;
        pageCountSamples++;
        maxPageCount = Math.max( maxPageCount, pageCount );
    }

    /**
     * add record counts to statistics
     * 
     * @param fetched records from the data read objects
     * @param discarded discarded records
     */
    public static void recordRecords( int fetched, int discarded )

    {
        totalFetchedRecords += fetched;
        totalDiscardedRecords += discarded;
        maxFetchedRecords = Math.max( maxFetchedRecords, fetched );
        maxDiscardedRecords = Math.max( maxDiscardedRecords, discarded );
    }

    /**
     * Interface for the sink of statistic data.
     * 
     */
    public interface StatisticsSink
    {
        void write( String msg, String value, String desc );
    }

    /**
     * Callback of the statistic data to a sink which writes this data to a
     * location.
     * 
     * @param sink the interface to a sink of statistic data.
     */
    public static void emitStatistics( StatisticsSink sink )

    {
        // Prints at most two fraction digits and none when they are zero. For example, 3.14159
        // prints as "3.14" and 2.0 as "2".
        DecimalFormat digits2 = new DecimalFormat( "#.##" );
        emitEntry( TOTAL_REQUESTS_KEY, digits2, sink );
        emitEntry( REPORT_REQUESTS_KEY, digits2, sink );
        emitEntry( RENDERED_REPORTS_KEY, digits2, sink );
        emitEntry( REPORT_TEMPLATES_KEY, digits2, sink );
        emitEntry( CLIENT_LANGUAGES_KEY, digits2, sink );
        emitEntry( LAST_CLIENT_LANGUAGES_KEY, digits2, sink );
        emitEntry( REPORT_FORMATS_KEY, digits2, sink );
        emitEntry( LAST_REPORT_FORMATS_KEY, digits2, sink );
        emitEntry( TOTAL_PAGE_COUNT_KEY, digits2, sink );
        emitEntry( MAXIMAL_PAGE_COUNT_KEY, digits2, sink );
        emitEntry( AVERAGE_PAGE_COUNT_KEY, digits2, sink );
        emitEntry( TOTAL_FETCHED_RECORDS_KEY, digits2, sink );
        emitEntry( MAXIMAL_FETCHED_RECORDS_KEY, digits2, sink );
        emitEntry( TOTAL_DISCARDED_RECORDS_KEY, digits2, sink );
        emitEntry( MAXIMAL_DISCARDED_RECORDS_KEY, digits2, sink );
    }

    /**
     * Write statistic data to console.<br>
     * <br>
     * Used for debug purposes.
     */
    public static void print()

    {
        ReportHelper.info( "== Start Statistic Data =========="//$NON-NLS-1$
        );
        ReportHelper.info( "=== Average per Day ==============" ); //$NON-NLS-1$
        emitStatistics( new StatisticsSink()
        {
            @Override
            public void write( String msg, String value, String desc )

            {
                ReportHelper.info( msg + ":\t" + value ); //$NON-NLS-1$
            }
        } );

        ReportHelper.info( "== End Statistic Data ============" ); //$NON-NLS-1$
    }

    private static void emitEntry( String key, DecimalFormat digits2, StatisticsSink sink )

    {
        // A key that was never stored yields an empty value. NaN numbers and sets skip the format
        // and are written with toString.
        Object value = statistics.get( key );
        if( value == null )
            value = "";
        else if( value instanceof Number && !Double.isNaN( ( ( Number )value ).doubleValue() ) )
            value = digits2.format( value );
        // Message ids derive from the key. For example, "Total Requests" becomes
        // "Accumulator_Total_Requests", and its description id adds "_description".
        String idkey = "Accumulator_" + key.replaceAll( " ", "_" ); //$NON-NLS-1$ //$NON-NLS-2$
        sink.write( Messages.getMsg( idkey ), value.toString(), Messages.getMsg( idkey + "_description" ) ); //$NON-NLS-1$
    }

    /**
     * Set current day counters into statistics and reset them.<br>
     * <br>
     * Changes next day time to next day.
     */
    private static void rotateIfDue()

    {
        long now = System.currentTimeMillis();
        // The time is read once before locking. The check is repeated under the lock so only one
        // thread rotates for a given boundary.
        if( now > nextDayTime )
        {
            synchronized( Statistics.class )
            {
                if( now > nextDayTime )
                {
                    // The day's counters are blended into the averaged keys and the file is
                    // written before the counters are cleared. Clearing first would lose the day.
                    fillStatistics( statistics, "" ); //$NON-NLS-1$
                    // save calls scheduleDates, which moves nextDayTime to the following midnight
                    // and nextHourTime one hour ahead.
                    save();
                    totalRequests = 0;
                    reportRequests = 0;
                    renderedReports = 0;
                    totalPageCount = 0;
                    maxPageCount = 0;
                    pageCountSamples = 0;
                    totalFetchedRecords = 0;
                    maxFetchedRecords = 0;
                    totalDiscardedRecords = 0;
                    maxDiscardedRecords = 0;
                    reportTemplates.clear();
                    clientLanguages.clear();
                    reportFormats.clear();
                }
            }
        }
        else if( now > nextHourTime )
        {
            synchronized( Statistics.class )
            {
                if( now > nextHourTime )
                    saveStatistics();
            }
        }
    }

    /**
     * safely save the current counters as intermediate backup
     */
    public static synchronized void saveStatistics()

    {
        /*
         * Statistics wasn't loaded before, we are not initialized
         */
        if( statisticsFile == null )
            return;
        // The snapshot goes into an empty map, so putAveraged finds no earlier value and stores
        // the raw counters under the ".saved" keys instead of blending them. loadStatistics reads
        // these keys back.
        Hashtable<String, Object> dummyTarget = new Hashtable<String, Object>();
        fillStatistics( dummyTarget, ".saved" ); //$NON-NLS-1$
        statistics.putAll( dummyTarget );
        save();
    }

    /**
     * Set current day counters into statistics
     */
    private static synchronized void fillStatistics( Hashtable<String, Object> target, String idSuffix )

    {
        // With an empty suffix each value is blended 7/8 old to 1/8 new into the daily keys. With
        // ".saved" the target is empty and values are stored as they are.
        putAveraged( totalRequests, target, TOTAL_REQUESTS_KEY + idSuffix );
        putAveraged( reportRequests, target, REPORT_REQUESTS_KEY + idSuffix );
        putAveraged( renderedReports, target, RENDERED_REPORTS_KEY + idSuffix );

        putAveraged( totalPageCount, target, TOTAL_PAGE_COUNT_KEY + idSuffix );
        putAveraged( maxPageCount, target, MAXIMAL_PAGE_COUNT_KEY + idSuffix );

        putAveraged( totalFetchedRecords, target, TOTAL_FETCHED_RECORDS_KEY + idSuffix );
        putAveraged( maxFetchedRecords, target, MAXIMAL_FETCHED_RECORDS_KEY + idSuffix );
        putAveraged( totalDiscardedRecords, target, TOTAL_DISCARDED_RECORDS_KEY + idSuffix );
        putAveraged( maxDiscardedRecords, target, MAXIMAL_DISCARDED_RECORDS_KEY + idSuffix );

        if( idSuffix.length() == 0 )
        {
            /*
             * save set counts to statistics map only once
             */
            putAveraged( reportTemplates.size(), target, REPORT_TEMPLATES_KEY );
            putAveraged( clientLanguages.size(), target, CLIENT_LANGUAGES_KEY );
            target.put( LAST_CLIENT_LANGUAGES_KEY, clientLanguages );
            putAveraged( reportFormats.size(), target, REPORT_FORMATS_KEY );
            target.put( LAST_REPORT_FORMATS_KEY, reportFormats );
            // totalPageCount is a double, so zero samples give NaN rather than an exception, and
            // putAveraged stores that as 0.
            putAveraged( totalPageCount / pageCountSamples, target, AVERAGE_PAGE_COUNT_KEY );
        }
        else
        {
            /*
             * Save sets to map but not the number
             */
            target.put( REPORT_TEMPLATES_KEY + idSuffix, reportTemplates );
            target.put( CLIENT_LANGUAGES_KEY + idSuffix, clientLanguages );
            target.put( REPORT_FORMATS_KEY + idSuffix, reportFormats );
            // The sample count is kept under the average key's ".saved" name, and loadStatistics
            // reads pageCountSamples back from there.
            target.put( AVERAGE_PAGE_COUNT_KEY + idSuffix, new Double( pageCountSamples ) );
        }
        // Persisting the boundary lets a restart after it rotate the restored counters at load.
        target.put( NEXT_DAY_KEY, new Long( nextDayTime ) );
    }

    /**
     * Load the statistic counters map from the file in the home dir.<br>
     * <br>
     * If nothing could be loaded then still the members roughly initialized
     * 
     * @return the hash table with the current statistics
     */
    private static Hashtable<String, Object> loadStatistics()

    {
        // statistics is assigned before anything is read, so getSavedNumber and getSavedSet, which
        // read the field, always see a map. It stays empty if the file cannot be read.
        Hashtable<String, Object> ht = statistics = new Hashtable<String, Object>();
        try
        {
            // The file is set before reading so it is still written later when no file exists yet.
            // If this line fails, the outer catch leaves statisticsFile null and statistics stay
            // in memory only.
            statisticsFile = new File( System.getProperty( "user.home" ), ".cc.statistic" );//$NON-NLS-1$ //$NON-NLS-2$

            try
            {
                ObjectInputStream oos = new ObjectInputStream( new FileInputStream( statisticsFile ) );
                // Any read failure, including a missing file or content of another type, lands in
                // the catch below and starts with empty sets.
                ht = ( Hashtable<String, Object> )oos.readObject();
                oos.close();

                if( ht != null )
                    statistics = ht;
                else
                    ht = statistics;

                // Counters restart from the ".saved" snapshot, not from the averaged daily keys.
                totalRequests = ( int )getSavedNumber( TOTAL_REQUESTS_KEY );
                reportRequests = ( int )getSavedNumber( REPORT_REQUESTS_KEY );
                renderedReports = ( int )getSavedNumber( RENDERED_REPORTS_KEY );

                totalPageCount = getSavedNumber( TOTAL_PAGE_COUNT_KEY );
                maxPageCount = ( int )getSavedNumber( MAXIMAL_PAGE_COUNT_KEY );
                pageCountSamples = ( int )getSavedNumber( AVERAGE_PAGE_COUNT_KEY );

                totalFetchedRecords = getSavedNumber( TOTAL_FETCHED_RECORDS_KEY );
                maxFetchedRecords = ( int )getSavedNumber( MAXIMAL_FETCHED_RECORDS_KEY );
                totalDiscardedRecords = getSavedNumber( TOTAL_DISCARDED_RECORDS_KEY );
                maxDiscardedRecords = ( int )getSavedNumber( MAXIMAL_DISCARDED_RECORDS_KEY );

                reportTemplates = getSavedSet( REPORT_TEMPLATES_KEY );
                clientLanguages = getSavedSet( CLIENT_LANGUAGES_KEY );
                reportFormats = getSavedSet( REPORT_FORMATS_KEY );
                Long savedNextDayTime = ( Long )ht.get( NEXT_DAY_KEY );
                if( savedNextDayTime != null )
                {
                    // scheduleDates sets nextHourTime. nextDayTime is then overridden with the
                    // saved boundary, so rotateIfDue folds the restored counters into the averages
                    // if that boundary passed while the process was down.
                    scheduleDates();
                    nextDayTime = savedNextDayTime;
                    rotateIfDue();
                }
            }
            catch( Throwable e )
            {
                statistics = ht;
                reportTemplates = Collections.synchronizedSet( new HashSet<Integer>() );
                clientLanguages = Collections.synchronizedSet( new HashSet<String>() );
                reportFormats = Collections.synchronizedSet( new HashSet<String>() );
            }
            // Recomputes both times from the current clock, replacing any restored boundary.
            scheduleDates();
        }
        catch( Throwable e )
        {
            ReportHelper.printStackTrace( e );
            reportTemplates = Collections.synchronizedSet( new HashSet<Integer>() );
            clientLanguages = Collections.synchronizedSet( new HashSet<String>() );
            reportFormats = Collections.synchronizedSet( new HashSet<String>() );
        }
        try
        {
            // Writes a ".saved" snapshot when the JVM exits. A failure to register the hook, such
            // as when the JVM is already shutting down, is ignored.
            Runtime.getRuntime().addShutdownHook( new Thread()
            {
                @Override
                public void run()

                {
                    saveStatistics();
                }
            } );
        }
        catch( Throwable t )
        {
            /*
             * ignore
             */
        }

        return ht;
    }

    private static void scheduleDates()

    {
        Date d = new Date();
        // 3600000 ms is one hour.
        nextHourTime = d.getTime() + 3600000;
        // The deprecated Date constructor yields local midnight of the next day. A day past month
        // end rolls over, so January 31 gives midnight of February 1.
        nextDayTime = new Date( d.getYear(), d.getMonth(), d.getDate() + 1 ).getTime();
    }

    /**
     * save current counters to statistic file if this does not fail
     */
    private static synchronized void save()

    {
        if( statisticsFile == null )
            return;
        // Rescheduling happens before the write, so a failed write is retried at the next hourly
        // check rather than on every request.
        scheduleDates();
        try
        {
            // The whole map is rewritten each time. Write errors are dropped and the in-memory
            // values stay current.
            ObjectOutputStream oos = new ObjectOutputStream( new FileOutputStream( statisticsFile ) );
            oos.writeObject( statistics );
            oos.close();
        }
        catch( Throwable e )
        {
            /*
             * Ignore here
             */
        }
    }

    private static double getSavedNumber( String key )

    {
        // Reads the raw ".saved" snapshot, and a missing key counts as 0.
        Number num = ( Number )statistics.get( key + ".saved" );//$NON-NLS-1$
        if( num != null )
            return num.doubleValue();
        else
            return 0;
    }

    private static Set getSavedSet( String key )

    {
        // A missing saved set is replaced by an empty synchronized set.
        Set set = ( Set )statistics.get( key + ".saved" );//$NON-NLS-1$
        if( set != null )
            return set;
        else
            return Collections.synchronizedSet( new HashSet() );
    }

    private static synchronized void putAveraged( double number, Hashtable<String, Object> target, String key )

    {
        Double stored = ( Double )target.get( key );
        // number != number is true only for NaN. NaN and infinities are stored as 0 so they cannot
        // poison later averages.
        if( number != number || Double.isInfinite( number ) ) // nan
            number = 0;
        if( stored == null )
        {
            target.put( key, new Double( number ) );
        }
        else
        {
            // This is an exponential blend weighting the stored value 7/8. For example, stored 80
            // and a new 160 give (160 + 7 * 80) / 8 = 90. The first value for a key is stored
            // unblended.
            number = ( number + ( stored.doubleValue() * 7 ) ) / 8;
            target.put( key, new Double( number ) );
        }
    }

    /*
     * to change the file the statistics are saved to
     */
    static void setFile( File f )

    {
        // A null file turns off saving in save and saveStatistics.
        statisticsFile = f;
    }

    static void setNextDayTime( long time )

    {
        // A time in the past makes the next recordRequest rotate.
        nextDayTime = time;
    }

    static Hashtable<String, Object> getStatistics()

    {
        return statistics;
    }

    static void setStatistics( Hashtable<String, Object> statistics )

    {
        Statistics.statistics = statistics;
    }

    static int getTotalRequests()

    {
        return totalRequests;
    }
}
