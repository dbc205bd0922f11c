/*
 * Gives the start time of one report execution and the CPU and system times spent in each phase:
 * loading, data fetching and execution, with separate totals.
 */
package com.inet.report;

/**
 * The times that the execution of a report took, in nanoseconds.
 */
public interface MetricSource
{
    /**
     * @return the time when the execution started, in milliseconds since the epoch
     */
    long getStartTime();

    long getReportLoadingCpuTime();

    long getDataFetchingCpuTime();

    long getMainExecutionCpuTime();

    long getSubExecutionCpuTime();

    long getTotalCpuTime();

    long getReportLoadingSystemTime();

    long getDataFetchingSystemTime();

    long getExecutionSystemTime();

    long getTotalSystemTime();
}
