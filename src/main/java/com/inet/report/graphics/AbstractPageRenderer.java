package com.inet.report.graphics;

import com.inet.report.ReportException2;
import com.inet.report.cache3.PageStore;

import java.util.Properties;

/**
 * Base implementation of a {@link DocumentWriter} that checks the order of the calls.
 */
public abstract class AbstractPageRenderer implements DocumentWriter
{
    /**
     * Outside of a page
     */
    protected static final int STATE_READY = 1;

    /**
     * Inside a page
     */
    protected static final int STATE_IN_PAGE = 2;

    /**
     * After <code>endDocument</code>
     */
    protected static final int STATE_FINISHED = 5;

    private DocumentInfo context;

    /**
     * This is 0 before begin, so every checked call throws until begin has run. The order of calls
     * is begin, then prepareOutput and endPage repeated per page, then endDocument.
     */
    private int state;

    private PageStore pages;

    @Override
    public void begin( PageStore cache ) throws ReportException2
    {
        if( cache == null )
        {
            throw new IllegalArgumentException( "parameter pages is null" );
        }
        // begin can succeed only once per instance. clean does not reset pages.
        if( pages != null )
        {
            throw new IllegalStateException( "pages already set" );
        }
        this.pages = cache;
        state = STATE_READY;
    }

    @Override
    public void setProperties( Properties properties )
    {
        checkState( STATE_READY );
        // the properties are not used here
    }

    @Override
    public void setDocumentInfo( DocumentInfo context )
    {
        // The context is stored before the state check, so it stays set even when the check
        // throws.
        this.context = context;
        checkState( STATE_READY );
    }

    /**
     * Gets the document context.
     * @return The context.
     */
    protected DocumentInfo getContext()
    {
        return context;
    }

    @Override
    public void startPage( int width, int height, boolean landscape, int paperWidth, int paperHeight, int borderTop, int borderLeft )
    {
        // This does not enter the page state. Only prepareOutput moves READY to IN_PAGE.
        checkState( STATE_READY );
    }

    @Override
    public void startDocument() throws ReportException2
    {
        checkState( STATE_READY );
    }

    @Override
    public void prepareOutput() throws ReportException2
    {
        checkState( STATE_READY );
        // A page must be closed with endPage before startPage, another prepareOutput or
        // endDocument is allowed.
        state = STATE_IN_PAGE;
    }

    @Override
    public void endPage() throws ReportException2
    {
        checkState( STATE_IN_PAGE );
        state = STATE_READY;
    }

    @Override
    public void endDocument() throws ReportException2
    {
        checkState( STATE_READY );
        state = STATE_FINISHED;
    }

    /**
     * Throws an exception if the a state is invalid.
     * @param desired The desired state.
     * @throws IllegalStateException In case of an invalid state.
     */
    protected void checkState( int desired ) throws IllegalStateException
    {
        // The message reports the current state, not the state that was expected.
        if( state != desired )
        {
            throw new IllegalStateException( "method is called in an invalid state: " + state );
        }
    }

    /**
     * Gets the pages set with {@link #begin(PageStore)}.
     * @return the pages
     */
    protected PageStore getPages()
    {
        return pages;
    }

    @Override
    public void clean()
    {
    }
}
