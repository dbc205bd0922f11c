/*
 * Collects the translatable strings of a report into one sorted set without duplicates while the
 * report's parts are visited, covering the same kinds of parts that BundleStringSource translates.
 * Simple texts or whole paragraphs are gathered depending on useParagraph, and paragraphs are
 * flattened through RichText into plain text with field placeholders or font tags. Prompt names,
 * prompt texts and default value descriptions are collected as well, as are the string constants
 * of formulas. The result is read with getCollected once the visit is done.
 */
package com.inet.report.translate;

import com.inet.report.DocumentInfo;
import com.inet.report.Paragraph;
import com.inet.report.PromptField;
import com.inet.report.ReportEngine;
import com.inet.report.ReportException2;
import com.inet.report.SummaryField;
import com.inet.report.TextContent;
import com.inet.report.chart.ChartTitle;
import com.inet.report.formula.FormulaEngine2;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Helper class to collect all texts of the report.
 */
class ReportStringSet extends ReportHandler
{

    /**
     * The TreeSet keeps the strings in natural order and drops duplicates, so a text used in many
     * places appears only once.
     */
    private final TreeSet<String> collected = new TreeSet<>();

    private final boolean useParagraph;

    /**
     * @param useParagraph <code>true</code> if paragraphs are collected instead of the simple texts
     */
    ReportStringSet( boolean useParagraph )
    {
        this.useParagraph = useParagraph;
    }

    /**
     * @return Set
     */
    Set<String> getCollected()
    {
        // Returns the field itself, so later visits still change what the caller holds.
        return collected;
    }

    /* (non-Javadoc)
     * @see com.inet.report.translate.ReportHandler#visitText(com.inet.report.TextContent)
     */
    @Override
    void visitText( TextContent text )
    {
        if( !useParagraph )
        {
            add( text.getText() );
        }
    }

    /* (non-Javadoc)
     * @see com.inet.report.translate.ReportHandler#visitTitle(com.inet.report.chart.ChartTitle)
     */
    @Override
    void visitTitle( ChartTitle title )
    {
        add( title.getTitle() );
    }

    /* (non-Javadoc)
     * @see com.inet.report.translate.ReportHandler#visitReport(com.inet.report.ReportEngine)
     */
    @Override
    void visitReport( ReportEngine report ) throws ReportException2
    {
        DocumentInfo attr = report.getDocumentInfo();
        // A subreport's title is only collected when its parent report has a title; for the main
        // report the title is taken without that check.
        if( !report.isSubreport() || report.getParentEngine().hasTitle() )
        {
            add( attr.getReportTitle() );
        }
        add( attr.getComments() );
        add( attr.getAuthor() );
        add( attr.getKeywords() );
        add( attr.getSubject() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        return "ListHandler:" + collected;
    }

    /* (non-Javadoc)
     * @see com.inet.report.translate.ReportHandler#visitTable(com.inet.report.PromptField)
     */
    @Override
    void visitTable( PromptField table )
    {
        add( table.getName() );
        String prompt = table.getPromptText();
        if( prompt != null )
        {
            add( prompt );
        }
        // Descriptions are optional per default value, so null ones are skipped.
        for( int i = 0; i < table.getDefaultValueCount(); i++ )
        {
            String s = table.getDefaultValue( i ).getDescription();
            if( s != null )
            {
                add( s );
            }
        }
    }

    /* (non-Javadoc)
     * @see com.inet.report.translate.ReportHandler#visitTextList(com.inet.report.Paragraph)
     */
    @Override
    void visitTextList( Paragraph paragraph )
    {
        if( useParagraph )
        {
            RichText rich = new RichText( paragraph );
            add( rich.getPlainText() );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void visitFormula( FormulaEngine2 formula )
    {
        // The formula may return null when it has no constants; the constants are added as they
        // are, without the empty-string check of add.
        Set<String> strings = formula.getStringConstants();
        if( strings != null )
        {
            collected.addAll( strings );
        }
    }

    private void add( String s )
    {
        // Null and empty strings are skipped so they never become translation keys.
        if( s != null && s.length() != 0 )
        {
            collected.add( s );
        }
    }

    /* (non-Javadoc)
     * @see com.inet.report.translate.ReportHandler#visitStrings(java.util.List)
     */
    @Override
    void visitStrings( List<String> variablesList )
    {
        // Added as they are, without the check in add.
        collected.addAll( variablesList );
    }

    /* (non-Javadoc)
     * @see com.inet.report.translate.ReportHandler#visitField(com.inet.report.SummaryField)
     */
    @Override
    public void visitField( SummaryField summary )
    {
        // The field name is added directly, without the check in add.
        collected.add( summary.getName() );
    }

}
