/*
 * Declares a report engine that is configured through setters for a page store, properties,
 * locale, resolution, parameters and options, started by execute, and then read back as a page
 * count and per-page bytes.
 */
package com.inet.report;

import com.inet.report.cache3.PageStore;

import java.util.Locale;
import java.util.Properties;

import javax.annotation.Nonnull;

/**
 * A report engine that can be configured, executed and queried for its pages.
 */
public interface ReportEngine3 {

    void setConfig(PageStore config);

    void loadProperties(Properties properties) throws ReportException2;

    /**
     * The locale is annotated as non-null.
     */
    void setLocale2(@Nonnull Locale locale) throws ReportException2;

    void setDpi(int dpi);

    void setParameter(String paramName, String paramValue) throws ReportException2;

    PromptField getDefinition(String fieldName) throws ReportException2;

    void setIntParameter(String paramName, int i) throws ReportException2;

    void setIntOption(String name, int value) throws ReportException2;

    //start generation
    void execute() throws ReportException2;

    int getPageCount() throws ReportException2;

    byte[] getPageData(int page) throws ReportException2;

    /**
     * Annotated non-null, so callers need no null check on the returned layout.
     */
    @Nonnull
    MetricSource getLayout();

    void setTitle(String title);
}
