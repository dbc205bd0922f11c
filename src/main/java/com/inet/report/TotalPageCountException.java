package com.inet.report;

import com.inet.lib.collections.ObjectList;
import com.inet.report.layout.element.TableElement;
import com.inet.report.layout.element.FormatCache;

/**
 * Created where an element needs the total page count. Constructing one registers it in the
 * writer's page list, switches the writer to step mode and saves writer state, so write() can
 * render the element later. These side effects happen even if the exception is never thrown.
 */
public class TotalPageCountException extends RuntimeException {

    private Object userData;
    /**
     * -1 means no override. write() then uses its pageNo argument as the new page offset.
     */
    int yOverride = -1;

    private static final long serialVersionUID = -3915032063952167054L;
    private ReportEngine2 writer;
    private int savedPage;
    private int height;
    private int pageOffset;
    private int savedY;
    private ReportElement pendingElement;
    private int savedLayerMark;

    /**
     * @param w Writer object to get values from.
     */
    public TotalPageCountException( ReportEngine2 w ) {
        super( "Total Page Count not supported in this context." );

        // The page list is created on first use. Every instance adds itself, so one list collects
        // all pending elements of this writer.
        if( w.getPageList() == null )
            w.setPageList( new ObjectList() );
        w.getPageList().addElement( this );

        // Put writer into stepping mode.
        if( !w.isMainReport() ) {
            // A subreport also puts its parent report into step mode, so both writers stay in step
            // mode together.
            w.getParentReport2().setStepMode( true );
        }
        w.setStepMode( true );

        // Save writer state information.
        savedPage = w.pageWidth;
        // This pageHeight value is put back into writer.pageHeight in write(). setPageOffset
        // replaces it before that happens.
        pageOffset = w.pageHeight;
        savedY = w.getYPosition();
        writer = w;
        // This column count is passed to selectRow in write() to reposition the data cursor.
        savedLayerMark = w.getDataCursor().getColumnCount();
    }

    /**
     * Writes the element content once the page number is known.
     * 
     * @param pageNo int
     * @throws ReportException2 if writing element failed
     */
    public void write( int pageNo ) throws ReportException2 {
        // Without a prior setElement call, write() does nothing and changes no writer state.
        if( pendingElement == null )
            return;

        // The saved width, y position, height and cursor row are restored before renderSection, so
        // sections render with the state captured at construction.
        writer.pageWidth = savedPage;
        writer.setYPosition( savedY );

        writer.pageHeight = pageOffset;
        writer.getDataCursor().selectRow( savedLayerMark );
        writer.renderSection( writer.sections, 0 );
        // Reset to new page number
        writer.setPageOffset( yOverride != -1 ? yOverride : pageNo );

        // A growing element takes its height from the writer, for example errorCount 900 - savedY
        // 200 - y 50 = 650. Otherwise its fixed height is used.
        if( pendingElement.canGrow ) {
            height = writer.errorCount - savedY - pendingElement.y;
        } else
            height = pendingElement.getHeight();

        // Only types 35 and 36 are rendered. Type 35 must be a TextElement2 and type 36 a
        // TextElement, or the cast throws ClassCastException. Any other type renders nothing.
        switch( pendingElement.type ) {
            case 35:
                writer.renderElement( new TableElement( null, (TextElement2)pendingElement ), height );
                break;
            case 36:
                writer.renderElement( new FormatCache( null, (TextElement)pendingElement ), height );
                break;
        }
        // This is reached for every type once an element is set, including types that rendered
        // nothing.
        pendingElement.layoutValid = false;
    }

    /**
     * Sets the element that is written later.
     * @param element the element
     */
    public void setElement( ReportElement element ) {
        pendingElement = element;
    }

    /**
     * @return Returns the pendingElement.
     */
    public ReportElement getElement() {
        return pendingElement;
    }

    /**
     * get the object given by setUserData
     * @return the object
     * @see #setUserData(Object)
     */
    public Object getUserData()
    {
      return userData;
    }

    /**
     * Sets an object that can be read later with {@link #getUserData()}.
     * @param userData an object
     */
    public void setUserData(Object userData)
    {
      this.userData = userData;
    }

    /**
     * @return the saved page
     */
    public int getPage() {
      return savedPage;
    }

    /**
     * Allow writer to reset the page offset value.
     * 
     * @param pageOffset the new page offset
     */
    void setPageOffset( int pageOffset ) {
        // This value is written into writer.pageHeight by the next write().
        this.pageOffset = pageOffset;
    }

}
