package com.inet.report;

import com.inet.lib.collections.IntList;
import com.inet.lib.collections.IntStack;
import com.inet.lib.collections.ObjectList;
import com.inet.report.biff.ReportXmlUtil;
import com.inet.report.beans.ErrorJavaBean;
import com.inet.report.cache3.NamedList;
import com.inet.report.cache3.PointList;
import com.inet.report.config.datasource.DataSourceConfig;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.config.datasource.DataSourceXmlFile;
import com.inet.report.image.DecoderFactory;
import com.inet.report.error.ErrorCode;
import com.inet.report.error.Messages;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * <code>ReportXmlReader</code> is used for reading a report xml file.
 */
final class ReportXmlReader {

    /** The reader of the XML content. */
    private BufferedReader xmlReader;

    /**
     * The report model of the report currently being read.
     */
    ReportDatabase reportModel;

    /**
     * The parse state of the report currently being read.
     */
    ParseState currentState;

    /**
     * The root parse state. If an actual sub-report is currently being parsed, this pointer refers to the parse state
     * of the main report.
     */
    private ParseState rootState;

    /**
     * Area pair that group-level value tags, value ranges and group-by summaries go to; set when
     * an area pair tag opens and read by handleAreaOrSection, which hangs each new section group
     * on its header or footer.
     */
    private AreaPairRenderer currentArea;

    /**
     * Section group opened by a tag whose name code is 23; its sections array is sized from the
     * count attribute and filled in document order at sectionIndex, so more section tags than the
     * count would run past its end.
     */
    private Area2 currentSectionGroup;

    /**
     * Section into which addToParent places new elements and which new elements receive as their
     * parent section; it is null between sections, so element tags are only handled properly
     * inside one.
     */
    private ReportContainer currentSection;

    /**
     * Element most recently opened by an element handler; closing handlers reset it to null, and
     * several value, reference and text branches cast it to the type they expect, so those tags
     * must appear inside the matching element.
     */
    private ReportElement currentContainer;

    /**
     * Field whose attributes are being read; applyCommonAttributes writes id, name and value type
     * into it, value tags without a matching context fall back to its applyAttribute, and CDATA
     * under a Field tag becomes its text.
     */
    private ReportField currentItem;

    /**
     * Join that link tags add to; opened by code 300 or built from pendingJoinFrom and
     * pendingJoinTo, and set back to null when the join or its list closes so later links cannot
     * reach a finished join.
     */
    private Join currentJoin;

    /**
     * From-alias read from value id 211 in context 131; together with pendingJoinTo it creates a
     * join as soon as both are set, after which both return to null.
     */
    private String pendingJoinFrom;

    /**
     * To-alias read from value id 212 in context 131; it pairs with pendingJoinFrom in whichever
     * order the two values arrive.
     */
    private String pendingJoinTo;

    /**
     * Codes pushed by opening tags and popped by their closing tags; the top decides which branch
     * of applyValueTag and applyReference handles a tag, and -1 selects their default handling.
     * Every push needs exactly one pop, otherwise the wrong context stays on top for the tags that
     * follow.
     */
    private final IntStack contextStack = new IntStack();

    /**
     * Names of open non-empty tags; a closing tag pops and compares its name, the innermost name
     * selects where CDATA text goes, and a non-empty stack at the end of input means the document
     * was cut off.
     */
    private Stack<String> stack = new Stack<>();

    /**
     * True while handling a tag written with a trailing slash; such tags never get a closing tag,
     * so handlers skip the pushes they would otherwise have to pop later.
     */
    private boolean empty = false;

    /**
     * Model objects that receive properties from nested tags; handlers push on a non-empty opening
     * tag and pop on its closing tag, and many handlers peek at the top or at fixed depths below
     * it to find the parent element.
     */
    private Stack<Object> objectStack = new Stack<>();

    /**
     * Summary fields for cross-tab cells; allocated from the count of a code 147 list that appears
     * inside an element, filled by handleField in order of objectIndex and consumed by
     * handleCellBlock in order of fieldIndex.
     */
    private SummaryField[] sectionFields;

    /**
     * Grid column data collected under code 130 as consecutive triples of Boolean flag, width and
     * style index, turned into line styles when code 128 closes.
     */
    private ObjectList columnList;

    /**
     * Grid style data collected under code 129 as pairs of style and color, so style index n
     * refers to the entries at 2n and 2n+1.
     */
    private IntList columnStyles;

    /**
     * Join source field names, sized from the count of a code 153 list whose type is from; they
     * stay until value id 172 pairs them with toFieldNames by index.
     */
    private String[] fromFieldNames;

    /**
     * Join target field names, sized from the count of a code 153 list whose type is to; once this
     * array exists every later name value goes into it, so a from list must be read before its to
     * list.
     */
    private String[] toFieldNames;

    /**
     * Name attribute of the latest code 151 tag; used as the first argument of getOrAddTable when
     * value id 194 arrives with the second.
     */
    private String pendingName;

    /**
     * Table source that receives SQL text, columns and parameter names; set by codes 5100 and 163,
     * by value id 194, or created on demand when CDATA appears under a Database tag.
     */
    private TableSource currentQuery;

    /**
     * Connection that tables, URLs and dynamic prompt providers use; set by code 5000, by the
     * matching search when code 23047 closes and by value id 230, and cleared by
     * resetBindingState.
     */
    private Datasource currentDataSource;

    /**
     * Configuration built while a code 5001 tag names a data source configuration that does not
     * exist yet; code 5003 settings fill it and it is attached to currentDataSource when the tag
     * closes.
     */
    private DataSourceConfig pendingDataSourceBuilder;

    /**
     * Type attribute of an open code 23048 tag; at the closing tag the values field, sql or
     * cascading choose which value provider the prompt receives, and any other value gives none.
     */
    private String subreportType;

    /**
     * Id read from value id 205 inside code 23048, passed to the field and cascading value
     * providers.
     */
    private int subreportId;

    /**
     * SQL read from value id 23049 inside code 23048, used by the sql value provider.
     */
    private String sqlText;

    /**
     * Reference name read from value id 23053 inside code 23048, handed to the sql provider
     * through setReferenceName.
     */
    private String sqlBindingValue;

    /**
     * Field resolved by reference id 23050 inside code 23048; the first field given to the field
     * and cascading providers.
     */
    private DbField fieldLinkSource;

    /**
     * Field resolved by reference id 23051 inside code 23048; the second field given to the field
     * and cascading providers.
     */
    private DbField fieldLinkTarget;

    /**
     * Prompt resolved by reference id 23052; the cascading provider takes both it and its current
     * value provider.
     */
    private PromptField cascadingPrompt;

    /**
     * Connection settings collected from value ids 195 to 201 inside code 23047 and compared with
     * every known connection when the tag closes; set back to null afterwards.
     */
    private Properties dataSourceProps;

    /** The supported major xml version. */
    int majorVersion;

    /** The supported minor xml version. */
    int minorVersion;

    /**
     * Next free slot in the groups array of the report being read; reset to 0 by each Report tag
     * and advanced for every stored area pair.
     */
    private int areaPairCount;

    /**
     * Next free slot in currentSectionGroup.sections; reset to 0 when the group closes so each
     * group fills from its first slot.
     */
    private int sectionIndex;

    /**
     * Row index into the paragraphs of the current TextElement2; reset to 0 when that element
     * opens and advanced when each row closes.
     */
    private int crossTabRow;

    /**
     * Part index within the current row; reset to 0 when a row opens and advanced when a cell or
     * text part closes. Together with crossTabRow it also tells where CDATA text under an Element
     * tag is stored.
     */
    private int crossTabColumn;

    /**
     * Running position inside the current list of items; list tags reset it, item handlers advance
     * it, handleField uses it as index into sectionFields and handleGroupSection uses it as the id
     * of group fields that carry none.
     */
    private int objectIndex;

    /**
     * Next slot in the field name array of the open code 153 list; reset to 0 when that list
     * closes.
     */
    private int joinFieldIndex;

    /**
     * Counts closed code 52 lists within one cross tab; from the second list on, the closing step
     * rebinds the format of the list's group field. Reset to 0 when the cross tab closes.
     */
    private int layoutIndex;

    /**
     * Counts closed row-total containers of the current cross tab; reset to 0 when the cross tab
     * closes.
     */
    private int sectionSubIndex;

    /**
     * Counts closed layout tags of the current cross tab; reset to 0 when the cross tab closes.
     */
    private int containerIndex;

    /**
     * Index of the next cell in sectionFields while the cells of a layout are read; reset when a
     * layout, list or section container opens.
     */
    private int fieldIndex;

    /**
     * Reset when a text cell is placed into a layout and advanced when a cross-tab text element
     * closes under a parent other than a layout or section.
     */
    private int chartIndex;

    /**
     * Index into the links array of the current chart group; reset when the link list opens and
     * advanced when each link closes, so value and reference tags under context 135 reach the link
     * being read.
     */
    private int chartSeriesIndex;

    /**
     * Index into the parameter names of currentQuery; advanced when each code 168 entry closes and
     * reset when the parameter list closes.
     */
    private int promptIndex;

    /**
     * Counts value tags inside the current code 168 entry; only the first of them is stored as a
     * parameter name.
     */
    private int promptValueIndex;

    /**
     * Number of chart groups announced by code 100271; chart branches use the group at areaIndex
     * only while areaIndex is below it.
     */
    private int areaCount;

    /**
     * Chart group now being filled; reset to 0 by code 100271 and advanced when a group-by-summary
     * tag inside a chart closes.
     */
    private int areaIndex;

    /**
     * Reset to 0 whenever a prompt description list opens.
     */
    int promptDescriptionIndex;

    /**
     * Counts the range entries of the current value range list; reset to 0 when that list opens.
     */
    private int formulaCount;

    /**
     * Next slot in the query change array filled under context 138; reset to 0 when code 169
     * closes.
     */
    private int dataSourceParamIndex;

    /**
     * Alias of the table whose columns the open code 163 list describes; the table is looked up by
     * this alias when the list closes.
     */
    private String sqlTableName = "";

    /**
     * Column names of the open code 163 list, sized from its count; value id 170 stores one at
     * tableFieldIndex and advances the index.
     */
    private String[] tableFieldNames;

    /**
     * Column types parallel to tableFieldNames; value id 172 sets the type of the column named
     * last, at tableFieldIndex minus 1.
     */
    private int[] tableFieldTypes;

    /**
     * Number of column names read so far in the open code 163 list.
     */
    private int tableFieldIndex;

    /**
     * Set once a processing instruction passes the header check, or directly by parseSection;
     * parseTag refuses every tag while it is false, and a refused nested Report tag clears it
     * again.
     */
    private boolean valid;

    /**
     * Nesting depth inside a skipped tag: the skipped tag itself counts as 1, each nested opening
     * adds 1, each closing subtracts 1, and skipping ends at 0.
     */
    private int skipDepth;

    /**
     * While true, handleTag only tracks nesting and ignores the content of every tag.
     */
    private boolean skipping;

    /**
     * If enabled, no warnings are created when an unknown tag is skipped. This flag is only a one-time setting.
     */
    private boolean skipSilently;

    /**
     * File given to parseFile; handleReportStart derives the main report's base URL from it when
     * it is set.
     */
    private File sourceFile;

    /**
     * Bytes of an embedded image, sized from the count of the code 159 tag and filled by
     * readImageBytes from the CDATA that follows.
     */
    private byte[] imageBytes;

    /**
     * Symbol table key under which the decoded image is stored when the code 159 tag closes.
     */
    private String imageName;

    /**
     * Set the first time a code 300 join appears; existing joins are cleared once, and from then
     * on join lists of codes 152 and 153 are skipped silently and context 131 values are ignored.
     */
    private boolean joinsCleared;

    /**
     * Returns the root parse state. If an actual sub-report is currently being parsed, this pointer refers to the parse
     * state of the main report.
     * 
     * @return the root parse state.
     */
    ParseState getRootState() {
        return rootState;
    }

    /**
     * Sets the root parse state. If an actual sub-report is currently being parsed, this pointer refers to the parse
     * state of the main report.
     * 
     * @param rootState
     *            the root parse state to set
     */
    void setRootState( ParseState rootState ) {
        this.rootState = rootState;
    }

    /**
     * Initialize a xml report reader from an xml rpt file.
     * 
     * @param sourceFile the input file.
     * @param sourcePath the URL is used to resolve relative names in the XML file.
     * @return a newly created {@link ReportEngine} or one of its subclasses.
     * @throws ReportException2 if the file can not be read
     */
    private ReportEngine parseFile( File sourceFile, String sourcePath ) throws ReportException2 {
        // Opens the file as UTF-8 and hands the reader to parseReader, which parses through
        // parseReport in a new instance; this method owns the stream and closes it in the finally
        // block whether parsing succeeded or not.
        BufferedReader reader = null;
        try {
            this.sourceFile = sourceFile;
            FileInputStream file_in = new FileInputStream( sourceFile );
            // open reader on input stream
            reader = new BufferedReader( new InputStreamReader( file_in, "UTF8" ) );
            return parseReader( sourceFile, reader, sourcePath );
        } catch( Exception e ) {
            ReportHelper.printStackTrace( e );
            new ReportEngine( sourcePath );
            // Every failure, including a file that cannot be opened, leaves as a wrapped report
            // exception after its stack trace is printed.
            throw ReportExceptions.wrap( e );
        } finally {
            // A failure while closing is only printed, so it never replaces the result or the
            // exception of the parse itself.
            if( reader != null ) {
                try {
                    reader.close();
                } catch( IOException ex ) {
                    ReportHelper.printStackTrace( ex );
                }
            }
        }
    }

    /**
     * Reads a report from the given reader.
     * 
     * @param sourceFile the (potential) source file. Can be null.
     * @param reader the {@link BufferedReader} to read from. Must not be null.
     * @param sourcePath the URL is used to resolve relative names in the XML file.
     * @return a newly created {@link ReportEngine} or one of its subclasses.
     * @throws ReportException2 if the file is not a valid XML with a valid root tag.
     */
    public static ReportEngine parseReader( File sourceFile, BufferedReader reader, String sourcePath )
            throws ReportException2 {
        // Passing null properties means the report is only read, not run; parseReport then just
        // initializes the reference counters when the report's state is 0.
        return parseReport( sourceFile, reader, null, sourcePath );
    }

    /**
     * Reads a report from the given reader.
     * 
     * @param sourceFile the (potential) source file. Can be null.
     * @param reader the {@link BufferedReader} to read from. Must not be null.
     * @param sourcePath the URL is used to resolve relative names in the XML file.
     * @return a newly created {@link ReportEngine} or one of its subclasses.
     * @throws IOException if an I/O error occurs
     * @throws ReportException2 if the file is not a valid XML with a valid root tag.
     */
    private ReportEngine readReport( File sourceFile, BufferedReader reader, String sourcePath ) throws IOException,
            ReportException2 {
        // The engine is built with the source path only when it is non-empty, so an empty string
        // behaves exactly like null.
        ReportEngine report;
        if( sourcePath != null && sourcePath.length() > 0 ) {
            report = new ReportEngine( sourcePath );
        } else {
            report = new ReportEngine();
        }

        // Without a file an empty path stands in, so a base URL is still derived from a File
        // object rather than left unset.
        if( sourceFile == null ) {
            sourceFile = new File( "" );
        }
        String name;
        // Absolute files use their absolute path and relative ones the path as given; File.toURI
        // then resolves a relative path against the working directory.
        if( sourceFile.isAbsolute() ) {
            name = sourceFile.getAbsolutePath();
        } else {
            name = sourceFile.getPath();
        }

        try {
            report.reportData.baseUrl = new File( name ).toURI().toURL();
        } catch( Exception ex ) {
            recordError( ex );
        }

        // create report object from xml report
        parseInto( reader, report.reportData );
        return report;
    }

    /**
     * Parse from the given reader into the report data.
     * 
     * @param reportData report data to load.
     * @param reader reader to use.
     * @throws IOException if an I/O error occurs
     * @exception ReportException2 All missing mandatory elements like DataDefinition or ReportOptions will cause this
     *                exception.
     */
    void parseInto( BufferedReader reader, ReportEngine2 reportData ) throws IOException, ReportException2 {
        // The warning list is replaced before rootState is built, because addWarning and
        // recordError write into the root report's warnings list; a new list keeps warnings of
        // earlier loads out of this one.
        reportData.getDocument().warnings = new ArrayList<Exception>();
        rootState = new ParseState( reportData );
        // currentState and reportModel start as null, which is how handleReportStart recognizes
        // the first Report tag as the main report and uses rootState for it.
        currentState = null;
        reportModel = null;
        xmlReader = reader;

        reportData.getDocument().setFinalized( true );

        parseContent( reportData );

        // Validation runs only after the whole stream is consumed, because the groups array and
        // report id are known only once the main Report tag has been read and closed.
        validateReport( reportData );

        // Chart links are resolved last, once pendingCharts holds every chart group in the
        // document.
        finalizeCharts();
    }

    /**
     * This routine checks validity of a report and throws an exception if not.
     * 
     * @param reportData the ReportData object.
     * @throws ReportException2 All missing mandatory elements like DataDefinition or ReportOptions will cause this
     *             exception.
     */
    void validateReport( ReportEngine2 reportData ) throws ReportException2 {
        // A null report fails with an empty detail; warnings collected during parsing are logged
        // here but never make validation fail.
        if( reportData == null ) {
            throw ReportExceptions.create( ErrorCode.InvalidRptRDC, "" );
        } else {
            if( reportData.getDocument().warnings != null && reportData.getDocument().warnings.size() > 0 ) {
                for( int i = 0; i < reportData.getDocument().warnings.size(); i++ ) {
                    ReportHelper.error( reportData.getDocument().warnings.get( i ) );
                }
            }

            // The main report, id 0, needs at least three area pairs because its closing Report
            // tag takes page areas from slot 0, report areas from slot 1 and the detail area from
            // the last slot; other reports need two. Example: a main Report tag with count 2
            // parses but fails here with InvalidRptRDC.
            if( reportData.getGroups() == null ) {
                throw ReportExceptions.create( ErrorCode.InvalidRptRDC, reportData.baseUrl );
            } else if( reportData.getGroups().length < 2 || reportData.id == 0 && reportData.getGroups().length < 3 ) {
                throw ReportExceptions.create( ErrorCode.InvalidRptRDC, reportData.baseUrl );
            }
            // Listeners registered while parsing, such as chart options from handleTable, are
            // released only for a report that passed both checks.
            reportData.releaseListeners();
        }
    }

    /**
     * Parse content of an XML file until an IOException occurs or end of file reached.
     * 
     * @param sourcePath the report data to fill.
     * @throws IOException if an error occurs.
     * @throws ReportException2 if an error occurs.
     */
    private void parseContent( ReportEngine2 sourcePath ) throws IOException, ReportException2 {
        try {
            char ch = (char)xmlReader.read();
            while( ch != '\uffff' ) {
                if( ch == '<' ) {
                    parseMarkup( sourcePath );
                }
                ch = (char)xmlReader.read();
            }
            // Tags still open at the end mean the document was cut off; the check applies only
            // once a header has been accepted.
            if( stack.size() > 0 && valid ) {
                throw new IOException( "Unexpected end of file" );
            }
        } catch( IOException e ) {
            ReportHelper.printStackTrace( e );
            throw e;
        }
    }

    /**
     * Reads the content of a single section from the given reader.
     * 
     * @param reader the reader to read from
     * @param section the section to fill
     * @throws Throwable the first warning that occurred while reading
     */
    void parseSection( BufferedReader reader, ReportContainer section ) throws Throwable {
        // Reads a fragment holding one section's content, without XML header or Report tag, into
        // an existing report; the state built here works on section.owner, and bindLists copies
        // the owner's arrays into the lists so references to fields already in the report resolve.
        xmlReader = reader;

        // With no Report tag to supply versions, the engine's own major and minor versions are
        // used.
        majorVersion = ReportEngine.getMajorVersion();
        minorVersion = ReportEngine.getMinorVersion();

        // set valid to true because there is no xml header
        valid = true;

        currentSection = section;
        // important, currentState must be replaced later by rootState again
        rootState = currentState = new ParseState( section.owner );
        currentState.bindLists();
        ReportEngine reportInfo = currentState.report.getDocument();
        // reportModel is set here because handleReportStart never runs for a fragment.
        reportModel = currentState.report.getReportOptions();

        // Fresh lists are installed the same way handleReportStart does it, so boxes and lines
        // read from the fragment land in a new linkedFieldList.
        reportModel.linkedFieldList = new PointList();
        reportModel.groupFieldList = new NamedList();

        // The container found through the section's parent group lies below the section on
        // objectStack, so handlers that peek see the section and those looking one level deeper
        // see the container. Both pushes depend on empty as left by an earlier tag; on a fresh
        // instance it is false.
        if( !empty ) {
            objectStack.push( ( (Area2)section.getParent() ).findContainer() );
        }

        // Push section node to have properties like width set.
        if( !empty ) {
            objectStack.push( section );
        }
        // The fragment's warnings go to a new list on the owner's document, and the first one is
        // thrown, so callers see a failure instead of a partly read section.
        ArrayList<Exception> warnings = reportInfo.warnings = new ArrayList<Exception>();
        parseContent( currentState.report );
        if( warnings.size() > 0 ) {
            throw warnings.get( 0 );
        }
    }

