package com.inet.report.translate;

import com.inet.report.ReportEngine;
import com.inet.report.ReportException2;
import com.inet.report.Paragraph;
import com.inet.report.PromptField;
import com.inet.report.SummaryField;
import com.inet.report.TextContent;
import com.inet.report.chart.ChartTitle;
import com.inet.report.formula.FormulaEngine2;

import java.util.List;

/**
 * Visitor for the translatable parts of a report.
 */
abstract class ReportHandler
{

    /**
     * Visit a text.
     * 
     * @param text text from the report
     */
    abstract void visitText( TextContent text );

    /**
     * Visit a chart title.
     * 
     * @param title chart title
     */
    abstract void visitTitle( ChartTitle title );

    /**
     * Visit report properties like summary, comment and so on.
     * 
     * @param report the report
     * @throws ReportException2
     */
    abstract void visitReport( ReportEngine report ) throws ReportException2;

    /**
     * Visit a prompt name and its item descriptions.
     * 
     * @param table prompt
     */
    abstract void visitTable( PromptField table );

    /**
     * Visit formatted text.
     * 
     * @param paragraph list of text parts
     */
    abstract void visitTextList( Paragraph paragraph );

    /**
     * Visit a formula.
     * 
     * @param formula the formula
     */
    abstract void visitFormula( FormulaEngine2 formula );

    /**
     * Visit a list of Strings.
     * 
     * @param variablesList list of Strings
     */
    abstract void visitStrings( List<String> variablesList );

    /**
     * Visit a summary field. Used for usage for the rename action.
     * 
     * @param summary summary field
     */
    public abstract void visitField( SummaryField summary );

}
