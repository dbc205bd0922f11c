package com.inet.report;

import com.inet.lib.collections.IntList;
import com.inet.lib.collections.ObjectList;
import com.inet.report.formula.DefaultScopes;
import com.inet.report.formula.FormulaEngine2;
import com.inet.report.formula.expander.FunctionIndex;
import com.inet.report.formula.userfunction.UserFunctionRegistry;
import com.inet.report.cache3.ElementList;
import com.inet.report.error.ErrorCode;
import com.inet.report.image.ImageData;
import com.inet.report.translate.ReportTranslations;

import java.awt.FontMetrics;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectInputValidation;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base class of a main report or a subreport. Holds the data context, the formula engine, the areas, the groups and
 * the subreports of the report.
 */
public abstract class ReportBase implements Serializable
{

    /**
     * DataContext for this report
     */
    private final ReportSettings dataContext;
    /**
     * The report engine of this report
     */
    private ReportEngine document;
    /**
     * The formula engine of this report
     */
    private transient FormulaEngine2 formulaContext;
    /**
     * The default scopes of the formula engine
     */
    DefaultScopes formulaParameters;
    /**
     * The database tables of this report
     */
    private final DatabaseTables dataStore;
    /**
     * Contains all variables of the report
     */
    private final DocumentInfo variableStore = new DocumentInfo();
    /**
     * Field initializers run before the constructor body, and this one already casts this to
     * ReportEngine2. Every concrete subclass has to be a ReportEngine2, or construction fails with
     * a ClassCastException.
     */
    private final ReportDatabase listenerRegistry = new ReportDatabase( (ReportEngine2)this );
    /**
     * The page setup of this report
     */
    private ElementList pageSetup = new ElementList();
    PropertyFormula[] sections;
    SpecialField[] areas;
    /**
     * The formulas that can be looked up by name.
     */
    private PromptField[] formulaDefinitions = new PromptField[0];
    /**
     * The user functions; bound to the current formula engine.
     */
    UserFunctionRegistry formulaListener = new UserFunctionRegistry();
    GroupNumberField[] textFields;
    SummaryField[] pictures;
    SqlField[] charts;
    SortField[] crosstabs;
    private PropertyFormula reportHeaderSection;
    private PropertyFormula reportFooterSection;
    /**
     * Cached list of the section containers of all areas
     */
    private ArrayList<ReportContainer> reportElements;
    private AreaPairRenderer[] groups;
    Area2 pageHeaderArea;
    Area2 pageFooterArea;
    Area2 reportHeaderArea;
    Area2 reportFooterArea;
    Area2 detailArea;
    ArrayList<ReportEngine2> subReports; // Subreports
    /**
     * The id of this report, 0 for the main report
     */
    int id;
    int renderState;
    /**
     * This name is the name of the reports
     */
    String displayName = ""; // Name of the report
    /**
     * The description of the report
     */
    String description = "";
    int pageNumber;
    /**
     * The base url of the report
     */
    URL baseUrl;
    /**
     * Product name with the version
     */
    static String versionText = "Acme Print Suite " + ReportEngine.getVersion();
    IntList resourceLoader;
    int renderPass;
    /**
     * The creation date
     */
    private Date creationDate;

    Throwable lastError;
    /**
     * Number of errors
     */
    int errorCount;
    /**
     * The calculated width of the page
     */
    public int pageWidth;
    /**
     * The calculated height of the page
     */
    public int pageHeight;
    /**
     * Images of the report by key
     */
    private HashMap<String, ImageData> symbolTable;
    private ReportTranslations layoutEngine;
    private boolean suppressed;
    /**
     * The function index passed to the formula engine
     */
    private FunctionIndex formulaSettings;
    /**
     * defaultLocale to the default locale
     */
    public Locale defaultLocale = Locale.getDefault();
    /**
     * locale to the default locale
     */
    public Locale locale = defaultLocale;
    /**
     * locale and dataLocale take the value defaultLocale had at construction. Assigning
     * defaultLocale later does not change them.
     */
    public Locale dataLocale = locale;
    /**
     * Stays -1 until setPageIndex is called.
     */
    private int pageIndex = -1;

