package com.inet.report.cache;

import com.inet.report.Counter;
import com.inet.report.ReportException2;
import com.inet.report.ReportExceptions;
import com.inet.report.ReportHelper;
import com.inet.report.error.ErrorCode;

import java.util.Hashtable;

/**
 * Immutable. hashCode uses reportName and parameter, equals adds format, and generation is in
 * neither. The package-private matches() ignores case and does compare generation.
 */
public final class ReportCacheKey {

    /**
     * Semaphores per report key.
     */
    private static final Hashtable<ReportCacheKey, Counter> semaphores = new Hashtable<ReportCacheKey, Counter>();

    private final String reportName;

    private final String parameter;

    private final String format;

    private final long generation;

    public ReportCacheKey(String reportName, String parameter, String format, long generation) throws ReportException2 {
        if (reportName == null || reportName.length() == 0) {
            throw ReportExceptions.create(ErrorCode.EmptyReport);
        }
        this.reportName = reportName;
        // Null is stored as "", so a null and an empty parameter give equal keys. hashCode and
        // equals need no null checks.
        this.parameter = parameter == null ? "" : parameter;
        this.format = format == null ? "" : format;
        this.generation = generation;
    }

    @Override
    public int hashCode() {
        // Keys that differ only in format have the same hash but are not equal.
        return reportName.hashCode() + parameter.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Any object with a different hash is rejected before the instanceof check.
        if (hashCode() != obj.hashCode()) {
            return false;
        }
        boolean value = false;
        if (obj instanceof ReportCacheKey) {
            ReportCacheKey test = (ReportCacheKey) obj;
            value = reportName.equals(test.reportName) && parameter.equals(test.parameter)
                    && format.equals(test.format);
        }
        return value;
    }

    /**
     * @return the report name
     */
    public String getReportName() {
        return reportName;
    }

    /**
     * Returns the parameter String.
     * 
     * @return the parameter String, never null
     */
    public String getParameter() {
        return parameter;
    }

    /**
     * Get the generation of the report. The generation is not part of {@link #hashCode()} and {@link #equals(Object)}.
     * 
     * @return the generation number
     */
    public long getGeneration() {
        return generation;
    }

    /**
     * @return the output format, never null
     */
    public String getFormat() {
        return format;
    }

    /**
     * Returns true, if the given arguments match this key, ignoring the case of the strings.
     * 
     * @param reportName the report file name
     * @param format the format
     * @param parameter the parameter of the report
     * @param generation the generation of the report
     * @return true, if the given arguments match this key.
     */
    boolean matches(String reportName, String format, String parameter, long generation) {
        // This is case-insensitive, unlike equals. A null argument gives false.
        return this.reportName.equalsIgnoreCase(reportName) && this.format.equalsIgnoreCase(format)
                && this.parameter.equalsIgnoreCase(parameter) && this.generation == generation;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(100);
        s.append("ReportCacheKey:\n report: " + reportName);
        s.append("\n format: " + format);
        s.append("\n parameter: " + parameter);
        s.append("\n vgen: " + generation);
        return s.toString();
    }

    /**
     * Returns a semaphore object for creation operation {@link #releaseSemaphore(ReportCacheKey)} must be called after the
     * creation.
     * 
     * @param key the report key
     * @return a semaphore object for the creation
     */
    static Object acquireSemaphore(ReportCacheKey key) {
        // Every call must be paired with exactly one releaseSemaphore for an equal key, or the map
        // entry is never removed.
        Counter semaphore;
        synchronized (semaphores) {
            semaphore = semaphores.get(key);
            if (semaphore == null) {
                semaphore = new Counter(0);
                semaphores.put(key, semaphore);
            }
            semaphore.increment();
        }
        // Callers with equal keys get the same object while any acquire is still unreleased, so
        // they can synchronize on it.
        return semaphore;
    }

    /**
     * Release the semaphore
     * 
     * @param key the report key
     */
    static void releaseSemaphore(ReportCacheKey key) {
        synchronized (semaphores) {
            Counter counter = semaphores.get(key);
            if (counter != null) {
                counter.decrement();
                if (counter.getValue() == 0) {
                    semaphores.remove(key);
                }
            } else {
                // A release without a matching acquire only logs, and only in debug mode.
                if (ReportHelper.isDebug()) {
                    ReportHelper.debug("Couldn't find Semaphore in clearSemaphore for key:" + key);
                }
            }
        }
    }
}
