package com.inet.pdfc.generator.continuous;

import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.error.PdfcErrorCode;
import com.inet.pdfc.error.PdfcException;
import com.inet.pdfc.generator.DataGeneratorListener;
import com.inet.pdfc.generator.GeneratorProgressListener;
import com.inet.pdfc.generator.ProfileDataGenerator;
import com.inet.pdfc.generator.ProgressTracker;
import com.inet.pdfc.generator.SyncDataGenerator;
import com.inet.pdfc.generator.comparator.ElementComparatorFactory;
import com.inet.pdfc.generator.comparator.IElementComparator;
import com.inet.pdfc.generator.message.Chunk;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.text.WordElement;
import com.inet.pdfc.generator.postcompare.MatchedRegionComparator;
import com.inet.pdfc.generator.rendercache.PdfcRenderCache;
import com.inet.pdfc.generator.resultfilter.MergeResultFilter;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.ImageElement;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.model.TextElement;
import com.inet.pdfc.thread.PdfcSession;
import com.inet.pdfc.util.ElementSorter;
import com.inet.pdfc.util.Pair;
import com.inet.thread.ThreadPool;

import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.Callable;

import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * Diff of two element lists based on Myers' bisection, processed in windows while the pages arrive.
 */
public class ContinuousDiff implements ProfileDataGenerator
{

    /**
     * Used only by isEqual, which decides the shifts in alignEdits.
     */
    private static final IElementComparator defaultComparator;

    static
    {
        // A line size tolerance of 0 is set before the comparator is created.
        DefaultProfile profile = new DefaultProfile();
        profile.putValue( PDFCProperty.TOLERANCE_LINE_SIZE, "0" );
        defaultComparator = ElementComparatorFactory.createComparator( profile );
        ElementComparatorFactory.resetSessionInstance();
    }

    /** Time limit in seconds used to compute the deadline of a diff. */
    private double timeLimitSeconds = 120;

    /** Comparator for the element equality. */
    private IElementComparator comparator;

    /** Buffer of elements not yet committed for regular comparison. */
    private List<DrawableElement> leftElements = new ArrayList<>();

    /** Buffer of elements not yet committed for regular comparison. */
    private List<DrawableElement> rightElements = new ArrayList<>();

    /** pending elements */
    private List<DrawableElement> pendingLeft = new ArrayList<>();

    /** pending elements */
    private List<DrawableElement> pendingRight = new ArrayList<>();

    /** Post-compare context set at the start of each matched-region block. */
    private final MatchedRegionComparator postCompare;

    /** Watching the window. Only pre-equal slices count toward the budget. */
    private boolean windowed;

    /** Remaining equal elements allowed on the left side. */
    private int leftBudget;

    /** Remaining equal elements allowed on the right side. */
    private int rightBudget;

    /** Last element left of the active regions (null at document start). */
    private DrawableElement leftAnchor;

    /** Last element right of the active regions (null at document start). */
    private DrawableElement rightAnchor;

    /** Current window counter. */
    private WindowCounter window;

    /** True if no window limit applies; the status is then always canCompare. */
    private boolean unbounded;

    /** Listener to handle progress updates. */
    private transient GeneratorProgressListener listener;

    /** Stop the diff process execution. */
    private transient boolean cancelled = false;

    /** Debug dialog to monitor the current diff state. */
    private JFrame monitorFrame;

    /** Counter of compare passes; non-zero while a compare is running. */
    private int comparingDepth;

    /** Whether compare() also adds the blocks of equal elements to the result. */
    private boolean collectResults = false;

    public ContinuousDiff( IElementComparator comparator, MatchedRegionComparator postCompare, int windowSize,
                    boolean collectResults, GeneratorProgressListener listener )
    {
        this.comparator = comparator;
        this.postCompare = postCompare;
        this.listener = listener;
        this.collectResults = collectResults;
        window = new WindowCounter( windowSize );
        // A windowSize of 0 or less disables windowing; getStatus then always reports canCompare.
        this.unbounded = windowSize <= 0;

        // The Swing monitor opens only when the system property pdfc.diff.debug is exactly "true".
        if( "true".equals( System.getProperty( "pdfc.diff.debug" ) ) )
        {
            openDiffMonitor();
        }
    }

