/*
 * Collects link annotations from both compared documents, checks each distinct URL once with HTTP
 * HEAD requests on one background thread, and turns failed or unusual answers into
 * validation-error difference groups. recordUrl and recordError fill one ordered map per document,
 * from annotation to UrlCheck. queueCheck deduplicates URLs through a cache keyed by URL text and
 * feeds a queue that the worker drains. addDifferenceGroups later walks both maps in insertion
 * order, blocks on each UrlCheck until its check has finished, reports the checks that produced a
 * message and removes every visited entry so it is never reported twice.
 */
package com.inet.pdfc.filter.urllookup;

import com.inet.annotations.JsonData;
import com.inet.http.security.TrustAllTrustManager;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.DifferencePages;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.generator.model.diff.AttributeDifference;
import com.inet.pdfc.model.AnnotationElement;
import com.inet.pdfc.model.PagedElement;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Checker for the {@link UrlLookupFilter}. Records the results per document in two separate maps and checks
 * the urls which these contain.
 */
public class URLChecker 
{

    /**
     * Maps each UrlCheck to itself so an equal instance with the same URL text can be found and
     * shared, and every annotation pointing at that URL waits on the same single check.
     */
    private Map<UrlCheck, UrlCheck> cache = new HashMap<>();

    /**
     * Checks waiting for the worker thread; guarded by queueLock, which is also the monitor the
     * worker waits on when the queue is empty.
     */
    private Queue<UrlCheck> pending = new LinkedList<>();

    /**
     * Results of the first document keyed by annotation. LinkedHashMap keeps recording order, and
     * collectGroups stops at the first entry beyond the finished pages, so entries are expected in
     * page order.
     */
    private Map<AnnotationElement, UrlCheck> firstResults = new LinkedHashMap<>();

    /**
     * Results of the second document, with the same ordering rule as firstResults.
     */
    private Map<AnnotationElement, UrlCheck> secondResults = new LinkedHashMap<>();

    /**
     * Created on the first queued check and reused for all later checks; startLock guards its
     * creation.
     */
    private Thread worker = null;

    private Object startLock = new Object();

    private Object queueLock = new Object();

    private boolean stopped = false;


    /**
     * Returns the shared UrlCheck for the URL and creates and queues a new one only when no check
     * with the same URL text exists. For example, when the same link is recorded from both
     * documents, one HEAD request is made and both annotations get the same result.
     */
    private UrlCheck queueCheck( URL url )
    {
        UrlCheck newCheck = new UrlCheck( url );
        UrlCheck result = null;
        boolean scheduleNeeded = false;
        // The cache lock is held while queuing, so a check is never in the cache without also
        // having been added to pending.
        synchronized( cache )
        {
            UrlCheck old = cache.get( newCheck );
            if( old == null )
            {
                cache.put( newCheck, newCheck );
                result = newCheck;
                synchronized( queueLock )
                {
                    pending.add( newCheck );
                    // Wakes the worker if it is blocked waiting on an empty queue.
                    queueLock.notifyAll();
                    scheduleNeeded = true;
                }
            }
            else
            {
                result = old;
            }
        }

        // The test is repeated under startLock so that two callers cannot both start a worker.
        if( scheduleNeeded && worker == null )
        {
            synchronized( startLock )
            {
                if( worker == null )
                {
                    worker = new Thread( new Runnable()
                    {
                        
                        @Override
                        public void run()
                        {
                            while( !stopped )
                            {
                                UrlCheck currentTask = null;
                                // Keeps draining while tasks remain; checks run one at a time in
                                // queue order.
                                while( !stopped || pending.size() > 0 )
                                {
                                    synchronized( queueLock )
                                    {
                                        currentTask = pending.poll();
                                        if( currentTask == null )
                                        {
                                            try
                                            {
                                                // Releases queueLock while waiting, so queueCheck
                                                // can add work and notify.
                                                queueLock.wait();
                                            }
                                            catch( InterruptedException ex )
                                            {
                                                // if interrupted we stop running
                                                return;
                                            }
                                            // Polls again after waking; the result may still be
                                            // null, which the test below handles.
                                            currentTask = pending.poll();
                                        }
                                    }
                                    if( currentTask == null )
                                    {
                                        // spurious wakeup? in any case loop again
                                        continue;
                                    }
                                    // perform actual check now
                                    currentTask.perform();
                                }
                            }
                        }
                    } );
                    worker.start();
                }
            }
        }
        return result;
    }

    /**
     * Records an error caught during extracting urls during PDF comparison.
     * 
     * @param first {@code false} if the document data should go to the second document, otherwise {@code true}
     * @param annotation annotation the error occurred on
     * @param ex Exception which was caught
     * @param link the actual link causing the error
     */
    public void recordError( boolean first, AnnotationElement annotation, Exception ex, String link )
    {
        // The error is stored as an already finished UrlCheck, so collectGroups reports its
        // message without waiting; it never enters the cache or the queue.
        Map<AnnotationElement, UrlCheck> results = first ? firstResults : secondResults;
        synchronized( results )
        {
            results.put( annotation, new UrlCheck( ex, link ) );
        }
    }

