/*
 * Walks a report and each nested report context reachable from its elements, handing every source
 * of translatable text to a ReportHandler callback. getStrings feeds a ReportStringSet and returns
 * what it gathered, while addBundle drives a BundleStringSource through the same walk.
 * collectReport goes through every section of every area, then visits the report itself, its used
 * unlinked prompt fields and its formula factory. collectElements dispatches on element type and
 * recurses into chart groups' report contexts and cross tab sections. Recursion that overflows the
 * stack is turned into a ReportException2.
 */
package com.inet.report.translate;

import com.inet.report.CrossTab;
import com.inet.report.SummaryChartUtil;
import com.inet.report.ReportElement;
import com.inet.report.ReportEngine;
import com.inet.report.ReportFields;
import com.inet.report.FormField;
import com.inet.report.chart.style.CombinedPlot;
import com.inet.report.Paragraph;
import com.inet.report.Area2;
import com.inet.report.PromptField;
import com.inet.report.ReportException2;
import com.inet.report.ReportExceptions;
import com.inet.report.ChartGroup;
import com.inet.report.SummaryField;
import com.inet.report.TextElement2;
import com.inet.report.TextContent;
import com.inet.report.ReportEnvironment;
import com.inet.report.JFreeChartElement;
import com.inet.report.ChartUtils;
import com.inet.report.chart.plot.AxisPlot;
import com.inet.report.chart.axis.NumberAxis;
import com.inet.report.error.ErrorCode;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * Collects the strings from all text fields of a report.
 */
public class StringCollector
{
    /**
     * The top-level report every walk starts from; it is fixed for the collector's lifetime.
     */
    private final ReportEngine report;

    public StringCollector( ReportEngine report )
    {
        this.report = report;
    }

    /**
     * Returns all collected strings for this report.
     *
     * @param ignoreWhitespaces true to ignore whitespace characters
     * @return the collected strings
     * @throws ReportException2 if something failed
     */
    public Set<String> getStrings( boolean ignoreWhitespaces ) throws ReportException2
    {
        // A new set is created per call, so each call walks the whole report again.
        ReportStringSet strings = new ReportStringSet( ignoreWhitespaces );
        collectReport( strings, report );
        return strings.getCollected();
    }

    /**
     * Adds the entries from this bundle to the set of collected strings.
     *
     * @param bundle the bundle
     * @param ignoreWhitespaces true to ignore whitespace characters
     * @throws ReportException2 If the bundle or the report could not be accessed
     */
    public void addBundle( ResourceBundle bundle, boolean ignoreWhitespaces ) throws ReportException2
    {
        // A null bundle is ignored without touching the report.
        if( bundle == null )
        {
            return;
        }
        collectReport( new BundleStringSource( bundle, ignoreWhitespaces ), report );
    }

    /**
     * Collects all texts from the report.
     *
     * @param handler    the callback handler
     * @param report     the report
     * @throws ReportException2 if something failed
     */
    private void collectReport( ReportHandler handler, ReportEngine report ) throws ReportException2
    {
        try
        {
            // An engine with a parent engine is walked two indices past getAreaCount(); any index
            // for which getArea returns null is skipped.
            int count = report.getParentEngine() == null ? report.getAreaCount() : report.getAreaCount() + 2;
            for( int i = 0; i < count; i++ )
            {
                Area2 area = report.getArea( i );
                if( area != null )
                {
                    for( int s = 0; s < area.getSectionCount(); s++ )
                    {
                        // Elements of every section's subreport are collected before the
                        // report-level visits below.
                        collectElements( handler, area.getSection( s ).getSubReport() );
                    }
                }
            }
            handler.visitReport( report );
            ReportFields promptFields = report.getFields();
            for( int i = 0; i < promptFields.getPromptFieldCount(); i++ )
            {
                PromptField text = promptFields.getPromptField( i );
                // Only prompt fields that are used and not linked are passed on.
                if( !text.isLinked() && text.isUsed() )
                {
                    handler.visitTable( text );
                }
            }
            handler.visitFormula( ReportEnvironment.getFormulaFactory( report ) );
        }
        catch( StackOverflowError e )
        {
            // Deep recursion through nested report contexts ends here, wrapped with the handler as
            // the error argument.
            throw ReportExceptions.wrapWith( e, ErrorCode.translationStackOverflow, new Object[] { handler } );
        }
    }

