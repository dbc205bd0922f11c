package com.inet.report.layout.element;

import com.inet.servlet.filter.RequestContext;
import com.inet.logging.LogId;
import com.inet.report.ReportElement;
import com.inet.report.ReportEngine;
import com.inet.report.GroupedDataSource;
import com.inet.report.ReportContext2;
import com.inet.report.ReportEngine2;
import com.inet.report.error.Messages;
import com.inet.b.User;
import com.inet.b.a.RequestFilter;

import java.util.HashMap;
import java.util.Locale;

/**
 * The state of one report: saved context values, the handlers of its elements and an optional data source override.
 * <p>
 * This class is not thread safe.
 */
public class ReportState {

    /**
     * The report for which this state implementation contains the state.
     */
    private final ReportEngine2 reportContext;

    /**
     * The {@link User} saved by {@link #saveState()} and restored by {@link #restoreState()}.
     */
    private User savedEngineState;

    /**
     * The locale of {@link Messages} saved by {@link #saveState()} and restored by {@link #restoreState()}.
     */
    private Locale locale;

    /** Saved log id. */
    private String savedId;

    /** Saved request context holder. */
    private Object savedCacheState;

    /**
     * The handlers of the report elements.
     */
    private final HashMap<ReportElement, BaseCell<? extends ReportElement>> elementProcessors;

    /**
     * The data source to use instead of the one of the context, or <code>null</code>.
     */
    private GroupedDataSource overrideValue;

    /**
     * Constructs this ReportState. The report of type {@link ReportEngine2} for which this {@link ReportState}
     * contains the state.
     *
     * @param report the report this Reportstate is for.
     */
    public ReportState(ReportEngine2 report) {
        elementProcessors = new HashMap<>();
        this.reportContext = report;
    }

    /**
     * Saves the current values of {@link RequestFilter}, {@link Messages}, {@link LogId} and {@link RequestContext}.
     */
    public void saveState() {
        // Captures the current values so restoreState can put them back before the report runs
        // again.
        savedEngineState = RequestFilter.getCurrentUser();
        locale = Messages.getLocale();
        savedId = LogId.getID();
        try {
            // The request context class may be absent from the classpath; then its holder is
            // simply not saved.
            savedCacheState = RequestContext.getHolder();
        } catch (NoClassDefFoundError e) {
            // don't do anything
        }
    }

    /**
     * Restores the saved values of {@link RequestFilter}, {@link Messages}, {@link LogId} and {@link RequestContext}
     * and starts the CPU time measurement.
     */
    public void restoreState() {
        // Marks the CPU start on the current thread; finishState must run on the same thread for
        // the interval to be counted.
        reportContext.getProgressTracker().markCpuStart();
        RequestFilter.setCurrentUser(savedEngineState);
        Messages.setLocale(locale);
        LogId.setID(savedId);
        try {
            // As in saveState, a missing request context class is ignored.
            RequestContext.setHolder(savedCacheState);
        } catch (NoClassDefFoundError e) {
            // don't do anything
        }
    }

    /**
     * Cleans the values of {@link RequestFilter} and {@link RequestContext} and accumulates the CPU time.
     */
    public void finishState() {
        // Clears rather than restores, so no user or request context stays behind after the report
        // step.
        RequestFilter.clearCurrentUser();
        try {
            RequestContext.reset();
        } catch (NoClassDefFoundError e) {
            // don't do anything
        }
        reportContext.getProgressTracker().accumulateCpuTime();
    }

    /**
     * Gets the report this state is for.
     * 
     * @return the report this state is for.
     */
    @Deprecated
    public ReportEngine2 getReportContext() {
        return reportContext;
    }

    /**
     * Gets the engine of the root report.
     * 
     * @return the engine of the root report.
     */
    public ReportEngine getRootDocument() {
        // A subreport answers with its parent's engine; only one level is climbed.
        if (reportContext.isRootReport()) {
            return reportContext.getReportEngine();
        }
        return reportContext.getParentReport2().getReportEngine();
    }

    /**
     * Gets the engine of this report.
     * 
     * @return the engine of this report.
     */
    public ReportEngine getDocument() {
        return reportContext.getReportEngine();
    }

    /**
     * Register the processor for this element.
     *
     * @param element the element
     * @param processor the element processor
     */
    public void putHandler(ReportElement element, BaseCell<? extends ReportElement> processor) {
        // A later handler for an equal element replaces the earlier one.
        elementProcessors.put(element, processor);
    }

    /**
     * Returns the processor for a element.
     * 
     * @param element the element to get the processor for.
     * @return the BaseCell for an element.
     */
    public BaseCell<? extends ReportElement> getHandler(ReportElement element) {
        // Returns null for an element without a registered handler.
        return elementProcessors.get(element);
    }

    /**
     * Gets the data source to use. It returns the field {@link #overrideValue} if it is not <code>null</code>, else
     * the data source of the given context.
     * 
     * @param context the report context.
     * @return the data source to use.
     */
    public GroupedDataSource resolveEa(ReportContext2 context) {
        if (overrideValue == null) {
            return context.getDataSource();
        }
        return overrideValue;
    }

    /**
     * Sets the override value. The data cursor of the report clears the override.
     * 
     * @param override the override value.
     */
    public void setOverride(GroupedDataSource override) {
        // Passing the report's own data cursor, compared by identity, clears the override so
        // resolveEa falls back to the context's data source.
        overrideValue = override == reportContext.getDataCursor() ? null : override;
    }

}