    /**
     * Records the {@link URL} for a link in the PDF.
     * 
     * @param first {@code false} if the document data should go to the second document, otherwise {@code true}
     * @param annotation {@link AnnotationElement annotation} which contains the URL
     * @param url the found URL
     */
    public void recordUrl( boolean first, AnnotationElement annotation, URL url )
    {
        // Queued before the annotation is stored, so by the time collectGroups sees the entry its
        // check has already been scheduled.
        UrlCheck urlCheckEntry = queueCheck( url );
        Map<AnnotationElement, UrlCheck> results = first ? firstResults : secondResults;
        synchronized( results )
        {
            results.put( annotation, urlCheckEntry );
        }
    }

    /**
     * Adds all elements which are collected at this point, from checked pages, to the difference result
     * 
     * @param results the difference groups, the found problems are added to it
     * @param finalResult {@code true} if all remaining recorded links should be reported
     */
    public void addDifferenceGroups( List<CompareDiffGroup> results, boolean finalResult )
    {
        // The first document is collected before the second, so its groups are appended to results
        // first.
        collectGroups( results, true, finalResult );
        collectGroups( results, false, finalResult );
    }

    private void collectGroups( List<CompareDiffGroup> results, boolean firstDocument, boolean finalResult )
    {
        // Outside a final pass, only annotations up to the highest page index already present in
        // results are reported. For example, if results reach page 4 of the first document,
        // annotations on page 5 stay in the map for a later call. When findLastPage returns -1, an
        // annotation on page 0 already exceeds it.
        int lastDonePage = finalResult ? Integer.MAX_VALUE : findLastPage( results, firstDocument );

        Map<AnnotationElement, UrlCheck> entryMap = firstDocument ? firstResults : secondResults;
        // Held for the whole loop, including the blocking waits, so recordUrl and recordError for
        // this document wait until collection ends.
        synchronized( entryMap )
        {
            for( Iterator<Map.Entry<AnnotationElement, UrlCheck>> it = entryMap.entrySet().iterator(); it.hasNext(); )
            {
                Map.Entry<AnnotationElement, UrlCheck> entry = it.next();
                final AnnotationElement annot = entry.getKey();

                if( annot.getPageIndex() > lastDonePage )
                {
                    // only check until the last checked page
                    break;
                }

                // Blocks until the background check for this URL finishes. A null result means the
                // status was 200 to 299 or the wait was interrupted.
                String description = entry.getValue().awaitMessage();
                if( description != null )
                {
                    // issue on the annotation, report as diff
                    List<AttributeDifference<?>> problems = Arrays.asList( new UrlAttributeDifference( description ) );

                    // The annotation goes into the slot of its own document and the other side
                    // stays null.
                    Modification m = firstDocument
                            ? new Modification( DiffGroup.GroupType.ValidationError, Arrays.asList( annot ), null, problems )
                            : new Modification( DiffGroup.GroupType.ValidationError, null, Arrays.asList( annot ), problems );
                    results.add( new CompareDiffGroup( m, DiffGroup.GroupType.ValidationError ) );
                }

                // Removed whether or not it was reported, so a later call never looks at the same
                // annotation again.
                it.remove();

            }
        }
    }

    /**
     * Returns the highest page index of the given document that any group touches, using both the
     * element after the group and the end of the group's page range; returns -1 if no group has
     * either.
     */
    private int findLastPage( List<CompareDiffGroup> results, boolean first )
    {
        int lastDonePage = -1;
        for( CompareDiffGroup part : results )
        {
            PagedElement pe = first ? part.getAfterFirst() : part.getAfterSecond();
            if( pe != null )
            {
                lastDonePage = Math.max( lastDonePage, pe.getPageIndex() );
            }
            DifferencePages dp = part.getDifferencePages( first );
            if( dp != null )
            {
                lastDonePage = Math.max( lastDonePage, dp.getEndPage() );
            }
        }
        return lastDonePage;
    }

    /**
     * {@link AttributeDifference} for problems with URL lookup, which are reported as part of the page comparison. 
     *
     */
    @JsonData
    public static class UrlAttributeDifference extends AttributeDifference<String> {

        /**
         * @param message problem to report
         */
        public UrlAttributeDifference( String message )
        {
            // The problem text is stored as the old value and an empty string as the new value,
            // under the shared message key.
            super( TYPE.MISC, message, "", "urllookupfilter.message" );
        }

        @Override
        public String getMessage()
        {
            // Falls back to the descriptors only when both values are null; otherwise the stored
            // problem text and the empty new value are the format arguments.
            if( getOldValue() == null && getNewValue() == null )
            {
                return UrlLookupPlugin.messages.getMsg( "urllookupfilter.message", getOldValueDescriptor(), getNewValueDescriptor() );
            }
            return UrlLookupPlugin.messages.getMsg( "urllookupfilter.message", getOldValue(), getNewValue() );
        }

    }

    /**
     * One URL check or one recorded extraction error. Equality and hash use only key, so checks
     * for the same URL text are interchangeable in the cache. perform writes done and message
     * while holding this object's monitor, and awaitMessage reads them.
     */
    private static class UrlCheck
    {

