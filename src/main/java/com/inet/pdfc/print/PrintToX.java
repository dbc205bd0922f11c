package com.inet.pdfc.print;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.generator.message.InfoData;
import com.inet.pdfc.i18n.Msg;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Base class for the export of a print page model.
 *
 */
@InternalApi
public abstract class PrintToX
{
    private PrintPainter painter;

    private List<ProgressListener> progressListeners = new ArrayList<>();

    /**
     * @param painter a valid page printer
     */
    public PrintToX( PrintPainter painter )
    {
        this.painter = painter;
    }

    /**
     * @return the painter
     */
    public PrintPainter getPainter()
    {
        return painter;
    }

    /**
     * Checks a page range against the page count of the export. A value of -1 leaves that end of
     * the range open.
     *
     * @param from the first page index, or -1
     * @param to the last page index, inclusive, or -1
     * @param pageCount the number of pages
     * @throws IllegalStateException if to is not below the page count, or if from lies after to
     */
    protected static void checkPageRange( int from, int to, int pageCount )
    {
        // -1/-1 passes this check. A from value with to left at -1 runs to the last page.
        if( to >= pageCount || ( to != -1 && from > to ) )
        {
            throw new IllegalStateException( "Invalid page range. From=" + from + " To=" + to + " but page count is " + pageCount );
        }
    }

    /**
     * Execute the export.
     *
     * @throws IOException if the io access failed
     */
    public abstract void export() throws IOException;

    /**
     * The name of the result document.
     *
     * @return a document name
     */
    public String getResultDocumentName()
    {
        // Needs a model whose comparison parameters name both files.
        InfoData compareInfo = painter.getModel().getComparisonParameters();
        return Msg.getMsg( "Export.file.title", compareInfo.getFirstFile().getName(), compareInfo.getSecondFile().getName() );
    }

    /**
     * Cancel the action. For some printer technologies it can take a short pause till the printer do it.
     *
     * @return true if the cancel request was executed or false if the cancel request can not be executed
     */
    public abstract boolean cancel();

    /**
     * Add a listener to this class.
     *
     * @param listener the listener
     */
    public void addProgressListener( ProgressListener listener )
    {
        progressListeners.add( listener );
    }

    /**
     * Remove a listener from this class.
     *
     * @param listener the listener
     */
    public void removeProgressListener( ProgressListener listener )
    {
        progressListeners.remove( listener );
    }

    /**
     * Start a new page of the result document. This means that a new physical page or a new entry is used.
     *
     * @param pageNumber the physical page number, based to 0. This is the page number inside the result document.
     * @param pageCount the number of pages in the exported document.
     * @param documentPageNumber the number of the page inside the original document.
     * @param documentPageCount the number of the pages in the original document.
     */
    public void fireNextPage( int pageNumber, int pageCount, int documentPageNumber, int documentPageCount )
    {
        // Iterates the live list. A listener that adds or removes listeners inside onNextPage
        // makes the ArrayList iterator throw ConcurrentModificationException.
        for( ProgressListener listener : progressListeners )
        {
            listener.onNextPage( pageNumber, pageCount, documentPageNumber, documentPageCount );
        }
    }

    /**
     * Export finished.
     */
    public void fireFinish()
    {
        // Iterates a copy, so a listener may remove itself in onFinish.
        List<ProgressListener> tmp = new ArrayList<>( progressListeners );
        for( ProgressListener listener : tmp )
        {
            listener.onFinish();
        }
    }

}
