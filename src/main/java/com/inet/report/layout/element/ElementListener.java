/*
 * Declares callbacks receiving a ReportContainer before and after handling.
 */
package com.inet.report.layout.element;

import com.inet.report.ReportContainer;

public interface ElementListener {

    void beforeElement(ReportContainer obj);

    void afterElement(ReportContainer obj);
}
