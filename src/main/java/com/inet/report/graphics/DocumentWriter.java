package com.inet.report.graphics;

import com.inet.report.ReportException2;
import com.inet.report.cache3.PageStore;

import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Interface for report export.
 */
public interface DocumentWriter {

    /**
     * Sets the document to write.
     *
     * @param store
     *            the document to write
     * @throws ReportException2
     *             if any error occurs
     */
    public void begin(@Nonnull PageStore store) throws ReportException2;

    /**
     * Passes the properties of the report to the exporter.
     *
     * @param properties
     *            The properties that are set in the report.
     */
    public void setProperties(@Nullable Properties properties);

    /**
     * Sets additional information to the writer.
     *
     * @param documentInfo
     *            The information of the document.
     */
    public void setDocumentInfo(@Nonnull DocumentInfo documentInfo);

    /**
     * Called for each page before the first element of this page.
     *
     * @param clientWidth
     *            The client width of the page without margins.
     * @param clientHeight
     *            The client height of the page without margins.
     * @param landscape
     *            The page orientation.
     * @param marginLeft
     *            The page margin left
     * @param marginTop
     *            The page margin top
     * @param marginright
     *            The page margin right
     * @param marginBottom
     *            The page margin bottom
     * @throws ReportException2
     *             if any error occurs
     */
    public void startPage(int clientWidth, int clientHeight, boolean landscape, int marginLeft, int marginTop, int marginright, int marginBottom)
            throws ReportException2;

    /**
     * Starts the document.
     *
     * @throws ReportException2
     *             if any error occurs
     */
    public void startDocument() throws ReportException2;

    /**
     * Prepares the output.
     *
     * @throws ReportException2
     *             if any error occurs
     */
    public void prepareOutput() throws ReportException2;

    /**
     * Called for each page at the end of the elements of this page.
     *
     * @throws ReportException2
     *             if any error occurs
     */
    public void endPage() throws ReportException2;

    /**
     * Ends the document.
     * 
     * @throws ReportException2
     *             if any error occurs
     */
    public void endDocument() throws ReportException2;

    /**
     * Return a receiver for graphics, lines and other content.
     *
     * @return a receiver for graphics, lines and other content
     */
    @Nonnull
    public GraphicsProvider getRenderer();

    /**
     * Return a receiver for table content.
     *
     * @return a receiver for tables
     */
    @Nonnull
    public LayoutSettings getTableWriter();

    /**
     * Cleans up the writer.
     */
    public void clean();

}
