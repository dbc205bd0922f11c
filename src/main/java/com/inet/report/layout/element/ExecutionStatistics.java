package com.inet.report.layout.element;

import com.inet.report.MetricSource;
import com.inet.report.ReportHelper;

import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

import javax.annotation.Nonnull;

/**
 * A {@link MetricSource} implementation that tracks CPU and system time when executing a report
 *
 */
public class ExecutionStatistics implements MetricSource, Serializable {
    
    /** CPU time of the report loading. */
    private long reportLoadingCpuTime;
    /** CPU time of the data fetching. */
    private long dataFetchingCpuTime;
    /** CPU time of the main report execution. */
    private long mainExecutionCpuTime;
    /** CPU time of the subreport executions. */
    private long subExecutionCpuTime;

    /** System time of the report loading. */
    private long reportLoadingSysTime;
    /** System time of the data fetching. */
    private long dataFetchingSysTime;
    /** System time of the execution. */
    private long executionSysTime;

    /** Cumulative thread CPU time for in-flight work. */
    private volatile long pendingCpuTime;

    /** Thread CPU time bean or {@code null} if unsupported. */
    private final static ThreadMXBean threadBean;
    
    /** Last nano time snapshot for system-time accounting. */
    private long lastNanoTime;
    /** Thread-local CPU time marker. */
    private final static ThreadLocal<Long> threadCpuMark;
    static {
        // Probe once per class load; any failure leaves threadBean null, so every reading then
        // falls back to System.nanoTime().
        ThreadMXBean bean = null;
        try {
            bean = ManagementFactory.getThreadMXBean();
            if (!bean.isCurrentThreadCpuTimeSupported()) {
                bean = null;
            } else {
                // Enabling may throw on a JVM that refuses it; the catch below turns that into the
                // fallback.
                bean.setThreadCpuTimeEnabled(true);
                // This first read checks that per-thread CPU time can actually be read before the
                // bean is kept.
                bean.getCurrentThreadCpuTime();
            }
        } catch (Throwable th) {
            if (ReportHelper.isDebug()) {
                ReportHelper.debug(th.toString());
            }
            bean = null;
        }
        threadBean = bean;
        // The mark is per thread and shared by all instances, so starting and accumulating must
        // run on the same thread.
        threadCpuMark = new ThreadLocal<>();
    }

    /**
     * Initialize a new instance.
     */
    public ExecutionStatistics() {
        // Baselines for the first wall and CPU slices, so the first phase is measured from
        // construction.
        lastNanoTime = System.nanoTime();
        markCpuStart();
        state = ProgressPhase.DATA_FETCHING;
    }

    /**
     * Get the current CPU time.
     * @return the CPU time if available, else the timely value of {@link System#nanoTime()}
     */
    long getCurrentCpuNanos() {
        // Without the bean the CPU figures are elapsed wall time, waits included.
        if (threadBean != null) {
            return threadBean.getCurrentThreadCpuTime();
        }
        return System.nanoTime();
    }

    /** The nano time taken at the end of the main execution. */
    private transient long lastMarkNanos;

    /**
     * Gets the nano time taken at the end of the main execution.
     * @return the nano time
     */
    public long getLastMarkNanos() {
        return lastMarkNanos;
    }
    public void markCpuStart() {
        threadCpuMark.set(new Long(getCurrentCpuNanos()));
    }

    public void accumulateCpuTime() {
        // No mark means no markCpuStart on this thread since the last accumulate, and nothing is
        // added.
        Long start = threadCpuMark.get();
        if (start != null) {
            pendingCpuTime += getCurrentCpuNanos() - start;
            // Clearing the mark keeps a second call from counting the same interval twice.
            threadCpuMark.set(null);
        }
    }

    /**
     * Returns CPU time since this thread's mark, or the pending total when there is no mark.
     * Either way the pending total is cleared and a new mark is set at now. Example: mark
     * 2,000,000 and now 5,000,000 give 3,000,000.
     */
    private long takeCpuSlice() {
        long now = getCurrentCpuNanos();
        long elapsed;
        Long mark = threadCpuMark.get();
        long previousPending = pendingCpuTime;
        if (mark != null) {
            elapsed = now - mark;
        } else {
            elapsed = previousPending;
        }
        pendingCpuTime = 0;
        threadCpuMark.set(new Long(now));
        return elapsed;
    }

    /**
     * Wall time since the previous slice: last 10,000 and now 25,000 give 15,000, and the next
     * slice starts at 25,000.
     */
    private long takeNanoSlice() {
        long now = System.nanoTime();
        long elapsed = now - lastNanoTime;
        lastNanoTime = now;
        return elapsed;
    }