    /**
     * Calls parse methods for tags and processing instructions. Is called if an angle bracket appeared.
     * 
     * @throws IOException if an I/O error occurs.
     * @param sourcePath the report data to fill.
     * @throws ReportException2 if an error occurs.
     */
    private void parseMarkup( ReportEngine2 sourcePath ) throws IOException, ReportException2 {
        // Called right after '<': '?' starts a processing instruction, '!' a comment or CDATA
        // section, and anything else is the first character of a tag name.
        char ch = (char)xmlReader.read();
        switch( ch ) {
            case '?':
                parseProcessingInstruction();
                break;
            case '!':
                // Two more characters decide between a comment and anything else; for a CDATA
                // section this consumes '[C', leaving 'DATA[' which getLine and readImageBytes
                // skip as five characters.
                String buffer = new String( "<!" );
                ch = (char)xmlReader.read();
                buffer += ch;
                ch = (char)xmlReader.read();
                buffer += ch;
                if( buffer.equals( "<!--" ) ) { // comment
                    skipComment();
                } else if( !skipping ) {
                    handleTextContent();
                }
                break;
            default:
                parseTag( sourcePath, ch );
                break;
        }
    }

    /**
     * Reads a processing instruction.
     * 
     * @throws IOException if an I/O error occurs.
     */
    void parseProcessingInstruction() throws IOException {
        // Collects the instruction up to the first '>' or end of input; only an xml header changes
        // state, every other instruction is read and ignored.
        char ch;
        String builder = new String( "<?" );
        do {
            ch = (char)xmlReader.read();
            builder = builder + ch;
        } while( ch != '\uffff' && ch != '>' ); // end of stream

        // check for xml heading
        if( builder.startsWith( "<?xml" ) && builder.endsWith( "?>" ) ) {
            Properties props = new Properties();
            // The text after '<?xml' is parsed as the attributes of a self-closing tag, so the
            // trailing '?>' is cut from the last value; attributes that are missing fall back to
            // the defaults given.
            parseAttributes( builder.substring( 5 ).trim(), props, true ); // parse start without "<?xml"
            int standalone = ReportXmlWriter.CODE_TABLE.get( getStringProp( props, "standalone", "yes" ) );
            int version = ReportXmlWriter.CODE_TABLE.get( getStringProp( props, "version", "1.0" ) );
            int encoding = ReportXmlWriter.CODE_TABLE.get( getStringProp( props, "encoding", "UTF-8" ) );

            // Only this combination of looked-up codes sets valid; a header that fails the test
            // leaves it false, and the first tag after it fails with MissingXmlHeader.
            if( standalone == 109 && version == 108 && encoding == 110 ) {
                valid = true;
            }
        }
    }

    /**
     * Skips an XML comment.
     * 
     * @throws IOException if an I/O error occurs.
     */
    private void skipComment() throws IOException {
        // Reads characters until the collected text ends with '-->'; the comment body is
        // discarded.
        String builder = new String();
        do {
            builder += (char)xmlReader.read();
        } while( !builder.endsWith( "-->" ) );
    }

    /**
     * Returns the content of a CDATA section.
     * 
     * @return the content of a CDATA section.
     */
    private String getLine() {
        // Reads a CDATA section whose '<![C' was already consumed and returns its body without the
        // five characters 'DATA[' in front and ']]>' at the end. Example: remaining input 'DATA[x
        // > 1]]>' returns 'x > 1'.
        StringBuilder builder = new StringBuilder();
        char ch;
        do {
            try {
                // Carriage returns are dropped when the top of objectStack is a model object other
                // than a field; field text, and text read while objectStack is empty, keeps them.
                // Example: 'a\r\nb' inside a text element becomes 'a\nb'.
                if( !objectStack.isEmpty() && !( objectStack.peek() instanceof ReportField ) ) {
                    ch = (char)xmlReader.read();
                    if( ch != '\r' ) {
                        builder.append( ch );
                    }
                } else {
                    builder.append( (char)xmlReader.read() );
                }
            } catch( Exception ex ) {
                // On a read failure the error is recorded and the text read so far is returned
                // without its five prefix characters and without looking for the terminator.
                recordError( ex );
                return builder.substring( 5 );
            }
        } while( builder.length() < 3 || !builder.substring( builder.length() - 3 ).endsWith( "]]>" ) );

        return builder.substring( 5, builder.length() - 3 );
    }

    /**
     * Reads the bytes of an embedded image from a CDATA section.
     * 
     * @throws IOException if an I/O error occurs.
     */
    private void readImageBytes() throws IOException {
        // Fills imageBytes from a CDATA body written as decimal byte values separated by spaces,
        // one or more per line. Example: the line '12 -3 127' stores 12, -3 and 127 at the next
        // three positions.
        StringBuilder sb = new StringBuilder();
        char ch;
        boolean lastLine = false;
        int byteIndex = 0;
        String buffer;

        // skip CDATA
        for( int i = 0; i < 5; i++ ) {
            ch = (char)xmlReader.read();
        }

        do {
            sb.setLength( 0 );

            ch = (char)xmlReader.read();
            // A line ends at '\n' and carriage returns are dropped; reading a '>' that completes
            // ']]>' ends both the line and the section.
            while( ch != '\n' ) {
                if( ch != '\r' ) {
                    sb.append( ch );
                }
                if( ch == '>' && sb.lastIndexOf( "]]>" ) >= 0 ) {
                    lastLine = true;
                    break;
                }
                ch = (char)xmlReader.read();
            }
            if( lastLine ) {
                // The last line loses its ']]>' before it is split into tokens.
                buffer = sb.substring( 0, sb.length() - 3 );
            } else {
                buffer = sb.toString();
            }

            StringTokenizer line = new StringTokenizer( buffer, " " );
            while( line.hasMoreTokens() ) {
                String str = line.nextToken();
                try {
                    // Each token is parsed as a signed byte, so only -128 to 127 are accepted; a
                    // bad token, or one beyond the array sized by the count attribute, is recorded
                    // and skipped without advancing byteIndex.
                    imageBytes[byteIndex] = new Byte( str ).byteValue();
                    byteIndex++;
                } catch( Exception ex ) {
                    recordError( ex );
                }
            }
        } while( !lastLine );
    }

    /**
     * Handles the text content inside tags.
     * 
     * @throws IOException if an I/O error occurs.
     */
    private void handleTextContent() throws IOException {
        // Chooses where CDATA text goes by the innermost open tag name, compared ignoring case;
        // the object the text goes to must already have been set by the opening tag, and for tags
        // not listed here no text is read.
        String top = stack.peek();
        if( top.equalsIgnoreCase( "Field" ) ) {
            String line = getLine();
            // Under Field, an item of type 13 is treated as a formula and gets its text with alias
            // tokens replaced from the cache's alias map, an item of type 17 as a SQL field that
            // gets the raw text; items of other types ignore the text.
            switch( currentItem.getType() ) {
                case 13:
                    ( (PropertyFormula)currentItem ).setName2( ReportFormulaUtil.substituteTokens( line, currentState.report.getCache()
                            .getAliasMap() ) );
                    ( (PropertyFormula)currentItem ).getValueType();
                    break;
                case 17:
                    ( (SqlField)currentItem ).sqlText = line;
                    break;
                default:
                    break;
            }
        } else if( top.equalsIgnoreCase( "Element" ) ) {
            // Under Element, only a container of type 35 takes text, stored in the part at
            // crossTabRow and crossTabColumn, which must already have been created by a cell or
            // text tag.
            switch( currentContainer.type ) {
                case 35:
                    String line = getLine();
                    ( (TextElement2)currentContainer ).paragraphs[crossTabRow].parts[crossTabColumn].text = line;
                    break;

                default:
                    break;
            }
        } else if( top.equalsIgnoreCase( "Image" ) ) {
            readImageBytes();
        } else if( top.equalsIgnoreCase( "PromptValue" ) ) {
            try {
                String line = getLine();
                currentState.report.getDocument().applyPromptValue( (PromptField)currentItem, line );
            } catch( Exception ex ) {
                recordError( ex );
            }
        } else if( top.equalsIgnoreCase( "DefaultPromptValues" ) ) {
            try {
                PromptField pf = (PromptField)currentItem;
                String line = getLine();
                // Default prompt values are written as a formula and evaluated; an array result
                // gives one default per element and any other result a single default, each typed
                // with the prompt's value type. Example: a result of three values gives three
                // defaults.
                Object v = currentState.report.getFormulaEngine().evaluate( line, false, null, null );
                Object[] values;
                if( v instanceof Object[] ) {
                    values = (Object[])v;
                } else {
                    values = new Object[1];
                    values[0] = v;
                }
                TypedValue[] defaults = new TypedValue[values.length];
                for( int i = 0; i < defaults.length; i++ ) {
                    defaults[i] = new TypedValue( values[i], null, pf.getValueType() );
                }
                pf.setDefaultValues( defaults );
            } catch( Exception ex ) {
                recordError( ex );
            }
        } else if( top.equalsIgnoreCase( "Database" ) ) {
            // The first SQL text under Database creates a table with alias and name Query when no
            // table is current yet.
            if( currentQuery == null ) {
                currentQuery = currentState.report.getCache().addSqlTable( "Query", "Query" );
            }
            String line = getLine();
            currentQuery.setSql( line );
        } else if( top.equalsIgnoreCase( "Sql" ) ) {
            // Under Sql, currentQuery must already have been set by an earlier table or column
            // tag.
            String line = getLine();
            currentQuery.setSql( line );
        } else if( top.equalsIgnoreCase( "PropertyFormula" ) ) {
            String line = getLine();
            // The value type read from the attributes is saved and restored around setName2, so
            // setting the text leaves the declared type in place.
            int type = ( (PropertyFormula)currentItem ).valueType;
            ( (PropertyFormula)currentItem ).setName2( ReportFormulaUtil.substituteTokens( line, currentState.report.getCache()
                    .getAliasMap() ) );
            ( (PropertyFormula)currentItem ).valueType = type;
        }
    }

    /**
     * Reads a tag with its attributes and handles it.
     * 
     * @throws IOException if an I/O error occurs.
     * @param sourcePath the report data to fill.
     * @param ch the first character of the tag
     * @throws ReportException2 if an error occurs
     */
    private void parseTag( ReportEngine2 sourcePath, char ch ) throws IOException, ReportException2 {
        // Collects everything up to the next '>' as the tag text, then splits it at the first
        // space or tab into name and attribute text. Example: 'Field id="3"/>' gives name Field,
        // attribute text ' id="3"/>' and empty set to true.
        if( valid ) { // only parse normal xml tags after heading has been parsed
            StringBuilder tagBuilder = new StringBuilder();
            tagBuilder.append( ch );
            int i;
            do {
                i = xmlReader.read();
                // Input ending inside a tag is reported with the same missing-header message used
                // for tags seen before a valid header.
                if( i == -1 ) {
                    // This is no valid XML file.
                    throw new IOException( Messages.getMsg( "MissingXmlHeader" ) );
                }
                tagBuilder.append( (char)i );
            } while( i != '>' );

            // A tag counts as self-closing when the character just before '>' is '/'.
            empty = tagBuilder.charAt( tagBuilder.length() - 2 ) == '/';
            // cut off the angle brackets
            int index = minPositive( tagBuilder.indexOf( " " ), tagBuilder.indexOf( "\t" ) );
            // Without whitespace the name runs up to the '>'; for '/Field>' that gives '/Field',
            // keeping the slash that handleTag uses to recognize closing tags.
            if( index < 0 ) {
                index = tagBuilder.length() - 1;
            }

            // read namespace if written
            String tag = stripNamespace( tagBuilder.substring( 0, index ) );

            Properties props = new Properties();

            // read all the attributes in a properties instance
            parseAttributes( tagBuilder.substring( index ), props, empty );

            handleTag( tag, props );
        } else {
            // This is no valid XML file.
            throw new IOException( Messages.getMsg( "MissingXmlHeader" ) );
        }
    }

    /**
     * Starts to skip a tag.
     * 
     * @param tag the tag
     * @param silently if true, no info is written to the log
     */
    private void skipUnknownTag( String tag, boolean silently ) {
        // Self-closing tags have no children and no closing tag, so nothing needs skipping for
        // them; otherwise handleTag ignores every tag until the matching closing tag brings
        // skipDepth back to 0.
        if( !empty ) {
            if( !silently ) {
                ReportHelper.info( "Try to skip unknown tag " + tag + "." );
            }
            skipping = true;
            skipSilently = silently;
            skipDepth = 1;
        }
    }