    transient Boolean cachedFlag;

    public ReportBase( ReportEngine2<?> reportData, DefaultScopes engineData )
    {
        // A failure while creating the URL is swallowed. baseUrl then stays null, as it also does
        // when reportData is null.
        try
        {
            if( reportData != null )
            {
                baseUrl = new URL( "file://" );
            }
        }
        catch( Exception e )
        {
            // ignored
        }
        // dataStore must exist before dataContext, which receives it through getCache(). document
        // is not assigned in this constructor; setDocument later updates the data context's
        // reportContext.
        dataStore = new DatabaseTables( (ReportEngine2)this );
        dataContext = new ReportSettings( getCache(), getDocument() );
        // Without given scopes a fresh DefaultScopes is made; otherwise a new one is built from
        // the given scopes.
        if( engineData == null )
        {
            // Erzeuge neuen DefaultScope
            formulaParameters = new DefaultScopes();
        }
        else
        {
            // Ergezeuge neuen DefaultScope aus dem alten
            formulaParameters = new DefaultScopes( engineData );
        }

        // This needs formulaParameters from above. Going through setFormulaContext also binds the
        // user function registry to the new engine.
        setFormulaContext( new FormulaEngine2( (ReportEngine2)this, formulaParameters ) );
        // A non-null reportData is treated as the parent, and its function index is handed to this
        // engine. This report's own formulaSettings stays unset until setFunctionIndex.
        if( reportData != null )
        {
            // Pass formula settings
            getFormulaEngine().setFunctions( ( (ReportBase)reportData ).formulaSettings );
        }
    }

    /**
     * Returns the parent report, or null for the main report.
     */
    @Nullable
    abstract ReportBase getParentReport();

    /**
     * Returns true if this main report
     *
     * @return true if ist main report
     */
    public boolean isMainReport()
    {
        // Only id 0 counts as the main report.
        return id == 0;
    }

    /**
     * Breaks the text into lines of specified pixels width.
     *
     * @param text       the text
     * @param fm         FontMetrics of the font to use
     * @param pixelWidth the width in pixels
     * @return lines
     */
    public static String wrapText( final String text, final FontMetrics fm, final int pixelWidth )
    {
        return wrapText( text, fm, pixelWidth, false );
    }

