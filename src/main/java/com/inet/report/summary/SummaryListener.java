/*
 * Callbacks for a summary pass: init, processRow per row, finishRow.
 */
package com.inet.report.summary;

import com.inet.report.ReportException2;

public interface SummaryListener
{
    void init();

    void processRow( int rowIndex ) throws ReportException2;

    void finishRow( int rowIndex );
}
