/*
 * Translates a report in place: visited texts, chart titles, document properties, string list
 * entries, paragraphs and summary field names are replaced by their lookup in the given
 * ResourceBundle through ReportEnvironment.getBundleString. The useParagraph flag chooses between
 * translating simple text parts one by one in visitText and translating whole paragraphs through
 * RichText in visitTextList; the two methods act under opposite settings of the flag. Prompts and
 * formulas are left unchanged. The strings looked up are the same kinds of strings ReportStringSet
 * collects for the same flag.
 */
package com.inet.report.translate;

import com.inet.report.DocumentInfo;
import com.inet.report.Paragraph;
import com.inet.report.PromptField;
import com.inet.report.ReportEngine;
import com.inet.report.ReportEnvironment;
import com.inet.report.ReportException2;
import com.inet.report.ReportHelper;
import com.inet.report.SummaryField;
import com.inet.report.TextContent;
import com.inet.report.chart.ChartTitle;
import com.inet.report.formula.FormulaEngine2;

import java.util.List;
import java.util.ResourceBundle;

/**
 * Set all Strings from the ResourceBundle and report in the report.
 */
class BundleStringSource extends ReportHandler
{

    private final ResourceBundle bundle;

    /**
     * With true, visitText leaves simple texts alone and visitTextList translates each paragraph
     * as one string; with false it is the other way round.
     */
    private final boolean useParagraph;

    /**
     * Set all Strings from the ResourceBundle and report in the report.
     * 
     * @param bundle the bundle with the translations
     * @param useParagraph <code>true</code> if paragraph should be translated
     */
    BundleStringSource( ResourceBundle bundle, boolean useParagraph )
    {
        this.bundle = bundle;
        this.useParagraph = useParagraph;
    }

    /* (non-Javadoc)
     * @see com.inet.report.translate.ReportHandler#visitText(com.inet.report.TextContent)
     */
    @Override
    void visitText( TextContent text )
    {
        if( !useParagraph )
        {
            text.setText( ReportEnvironment.getBundleString( bundle, text.getText() ) );
        }
    }

    /* (non-Javadoc)
     * @see com.inet.report.translate.ReportHandler#visitTitle(com.inet.report.chart.ChartTitle)
     */
    @Override
    void visitTitle( ChartTitle chartTitle )
    {
        chartTitle.setTitle( ReportEnvironment.getBundleString( bundle, chartTitle.getTitle() ) );
    }

    /* (non-Javadoc)
     * @see com.inet.report.translate.ReportHandler#visitReport(com.inet.report.ReportEngine)
     */
    @Override
    void visitReport( ReportEngine report ) throws ReportException2
    {
        DocumentInfo attr = report.getDocumentInfo();
        // Each of the five document properties is looked up and written back on its own, so one
        // untranslated property does not affect the others.
        attr.setReportTitle( ReportEnvironment.getBundleString( bundle, attr.getReportTitle() ) );
        attr.setComments( ReportEnvironment.getBundleString( bundle, attr.getComments() ) );
        attr.setSubject( ReportEnvironment.getBundleString( bundle, attr.getSubject() ) );
        attr.setKeywords( ReportEnvironment.getBundleString( bundle, attr.getKeywords() ) );
        attr.setAuthor( ReportEnvironment.getBundleString( bundle, attr.getAuthor() ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        return "TranslateHandler:" + bundle;
    }

    /* (non-Javadoc)
     * @see com.inet.report.translate.ReportHandler#visitTable(com.inet.report.PromptField)
     */
    @Override
    void visitTable( PromptField table )
    {
        // prompts are not translated
    }

    /* (non-Javadoc)
     * @see com.inet.report.translate.ReportHandler#visitTextList(com.inet.report.Paragraph)
     */
    @Override
    void visitTextList( Paragraph paragraph )
    {
        if( useParagraph )
        {
            // The same RichText instance is used for both calls because getPlainText records the
            // font runs that restoreText needs to map the translated markup back onto text parts
            // and fields.
            RichText tc = new RichText( paragraph );
            String text = tc.getPlainText();
            text = ReportEnvironment.getBundleString( bundle, text );
            tc.restoreText( text );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void visitFormula( FormulaEngine2 formula )
    {
        // formulas are not translated
    }

    /* (non-Javadoc)
     * @see com.inet.report.translate.ReportHandler#visitStrings(java.util.List)
     */
    @Override
    void visitStrings( List<String> variablesList )
    {
        for( int i = 0; i < variablesList.size(); i++ )
        {
            // Entries are replaced in place at the same index, so the caller's list must support
            // set and keeps its size.
            variablesList.set( i, ReportEnvironment.getBundleString( bundle, variablesList.get( i ) ) );
        }
    }

    /* (non-Javadoc)
     * @see com.inet.report.translate.ReportHandler#visitField(com.inet.report.SummaryField)
     */
    @Override
    public void visitField( SummaryField summary )
    {
        String sub = ReportEnvironment.getBundleString( bundle, summary.getName() );
        try
        {
            // If renaming fails the error is only logged and the field keeps its previous name; no
            // exception leaves this method.
            summary.rename( sub );
        }
        catch( ReportException2 e )
        {
            ReportHelper.error( "Cannot rename field " + summary + " to '" + sub + "'" );
        }
    }

}
