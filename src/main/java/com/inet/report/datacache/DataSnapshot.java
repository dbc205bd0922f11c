/*
 * Serializable copy of sorted report data: load reads it, store writes it back.
 */
package com.inet.report.datacache;

import com.inet.report.SortedReportData;

import java.io.Serializable;

public interface DataSnapshot extends Serializable {

    void load(SortedReportData data);

    void store(SortedReportData data);

}