    /**
     * Breaks the text into lines of specified pixels width.
     *
     * @param text        the text
     * @param fm          FontMetrics of the font to use
     * @param pixelWidth  the width in pixels
     * @param returnFirst false if all the lines of text must be returned, if true then return only the first line
     * @return lines
     */
    public static String wrapText( final String text, final FontMetrics fm, final int pixelWidth, boolean returnFirst )
    {
        if( text == null )
        {
            // A null text gives null.
            return text;

        }
        int start = 0;
        int lastLineEnd = 0;
        StringBuilder result = new StringBuilder( text.length() );
        while( start != -1 )
        {
            int linePos = start;
            int nl = text.indexOf( "\n", linePos );
            int lastSpace = -1;
            String lastLine = null;
            // Walks from space to space. Each pass tries the text up to the next space and stops
            // when that is too wide, when a newline comes first, or when no space is left. With 10
            // px per character and width 50, "aa bb cc" first yields "aa bb" (50 is not wider than
            // 50) and then "cc", giving "aa bb\ncc".
            for( ; linePos >= start; linePos++ )
            {
                linePos = text.indexOf( 32, linePos );
                if( nl != -1 && ( nl < linePos || linePos == -1 ) )
                {
                    int posBreak = nl + 1;
                    int lineEnd = nl;
                    // For a CRLF pair the line ends before the '\r'.
                    if( nl > 0 && text.charAt( nl - 1 ) == '\r' )
                    {
                        lineEnd--;
                    }
                    lastLine = text.substring( start, lineEnd );
                    if( fm.stringWidth( lastLine ) > pixelWidth )
                    {
                        if( lastSpace < start )
                        {
                            lastSpace = posBreak;
                        }
                        lastLine = text.substring( start, lastSpace );
                        int end = Math.min( lastSpace + 1, text.length() );
                        // shorten the string without spaces
                        if( returnFirst )
                        {
                            for( ; end > start; end-- )
                            {
                                lastLine = text.substring( start, end );
                                if( fm.stringWidth( lastLine ) < pixelWidth )
                                {
                                    break;
                                }
                            }
                            return lastLine;
                        }
                    }
                    else
                    {
                        text.indexOf( "\n", posBreak );
                        lastSpace = posBreak;
                    }
                    break;
                }
                String xLine;
                if( linePos == -1 )
                {
                    xLine = text.substring( start );
                }
                else
                {
                    xLine = text.substring( start, linePos );
                }
                if( fm.stringWidth( xLine ) > pixelWidth )
                {
                    break; // line/string longer than the wanted, break to fix this
                }
                lastLine = xLine;
                lastSpace = linePos;
                if( linePos == -1 )
                {
                    break;
                }
            }

            // Not even the first word fits, so the line is filled character by character up to the
            // width.
            if( lastLine == null ) // line/string longer than the wanted
            {
                // last chance
                int lineWidth = 0;
                int lastChars = 0;
                int end;
                for( end = start; end < text.length(); end++ )
                {
                    int nextCharWidth = fm.charWidth( text.charAt( end ) );
                    if( lineWidth + nextCharWidth > pixelWidth )
                    {
                        break;
                    }
                    lineWidth += nextCharWidth;
                }
                if( returnFirst )
                {
                    return text.substring( start, end );
                }
                if( result.length() > 0 )
                {
                    result.append( '\n' );
                }
                // put the line/string anyway
                if( start == end )
                {
                    // Not even one character fits, so start could never advance. The input is
                    // returned unchanged and the lines built so far are dropped.
                    return text;
                }
                result.append( text.substring( start, end ) );
                start = end;
            }
            else
            {
                if( returnFirst )
                {
                    return lastLine;
                }
                if( result.length() > 0 )
                {
                    result.append( '\n' );
                }
                result.append( lastLine );

                // lastSpace is -1 once the rest of the text fitted, and that ends the outer loop.
                // After a newline it points just past the newline. Leading spaces of the next line
                // are then skipped, and the start >= 0 test leaves the -1 end marker alone.
                start = lastSpace;
            }
            // skip possible spaces
            while( start >= 0 && start < text.length() && text.charAt( start ) == ' ' )
            {
                start++;
            }
        }
        return result.toString();
    }