    /**
     * Collects all texts from the fields.
     *
     * @param handler   the callback handler
     * @param elements  the elements
     * @throws ReportException2 if something failed
     */
    private void collectElements( ReportHandler handler, ReportElement[] elements ) throws ReportException2
    {
     // Dispatches on each element's numeric type and ignores other types; types 39 and 49 recurse,
     // so the call depth follows the nesting of the report.
     ELEMENTS:for( int currentElement = 0; currentElement < elements.length; currentElement++ )
        {
            ReportElement element = elements[currentElement];
            switch( element.getType() )
            {
                case 35:
                    // Type 35 elements are cast to TextElement2 and collected paragraph by
                    // paragraph.
                    TextElement2 text = (TextElement2)element;
                    formatText( handler, text );
                    break;
                case 39:
                    // Recurses through collectReport, so the group's report context gets its own
                    // area walk and report-level visits.
                    collectReport( handler, ((ChartGroup)element).getReportContext() );
                    break;
                case 71:
                    FormField formField = (FormField)element;
                    List<String> labels = formField.getItemLabels();
                    // A form field without item labels contributes nothing.
                    if( labels != null )
                    {
                        handler.visitStrings( labels );
                    }
                    break;
                case 42:
                    // Only JFreeChartElement instances of type 42 are collected; others are passed
                    // over.
                    if( element instanceof JFreeChartElement )
                    {
                        JFreeChartElement chart = (JFreeChartElement)element;
                        handler.visitTitle( chart.getHeader() );
                        handler.visitTitle( chart.getSubtitle() );
                        handler.visitTitle( chart.getFootnote() );
                        // Axis titles come from the number scales of an AxisPlot, or from those of
                        // each sub-plot of a CombinedPlot; other plots add no axis titles.
                        if( chart.getPlot() instanceof AxisPlot )
                        {
                            List<NumberAxis> dAxis = ChartUtils.getNumberScale( (AxisPlot)chart.getPlot() );
                            for( int i = 0; i < dAxis.size(); i++ )
                            {
                                handler.visitTitle( ( dAxis.get( i ) ).getTitle() );
                            }
                        }
                        else if( chart.getPlot() instanceof CombinedPlot )
                        {
                            CombinedPlot combinedPlot = (CombinedPlot)chart.getPlot();
                            for( int plot = 0; plot < combinedPlot.size(); plot++ )
                            {
                                List<NumberAxis> dAxis = ChartUtils.getNumberScale( combinedPlot.getPlot( plot ) );
                                for( int i = 0; i < dAxis.size(); i++ )
                                {
                                    handler.visitTitle( ( dAxis.get( i ) ).getTitle() );
                                }
                            }
                        }
                        List<SummaryField> fields;
                        // For a CombinedPlot, the legend summary fields of all sub-plots are
                        // gathered into one list.
                        if( chart.getPlot() instanceof CombinedPlot )
                        {
                            CombinedPlot combinedPlot = (CombinedPlot)chart.getPlot();
                            fields = new ArrayList<>();
                            for( int plot = 0; plot < combinedPlot.size(); plot++ )
                            {
                                fields.addAll( combinedPlot.getPlot( plot ).getLegend().getSummaryFields() );
                            }
                        }
                        else
                        {
                            fields = chart.getPlot().getLegend().getSummaryFields();
                        }
                        for( SummaryField field : fields )
                        {
                            // Null entries in the legend list are skipped.
                            if( field == null )
                            {
                                continue;
                            }
                            String labelText =
                                SummaryChartUtil.buildSummaryLabel( chart, field.getSection(), field.getOperation(), field.getSummaryNth(), 0, field.isShowAsPercentValue() );
                            // A field is visited only when its name differs from the label
                            // buildSummaryLabel produces for it, so fields still carrying the
                            // built label add nothing.
                            if( !field.getName().equals( labelText ) )
                            {
                                handler.visitField( field );
                            }
                        }
                    }
                    break;
                case 49:
                    CrossTab crossTab = (CrossTab)element;
                    for( int i = 0; i < crossTab.getRowCount(); i++ )
                    {
                        // Row and column header text elements are collected when present; then the
                        // cross tab's second section is walked like a subreport.
                        text = crossTab.getRow( i ).getTextElement();
                        if( text != null )
                        {
                            formatText( handler, text );
                        }
                    }
                    for( int i = 0; i < crossTab.getColumnCount(); i++ )
                    {
                        text = crossTab.getColumn( i ).getTextElement();
                        if( text != null )
                        {
                            formatText( handler, text );
                        }
                    }
                    collectElements( handler, crossTab.getSection2().getSubReport() );
                    continue ELEMENTS;
                default:
                    break;
            }
        }
    }

    /**
     * Collect the strings for a single text element
     *
     * @param handler   the callback handler
     * @param element   the text element
     */
    private void formatText( ReportHandler handler, TextElement2 element )
    {
        for( int p = 0; p < element.getParagraphCount(); p++ )
        {
            Paragraph paragraph = element.getParagraph( p );
            // Runs before visitTextList and the part loop, so both see the paragraph as this call
            // leaves it.
            paragraph.mergeAdjacentText( false );
            handler.visitTextList( paragraph );
            for( int pg = 0; pg < paragraph.getPartCount(); pg++ )
            {
                ReportElement contentElement = paragraph.getPart( pg );
                switch( contentElement.getType() )
                {
                    // Only parts of type 59, cast to TextContent, are visited individually.
                    case 59:
                        handler.visitText( (TextContent)contentElement );
                    default:
                        break;
                }
            }
        }
    }
}
