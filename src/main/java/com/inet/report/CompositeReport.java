/*
 * Joins several report engines into one run that renders them in sequence into one shared page
 * store. The first engine added is built from the format string, and its renderer config and
 * formula options are reused for every later engine. Only the first engine has its enabled export
 * formats cut down to the default list. execute() first checks prompts across all engines, then
 * runs them in order, handing each the page store the previous one left. Page count, page data and
 * layout come from the first engine, while parameters, locale, dpi and properties go to every
 * engine.
 */
package com.inet.report;

import com.inet.report.biff.ReportOpener;
import com.inet.report.cache3.PageStore;
import com.inet.report.error.ErrorCode;
import com.inet.report.formula.DefaultScopes;
import com.inet.report.html.render2.ExportFormat;
import com.inet.report.html.render2.HtmlPageRenderer;
import com.inet.report.input.ParameterField;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Properties;

import javax.annotation.Nonnull;

/**
 * proxy to handle more than one report file in one report instance.
 */
public class CompositeReport implements ReportEngine3 {

    /**
     * Engines in the order they were added. This order sets the execution order and the first and
     * last flags, and index 0 answers the page and layout queries, so at least one engine must be
     * added before those calls.
     */
    private ArrayList<ReportEngine> engines = new ArrayList<ReportEngine>();

    private final String format;

    /**
     * Stays null until the first addEngine call, and that null is how addEngine detects that no
     * engine exists yet.
     */
    private ExportFormat formatHandler;

    private DefaultScopes formatOptions;

    /**
     * Must be set through setConfig before execute. During execute it is replaced by each engine's
     * renderer in turn.
     */
    private PageStore listener;

    /**
     * Allowed export formats. The first engine's enabled formats are reduced to this list.
     */
    private static String[] defaultFormats = new String[] {"htm", "htm.zip", "pdf", "ps", "txt", "rtf"};

    /**
     * Creates the composite report for the given output format; the formats xls, ods, csv and data are rejected.
     *
     * @param format the output format
     */
    public CompositeReport(String format) throws ReportException2 {
        this.format = format;
        // Null is mapped to "java" because a switch on a null String throws NullPointerException,
        // so a null format is accepted here.
        switch( format == null ? "java" : format ) {
            case "xls":
            case "ods":
            case "csv":
            case "data":
                throw ReportExceptions.create( ErrorCode.InvalidOutFmt, format );
        }
    }