    public static String[] wrapLines( String text, final FontMetrics fm, final int pixelWidth, boolean returnFirst )
    {
        String[] lines = new String[1];
        lines[0] = "";

        // Null or empty text gives one empty line, never an empty array.
        if( text == null || text.length() == 0 )
        {
            return lines;
        }
        // If the first character alone is too wide, the result is a single line: empty for
        // returnFirst, otherwise just that character.
        if( fm.stringWidth( text.substring( 0, 1 ) ) > pixelWidth )
        {
            if( returnFirst )
            {
                lines[0] = "";
            }
            else
            {
                lines[0] = text.substring( 0, 1 );
            }
            return lines;
        }
        if( text != null )
        {
            int start = 0;
            int lastLineEnd = 0;
            ObjectList newLines = new ObjectList();
            while( start != -1 )
            {
                int linePos = start;
                int nl = text.indexOf( "\n", linePos );
                int cr = text.indexOf( "\r", linePos );
                // A lone '\r' counts as a line break when it comes before the next '\n'. A '\r'
                // directly before '\n' is left to the CRLF handling below.
                if( nl == -1 || ( cr != -1 && cr < nl && cr + 1 != nl ) )
                {
                    nl = cr;
                }

                int lastSpace = -1;
                String lastLine = null;
                for( ; linePos >= start; linePos++ )
                {
                    linePos = text.indexOf( 32, linePos );
                    if( nl != -1 && ( nl < linePos || linePos == -1 ) )
                    {
                        int posBreak = nl + 1;
                        int lineEnd = nl;
                        // For CRLF the '\r' is cut off, and any other '\r' in the piece becomes a
                        // space.
                        if( nl > 0 && text.charAt( nl ) == '\n' && text.charAt( nl - 1 ) == '\r' )
                        {
                            lineEnd--;
                            lastLine = text.substring( start, lineEnd ).replace( '\r', ' ' );
                        }
                        else
                        {
                            lastLine = text.substring( start, lineEnd );
                        }
                        if( fm.stringWidth( lastLine ) > pixelWidth )
                        {
                            if( lastSpace < start )
                            {
                                lastSpace = posBreak;
                            }
                            lastLine = text.substring( start, lastSpace );
                            int end = lastSpace + 1;
                        }
                        else
                        {
                            int nextNl = text.indexOf( "\n", posBreak );
                            int nextCr = text.indexOf( "\r", posBreak );
                            if( nextNl == -1 || ( nextCr != -1 && nextCr < nextNl && nextCr + 1 != nextNl ) )
                            {
                                int end = nextCr;
                            }
                            lastSpace = posBreak;
                        }
                        break;
                    }

                    String xLine;
                    if( linePos == -1 )
                    {
                        xLine = text.substring( start );
                    }
                    else
                    {
                        xLine = text.substring( start, linePos );
                    }
                    if( fm.stringWidth( xLine ) > pixelWidth )
                    {
                        break;
                    }
                    lastLine = xLine;
                    lastSpace = linePos;
                    // Step over the space so the next line starts after it. Unlike wrapText, no
                    // later loop skips further spaces.
                    if( linePos != -1 && text.charAt( linePos ) == 32 )
                    {
                        lastSpace++;
                        linePos++;
                    }

                    if( linePos == -1 )
                    {
                        break;
                    }
                }

                // This is the same character fallback as in wrapText. Here a first character wider
                // than the whole width is still taken, so each pass uses at least one character
                // and the loop cannot stall.
                if( lastLine == null )
                {
                    int lineWidth = 0;
                    int lastChars = 0;
                    int end = start;

                    while( end < text.length() )
                    {
                        int nextCharWidth = fm.charWidth( text.charAt( end ) );
                        if( lineWidth + nextCharWidth <= pixelWidth )
                        {
                            lineWidth += nextCharWidth;
                            end++;
                            continue;
                        }
                        if( lineWidth == 0 )
                        {
                            end++;
                        }
                        break;
                    }

                    if( returnFirst )
                    {
                        newLines.addElement( text.substring( start, end ) );
                        break;
                    }

                    // start < end holds whenever text remained, and start = end moves on to the
                    // rest.
                    if( start < end )
                    {
                        newLines.addElement( text.substring( start, end ) );
                    }
                    else if( start == 0 )
                    {
                        end = -1;
                    }
                    start = end;
                    continue;
                }

                // With returnFirst, a line without spaces is shortened until it is strictly
                // narrower than the width, and only that first line is returned.
                if( returnFirst )
                {
                    if( lastLine.indexOf( " " ) == -1 )
                    {
                        for( int end = lastLine.length(); end > start; --end )
                        {
                            lastLine = text.substring( start, end );
                            if( fm.stringWidth( lastLine ) < pixelWidth )
                            {
                                break;
                            }
                        }
                    }
                    newLines.addElement( lastLine );
                    break;
                }

                newLines.addElement( lastLine );
                start = lastSpace;
            }

            lines = new String[newLines.size()];
            newLines.copyInto( lines );
            return lines;
        }
        return null;
    }

