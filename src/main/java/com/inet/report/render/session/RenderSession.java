/*
 * Holds what the threads of one report rendering share: a data source that overrides the context
 * data, and a map from report elements to their layout cells. Threads report their start through
 * onAttach or onStart and their end through onDetach, and the count they keep decides when the
 * cells are dropped. Only the cell map and the count are guarded by the session lock.
 */
package com.inet.report.render.session;

import com.inet.report.GroupedDataSource;
import com.inet.report.ReportContext2;
import com.inet.report.ReportElement;
import com.inet.report.ReportEngine;
import com.inet.report.ReportEngine2;
import com.inet.report.crosstab.CrosstabBuilder;
import com.inet.report.layout.element.BaseCell;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * The state of one rendering of a report, shared by the threads that render it, see {@link RenderSessionContext}.
 */
public class RenderSession {

    private final ReportEngine document;

    /**
     * Keyed by identity, so two distinct elements that are equal still get their own cells.
     */
    private final Map<ReportElement, BaseCell<?>> cells = new IdentityHashMap<>();

    private GroupedDataSource dataSource;

    private int attachCount;

    /**
     * Creates a session.
     *
     * @param document the report that is rendered
     */
    public RenderSession( ReportEngine document ) {
        this.document = document;
    }

    /**
     * @return the engine that renders the report
     */
    public ReportEngine2<?> getEngine() {
        return document.getReportData();
    }

    /**
     * Gets the data the current elements are rendered with: the data set last, else the data of the context.
     *
     * @param context the context of the rendered elements
     * @return the data
     */
    public GroupedDataSource getDataSource( ReportContext2 context ) {
        return dataSource != null ? dataSource : context.getDataSource();
    }

    /**
     * @param dataSource the data the following elements are rendered with
     */
    public void setDataSource( GroupedDataSource dataSource ) {
        this.dataSource = dataSource;
    }

    /**
     * Renders the following elements with the data of a cross-tab.
     *
     * @param builder the data of the cross-tab
     */
    public void setBuilder( CrosstabBuilder builder ) {
        // The cross-tab builder itself becomes the data source and replaces any data set before;
        // setDataSource(null) returns to the context data.
        this.dataSource = builder;
    }

    /**
     * Registers the layout cell of an element.
     *
     * @param element the element
     * @param cell its cell
     */
    public synchronized void register( ReportElement element, BaseCell<?> cell ) {
        cells.put( element, cell );
    }

    /**
     * Finds the layout cell registered for an element.
     *
     * @param element the element
     * @return the cell, or null if none is registered
     */
    public synchronized BaseCell<? extends ReportElement> findCell( ReportElement element ) {
        return cells.get( element );
    }

    /**
     * Called when the session is attached to the thread that starts the rendering.
     */
    void onAttach() {
        // The starting thread counts like any other, so its own onDetach is needed before the
        // cells can be released.
        onStart();
    }

    /**
     * Called when a thread starts to work in the session.
     */
    synchronized void onStart() {
        attachCount++;
    }

    /**
     * Called when a thread stops to work in the session. When no thread works in it any more, the registered cells are
     * released.
     */
    synchronized void onDetach() {
        // The count never stays below 0. Two started threads give 2, the first detach leaves 1 and
        // keeps the cells, and the second reaches 0 and clears them; an extra detach also clears
        // them and resets the count to 0.
        if( --attachCount <= 0 ) {
            attachCount = 0;
            cells.clear();
        }
    }
}