    public void beginDataFetching() {
        reportLoadingCpuTime = takeCpuSlice();
        reportLoadingSysTime = takeNanoSlice();
        state = ProgressPhase.DATA_FETCHING;
    }

    public void endDataFetching(boolean isRoot) {
        dataFetchingCpuTime = takeCpuSlice();
        dataFetchingSysTime = takeNanoSlice();
        if (isRoot) {
            setState(ProgressPhase.RENDERING, 0f);
        }
    }

    public void endMainExecution() {
        // Added, not assigned, so repeated main executions sum up.
        mainExecutionCpuTime += takeCpuSlice();
        lastMarkNanos = System.nanoTime();
    }

    public void endExecution(boolean rootReport) {
        // Only the root report takes a wall-time slice; subreport time is counted as CPU time
        // only.
        accumulateCpuTime();
        if (rootReport) {
            mainExecutionCpuTime += pendingCpuTime;
            executionSysTime = takeNanoSlice();
        } else {
            subExecutionCpuTime += pendingCpuTime;
        }
    }

    @Override
    public long getReportLoadingCpuTime() {
        return reportLoadingCpuTime;
    }

    @Override
    public long getDataFetchingCpuTime() {
        return dataFetchingCpuTime;
    }

    @Override
    public long getMainExecutionCpuTime() {
        return mainExecutionCpuTime;
    }

    @Override
    public long getSubExecutionCpuTime() {
        return subExecutionCpuTime;
    }

    @Override
    public long getTotalCpuTime() {
        return reportLoadingCpuTime + dataFetchingCpuTime + mainExecutionCpuTime + subExecutionCpuTime;
    }

    @Override
    public long getReportLoadingSystemTime() {
        return reportLoadingSysTime;
    }

    @Override
    public long getDataFetchingSystemTime() {
        return dataFetchingSysTime;
    }

    @Override
    public long getExecutionSystemTime() {
        return executionSysTime;
    }

    @Override
    public long getTotalSystemTime() {
        return reportLoadingSysTime + dataFetchingSysTime + executionSysTime;
    }

    /**
     * {@inheritDoc}
     * @see Object#toString()
     */
    @Nonnull
    @Override
    public String toString() {
        String separator = System.lineSeparator();
        final StringBuilder sb = new StringBuilder();
        sb.append("Engine Statistics:").append(separator);
        // Integer division truncates to whole milliseconds, so 1,999,999 ns is shown as 1ms.
        sb.append("  report loading cpu time: ").append(getReportLoadingCpuTime()/1000000).append("ms").append(separator);
        sb.append("  data fetching  cpu time: ").append(getDataFetchingCpuTime()/1000000).append("ms").append(separator);
        sb.append("  main execution cpu time: ").append(getMainExecutionCpuTime()/1000000).append("ms").append(separator);
        sb.append("  sub execution  cpu time: ").append(getSubExecutionCpuTime()/1000000).append("ms").append(separator);
        sb.append("  total running  cpu time: ").append(getTotalCpuTime()/1000000).append("ms").append(separator);
        sb.append("  report loading system time: ").append(getReportLoadingSystemTime()/1000000).append("ms").append(separator);
        sb.append("  data fetching  system time: ").append(getDataFetchingSystemTime()/1000000).append("ms").append(separator);
        sb.append("  execution      system time: ").append(getExecutionSystemTime()/1000000).append("ms").append(separator);
        sb.append("  total running  system time: ").append(getTotalSystemTime()/1000000).append("ms").append(separator);

        return sb.toString();
    }

    /**
     * The current progress phase.
     */
    private ProgressPhase state;

    /**
     * The current state level
     * @see #getStateLevel()
     */
    private int stateLevel;

    /** Creation time in milliseconds. */
    private long startTime = System.currentTimeMillis();

    /**
     * Set the current state and its level.
     *
     * @param state the progress phase to expose
     * @param progress the progress value that the phase maps to the state level
     */
    public void setState(ProgressPhase state, float progress) {
        // The level is mapped before the phase is switched, so a failing mapping leaves both
        // unchanged.
        this.stateLevel = state.mapProgress(progress);
        this.state = state;
    }

    /**
     * @return the current state
     */
    public ProgressPhase getState() {
        return state;
    }

    /**
     * Returns the current state level.
     * @return an integer value representing the phase progress
     */
    public int getStateLevel() {
        return stateLevel;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

}