        private URL url;
        private String key;
        private String message;
        /**
         * Stays -1 until a request returns; recorded errors use 406.
         */
        private int statusCode = -1;
        private boolean done = false;

        /**
         * Constructor for later checking
         * 
         * @param url the URL to check
         */
        public UrlCheck( URL url )
        {
            this.url = url;
            this.key = url.toString();
        }

        /**
         * Constructor for creating results from analyzing
         *
         * @param exception the caught exception
         * @param link the link causing the exception
         */
        public UrlCheck( Exception exception, String link )
        {
            this.url = null;
            this.done = true;
            // The key is the exception text, so an error never equals a URL check built from URL
            // text.
            this.key = exception.toString();
            // For example, a parse error with an empty target gives the exception message followed
            // by ': <empty link>'.
            this.message = exception.getMessage() + ": " + ((link != null && !link.isEmpty()) ? link : "<empty link>");
            this.statusCode = 406;
        }

        @Override
        public int hashCode()
        {
            return key.hashCode();
        }

        @Override
        public boolean equals( Object obj )
        {
            if( !(obj instanceof UrlCheck) )
                return false;
            UrlCheck uc = (UrlCheck)obj;
            return key.equals( uc.key );
        }

        public String awaitMessage()
        {
            // The first test avoids locking once the check is finished; the second test, under the
            // monitor, avoids waiting after perform has already signalled.
            if( !done )
            {
                synchronized( this )
                {
                    if( !done )
                    {
                        try
                        {
                            // TODO timeouts etc
                            this.wait();
                        }
                        catch( InterruptedException ex )
                        {
                            // interrupted while waiting, no result available
                            return null;
                        }
                    }
                }
            }
            // Also returned directly, without locking, when done was already set before the call.
            return message;

        }

        /**
         * Runs on the worker thread and sets message from the status. A status of 400 or above is
         * an error, and a status below 200 or from 300 to 399 is a warning. A status from 200 to
         * 299 leaves message null. For example, 404 yields the errorStatus text with '404' and the
         * URL, and a 301 that was not followed yields the warning text. done is set and waiters
         * are notified after an IOException as well.
         */
        public synchronized void perform()
        {
            // TODO handle thread interruptions as needed
            try
            {
                statusCode = requestStatus( url );
                if( statusCode >= 400 )
                {
                    message = UrlLookupPlugin.messages.getMsg( "urllookupfilter.check.errorStatus", Integer.toString( statusCode ), url );
                }
                else if( statusCode >= 300 || statusCode < 200 )
                {
                    message = UrlLookupPlugin.messages.getMsg( "urllookupfilter.check.warning", Integer.toString( statusCode ), url );
                }
            }
            catch( IOException ex )
            {
                // An unknown host gets its own message that names only the host and is not logged;
                // other I/O failures are both reported and logged.
                if( ex instanceof UnknownHostException )
                {
                    message = UrlLookupPlugin.messages.getMsg( "urllookupfilter.check.unknownhost", url.getHost() );
                }
                else
                {
                    message = UrlLookupPlugin.messages.getMsg( "urllookupfilter.check.error", ex.getMessage(), url );
                    UrlLookupPlugin.logger.error( "Error while looking up the URL '" + url.toString() + "': " + ex.getMessage() );
                }
            }
            done = true;
            // Wakes every awaitMessage caller blocked on this check.
            this.notifyAll();
        }

        private int requestStatus( URL url ) throws IOException
        {
            // Starts a fresh visited set for each top-level check.
            return requestStatus( url, new HashSet<String>() );
        }

        /**
         * Follows 301, 302 and 303 responses by recursing with the shared visited set, so a
         * redirect loop ends. When the target was already visited, the redirect status itself is
         * returned.
         */
        @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "The request is just an HTTP ping (HEAD request), discarding any response.")
        private int requestStatus( URL url, Set<String> visited ) throws IOException
        {
            HttpURLConnection huc = null;
            visited.add( url.toString() );
            try
            {
                huc = (HttpURLConnection)url.openConnection();
                TrustAllTrustManager.trustAllCertificates( huc, true );
                // Read timeout of 10000 milliseconds.
                huc.setReadTimeout( 10 * 1000 );
                // HEAD asks only for the status line and headers.
                huc.setRequestMethod( "HEAD" );
                huc.setInstanceFollowRedirects( true );
                huc.connect();
                int responseCode = huc.getResponseCode();
                if( responseCode == 302 || responseCode == 301 || responseCode == 303 )
                {
                    // the location may be relative to the requested URL
                    URL target = new URL( url, huc.getHeaderField( "Location" ) );
                    // A relative Location such as /y is resolved against the requested URL. A
                    // target already in visited ends the chain, and the 3xx code is returned,
                    // which perform reports as a warning.
                    if( !visited.contains( target.toString() ) )
                    {
                        return requestStatus( target, visited );
                    }
                }
                return responseCode;
            }
            finally
            {
                // huc is null only if openConnection threw.
                if( huc != null )
                {
                    huc.disconnect();
                }
            }
        }

    }
}
