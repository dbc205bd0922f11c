/*
 * Extends FormulaContext with read access to the running report for formula evaluation: page and
 * row position, progress, record count, the grouped data cursor and current row, field and summary
 * lookups, special fields, the report URL and title, data source user names, localized resource
 * bundles and the language setting. Several of these lookups declare ReportException2.
 */
package com.inet.report.formula;

import com.inet.report.GroupedDataSource;
import com.inet.report.ReportException2;
import com.inet.report.ReportField;
import com.inet.report.SpecialField;
import com.inet.report.DocumentInfo;

import java.net.URL;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;

public interface ReportContext extends FormulaContext {
    String getPageOfText();

    int getRowIndex();

    double getProgressRatio();

    int getPageOffset();

    String getReportHeaderIdentifier() throws ReportException2;

    String getReportFooterIdentifier() throws ReportException2;

    boolean isAtEnd();

    Date getCurrentDate();

    int getRecordCount();

    GroupedDataSource getDataCursor();

    DocumentInfo getDataRow() throws ReportException2;

    Object getFieldValue(boolean flag, ReportField field) throws ReportException2;

    /**
     * A summary lookup takes a type code, a name, two string arguments and two int options, after
     * a leading flag that findField and getFieldValue also take first.
     */
    ReportField findSummaryField(boolean flag, int type, String name, String arg1, String arg2, int option1, int option2)
            throws ReportException2;

    ReportField findField(boolean flag, String name, boolean create) throws ReportException2;

    /**
     * Special fields are addressed by their id, such as SpecialField.PAGE_NUMBER.
     */
    SpecialField getSpecialField(int id) throws ReportException2;

    URL getReportUrl() throws ReportException2;

    String getDataSourceUserName(int index) throws ReportException2;

    boolean isAfterLast();

    ResourceBundle getResourceBundle(Locale locale);

    String getReportTitle();

    String getLanguage();

    void setLanguageName(String name);

    boolean hasNoPages();

    Set<Integer> getArgumentTypes();
}