    @Override
    public String toString()
    {
        if( isMainReport() )
        {
            return "mainreport";
        }
        return "subreport id=" + id;
    }

    private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException
    {
        // formulaContext is transient and is null after deserialization. The validation runs only
        // after the whole object graph has been read, so subReports and their formulaParameters
        // are complete when the engines are rebuilt.
        in.defaultReadObject();
        // Have to reintialize FormulaContext
        in.registerValidation( new ObjectInputValidation()
        {
            @Override
            public void validateObject() throws InvalidObjectException
            {
                ReportEngine2 report = (ReportEngine2)ReportBase.this;
                setFormulaContext( new FormulaEngine2( report, report.formulaParameters ) );
                if( subReports != null )
                {
                    for( int i = 0; i < subReports.size(); i++ )
                    {
                        // Each subreport gets its own engine over its own scopes. Only this
                        // report's engine receives the function index below.
                        subReports.get( i ).setFormulaContext(
                                new FormulaEngine2( subReports.get( i ), subReports.get( i ).formulaParameters ) );
                    }
                }
                getFormulaEngine().setFunctions( formulaSettings );
            }
        }, 0 );
    }

    /**
     * @param value the creationDate to set
     */
    public void setCreationDate( Date value )
    {
        creationDate = value;
    }

    /**
     * Returns the creation date
     *
     * @return creationDate the creationDate
     */
    public Date getCreationDate()
    {
        return creationDate;
    }

    /**
     * Sets the Document to the given value
     *
     * @param value the Document to set
     */
    public void setDocument( ReportEngine value )
    {
        // Keeps the data context's reportContext pointing at the same engine.
        document = value;
        getDataContext().reportContext = value;
    }

    /**
     * Returns the ReportEngine of this report
     *
     * @return reportengine
     */
    public ReportEngine getDocument()
    {
        return document;
    }

    /**
     * Die liste, welche alle beteiligten Sectioncontainer enthaelt
     *
     * @return Returns the reportElements.
     */
    @Nonnull
    public ArrayList<ReportContainer> getReportElements()
    {
        // The list is built lazily and cached. Later changes to areas or groups show up only after
        // clearReportElements.
        if( reportElements == null )
        {
            reportElements = collectReportElements();
        }
        return reportElements;
    }

    /**
     * Allow to reset the extracted SectionContainer list.
     */
    void clearReportElements()
    {
        reportElements = null;
    }

    /**
     * Collects the SectionContainer of all areas of the report engine.
     *
     * @return the collected SectionContainer
     */
    private ArrayList<ReportContainer> collectReportElements()
    {
        ArrayList<ReportContainer> newElements = new ArrayList<ReportContainer>();
        try
        {
            // The order is fixed: areas 1, 4, 0, 3, then all group headers (5, 7, ...), then all
            // group footers (6, 8, ...), then 2. With two groups that is 1, 4, 0, 3, 5, 7, 6, 8,
            // 2.
            addElements( newElements, document.getArea( 1 ) );
            addElements( newElements, document.getArea( 4 ) );
            addElements( newElements, document.getArea( 0 ) );
            addElements( newElements, document.getArea( 3 ) );
            for( int i = 0; i < getGroupCount(); i++ )
            {
                addElements( newElements, document.getArea( 5 + 2 * i ) );
            }
            for( int i = 0; i < getGroupCount(); i++ )
            {
                addElements( newElements, document.getArea( 6 + 2 * i ) );
            }
            addElements( newElements, document.getArea( 2 ) );
        }
        catch( ReportException2 e )
        {
            // On ReportException2 the containers collected so far are returned, so the list may be
            // partial.
            if( ReportHelper.isDebug() )
            {
                ReportHelper.debug( e );
            }
        }
        return newElements;
    }

