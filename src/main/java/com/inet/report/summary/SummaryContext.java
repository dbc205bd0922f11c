/*
 * A report data table that also accepts summary listeners through addSummary.
 */
package com.inet.report.summary;

import com.inet.report.ReportDataTable;
import com.inet.report.ReportException2;

public interface SummaryContext extends ReportDataTable
{
    public void addSummary( SummaryListener summary ) throws ReportException2;
}
