package com.inet.report.layout.element;

import com.inet.report.CrossTab;
import com.inet.report.crosstab.CrosstabBuilder;
import com.inet.report.crosstab.CrosstabDataAdapter;
import com.inet.report.render.session.RenderSession;
import com.inet.report.render.session.RenderSessionContext;
import com.inet.report.crosstab.layout.TableBuilder;

/**
 * Holder of {@link CrossTab} in group items "top", "bottom" and in "level header", till an element is printed.
 */
public class DisplayCell extends BaseCell<CrossTab> {

    private boolean suppressed;

    private boolean pending;

    private int index;

    private int level;

    private CrosstabBuilder renderer;

    private TableBuilder valueHolder;

    /**
     * new
     * 
     * @param owner the group item
     * @param cell the cross table
     */
    DisplayCell(SectionLayout owner, CrossTab cell ) {
        super(owner, cell );
    }

    /**
     * Body renderer from cell.
     * 
     * @return renderer
     */
    public CrosstabBuilder getRenderer() {
        // Built lazily on the first call and then reused until setValueHolder(null) drops it. The
        // session is the one current at that first call.
        if( renderer == null ) {
            CrosstabDataAdapter ca = new CrosstabDataAdapter( this );
            RenderSession session = RenderSessionContext.current();
            renderer = new CrosstabBuilder(session.getEngine(), ca, getCell());
        }
        return renderer;
    }

    /**
     * Printed Part. Until the cell is fully printed, this element is available.
     * 
     * @return part or null
     */
    public TableBuilder getValueHolder() {
        return valueHolder;
    }

    /**
     * Holder of the printed part.
     * 
     * @param pair printed part
     */
    public void setValueHolder(TableBuilder pair ) {
        this.valueHolder = pair;
        // Clearing the printed part also drops the renderer, so the next getRenderer call builds a
        // fresh one against the then current session.
        if( pair == null ) {
            renderer = null;
        }
    }

    @Override
    public void reset() {
        super.reset();
        // Only the printed part and renderer are cleared. The suppressed, pending, index and level
        // values survive reset.
        if( valueHolder != null ) {
            setValueHolder( (TableBuilder)null);
        }
    }

    /**
     * Suppress element.
     * 
     * @return true, if suppressed; else false
     */
    public boolean isSuppressed() {
        return suppressed;
    }

    /**
     * Suppress element.
     * 
     * @param suppressed on true, drop object.
     */
    public void setSuppressed( boolean suppressed ) {
        this.suppressed = suppressed;
    }

    /**
     * Print later?
     * 
     * @return true, if do not print in this row; else false
     */
    public boolean isPending() {
        return pending;
    }

    /**
     * do not print.
     * 
     * @param pending print later?
     */
    public void setPending( boolean pending ) {
        this.pending = pending;
    }

    /**
     * Number of elements from zero and in order of the report build.
     * 
     * @param index absolute number of object
     */
    public void setIndex( int index ) {
        this.index = index;
    }

    /**
     * Number of elements from zero and in order of the report build.
     * 
     * @return index absolute number of object
     */
    @SuppressWarnings("javadoc")
    public int getIndex() {
        return index;
    }

    /**
     * The group number.
     * 
     * @param level group
     */
    public void setLevel( int level ) {
        this.level = level;
    }

    /**
     * The group number.
     * 
     * @return group
     */
    public int getLevel() {
        return level;
    }

}