    /**
     * Decodes the read tag depending on the given Properties. Its job is to call the appropriate creating method.
     * 
     * @param tag Tag name.
     * @param props list of {@link Properties}.
     * @throws ReportException2 if a fatal error is reported
     */
    private void handleTag( String tag, Properties props ) throws ReportException2 {
        // Tracks tag nesting, resolves the tag to a command code and runs the matching handler;
        // both the opening and the closing tag of an element pass through here, with closingTag
        // telling them apart.
        boolean closingTag = false;
        if( tag.startsWith( "/" ) ) {
            closingTag = true;
            tag = tag.substring( 1 );
        }

        // Names are pushed and popped before skipping is checked, so skipped tags still keep the
        // name stack balanced; a mismatched closing tag only adds a warning, and the popped name
        // is gone either way.
        if( !closingTag && !empty ) {
            stack.push( tag );
        } else if( closingTag && !empty ) {
            String top = stack.pop();
            if( !top.equals( tag ) ) {
                addWarning( "parseError: Tag " + top + " has no/wrong closing tag:" + tag );
            }
        }

        // maps the XML tag string to the integer constant to provide fast branching.
        int cmdCode = ReportXmlWriter.CODE_TABLE.get( tag );

        // While skipping, only nesting is counted: each non-empty opening tag deepens skipDepth,
        // each closing tag reduces it, and the closing tag that reaches 0 ends the skip while
        // still being ignored itself.
        if( skipping ) {
            if( !empty ) {
                if( closingTag ) {
                    skipDepth--;
                    if( skipDepth == 0 ) {
                        skipping = false;
                        if( !skipSilently ) {
                            ReportHelper.info( "Skipped until " + tag );
                            skipSilently = false;
                        }
                    }
                } else {
                    skipDepth++;
                }
            }
            return;
        }

        // Generic tags whose code is 23, 117, 119, 120 or 121 take their real code from the type
        // attribute. Closing tags carry no attributes and so resolve through the default name; for
        // code 120, when that lookup gives -1, the type of the element on top of objectStack is
        // used so the closing tag reaches the same handler as the opening one.
        switch( cmdCode ) {
            case 23:
                cmdCode = ReportXmlWriter.CODE_TABLE.get( getStringProp( props, "type", "Area" ) );
                break;

            case 117:
                cmdCode = ReportXmlWriter.CODE_TABLE.get( getStringProp( props, "type", "AreaPair" ) );
                break;

            case 119:
                cmdCode = ReportXmlWriter.CODE_TABLE.get( getStringProp( props, "type", "Section" ) );
                break;

            case 120:
                cmdCode = ReportXmlWriter.CODE_TABLE.get( getStringProp( props, "type", "unknown" ) );
                if( cmdCode == -1 ) {
                    // maybe the current object on stack will give us a hint
                    cmdCode = ( (ReportElement)objectStack.peek() ).type;
                }
                break;

            case 121:
                cmdCode = ReportXmlWriter.CODE_TABLE.get( getStringProp( props, "type", "Field" ) );
                break;

            default:
                break;
        }

        // A code of -1 means the name is not in the table; the tag is logged and skipped together
        // with all its children.
        if( cmdCode == -1 ) {
            // skip the unknown tag with all of its children
            skipUnknownTag( tag, false );
        } else {
            switch( cmdCode ) {
                case 1:
                    handleReportStart( props, closingTag );
                    break;

                case 11:
                    handleField( props, closingTag );
                    break;

                case 12:
                    handleGroupSection( props, closingTag );
                    break;

                case 13:
                    handleFormula( props, closingTag );
                    break;

                case 14:
                    handleDataField( props, closingTag );
                    break;

                case 15:
                    handleGroupLevel( props, closingTag );
                    break;

                case 16:
                    handlePrompt( props, closingTag );
                    break;

                case 17:
                    handleStaticText( props, closingTag );
                    break;

                // Area group and section tags receive two codes: the raw code of the tag name
                // decides whether a group or a section is built, and the code resolved from the
                // type attribute becomes its kind.
                case 23:
                case 25:
                case 26:
                case 28:
                case 29:
                case 31:
                case 32:
                case 34:
                case 119:
                    handleAreaOrSection( props, ReportXmlWriter.CODE_TABLE.get( tag ), closingTag, cmdCode );
                    break;

                case 24:
                case 27:
                case 30:
                case 33:
                case 117:
                    handleAreaElement( props, closingTag, cmdCode );
                    break;

                case 35:
                    handleCrossTab( props, closingTag );
                    break;

                case 36:
                    handleCellBlock( props, closingTag );
                    break;

                case 37:
                    handleLine( props, closingTag );
                    break;

                case 38:
                    handlePicture( props, closingTag );
                    break;

                case 39:
                    handleChartGroup( props, closingTag );
                    break;

                case 42:
                    handleTable( props, closingTag );
                    break;

                case 46:
                    handleFiObject( props, closingTag );
                    break;

                case 48:
                    handleSubreport( props, closingTag );
                    break;

                case 49:
                    handleReportBody( props, closingTag );
                    break;

                case 50:
                    handleLayout( props, closingTag );
                    break;

                case 51:
                    handleSectionContainer( props, closingTag );
                    break;

                case 52:
                    handleLayoutList( props, closingTag );
                    break;

                case 58:
                    handleCrossTabRow( props, closingTag );
                    break;

                case 59:
                    handleCrossTabText( props, closingTag );
                    break;

                case 60:
                    handleCrossTabCell( props, closingTag );
                    break;

                case 68:
                    handleJavaBean( props, closingTag );
                    break;

                // Value tags act only on their opening tag.
                case 116:
                    if( !closingTag ) {
                        applyValueTag( props );
                    }
                    break;

                case 121:
                    // A closing field tag also ends a sort field when one is on top of
                    // objectStack. A summary field whose name another listed field already uses is
                    // dropped from fieldList when the two are equal and otherwise renamed through
                    // ensureName; currentItem is cleared in every case.
                    if( closingTag ) {
                        if( !objectStack.isEmpty() && objectStack.peek() instanceof SortField ) {
                            handleGroupLevel( props, closingTag );
                        }
                        if( currentItem instanceof SummaryField ) {
                            for( int i = 0; i < currentState.fieldList.size(); i++ ) {
                                ReportField field = currentState.fieldList.get( i );
                                if( field != currentItem && field.getName().equals( currentItem.getName() ) ) {
                                    if( field.equals( currentItem ) ) {
                                        currentState.fieldList.remove( currentItem );
                                    } else {
                                        ( (SummaryField)currentItem ).setName( ( (SummaryField)currentItem )
                                                .ensureName() );
                                    }
                                }
                            }
                        }
                        currentItem = null;
                    }
                    break;

                case 122: {
                    // Message tags: fatal, error and any unrecognized level become warnings in the
                    // error list, warn and info are only logged, and debug is logged in debug mode
                    // but otherwise also becomes a warning.
                    String msg = getStringProp( props, "message", "" );
                    String msgLevel = getStringProp( props, "level", "fatal" );
                    if( "fatal".equals( msgLevel ) ) {
                        addWarning( msgLevel + ": " + msg );
                        break;
                    }
                    if( "error".equals( msgLevel ) ) {
                        addWarning( msgLevel + ": " + msg );
                        break;
                    }
                    if( "warn".equals( msgLevel ) ) {
                        ReportHelper.warn( msgLevel + ": " + msg );
                        break;
                    }
                    if( "info".equals( msgLevel ) ) {
                        ReportHelper.info( msgLevel + ": " + msg );
                        break;
                    }
                    if( "debug".equals( msgLevel ) && ReportHelper.isDebug() ) {
                        ReportHelper.debug( msgLevel + ": " + msg );
                        break;
                    }
                    addWarning( msgLevel + ": " + msg );
                    break;
                }

                case 123: {
                    // Opening a property formula makes it currentItem and pushes context -1, so
                    // value tags inside fall through to the formula's own applyAttribute.
                    if( !closingTag ) {
                        PropertyFormula formula = new PropertyFormula( currentState.report );
                        formula.loadFromProperties( props, this );
                        if( !empty ) {
                            objectStack.push( formula );
                        }
                        contextStack.push( -1 );
                        currentItem = formula;
                        break;
                    }
                    // On closing, the formula pushed on opening is popped back into currentItem,
                    // leaving on top of objectStack the object it formats. Inside a chart with
                    // groups left it attaches to the group at areaIndex; otherwise it attaches to
                    // the top object, or to currentContainer when objectStack is empty.
                    PropertyFormula formula = (PropertyFormula)currentItem;
                    formula.formulaType = 3;
                    contextStack.pop();
                    currentItem = (ReportField)objectStack.pop();
                    if( currentContainer instanceof ChartOptions && areaIndex < areaCount ) {
                        formula.attachProperty( ( (ChartOptions)currentContainer ).getGroup( areaIndex ) );
                        formula.propertyObject = currentContainer;
                        break;
                    }
                    if( objectStack.size() > 0 ) {
                        formula.attachProperty( objectStack.peek() );
                        if( objectStack.peek() instanceof ReportElement2 ) {
                            formula.propertyObject = (ReportElement2)objectStack.peek();
                        }
                        break;
                    }
                    formula.propertyObject = currentContainer;
                    break;
                }

                case 124:
                case 125:
                case 126:
                case 127:
                case 133:
                case 134:
                case 139:
                case 500:
                case 501:
                case 502:
                case 503:
                case 504:
                case 505:
                case 506:
                case 507:
                case 508:
                case 509:
                case 510:
                case 511:
                case 512:
                case 513:
                case 514:
                case 515:
                case 519:
                case 520:
                    // Pure context tags: their code stays on contextStack while their children are
                    // read, and applyValueTag and applyReference use it to pick the target object
                    // and the setter.
                    if( !closingTag ) {
                        contextStack.push( cmdCode );
                    } else {
                        contextStack.pop();
                    }
                    break;

                case 128:
                    if( !closingTag ) {
                        contextStack.push( cmdCode );
                    } else {
                        contextStack.pop();
                        // When a cross-tab grid closes, columnList is read in triples and each
                        // triple becomes a line style: the width is at least 10, the style comes
                        // from columnStyles only when the flag is true, and the color always does.
                        // Example: triple (true, 5, 1) with styles [s0, c0, s1, c1] gives width
                        // 10, style s1 and color c1.
                        if( currentContainer instanceof CrossTab && columnList != null && columnStyles != null ) { //this is a cross tab grid
                            CrossTab crosstab = (CrossTab)this.currentContainer;
                            for( int i = 0; i < columnList.size(); ) {
                                GridLineFormat format = new GridLineFormat();
                                boolean hasStyle = ( (Boolean)columnList.elementAt( i++ ) ).booleanValue();
                                format.width = Math.max( ( (Integer)columnList.elementAt( i++ ) ).intValue(), 10 );

                                int styleIndex = ( (Integer)columnList.elementAt( i++ ) ).intValue();
                                format.style = hasStyle ? columnStyles.elementAt( styleIndex * 2 ) : 0;
                                format.color = columnStyles.elementAt( styleIndex * 2 + 1 );
                                crosstab.addLineStyle( format );
                            }
                        }
                        // Both lists are dropped even when no cross tab used them, so their data
                        // never carries over into the next grid.
                        columnList = null;
                        columnStyles = null;
                    }
                    break;

                case 129:
                    if( !closingTag ) {
                        contextStack.push( 129 );
                        columnStyles = new IntList();
                    } else {
                        contextStack.pop();
                    }
                    break;

                case 130:
                    if( !closingTag ) {
                        contextStack.push( 130 );
                        columnList = new ObjectList();
                    } else {
                        contextStack.pop();
                    }
                    break;

                // Sizes the chart's x source array from count; handleField then fills it through
                // findNullSlot.
                case 140:
                    if( !closingTag ) {
                        objectIndex = 0;
                        contextStack.push( -1 );
                        ( (ChartOptions)currentContainer )
                                .setXSourcesArray( new SummaryField[getIntProp( props, "count", 0 )] );
                    } else {
                        contextStack.pop();
                    }
                    break;

                case 141:
                    if( !closingTag ) {
                        objectIndex = 0;
                    }
                    break;

                case 142:
                    if( !closingTag ) {
                        objectIndex = 0;
                    }
                    break;

                case 143:
                    if( !closingTag ) {
                        objectIndex = 0;
                    } else {
                        // On closing, the formulas collected in formulaList become the report's
                        // sections array in reading order.
                        currentState.report.sections = new PropertyFormula[currentState.formulaList.size()];
                        currentState.formulaList.toArray( currentState.report.sections );
                    }
                    break;

                case 144:
                    if( !closingTag ) {
                        objectIndex = 0;
                        // Before new entries are read, the report's existing charts array is
                        // copied into textList, so the array written back by flushLists keeps
                        // those entries.
                        int chartLen = 0;
                        if( currentState.report.charts != null ) {
                            chartLen = currentState.report.charts.length;
                        }
                        if( currentState.report.charts != null ) {
                            chartLen = currentState.report.charts.length;
                        }
                        if( chartLen > 0 ) {
                            currentState.textList.addAll( currentState.report.charts );
                        }
                    }
                    break;

                case 145:
                    if( !closingTag ) {
                        objectIndex = 0;
                    } else {
                        // On closing, the collected prompts become the report's formula
                        // definitions array in reading order.
                        currentState.report.setFormulaDefinitions( new PromptField[currentState.promptList.size()] );
                        currentState.promptList.toArray( currentState.report.getFormulaDefinitions() );
                    }
                    break;

                case 146:
                    if( !closingTag ) {
                        objectIndex = 0;
                    }
                    break;

                case 147:
                    if( !closingTag ) {
                        objectIndex = 0;
                        // Inside an element this list holds cross-tab summary fields and only
                        // sizes sectionFields; at report level the existing pictures array is
                        // copied into fieldList instead.
                        if( objectStack.size() > 0 ) {
                            sectionFields = new SummaryField[getIntProp( props, "count", 0 )];
                            break;
                        }
                        int picLen = 0;
                        if( currentState.report.pictures != null ) {
                            picLen = currentState.report.pictures.length;
                        }
                        if( picLen > 0 ) {
                            currentState.fieldList.addAll( currentState.report.pictures );
                        }
                    }
                    break;

                case 148:
                    if( !closingTag ) {
                        objectIndex = 0;
                        // Existing crosstabs entries are copied into groupLevelList before new
                        // sort fields are read, so flushLists writes them back together.
                        int crosstabLen = 0;
                        if( currentState.report.crosstabs != null ) {
                            crosstabLen = currentState.report.crosstabs.length;
                        }
                        if( currentState.report.crosstabs != null ) {
                            crosstabLen = currentState.report.crosstabs.length;
                        }
                        if( crosstabLen > 0 ) {
                            currentState.groupLevelList.addAll( currentState.report.crosstabs );
                        }
                    }
                    break;

                case 150:
                    if( !closingTag ) {
                        // Connection attributes are read with the XML versions that the Report tag
                        // set.
                        currentState.report.getCache().loadConnectionProps( props, this, majorVersion, minorVersion );
                    }
                    break;

                case 151:
                    if( !closingTag ) {
                        contextStack.push( -1 );
                        // pendingName keeps the table name until value id 194 supplies the second
                        // argument of getOrAddTable.
                        pendingName = getStringProp( props, "name", "" );
                    } else {
                        contextStack.pop();
                    }
                    break;

                case 152:
                    // Once a code 300 join has cleared the joins, join lists of this older form
                    // are skipped without logging.
                    if( joinsCleared ) {
                        skipUnknownTag( tag, true );
                        break;
                    }
                    if( !closingTag ) {
                        contextStack.push( 131 );
                    } else {
                        contextStack.pop();
                        currentJoin = null;
                    }
                    break;

                case 153:
                    if( joinsCleared ) {
                        skipUnknownTag( tag, true );
                        break;
                    }
                    if( !closingTag ) {
                        contextStack.push( 132 );
                        // The type attribute chooses which name array the count sizes; name values
                        // go to toFieldNames whenever it exists, so a from list has to come before
                        // its to list.
                        if( getStringProp( props, "type", "" ).equalsIgnoreCase( "to" ) ) {
                            toFieldNames = new String[getIntProp( props, "count", 0 )];
                            break;
                        }
                        if( getStringProp( props, "type", "" ).equalsIgnoreCase( "from" ) ) {
                            fromFieldNames = new String[getIntProp( props, "count", 0 )];
                        }
                    } else {
                        contextStack.pop();
                        // joinFieldIndex restarts at 0 for the next name list.
                        joinFieldIndex = 0;
                    }
                    break;

                case 154:
                    if( !closingTag ) {
                        applyReference( props );
                    }
                    break;

                case 157:
                    if( !closingTag ) {
                        contextStack.push( 135 );
                        // The links array is sized from count; each link tag then fills
                        // links[chartSeriesIndex].
                        chartSeriesIndex = 0;
                        ( (ChartGroup)currentContainer ).links = new SubreportLink[getIntProp( props, "count", 0 )];
                    } else {
                        contextStack.pop();
                    }
                    break;

                case 158:
                    if( !closingTag ) {
                        ( (ChartGroup)currentContainer ).links[chartSeriesIndex] = new SubreportLink(
                                (ChartGroup)currentContainer );
                        ( (ChartGroup)currentContainer ).links[chartSeriesIndex].setSubreportField( null );
                    } else {
                        chartSeriesIndex++;
                    }
                    break;

                case 159:
                    handleEmbeddedData( props, closingTag );
                    break;

                case 160:
                    if( !closingTag && ( (PromptField)currentItem ).allowMultipleValues ) {
                        getIntProp( props, "count", 0 );
                    }
                    break;

                case 161:
                    if( !closingTag ) {
                        // A description count that differs from the prompt's number of default
                        // values is logged and replaced by that number. Example: count 3 with 2
                        // defaults logs a warning and allocates 2 descriptions; a count of 0
                        // leaves the descriptions unchanged.
                        int count = getIntProp( props, "count", 0 );
                        if( count > 0 ) {
                            int valueCount = ( (PromptField)currentItem ).getDefaultValueCount();
                            if( count != valueCount ) {
                                ReportHelper.warn( "number of prompt descriptions (" + count
                                        + ") did not fit the number of prompt values (" + valueCount + ") for prompt "
                                        + currentItem.getName() + "!" );
                                count = valueCount;
                            }
                            ( (PromptField)currentItem ).setDescriptions( new String[count] );
                        }
                        promptDescriptionIndex = 0;
                    }
                    break;

                case 163:
                    if( !closingTag ) {
                        // Opening a column list resets the buffers; the columns then arrive as
                        // value ids 170 and 172.
                        tableFieldIndex = 0;
                        sqlTableName = getStringProp( props, "name", "" );
                        tableFieldNames = new String[getIntProp( props, "count", 0 )];
                        tableFieldTypes = new int[tableFieldNames.length];
                    } else if( tableFieldNames != null ) {
                        // On closing, the table is looked up by alias and each column is added
                        // with its normalized type in reading order; the buffers are released
                        // afterwards.
                        currentQuery = currentState.report.getCache().getTableSourceByAlias( sqlTableName );
                        for( int i = 0; i < tableFieldNames.length; i++ ) {
                            tableFieldTypes[i] = ReportXmlUtil.normalizeType( tableFieldTypes[i] );
                            currentQuery.addColumn( tableFieldNames[i], tableFieldTypes[i] );
                        }
                        tableFieldNames = null;
                        tableFieldTypes = null;
                    }
                    break;

                case 164:
                    if( !closingTag ) {
                        // Stores the query file URL under the id attribute and reloads the current
                        // report's tables through restoreDataSource; a malformed URL is recorded,
                        // and the context is pushed either way so the closing pop matches.
                        int id = getIntProp( props, "id", 0 );
                        try {
                            URL url = new URL( getStringProp( props, "name", "" ) );
                            currentState.report.getDocument().setQueryFile( url, id );
                            restoreDataSource();
                        } catch( Exception e ) {
                            recordError( e );
                        }
                        contextStack.push( -1 );
                    } else {
                        contextStack.pop();
                    }
                    break;

                case 165:
                    if( !closingTag ) {
                        // Value ranges go to the chart group at areaIndex inside a chart with
                        // groups left, otherwise to currentArea, which must then be set.
                        if( currentContainer instanceof ChartOptions && areaIndex < areaCount ) {
                            ( (ChartOptions)currentContainer ).getGroup( areaIndex ).valueRanges = new ValueRangeList();
                            ( (ChartOptions)currentContainer ).getGroup( areaIndex ).valueRanges
                                    .setContext( currentState.report );
                        } else {
                            currentArea.valueRanges = new ValueRangeList();
                            currentArea.valueRanges.setContext( currentState.report );
                        }
                        formulaCount = 0;
                        contextStack.push( 136 );
                    } else {
                        contextStack.pop();
                    }
                    break;

                case 166:
                    if( !closingTag ) {
                        String rangeName = getStringProp( props, "name", "" );
                        String rangeFormula = getStringProp( props, "formula", "" );
                        // Range entries go to the chart group at areaIndex inside a chart and to
                        // currentArea otherwise; formulaCount counts them.
                        if( currentContainer instanceof ChartOptions ) {
                            ( (ChartOptions)currentContainer ).getGroup( areaIndex ).valueRanges.addRangeText( rangeName,
                                    rangeFormula );
                        } else {
                            currentArea.valueRanges.addRangeText( rangeName, rangeFormula );
                        }
                        formulaCount++;
                    }
                    break;

                case 167:
                    if( !closingTag ) {
                        int count = getIntProp( props, "count", 0 );
                        // Parameter names need a current table; a count of 0 or a missing table
                        // leaves them unset. The context is pushed only for a non-empty tag
                        // because only then does a closing tag pop it.
                        if( count > 0 && currentQuery != null ) {
                            currentQuery.setParamNames( new String[count] );
                        }
                        if( !empty ) {
                            contextStack.push( 137 );
                        }
                    } else {
                        contextStack.pop();
                        promptIndex = 0;
                    }
                    break;

                case 168:
                    // Each closing parameter entry moves on to the next name slot and resets the
                    // count of its values.
                    if( closingTag ) {
                        promptValueIndex = 0;
                        promptIndex++;
                    }
                    break;

                case 169: {
                    if( !closingTag ) {
                        contextStack.push( 138 );
                        // Each of the six low bits of mask sets one change flag, bit i setting
                        // flag i. Example: mask 5 sets flags 0 and 2. The query change array is
                        // then replaced by one sized from count.
                        int changeBits = getIntProp( props, "mask", 0 );
                        if( ( changeBits & 1 ) > 0 ) {
                            currentState.report.getCache().getChangeMask()[0] = true;
                        }
                        if( ( changeBits & 2 ) > 0 ) {
                            currentState.report.getCache().getChangeMask()[1] = true;
                        }
                        if( ( changeBits & 4 ) > 0 ) {
                            currentState.report.getCache().getChangeMask()[2] = true;
                        }
                        if( ( changeBits & 8 ) > 0 ) {
                            currentState.report.getCache().getChangeMask()[3] = true;
                        }
                        if( ( changeBits & 0x10 ) > 0 ) {
                            currentState.report.getCache().getChangeMask()[4] = true;
                        }
                        if( ( changeBits & 0x20 ) > 0 ) {
                            currentState.report.getCache().getChangeMask()[5] = true;
                        }
                        currentState.report.getCache().setQueryChanges( new String[getIntProp( props, "count", 0 )] );
                    } else {
                        contextStack.pop();
                        dataSourceParamIndex = 0;
                    }
                    break;
                }

                case 300: {
                    // The first code 300 join clears all joins already in the cache, so the
                    // document's joins replace them; later ones only add to the list.
                    if( !joinsCleared ) {
                        joinsCleared = true;
                        currentState.report.getCache().getJoins().clear();
                    }
                    if( !closingTag ) {
                        String to = getStringProp( props, "to", "" );
                        String from = getStringProp( props, "from", "" );

                        // check if orphaned join path
                        String[] aliases = currentState.report.getCache().getAliases();
                        boolean toValid = false;
                        boolean fromValid = false;
                        for( int i = 0; i < aliases.length; i++ ) {
                            String a = aliases[i];
                            if( a.equals( to ) ) {
                                toValid = true;
                            }
                            if( a.equals( from ) ) {
                                fromValid = true;
                            }
                        }

                        if( !fromValid || !toValid ) {
                            String msg = "";
                            if( !fromValid ) {
                                msg += "table \"" + from + "\" ";
                            }
                            if( !fromValid && !toValid ) {
                                msg += " and ";
                            }
                            if( !toValid ) {
                                msg += "table \"" + to + "\" ";
                            }
                            this.addWarning( msg + " not found. removing join between \"" + from + "\" and \"" + to
                                    + "\"" );
                        } else {
                            String joinType = getStringProp( props, "type", "" );
                            currentJoin = new Join( currentState.report, DatabaseTables.codeToJoinType( joinType ),
                                    from, to );
                            currentState.report.getCache().getJoins().add( currentJoin );
                        }
                    } else
                        currentJoin = null;
                    break;
                }

                case 301: {
                    if( !closingTag ) {
                        String to = getStringProp( props, "to", "" );
                        String from = getStringProp( props, "from", "" );
                        String joinType = getStringProp( props, "type", "" );
                        // Links only go to a join that was accepted.
                        if( currentJoin != null )
                            currentJoin.addLink( from, to, DatabaseTables.codeToLinkType( joinType ) );
                    }
                    break;
                }

                case 302:
                    if( !closingTag ) {
                        // Inside a chart, a group-by summary is installed only on the group at
                        // areaIndex whose sort code is 4 and only while groups remain; outside
                        // charts currentArea always gets one. The context is pushed in both cases
                        // so the closing pop matches.
                        if( this.currentContainer instanceof ChartOptions ) {
                            AreaPairRenderer g = ( (ChartOptions)this.currentContainer ).getGroup( areaIndex );
                            if( g != null && g.getSort() == 4 && areaIndex < areaCount ) {
                                g.setGroupBySummary( new GroupBySummary() );
                                g.groupBySummary.setReportData( currentState.report.getDataCursor() );
                            }
                        } else {
                            currentArea.setGroupBySummary( new GroupBySummary() );
                            currentArea.groupBySummary.setReportData( currentState.report.getDataCursor() );
                        }
                        contextStack.push( 302 );
                    } else {
                        contextStack.pop();
                        // Closing a chart's group-by summary moves on to the next chart group.
                        if( this.currentContainer instanceof ChartOptions ) {
                            areaIndex++;
                        }
                    }
                    break;

                case 516:
                    if( !closingTag ) {
                        contextStack.push( -1 );
                    } else {
                        contextStack.pop();
                    }
                    break;

                case 518:
                    handleContainer( props, closingTag );
                    break;

                case 1000: {
                    String msgLevel = getStringProp( props, "level", "Error" );
                    String msg = getStringProp( props, "message", "Unknown error while executing report reader." );
                    String fullMsg = msgLevel + ": " + msg;
                    // Levels other than fatal become warnings, except that error does so only in
                    // designer mode; fatal messages, and error outside designer mode, abort
                    // parsing with a wrapped exception.
                    if( !msgLevel.equals( "fatal" )
                            && ( LicenseManager.getInstance().isDesignerMode() || !msgLevel.equals( "error" ) ) ) {
                        addWarning( fullMsg );
                        break;
                    }
                    ReportException2 e = ReportExceptions.create( ErrorCode.Parser_Misc_Warning, new Object[] { fullMsg } );
                    ReportHelper.printStackTrace( e );
                    throw ReportExceptions.wrap( e );
                }

                case 5000:
                    if( !closingTag ) {
                        contextStack.push( cmdCode );
                        String dll = getStringProp( props, "dll", null );
                        String host = getStringProp( props, "host", null );
                        String schema = getStringProp( props, "schema", null );
                        String catalog = getStringProp( props, "catalog", null );
                        String user = getStringProp( props, "user", null );
                        String encodedPassword = getStringProp( props, "password", null );
                        String url = getStringProp( props, "url", null );
                        // The password attribute is hex-encoded; a non-empty decoded password also
                        // sets the save-password flag, and an empty one is passed on as null.
                        String password = ReportHelper.decodeHexString( encodedPassword );
                        if( password != null && password.length() > 0 ) {
                            currentState.report.getCache().setSavePasswordFlag( true );
                        } else {
                            password = null;
                        }
                        currentDataSource = currentState.report.getCache().setConnectionParams( dll, host, schema, catalog,
                                user, password );
                        // An explicit URL is set only when it is present and non-empty.
                        if( url != null && url.length() > 0 ) {
                            currentDataSource.setUrl( url );
                        }
                    } else {
                        contextStack.pop();
                    }
                    break;

                case 5001:
                    if( !closingTag ) {
                        // An existing configuration is referenced by name only; an unknown one is
                        // rebuilt from the code 5003 settings that follow and attached when this
                        // tag closes.
                        String configName = DataSourceXmlFile.unescapeXml( getStringProp( props, "name", "" ) );
                        if( !DataSourceConfigurationManager.exists( configName ) ) {
                            pendingDataSourceBuilder = new DataSourceConfig( configName );
                            break;
                        }
                        currentDataSource.setDataSourceName( configName );
                        break;
                    }
                    if( pendingDataSourceBuilder != null ) {
                        currentDataSource.setConfiguration( pendingDataSourceBuilder );
                        pendingDataSourceBuilder = null;
                    }
                    break;

                case 5003:
                    // Settings apply only while a configuration is being built; names and values
                    // are unescaped and the password setting is hex-decoded.
                    if( pendingDataSourceBuilder != null ) {
                        String settingName = getStringProp( props, "name", "" );
                        String settingValue = getStringProp( props, "value", "" );
                        String key = DataSourceXmlFile.unescapeXml( settingName );
                        String value = DataSourceXmlFile.unescapeXml( settingValue );
                        if( key.equals( "password" ) ) {
                            value = ReportHelper.decodeHexString( value );
                        }
                        pendingDataSourceBuilder.setProperty( key, value );
                    }
                    break;

                case 5100: {
                    if( closingTag ) {
                        break;
                    }
                    String alias = getStringProp( props, "alias", "" );
                    String databaseIdentifier = getStringProp( props, "databaseIdentifier", "" );
                    // Tables are looked up or added on the current connection by database
                    // identifier and alias, and become the target of the column tags that follow.
                    currentQuery = currentDataSource.getOrAddTable( databaseIdentifier, alias );
                    break;
                }

                case 5110: {
                    if( closingTag ) {
                        break;
                    }
                    String columnName = getStringProp( props, "name", "" );
                    int columnType = getIntProp( props, "type", 0 );
                    String description = getStringProp( props, "description", "" );
                    // Column types are normalized the same way as the types of fields and of code
                    // 163 columns.
                    currentQuery.addColumnWithLabel( columnName, ReportXmlUtil.normalizeType( columnType ), description );
                    break;
                }

                case 5601:
                    // loadFromReader reads the chart's content straight from xmlReader, continuing
                    // where parseTag stopped.
                    if( this.currentContainer instanceof JFreeChartElement ) {
                        ( (JFreeChartElement)this.currentContainer ).loadFromReader( this.xmlReader, this );
                        // prevent closing tag of this report from popping properties from the object stack
                        stack.pop();
                    }
                    break;

                case 7702:
                    if( !closingTag ) {
                        String childType = getStringProp( props, "value", "" );
                        String text = getStringProp( props, "description", "" );
                        try {
                            TypedValue value;
                            // Default prompt values of value type 14 are stored in base64; all
                            // others are parsed from text with the report document's settings. A
                            // value that fails to parse is recorded and skipped.
                            if( this.currentItem.getValueType() == 14 ) {
                                value = TypedValue.fromBase64( childType, text );
                            } else {
                                value = TypedValue.parseTypedValue( childType, text, this.currentItem.getValueType(),
                                        currentState.report.getDocument() );
                            }
                            ( (PromptField)this.currentItem ).addDefaultValue( value );
                        } catch( Exception e ) {
                            recordError( e );
                        }
                    }
                    break;

                case 23047: {
                    if( !closingTag ) {
                        contextStack.push( 23047 );
                        break;
                    }
                    // On closing, the collected settings are compared one by one with every
                    // connection, missing ones counting as empty strings; the last matching
                    // connection becomes current, and no match leaves currentDataSource unchanged.
                    String dll = getStringProp( dataSourceProps, "dll", "" );
                    String host = getStringProp( dataSourceProps, "host", "" );
                    String schema = getStringProp( dataSourceProps, "schema", "" );
                    String catalog = getStringProp( dataSourceProps, "catalog", "" );
                    String user = getStringProp( dataSourceProps, "user", "" );
                    String password = getStringProp( dataSourceProps, "password", "" );
                    String url = getStringProp( dataSourceProps, "url", "" );
                    DatabaseTables tables = currentState.report.getCache();
                    for( int i = 0; i < tables.getConnectionCount(); i++ ) {
                        Datasource connection = tables.getConnection( i );
                        if( dll.equals( connection.getDataSourceName() ) && host.equals( connection.getHost() )
                                && schema.equals( connection.getSchema() ) && catalog.equals( connection.getCatalog() )
                                && user.equals( connection.getUsername() ) && password.equals( connection.getPassword() )
                                && url.equals( connection.getUrl() ) ) {
                            currentDataSource = connection;
                        }
                    }
                    dataSourceProps = null;
                    contextStack.pop();
                    break;
                }

                case 23048: {
                    if( !closingTag ) {
                        String type = getStringProp( props, "type", "" );
                        contextStack.push( 23048 );
                        subreportType = type;
                        break;
                    }
                    try {
                        // On closing, the type attribute chooses the provider: field uses the two
                        // linked fields and the id, sql uses the SQL text and current connection,
                        // cascading also takes the referenced prompt and its provider. Errors are
                        // recorded, and the binding state is cleared in every case so the next
                        // dynamic prompt starts from empty fields.
                        if( subreportType.equals( "field" ) ) {
                            ValuesSortField source = new ValuesSortField( fieldLinkSource, fieldLinkTarget, subreportId );
                            ( (PromptField)currentItem ).setValueProvider( source );
                        } else if( subreportType.equals( "sql" ) ) {
                            QueryTagHandler source = new QueryTagHandler( sqlText, currentDataSource );
                            source.setReferenceName( sqlBindingValue );
                            ( (PromptField)currentItem ).setValueProvider( source );
                        } else if( subreportType.equals( "cascading" ) ) {
                            CascadingPrompt source = new CascadingPrompt( cascadingPrompt,
                                    (FieldValueProvider)cascadingPrompt.getValueProvider(), fieldLinkSource,
                                    fieldLinkTarget, subreportId );
                            ( (PromptField)currentItem ).setValueProvider( source );
                        }
                    } catch( Exception e ) {
                        recordError( e );
                    }
                    resetBindingState();
                    contextStack.pop();
                    break;
                }

                case 100271:
                    // Runs for the closing tag too, where the missing count attribute sets
                    // areaCount back to 0; areaIndex restarts at 0 either way.
                    areaCount = getIntProp( props, "count", 0 );
                    areaIndex = 0;
                    break;

                case 100292: {
                    if( !closingTag ) {
                        contextStack.push( -1 );
                        // The chart's data set is pushed so value tags inside apply to it, and
                        // popped again on closing.
                        ChartOptions.ChartDataSet source = ( (ChartOptions)this.currentContainer ).getXSource();
                        objectStack.push( source );
                    } else {
                        contextStack.pop();
                        objectStack.pop();
                    }
                    break;
                }

                case 100293: {
                    if( !closingTag ) {
                        contextStack.push( -1 );
                        // Same as the tag above, but for the chart's second data set.
                        ChartOptions.ChartDataSet source = ( (ChartOptions)this.currentContainer ).getSecondXSource();
                        objectStack.push( source );
                    } else {
                        contextStack.pop();
                        objectStack.pop();
                    }
                    break;
                }

                default:
                    break;
            }
        }
    }

