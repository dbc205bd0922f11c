package com.inet.report;

import com.inet.report.cache3.ElementList;
import com.inet.report.cache2.CoreFileConfig;
import com.inet.report.rows.ArrayRowSource;
import com.inet.report.rows.BufferRowSource;
import com.inet.report.rows.RowSource;
import com.inet.report.rows.TableRowSource;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Helper class that assists when creating a {@link RowSource}.
 * 
 */
public class BufferRowSources
{

    /**
     * checks if the given {@link DatabaseTables} can use a {@link BufferRowSource}.
     *  
     * @param databaseTables the {@link DatabaseTables} to be  examined.
     * 
     * @return true if the given {@link DatabaseTables} can use BufferRowSource.
     */
    public static boolean canUseBufferRowSource(DatabaseTables databaseTables)
    {
        // Only the report definition is checked here; the buffer row count and the runtime
        // conditions in checkRuntimeBlocked are not consulted.
        ReportEngine report = databaseTables.getOwner().getDocument();
        return checkBufferRowSource(report);
    }

    /**
     * checks if it is possible to use a {@link BufferRowSource} in this report.
     * 
     * @param report the report to be evaluated
     * @return true if a {@link BufferRowSource} can be used
     */
    private static boolean checkBufferRowSource(ReportEngine report)
    {
        ReportEngine2 reportData = report.reportData;

        StringBuilder logMessage = new StringBuilder("BufferRowSource not used because: ");

        // Any group rules out buffering, whether or not the groups are shown.
        if (reportData.getGroupCount() != 0)
        {
            if (ReportHelper.isDebug())
            {
                ReportHelper.logDebug(logMessage.append("this report contains groups."));
            }
            return false;
        }

        ReportDatabase reportOptions = reportData.getReportOptions();

        if (reportOptions.getSummaryFieldCount() != 0)
        {
            if (ReportHelper.isDebug())
            {
                ReportHelper.logDebug(logMessage.append("this report contains sum."));
            }
            return false;
        }

        // check for SpecialFields types that can not be used in BufferRowSource
        for (int i = 0; i < reportOptions.getSystemFieldCount(); i++)
        {
            SpecialField field = reportOptions.getFieldAt(i);
            // These three operations disqualify the report only when the special field is actually
            // used; unused ones are ignored.
            switch (field.getOperation())
            {
                case 8:
                case 13:
                case 18:
                    if (field.isUsed())
                    {
                        if (ReportHelper.isDebug())
                        {
                            ReportHelper.logDebug(logMessage.append("this report contains SpecialField: "
                                + field.getOperationName()));
                        }
                        return false;
                    }
                    break;
                default:
                    break;
            }
        }

        try
        {
            // Area indices can have null gaps, so the loop walks indices until it has seen
            // getAreaCount() non-null areas rather than stopping at index count.
            int count = report.getAreaCount();
            for (int i = 0; count > 0; i++)
            {
                Area2 area = report.getArea(i);
                if (area == null)
                {
                    continue;
                }
                count--;
                int secCount = area.getSectionCount();
                for (int j = 0; j < secCount; j++)
                {
                    ReportContainer section = area.getSection(j);
                    ReportElement[] elements = section.getElements();
                    for (int k = 0; k < elements.length; k++)
                    {
                        // One crosstab or chart anywhere in any section is enough to refuse
                        // buffering.
                        if (elements[k] instanceof CrossTab || elements[k] instanceof JFreeChartElement)
                        {
                            if (ReportHelper.isDebug())
                            {
                                ReportHelper.logDebug(logMessage.append("this report contains chart or crosstab."));
                            }
                            return false;
                        }
                    }
                }
            }

            // This only logs; a ReportException2 from the area scan or the page format ends the
            // scan, and the report still counts as usable.
            if (report.getPageFormat().getRowbuffer() != 0)
            {
                ReportHelper.info("Use BufferRowSource");
            }
        } catch (ReportException2 e)
        {
            // ignored
        }
        return true;
    }

    /**
     * checks if the runtime blocks the use of a {@link BufferRowSource} in this report.
     * 
     * @param report the report to be evaluated
     * @return true if a {@link BufferRowSource} must not be used
     */
    private static boolean checkRuntimeBlocked(ReportEngine report)
    {
        ReportEngine2 reportData = report.reportData;

        StringBuilder logMessage = new StringBuilder("BufferRowSource not used by runtime because: ");

        // Each condition below returns true on its own; the first match decides and is the only
        // one logged.
        if (CoreFileConfig.isEnabled())
        {
            if (ReportHelper.isDebug())
            {
                ReportHelper.logDebug(logMessage.append("writing core files enabled."));
            }
            return true;
        }

        if (reportData.getDataCursor().getDistinct())
        {
            if (ReportHelper.isDebug())
            {
                ReportHelper.logDebug(logMessage.append("distinct property is enabled."));
            }
            return true;
        }

        // do we have invalid Sorting
        if (!reportData.getCache().isForceSql())
        {
            // The prefix is appended before both checks so either debug message reads as one
            // sentence.
            logMessage.append("sorting was not executed on database ");
            if (reportData.getGroupCount() != 0)
            {
                if (ReportHelper.isDebug())
                {
                    ReportHelper.logDebug(logMessage.append("and the count of groups is not 0."));
                }
                return true;
            }

            ReportDatabase reportOptions = reportData.getReportOptions();
            // Sort fields block buffering only when the sort was not skipped and so would have to
            // run on the cache.
            boolean isSortedOnCache = !reportData.getPageFormat().isIgnoreSorting();
            if (isSortedOnCache && reportOptions.getSortFieldCount() != 0)
            {
                if (ReportHelper.isDebug())
                {
                    ReportHelper.logDebug(logMessage.append("and the count of sort fields is not 0."));
                }
                return true;
            }
        }

        return false;
    }