    @SuppressWarnings("boxing")
    private void openDiffMonitor()
    {
        monitorFrame = new JFrame( "Diff Monitor" );
        monitorFrame.setLayout( new GridLayout( 4, 3 ) );
        final JLabel leftLabel = new JLabel( "0" );
        final JLabel leftWindowLabel = new JLabel( "0" );
        final JLabel rightLabel = new JLabel( "0" );
        final JLabel rightWindowLabel = new JLabel( "0" );
        final JLabel stateLabel = new JLabel( "false" );
        final JLabel depthLabel = new JLabel( "-" );

        monitorFrame.add( new JLabel( "" ) );
        monitorFrame.add( new JLabel( "Total" ) );
        monitorFrame.add( new JLabel( "Window" ) );

        monitorFrame.add( new JLabel( "Left" ) );
        monitorFrame.add( leftLabel );
        monitorFrame.add( leftWindowLabel );

        monitorFrame.add( new JLabel( "right" ) );
        monitorFrame.add( rightLabel );
        monitorFrame.add( rightWindowLabel );

        monitorFrame.add( new JLabel( "state" ) );
        monitorFrame.add( stateLabel );
        monitorFrame.add( depthLabel );

        monitorFrame.setBounds( 1000, 20, 280, 160 );
        monitorFrame.setVisible( true );

        // Polls every 500 ms. It ends when interrupted or once finalize has set monitorFrame to
        // null. It is a daemon thread so it does not keep the JVM alive.
        Thread updater = new Thread( () -> {
            while( true )
            {
                try
                {
                    Thread.sleep( 500 );
                }
                catch( InterruptedException e )
                {
                    return;
                }
                JFrame monitorFrame2 = monitorFrame;
                if( monitorFrame2 == null )
                    return;
                int leftMinimum = window.getBufferSize( true );
                int leftCurrent = window.getRequiredSize( true );
                int rightMinimum = window.getBufferSize( false );
                int rightCurrent = window.getRequiredSize( false );
                leftLabel.setText( Integer.toString( leftElements.size() ) + " / " + window.getTotalCount( true ) );
                // Integer.MAX_VALUE from getRequiredSize is shown as undefined.
                leftWindowLabel.setText( leftCurrent != Integer.MAX_VALUE ? Integer.toString( leftCurrent ) + " / "
                        + Integer.toString( leftMinimum ) : "undefined" );
                rightLabel.setText( Integer.toString( rightElements.size() ) + " / " + window.getTotalCount( false ) );
                rightWindowLabel.setText( rightCurrent != Integer.MAX_VALUE ? Integer.toString( rightCurrent ) + " / "
                        + Integer.toString( rightMinimum ) : "undefined" );
                stateLabel.setText( comparingDepth > 0 ? "comparing" : "waiting" );
                depthLabel.setText( comparingDepth > 0 ? Integer.toString( comparingDepth ) : "-" );
            }
        } );
        updater.setDaemon( true );
        updater.setName( "OND Diff Monitor" );
        updater.start();
    }

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
        // Setting monitorFrame to null also ends the monitor thread on its next poll.
        if( monitorFrame != null )
        {
            monitorFrame.setVisible( false );
            monitorFrame.dispose();
            monitorFrame = null;
        }
    }

    @Override
    public void initialize( DataGeneratorListener listener, IProfile profile, GeneratorProgressListener pl,
                     PdfcRenderCache cache )
    {
        // Only pl is kept; it replaces the listener from the constructor.
        this.listener = pl;
        comparator.init( profile );
        postCompare.init( profile );
    }

    /**
     * Simple diff for two lists of elements.
     * 
     * @param leftElements the left elements
     * @param rightElements the right elements
     * @param profile the active profile
     * @param compareMatched whether matched blocks are post-compared
     * @return The diff groups
     */
    public static List<CompareDiffGroup> simpleDiff( List<DrawableElement> leftElements, List<DrawableElement> rightElements,
                                                     IProfile profile, boolean compareMatched )
    {
        // The element comparator comes first, as in ContinuousComparatorFactory: the post-compare's filters must not set the session's comparator.
        IElementComparator elementComparator = ElementComparatorFactory.createComparator( profile );
        MatchedRegionComparator postCompare = compareMatched ? new MatchedRegionComparator( profile ) : null;
        int mergeDiffs = profile.getInt( PDFCProperty.DIFF_MERGE_FACTOR );
        // Equal blocks are collected only when the merge factor is positive, which is exactly when
        // the result goes through MergeResultFilter.
        ContinuousDiff compare = new ContinuousDiff( elementComparator, postCompare, 1, mergeDiffs > 0,
                new ProgressTracker( new DataGeneratorListener() {
                    @Override
                    public void addData( Chunk chunk )
                    {
                        //do nothing
                    }
                } ) );
        // With window size 1 and the counter fed the full sizes, collectResults(true) compares all
        // elements in one call.
        compare.window.addElements( leftElements.size(), true );
        compare.window.addElements( rightElements.size(), false );
        compare.leftElements.addAll( leftElements );
        compare.rightElements.addAll( rightElements );
        List<CompareDiffGroup> result = compare.collectResults( true );
        if( mergeDiffs > 0 && !result.isEmpty() )
        {
            result = new MergeResultFilter().filterResult( result, true );
        }
        return result;
    }
    

    /**
     * Adds a page of elements into the pending block for comparing.
     *
     * @param page the page
     * @param leftDoc the side in which the pages are added
     */
    public void addPageElements( Page page, boolean leftDoc )
    {
        List<DrawableElement> elements = page.getElementList().getList();
        // The window counter is updated outside the lock, before the elements reach either list.
        window.addElements( elements.size(), leftDoc );

        synchronized( this )
        {
            // A running compare indexes leftElements and rightElements by offset, so new pages
            // wait in the pending lists until flushPending.
            if( comparingDepth > 0 )
            {
                // During comparison do not modify the lists for side effect protection.
                if( leftDoc )
                {
                    pendingLeft.addAll( elements );
                }
                else
                {
                    pendingRight.addAll( elements );
                }
            }
            else
            {
                if( leftDoc )
                {
                    leftElements.addAll( elements );
                }
                else
                {
                    rightElements.addAll( elements );
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<CompareDiffGroup> collectResults( boolean unbounded )
    {
        // unbounded true makes compare consume all buffered elements without waiting. A null
        // result from compare becomes an empty list.
        this.unbounded = unbounded;
        List<CompareDiffGroup> compareData = compare( !unbounded );
        if( compareData == null )
            return new ArrayList<>();
        return compareData;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setTotalPages( int left, int right )
    {
        // ignore
    }

    /**
     * Notify listener about the page range of the current window.
     */
    private void notifyPageRange()
    {
        if( listener != null )
        {
            // -1 stands for an empty side.
            listener.setTotals( leftElements.size() > 0 ? leftElements.get( 0 ).getPageIndex() : -1,
                                rightElements.size() > 0 ? rightElements.get( 0 ).getPageIndex() : -1 );
        }
    }

    /**
     * Notify listener that no page is currently active any more.
     */
    private void notifyPageReset()
    {
        if( listener != null )
        {
            listener.setTotals( -1, -1 );
        }
    }

    /**
     * Perform the compare.
     *
     * @param waitForData true if the compare should wait for more data, otherwise will only the available data be
     *            compared.
     * @return the compare data. If waitForData is true, but no result is produced the result will be null.
     */
    public List<CompareDiffGroup> compare( boolean waitForData )
    {
        List<CompareDiffGroup> compareData = new ArrayList<>();
        try
        {
            // After a flush more data may arrive and therefore compare should be continued until no
            // 'full' window is left ( if waitForData == false until all elements are consumed )
            int windowSize;
            do
            {
                // comparingDepth counts passes. Any non-zero value makes addPageElements divert
                // new pages into the pending lists, and the finally block resets it to 0.
                comparingDepth++;
                // Cancellation is checked once per pass; the groups found so far are returned.
                if( cancelled )
                {
                    return compareData;
                }

                int leftSize;
                int rightSize;
                int currentWindowSize = window.getWindowSize();
                // A window is used only when both buffers hold strictly more elements than the
                // window size. The budgets allow half a window of equal elements per side.
                // Example: window 200 compares the first 200 elements of each side with budgets of
                // 100 each.
                if( leftElements.size() > currentWindowSize && rightElements.size() > currentWindowSize )
                {
                    // !! windowed == false signals that no limit will be used
                    windowed = true;
                    leftSize = currentWindowSize;
                    rightSize = currentWindowSize;
                    leftBudget = currentWindowSize / 2;
                    rightBudget = currentWindowSize / 2;
                }
                else if( waitForData )
                {
                    //need to wait for additional elements, then return groups which are already found;
                    //returning null tells the caller that no more compare attempts should be made
                    return compareData.size() > 0 ? compareData : null;
                }
                else
                {
                    //use all elements
                    windowed = false;
                    leftSize = leftElements.size();
                    rightSize = rightElements.size();
                }
                //the time limit grows with the size of the compared range, at least 30 seconds
                //this number is just a rough estimate!
                timeLimitSeconds = Math.max( 30.0, 3.0 + Math.pow( Math.max( leftSize, rightSize ), 1.18 ) / 1000 );
                LinkedList<DiffStep> diffList = diffWithDeadline( leftSize < leftElements.size() ? leftElements.subList( 0, leftSize ) : leftElements,
                                                                  rightSize < rightElements.size() ? rightElements.subList( 0, rightSize ) : rightElements );
                coalesceOps( diffList );
                pairMoves( diffList );
                LinkedList<DiffBlock> chunkList = buildChunks( diffList );
                Object lastObj = null;
                for( Iterator<DiffBlock> it = chunkList.iterator(); it.hasNext(); )
                {
                    DiffBlock dc = it.next();
                    // A trailing edit block is dropped when other blocks precede it, because it
                    // may continue beyond the compared range. advance then stops at the new last
                    // block, so these elements are compared again on the next pass. A single block
                    // is never dropped, so every pass consumes something.
                    if( chunkList.size() > 1 && !it.hasNext() && !dc.equal )
                    {
                        //cut off this diff group for REs; they could be collected on the next call to compare
                        it.remove();
                        continue;
                    }
                    if( dc.equal )
                    {
                        if( postCompare != null )
                        {
                            //block of matched elements
                            int blockLen = dc.leftLen;
                            // Equal blocks have the same length on both sides, so leftLen indexes
                            // both buffers. The neighbors given to postCompare are the elements
                            // just before the block, or the anchor from an earlier pass when the
                            // block starts the buffer.
                            DrawableElement nonMatchedLeft = elementAt( leftElements, dc.leftOffset - 1, leftAnchor );
                            DrawableElement nonMatchedRight = elementAt( rightElements, dc.rightOffset - 1, rightAnchor );
                            postCompare.setContext( nonMatchedLeft, nonMatchedRight, compareData );
                            for( int pos = 0; pos < blockLen; pos++ )
                            {
                                DrawableElement left = leftElements.get( dc.leftOffset + pos );
                                DrawableElement right = rightElements.get( dc.rightOffset + pos );
                                postCompare.compareMatched( left, right );
                            }
                            // After the block, an index past the buffer end yields null rather
                            // than an anchor.
                            nonMatchedLeft = elementAt( leftElements, dc.leftOffset + blockLen, null );
                            nonMatchedRight = elementAt( rightElements, dc.rightOffset + blockLen, null );
                            postCompare.endMatchedRegion( nonMatchedLeft, nonMatchedRight );
                        }
                        if( collectResults )
                        {
                            // These groups hold sub list views of the current buffers, not copies.
                            compareData.add( new CompareDiffGroup(
                                    leftElements.subList( dc.leftOffset, dc.leftOffset + dc.leftLen ),
                                    rightElements.subList( dc.rightOffset, dc.rightOffset + dc.rightLen ) ) );
                        }
                    }
                    else if( isShiftedMove( dc.leftOffset, dc.rightOffset, dc.leftLen, dc.rightLen ) )
                    {
                        // a changed block
                        List<PagedElement> deletedElements = new ArrayList<>( leftElements.subList( dc.leftOffset, dc.leftEnd() ) );
                        // isShiftedMove returns false for a change that is only a hyphenated word;
                        // such a change is dropped. Reported elements are copied, so later
                        // trimming of the buffers leaves the group intact.
                        List<PagedElement> newElements = new ArrayList<>( rightElements.subList( dc.rightOffset, dc.rightEnd() ) );
                        // the neighbors of the changed block
                        DrawableElement leftPrev = elementAt( leftElements, dc.leftOffset - 1, leftAnchor );
                        DrawableElement leftNext = elementAt( leftElements, dc.leftEnd(), null );
                        DrawableElement rightPrev = elementAt( rightElements, dc.rightOffset - 1, rightAnchor );
                        DrawableElement rightNext = elementAt( rightElements, dc.rightEnd(), null );
                        // Before the buffer start the neighbors fall back to the anchors; past its
                        // end they are null.
                        compareData.add( new CompareDiffGroup( deletedElements, newElements, leftPrev, rightPrev, leftNext,
                                rightNext, DiffGroup.GroupType.AddedOrRemoved ) );
                    }
                }
                DiffBlock lastDc = chunkList.size() > 0 ? chunkList.getLast() : null;
                // A missing or empty last block means nothing was consumed. Stopping here prevents
                // an endless loop over the same buffer.
                if( lastDc == null || lastDc.leftEnd() == 0 && lastDc.rightEnd() == 0 )
                {
                    // nothing left to consume
                    notifyPageReset();
                    break;
                }
                // advance must run after all groups are built, because the block offsets index the
                // untrimmed buffers. Passing waitForData makes advance copy the remaining elements
                // into new lists.
                advance( lastDc, waitForData );
                notifyPageRange();
                // Without waitForData the loop ends only through the break above. With it, passes
                // continue while both buffers still hold a full window.
                windowSize = window.getWindowSize();
            }
            while( !waitForData || leftElements.size() >= windowSize && rightElements.size() >= windowSize );
        }
        finally
        {
            // Pages that arrived during the compare are appended only after the last pass, so the
            // buffers stay unchanged while offsets computed from them are in use.
            flushPending();
            comparingDepth = 0;
        }
        return compareData;
    }

    private DrawableElement elementAt( List<DrawableElement> list, int index, DrawableElement fallback )
    {
        return index >= 0 && index < list.size() ? list.get( index ) : fallback;
    }

    /**
     * Sync the page buffers into the main lists if they have been blocked during compare.
     */
    private synchronized void flushPending()
    {
        // Synchronized like the block in addPageElements, so no page is added while the pending
        // lists are moved.
        if( pendingLeft.size() > 0 )
        {
            leftElements.addAll( pendingLeft );
            pendingLeft.clear();
        }
        if( pendingRight.size() > 0 )
        {
            rightElements.addAll( pendingRight );
            pendingRight.clear();
        }
    }

    /**
     * Check whether a 3:1 text change is a word hyphenated over a line break and therefore must not be reported.
     * 
     * @param leftOfs the left index in leftElements
     * @param rightOfs the right index in rightElements
     * @param leftLen the length on left side
     * @param rightLen the length on right side
     * @return false if the change must not be reported.
     */
    private boolean isShiftedMove( int leftOfs, int rightOfs, int leftLen, int rightLen )
    {
        // Only a 3:1 change of text elements is inspected; every other shape is reported.
        if( ( leftLen == 3 && rightLen == 1 || leftLen == 1 && rightLen == 3 ) )
        {
            if( kindOf( leftElements, leftOfs, leftLen ) == TextKind.text
                    && kindOf( rightElements, rightOfs, rightLen ) == TextKind.text )
            {
                List<DrawableElement> text = leftLen == 3 ? leftElements : rightElements;
                int textOfs = leftLen == 3 ? leftOfs : rightOfs;
                // Three elements on one line (y within 1) are a real change.
                if( Math.abs( text.get( textOfs ).getY() - text.get( textOfs + 2 ).getY() ) < 1 )
                {
                    // On the same line
                    return true;
                }
                List<DrawableElement> nontext = leftLen == 3 ? rightElements : leftElements;
                int nontextOfs = leftLen == 3 ? rightOfs : leftOfs;
                // With a middle element "-", the change is suppressed when the single word equals
                // the three joined without the hyphen or with it. Example: "exam", "-", "ple"
                // against "example" or "exam-ple".
                if( elementText( text.get( textOfs + 1 ) ).equals( "-" ) )
                {
                    final String textWord = elementText( (WordElement)nontext.get( nontextOfs ) );
                    final StringBuilder s1 = new StringBuilder();
                    final StringBuilder s2 = new StringBuilder();
                    for( int i = 0; i < 3; i++ )
                    {
                        final String str = elementText( (WordElement)text.get( textOfs + i ) );
                        if( i != 1 )
                        {
                            s1.append( str );
                        }
                        s2.append( str );
                    }
                    if( textWord.equals( s1.toString() ) )
                    {
                        return false;
                    }
                    if( textWord.equals( s2.toString() ) )
                    {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private String elementText( DrawableElement element )
    {
        // TextWord uses its compare word, Text its text, and any other element its label.
        if( element.getType() == ElementType.TextWord )
        {
            return ( (WordElement)element ).getCompareWord();
        }
        else if( element.getType() == ElementType.Text )
        {
            return ( (TextElement)element ).getText();
        }
        else
        {
            return element.getLabel();
        }
    }

    /**
     * Coalesce the ops of the same kind between two equal ops.
     */
    private void coalesceOps( LinkedList<DiffStep> diffList )
    {
        // Example: DELETE(2) INSERT(1) DELETE(3) EQUAL(4) becomes DELETE(5) INSERT(1) EQUAL(4).
        // Each op keeps the position of its first occurrence.
        DiffStep lastInsert = null;
        DiffStep lastDelete = null;
        for( ListIterator<DiffStep> lit = diffList.listIterator(); lit.hasNext(); )
        {
            DiffStep dp = lit.next();
            switch( dp.op )
            {
                case INSERT:
                    if( lastInsert == null )
                        lastInsert = dp;
                    else
                    {
                        lastInsert.length += dp.length;
                        lit.remove();
                    }
                    break;
                case DELETE:
                    if( lastDelete == null )
                        lastDelete = dp;
                    else
                    {
                        lastDelete.length += dp.length;
                        lit.remove();
                    }
                    break;
                case EQUAL:
                    lastInsert = lastDelete = null;
                    break;
            }
        }
    }

    /**
     * Converts the single diff operations to blocks.
     * 
     * @param diffList the single diff operations
     * @return the chunks
     */
    LinkedList<DiffBlock> buildChunks( LinkedList<DiffStep> diffList )
    {
        // Consecutive steps of the same equality form one block. A non-equal block sums DELETE
        // lengths on the left and INSERT lengths on the right. Offsets are running sums from 0, so
        // they index the buffers of this pass.
        LinkedList<DiffBlock> chunkList = new LinkedList<>();
        DiffBlock dc = null;
        for( ListIterator<DiffStep> lit = diffList.listIterator(); lit.hasNext(); )
        {
            DiffStep dp = lit.next();
            if( dc == null )
            {
                dc = new DiffBlock( dp, 0, 0 );
            }
            else
            {
                DiffBlock newDc = dc.merge( dp );
                if( newDc != null )
                {
                    // if not null, a new diff difference block is started
                    chunkList.add( dc );
                    dc = newDc;
                }
            }
        }
        if( dc != null )
        {
            // possible last diff difference block
            chunkList.add( dc );
        }
        alignEdits( chunkList );
        slideEdits( chunkList );
        return chunkList;
    }

    /**
     * Merges equal blocks into a neighboring edit if that edit contains the same elements.
     * 
     * @param chunkList the list of blocks
     */
    @SuppressWarnings("null")
    private void slideEdits( LinkedList<DiffBlock> chunkList )
    {
        ListIterator<DiffBlock> lit = chunkList.listIterator();
        DiffBlock prePrevDC = null;
        DiffBlock prevDC = null;
        for( ; lit.hasNext(); )
        {
            DiffBlock dc = lit.next();
            if( !dc.equal )
            {
                // do not modify the edit, only the equals
                prePrevDC = prevDC;
                prevDC = dc;
                continue;
            }
            // try to merge with the previous edit
            if( prevDC != null && prePrevDC != null && lit.hasNext() )
            {
                // Only a pure insert or delete can slide, and it needs an equal block before it
                // and another block after dc. Example on the left side: equal[..], delete[X Y Z],
                // equal[X], edit[..] becomes equal[.. X] followed by an edit covering Y Z X and
                // the following edit, because the equal X repeats the start of the delete.
                if( !prevDC.isChange() )
                {
                    boolean mergeNext = false;
                    if( prevDC.leftLen > dc.leftLen )
                    {
                        // merge edit to the left
                        mergeNext = sameElements( leftElements.subList( dc.leftOffset, dc.leftEnd() ),
                                                  leftElements.subList( prevDC.leftOffset, prevDC.leftOffset + dc.leftLen ) );
                    }
                    else if( prevDC.rightLen > dc.rightLen )
                    {
                        // merge edit to the right
                        mergeNext = sameElements( rightElements.subList( dc.rightOffset, dc.rightEnd() ),
                                                  rightElements.subList( prevDC.rightOffset, prevDC.rightOffset + dc.rightLen ) );
                    }
                    if( mergeNext )
                    {
                        if( mergeWithPrevious( lit, dc, prevDC, prePrevDC ) )
                        {
                            //merged with previous, now erase operation at the pointer position
                            dc = null;
                        }
                    }
                }
            }
            // try to merge with the following edit
            if( lit.hasNext() && dc != null && prevDC != null )
            {
                // This is the mirror case: dc repeats the end of the following pure edit. The
                // equal block after that edit grows backward over dc, and prevDC absorbs the edit.
                DiffBlock nextDC = lit.next();
                boolean mergePrev = false;
                if( !nextDC.isChange() && lit.hasNext() )
                {
                    if( nextDC.leftLen > dc.leftLen )
                    {
                        // merge edit to the left
                        mergePrev = sameElements( leftElements.subList( dc.leftOffset, dc.leftEnd() ),
                                                  leftElements.subList( nextDC.leftEnd() - dc.leftLen, nextDC.leftEnd() ) );
                    }
                    else if( nextDC.rightLen > dc.rightLen )
                    {
                        // merge edit to the right
                        mergePrev = sameElements( rightElements.subList( dc.rightOffset, dc.rightEnd() ),
                                                  rightElements.subList( nextDC.rightEnd() - dc.rightLen, nextDC.rightEnd() ) );
                    }
                }
                if( mergePrev )
                {
                    if( mergeWithNext( lit, dc, nextDC ) )
                    {
                        //merged with next, now erase the reference to this operation
                        dc = null;
                    }
                }
                else
                {
                    // no merge, restore ptr to use as next entry for next loop
                    lit.previous();
                }
            }
            prePrevDC = prevDC;
            prevDC = dc;
        }
    }

    /**
     * Moves a one-sided edit between two equal blocks to the position with the smallest vertical extent.
     * 
     * @param chunkList the list of blocks
     */
    private void alignEdits( LinkedList<DiffBlock> chunkList )
    {
        ListIterator<DiffBlock> lit = chunkList.listIterator();
        @SuppressWarnings("unused")
        DiffBlock preprevDC = null;
        DiffBlock nextDC = null;
        DiffBlock prevDC = null;
        DiffBlock dc = null;
        for( ; lit.hasNext(); )
        {
            prevDC = dc;
            dc = lit.next();
            if( lit.hasNext() )
            {
                nextDC = lit.next();
                lit.previous();
            }
            // Only a pure delete or insert of at least two elements between two equal blocks is
            // shifted. A shift trades equal elements between the edit and its neighbors. Equal
            // blocks have the same length on both sides, so bestDelta is applied to both sides.
            if( !dc.equal && prevDC != null && prevDC.equal && nextDC != null && nextDC.equal )
            {
                // only equal-change-equal blocks can be optimised
                int bestDelta = 0;
                if( dc.rightLen == 0 && dc.leftLen >= 2 )
                {
                    // only left elements (delete)
                    double bestScore = edgeDelta( dc, true, bestDelta );
                    // go line up (or down)
                    for( int pos = 1; pos <= dc.leftLen && pos <= prevDC.leftLen
                            && isEqual( leftElements.get( dc.leftOffset - pos ),
                                    leftElements.get( nextDC.leftOffset - pos ) ); pos++ )
                    {
                        // Shift up by pos while the element before the edit equals the last edit
                        // element shifted the same way.
                        double score = edgeDelta( dc, true, -pos );
                        if( score < bestScore )
                        {
                            bestDelta = -pos;
                            bestScore = score;
                        }
                    }
                    // Shift down while the first edit elements repeat at the start of the
                    // following equal block. Only a strictly smaller extent replaces the best, so
                    // ties keep the earlier shift.
                    for( int pos = 0; pos < dc.leftLen && pos < nextDC.leftLen
                            && isEqual( leftElements.get( dc.leftOffset + pos ),
                                    leftElements.get( nextDC.leftOffset + pos ) ); pos++ )
                    {
                        double score = edgeDelta( dc, true, pos );
                        if( score < bestScore )
                        {
                            bestDelta = pos;
                            bestScore = score;
                        }
                    }
                }
                else if( dc.leftLen == 0 && dc.rightLen >= 2 )
                {
                    // only right elements (insert)
                    double bestScore = edgeDelta( dc, false, bestDelta );
                    // go line up (or down)
                    for( int pos = 1; pos <= dc.rightLen && pos <= prevDC.rightLen
                            && isEqual( rightElements.get( dc.rightOffset - pos ),
                                    rightElements.get( nextDC.rightOffset - pos ) ); pos++ )
                    {
                        double score = edgeDelta( dc, false, -pos );
                        if( score < bestScore )
                        {
                            bestDelta = -pos;
                            bestScore = score;
                        }
                    }
                    for( int pos = 0; pos < dc.rightLen && pos < nextDC.rightLen
                            && isEqual( rightElements.get( dc.rightOffset + pos ),
                                    rightElements.get( nextDC.rightOffset + pos ) ); pos++ )
                    {
                        double score = edgeDelta( dc, false, pos );
                        if( score < bestScore )
                        {
                            bestDelta = pos;
                            bestScore = score;
                        }
                    }
                }
                // Example: a delete of left[5..7) with bestDelta -1. prevDC loses one element, the
                // delete covers left[4..6), and the next equal block starts one earlier and grows
                // by one.
                if( bestDelta != 0 )
                {
                    prevDC.leftLen += bestDelta;
                    dc.leftOffset += bestDelta;
                    nextDC.leftOffset += bestDelta;
                    nextDC.leftLen -= bestDelta;
                    prevDC.rightLen += bestDelta;
                    dc.rightOffset += bestDelta;
                    nextDC.rightOffset += bestDelta;
                    nextDC.rightLen -= bestDelta;
                }
            }
        }
    }

    /**
     * Compare if elements are hash-equal and similar.
     * 
     * @param a the left ele.
     * @param b the right ele.
     * @return true if similar.
     */
    private boolean isEqual( DrawableElement a, DrawableElement b )
    {
        // The compare hash is a cheap rejection before the type and comparator checks.
        if( a.getCompareHash() != b.getCompareHash() )
            return false;
        if( a.getType() != b.getType() )
            return false;
        // Images are equal only with equal non-null cache keys; a null key never matches.
        if( a.getType() == ElementType.Image )
        {
            // Can not compare images, check the cached key.
            Object keyA = ( (ImageElement)a ).getCacheKey();
            Object keyB = ( (ImageElement)b ).getCacheKey();
            return keyA != null ? keyA.equals( keyB ) : false;
        }
        // defaultComparator uses a line size tolerance of 0 and does not depend on the profile
        // passed to initialize.
        return defaultComparator.isEqual( a, b );
    }

    /**
     * Vertical distance between the first and the last element of a diff block.
     * 
     * @param dc the diff
     * @param left true for left, false for right
     * @param offs the shift of the block
     * @return the delta
     */
    private double edgeDelta( DiffBlock dc, boolean left, int offs )
    {
        DrawableElement o1;
        DrawableElement o2;
        if( left )
        {
            if( dc.leftLen <= 0 )
            {
                return Integer.MAX_VALUE;
            }
            o1 = leftElements.get( dc.leftOffset + offs );
            o2 = leftElements.get( dc.leftOffset + dc.leftLen - 1 + offs );
        }
        else
        {
            if( dc.rightLen <= 0 )
            {
                return Integer.MAX_VALUE;
            }
            o1 = rightElements.get( dc.rightOffset + offs );
            o2 = rightElements.get( dc.rightOffset + dc.rightLen - 1 + offs );
        }
        // This is signed: negative when the last element lies above the first. An empty side
        // scores Integer.MAX_VALUE, so it never wins.
        return o2.getY() - o1.getY();
    }

    /**
     * Merges the equal block into the following equal block and the following edit into the previous edit.
     * 
     * @param dcIt iterator
     * @param dc equal block
     * @param prDC following edit block to merge
     * @return true if successful
     */
    boolean mergeWithNext( ListIterator<DiffBlock> dcIt, DiffBlock dc, DiffBlock prDC )
    {
        // Precondition: the cursor is just past prDC, the pure edit whose last dc lengths repeat
        // dc, and the block after prDC is an equal block.
        DiffBlock nextDC = dcIt.next();
        // extend the following equal block by dc
        nextDC.leftOffset -= dc.leftLen;
        nextDC.leftLen += dc.leftLen;
        nextDC.rightOffset -= dc.rightLen;
        nextDC.rightLen += dc.rightLen;
        // set ptr to dc
        dcIt.previous();
        // These three steps back pass the equal block, prDC and dc, leaving the cursor before dc.
        dcIt.previous();
        dcIt.previous();
        // delete dc
        dcIt.remove();
        // go forward to prDC
        dcIt.next();
        // delete prDC
        dcIt.remove();
        // add prDC to the previous edit
        DiffBlock combDC = dcIt.previous();
        // prevDC keeps its offset; its end now meets the start of the extended equal block.
        combDC.leftLen += prDC.leftLen;
        combDC.rightLen += prDC.rightLen;
        return true;
    }

    /**
     * Merges the equal block into the equal block before the previous edit and the previous edit into the following
     * block.
     * 
     * @param dcIt iterator pointing to the next entry; must be after dc
     * @param dc equals block
     * @param prDC edits block to merge
     * @param prePrDC equal block before the edit
     * @return true if merge successful
     */
    boolean mergeWithPrevious( ListIterator<DiffBlock> dcIt, DiffBlock dc, DiffBlock prDC, DiffBlock prePrDC )
    {
        // add the lengths of dc to prePrDC (left, right)
        prePrDC.leftLen += dc.leftLen;
        // Precondition: the first dc lengths of prDC repeat dc, and the cursor is just past dc.
        // prePrDC takes over dc's share, and the block after dc moves its start back by prDC, so
        // the offsets stay contiguous.
        prePrDC.rightLen += dc.rightLen;
        // remove dc and prDC
        dcIt.previous(); // set to dc
        dcIt.remove(); // remove dc
        dcIt.previous(); // set to prev
        dcIt.remove(); // remove prDC
        // and extend the following block by prDC
        DiffBlock combDC = dcIt.next();
        combDC.leftLen += prDC.leftLen;
        combDC.rightLen += prDC.rightLen;
        combDC.leftOffset -= prDC.leftLen;
        combDC.rightOffset -= prDC.rightLen;
        // Stepping back leaves the cursor before the merged block, so the loop visits it again.
        dcIt.previous();
        return true;
    }

    /**
     * Detects blocks moved over an equal block: a DELETE or INSERT, an EQUAL and the opposite operation with the same
     * length. If the moved elements are equal and their positions fit, the elements are swapped and the operations
     * become equal.
     *
     * @param diffList the single diff operations
     */
    private void pairMoves( LinkedList<DiffStep> diffList )
    {
        DiffStep lastEq = null;
        DiffStep beforeEq = null;
        // left and right are the start positions of beforeEq in the buffers. The finally block
        // advances them by beforeEq before the three-step window moves on.
        int left = 0, right = 0;
        for( ListIterator<DiffStep> lit = diffList.listIterator(); lit.hasNext(); )
        {
            DiffStep dp = lit.next();
            try
            {
                // The pattern sought is beforeEq = DELETE or INSERT, lastEq = EQUAL, and dp = the
                // opposite op with the same length, e.g. DELETE(2) EQUAL(5) INSERT(2).
                if( dp.op == DiffOp.EQUAL || beforeEq == null || lastEq == null || lastEq.op != DiffOp.EQUAL
                        || beforeEq.op == DiffOp.EQUAL || dp.op == beforeEq.op || dp.length != beforeEq.length )
                    continue;
                // One entry is a DELETE and the other is an INSERT.
                boolean flipped = beforeEq.op == DiffOp.DELETE;
                // flipped means the left side holds the block before the equal run and the right
                // side holds it after; otherwise it is the other way round. leftPos and rightPos
                // are the start of the equal run on each side.
                int leftPos = left;
                if( flipped )
                    leftPos += beforeEq.length;
                // An equal run of more than one element counts as part of a move only if it lies
                // on one page and spans at most 100 vertically.
                if( lastEq.length > 1 )
                {
                    DrawableElement firstElement = leftElements.get( leftPos );
                    DrawableElement lastElement = leftElements.get( leftPos + lastEq.length - 1 );
                    if( firstElement.getPageIndex() != lastElement.getPageIndex() )
                        continue;
                    // An equal block spanning more than 100 vertically is not treated as part of a move
                    if( Math.abs( firstElement.getY() - lastElement.getY() ) > 100 )
                        continue;
                }
                int rightPos = right;
                if( !flipped )
                    rightPos += beforeEq.length;
                int leftAfter = leftPos + lastEq.length;
                int rightAfter = rightPos + lastEq.length;
                // Both blocks must have the same text nature.
                if( kindOf( flipped ? rightElements : leftElements, flipped ? rightAfter : leftAfter, dp.length )
                        != kindOf( flipped ? leftElements : rightElements, flipped ? left : right, beforeEq.length ) )
                    continue;
                // Both candidate blocks are copied and sorted with alignAndSort, so they are
                // compared regardless of their reading order.
                List<DrawableElement> deletedElements = new ArrayList<>( leftElements.subList( flipped ? left : leftAfter,
                                                                                               ( flipped ? left : leftAfter ) + dp.length ) );
                List<DrawableElement> newElements = new ArrayList<>( rightElements.subList( flipped ? rightAfter : right,
                                                                                            ( flipped ? rightAfter : right ) + dp.length ) );
                ElementSorter.alignAndSort( deletedElements, 0.15, false );
                ElementSorter.alignAndSort( newElements, 0.15, false );

                if( !sameElements( deletedElements, newElements ) )
                {
                    continue;
                }
                // deletedEle and newEle are the equal runs on both sides; they serve as the
                // reference position of the move.
                List<DrawableElement> deletedEle = leftElements.subList( leftPos, leftPos + lastEq.length );
                List<DrawableElement> newEle = rightElements.subList( rightPos, rightPos + lastEq.length );
                if( isMovedBlock( deletedElements, newElements, deletedEle, newEle ) )
                {
                    // The step before the equal run becomes EQUAL. The buffer on one side is
                    // rewritten in place so both sides read [equal run][moved block]. buildChunks
                    // merges consecutive EQUAL steps, so only their summed length matters.
                    beforeEq.op = DiffOp.EQUAL;
                    if( flipped )
                    {
                        List<DrawableElement> movedText = new ArrayList<>( leftElements.subList( left, left
                                + beforeEq.length ) );
                        for( int j = 0; j < lastEq.length; j++ )
                        {
                            leftElements.set( left + j, leftElements.get( leftPos + j ) );
                        }
                        for( int j = 0; j < movedText.size(); j++ )
                        {
                            leftElements.set( left + lastEq.length + j, movedText.get( j ) );
                        }
                    }
                    else
                    {
                        List<DrawableElement> movedText = new ArrayList<>( rightElements.subList( rightPos,
                                                                                                  rightPos
                                                                                                      + lastEq.length ) );
                        for( int j = dp.length - 1; j >= 0; j-- )
                        {
                            rightElements.set( right + lastEq.length + j, rightElements.get( right + j ) );
                        }
                        for( int j = 0; j < movedText.size(); j++ )
                        {
                            rightElements.set( right + j, movedText.get( j ) );
                        }
                    }
                    // dp is removed from the list and set to null, so lastEq becomes null and
                    // these steps cannot start another pair.
                    lit.remove();
                    dp = null;
                }
            }
            finally
            {
                // This runs for every step, including those left through continue, so the
                // positions stay in step with the list.
                if( beforeEq != null )
                {
                    switch( beforeEq.op )
                    {
                        case EQUAL:
                            left += beforeEq.length;
                            right += beforeEq.length;
                            break;
                        case DELETE:
                            left += beforeEq.length;
                            break;
                        case INSERT:
                            right += beforeEq.length;
                            break;
                    }
                }
                beforeEq = lastEq;
                lastEq = dp;
            }
        }
    }

    /**
     * Check if a block of elements has been moved instead of a changed.
     *
     * @param leftBlock the sorted left elements of the moved block
     * @param rightBlock the sorted right elements of the moved block
     * @param left the left equal block
     * @param right the right equal block
     * @return true if the given elements have been moved.
     */
    @SuppressWarnings("boxing")
    private boolean isMovedBlock( List<DrawableElement> leftBlock, List<DrawableElement> rightBlock,
                                  List<DrawableElement> left, List<DrawableElement> right )
    {
        // First, check if the old and new elements lie on the same side of the page. If not, it is an indication it is
        // not a moved block
        final boolean leftDiff = first( leftBlock ).getX() >= last( left ).getX();
        // leftDiff means the moved block on the left starts at or right of the end of the equal
        // run. The right side must agree; otherwise the block is not treated as moved.
        if( leftDiff && first( rightBlock ).getX() < last( right ).getX()
                || !leftDiff && first( rightBlock ).getX() > last( right ).getX() )
            return false;
        // If it is, the first old / last new should have a similar position.
        DrawableElement oldLelement;
        DrawableElement newLelement;
        DrawableElement oldRelement;
        DrawableElement newRelement;
        if( leftDiff )
        {
            oldLelement = first( leftBlock ); // Old position
            newLelement = last( left ); // New position
            oldRelement = first( rightBlock ); // Old position
            newRelement = last( right ); // New position
        }
        else
        {
            oldLelement = last( leftBlock ); // Old position
            newLelement = first( left ); // New position
            oldRelement = last( rightBlock ); // Old position
            newRelement = first( right ); // New position
        }
        // These are the offsets between the old position of the block and the adjacent edge of the
        // equal run on each side.
        double xL = oldLelement.getX() - newLelement.getX();
        double yL = oldLelement.getY() - newLelement.getY();
        double xR = oldRelement.getX() - newRelement.getX();
        double yR = oldRelement.getY() - newRelement.getY();
        // The vertical tolerance is at least 1, raised to a quarter of the tallest word height
        // found in the left equal run and the left moved block.
        double yThresh = 1;
        for( DrawableElement element : left )
        {
            if( element instanceof WordElement )
                yThresh = Math.max( yThresh, ( (WordElement)element ).getStyle().getTextHeight() * 0.25 );
        }
        for( DrawableElement element : leftBlock )
        {
            if( element instanceof WordElement )
                yThresh = Math.max( yThresh, ( (WordElement)element ).getStyle().getTextHeight() * 0.25 );
        }
        for( DrawableElement element : leftBlock )
        {
            if( element instanceof WordElement )
                yThresh = Math.max( yThresh, ( (WordElement)element ).getStyle().getTextHeight() * 0.25 );
        }

        // Moved blocks are elements that are changed, but their position was consistent
        // so a consistent direction but not a too strong change
        if( ( xL == 0 || xR == 0 || Math.signum( xL ) == Math.signum( xR ) )
                && Math.signum( yL ) != Math.signum( yR )
                && !( Math.abs( yL ) > yThresh || Math.abs( yR ) > yThresh ) )
            return true;
        return false;
    }

    private <T> T first( List<T> list )
    {
        return list.get( 0 );
    }

    private <T> T last( List<T> list )
    {
        return list.get( list.size() - 1 );
    }

    /** Coarse text nature class used by the move-block pairing prefilter. */
    private enum TextKind
    {
        text, nonText, mixed;

        private static TextKind of( DrawableElement element )
        {
            switch( element.getType() )
            {
                // Text and TextWord count as text; every other type is nonText.
                case Text:
                case TextWord:
                    return text;
                default:
                    return nonText;
            }
        }
    }

    /**
     * The text nature of a span, or {@link TextKind#mixed} when its elements disagree or the span is empty.
     */
    private TextKind kindOf( List<DrawableElement> elements, int offset, int length )
    {
        // An empty span is mixed, so it never counts as text or nonText.
        if( length == 0 )
            return TextKind.mixed;
        TextKind kind = TextKind.of( elements.get( offset ) );
        for( int j = 1; j < length; j++ )
        {
            if( TextKind.of( elements.get( offset + j ) ) != kind )
                return TextKind.mixed;
        }
        return kind;
    }

    /**
     * Remove all elements with index smaller than pointer and adjust buffer.
     * 
     * @param lastDc the chunk which start pointer must contain the first element that should be removed from the
     *            buffer list
     * @param equal true to copy the remaining elements into new lists
     */
    private void advance( DiffBlock lastDc, boolean equal )
    {
        // lastDc is the last kept block, so everything up to its end on each side is consumed.
        final int leftNext = lastDc.leftEnd();
        final int rightNext = lastDc.rightEnd();
        window.removeElements( leftNext, rightNext );
        /* set left/right anchor to left/right of the deleted region */
        if( leftNext > 0 )
        {
            // Anchors are read before the buffers are trimmed. For an edit the anchor is the
            // element before it, or null at the buffer start; for an equal block it is its last
            // element. When nothing is consumed on a side, that anchor keeps its previous value.
            leftAnchor = !lastDc.equal ? lastDc.leftOffset > 0 ? leftElements.get( lastDc.leftOffset - 1 ) : null
                                       : leftElements.get( leftNext - 1 );
        }
        if( rightNext > 0 )
        {
            rightAnchor = !lastDc.equal ? lastDc.rightOffset > 0 ? rightElements.get( lastDc.rightOffset - 1 ) : null
                                        : rightElements.get( rightNext - 1 );
        }
        // Each buffer becomes a view of its unconsumed tail.
        leftElements = leftElements.subList( leftNext, leftElements.size() );
        rightElements = rightElements.subList( rightNext, rightElements.size() );
        // Copying into new lists detaches the buffers from the consumed head.
        if( equal )
        {
            // For runtime protection open a new list.
            leftElements = new ArrayList<>( leftElements );
            rightElements = new ArrayList<>( rightElements );
        }
    }

    /**
     * Build a diff list with a deadline derived from the time limit.
     * 
     * @param leftList the left elements.
     * @param rightList the right elements.
     * @return LinkedList of Diff objects
     */
    private LinkedList<DiffStep> diffWithDeadline( List<DrawableElement> leftList, List<DrawableElement> rightList )
    {
        long endtime;
        if( timeLimitSeconds <= 0 )
        {
            // No limit specified.
            endtime = Long.MAX_VALUE;
        }
        else
        {
            // Example: 55.5 seconds gives a deadline 55500 ms from now.
            endtime = System.currentTimeMillis() + (long)( timeLimitSeconds * 1000.0 );
        }
        return diffRange( leftList, rightList, endtime );
    }

    /**
     * Checks whether both lists have equal elements at every position.
     * 
     * @param head1 the first list
     * @param head2 the second list
     * @return true if all elements are equal
     */
    private boolean sameElements( List<DrawableElement> head1, List<DrawableElement> head2 )
    {
        if( head1.size() != head2.size() )
            return false;
        for( int i = 0; i < head1.size(); i++ )
        {
            if( !comparator.isEqual( head1.get( i ), head2.get( i ) ) )
                return false;
        }
        return true;
    }

    /**
     * Find the differences between two lists of elements.
     *
     * @param left List of elements.
     * @param right List of elements
     * @param endtime deadline of the diff.
     * @return LinkedList of Diff objects.
     */
    private LinkedList<DiffStep> diffRange( List<DrawableElement> left, List<DrawableElement> right,
                                            long endtime )
    {
        if( left == null || right == null )
        {
            throw new IllegalArgumentException( "Null inputs. (diff_main)" );
        }

        // Check for equality (speedup).
        LinkedList<DiffStep> diffs;
        // Identical lists give one EQUAL step. Two empty lists give an empty list, which compare
        // treats as nothing left to consume.
        if( sameElements( left, right ) )
        {
            diffs = new LinkedList<>();
            if( left.size() != 0 )
            {
                diffs.add( new DiffStep( DiffOp.EQUAL, Math.max( left.size(), right.size() ) ) );
            }
            return diffs;
        }

        // Trim off common prefix (speedup).
        int commonlength = commonPrefix( left, right );
        boolean viewPoint = windowed;
        // While windowed, a common prefix longer than either budget ends window mode at once: the
        // pass then reports only EQUAL(min budget) and consumes just that much. Example: window
        // 200 gives budgets 100/100; a prefix of 150 yields EQUAL(100), and the other 50 elements
        // stay buffered for the next pass.
        if( windowed && ( commonlength > leftBudget || commonlength > rightBudget ) )
        {
            // The prefix already exhausts a budget. Lets stay in the current view point
            int minLength = Math.min( leftBudget, rightBudget );
            windowed = false;
            diffs = new LinkedList<>();
            diffs.addFirst( new DiffStep( DiffOp.EQUAL, minLength ) );
            return diffs;
        }
        List<DrawableElement> commonPrefix = left.subList( 0, commonlength );
        left = left.subList( commonlength, left.size() );
        right = right.subList( commonlength, right.size() );

        // Trim off common suffix (speedup).
        commonlength = commonSuffix( left, right );
        List<DrawableElement> commonSuffix = left.subList( left.size() - commonlength, left.size() );
        left = left.subList( 0, left.size() - commonlength );
        right = right.subList( 0, right.size() - commonlength );
        boolean wasWindowed = windowed;

        // Remove the equal sub-blocks from the budget.
        int sliceLength = commonPrefix.size();
        // The budgets shrink by the prefix only while still windowed, so the middle part is
        // measured against what is left of the window.
        if( sliceLength != 0 && windowed )
        {
            leftBudget -= sliceLength;
            rightBudget -= sliceLength;
        }
        // Compute the diff on the hopefully smaller middle part.
        diffs = diffCore( left, right, endtime );
        // Restore the prefix and suffix and account for the regained budget.
        if( sliceLength != 0 )
        {
            // The prefix length is given back to the budgets when this call started in window mode
            // and diffCore ended it.
            if( viewPoint && !windowed )
            {
                leftBudget += sliceLength;
                rightBudget += sliceLength;
            }
            diffs.addFirst( new DiffStep( DiffOp.EQUAL, sliceLength ) );
        }
        sliceLength = commonSuffix.size();
        if( sliceLength != 0 )
        {
            // When window mode ended inside diffCore, its result covers only a leading part (see
            // bisectSplit and the windowed half-match branch). The suffix is then left out, and
            // its elements stay in the buffer for a later pass.
            if( !wasWindowed || windowed )
            {
                // The suffix was not part of an active window.
                diffs.addLast( new DiffStep( DiffOp.EQUAL, sliceLength ) );
            }
        }
        return diffs;
    }

    /**
     * Find the differences between two lists of elements. Assumes that the lists do not have any common prefix or
     * suffix.
     * 
     * @param left List of elements.
     * @param right List of elements
     * @param endtime deadline of the diff.
     * @return LinkedList of Diff objects.
     */
    private LinkedList<DiffStep> diffCore( List<DrawableElement> left, List<DrawableElement> right, long endtime )
    {
        LinkedList<DiffStep> diffs = new LinkedList<>();
        if( left.size() == 0 )
        {
            // Just add some text (speedup).
            diffs.add( new DiffStep( DiffOp.INSERT, right.size() ) );
            return diffs;
        }

        if( right.size() == 0 )
        {
            // Just delete some text (speedup).
            diffs.add( new DiffStep( DiffOp.DELETE, left.size() ) );
            return diffs;
        }

        List<DrawableElement> longList = left.size() > right.size() ? left : right;
        List<DrawableElement> shortList = left.size() > right.size() ? right : left;
        // Example: left [A B C D] and right [B C] give DELETE(1) EQUAL(2) DELETE(1). The outer
        // steps may have length 0.
        int i = indexOfSublist( longList, shortList, 0 );
        if( i != -1 )
        {
            DiffOp op = ( left.size() > right.size() ) ? DiffOp.DELETE : DiffOp.INSERT;
            diffs.add( new DiffStep( op, i ) );
            diffs.add( new DiffStep( DiffOp.EQUAL, shortList.size() ) );
            diffs.add( new DiffStep( op, longList.size() - ( i + shortList.size() ) ) );
            return diffs;
        }

        // A single element not contained in the other list has no equality, so both sides are
        // replaced.
        if( shortList.size() == 1 )
        {
            // Single element.
            // After the previous speedup, the element can't be an equality.
            diffs.add( new DiffStep( DiffOp.DELETE, left.size() ) );
            diffs.add( new DiffStep( DiffOp.INSERT, right.size() ) );
            return diffs;
        }

        // Check to see if the problem can be split in two.
        List<DrawableElement>[] hm = halfMatch( left, right );
        if( hm != null )
        {
            // A half-match was found, sort out the return data.
            List<DrawableElement> text1_a = hm[0];
            List<DrawableElement> text1_b = hm[1];
            List<DrawableElement> text2_a = hm[2];
            List<DrawableElement> text2_b = hm[3];
            List<DrawableElement> mid_common = hm[4];
            if( windowed )
            {
                // We are already in the view window, lets check if we stay there
                int mcLen = mid_common.size();
                // The prefix plus the common middle fits both budgets, so window mode ends after
                // the middle; both tails are left for later passes.
                if( text1_a.size() + mcLen <= leftBudget
                        && text2_a.size() + mcLen <= rightBudget )
                {
                    // It will hold, therefore leave the window
                    windowed = false;
                    diffs = diffRange( text1_a, text2_a, endtime );
                    diffs.add( new DiffStep( DiffOp.EQUAL, mid_common.size() ) );
                }
                else if( text1_a.size() <= leftBudget && text2_a.size() <= rightBudget )
                {
                    // Only the prefix fits, so the middle is not reported in this pass.
                    windowed = false;
                    diffs = diffRange( text1_a, text2_a, endtime );
                }
                else
                {
                    diffs = diffRange( text1_a, text2_a, endtime );
                    if( diffs.size() == 0 )
                    {
                        // budget busted
                        windowed = false;
                    }
                }
            }
            else
            {
                // Send both pairs off for separate processing.
                diffs = diffRange( text1_a, text2_a, endtime );
                LinkedList<DiffStep> diffsRight = diffRange( text1_b, text2_b, endtime );
                // Merge the results.
                diffs.add( new DiffStep( DiffOp.EQUAL, mid_common.size() ) );
                diffs.addAll( diffsRight );
            }
            return diffs;
        }

        return bisect( left, right, endtime );
    }

    /**
     * Find the 'middle snake' of a diff, split the problem in two and return the recursively constructed diff. See
     * Myers 1986 paper: An O(ND) Difference Algorithm and Its Variations.
     * 
     * @param text1 List of elements.
     * @param text2 List of elements.
     * @param endTime deadline of the diff.
     * @return LinkedList of Diff objects.
     */
    private LinkedList<DiffStep> bisect( List<DrawableElement> text1, List<DrawableElement> text2, long endTime )
    {
        // Cache the text lengths to prevent multiple calls.
        int length1 = text1.size();
        int length2 = text2.size();
        // Example: lengths 5 and 3 give maxD 4 and v arrays of 8 with offset 4. Delta 2 is even,
        // so overlaps are checked on the reverse path.
        int maxD = ( length1 + length2 + 1 ) / 2;
        int vOffset = maxD;
        int vLength = 2 * maxD;
        int[] v1 = new int[vLength];
        int[] v2 = new int[vLength];
        for( int i = 0; i < vLength; i++ )
        {
            // -1 marks a diagonal not reached yet.
            v1[i] = -1;
            v2[i] = -1;
        }
        // This seeds d = 0: diagonal 1 starts at x = 0, so the first step lands on diagonal 0 at
        // the origin.
        v1[vOffset + 1] = 0;
        v2[vOffset + 1] = 0;
        int delta = length1 - length2;
        // If the total number of elements is odd, then the front path will collide with the reverse path.
        boolean front = ( delta % 2 != 0 );
        // Offsets for start and end of k loop.
        // Prevents mapping of space beyond the grid.
        int k1start = 0;
        int k1end = 0;
        int k2start = 0;
        int k2end = 0;
        for( int d = 0; d < maxD; d++ )
        {
            // Bail out if deadline is reached.
            if( System.currentTimeMillis() > endTime )
            {
                break;
            }
            // Walk the front path one step.
            for( int k1 = -d + k1start; k1 <= d - k1end; k1 += 2 )
            {
                int k1Offset = vOffset + k1;
                int x1;
                // Move down from the diagonal above at the lower edge or when it reached further;
                // otherwise step right from the diagonal below.
                if( k1 == -d || k1 != d && v1[k1Offset - 1] < v1[k1Offset + 1] )
                {
                    x1 = v1[k1Offset + 1];
                }
                else
                {
                    x1 = v1[k1Offset - 1] + 1;
                }
                int y1 = x1 - k1;
                while( x1 < length1 && y1 < length2 && comparator.isEqual( text1.get( x1 ), text2.get( y1 ) ) )
                {
                    x1++;
                    y1++;
                }
                v1[k1Offset] = x1;
                if( x1 > length1 )
                {
                    // Ran off the right of the graph.
                    k1end += 2;
                }
                else if( y1 > length2 )
                {
                    // Ran off the bottom of the graph.
                    k1start += 2;
                }
                else if( front )
                {
                    // The reverse diagonal meeting forward diagonal k1 is delta - k1.
                    int k2Offset = vOffset + delta - k1;
                    if( k2Offset >= 0 && k2Offset < vLength && v2[k2Offset] != -1 )
                    {
                        // Mirror x2 onto top-left coordinate system.
                        int x2 = length1 - v2[k2Offset];
                        if( x1 >= x2 )
                        {
                            // Overlap detected.
                            return bisectSplit( text1, text2, x1, y1, endTime );
                        }
                    }
                }
            }

            // Walk the reverse path one step.
            for( int k2 = -d + k2start; k2 <= d - k2end; k2 += 2 )
            {
                int k2Offset = vOffset + k2;
                int x2;
                if( k2 == -d || k2 != d && v2[k2Offset - 1] < v2[k2Offset + 1] )
                {
                    x2 = v2[k2Offset + 1];
                }
                else
                {
                    x2 = v2[k2Offset - 1] + 1;
                }
                int y2 = x2 - k2;
                while( x2 < length1 && y2 < length2 && comparator.isEqual( text1.get( length1 - x2 - 1 ),
                                                                            text2.get( length2 - y2 - 1 ) ) )
                {
                    x2++;
                    y2++;
                }
                v2[k2Offset] = x2;
                if( x2 > length1 )
                {
                    // Ran off the left of the graph.
                    k2end += 2;
                }
                else if( y2 > length2 )
                {
                    // Ran off the top of the graph.
                    k2start += 2;
                }
                else if( !front )
                {
                    int k1Offset = vOffset + delta - k2;
                    if( k1Offset >= 0 && k1Offset < vLength && v1[k1Offset] != -1 )
                    {
                        int x1 = v1[k1Offset];
                        int y1 = vOffset + x1 - k1Offset;
                        // Mirror x2 onto top-left coordinate system.
                        x2 = length1 - x2;
                        if( x1 >= x2 )
                        {
                            // Overlap detected.
                            return bisectSplit( text1, text2, x1, y1, endTime );
                        }
                    }
                }
            }
        }
        // No commonality at all.
        LinkedList<DiffStep> diffs = new LinkedList<>();
        // No overlap was found within maxD rounds or before the deadline, so everything is replaced.
        diffs.add( new DiffStep( DiffOp.DELETE, text1.size() ) );
        diffs.add( new DiffStep( DiffOp.INSERT, text2.size() ) );
        return diffs;
    }

    /**
     * Given the location of the 'middle snake', split the diff in two parts and recurse.
     *
     * @param text1 List of elements to diff.
     * @param text2 List of elements to diff.
     * @param x Index of split point in text1.
     * @param y Index of split point in text2.
     * @param endTime deadline of the diff.
     * @return LinkedList of Diff objects.
     */
    @SuppressWarnings("unchecked")
    private LinkedList<DiffStep> bisectSplit( List<DrawableElement> text1, List<DrawableElement> text2, int x, int y,
                                              long endTime )
    {
        // server records whether this call started in window mode. If so, only the part before the
        // split point is diffed and the rest stays buffered. Window mode ends when the split lies
        // within both budgets.
        boolean server = windowed;
        if( server && x <= leftBudget && y <= rightBudget )
        {
            // The split point lies within the budget, so the window limit ends here
            windowed = false;
        }
        List<DrawableElement> text1a = text1.subList( 0, x );
        List<DrawableElement> text2a = text2.subList( 0, y );
        List<DrawableElement> text1b;
        List<DrawableElement> text2b;
        LinkedList<DiffStep> diffs;
        if( !server )
        {
            text1b = text1.subList( x, text1.size() );
            text2b = text2.subList( y, text2.size() );
            LinkedList<DiffStep> diffsRight;
            // The leading part runs on a pool thread under the current session only when all four
            // parts exceed 1000 elements; this thread diffs the tail meanwhile.
            if( text1a.size() > 1000 && text2a.size() > 1000 && text1b.size() > 1000 && text2b.size() > 1000 )
            {
                // large parts, run the first half in a background job
                ThreadPool.Work task = ThreadPool.DEFAULT.startSubThread( new DiffTask( text1a, text2a, endTime ),
                        PdfcSession.getSession() );
                diffsRight = diffRange( text1b, text2b, endTime );
                try
                {
                    diffs = (LinkedList<DiffStep>)task.get();
                }
                catch( Exception e1 )
                {
                    PDFCCore.LOGGER_CORE.error( PdfcException.create( PdfcErrorCode.errorWhileComparing, e1 ) );
                    // Fall back to a full replacement
                    diffs = new LinkedList<>();
                    diffs.add( new DiffStep( DiffOp.DELETE, text1.size() ) );
                    diffs.add( new DiffStep( DiffOp.INSERT, text2.size() ) );
                }
                diffs.addAll( diffsRight );
            }
            else
            {
                diffs = diffRange( text1a, text2a, endTime );
                diffs.addAll( diffRange( text1b, text2b, endTime ) );
            }
        }
        else
        {
            // diff the left part and stop.
            diffs = diffRange( text1a, text2a, endTime );
        }
        return diffs;
    }

    /**
     * Determine the common prefix of two lists of elements.
     * 
     * @param text1 The first list.
     * @param text2 The second list.
     * @return The number of elements common to the start of each list.
     */
    private int commonPrefix( List<DrawableElement> text1, List<DrawableElement> text2 )
    {
        int n = Math.min( text1.size(), text2.size() );
        for( int i = 0; i < n; i++ )
        {
            if( !comparator.isEqual( text1.get( i ), text2.get( i ) ) )
            {
                return i;
            }
        }
        return n;
    }

    /**
     * Determine the common suffix of two lists of elements.
     * 
     * @param text1 The first list.
     * @param text2 The second list.
     * @return The number of elements common to the end of each list.
     */
    private int commonSuffix( List<DrawableElement> text1, List<DrawableElement> text2 )
    {
        int text1_length = text1.size();
        int text2_length = text2.size();
        int n = Math.min( text1_length, text2_length );
        for( int i = 1; i <= n; i++ )
        {
            if( !comparator.isEqual( text1.get( text1_length - i ), text2.get( text2_length - i ) ) )
            {
                return i - 1;
            }
        }
        return n;
    }

    /**
     * Do the two lists share a sub list which is at least half the length of the longer list? This speedup can
     * produce non-minimal diffs.
     *
     * @param text1 First list of elements.
     * @param text2 Second list of elements.
     * @return Five element array, containing the prefix of text1, the suffix of text1, the prefix of text2, the
     *         suffix of text2 and the common middle. Or null if there was no match.
     */
    @SuppressWarnings("unchecked")
    private List<DrawableElement>[] halfMatch( List<DrawableElement> text1, List<DrawableElement> text2 )
    {
        // halfMatch can give non-minimal diffs, so it is skipped without a time limit.
        if( timeLimitSeconds <= 0 )
            return null; // Don't risk returning a non-optimal diff if we have unlimited time.
        List<DrawableElement> longtext = text1.size() > text2.size() ? text1 : text2;
        List<DrawableElement> shorttext = text1.size() > text2.size() ? text2 : text1;
        // Example: long 10 and short 4 give 4 * 2 < 10, so no half match is possible.
        if( longtext.size() < 4 || shorttext.size() * 2 < longtext.size() )
            return null; // Pointless.
        // First check if the second quarter is the seed for a half-match.
        List<DrawableElement>[] hm1;
        List<DrawableElement>[] hm2;

        // For a short list of 3000 or more, the second-quarter seed is searched on a pool thread
        // while this thread searches the third-quarter seed.
        if( shorttext.size() < 3000 )
        {
            // Example: long 10 gives seeds at 3 and 5, each 2 elements long.
            hm1 = buildHalfMatch( longtext, shorttext, ( longtext.size() + 3 ) / 4 );
            // Check again based on the third quarter.
            hm2 = buildHalfMatch( longtext, shorttext, ( longtext.size() + 1 ) / 2 );
        }
        else
        {
            // Match performed on a separate thread.
            ThreadPool.Work task = ThreadPool.DEFAULT.startSubThread( new SplitTask( longtext, shorttext, ( longtext.size() + 3 ) / 4 ),
                    PdfcSession.getSession() );
            // Check again based on the third quarter.
            hm2 = buildHalfMatch( longtext, shorttext, ( longtext.size() + 1 ) / 2 );
            try
            {
                hm1 = (List<DrawableElement>[])task.get();
            }
            catch( Exception e )
            {
                // A runtime failure of the worker is rethrown; a checked one counts as no match.
                if( e instanceof RuntimeException )
                {
                    throw (RuntimeException)e;
                }
                hm1 = null;
            }
        }
        List<DrawableElement>[] hm;
        if( hm1 == null && hm2 == null )
        {
            return null;
        }
        else if( hm2 == null )
        {
            hm = hm1;
        }
        else if( hm1 == null )
        {
            hm = hm2;
        }
        else
        {
            // Both matched. Select the longest.
            hm = hm1[4].size() > hm2[4].size() ? hm1 : hm2;
        }

        // A half-match was found, sort out the return data.
        if( text1.size() > text2.size() )
        {
            // hm is in long/short order; otherwise it is swapped so entries 0 and 1 always belong
            // to text1.
            return hm;
        }
        else
        {
            return new List[] { hm[2], hm[3], hm[0], hm[1], hm[4] };
        }
    }

    /**
     * Does a sub list of shorttext exist within longtext such that the sub list is at least half the length of
     * longtext?
     * 
     * @param longtext Longer list.
     * @param shorttext Shorter list.
     * @param i Start index of quarter length sub list within longtext.
     * @return Five element list, containing the prefix of longtext, the suffix of longtext, the prefix of shorttext,
     *         the suffix of shorttext and the common middle. Or null if there was no match.
     */
    @SuppressWarnings("unchecked")
    private List<DrawableElement>[] buildHalfMatch( final List<DrawableElement> longtext,
                                                    final List<DrawableElement> shorttext,
                                                    final int i )
    {
        // Start with a 1/4 length sub list at position i as a seed.
        List<DrawableElement> seed = longtext.subList( i, i + longtext.size() / 4 );
        int j = -1;
        List<DrawableElement> best_common = new ArrayList<>();
        List<DrawableElement> best_longtext_a = new ArrayList<>();
        List<DrawableElement> best_longtext_b = new ArrayList<>();
        List<DrawableElement> best_shorttext_a = new ArrayList<>();
        List<DrawableElement> best_shorttext_b = new ArrayList<>();
        // Every occurrence of the seed in shorttext is extended forward from i and j and backward
        // before them; the longest common run wins.
        while( ( j = indexOfSublist( shorttext, seed, j + 1 ) ) != -1 )
        {
            int prefixLength = commonPrefix( longtext.subList( i, longtext.size() ),
                                             shorttext.subList( j, shorttext.size() ) );
            int suffixLength = commonSuffix( longtext.subList( 0, i ), shorttext.subList( 0, j ) );
            if( best_common.size() < suffixLength + prefixLength )
            {
                best_common = shorttext.subList( j - suffixLength, j + prefixLength );
                best_longtext_a = longtext.subList( 0, i - suffixLength );
                best_longtext_b = longtext.subList( i + prefixLength, longtext.size() );
                best_shorttext_a = shorttext.subList( 0, j - suffixLength );
                best_shorttext_b = shorttext.subList( j + prefixLength, shorttext.size() );
            }
        }
        // Example: a longtext of 12 with a common run of 6 gives 6 * 2 >= 12, so it is accepted.
        if( best_common.size() * 2 >= longtext.size() )
        {
            return new List[] { best_longtext_a, best_longtext_b, best_shorttext_a, best_shorttext_b, best_common };
        }
        else
        {
            return null;
        }
    }

    /**
     * Locate the first instance of 'sub' in 'list' starting at 'start'.
     * 
     * @param list The list to search in.
     * @param sub The sub list to locate.
     * @param start The index to start searching at.
     * @return The first index where the sub list was found or -1.
     */
    private int indexOfSublist( List<DrawableElement> list, List<DrawableElement> sub, int start )
    {
        // An empty sub matches at start; a sub longer than the list never matches.
        for( int i = start; i <= list.size() - sub.size(); i++ )
        {
            boolean same = true;
            for( int j = 0; j < sub.size(); j++ )
            {
                if( !comparator.isEqual( list.get( i + j ), sub.get( j ) ) )
                {
                    same = false;
                    break;
                }
            }
            if( same )
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public Pair<Integer> getSyncOffsets()
    {
        // (0, 0) is returned when either buffer is empty.
        if( leftElements.size() > 0 && rightElements.size() > 0 )
        {
            return new Pair<>( leftElements.get( 0 ).getPageIndex(), rightElements.get( 0 ).getPageIndex() );
        }
        return new Pair<>( 0, 0 );
    }

    @Override
    public synchronized SyncDataGenerator.StarvationState getStatus()
    {
        if( unbounded )
        {
            // this avoids additional calculation if no starving algorithm exists
            return SyncDataGenerator.StarvationState.canCompare;
        }
        // Integer.MAX_VALUE means the window counter has no required size for that side yet; this
        // is reported as insufficient data.
        int minLeft = window.getRequiredSize( true );
        int minRight = window.getRequiredSize( false );
        if( minLeft == Integer.MAX_VALUE )
        {
            if( minRight == Integer.MAX_VALUE )
            {
                return SyncDataGenerator.StarvationState.insufficentDataBoth;
            }
            else
            {
                return SyncDataGenerator.StarvationState.insufficentDataLeft;
            }
        }
        else if( minRight == Integer.MAX_VALUE )
        {
            return SyncDataGenerator.StarvationState.insufficentDataRight;
        }
        // Both buffers must reach the larger of the two required sizes.
        int requiredData = Math.max( minLeft, minRight );
        if( leftElements.size() >= requiredData )
        {
            if( rightElements.size() >= requiredData )
            {
                return SyncDataGenerator.StarvationState.canCompare;
            }
            else
            {
                return SyncDataGenerator.StarvationState.starvingRight;
            }
        }
        else if( rightElements.size() >= requiredData )
        {
            return SyncDataGenerator.StarvationState.starvingLeft;
        }
        return SyncDataGenerator.StarvationState.starvingBoth;
    }

    @Override
    public int getBufferSize( boolean leftDoc )
    {
        return window.getBufferSize( leftDoc );
    }

    @Override
    public int getMinBuffer( boolean left )
    {
        return window.getMinBuffer( left );
    }

    @Override
    public void setFinished( boolean finished )
    {
        // ignore
    }

    @Override
    public void clearState()
    {
        // This only sets the flag. A running compare stops at the start of its next pass and
        // returns the groups found so far.
        cancelled = true;
    }

    @Override
    public void addPage( Object lp, boolean leftDocument )
    {
        addPageElements( (Page)lp, leftDocument );
    }

    /**
     * Class representing one diff operation.
     */
    public enum DiffOp
    {
        /** The edit is to delete elements. */
        DELETE,
        /** The edit is to insert elements. */
        INSERT,
        /** The edit is equal */
        EQUAL
    }

    /**
     * Class representing one diff difference.
     */
    static class DiffStep
    {
        /**
         * One of: INSERT, DELETE or EQUAL.
         */
        private DiffOp op;

        /**
         * The number of elements of this operation.
         */
        private int length;

        /**
         * Constructor. Initializes the diff with the provided values.
         *
         * @param operation One of INSERT, DELETE or EQUAL.
         * @param length the number of elements
         */
        public DiffStep( DiffOp operation, int length )
        {
            // length may be 0, e.g. for the outer steps of the containment case in diffCore.
            this.op = operation;
            this.length = length;
        }

        /**
         * {@inheritDoc}.
         */
        @Override
        public String toString()
        {
            return "Diff(" + op + ",\"" + length + "\")";
        }

        /**
         * {@inheritDoc}.
         */
        @Override
        public int hashCode()
        {
            final int prime = 31;
            return ( op == null ? 0 : op.hashCode() ) + prime * length;
        }

        /**
         * {@inheritDoc}.
         */
        @Override
        public boolean equals( Object obj )
        {
            if( this == obj )
                return true;
            if( obj == null )
                return false;
            if( getClass() != obj.getClass() )
                return false;
            DiffStep other = (DiffStep)obj;
            if( op != other.op )
                return false;
            return length == other.length;
        }

    }

    /**
     * A block of elements with neutral or same lengths changes.
     */
    class DiffBlock
    {

        /**
         * Equal blocks keep leftLen equal to rightLen; the shift and post-compare code rely on
         * this.
         */
        private boolean equal;

        /** Left length. */
        private int leftLen;

        /** Right length */
        private int rightLen;

        /** offset of first element of this sub list */
        private int leftOffset;

        /** offset of first element of this sub list */
        private int rightOffset;

        /**
         * Create a new block from an initial diff.
         * 
         * @param dio initial diff
         * @param leftOffset the offset in the left elements
         * @param rightOffset the offset in the right elements
         */
        public DiffBlock( DiffStep dio, int leftOffset, int rightOffset )
        {
            this.leftOffset = leftOffset;
            this.rightOffset = rightOffset;
            leftLen = dio.op != DiffOp.INSERT ? dio.length : 0;
            rightLen = dio.op != DiffOp.DELETE ? dio.length : 0;
            equal = dio.op == DiffOp.EQUAL;
        }

        /**
         * True if chunk is not empty and is a change on both sides.
         * 
         * @return true if change.
         */
        public boolean isChange()
        {
            // A pure insert or delete is not a change.
            return !equal && leftLen > 0 && rightLen > 0;
        }

        /**
         * Try to merge another diff into this block.
         * 
         * @param dio the diff operation
         * @return a new block if merge is not available (a new instance is created from the 'dio' parameter) or null
         *         if merge is done.
         */
        public DiffBlock merge( DiffStep dio )
        {
            // A new block starts where this one ends on both sides.
            if( equal != ( dio.op == DiffOp.EQUAL ) )
            {
                // done, the kind of block changes
                return new DiffBlock( dio, leftOffset + leftLen, rightOffset + rightLen );
            }
            leftLen += dio.op != DiffOp.INSERT ? dio.length : 0;
            rightLen += dio.op != DiffOp.DELETE ? dio.length : 0;
            return null;
        }

        @Override
        public String toString()
        {
            StringBuilder s1 = new StringBuilder();
            StringBuilder s2 = new StringBuilder();
            for( int i = 0; i < leftLen; i++ )
            {
                if( s1.length() > 0 )
                    s1.append( ", " );
                // Labels are read from the current buffers, so the offsets must belong to them.
                s1.append( leftElements.get( leftOffset + i ).getLabel() );
            }
            for( int i = 0; i < rightLen; i++ )
            {
                if( s2.length() > 0 )
                    s2.append( ", " );
                s2.append( rightElements.get( rightOffset + i ).getLabel() );
            }
            return "Diff( " + ( equal ? "EQ" : "RE" ) + ", len=" + leftLen + ":" + rightLen + ", offs="
                    + leftOffset + ":" + rightOffset + " )" + s1 + " : " + s2;
        }

        @Override
        public int hashCode()
        {
            return ( equal ? 31 : 47 ) * leftLen * rightLen * leftOffset * rightOffset;
        }

        public int leftEnd()
        {
            return leftOffset + leftLen;
        }

        public int rightEnd()
        {
            return rightOffset + rightLen;
        }

        @Override
        public boolean equals( Object obj )
        {
            if( this == obj )
                return true;
            if( obj == null )
                return false;
            if( getClass() != obj.getClass() )
                return false;
            DiffBlock other = (DiffBlock)obj;
            if( equal != other.equal )
                return false;
            if( leftLen != other.leftLen )
                return false;
            if( rightLen != other.rightLen )
                return false;
            if( leftOffset != other.leftOffset )
                return false;
            return rightOffset == other.rightOffset;
        }
    }

    /**
     * Diff worker used in case of very large data.
     */
    private class DiffTask implements Callable<LinkedList<DiffStep>>
    {

        private List<DrawableElement> left;

        private List<DrawableElement> right;

        private long endtime;

        /**
         * @param left the left elements
         * @param right the right elements
         * @param endtime deadline of the diff
         */
        public DiffTask( List<DrawableElement> left, List<DrawableElement> right, long endtime )
        {
            this.left = left;
            this.right = right;
            this.endtime = endtime;
        }

        /**
         * Run the real diff here.
         * 
         * @return the diff
         * @throws Exception if anything happens
         */
        public LinkedList<DiffStep> runDiff() throws Exception
        {
            // Runs diffRange of the enclosing instance on a pool thread.
            return diffRange( left, right, endtime );
        }

        /**
         * {@inheritDoc}.
         */
        @Override
        public LinkedList<DiffStep> call() throws Exception
        {
            return runDiff();
        }
    }

    /**
     * Worker to search a half match in very large lists.
     */
    private class SplitTask implements Callable<List<DrawableElement>[]>
    {

        private List<DrawableElement> left;

        private List<DrawableElement> right;

        private int step;

        /**
         * @param left the longer list
         * @param right the shorter list
         * @param step the start index of the seed
         */
        public SplitTask( List<DrawableElement> left, List<DrawableElement> right, int step )
        {
            this.left = left;
            this.right = right;
            this.step = step;
        }

        /**
         * Search the half match.
         * 
         * @return the list parts
         * @throws Exception if anything happens
         */
        public List<DrawableElement>[] runSplit() throws Exception
        {
            // Runs buildHalfMatch of the enclosing instance on a pool thread.
            return buildHalfMatch( left, right, step );
        }

        /**
         * {@inheritDoc}.
         */
        @Override
        public List<DrawableElement>[] call() throws Exception
        {
            return runSplit();
        }
    }
}