    private void resetBindingState() {
        // Clears the state collected for one dynamic prompt provider, including the connection
        // that was chosen for it.
        this.subreportType = null;
        this.subreportId = 0;
        this.sqlText = null;
        this.fieldLinkSource = null;
        this.fieldLinkTarget = null;
        this.cascadingPrompt = null;
        this.currentDataSource = null;
    }

    /**
     * Applies embedded image data tags.
     * 
     * @param props list of {@link Properties}.
     * @param closingTag the closing tag.
     */
    private void handleEmbeddedData( Properties props, boolean closingTag ) {
        // The byte buffer is allocated from count before the CDATA arrives. A name ending in -1 is
        // replaced by an embedding name built from the report's next embedding index.
        if( !closingTag ) {
            imageBytes = new byte[getIntProp( props, "count", 0 )];
            imageName = getStringProp( props, "name", "" );
            if( imageName.endsWith( "-1" ) ) {
                imageName = "embedding " + ReportContainer.nextEmbeddingIndex( currentState.report );
            }
        } else {
            // On closing, the bytes are decoded and stored in the symbol table under imageName,
            // then the buffer is released.
            currentState.report.getSymbolTable()
                    .put( imageName, DecoderFactory.decodeBytes( imageBytes, 0, imageBytes.length ) );
            imageBytes = null;
        }
    }

    /**
     * This flag is set to true if a formula tag with the id -1 is applied.
     */
    boolean recordSelectionFlag = false;

    /**
     * This flag is set to true if a formula tag with the id -2 is applied.
     */
    boolean groupSelectionFlag = false;

    /**
     * Sets the id, the name and the valueType of the current item from the given properties.
     * 
     * @param props list of {@link Properties}.
     */
    void applyCommonAttributes( Properties props ) {
        // The id is kept in valueTypeBackup, which findItemById later matches against reference
        // ids. Id -1 and id -2 each set one of the two selection flags that handleFormula reads;
        // any other or missing id clears both.
        int pseudoId;
        if( props.containsKey( "id" ) ) {
            pseudoId = getIntProp( props, "id", 0 );
            currentItem.valueTypeBackup = pseudoId;
            if( pseudoId == -1 ) {
                recordSelectionFlag = true;
                groupSelectionFlag = false;
            } else if( pseudoId == -2 ) {
                recordSelectionFlag = false;
                groupSelectionFlag = true;
            } else {
                recordSelectionFlag = false;
                groupSelectionFlag = false;
            }
        } else {
            recordSelectionFlag = false;
            groupSelectionFlag = false;
        }

        String aName = getStringProp( props, "name", "" );
        // Group number fields keep their name; other items take the name attribute, and an empty
        // one is stored as the empty string. When setName rejects a name it is stored directly and
        // the error recorded, so the item still carries the name the document gave.
        if( ( currentItem instanceof GroupNumberField ) == false ) {
            if( aName == null || aName.length() == 0 ) {
                currentItem.name = "";
            } else {
                try {
                    currentItem.setName( aName );
                } catch( ReportException2 ex ) {
                    currentItem.name = aName;
                    recordError( ex );
                } catch( IllegalArgumentException ex ) {
                    currentItem.name = aName;
                    recordError( ex );
                }
            }
        }
        // A missing value type goes through normalizeType as -1, and a normalized 0 is stored as
        // -1 as well.
        currentItem.valueType = ReportXmlUtil.normalizeType( getIntProp( props, "valueType", -1 ) );

        if( currentItem.valueType == 0 ) {
            currentItem.valueType = -1;
        }
    }

    /**
     * Applies DataField tags.
     * 
     * @param props list of {@link Properties}.
     * @param closingTag the closing tag.
     */
    private void handleDataField( Properties props, boolean closingTag ) {
        // Database fields advance objectIndex but are not added to any list of the parse state.
        if( !closingTag ) {
            currentItem = new DbField( currentState.report );
            applyCommonAttributes( props );
            objectIndex++;
        } else {
            currentItem = null;
        }
    }

    /**
     * Applies Formula tags.
     * 
     * @param props list of {@link Properties}.
     * @param closingTag the closing tag.
     */
    private void handleFormula( Properties props, boolean closingTag ) {
        // A formula whose parent on objectStack has type 51 or 52 becomes that parent's section
        // and is disabled. With the record selection flag it is named Record_Selection and stored
        // through setReportHeaderSection, with the group selection flag it goes to
        // setReportFooterSection, and otherwise it joins formulaList.
        if( !closingTag ) {
            currentItem = new PropertyFormula( currentState.report );
            applyCommonAttributes( props );
            ReportElement2 parentContainer = null;
            int containType = 0;

            // A non-empty objectStack must have a ReportElement2 on top here, or the cast fails.
            if( objectStack.size() > 0 ) {
                parentContainer = (ReportElement2)objectStack.peek();
                containType = parentContainer.type;
            }
            if( containType == 52 || containType == 51 ) {
                ( (ReportElement)parentContainer ).section = currentItem;
                if( currentItem instanceof PropertyFormula ) {
                    ( (PropertyFormula)currentItem ).enabled = false;
                }
            } else if( recordSelectionFlag ) {
                currentItem.name = "Record_Selection";
                currentState.report.setReportHeaderSection( (PropertyFormula)currentItem );
            } else if( groupSelectionFlag ) {
                currentState.report.setReportFooterSection( (PropertyFormula)currentItem );
            } else {
                currentState.formulaList.add( currentItem );
                objectIndex++;
            }
        } else {
            currentItem = null;
        }
    }

    /**
     * Applies SqlText tags.
     * 
     * @param props list of {@link Properties}.
     * @param closingTag the closing tag.
     */
    private void handleStaticText( Properties props, boolean closingTag ) {
        // SQL fields are listed in textList, which flushLists writes to the report's charts array.
        if( !closingTag ) {
            currentItem = new SqlField( currentState.report );
            applyCommonAttributes( props );
            currentState.textList.add( currentItem );
            objectIndex++;
        } else {
            currentItem = null;
        }
    }

    /**
     * Applies SortField tags.
     * 
     * @param props list of {@link Properties}.
     * @param closingTag the closing tag.
     */
    private void handleGroupLevel( Properties props, boolean closingTag ) {
        // Sort fields are listed in groupLevelList and stay on objectStack until closed, which
        // lets a closing field tag recognize them.
        if( !closingTag ) {
            currentItem = new SortField( currentState.report );
            applyCommonAttributes( props );
            currentState.groupLevelList.add( currentItem );
            objectIndex++;
            if( !empty ) {
                objectStack.push( currentItem );
            }
        } else {
            // Closing pops the sort field that the opening tag pushed.
            objectStack.pop();
            currentItem = null;
        }
    }

    /**
     * Applies Prompt tags.
     * 
     * @param props list of {@link Properties}.
     * @param closingTag the closing tag.
     */
    private void handlePrompt( Properties props, boolean closingTag ) {
        // Prompts are listed in promptList, which becomes the formula definitions array when code
        // 145 closes.
        if( !closingTag ) {
            currentItem = new PromptField( currentState.report );
            applyCommonAttributes( props );
            currentState.promptList.add( currentItem );
            objectIndex++;
        } else {
            currentItem = null;
        }
    }

    /**
     * Applies group number field tags.
     * 
     * @param props list of {@link Properties}.
     * @param closingTag the closing tag.
     */
    private void handleGroupSection( Properties props, boolean closingTag ) {
        if( !closingTag ) {
            boolean addToList = true;
            currentItem = new GroupNumberField( currentState.report );
            applyCommonAttributes( props );

            // The top of objectStack is popped only to look at the element beneath it and is
            // always pushed back. When that element has type 51 or 52, the new field becomes the
            // section of the top element with group number 1 and is not listed.
            if( !objectStack.isEmpty() ) {
                Object textElement = objectStack.pop();
                if( !objectStack.isEmpty() ) {
                    Object e = objectStack.peek();
                    if( e instanceof ReportElement ) {
                        int type = ( (ReportElement)e ).type;
                        if( type == 51 || type == 52 ) {
                            ( (TextElement)textElement ).section = currentItem;
                            ( (TextElement)textElement ).section.groupNumber = 1;
                            addToList = false;
                        }
                    }
                }
                objectStack.push( textElement );
            }
            // A listed group field with a negative id takes objectIndex as id. Example: such a
            // field read while objectIndex is 2 gets id 2, and reference tags can then find it by
            // id 2.
            if( addToList ) {
                currentState.groupList.add( currentItem );
                if( currentItem.valueTypeBackup < 0 ) {
                    currentItem.valueTypeBackup = objectIndex;
                }
                objectIndex++;
            }
        } else {
            currentItem = null;
        }
    }

    /**
     * Applies SummaryField tags.
     * 
     * @param props list of {@link Properties}.
     * @param closingTag the closing tag.
     */
    private void handleField( Properties props, boolean closingTag ) {
        // Summary fields go to one of three places: inside a container of type 42 they fill the
        // chart's next free x source slot, under a parent of type 49 they fill sectionFields at
        // objectIndex, and otherwise they join fieldList. Each place sets its own group number
        // type.
        if( !closingTag ) {
            ReportElement2 parentContainer = null;
            if( !objectStack.isEmpty() ) {
                parentContainer = (ReportElement2)objectStack.peek();
            }
            currentItem = new SummaryField( currentState.report );
            applyCommonAttributes( props );
            if( currentContainer != null && currentContainer.type == 42 ) {
                ( (SummaryField)currentItem ).setGroupNumberType( 3 );
                ChartOptions chart = (ChartOptions)currentContainer;
                chart.getXSourcesArray()[findNullSlot( chart.getXSourcesArray() )] = (SummaryField)currentItem;
            } else if( parentContainer != null && parentContainer.type == 49 ) {
                ( (SummaryField)currentItem ).setGroupNumberType( 1 );
                sectionFields[objectIndex++] = (SummaryField)currentItem;
            } else {
                ( (SummaryField)currentItem ).setGroupNumberType( 0 );
                currentState.fieldList.add( currentItem );
            }
        } else {
            currentItem = null;
        }
    }

    /**
     * Returns the index of the first empty slot or the last index if there is none.
     * 
     * @param valuesArray the array to search
     * @return the index of the slot
     */
    private int findNullSlot( SummaryField[] valuesArray ) {
        // Example: [a, null, null] gives 1; a full array [a, b] gives 1, so its last entry is
        // overwritten; an empty array gives -1.
        for( int i = 0; i < valuesArray.length; i++ ) {
            if( valuesArray[i] == null ) {
                return i;
            }
        }
        return valuesArray.length - 1;
    }

    /**
     * Applies CrossTabCell tags.
     * 
     * @param props list of {@link Properties}.
     * @param closingTag the closing tag.
     */
    private void handleCrossTabCell( Properties props, boolean closingTag ) {
        // Places a copied element at the current row and column of the enclosing TextElement2 and
        // marks that element auto-sized; the row's parts array must already have been sized by its
        // row tag.
        if( !closingTag ) {
            TextElement2 parentContainer = (TextElement2)currentContainer;
            parentContainer.autoSized = true;
            ElementCopy copy;
            parentContainer.paragraphs[crossTabRow].parts[crossTabColumn] = copy = new ElementCopy(
                    parentContainer.paragraphs[crossTabRow], currentState.report );
            copy.ensureLoaded();
            if( !empty ) {
                objectStack.push( copy );
            }
            applyPosition( copy, props );
        } else {
            // Closing moves on to the next part of the row.
            crossTabColumn++;
            objectStack.pop();
        }
    }

    /**
     * Applies CrossTabText tags.
     * 
     * @param props list of {@link Properties}.
     * @param closingTag the closing tag.
     */
    private void handleCrossTabText( Properties props, boolean closingTag ) {
        // Works like a cell, but the part is plain text content; it is pushed so nested value tags
        // style it.
        if( !closingTag ) {
            TextElement2 parentContainer = (TextElement2)currentContainer;
            parentContainer.paragraphs[crossTabRow].parts[crossTabColumn] = new TextContent(
                    parentContainer.paragraphs[crossTabRow], currentState.report );
            if( !empty ) {
                objectStack.push( parentContainer.paragraphs[crossTabRow].parts[crossTabColumn] );
            }
            applyPosition( parentContainer.paragraphs[crossTabRow].parts[crossTabColumn], props );
        } else {
            crossTabColumn++;
            objectStack.pop();
        }
    }

    /**
     * Applies Row tags.
     * 
     * @param props list of {@link Properties}.
     * @param closingTag the closing tag.
     */
    private void handleCrossTabRow( Properties props, boolean closingTag ) {
        // Creates the paragraph at crossTabRow with its parts array sized from count and the
        // current section as parent container; the paragraphs array itself was sized by the
        // enclosing element's count.
        if( !closingTag ) {
            TextElement2 parent2 = (TextElement2)currentContainer;
            Paragraph row;
            parent2.paragraphs[crossTabRow] = row = new Paragraph( parent2 );
            row.parentContainer = currentSection;
            if( !empty ) {
                objectStack.push( row );
            }
            parent2.paragraphs[crossTabRow].parts = new BaseFontElement[getIntProp( props, "count", 0 )];
            applyPosition( parent2.paragraphs[crossTabRow], props );
            crossTabColumn = 0;
        } else {
            crossTabRow++;
            objectStack.pop();
        }
    }

    /**
     * Applies Layout tags.
     * 
     * @param props list of {@link Properties}.
     * @param closingTag the closing tag.
     */
    private void handleLayout( Properties props, boolean closingTag ) {
        // The top of objectStack must be a CrossTab; the layout is its getCellTotal object,
        // positioned here, and the cell field index restarts at 0.
        if( !closingTag ) {
            GroupElement layout = ( (CrossTab)objectStack.peek() ).getCellTotal();
            if( !empty ) {
                objectStack.push( layout );
            }
            layout.setBounds( getIntProp( props, "x_position", 0 ), getIntProp( props, "y_position", 0 ),
                    getIntProp( props, "width", 0 ), getIntProp( props, "height", 0 ) );
            fieldIndex = 0;
        } else {
            containerIndex++;
            objectStack.pop();
        }
    }