    /**
     * creates a {@link RowSource} that is based on the data returned by the given {@link ResultSet}.<br>
     * The type of {@link RowSource} which should be used will be selected automatically.
     * 
     * @param rs The {@link ResultSet} representing the data that are the source for the newly created
     *            {@link RowSource}.
     * @param reportData The {@link ReportEngine2} which owns the {@link ResultSet}.
     * @param fieldList list of the source fields as a hint
     * @return The newly created and initialized {@link RowSource}.
     * @throws SQLException if the {@link ResultSet} can not be read.
     */
    public static RowSource createRowSource(ResultSet rs, ReportEngine2 reportData, ElementList fieldList)
            throws SQLException
    {
        if (useBufferRowSource(reportData))
        {
            return new BufferRowSource(rs, reportData.currentStatement, reportData.getDataCursor());
        }
        return createDefaultRowSource(rs, reportData, fieldList);
    }

    /**
     * creates a {@link TableRowSource}.
     *
     * @param rs The {@link ResultSet} representing the data that are the source for the newly created
     *            {@link RowSource}.
     * @param reportData The {@link ReportEngine2} which owns the {@link ResultSet}.
     * @param fieldList list of the source fields as a hint
     * @return The newly created and initialized {@link RowSource}.
     * @throws SQLException if the {@link ResultSet} can not be read.
     */
    @SuppressWarnings("resource")
    public static RowSource createDefaultRowSource(ResultSet rs, ReportEngine2 reportData, ElementList fieldList)
            throws SQLException
    {
        try
        {
            // If reading fails while isUnlimited() holds, an empty row source is returned so the
            // report finishes without rows; otherwise the SQLException propagates.
            return new TableRowSource(rs, reportData.currentStatement, reportData.getDataCursor(), fieldList);
        } catch (SQLException e)
        {
            if (reportData.isUnlimited())
            {
                ReportHelper.error("Data fetching is canceled because engine was stopped.");
                return new ArrayRowSource(new Object[0][], reportData.getDataCursor());
            }
            throw e;
        }
    }

    /**
     * Sets the fetch size of a given {@link Statement}.
     * 
     * @param reportData The {@link ReportEngine2} which owns the {@link ResultSet}.
     * @param statement The statement which owns the result set.
     */
    public static void setFetchSize(ReportEngine2 reportData, Statement statement)
    {
        try
        {
            if (useBufferRowSource(reportData))
            {
                int fetchSize = reportData.getDocument().getPageFormat().getRowbuffer();
                // The fetch size is a third of the buffer row count, at least 1: 300 gives 100,
                // and 2 is raised to 3 and gives 1.
                if (fetchSize < 3)
                {
                    fetchSize = 3;
                }
                statement.setFetchSize(fetchSize / 3);
            }
        } catch (Throwable e)
        {
            if (ReportHelper.isDebug())
            {
                ReportHelper.logDebug("Setting fetch size failed. " + e.getClass() + "  " + e.getMessage());
            }
        }
    }

    /**
     * Sets the fetch size of a given {@link ResultSet}.
     * 
     * @param reportData The {@link ReportEngine2} which owns the {@link ResultSet}.
     * @param rs The {@link ResultSet} which should get an fetch size.
     */
    public static void setFetchSize(ReportEngine2 reportData, ResultSet rs)
    {
        try
        {
            if (useBufferRowSource(reportData))
            {
                int fetchSize = reportData.getDocument().getPageFormat().getRowbuffer();
                if (fetchSize < 3)
                {
                    fetchSize = 3;
                }
                rs.setFetchSize(fetchSize / 3);
            }
        } catch (Throwable e)
        {
            if (ReportHelper.isDebug())
            {
                ReportHelper.logDebug("Setting fetch size failed. " + e.getClass() + "  " + e.getMessage());
            }
        }
    }

    /**
     * Checks whether the {@link BufferRowSource} can be used for the report definition in the reportData.
     * 
     * @param reportData The {@link ReportEngine2} to check.
     * @return true if the {@link BufferRowSource} can used. Else false.
     */
    public static boolean useBufferRowSource(ReportEngine2 reportData)
    {
        ReportEngine report = reportData.getDocument();

        // a buffer row count of 0 means no buffering
        try
        {
            // A buffer row count of 0 returns before cachedFlag is read or set, so the cache stays
            // untouched.
            if (report.getPageFormat().getRowbuffer() == 0)
            {
                return false;
            }
        } catch (ReportException2 e)
        {
            return false;
        }

        // The definition check runs once per ReportEngine2 and its result is kept in cachedFlag.
        if (reportData.cachedFlag == null)
        {
            reportData.cachedFlag = checkBufferRowSource(report);
        }
        // if BufferRowSource is allowed check whether using from runtime would be allowed
        if (reportData.cachedFlag)
        {
            if (checkRuntimeBlocked(report))
            {
                reportData.cachedFlag = Boolean.valueOf(false);
            }
        }

        return reportData.cachedFlag.booleanValue();
    }

}