    /**
     * Collects all the SectionContainer from a area to the list.
     *
     * @param elements to add the elements
     * @param area     to get the elements to add
     */
    private static void addElements( ArrayList<ReportContainer> elements, Area2 area )
    {
        // Null areas are skipped.
        if( area != null )
        {
            for( int i = 0; i < area.getSectionCount(); i++ )
            {
                elements.add( area.getSection( i ) );
            }
        }
    }

    Map<String, ImageData> getSymbolTable()
    {
        if( symbolTable == null )
        {
            symbolTable = new HashMap<String, ImageData>();
        }
        return symbolTable;
    }

    /**
     * Sets the Formulees.
     *
     * @param formula The formulees to set
     */
    void setFormulaDefinitions( PromptField[] formula )
    {
        formulaDefinitions = formula;
    }

    /**
     * Returns the Formulees.
     *
     * @return The formulees
     */
    PromptField[] getFormulaDefinitions()
    {
        return formulaDefinitions;
    }

    /**
     * extracted the Prompt field with the given name from the report.
     *
     * @param text name of the RSFormula
     * @return resolved RSFormula or null
     */
    PromptField findFormula( String text )
    {
        if( subReports != null )
        {
            // Names of the form "#n#name" go to subreport n, counted from 1, so "#2#total" looks
            // up "total" in subReports.get(1). If n is larger than the subreport count or does not
            // fit in an int, the whole text is looked up in this report.
            Matcher m = Pattern.compile( "^#(\\d+)#(.*)" ).matcher( text );
            if( m.find() )
            {
                try
                {
                    int subReportId = Integer.valueOf( m.group( 1 ) );

                    if( subReports.size() >= subReportId )
                    {
                        return subReports.get( subReportId - 1 ).findFormula( m.group( 2 ) );
                    }
                }
                catch( NumberFormatException exception )
                {
                }
            }
        }
        PromptField[] theFormulas = getFormulaDefinitions();
        // No definitions or a null name gives null.
        if( theFormulas == null || text == null )
        {
            return null;
        }
        // The match ignores case, and the first match in array order wins.
        for( int i1 = 0; i1 < theFormulas.length; i1++ )
        {
            if( text.equalsIgnoreCase( theFormulas[i1].name ) )
            {
                return theFormulas[i1];
            }
        }
        return null;
    }

    public ReportSettings getDataContext()
    {
        return dataContext;
    }

    public DatabaseTables getCache()
    {
        return dataStore;
    }

    /**
     * Sets the PageSetup for this report
     *
     * @param list the PageSetup to set
     * @see #getPageSetup()
     */
    protected void setPageSetup( ElementList list )
    {
        pageSetup = list;
    }

    /**
     * Returns the PageSetup for this Report.
     *
     * @return ElementList with the designerelements
     * @see #setPageSetup(ElementList)
     */
    public ElementList getPageSetup()
    {
        return pageSetup;
    }

    /**
     * Returns the report database of this report.
     */
    public ReportDatabase getReportOptions()
    {
        return listenerRegistry;
    }

    /**
     * Sets the the report layoutEngine.
     *
     * @param value the layoutEngine
     */
    void setLayoutEngine( ReportTranslations value )
    {
        layoutEngine = value;
    }

    /**
     * Returns the report layoutEngine.
     *
     * @return the layoutEngine
     */
    ReportTranslations getLayoutEngine()
    {
        return layoutEngine;
    }

    /**
     * Set the ReportHeader section
     *
     * @param value ReportHeader
     */
    public void setReportHeaderSection( PropertyFormula value )
    {
        reportHeaderSection = value;
    }

    /**
     * Returns the ReportHeader section
     *
     * @return ReportHeader
     */
    public PropertyFormula getReportHeaderSection()
    {
        return reportHeaderSection;
    }

    /**
     * Set the ReportFooter section.
     *
     * @param value ReportFooter
     * @return ReportFooter
     */
    public PropertyFormula setReportFooterSection( PropertyFormula value )
    {
        reportFooterSection = value;
        return value;
    }