    /**
     * add a report engine
     *
     * @param report the report to open
     * @return the used ReportEngine
     */
    public ReportEngine addEngine( String report ) throws ReportException2 {
        ReportEngine engine;
        // The first engine is built from the format string and its config is captured. Later
        // engines are built from that same config and option object, so all engines share them.
        if( formatHandler == null ) {
            engine = new ReportEngine( format );
            if( !( engine.reportData instanceof HtmlPageRenderer ) ) {
                throw ReportExceptions.create( ErrorCode.InvalidOutFmt, format );
            }
            HtmlPageRenderer renderer = (HtmlPageRenderer)engine.reportData;
            formatHandler = renderer.getConfig();
            formatOptions = engine.reportData.formulaParameters;
        } else {
            engine = new ReportEngine( formatHandler, formatOptions );
        }
        engine.setReportPath( report );
        // Only the first engine's settings are adjusted.
        if( engines.size() == 0 ) {
            ReportSettings settings = engine.getPageFormat();
            String[] formats = settings.getEnabledFormats();
            // With no restriction set, the defaults are used. Otherwise the engine's own list is
            // intersected with the defaults in its own order, so {"pdf","xls","txt"} becomes
            // {"pdf","txt"}.
            if( formats == null ) {
                settings.setEnabledFormats( defaultFormats );
            } else {
                ArrayList<String> list = new ArrayList<String>();
                list.addAll( Arrays.asList( formats ) );
                list.retainAll( Arrays.asList( defaultFormats ) );
                settings.setEnabledFormats( list.toArray( new String[list.size()] ) );
            }
        }
        engines.add( engine );
        return engine;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setConfig( final PageStore listener ) {
        this.listener = listener;
    }

    private void checkPrompts() throws PromptRequestException, ReportException2 {
        try {
            // check prompts
            for( ReportEngine e : engines ) {
                // Any engine that lacks prompt values throws here, and the loop stops at that
                // engine.
                ReportOpener.applyProperties( e, false );
            }
        } catch( final PromptRequestException pre ) {
            // collect prompts
            final LinkedHashMap<String, ParameterField> promptFields = new LinkedHashMap<String, ParameterField>();
            // Prompt fields of all engines are gathered by name. A later field with the same name
            // replaces the earlier value but keeps the earlier position, because LinkedHashMap
            // keeps the first insertion order.
            for( ReportEngine e : engines ) {
                for( final ParameterField pf : ReportEngine.buildReportFields( e.reportData ) ) { // Collect prompt fields
                    promptFields.put( pf.getName(), pf );
                }
            }
            // One combined exception replaces the original one, so the caller sees the prompts of
            // every engine at once.
            throw new PromptRequestException( "NeedPrompts", -601, promptFields.values().toArray( new ParameterField[promptFields.size()] ) );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void execute() throws ReportException2 {
        // Prompts are checked before any engine runs, so a missing value stops the whole sequence
        // before any output is produced.
        checkPrompts();
        int pageCount = 0;
        for( int i = 0; i < engines.size(); i++ ) {
            ReportEngine engine = engines.get( i );
            engine.renderer = listener;
            HtmlPageRenderer h = (HtmlPageRenderer)engine.reportData;
            // flags for the first and the last report of the sequence
            h.setOutputFlags( i == 0, i == engines.size() - 1 );
            // offset by the pages of the previous reports
            h.pageHeight = -pageCount;
            engine.execute();
            pageCount += engine.getLastPageIndex();

            // The next engine continues in the store this one left, which chains all output
            // together.
            listener = engine.renderer;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPageCount() throws ReportException2 {
        return engines.get( 0 ).getPageCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getPageData( int page ) throws ReportException2 {
        return engines.get( 0 ).getPageData( page );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setTitle( String title ) {
        for( ReportEngine engine : engines ) {
            engine.stop();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MetricSource getLayout() {
        return engines.get( 0 ).getLayout();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void loadProperties( Properties p ) throws ReportException2 {
        for( ReportEngine engine : engines ) {
            engine.loadProperties( p );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setLocale2( @Nonnull Locale locale ) throws ReportException2 {
        for( ReportEngine engine : engines ) {
            engine.setLocale2( locale );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDpi( int dpi ) {
        for( ReportEngine engine : engines ) {
            engine.setDpi( dpi );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setParameter( String name, String value ) throws ReportException2 {
        for( ReportEngine engine : engines ) {
            engine.setParameter( name, value );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setIntOption( String extensionId, int options ) throws ReportException2 {
        // intentionally empty
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PromptField getDefinition( String name ) throws ReportException2 {
        // Engines are searched in the order they were added, and the first non-null definition
        // wins.
        for( ReportEngine engine : engines ) {
            PromptField field = engine.getDefinition( name );
            if( field != null ) {
                return field;
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setIntParameter( final String path, final int value ) throws ReportException2 {
        // value is a prompt index counted across all engines and is turned into a local index.
        // Example: with prompt counts 2 and 3 and value 3, the first engine gives newIndex 3,
        // fails the check and sets myIndex to 2. The second engine gets index 1. An index past the
        // total sets nothing.
        int myIndex = 0;
        for( ReportEngine engine : engines ) {
            ReportDatabase reportData = engine.getFields();
            int newIndex = value - myIndex;
            if( reportData.getPromptFieldCount() > newIndex ) {
                engine.setIntParameter( path, newIndex );
                return;
            } else {
                myIndex += reportData.getPromptFieldCount();
            }
        }
    }
}