    /**
     * Applies ElementList tags.
     * 
     * @param props list of {@link Properties}.
     * @param closingTag the closing tag.
     */
    private void handleLayoutList( Properties props, boolean closingTag ) {
        // Requires a CrossTab on top of objectStack; the list is its getColumnTotal object,
        // positioned both through applyPosition and through setBounds from the same attributes.
        if( !closingTag ) {
            CrosstabSectionElement columnTotal = ( (CrossTab)objectStack.peek() ).getColumnTotal(); // column total
            if( !empty ) {
                objectStack.push( columnTotal );
            }
            applyPosition( columnTotal, props );
            columnTotal.setBounds( getIntProp( props, "x_position", 0 ), getIntProp( props, "y_position", 0 ),
                    getIntProp( props, "width", 0 ), getIntProp( props, "height", 0 ) );
            fieldIndex = 0;
        } else {
            // From the second list on, closing sets the format field of the list's group field to
            // that field's getParent2 result.
            if( layoutIndex > 0 ) {
                GroupNumberField section;
                section = (GroupNumberField)( (CrosstabSectionElement)objectStack.peek() ).getFieldElement()
                        .getSection();
                ReportField rootField = section.getParent2();
                section.getFormat().setField( rootField );
            }
            layoutIndex++;
            objectStack.pop();
        }
    }

    /**
     * Applies crosstab section tags.
     * 
     * @param props list of {@link Properties}.
     * @param closingTag the closing tag.
     */
    private void handleContainer( Properties props, boolean closingTag ) {
        // Pushes the crosstab's getSection2 object, which requires a CrossTab on top of
        // objectStack.
        if( !closingTag ) {
            CrosstabSection container = ( (CrossTab)objectStack.peek() ).getSection2();
            if( !empty ) {
                objectStack.push( container );
            }
        } else {
            objectStack.pop();
        }
    }

    /**
     * Applies SectionList tags.
     * 
     * @param props list of {@link Properties}.
     * @param closingTag the closing tag.
     */
    private void handleSectionContainer( Properties props, boolean closingTag ) {
        // Uses the crosstab's getRowTotal object, positioned through setBounds, and restarts the
        // cell field index.
        if( !closingTag ) {
            CrosstabHeaderElement sectionList = ( (CrossTab)objectStack.peek() ).getRowTotal(); // row total
            if( !empty ) {
                objectStack.push( sectionList );
            }
            sectionList.setBounds( getIntProp( props, "x_position", 0 ), getIntProp( props, "y_position", 0 ),
                    getIntProp( props, "width", 0 ), getIntProp( props, "height", 0 ) );
            fieldIndex = 0;
        } else {
            sectionSubIndex++;
            objectStack.pop();
        }
    }

    /**
     * Applies CrossTab tags.
     * 
     * @param props list of {@link Properties}.
     * @param closingTag the closing tag.
     */
    private void handleReportBody( Properties props, boolean closingTag ) {
        // Creates a CrossTab in currentSection and adds it there; closing commits its pending
        // state and resets the per-crosstab counters so the next cross tab starts from 0.
        if( !closingTag ) {
            this.currentContainer = new CrossTab( currentState.report, currentSection );
            if( !empty ) {
                objectStack.push( this.currentContainer );
            }
            applyPosition( this.currentContainer, props );
            CrossTab crossTab = (CrossTab)this.currentContainer;
            addToParent();
        } else {
            ( (CrossTab)objectStack.peek() ).commitPending();
            this.currentContainer = null;
            layoutIndex = 0;
            containerIndex = 0;
            sectionSubIndex = 0;
            objectStack.pop();
        }
    }

    /**
     * Applies Subreport tags.
     * 
     * @param props list of {@link Properties}.
     * @param closingTag the closing tag.
     */
    private void handleSubreport( Properties props, boolean closingTag ) {
        // The parent is read from objectStack before the reference is pushed: a section parent
        // takes it through addToParent, and any other parent must be a CrosstabSection, which gets
        // it as a measured section element.
        if( !closingTag ) {
            ReportElement2 parent = (ReportElement2)objectStack.peek();
            currentContainer = new SubreportRef( currentState.report, currentSection );
            if( !empty ) {
                objectStack.push( currentContainer );
            }
            applyPosition( currentContainer, props );
            if( parent instanceof ReportContainer ) {
                addToParent();
            } else {
                currentContainer.measured = true;
                ( (CrosstabSection)parent ).addSectionElement( currentContainer );
            }
        } else {
            currentContainer = null;
            objectStack.pop();
        }
    }

    /**
     * Applies ChartGroup tags.
     * 
     * @param props list of {@link Properties}.
     * @param closingTag the closing tag.
     */
    private void handleChartGroup( Properties props, boolean closingTag ) {
        // Each chart group is also added to pendingCharts so finalizeCharts can process its links
        // after the whole document is read.
        if( !closingTag ) {
            currentContainer = new ChartGroup( currentState.report, currentSection, true );
            if( pendingCharts == null ) {
                pendingCharts = new PointList();
            }
            pendingCharts.add( currentContainer );
            if( !empty ) {
                objectStack.push( currentContainer );
            }
            applyPosition( currentContainer, props );
            addToParent();
        } else {
            currentContainer = null;
            objectStack.pop();
        }
    }

    /**
     * Chart groups read so far in document order; null until the first one and again after
     * finalizeCharts completes.
     */
    PointList pendingCharts = null;

    /**
     * Resolves the links of all chart groups that were read.
     */
    private void finalizeCharts() {
        // Calls the subreport field and subreport getters of every link once all charts are read.
        // An exception is recorded and leaves pendingCharts set; with no chart group nothing
        // happens.
        try {
            if( pendingCharts == null ) {
                return;
            }
            for( int i = 0; i < pendingCharts.size(); i++ ) {
                ChartGroup chartGroup = (ChartGroup)pendingCharts.get( i );
                if( chartGroup.links != null ) {
                    for( int j = 0; j < chartGroup.links.length; j++ ) {
                        chartGroup.links[j].getSubreportField();
                        chartGroup.links[j].getSubreport();
                    }
                }
            }
            pendingCharts = null;
        } catch( Exception ex ) {
            recordError( ex );
        }
    }

    /**
     * Applies FI object tags.
     * 
     * @param props list of {@link Properties}.
     * @param closingTag the closing tag.
     */
    private void handleFiObject( Properties props, boolean closingTag ) {
        // Unlike most elements, this picture element is attached to its parent before its position
        // is applied.
        if( !closingTag ) {
            currentContainer = new EmbeddedPictureElement( currentState.report, currentSection );
            ReportElement2 parentContainer = (ReportElement2)objectStack.peek();
            if( parentContainer instanceof ReportContainer ) {
                addToParent();
            } else {
                currentContainer.measured = true;
                ( (CrosstabSection)parentContainer ).addSectionElement( currentContainer );
            }
            if( !empty ) {
                objectStack.push( currentContainer );
            }
            applyPosition( currentContainer, props );

        } else {
            currentContainer = null;
            objectStack.pop();
        }
    }

    /**
     * Applies chart tags.
     * 
     * @param props list of {@link Properties}.
     * @param closingTag the closing tag.
     */
    private void handleTable( Properties props, boolean closingTag ) {
        // The subtype attribute extended selects a JFreeChartElement; anything else gives
        // ChartOptions, registered as a listener on the report until validateReport releases the
        // listeners.
        if( !closingTag ) {
            String version = getStringProp( props, "subtype", "" );

            if( version.equals( "extended" ) ) {
                currentContainer = new JFreeChartElement( currentSection, currentState.report.getDocument() );
            } else {
                currentContainer = new ChartOptions( currentSection, currentState.report.getDocument() );
                currentState.report.registerListener( (ChartOptions)currentContainer );
            }
            applyPosition( currentContainer, props );
            addToParent();
            if( !empty ) {
                objectStack.push( currentContainer );
            }
        } else {
            currentContainer = null;
            objectStack.pop();
        }
    }

    /**
     * Applies Box tags.
     * 
     * @param props list of {@link Properties}.
     * @param closingTag the closing tag.
     */
    private void handlePicture( Properties props, boolean closingTag ) {
        // Box elements are also recorded in the linkedFieldList of the report options.
        if( !closingTag ) {
            currentContainer = new BoxElement( currentState.report, currentSection );
            ReportElement2 parentContainer = (ReportElement2)objectStack.peek();
            reportModel.linkedFieldList.add( currentContainer );
            applyPosition( currentContainer, props );
            if( parentContainer instanceof ReportContainer ) {
                addToParent();
            } else {
                currentContainer.measured = true;
                ( (CrosstabSection)parentContainer ).addSectionElement( currentContainer );
            }
            if( !empty ) {
                objectStack.push( currentContainer );
            }
        } else {
            currentContainer = null;
            objectStack.pop();
        }
    }

    /**
     * Applies Line tags.
     * 
     * @param props list of {@link Properties}.
     * @param closingTag the closing tag.
     */
    private void handleLine( Properties props, boolean closingTag ) {
        // Lines are recorded in linkedFieldList as well; initLayout on closing runs after all
        // nested value tags have set their properties.
        if( !closingTag ) {
            ReportElement2 parentContainer = (ReportElement2)objectStack.peek();
            currentContainer = new LineElement( currentState.report, currentSection );

            if( !empty ) {
                objectStack.push( currentContainer );
            }
            reportModel.linkedFieldList.add( currentContainer );
            applyPosition( currentContainer, props );
            if( parentContainer instanceof ReportContainer ) {
                addToParent();
            } else {
                currentContainer.measured = true;
                ( (CrosstabSection)parentContainer ).addSectionElement( currentContainer );
            }
        } else {
            ( (LineElement)currentContainer ).initLayout();
            currentContainer = null;
            objectStack.pop();
        }
    }

    /**
     * Applies text element tags.
     * 
     * @param props list of {@link Properties}.
     * @param closingTag the closing tag.
     */
    private void handleCellBlock( Properties props, boolean closingTag ) {
        // A text element is attached by parent type: section parents take it directly, a type 50
        // layout attaches it as a cell with the next summary field from sectionFields as its
        // section, types 51 and 52 set or add it as a field, and type 69 adds it unmeasured.
        if( !closingTag ) {
            TextElement aTextElement;
            ReportElement2 parentContainer = (ReportElement2)objectStack.peek();
            currentContainer = aTextElement = new TextElement( currentState.report, currentSection );
            aTextElement.ensureLoaded();
            applyPosition( aTextElement, props );
            if( parentContainer instanceof ReportContainer ) {
                addToParent();
            } else {
                switch( parentContainer.type ) {
                    case 50:
                        chartIndex = 0;
                        aTextElement.measured = true;
                        GroupElement grouping = (GroupElement)parentContainer;
                        grouping.attachCell( aTextElement );
                        aTextElement.copySource = grouping;
                        aTextElement.section = sectionFields[fieldIndex++];
                        break;
                    case 51:
                        aTextElement.measured = true;
                        ( (CrosstabHeaderElement)parentContainer ).setFieldElement( aTextElement );
                        break;
                    case 52:
                        aTextElement.measured = true;
                        ( (CrosstabSectionElement)parentContainer ).addField( aTextElement );
                        break;
                    case 69:
                        aTextElement.measured = false;
                        ( (CrosstabSection)parentContainer ).addSectionElement( aTextElement );
                        break;

                    default:
                        break;
                }
            }
            if( !empty ) {
                objectStack.push( aTextElement );
            }
        } else {
            // On closing, ensureLoaded runs again after the nested properties are read, and
            // fieldIndex advances when the element on top of objectStack has type 50.
            ReportElement e = (ReportElement)objectStack.peek();
            ( (TextElement)currentContainer ).ensureLoaded();
            if( e.type == 50 ) {
                fieldIndex++;
            }
            objectStack.pop();
            currentContainer = null;
        }
    }

    /**
     * Applies cross tab text element tags.
     * 
     * @param props list of {@link Properties}.
     * @param closingTag the closing tag.
     */
    private void handleCrossTab( Properties props, boolean closingTag ) {
        // The paragraphs array is sized from count before any row tag arrives, and crossTabRow
        // restarts at 0.
        if( !closingTag ) {
            ReportElement2 parentContainer = (ReportElement2)objectStack.peek();
            TextElement2 textElement;
            currentContainer = textElement = new TextElement2( currentState.report, currentSection );
            applyPosition( currentContainer, props );
            textElement.paragraphs = new Paragraph[getIntProp( props, "count", 0 )];
            crossTabRow = 0;
            if( parentContainer instanceof ReportContainer ) {
                addToParent();
            } else {
                switch( parentContainer.type ) {
                    case 51:
                        currentContainer.measured = true;
                        ( (CrosstabHeaderElement)parentContainer ).setTextElement( (TextElement2)currentContainer );
                        break;
                    case 52:
                        currentContainer.measured = true;
                        ( (CrosstabSectionElement)parentContainer ).addHeader( (TextElement2)currentContainer );
                        break;
                    case 69:
                        currentContainer.measured = true;
                        ( (CrosstabSection)parentContainer ).addSectionElement( currentContainer );
                        break;
                    default:
                        break;
                }
            }
            if( !empty ) {
                objectStack.push( currentContainer );
            }
        } else {
            // After popping itself, the element looks at its parent: under a type 50 layout
            // fieldIndex advances, under any other non-section parent chartIndex does.
            objectStack.pop();
            ReportElement2 e = (ReportElement2)objectStack.peek();
            if( ( e instanceof ReportContainer ) == false ) {
                if( e.type == 50 ) {
                    fieldIndex++;
                } else {
                    chartIndex++;
                }
            }
            currentContainer = null;
        }
    }

    /**
     * Applies Java Bean tag.
     * 
     * @param props list of {@link Properties}.
     * @param closingTag the closing tag.
     */
    private void handleJavaBean( Properties props, boolean closingTag ) {
        if( !closingTag ) {
            ReportElement2 parentContainer = (ReportElement2)objectStack.peek();
            JavaBeanElement aJavaBeanElement = null;

            currentContainer = aJavaBeanElement = new JavaBeanElement( currentState.report, currentSection );
            try {
                // A bean class that cannot be set is replaced by ErrorJavaBean, with the rejected
                // class name stored under ErrorJavaBean.originalClassName in its properties map,
                // so the element stays in the report.
                aJavaBeanElement.setBeanClassName( props.getProperty( "classname" ) );
            } catch( ReportException2 rpte ) {
                recordError( rpte );
                // keep the original class name so it can be restored later
                try {
                    aJavaBeanElement.setBeanClassName( ErrorJavaBean.CLASS_NAME );
                    Properties pmap = new Properties();
                    pmap.put( "ErrorJavaBean.originalClassName", props.getProperty( "classname" ) );
                    aJavaBeanElement.setProperty( "properties", pmap );
                } catch( ReportException2 ex ) {
                    // nothing more can be done here
                }
            }
            // A missing paintToImage attribute gives false.
            aJavaBeanElement.setPaintToImage( Boolean.valueOf( props.getProperty( "paintToImage" ) ).booleanValue() );
            applyPosition( currentContainer, props );

            if( parentContainer instanceof ReportContainer ) {
                addToParent();
            } else {
                currentContainer.measured = true;
                ( (CrosstabSection)parentContainer ).addSectionElement( currentContainer );
            }
            if( !empty ) {
                objectStack.push( currentContainer );
            }
        } else {
            currentContainer = null;
            objectStack.pop();
        }
    }

    /**
     * Applies area and section tags.
     * 
     * @param props list of {@link Properties}.
     * @param type the code of the tag name
     * @param closingTag the closing tag.
     * @param tag the code of the tag type
     */
    private void handleAreaOrSection( Properties props, int type, boolean closingTag, int tag ) {
        // type is the code of the tag name and tag the code resolved from its type attribute. A
        // group hangs on currentArea as header or footer depending on isHeader; a section fills
        // the next slot of the current group and takes its level from the id attribute.
        if( !closingTag ) {
            if( type == 23 ) {
                currentSectionGroup = new Area2( tag, currentState.report );
                currentSectionGroup.sections = new ReportContainer[getIntProp( props, "count", 0 )];
                if( !empty ) {
                    objectStack.push( currentSectionGroup );
                }
                if( currentSectionGroup.isHeader() ) {
                    currentArea.header = currentSectionGroup;
                } else {
                    currentArea.footer = currentSectionGroup;
                }
            } else if( type == 119 ) {
                currentSection = new ReportContainer( tag, currentState.report );
                if( !empty ) {
                    objectStack.push( currentSection );
                }
                applyPosition( currentSection, props );
                currentSection.setLevelIndex( getIntProp( props, "id", 0 ) );

                currentSectionGroup.sections[sectionIndex] = currentSection;
                sectionIndex++;
            }
        } else {
            // Closing a group resets the section slot counter so the next group fills from slot 0.
            if( type == 23 ) {
                currentSectionGroup = null;
                sectionIndex = 0;
            } else if( type == 119 ) {
                currentSection = null;
            }
            objectStack.pop();
        }
    }

    /**
     * Applies area pair tags.
     * 
     * @param props list of {@link Properties}.
     * @param closingTag the closing tag.
     * @param type the code of the tag type
     */
    private void handleAreaElement( Properties props, boolean closingTag, int type ) {
        if( !closingTag ) {
            // An area pair of code 30 read before any stored pair is not placed in groups; it
            // becomes the format of currentItem, which must be set at that point.
            if( areaPairCount == 0 && type == 30 ) {
                currentArea = new AreaPairRenderer( currentState.report );
                currentItem.setFormat( currentArea );
            } else {
                // When the element two below the top of objectStack has type 51 or 52, the pair is
                // that element's own template or style, set to update level 2 and used as
                // currentItem's format, and the element's section becomes an UnknownField.
                if( objectStack.size() > 2
                        && ( ( (ReportElement)objectStack.elementAt( objectStack.size() - 2 ) ).type == 51 || ( (ReportElement)objectStack
                                .elementAt( objectStack.size() - 2 ) ).type == 52 ) ) {
                    ReportElement element = (ReportElement)objectStack.elementAt( objectStack.size() - 2 );
                    element.setSection( new ReportDatabase.UnknownField() );
                    if( element instanceof CrosstabHeaderElement ) {
                        currentArea = ( (CrosstabHeaderElement)element ).getTemplate();
                    } else {
                        currentArea = ( (CrosstabSectionElement)element ).getStyle2();
                    }
                    currentArea.setUpdateLevel( 2 );
                    currentItem.setFormat( currentArea );
                } else {
                    // Otherwise a new pair takes the next slot in groups. Example: a Report tag
                    // with count 4 has slots 0 to 3, and its detail area is later taken from slot
                    // 3.
                    currentArea = new AreaPairRenderer( currentState.report );
                    currentState.report.getGroups()[areaPairCount] = currentArea;
                    areaPairCount++;
                }
            }
            if( !empty ) {
                objectStack.push( currentArea );
            }
            currentArea.setAreaType( type );
        } else {
            // On closing, the pair is written back as its field's format, a non-hierarchical pair
            // loses its parent group, and currentArea becomes null at top level or the bottom
            // entry of objectStack otherwise.
            if( currentArea.getField() != null ) {
                currentArea.getField().setFormat( currentArea );
            }
            if( !currentArea.hierarchical ) {
                currentArea.parentGroup = null;
            }
            if( objectStack.size() == 1 ) {
                currentArea = null;
            } else {
                currentArea = (AreaPairRenderer)objectStack.elementAt( 0 );
            }
            objectStack.pop();
        }
    }

