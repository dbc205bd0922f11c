package com.inet.report;

import com.inet.report.formula.EvalContext;
import com.inet.report.formula.ReportFormulaEngine;
import com.inet.report.formula.functions.FunctionResolver;
import com.inet.report.formula.node.DateTimeFunctions;

/**
 * Crosstab formula evaluates formulas with a grouped data source as field info.
 */
public class CrosstabFormula extends ReportFormulaEngine implements EvalContext {

    /**
     * Returned by getDataCursor as the data cursor used during evaluation.
     */
    private GroupedDataSource source;

    /**
     * Constructs a crosstab formula from a formula.
     *
     * @param source a grouped data source of a cell or crosstab
     * @param reportEngine a reportEngine to use
     * @param formula a crosstab formula
     */
    public CrosstabFormula(GroupedDataSource source, ReportEngine2<?> reportEngine, PropertyFormula formula) {
        // The context object and context field come from the formula. The cast fails with
        // ClassCastException if the engine's functions are not DateTimeFunctions.
        super(reportEngine.getFormulaEngine(), reportEngine, (DateTimeFunctions)reportEngine.getFormulaEngine().getSymbolTable(),
                new FunctionResolver(reportEngine.getFormulaEngine()), formula.getContextObject(), formula.getContextField());
        this.source = source;
    }

    /**
     * Constructs a crosstab formula for a single field.
     *
     * @param source a grouped data source of a cell
     * @param reportEngine a reportEngine to use
     * @param field a single field of a cell
     * @param requestData an optional context object
     */
    public CrosstabFormula(GroupedDataSource source, ReportEngine2<?> reportEngine, ReportField field, Object requestData) {
        // Uses requestData as the context object and the single field as the context field.
        super(reportEngine.getFormulaEngine(), reportEngine, (DateTimeFunctions)reportEngine.getFormulaEngine().getSymbolTable(),
                new FunctionResolver(reportEngine.getFormulaEngine()), requestData, field);
        this.source = source;
    }

    @Override
    public GroupedDataSource getDataCursor() {
        return source;
    }
}