    /**
     * Returns the ReportFooter section.
     *
     * @return reportFooterSection
     */
    public PropertyFormula getReportFooterSection()
    {
        return reportFooterSection;
    }

    /**
     * Setzt den FormelKontext
     *
     * @param fc FormelContext
     */
    void setFormulaContext( FormulaEngine2 fc )
    {
        // Always set the engine through here, so formulaListener executes on the same engine as
        // formulaContext.
        formulaContext = fc;
        formulaListener.setExecutor( formulaContext );
    }

    /**
     * Returns the FormulaContext
     *
     * @return formulaContext
     */
    public FormulaEngine2 getFormulaEngine()
    {
        return formulaContext;
    }

    /**
     * Setzt alle Gruppenbereiche
     *
     * @param pairs the group areas
     */
    public void setGroups( @Nonnull AreaPairRenderer[] pairs )
    {
        this.groups = pairs;
    }

    /**
     * Returned alle Gruppenbereiche
     *
     * @return AreaPairRenderer[] groups
     */
    @Nonnull
    public AreaPairRenderer[] getGroups()
    {
        return groups;
    }


    /**
     * Returns the Area with the given context keyword.
     *
     * @param keyword predefined area keyword
     * @return found Area
     */
    public Area2 getAreaByName( String keyword ) throws IllegalArgumentException

    {
        if( "RH".equals( keyword ) )
        {
            return reportHeaderArea;
        }
        if( "PH".equals( keyword ) )
        {
            return pageHeaderArea;
        }
        if( "D".equals( keyword ) )
        {
            return detailArea;
        }
        if( "RF".equals( keyword ) )
        {
            return reportFooterArea;
        }
        if( "PF".equals( keyword ) )
        {
            return pageFooterArea;
        }

        if( groups != null )
        {
            // The leading one or two entries are skipped, matching the offset in getGroup. The
            // keyword is "GH" or "GF" followed by the entry's getIndex(), which is compared as
            // given, not as the array position.
            int groupCount = isOutermostActive() ? 2 : 1;
            for( int i = groupCount; i < groups.length; i++ )
            {
                if( ( "GH" + groups[i].getIndex() ).equals( keyword ) )
                {
                    return groups[i].header;
                }
                if( ( "GF" + groups[i].getIndex() ).equals( keyword ) )
                {
                    return groups[i].footer;
                }
            }
        }
        // An unknown keyword throws instead of returning null.
        throw new IllegalArgumentException( "No Area with specified name was found: " + keyword );
    }

    /**
     * Returns all the variables of this report
     *
     * @return DocumentInfo
     */
    public DocumentInfo getVariableStore()
    {
        return variableStore;
    }

    /**
     * Set Suppressed.
     *
     * @param b true if suppressed
     */
    void setSuppressed( boolean b )
    {
        suppressed = b;
    }

    /**
     * Returns true suppressed, false wenn nicht
     *
     * @return suppressed
     */
    boolean isSuppressed()
    {
        return suppressed;
    }

    /**
     * Returns true if this is the main report and it is not suppressed.
     */
    boolean isOutermostActive()
    {
        // Suppression changes this result, and with it the offset used by getGroupCount, getGroup
        // and getAreaByName. Toggling it shifts which entries count as groups.
        return !isSuppressed() && isMainReport();
    }

    /**
     * returns the number of groups in this (sub-)report
     *
     * @return group count
     */
    public int getGroupCount()
    {
        // groups holds one or two leading entries and one trailing entry besides the groups. For
        // example, 5 entries in the active main report give 2 groups, at positions 2 and 3.
        return groups == null ? 0 : groups.length - ( isOutermostActive() ? 3 : 2 );
    }