    /**
     * Applies Report tags.
     * 
     * @param props list of {@link Properties}.
     * @param closingTag the closing tag.
     * @throws InternalError if an internal error occurs
     * @throws ReportException2 if an error occurs
     */
    private void handleReportStart( Properties props, boolean closingTag ) throws InternalError, ReportException2 {
        if( !closingTag ) {
            // An opening Report tag while a state exists starts a subreport. If the current report
            // is the main one, its lists are flushed and its page, report and detail areas
            // assigned now, because currentState is about to be replaced.
            if( currentState != null ) {
                if( currentState.report.id == 0 ) {
                    currentState.flushLists();
                    reportModel.initializeFields();
                    currentState.report.pageHeaderArea = currentState.report.getGroups()[0].header;
                    currentState.report.pageFooterArea = currentState.report.getGroups()[0].footer;
                    currentState.report.reportHeaderArea = currentState.report.getGroups()[1].header;
                    currentState.report.reportFooterArea = currentState.report.getGroups()[1].footer;
                    currentState.report.detailArea = currentState.report.getGroups()[currentState.report.getGroups().length - 1].header;
                }
                // A Report tag is refused when the name stack has more than two entries and its
                // third is Report; valid becomes false, so the next tag aborts parsing with an
                // IOException.
                if( this.stack.size() > 2 && this.stack.elementAt( 2 ).equals( "Report" ) ) {
                    addWarning( "Subreports may not contain subreports too." );
                    valid = false;
                    return;
                }
                // A subreport gets a new state on a fresh instance created from the root report.
                currentState = new ParseState( rootState.report.newInstance() );
            } else {
                // the first ParseState is the root state.
                currentState = rootState;
            }
            reportModel = currentState.report.getReportOptions();

            // Missing version attributes default to the engine's own versions.
            majorVersion = getIntProp( props, "major_xml_version", ReportEngine.getMajorVersion() );
            minorVersion = getIntProp( props, "minor_xml_version", ReportEngine.getMinorVersion() );

            currentState.report.getDataContext().setXmlMajorVersion( majorVersion );
            currentState.report.getDataContext().setXmlMinorVersion( minorVersion );

            areaPairCount = 0;

            reportModel.linkedFieldList = new PointList();
            reportModel.groupFieldList = new NamedList();

            // The groups array is sized from count, and handleAreaElement fills it in document
            // order.
            AreaPairRenderer[] groups = new AreaPairRenderer[getIntProp( props, "count", 0 )];
            currentState.report.setGroups( groups );
            currentState.report.id = getIntProp( props, "id", 0 );

            currentState.report.getDataContext().setLayoutValid( true );
            currentState.report.getDataContext().setMajorVersion( getIntProp( props, "major_version", 0 ) );
            currentState.report.getDataContext().setMinorVersion( getIntProp( props, "minor_version", 0 ) );
            // The six change flags and the two query change slots start cleared for every report.
            currentState.report.getCache().setChangeMask( new boolean[6] );
            for( int i = 0; i < currentState.report.getCache().getChangeMask().length; i++ ) {
                currentState.report.getCache().getChangeMask()[i] = false;
            }
            currentState.report.getCache().setQueryChanges( new String[2] );
            currentState.report.getCache().getQueryChanges()[0] = null;
            currentState.report.getCache().getQueryChanges()[1] = null;
            currentState.report.getDocument().setFileKey( null );
            // Only the main report takes its base URL from sourceFile; a subreport takes its title
            // from the name attribute and is added to the root report's subReports list.
            if( currentState.report.id == 0 ) {
                if( sourceFile != null ) {
                    try {
                        currentState.report.baseUrl = sourceFile.toURI().toURL();
                    } catch( Exception ex ) {
                        recordError( ex );
                    }
                }
            } else {
                if( rootState.report.subReports == null ) {
                    rootState.report.subReports = new ArrayList<>();
                }
                currentState.report.getVariableStore().setReportTitle( props.getProperty( "name" ) );
                rootState.report.subReports.add( currentState.report );
            }
        } else {
            // Closing requires the groups array and a filled last slot, since the detail area is
            // taken from that slot.
            if( currentState.report.getGroups() == null ) {
                throw new IllegalStateException( "currentReport.renderer.areaPairs==null" );
            }
            if( currentState.report.getGroups()[currentState.report.getGroups().length - 1] == null ) {
                throw new IllegalStateException(
                        "currentReport.renderer.areaPairs[currentReport.renderer.areaPairs.length - 1]==null" );
            }
            // A subreport takes its report areas from slot 0 and then returns to rootState; the
            // main report takes page areas from slot 0 and report areas from slot 1. Both flush
            // their lists, initialize fields and finish their formulas.
            if( currentState.report.id != 0 ) {
                // close sub report
                currentState.report.reportHeaderArea = currentState.report.getGroups()[0].header;
                currentState.report.reportFooterArea = currentState.report.getGroups()[0].footer;
                currentState.report.detailArea = currentState.report
                        .getGroups()[currentState.report.getGroups().length - 1].header;
                currentState.flushLists();
                currentState.report.getReportOptions().initializeFields();
                ReportFormulaUtil.finishFormulas( currentState.report );
                currentState = rootState;
            } else {
                // close main report
                currentState.report.pageHeaderArea = currentState.report.getGroups()[0].header;
                currentState.report.pageFooterArea = currentState.report.getGroups()[0].footer;
                currentState.report.reportHeaderArea = currentState.report.getGroups()[1].header;
                currentState.report.reportFooterArea = currentState.report.getGroups()[1].footer;
                currentState.report.detailArea = currentState.report
                        .getGroups()[currentState.report.getGroups().length - 1].header;
                currentState.flushLists();
                currentState.report.getReportOptions().initializeFields();
                ReportFormulaUtil.finishFormulas( currentState.report );
                currentState = null;
                reportModel = null;
            }
        }
    }

    /**
     * Loads the query file of the current subreport while keeping the connection settings of its first data source.
     */
    private void restoreDataSource() {
        // Runs only when the root report has stored query files. Host, catalog, user, password and
        // schema of the current report's first connection are saved, its tables reloaded from the
        // file stored for its id, and the saved values written onto the reloaded first connection,
        // whose driver name then comes from the root report's first connection. Each step records
        // its own failure and the next still runs.
        if( getRootState().getReportInfo().queryFiles != null ) {
            String server = null;
            String database = null;
            String user = null;
            String password = null;
            String schema = null;
            DatabaseTables tables = currentState.report.getCache();
            try {
                Datasource cp = tables.getConnection( 0 );
                server = cp.getHost();
                database = cp.getCatalog();
                user = cp.getUsername();
                password = cp.getPassword();
                schema = cp.getSchema();
            } catch( Exception ex ) {
                recordError( ex );
            }

            URL url = getRootState().getReportInfo().queryFiles.get( new Integer( currentState.report.id ) );
            try {
                tables.loadFromUrl( url );
            } catch( Exception ex ) {
                recordError( ex );
            }

            Datasource connection = currentState.report.getCache().getConnection( 0 );
            try {
                connection.setHost( server );
                connection.putCatalog( database );
                connection.setUsername( user );
                connection.setPassword( password );
                connection.putSchema( schema );
            } catch( Exception ex ) {
                recordError( ex );
            }
            try {
                connection.setDriverName( rootState.report.getCache().getConnection( 0 ).getDataSourceName() );
            } catch( Exception ex ) {
                recordError( ex );
            }
        }
    }

    /**
     * Applies the x, y, width and height of an element.
     * 
     * @param elm the element.
     * @param props list of {@link Properties}.
     */
    private void applyPosition( ReportElement2 elm, Properties props ) {
        // Missing coordinates default to 0; section-like elements also read a right and bottom
        // edge from x2_position and y2_position.
        elm.x = getIntProp( props, "x_position", 0 );
        elm.y = getIntProp( props, "y_position", 0 );
        elm.width = getIntProp( props, "width", 0 );
        elm.height = getIntProp( props, "height", 0 );

        if( elm instanceof AbstractSection ) {
            ( (AbstractSection)elm ).setRightX( getIntProp( props, "x2_position", 0 ) );
            ( (AbstractSection)elm ).setBottomY( getIntProp( props, "y2_position", 0 ) );
        }
    }

    /**
     * Adds the current container to the current section.
     */
    private void addToParent() {
        // Uses addElementQuietly on currentSection, which must be set when an element tag opens
        // directly inside a section.
        currentSection.addElementQuietly( currentContainer );
    }

    /**
     * Gets the value of the property represented by the string <code>getString</code>.
     * 
     * @param props the list of {@link Properties}.
     * @param getString The name of the property.
     * @param def The default if the property was not found.
     * @return the value of the property.
     */
    static String getStringProp( Properties props, String getString, String def ) {
        // An attribute present with an empty value returns the empty string, not the default.
        String tempStr = props.getProperty( getString );
        if( tempStr == null ) {
            return def;
        } else {
            return tempStr;
        }
    }

    /**
     * Gets the value of the property represented by the string <code>getString</code>.
     * 
     * @param props the list of {@link Properties}.
     * @param getString The name of the property.
     * @param def The default if the property was not found.
     * @return the integer value of the property.
     */
    int getIntProp( Properties props, String getString, int def ) {
        // A value that is not an integer adds a warning naming the innermost open tag and returns
        // the default. Example: width="12px" warns and gives 0 when the default is 0.
        String tempStr = props.getProperty( getString );
        if( tempStr == null ) {
            return def;
        } else {
            try {
                return Integer.parseInt( tempStr );
            } catch( Exception ex ) {
                addWarning( "Value of property " + getString + " in " + stack.peek()
                        + " does not have the type integer" );
                return def;
            }
        }
    }

    /**
     * Applies a value tag to the current object depending on the current context.
     * 
     * @param props list of {@link Properties}.
     */
    private void applyValueTag( Properties props ) {
        // Resolves the name attribute to a property code and applies the value to the target
        // chosen by the top of contextStack, or -1 when it is empty. Most branches return; context
        // 23047 and unlisted contexts go on to currentItem's applyAttribute and the table column
        // codes at the end. Only ReportException2 is recorded here; other failures, such as a
        // number that does not parse, propagate out of parsing.
        try {
            String name = getStringProp( props, "name", "" );
            int id = ReportXmlWriter.CODE_TABLE.get( name );
            String value = getStringProp( props, "value", "" );
            // all elements are now accesible from this stack
            Object currentObject = objectStack.isEmpty() ? null : objectStack.peek();
            switch( contextStack.isEmpty() ? -1 : contextStack.peek() ) {
                case 124:
                    if( currentObject instanceof FormatProperties ) {
                        ( (FormatProperties)currentObject ).readDateTimeProperty( id, value );
                    }
                    return;
                case 125:
                    if( currentObject instanceof FormatProperties ) {
                        ( (FormatProperties)currentObject ).readDateProperty( id, value );
                    }
                    return;
                case 126:
                    if( currentObject instanceof FormatProperties ) {
                        ( (FormatProperties)currentObject ).readTimeProperty( id, value );
                    }
                    return;
                case 127:
                    if( currentObject instanceof ChartOptions ) {
                        // Property codes 205, 267 and 268 go to the chart group at areaIndex when
                        // it exists; all others go to the chart itself.
                        if( id == 205 ) {
                            if( ( (ChartOptions)currentObject ).getGroup( areaIndex ) != null ) {
                                ( (ChartOptions)currentObject ).getGroup( areaIndex ).loadProperty( id, value );
                            }
                            return;
                        }
                        if( id == 267 ) {
                            if( ( (ChartOptions)currentObject ).getGroup( areaIndex ) != null ) {
                                ( (ChartOptions)currentObject ).getGroup( areaIndex ).loadProperty( id, value );
                            }
                            return;
                        }
                        if( id == 268 ) {
                            if( ( (ChartOptions)currentObject ).getGroup( areaIndex ) != null ) {
                                ( (ChartOptions)currentObject ).getGroup( areaIndex ).loadProperty( id, value );
                            }
                            return;
                        }
                        ( (ChartOptions)currentObject ).applyProperty( id, value );
                    }
                    return;
                case 128:
                    ( (CrossTab)currentObject ).applyProperty( id, value );
                    return;
                case 129:
                    GridLineFormat.readIntValue( id, value, columnStyles );
                    return;
                case 130:
                    GridLineFormat.readBoolOrIntValue( id, value, columnList );
                    return;
                case 131:
                    if( joinsCleared ) {
                        return;
                    }
                    switch( id ) {
                        // Value id 172 completes a join of the older form: it sets the type and,
                        // when both name arrays exist, links them pairwise with link type 1, then
                        // drops the arrays and the join.
                        case 172: {
                            currentJoin.setJoinType( Integer.parseInt( value ) );
                            // create links only if we have both lists
                            if( toFieldNames != null && fromFieldNames != null ) {
                                for( int i = 0; i < toFieldNames.length; i++ ) {
                                    currentJoin.addLink( fromFieldNames[i], toFieldNames[i], 1 );
                                }
                                fromFieldNames = null;
                                toFieldNames = null;
                            }
                            currentJoin = null;
                            break;
                        }
                        case 211:
                            pendingJoinFrom = value;
                            break;
                        case 212:
                            pendingJoinTo = value;
                            break;
                        default:
                            break;
                    }
                    // now if we have values for from and to, we can create the join
                    if( pendingJoinFrom != null && pendingJoinTo != null ) {
                        currentJoin = new Join( currentState.report, 21, pendingJoinFrom, pendingJoinTo );
                        currentState.report.getCache().getJoins().add( currentJoin );
                        pendingJoinTo = null;
                        pendingJoinFrom = null;
                    }
                    return;
                case 132:
                    switch( id ) {
                        case 213:
                            // Names go to toFieldNames once it exists, else to fromFieldNames.
                            if( toFieldNames != null )
                                toFieldNames[joinFieldIndex] = value;
                            else
                                fromFieldNames[joinFieldIndex] = value;
                            joinFieldIndex++;
                            return;
                        default:
                            return;
                    }
                case 133:
                    ( (AreaPairRenderer)currentObject ).loadProperty( id, value );
                    return;
                case 134:
                    currentState.report.getDataContext().applyProperty( id, value, this );
                    return;
                case 135:
                    ( (ChartGroup)objectStack.peek() ).links[chartSeriesIndex].readAttribute( id, value, this );
                    return;
                case 136:
                    switch( id ) {
                        case 272:
                            if( this.currentContainer instanceof ChartOptions ) {
                                ( (ChartOptions)this.currentContainer ).getGroup( areaIndex ).valueRanges
                                        .setOthersGroupName( value );
                                return;
                            }
                            currentArea.valueRanges.setOthersGroupName( value );
                            return;
                        case 273:
                            if( this.currentContainer instanceof ChartOptions ) {
                                ( (ChartOptions)this.currentContainer ).getGroup( areaIndex ).valueRanges
                                        .setOthers( Integer.parseInt( value ) );
                                return;
                            }
                            currentArea.valueRanges.setOthers( Integer.parseInt( value ) );
                            return;
                        default:
                            return;
                    }
                case 137:
                    // Only the first value of each parameter entry is kept; later ones only
                    // advance the counter.
                    if( promptValueIndex == 0 ) {
                        currentQuery.getParamNames()[promptIndex] = value;
                    }
                    promptValueIndex++;
                    return;
                case 138:
                    // The literal text null leaves its slot empty but still uses it up. Example:
                    // values a, null, b fill slots 0 and 2.
                    if( !value.equals( "null" ) ) {
                        currentState.report.getCache().getQueryChanges()[dataSourceParamIndex] = value;
                    }
                    dataSourceParamIndex++;
                    return;
                case 139:
                    ( (GroupElement)currentObject ).applyProperty( id, value );
                    return;
                case 302:
                    switch( id ) {
                        case 372:
                            if( this.currentContainer instanceof ChartOptions ) {
                                ( (ChartOptions)this.currentContainer ).getGroup( areaIndex ).groupBySummary
                                        .setOtherName( value );
                                return;
                            }
                            currentArea.groupBySummary.setOtherName( value );
                            return;
                        case 373:
                            if( this.currentContainer instanceof ChartOptions ) {
                                ( (ChartOptions)this.currentContainer ).getGroup( areaIndex ).groupBySummary
                                        .setBySummaryOthers( Integer.parseInt( value ) );
                                return;
                            }
                            currentArea.groupBySummary.setBySummaryOthers( Integer.parseInt( value ) );
                            return;
                        case 374:
                            if( this.currentContainer instanceof ChartOptions ) {
                                ( (ChartOptions)this.currentContainer ).getGroup( areaIndex ).groupBySummary
                                        .setN( Integer.parseInt( value ) );
                                return;
                            }
                            currentArea.groupBySummary.setN( Integer.parseInt( value ) );
                            return;
                        case 375:
                            if( this.currentContainer instanceof ChartOptions ) {
                                ( (ChartOptions)this.currentContainer ).getGroup( areaIndex ).groupBySummary
                                        .setSortDirection( Integer.parseInt( value ) );
                                return;
                            }
                            currentArea.groupBySummary.setSortDirection( Integer.parseInt( value ) );
                            return;
                        case 376:
                            if( this.currentContainer instanceof ChartOptions ) {
                                ( (ChartOptions)this.currentContainer ).getGroup( areaIndex ).groupBySummary
                                        .setSummaryType( Integer.parseInt( value ) );
                                return;
                            }
                            currentArea.groupBySummary.setSummaryType( Integer.parseInt( value ) );
                            return;
                        case 100302: {
                            // The source index is clamped to 0 when it lies outside the chart's x
                            // sources. A new area pair for the chart's source at areaIndex becomes
                            // the format of that x source, which is then added to the group's
                            // summary fields.
                            int sourceIndex = Integer.parseInt( value );
                            GroupBySummary groupBySummary = ( (ChartOptions)this.currentContainer )
                                    .getGroup( areaIndex ).groupBySummary;
                            if( currentObject instanceof ChartOptions ) {
                                ChartOptions chart = (ChartOptions)currentObject;
                                if( sourceIndex < 0 || sourceIndex >= chart.getXSourceCount() ) {
                                    sourceIndex = 0;
                                }
                                SummaryField summaryField = chart.getXSource( sourceIndex );
                                AreaPairRenderer group = new AreaPairRenderer( currentState.report );
                                group.setField( chart.getSource( areaIndex ) );
                                if( summaryField != null ) {
                                    summaryField.setFormat( group );
                                    groupBySummary.addSummaryField( summaryField );
                                    return;
                                }
                            }
                            return;
                        }
                        default:
                            return;
                    }
                case 500:
                    ( (Area2)currentObject ).setProperty( id, value );
                    return;
                case 501:
                    ( (ReportContainer)currentObject ).setProperty( id, value );
                    return;
                case 502:
                    ( (ReportElement)currentObject ).setCommonProperty( id, value );
                    return;
                case 503:
                    ( (ReportElement)currentObject ).setBorderProperty( id, value );
                    return;
                case 504:
                    if( currentObject instanceof PictureElement ) {
                        ( (PictureElement)currentObject ).applyProperty( id, value );
                    }
                    return;
                case 505:
                    if( currentObject instanceof AbstractSection ) {
                        ( (AbstractSection)currentObject ).applyAttribute( id, value );
                    }
                    return;
                case 506:
                    ( (ReportElement)currentObject ).setLegacyProperty( id, value );
                    return;
                case 507:
                    ( (ReportElement)currentObject ).setUrlProperty( id, value );
                    return;
                case 508:
                    if( currentObject instanceof BaseFontElement ) {
                        ( (BaseFontElement)currentObject ).applyAttributeValue( id, value );
                    }
                    return;
                case 509:
                    ( (ChartGroup)currentObject ).setProperty( id, value );
                    return;
                case 510:
                    ( (ReportElement)currentObject ).applyExtraProperty( id, value );
                    return;
                case 511:
                    if( currentObject instanceof FormatProperties ) {
                        ( (FormatProperties)currentObject ).readBooleanProperty( id, value );
                    }
                    return;
                case 512:
                    if( currentObject instanceof FormatProperties ) {
                        ( (FormatProperties)currentObject ).readNumberProperty( id, value );
                    }
                    return;
                case 513:
                    ( (CrosstabSectionElement)currentObject ).setProperty( id, value );
                    return;
                case 514:
                    ( (CrosstabHeaderElement)currentObject ).applyAttribute( id, value );
                    return;
                case 515:
                    ( (JavaBeanElement)currentObject ).setProperty( name, value );
                    return;
                case 519:
                    if( currentObject instanceof TextOrientable ) {
                        TextPropertyUtil.applyTextProperty( (TextOrientable)currentObject, id, value );
                    }
                    return;
                case 520:
                    if( currentObject instanceof JavaBeanElement ) {
                        ( (JavaBeanElement)currentObject ).setScaleAttribute( id, value );
                    }
                    return;
                case 5000:
                    switch( id ) {
                        case 177:
                            ReportXmlUtil.applyDataSource( value, currentDataSource, rootState.report.baseUrl );
                            return;
                        default:
                            return;
                    }
                case 23047:
                    // Connection values are collected by key and the password is hex-decoded. This
                    // branch ends with break, so the value also reaches the generic handling
                    // below.
                    if( dataSourceProps == null ) {
                        dataSourceProps = new Properties();
                    }
                    switch( id ) {
                        case 195: {
                            dataSourceProps.put( "dll", value );
                            break;
                        }
                        case 196:
                            dataSourceProps.put( "catalog", value );
                            break;
                        case 197:
                            dataSourceProps.put( "host", value );
                            break;
                        case 198:
                            dataSourceProps.put( "user", value );
                            break;
                        case 199:
                            dataSourceProps.put( "password", ReportHelper.decodeHexString( value ) );
                            break;
                        case 200:
                            dataSourceProps.put( "schema", value );
                            break;
                        case 201:
                            dataSourceProps.put( "url", value );
                            break;
                        default:
                            break;
                    }
                    break;
                case 23048:
                    switch( id ) {
                        case 205:
                            subreportId = Integer.parseInt( value );
                            return;
                        case 230: {
                            // try to find the datasource in the report
                            DatabaseTables tables = currentState.report.getCache();
                            for( int i = 0; i < tables.getConnectionCount(); i++ ) {
                                Datasource connection = tables.getConnection( i );
                                if( connection.getDataSourceName().equals( value ) ) {
                                    currentDataSource = connection;
                                    return;
                                }
                            }
                            ReportHelper.warn( "could not find data source " + value + " for dynamic prompt!" );
                            currentDataSource = new Datasource( value, currentState.report.getDocument() );
                            return;
                        }
                        case 23049:
                            sqlText = value;
                            return;
                        case 23053:
                            sqlBindingValue = value;
                            return;
                        default:
                            return;
                    }
                default:
                    break;
            }
            if( currentItem != null ) {
                // Property 1822 on a chart sets its chart id; everything else goes to currentItem.
                if( id == 1822 && currentObject instanceof ChartOptions ) {
                    ( (ChartOptions)currentObject ).setChartId( Integer.parseInt( value ) );
                } else {
                    currentItem.applyAttribute( id, value, this );
                }
                // For a database field, the id just read is copied to the report's own database
                // field of the same name, if there is one.
                if( currentItem instanceof DbField ) {
                    DbField original = currentState.report.getReportOptions().findDatabaseField( currentItem.getName() );
                    if( original != null ) {
                        original.valueTypeBackup = currentItem.valueTypeBackup;
                    }
                }
            }
            switch( id ) {
                // Column definitions of the open code 163 list: 170 stores a name and advances the
                // index, 172 types the name stored last, and 194 looks up the table on the first
                // connection under pendingName. Example: name a, type 4, name b leaves type 4 at
                // index 0.
                case 170:
                    tableFieldNames[tableFieldIndex] = value;
                    tableFieldIndex++;
                    break;
                case 172:
                    tableFieldTypes[tableFieldIndex - 1] = Integer.parseInt( value );
                    break;
                case 194:
                    currentQuery = currentState.report.getCache().getConnection( 0 )
                            .getOrAddTable( pendingName, value );
                    break;
                default:
                    break;
            }
        } catch( ReportException2 e ) {
            recordError( e );
        }
    }

