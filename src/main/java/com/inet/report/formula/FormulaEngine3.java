/*
 * Extends FormulaContext with what an engine needs to own and run formulas: the owning property
 * formula, the variable scopes, node creation, a type map fetched on demand, a debugger, a problem
 * set and a registry of user functions. Functions are registered with a name, text and section
 * item, and are later fetched or removed by that name.
 */
package com.inet.report.formula;

import com.inet.report.PropertyFormula;
import com.inet.report.ReportException2;
import com.inet.report.ReportField;
import com.inet.report.SectionItem;
import com.inet.report.SummaryField;
import com.inet.report.formula.debug.FormulaDebugListener;
import com.inet.report.formula.functions.SyntaxParser;
import com.inet.report.formula.expander.FunctionIndex;
import com.inet.report.formula.node.FieldFormula;
import com.inet.report.formula.userfunction.UserFunctionImpl;

public interface FormulaEngine3 extends FormulaContext {
    void setOwner(PropertyFormula propertyFormula);

    FunctionScopes getScopes();

    SummaryField evaluateFormula(FieldFormula formula, SourceRange range) throws ReportException2;

    void setValue(FormulaNode value);

    FormulaNode2 createNode(FormulaElement element, Object value, ReportField field) throws ReportException2;

    SyntaxParser getTypeMap(boolean create);

    UserFunctionImpl getFunction(String name);

    void removeFunction(String name);

    void registerFunction(String name, String text, SectionItem item);

    FunctionIndex getProblemSet();

    FormulaDebugListener getDebugger();
}
