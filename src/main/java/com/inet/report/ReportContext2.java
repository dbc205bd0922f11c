package com.inet.report;

import com.inet.report.formula.FormulaEngine2;

/**
 * Shortens access to commonly used report objects.
 */
public interface ReportContext2 {
        
	/**
     * Returns the formula engine of this report
     *
     * @return the formula engine
     * @category Formula 
     */
    public FormulaEngine2 getFormulaEngine();

    /**
     * Returns the datasource of this report
     *
     * @return the data source
     */
    public GroupedDataSource getDataSource();

    /**
     * Returns the report database
     *
     * @return the report database
     */
    public ReportDatabase getReportOptions();
    
    /**
     * Returns the report cache
     *
     * @return the cache
     */
    public DatabaseTables getCache();
}
