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

/**
 * Read access to report and row state for formula evaluation. Row and counter queries never throw;
 * anything touching the data source, fields, groups or resources declares ReportException2.
 */
public interface ReportContext extends FormulaContext {
    String getReportName();

    int getRowIndex();

    double getScale();

    int getPageOffset();

    String getDataSource() throws ReportException2;

    String getConnectionString() throws ReportException2;

    boolean isAtEnd();

    Date getCurrentDate();

    int getRecordCount();

    GroupedDataSource getFieldInfo();

    DocumentInfo getDataRow() throws ReportException2;

    Object getFieldValue(boolean flag, ReportField field) throws ReportException2;

    ReportField createField(boolean flag, int type, String name, String arg1, String arg2, int option1, int option2)
            throws ReportException2;

    ReportField createParameter(boolean flag, String name, boolean create) throws ReportException2;

    /**
     * Groups are addressed by level, here and in getGroupName.
     */
    SpecialField getGroup(int level) throws ReportException2;

    URL getResourceUrl() throws ReportException2;

    String getGroupName(int level) throws ReportException2;

    boolean isAfterLast();

    ResourceBundle getResourceBundle(Locale locale);

    String getReportTitle();

    String getLanguage();

    void setLanguageName(String name);

    boolean isCancelled();

    Set<Integer> getSelectedRows();
}
