package com.inet.report.formula.expander;

import com.inet.report.FormulaSettingsProvider;
import com.inet.report.ReportEngine;

/**
 * Class for access the formula engine.
 *
 */
public class ExpanderAccess {

    /**
     * Sets the expander.
     * 
     * @param engine current report engine
     * @param expander expander to set
     */
    public static void setExpander( ReportEngine engine, FunctionIndex expander )
    {
        FormulaSettingsProvider.of( engine ).setFormulaSettings( expander );
    }

    /**
     * Get the current expander.
     * 
     * @param engine current report engine
     * @return expander current expander in use
     */
    public static FunctionIndex getExpander( ReportEngine engine )
    {
        return FormulaSettingsProvider.of( engine ).getProblemSet();
    }

}