    /**
     * returns a group for this (sub-)report
     *
     * @param groupIndex number of the group within a (sub-)report
     * @return the specified group
     * @throws IndexOutOfBoundsException the specified group is not available.
     */
    public AreaPairRenderer getGroup( int groupIndex ) throws IndexOutOfBoundsException
    {
        // Group 0 maps to position 2 or 1, and the index + 1 test keeps the last entry out of
        // reach. With groups.length 5 in the active main report, groupIndex 1 maps to position 3
        // and is allowed. groupIndex 2 maps to position 4, and since 5 <= 5 it throws.
        int index = groupIndex + ( isOutermostActive() ? 2 : 1 );
        if( groupIndex < 0 || groups.length <= index + 1 )
        {
            String msg = "Group index out of range: " + groupIndex;
            ReportHelper.error( msg );
            throw new IndexOutOfBoundsException( msg );
        }
        return groups[index];
    }

    /**
     * @return ReportHeaderArea
     */
    public Area2 getReportHeaderArea()
    {
        return reportHeaderArea;
    }

    /**
     * @return ReportFooterArea
     */
    public Area2 getReportFooterArea()
    {
        return reportFooterArea;
    }

    /**
     * @return PageHeaderArea
     */
    public Area2 getPageHeaderArea()
    {
        return pageHeaderArea;
    }

    /**
     * @return PageFooterArea
     */
    public Area2 getPageFooterArea()
    {
        return pageFooterArea;
    }

    /**
     * @return DetailArea
     */
    public Area2 getDetailArea()
    {
        return detailArea;
    }

    /**
     * Sets the pageIndex
     *
     * @param value the pageIndex
     */
    void setPageIndex( int value )
    {
        pageIndex = value;
    }

    /**
     * Returns the pageIndex
     *
     * @return pageIndex
     */
    public int getPageIndex()
    {
        return pageIndex;
    }


    public static FormulaEngine2 formulaContextOf( ReportEngine reportEngine )
    {
        return reportEngine.reportData.getFormulaEngine();
    }

    /**
     * Sets the function index
     *
     * @param functionIndex function index
     */
    public void setFunctionIndex( FunctionIndex functionIndex )
    {
        this.formulaSettings = functionIndex;
    }

    /**
     * Adds the exception to the warnings of the report engine and prints its stack trace.
     *
     * @param th Throwable set of formula exception.
     */
    public void recordError( @Nonnull final Exception th )
    {
        // document must already be set. The warnings list is created on the first recorded error.
        if( document.warnings == null )
        {
            document.warnings = new ArrayList<Throwable>();
        }
        ( document.warnings ).add( th );
        ReportHelper.printStackTrace( th );
    }

    /**
     * Gets sub-reports
     *
     * @return Number of sub-reports contained in report
     */
    public int getSubReportCount()
    {
        // A null subReports counts as zero.
        return subReports != null ? subReports.size() : 0;
    }

    /**
     * Gets sub-report according to index of location in subreport array
     *
     * @param i index of the subreport
     * @return the subreport
     * @throws ReportException2 if there are no subreports or the index is invalid
     */

    public ReportEngine2 getSubReport( int i ) throws ReportException2
    {
        try
        {
            int nSubCount = getSubReportCount();
            // Separate error codes tell a main report without subreports apart from a subreport
            // without them.
            if( nSubCount <= 0 )
            {
                if( getParentReport() == null )
                {
                    throw ReportExceptions.create(
                            ErrorCode.NoSubReports ); // Report doesnt contain subreports
                }
                // subreport contains no subreports
                throw ReportExceptions.create( ErrorCode.SubReport_NoSubReports );
            }
            if( ( i < 0 ) || ( i >= nSubCount ) )
            {
                // index is out of bounds
                throw ReportExceptions.create( ErrorCode.InvalidArgument, "getSubReport",
                        String.valueOf( i ) );
            }
            return subReports.get( i );
        }
        catch( Throwable e )
        {
            // Every throwable, including the ones created above, leaves through
            // ReportExceptions.wrap.
            throw ReportExceptions.wrap( e );
        }
    }
}