    /**
     * Applies a reference tag to the current object depending on the current context.
     * 
     * @param props list of {@link Properties}.
     */
    private final void applyReference( Properties props ) {
        // Resolves the referenced field and hands it to the setter chosen by the top of
        // contextStack. The refname attribute is tried first; when it is absent or finds nothing,
        // the type attribute selects a list and the id attribute the item. A database field with a
        // source field is replaced by that source.
        ReportField reference = null;
        String name = getStringProp( props, "name", "" );
        int id = ReportXmlWriter.CODE_TABLE.get( name );
        boolean referenceValid = true;
        String refName = getStringProp( props, "refname", null );

        try {
            reference = findReferencedItem( refName );
            if( reference == null ) {
                int cmdCode = ReportXmlWriter.CODE_TABLE.get( getStringProp( props, "type", null ) );
                reference = findItemById( getIntProp( props, "id", -1 ), cmdCode );
            }
            if( reference instanceof DbField ) {
                DbField field = (DbField)reference;
                if( field.sourceField != null ) {
                    reference = field.sourceField;
                }
            }
            switch( contextStack.isEmpty() ? -1 : contextStack.peek() ) {
                case 124: {
                    ReportElement aParent = (ReportElement)objectStack.peek();
                    // Property 1018 under a date, time or number context is not applied; it only
                    // adds a warning.
                    if( id == 1018 ) {
                        addWarning(
                                "The property formula \"use system default format\" is no longer in use. Use the time/date/number format formulas instead!" );
                        break;
                    }
                    if( aParent instanceof FormatProperties ) {
                        ( (FormatProperties)aParent ).setDateTimePropertyFormula( id, reference );
                    }
                    break;
                }
                case 125: {
                    ReportElement aParent = (ReportElement)objectStack.peek();
                    if( id == 1018 ) {
                        addWarning(
                                "The property formula \"use system default format\" is no longer in use. Use the time/date/number format formulas instead!" );
                        break;
                    }
                    if( aParent instanceof FormatProperties ) {
                        ( (FormatProperties)aParent ).setDatePropertyFormula( id, reference );
                    }
                    break;
                }
                case 126: {
                    ReportElement aParent = (ReportElement)objectStack.peek();
                    if( id == 1018 ) {
                        addWarning(
                                "The property formula \"use system default format\" is no longer in use. Use the time/date/number format formulas instead!" );
                        break;
                    }
                    if( aParent instanceof FormatProperties ) {
                        ( (FormatProperties)aParent ).setTimePropertyFormula( id, reference );
                    }
                    break;
                }
                case 127:
                case 5601:
                    switch( id ) {
                        case 214:
                            currentItem.setParent( reference );
                            break;
                        case 433:
                            ( (ChartOptions)currentContainer ).addSource( reference );
                            ( (ChartOptions)currentContainer ).setSourcesChanged( true );
                            break;
                        case 434:
                            ( (ChartOptions)currentContainer ).addSource( reference );
                            break;
                        default:
                            break;
                    }
                    break;
                case 133:
                    // The area pair decides validity itself; its last argument tells whether the
                    // element four below the top of objectStack has type 49.
                    referenceValid = currentArea.applyProperty( id, reference, currentItem, objectStack.size() >= 4
                            && ( (ReportElement)objectStack.elementAt( objectStack.size() - 4 ) ).type == 49 );
                    break;
                case 135:
                    switch( id ) {
                        case 214:
                            ( (ChartGroup)currentContainer ).links[chartSeriesIndex].parameterField = reference;
                            break;
                        default:
                            break;
                    }
                    break;
                case 302: {
                    // References go to the group-by summary of currentArea, or of the chart group
                    // at areaIndex inside a chart with groups left; only summary fields are added.
                    GroupBySummary groupBySummary = currentArea.groupBySummary;
                    if( currentContainer instanceof ChartOptions && areaIndex < areaCount ) {
                        groupBySummary = ( (ChartOptions)currentContainer ).getGroup( areaIndex ).getGroupBySummary();
                    }
                    if( reference instanceof SummaryField ) {
                        groupBySummary.addSummaryField( (SummaryField)reference );
                    }
                    break;
                }
                case 500:
                    currentSectionGroup.setFormulaProperty( id, (PropertyFormula)reference );
                    break;
                case 501:
                    currentSection.setFormulaProperty( id, (PropertyFormula)reference );
                    break;
                case 502: {
                    ReportElement aParent = (ReportElement)objectStack.peek();
                    PropertyFormula anReferenceFormula = (PropertyFormula)reference;
                    // The formula records which property it controls and attaches to the element
                    // on top of objectStack.
                    anReferenceFormula.propertyIndex = id;
                    anReferenceFormula.attachProperty( aParent );
                    break;
                }
                case 504:
                case 505:
                case 506:
                    break;
                case 507:
                    switch( id ) {
                        case 1097: // Style
                            currentContainer.setStyle( (PropertyFormula)reference );
                            break;
                        default:
                            break;
                    }
                    break;
                case 508:
                    if( currentContainer instanceof BaseFontElement ) {
                        ( (BaseFontElement)currentContainer ).setFormulaByCode( id, (PropertyFormula)reference );
                    }
                    break;
                case 509:
                    switch( id ) {
                        case 1084:
                            ( (ChartGroup)currentContainer ).setFirstLink( (PropertyFormula)reference );
                            break;
                        case 1200:
                            ( (ChartGroup)currentContainer ).setSecondLink( (PropertyFormula)reference );
                            break;
                        default:
                            break;
                    }
                    break;
                case 511: {
                    ReportElement aParent = (ReportElement)objectStack.peek();
                    if( aParent instanceof FormatProperties ) {
                        ( (FormatProperties)aParent ).setBooleanPropertyFormula( id, reference );
                    }
                    break;
                }
                case 512: {
                    ReportElement aParent = (ReportElement)objectStack.peek();
                    if( id == 1018 ) {
                        addWarning(
                                "The property formula \"use system default format\" is no longer in use. Use the time/date/number format formulas instead!" );
                        break;
                    }
                    if( aParent instanceof FormatProperties ) {
                        ( (FormatProperties)aParent ).setNumberPropertyFormula( id, reference );
                    }
                    break;
                }
                case 515:
                    ( (JavaBeanElement)currentContainer ).setFormula( name, (PropertyFormula)reference );
                    break;
                case 520: {
                    ReportElement parent = (ReportElement)objectStack.peek();
                    if( parent instanceof JavaBeanElement ) {
                        ( (JavaBeanElement)parent ).setFormulaAttribute( id, (PropertyFormula)reference );
                    }
                    break;
                }
                case 23048:
                    if( id == 23050 ) {
                        fieldLinkSource = (DbField)reference;
                        break;
                    }
                    if( id == 23051 ) {
                        fieldLinkTarget = (DbField)reference;
                        break;
                    }
                    if( id == 23052 ) {
                        cascadingPrompt = (PromptField)reference;
                    }
                    break;
                default:
                    switch( id ) {
                        // Code 180 turns the reference into a user formula for the reset field; a
                        // missing reference marks it invalid, which suppresses the generic warning
                        // below.
                        case 180:
                            if( reference != null ) {
                                ( (SummaryField)currentItem ).resetField = PropertyFormula
                                        .convertToUserFormula( reference );
                                break;
                            }
                            referenceValid = false;
                            break;
                        case 181:
                            if( reference == null ) {
                                referenceValid = false;
                                break;
                            }
                            // For code 181 a reference of type 12 only contributes its format; any
                            // other reference becomes the change field as a user formula.
                            if( reference.type == 12 ) {
                                currentItem.setFormat( reference.getFormat() );
                                break;
                            }
                            ( (SummaryField)currentItem ).changeField = PropertyFormula
                                    .convertToUserFormula( reference );
                            break;
                        case 189: {
                            ReportElement aParent = (ReportElement)objectStack.peek();
                            // Code 189 sets the section of the top element only when it has none;
                            // a type 36 element directly inside a type 50 layout keeps the section
                            // it got from sectionFields.
                            if( aParent.type == 36
                                    && ( (ReportElement2)objectStack.elementAt( objectStack.size() - 2 ) ).type == 50 ) {
                                return;
                            }
                            if( aParent.section == null ) {
                                aParent.section = reference;
                            }
                            break;
                        }
                        case 214:
                            currentItem.setParent( reference );
                            break;
                        case 517:
                            ( (SummaryField)currentItem ).secondField = reference;
                            break;
                        default:
                            break;
                    }
                    break;
            }
            // The generic warning is added only when no reference was found and no branch marked
            // it invalid; any exception, including a failed cast, is recorded instead of aborting
            // the parse.
            if( reference != null || !referenceValid ) {
                return;
            }
            addWarning( "Broken reference while loading report: " + name + "; " + props );
        } catch( Exception ex ) {
            recordError( ex );
        }
    }

    /**
     * Uses the ID number of the saved types to identify the field and to get the reference.
     * 
     * @param id the index of the saved item.
     * @param fieldType the type of the field
     * @return the saved field.
     */
    private ReportField findItemById( int id, int fieldType ) {
        // Matches the id that applyCommonAttributes stored in valueTypeBackup. Type 14 searches
        // the page setup fields directly, and unknown types give null.
        NamedList nt;
        switch( fieldType ) {
            case 10:
                nt = currentState.specialFieldList;
                break;
            case 11:
                nt = currentState.fieldList;
                break;
            case 12:
                nt = currentState.groupList;
                break;
            case 13:
                nt = currentState.formulaList;
                break;
            case 14: {
                for( int i = 0; i < currentState.report.getPageSetup().size(); i++ ) {
                    ReportField aobj = currentState.report.getPageSetup().get( i );
                    if( aobj.valueTypeBackup == id ) {
                        return aobj;
                    }
                }
                nt = null;
                break;
            }
            case 15:
                nt = currentState.groupLevelList;
                break;
            case 16:
                nt = currentState.promptList;
                break;
            case 17:
                nt = currentState.textList;
                break;
            default:
                return null;
        }

        if( nt == null ) {
            return null;
        }

        ReportField obj;
        for( int i = 0; i < nt.size(); i++ ) {
            obj = nt.get( i );
            if( obj.valueTypeBackup == id ) {
                return obj;
            }
        }

        // A special field that is not listed is created on the spot with the id as its operation.
        // Example: id 7 with no listed match gives a new SpecialField with operation 7.
        if( fieldType == 10 ) {
            SpecialField itemValue = new SpecialField( currentState.report );
            itemValue.setOperation( id );
            return itemValue;
        }
        return null;
    }

    /**
     * This routine finds a report field by the given name. The type of the field is taken from the prefix of the
     * name.
     * 
     * @param anReferenceName The name to find.
     * @return The found object or null if it could not be located.
     */
    ReportField findReferencedItem( String anReferenceName ) {
        // The first character of the name is a prefix that chooses the list and is removed before
        // a case-insensitive comparison, except for type 14, where the page setup is searched with
        // the full name. The first match wins.
        if( anReferenceName == null ) {
            return null;
        }
        int cmdCode = ReportEngine2.getFieldTypeByPrefix( anReferenceName );
        String refName = cmdCode == 14 ? anReferenceName : anReferenceName.substring( 1 );
        NamedList nt;
        switch( cmdCode ) {
            case 10:
                nt = currentState.specialFieldList;
                break;
            case 11:
                nt = currentState.fieldList;
                break;
            case 12:
                nt = currentState.groupList;
                break;
            case 13:
                nt = currentState.formulaList;
                break;
            case 14:
                return currentState.report.getPageSetup().getByName( anReferenceName );
            case 15:
                nt = currentState.groupLevelList;
                break;
            case 16:
                nt = currentState.promptList;
                break;
            case 17:
                nt = currentState.textList;
                break;
            default:
                return null;
        }

        if( nt == null ) {
            return null;
        }
        ReportField aobj;
        for( int i = 0; i < nt.size(); i++ ) {
            aobj = nt.get( i );
            if( refName.equalsIgnoreCase( aobj.name ) ) {
                return aobj;
            }
        }
        return null;
    }

    /**
     * Returns the tag without eventual namespace prefix.
     * 
     * @param tag the tag.
     * @return tag without namespace prefix.
     */
    private String stripNamespace( String tag ) {
        // Example: 'ns:Field' gives 'Field' and '/ns:Field' gives '/Field', so the slash of a
        // closing tag is kept.
        int index = tag.indexOf( ':' );
        if( index == -1 ) {
            return tag;
        } else if( tag.charAt( 0 ) == '/' ) { // if is closing tag
            return '/' + tag.substring( index + 1 );
        } else {
            return tag.substring( index + 1 );
        }
    }

    /**
     * Returns the smaller of both arguments, ignoring negative ones.
     * 
     * @param value1 the first number.
     * @param value2 the second number.
     * @return the smaller one of both arguments, or the first if the second is negative.
     */
    private int minPositive( int value1, int value2 ) {
        // Used to find the nearer of a space and a tab. Example: (-1, 5) gives 5, (3, 5) gives 3,
        // and (-1, -1) gives -1 when neither was found.
        if( value2 < 0 ) {
            return value1;
        }
        if( value1 < 0 ) {
            return value2;
        }
        if( value1 < value2 ) {
            return value1;
        }
        return value2;
    }

    /**
     * Reads all the attributes in a tag into the given Properties object.
     * 
     * @param inString the string with the attributes.
     * @param props the Properties object, in which the properties get saved.
     * @param emptyTag true if the tag ends with two characters like "/&gt;".
     */
    private void parseAttributes( String inString, Properties props, boolean emptyTag ) {
        // Splits at the first space or tab after the closing quote of the next value, so
        // whitespace inside quoted values survives. Example: ' id="3" name="a b"/>' with emptyTag
        // true yields id 3 and name 'a b'.
        int firstIndex, secondIndex, nextSpace;
        int leftBracket;
        nextSpace = 0;
        while( nextSpace != -1 ) {
            String attString = "";
            firstIndex = inString.indexOf( '"' );
            secondIndex = inString.indexOf( '"', firstIndex + 1 );
            nextSpace = minPositive( inString.indexOf( ' ', secondIndex + 1 ), inString.indexOf( '\t', secondIndex + 1 ) );
            if( nextSpace >= 0 ) {
                attString = inString.substring( 0, nextSpace ).trim();
            } else {
                attString = inString.trim();
            }

            inString = inString.substring( nextSpace + 1, inString.length() );
            String key = "";
            if( attString.length() != 0 ) {
                leftBracket = attString.indexOf( '=' );
                if( leftBracket != -1 ) {
                    key = attString.substring( 0, leftBracket ).trim();
                    String value = "";
                    // Only the last attribute still carries the tag end: one character is cut for
                    // a normal tag, two for '/>' or '?>'.
                    if( nextSpace != -1 ) {
                        value = attString.substring( leftBracket + 1 ).trim();
                    } else {
                        if( emptyTag == false ) {
                            value = attString.substring( leftBracket + 1, attString.length() - 1 ).trim();
                        } else {
                            value = attString.substring( leftBracket + 1, attString.length() - 2 ).trim();
                        }
                    }
                    // The surrounding quotes are removed and entities decoded; attributes whose
                    // key contains a colon are dropped.
                    value = value.substring( 1, value.length() - 1 );
                    value = unescapeXml( value );
                    if( key.indexOf( ":" ) == -1 ) { // omit namespaced attributes
                        props.put( key, value );
                    }
                }
            }
        }
    }

    /**
     * Replaces the escaped special characters of XML with the characters.
     * 
     * @param inString the string with the escaped characters.
     * @return a string with the unescaped characters.
     */
    static String unescapeXml( String inString ) {
        // Null or empty input gives the empty string. Each entity is replaced in place and
        // scanning continues after the replacement character, so a decoded '&' never starts
        // another entity. Example: '&amp;#60;' gives '&#60;'.
        if( inString == null || inString.length() < 1 ) {
            return "";
        }

        StringBuilder sb = new StringBuilder( inString );
        // Only positions with at least four characters after them are examined.
        for( int i = 0; i < sb.length() - 4; i++ ) {
            if( sb.charAt( i ) == '&' ) {

                if( sb.charAt( i + 4 ) == ';' ) {
                    if( sb.charAt( i + 1 ) == '#' ) {
                        if( sb.charAt( i + 2 ) == '6' ) {
                            if( sb.charAt( i + 3 ) == '2' ) {
                                //&#62;
                                sb.setCharAt( i, '>' );
                                sb.delete( i + 1, i + 5 );
                            } else if( sb.charAt( i + 3 ) == '0' ) {
                                //&#60;
                                sb.setCharAt( i, '<' );
                                sb.delete( i + 1, i + 5 );
                            }
                        } else if( sb.charAt( i + 2 ) == '3' ) {
                            if( sb.charAt( i + 3 ) == '4' ) {
                                //&#34;
                                sb.setCharAt( i, '"' );
                                sb.delete( i + 1, i + 5 );
                            } else if( sb.charAt( i + 3 ) == '8' ) {
                                //&#38;
                                sb.setCharAt( i, '&' );
                                sb.delete( i + 1, i + 5 );
                            } else if( sb.charAt( i + 3 ) == '9' ) {
                                //&#39;
                                sb.setCharAt( i, '\'' );
                                sb.delete( i + 1, i + 5 );
                            }
                        }
                    } else if( sb.charAt( i + 1 ) == 'a' ) {
                        if( sb.charAt( i + 2 ) == 'p' ) {
                            if( sb.charAt( i + 3 ) == 'o' ) {
                                if( sb.charAt( i + 4 ) == 's' ) {
                                    //&apos;
                                    sb.setCharAt( i, '\'' );
                                    sb.delete( i + 1, i + 6 );
                                }
                            }
                        } else if( sb.charAt( i + 2 ) == 'm' ) {
                            if( sb.charAt( i + 3 ) == 'p' ) {
                                //&amp;
                                sb.setCharAt( i, '&' );
                                sb.delete( i + 1, i + 5 );
                            }
                        }
                    } else if( sb.charAt( i + 1 ) == 'l' ) {
                        if( sb.charAt( i + 2 ) == 't' ) {
                            //&lt;
                            sb.setCharAt( i, '<' );
                            sb.delete( i + 1, i + 4 );
                        }
                    } else if( sb.charAt( i + 1 ) == 'g' ) {
                        if( sb.charAt( i + 2 ) == 't' ) {
                            //&gt;
                            sb.setCharAt( i, '>' );
                            sb.delete( i + 1, i + 4 );
                        }
                    } else if( sb.charAt( i + 1 ) == 'q' ) {
                        if( sb.charAt( i + 2 ) == 'u' ) {
                            if( sb.charAt( i + 3 ) == 'o' ) {
                                if( sb.charAt( i + 4 ) == 't' ) {
                                    //&quot;
                                    sb.setCharAt( i, '"' );
                                    sb.delete( i + 1, i + 6 );
                                }
                            }
                        }
                    }
                }
            }
        }
        return sb.toString();
    }

    /**
     * Wraps the text in a Parser_Misc_Warning exception and records it; parsing continues.
     */
    void addWarning( String errorString ) {
        Object[] args;
        args = new Object[] { errorString };
        recordError( ReportExceptions.create( ErrorCode.Parser_Misc_Warning, args ) );
    }

    void recordError( Exception ex ) {
        // All errors land in the root report's warning list, even while a subreport is read;
        // validateReport logs them and parseSection throws the first one.
        getRootState().getErrors().add( ex );
    }

    /**
     * Integer tokens that the date scanner puts into its queue between digit strings; monthIndex
     * compares month tokens by identity, so they must be these same instances.
     */
    static final Integer tokenDot = new Integer( 0 );

    static final Integer tokenColon = new Integer( 1 );

    static final Integer tokenGmt = new Integer( 3 );

    static final Integer monthJan = new Integer( 4 );

    static final Integer monthFeb = new Integer( 5 );

    static final Integer monthMar = new Integer( 6 );

    static final Integer monthApr = new Integer( 7 );

    static final Integer monthMay = new Integer( 8 );

    static final Integer monthJun = new Integer( 9 );

    static final Integer monthJul = new Integer( 10 );

    static final Integer monthAug = new Integer( 11 );

    static final Integer monthSep = new Integer( 12 );

    static final Integer monthOct = new Integer( 13 );

    static final Integer monthNov = new Integer( 14 );

    static final Integer monthDec = new Integer( 15 );

    static final Integer tokenSlash = new Integer( 16 );

    static final Integer tokenDash = new Integer( 17 );

    static final Integer tokenSpace = new Integer( 18 );

    static final String tokenToString( Integer token ) {
        // Renders a token for error messages; tokens not listed render as a space.
        switch( token ) {
            case 0:
                return ".";
            case 1:
                return ":";
            case 2:
                return ",";
            case 16:
                return "/";
            default:
                return " ";
        }
    }

    //*************************************************************************
    // S c a n n e r
    //*************************************************************************

    private String tokenizeDate( Vector queue, String subject ) throws ReportException2 {
        // Turns a date string into a queue of digit strings and Integer tokens and consumes the
        // whole input. Example: '26 Dec 1999 20:11:00 GMT' gives 26, Dec, 1999, 20, colon, 11,
        // colon, 00 and GMT; spaces produce no token.
        while( subject.length() > 0 ) {
            switch( subject.charAt( 0 ) ) {
                case ' ': //Space
                    subject = skipSpaces( queue, "", subject );
                    break;

                case '-': //Dash
                    subject = parseDash( queue, "", subject );
                    break;

                case '.': //Dot
                    subject = parseDot( queue, "", subject );
                    break;

                case '/': //Slash
                    subject = parseSlash( queue, "", subject );
                    break;

                case '0': //Digits
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    subject = parseDigits( queue, "", subject );
                    break;

                case ':':
                    subject = parseColon( queue, "", subject );
                    break;

                // Letters that can start a month name begin month scanning; a word of four letters
                // that is no month, such as Sunday, makes parseMonth throw.
                case 'A': // first letters of month names
                case 'D':
                case 'F':
                case 'J':
                case 'M':
                case 'N':
                case 'O':
                case 'S':
                    subject = parseMonth( queue, "", subject );
                    break;

                case 'G': //GMT
                    subject = parseGmt( queue, "", subject );
                    break;

                // Any other character is dropped and queued as a space token.
                default:
                    subject = skipUnknownChar( queue, "", subject );
                    break;
            }
        }

        return subject;
    }

    private String expectPrefix( String subject, String prefix ) throws ReportException2 {
        // Consumes prefix or throws a syntax warning naming the expected text.
        if( subject.startsWith( prefix ) ) {
            subject = subject.substring( prefix.length() );
        } else {
            Object[] args = { "Syntax error: while scanning " + subject + ". " + prefix + " expected." };
            throw ReportExceptions.create( ErrorCode.Parser_Misc_Warning, args );
        }

        return subject;

    }

    private String skipUnknownChar( Vector queue, String known, String subject ) {
        queue.addElement( tokenSpace );
        subject = subject.substring( 1 );
        return subject;
    }

    private String skipSpaces( Vector queue, String known, String subject ) {
        // Drops leading spaces recursively without queuing anything.
        if( isSpace( subject.charAt( 0 ) ) ) {
            subject = subject.substring( 1 );
            return skipSpaces( queue, known, subject );
        }

        return subject;
    }

    private String parseColon( Vector queue, String known, String subject ) throws ReportException2 {
        subject = expectPrefix( subject, ":" );
        queue.addElement( tokenColon );

        return subject;
    }

    private String parseDot( Vector queue, String known, String subject ) throws ReportException2 {
        subject = expectPrefix( subject, "." );
        queue.addElement( tokenDot );

        return subject;
    }

    private String parseSlash( Vector queue, String known, String subject ) throws ReportException2 {
        subject = expectPrefix( subject, "/" );
        queue.addElement( tokenSlash );

        return subject;
    }

    private String parseDash( Vector queue, String known, String subject ) throws ReportException2 {
        subject = expectPrefix( subject, "-" );
        queue.addElement( tokenDash );

        return subject;
    }

    private String parseDigits( Vector queue, String known, String subject ) throws ReportException2 {
        char ch;

        // Accumulates consecutive digits into known and queues them as one String; input that ends
        // in digits queues them as well.
        if( subject.length() == 0 ) {
            queue.add( known );
            return subject;
        }

        ch = subject.charAt( 0 );

        if( isDigit( ch ) ) {
            subject = subject.substring( 1 );
            return parseDigits( queue, known + ch, subject );
        }

        queue.add( known );
        return subject;
    }

    private String parseGmt( Vector queue, String known, String subject ) throws ReportException2 {
        // Moves characters into known until it equals GMT, then queues the GMT token.
        if( known.equals( "GMT" ) ) {
            queue.addElement( tokenGmt );
            return subject;
        }

        known += subject.charAt( 0 );
        subject = subject.substring( 1 );
        return parseGmt( queue, known, subject );
    }

    private String parseMonth( Vector queue, String known, String subject ) throws ReportException2 {
        // Adds one letter at a time until the text matches a three-letter month; more than three
        // letters without a match throws Parser_MonthExpected.
        if( known.length() > 3 ) {
            Object[] args = { known + subject };
            throw ReportExceptions.create( ErrorCode.Parser_MonthExpected, args );
        }

        Integer month = monthToken( known );

        if( month != null ) {
            queue.addElement( month );
            return subject;
        }

        known += subject.charAt( 0 );
        subject = subject.substring( 1 );

        return parseMonth( queue, known, subject );
    }

    private boolean isSpace( char ch ) {
        return ( ch == ' ' );
    }

    private boolean isDigit( char ch ) {
        return Character.isDigit( ch );
    }

    private Integer monthToken( String month ) {
        // Only case-sensitive three-letter abbreviations match; anything else gives null.
        if( month.equals( "Jan" ) ) {
            return monthJan;
        }
        if( month.equals( "Feb" ) ) {
            return monthFeb;
        }
        if( month.equals( "Mar" ) ) {
            return monthMar;
        }
        if( month.equals( "Apr" ) ) {
            return monthApr;
        }
        if( month.equals( "May" ) ) {
            return monthMay;
        }
        if( month.equals( "Jun" ) ) {
            return monthJun;
        }
        if( month.equals( "Jul" ) ) {
            return monthJul;
        }
        if( month.equals( "Aug" ) ) {
            return monthAug;
        }
        if( month.equals( "Sep" ) ) {
            return monthSep;
        }
        if( month.equals( "Oct" ) ) {
            return monthOct;
        }
        if( month.equals( "Nov" ) ) {
            return monthNov;
        }
        if( month.equals( "Dec" ) ) {
            return monthDec;
        }
        return null;
    }

    //*************************************************************************
    // P a r s e r
    //*************************************************************************

    // Date: {day} {month} {year} {hour}:{min}:{sec} {timezone}

    //example: 26 Dec 1999 20:11:00 GMT

    private Date buildUtcDate( Vector queue, String subject ) throws ReportException2 {
        // Expects day, month, year, hour:min:sec and GMT; the month is a name token or a number
        // from 1 to 12 turned into a 0-based index. Example: '26 12 1999 20:11:00 GMT' gives 26
        // December 1999 20:11:00 UTC. Tokens after GMT are ignored, and any failure becomes a
        // syntax warning naming the input.
        try {
            int day = parseNumber( queue );
            int month;

            if( queue.elementAt( 0 ) instanceof Integer ) {
                month = monthIndex( queue );
            } else if( queue.elementAt( 0 ) instanceof String ) {
                month = parseNumber( queue ) - 1;
            } else {
                Object[] args = {
                    "Syntax error: while parsing " + subject + "\nExpecting month between 1-12 or Jan-Dec." };
                throw ReportExceptions.create( ErrorCode.Parser_Misc_Warning, args );
            }

            int year = parseNumber( queue );
            int hour = parseNumber( queue );
            expectToken( queue, tokenColon );

            int min = parseNumber( queue );
            expectToken( queue, tokenColon );

            int sec = parseNumber( queue );
            expectToken( queue, tokenGmt );
            return new Date( Date.UTC( year - 1900, month, day, hour, min, sec ) );
        } catch( Exception ex ) {
            Object[] args;
            args = new Object[] { "Syntax error: while parsing " + subject + "\n" + ex.getMessage() };
            throw ReportExceptions.create( ErrorCode.Parser_Misc_Warning, args );
        }
    }

    private Date buildTimeDate( Vector queue, String subject ) throws ReportException2 {
        // Expects day/month/year hour.min and builds a local date with seconds 0. Example:
        // '26/12/1999 20.11'.
        try {
            int day = parseNumber( queue );
            expectToken( queue, tokenSlash );

            int month = parseNumber( queue );
            expectToken( queue, tokenSlash );

            int year = parseNumber( queue );

            int hour = parseNumber( queue );
            expectToken( queue, tokenDot );

            int min = parseNumber( queue );
            return new Date( year - 1900, month - 1, day, hour, min, 0 );
        } catch( Exception ex ) {
            Object[] args;
            args = new Object[] { "Syntax error: while parsing " + subject + "\n" + ex.getMessage() };
            throw ReportExceptions.create( ErrorCode.Parser_Misc_Warning, args );
        }
    }

    private Date buildDashDate( Vector queue, String subject ) throws ReportException2 {
        // Expects day-month-year hour:min and builds a local date with seconds 0. Example:
        // '26-12-1999 20:11'.
        try {
            int day = parseNumber( queue );
            expectToken( queue, tokenDash );

            int month = parseNumber( queue );
            expectToken( queue, tokenDash );

            int year = parseNumber( queue );

            int hour = parseNumber( queue );
            expectToken( queue, tokenColon );

            int min = parseNumber( queue );
            return new Date( year - 1900, month - 1, day, hour, min, 0 );
        } catch( Exception ex ) {
            Object[] args;
            args = new Object[] { "Syntax error: while parsing " + subject + "\n" + ex.getMessage() };
            throw ReportExceptions.create( ErrorCode.Parser_Misc_Warning, args );
        }
    }

    private Date buildDotDate( Vector queue, String subject ) throws ReportException2 {
        // Expects day.month.year hour:min and builds a local date with seconds 0. Example:
        // '26.12.1999 20:11'.
        try {
            int day = parseNumber( queue );
            expectToken( queue, tokenDot );

            int month = parseNumber( queue );
            expectToken( queue, tokenDot );

            int year = parseNumber( queue );

            int hour = parseNumber( queue );
            expectToken( queue, tokenColon );

            int min = parseNumber( queue );
            return new Date( year - 1900, month - 1, day, hour, min, 0 );
        } catch( Exception ex ) {
            Object[] args;
            args = new Object[] { "Syntax error: while parsing " + subject + "\n" + ex.getMessage() };
            throw ReportExceptions.create( ErrorCode.Parser_Misc_Warning, args );
        }
    }

    Date parseDate( String date ) {
        // Tries the UTC layout first, then SimpleDateFormat with its default pattern in lenient
        // mode, then Date.parse, then the slash, dot and dash layouts, each on a fresh token
        // queue. When all fail, a warning with the slash layout's message is added and null is
        // returned.
        try {
            Vector queue = new Vector();
            tokenizeDate( queue, date );
            return buildUtcDate( queue, date );
        } catch( Exception ex1 ) {
            SimpleDateFormat sdf = new SimpleDateFormat();
            sdf.setLenient( true );
            ParsePosition pp = new ParsePosition( 0 );
            // SimpleDateFormat.parse with a ParsePosition returns null instead of throwing when
            // the text does not fit, which moves on to the next attempt.
            Date d = sdf.parse( date, pp );
            if( d != null ) {
                return d;
            }
            try {
                // Date.parse throws IllegalArgumentException on text it cannot read; that failure
                // moves on to the token layouts.
                d = new Date( Date.parse( date ) );
                if( d == null ) {
                    Object[] args;
                    args = new Object[] { "Error: while reading " + date };
                    throw ReportExceptions.create( ErrorCode.Parser_Misc_Warning, args );
                }
                return d;
            } catch( Exception ex ) {
                // Fall through expected. Checking other formats now.
            }

            try {
                Vector queue = new Vector();
                tokenizeDate( queue, date );
                return buildTimeDate( queue, date );
            } catch( Exception ex2 ) {
                try {
                    Vector queue = new Vector();
                    tokenizeDate( queue, date );
                    return buildDotDate( queue, date );
                } catch( Exception ex ) {
                    try {
                        Vector queue = new Vector();
                        tokenizeDate( queue, date );
                        return buildDashDate( queue, date );
                    } catch( Exception ex3 ) {
                        // All methods failed
                        addWarning( "Error: while reading " + date + "\n" + ex2.getMessage() );
                        return null;
                    }
                }
            }
        }
    }

    private int monthIndex( Vector queue ) throws ReportException2 {
        // Removes the head token, which must be one of the month constants compared by identity,
        // and returns its 0-based month index.
        Object subject = queue.remove( 0 );
        if( subject instanceof Integer ) {
            if( (Integer)subject == monthJan ) {
                return 0;
            }
            if( (Integer)subject == monthFeb ) {
                return 1;
            }
            if( (Integer)subject == monthMar ) {
                return 2;
            }
            if( (Integer)subject == monthApr ) {
                return 3;
            }
            if( (Integer)subject == monthMay ) {
                return 4;
            }
            if( (Integer)subject == monthJun ) {
                return 5;
            }
            if( (Integer)subject == monthJul ) {
                return 6;
            }
            if( (Integer)subject == monthAug ) {
                return 7;
            }
            if( (Integer)subject == monthSep ) {
                return 8;
            }
            if( (Integer)subject == monthOct ) {
                return 9;
            }
            if( (Integer)subject == monthNov ) {
                return 10;
            }
            if( (Integer)subject == monthDec ) {
                return 11;
            }

            Object[] args = { "Syntax Error: Jan-Dec required: " + subject };
            throw ReportExceptions.create( ErrorCode.Parser_Misc_Warning, args );
        }

        Object[] args;
        args = new Object[] { "Syntax Error: Jan-Dec required: " + subject };
        throw ReportExceptions.create( ErrorCode.Parser_Misc_Warning, args );

    }

    int parseNumber( Vector queue ) throws ReportException2 {
        // Removes the head token, which must be a digit String; an empty queue fails inside
        // Vector.remove, and the calling layouts turn that into a syntax warning.
        Object subject = queue.remove( 0 );
        if( subject instanceof java.lang.String ) {
            return Integer.parseInt( (String)subject );
        }

        Object[] args;
        args = new Object[] { "A number is required here: " + subject };
        throw ReportExceptions.create( ErrorCode.Parser_Misc_Warning, args );
    }

    void expectToken( Vector queue, Integer token ) throws ReportException2 {
        // Removes the head token and compares it by value with the expected one.
        Object subject = queue.remove( 0 );
        if( subject instanceof Integer && ( (Integer)subject ).equals( token ) ) {
            return;
        }
        Object[] args;
        args = new Object[] { "Syntax error: \"" + tokenToString( token ) + "\" required" };
        throw ReportExceptions.create( ErrorCode.Parser_Misc_Warning, args );
    }

    /**
     * This helper class is used to keep the parsing environment enclosed by a single object. This allows for easy
     * switching during parsing of sub-reports.
     */
    class ParseState {

        /**
         * The currently modified data set. For sub-reports, this contains the sub-report only.
         */
        private ReportEngine2 report = null;

        /**
         * Contains all extracted formulas.
         */
        final NamedList formulaList;

        /**
         * Contains all extracted prompts.
         */
        final NamedList promptList;

        /**
         * Contains all grouping fields.
         */
        final NamedList groupList;

        /**
         * Contains the fields<br>
         */
        final NamedList fieldList;

        /**
         * Contains the sql fields<br>
         */
        final NamedList textList;

        /**
         * Contains the level group fields<br>
         */
        final NamedList groupLevelList;

        /**
         * Contains special fields.
         */
        final NamedList specialFieldList;

        /**
         * Creates and initializes all lists.
         * 
         * @param newReport the report using these lists.
         */
        ParseState( ReportEngine2 newReport ) {
            // Seeds the special field list with the report's areas after ensureFieldsInitialized
            // has prepared the document's fields, so findItemById can find special fields by id.
            report = newReport;
            formulaList = new NamedList();
            promptList = new NamedList();
            groupList = new NamedList();
            fieldList = new NamedList();
            textList = new NamedList();
            groupLevelList = new NamedList();
            specialFieldList = new NamedList();
            ReportFactory.ensureFieldsInitialized( newReport.getDocument() );
            specialFieldList.addAll( newReport.areas );
        }

        /**
         * Copies up-to-date array data into the lists.
         */
        void bindLists() {
            // Copies the report's current arrays into the lists; parseSection uses it so a
            // fragment can reference fields the report already has.
            formulaList.addAll( report.sections );
            promptList.addAll( report.getFormulaDefinitions() );
            groupList.addAll( report.textFields );
            fieldList.addAll( report.pictures );
            textList.addAll( report.charts );
            groupLevelList.addAll( report.crosstabs );
        }

        /**
         * Copies the content of the element lists into the report object.
         */
        void flushLists() {
            // Writes four lists back as arrays: group fields to textFields, summary fields to
            // pictures, SQL fields to charts and sort fields to crosstabs. The formula and prompt
            // arrays are written when their list tags close instead.
            report.textFields = new GroupNumberField[groupList.size()];
            groupList.toArray( report.textFields );
            report.pictures = new SummaryField[fieldList.size()];
            fieldList.toArray( report.pictures );
            report.charts = new SqlField[textList.size()];
            textList.toArray( report.charts );
            report.crosstabs = new SortField[groupLevelList.size()];
            groupLevelList.toArray( report.crosstabs );
        }

        /**
         * Returns the report.
         * 
         * @return Value of instance variable 'report'
         */
        ReportEngine2 getReport() {
            return report;
        }

        /**
         * Returns the report data.
         * 
         * @return the report data.
         */
        ReportEngine getReportInfo() {
            // Gives null when no report is set.
            ReportEngine reportInfo = null;
            if( report != null ) {
                reportInfo = report.getDocument();
            }
            return reportInfo;
        }

        /**
         * Returns the list to collect warnings.
         * 
         * @return the list to collect warnings.
         */
        ArrayList<Exception> getErrors() {
            // The document's warnings list, which parseInto and parseSection replace before
            // reading.
            return getReportInfo().warnings;
        }
    }

    /**
     * <code>parseReport</code> reads a report from a file or a reader. If properties are given, the report is passed
     * on to the report environment.
     * 
     * @param sourceFile the potential source if any.
     * @param reader Reader to use.
     * @param properties Properties properties
     * @param sourcePath relative URL, used for absolutizing relative SQL files that might be referenced
     * @return filled report.
     * @throws ReportException2 if the report can not be read
     */
    static ReportEngine parseReport( File sourceFile, BufferedReader reader, Properties properties, String sourcePath )
            throws ReportException2 {
        // Chooses the input: a file and a reader are read from the reader with the file as base, a
        // file alone is opened by parseFile, a reader alone is read without a file, and neither
        // gives an empty engine for sourcePath. IO failures become ReportIOException.
        ReportEngine ri = null;
        boolean isRptFile = false;
        if( sourceFile != null ) {
            if( reader != null ) {
                try {
                    ReportXmlReader rr = new ReportXmlReader();
                    ri = rr.readReport( sourceFile, reader, sourcePath );
                } catch( IOException ex ) {
                    throw new ReportIOException( ex.getMessage(), 0, ex );
                }
            } else {
                ReportXmlReader rr = new ReportXmlReader();
                ri = rr.parseFile( sourceFile, sourcePath );
            }
            isRptFile = true;
        } else if( reader != null ) {
            try {
                ReportXmlReader rr = new ReportXmlReader();
                ri = rr.readReport( null, reader, sourcePath );
            } catch( IOException ex ) {
                throw new ReportIOException( ex.getMessage(), 0, ex );
            }
        } else {
            ri = new ReportEngine( sourcePath );
        }

        // With properties, the report is handed to ReportEnvironment.runReport together with
        // whether it came from a file; without them, a report in state 0 only gets its reference
        // counters initialized.
        if( properties != null ) {
            ReportEnvironment.runReport( null, ri, properties, null, null, isRptFile );
        } else if( ri != null && ri.getState() == 0 ) {
            ri.initReferenceCounters();
        }

        return ri;
    }

}
