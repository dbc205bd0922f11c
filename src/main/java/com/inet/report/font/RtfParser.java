/*
 * Parses the RTF markup of a rich text field and writes the resulting styled text runs, list items
 * and embedded pictures to a LineBreaker. writeText stores the source text and the base font and
 * style. writeElement then scans the characters and hands groups and control words to
 * RtfGroupState objects kept on a stack. Plain text is buffered until a formatting change, a
 * paragraph end or the end of input forces a flush through makeRun and the LineBreaker. List
 * paragraphs are collected into an RtfList tree and written as a whole, and picture hex data is
 * gathered in a PictureState and rendered as a WMF image. After a LayoutOverflowException the read
 * position stays where it was, so a later writeElement call continues from that point.
 */
package com.inet.report.font;

import com.inet.lib.collections.CharBytesCache;
import com.inet.lib.collections.IntList;
import com.inet.lib.collections.ObjectList;
import com.inet.lib.layout2.SystemProps;
import com.inet.report.ReportEngine2;
import com.inet.report.ReportException2;
import com.inet.report.ReportHelper;
import com.inet.report.biff.OutputBuffer;
import com.inet.report.image.WmfRenderer;
import com.inet.report.rtf.CharsetMapper;

import java.awt.Font;
import java.awt.Image;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Stack;

/**
 *  Renders the RTF text of a rich text field.
 */
public class RtfParser extends ElementRenderer
{
    // CHECKSTYLE:OFF
    private static final boolean ENABLE_TRACE = true;
    // CHECKSTYLE:OFF
    /* Bullet name values */
    /**
     * Constant for Arabic number list
     */
    public static final int ARABIC = 0;
    /**
     * Constant for lower case Roman number list
     */
    public static final int LOWER_ROMAN = ARABIC + 1;
    /**
     * Constant for upper case Roman number list
     */
    public static final int UPPER_ROMAN = LOWER_ROMAN + 1;
    /**
     * Constant for lower case letter list
     */
    public static final int LOWER_LETTER = UPPER_ROMAN + 1;
    /**
     * Constant for upper case letter list
     */
    public static final int UPPER_LETTER = LOWER_LETTER + 1;
    /**
     * Value for a bullet that represents a circle
     */
    public static final int CIRCLE = 18;
    /**
     * Value for an unused bullet (rtf type 23)
     */
    public static final int NONE = 23;
    /**
     * Value for an unused bullet
     */
    public static final int UNSET = -1;
    /**
     * Value for a bullet that represents a square
     */
    public static final int SQUARE = -2;

    /**
     * Set when the layout overflows; while it is set, writeElement does not warn about unread
     * content at the end of the input.
     */
    private boolean errorOccurred;
    static final boolean DEBUG = false;
    private static final boolean ENABLE_CHECKS = true;
    static final boolean VERBOSE = false;
    static final boolean STRICT_MODE = true;
    // CHECKSTYLE:OFF
    private BlockState blockState = null;
    /**
     * Created by the first beginPicture call and reset for later pictures; startPictureData and
     * setPictureProperty expect it to exist already.
     */
    private PictureState pictureState = null;

    private static final boolean LOG_ERRORS = true;

    /**
     * Values of state: plain text, a two-digit hex escape that yields one text byte, or picture
     * hex data that is collected until finishPicture.
     */
    static final int STATE_TEXT = 0;

    static final int STATE_HEX = 2;

    static final int STATE_PICTURE_HEX = 3;

    int state;

    private RtfGroupState currentGroup; // current group fields

    /**
     * Holds the group that was current when each '{' was read; popGroup restores it, so
     * currentGroup and the stack top follow the brace nesting.
     */
    private Stack<RtfGroupState> groupStack = new Stack<RtfGroupState>();

    /**
     * Brace nesting depth; a return to 0 marks the end of the document and clears checkUnread, and
     * a negative value aborts parsing.
     */
    private int groupDepth = 0;

    /**
     * Keyed by "f" plus the font number, e.g. font 3 is stored under "f3"; read by handleByte and
     * updateFontName.
     */
    private Hashtable<String, FontEntry> fontTable = new Hashtable<>();

    private boolean inFontTable;

    /**
     * Filled by addParam; makeRun reads the text color from the entry at listIndex, and the color
     * stays 0 while the list is empty.
     */
    IntList paramList = new IntList();

    StringBuilder textBuffer = new StringBuilder();

    /**
     * Letters of the control word being read; cleared at the start of every readControlWord call.
     */
    StringBuilder keyword = new StringBuilder();

    private StringBuilder numberBuffer = new StringBuilder();

    /**
     * Bytes of a code page other than 1252, held until flushBytes decodes them together as one
     * sequence.
     */
    private IntList rawBytes = new IntList();

    /**
     * When false, the next getChar returns the previous character again instead of advancing;
     * readControlWord clears it to push back the delimiter that ended a control word.
     */
    private boolean reuseChar = true;

    private FontKey lastFontRun;

    /**
     * fontNumber through charStyle describe the formatting of the text already in textBuffer;
     * saveState copies them from the group and stateChanged compares against them.
     */
    private int fontNumber;

    private String fontName;

    private boolean bold;

    private boolean italic;

    private boolean underline;

    private boolean strike;

    private int fontSize;

    /**
     * Index of the current color entry in paramList
     */
    private int listIndex = -1;

    private int charStyle;

    /**
     * Code page for hex bytes: 1252 is mapped at once by mapCp1252, and flushBytes replaces 0 with
     * 1252.
     */
    int codePage;

    /**
     * Stays true until the outermost group closes; if it is still set when the input ends,
     * writeElement logs a warning.
     */
    private boolean checkUnread = true;

    /**
     * needsFlush can split text at a formatting change only while this is true; it is set through
     * setParagraphFlag and cleared after each split.
     */
    private boolean inParagraph = false;

    private int newLineCount = 0;

    private LineBreaker target;

    private ReportEngine2 fontResolver;

    boolean skipGroup = false;

    private String input;

    /**
     * Index of the last character read from input, -1 before the first read; it is kept across
     * writeElement calls so processing continues after an overflow.
     */
    private int idx = -1;

    static final int UNSET_VALUE = -1;

    static final int UNSET_ALT = -2;

    /**
     * currentList receives the next list item; rootList is the top of the same tree, written and
     * cleared by flushList.
     */
    private RtfList currentList;

    private RtfList rootList;

    RtfListInfo listItem;

    int fontId = -1;

    String currentFontName;

    /**
     * Size given to writeText; makeRun falls back to it when the current size is 0.
     */
    int baseFontSize;

    int extraValue;

    boolean initBold;

    boolean initItalic;

    boolean initUnderline;

    boolean initStrike;

    int initStyle;

    /**
     * True while the first byte of a double-byte character is awaited; pendingHexChar holds that
     * byte shifted into the upper eight bits until the second byte arrives.
     */
    private boolean highNibble = true;

    private char pendingHexChar = 0;

    /**
     * Nesting depth of the lists being written; emitList raises it on entry and lowers it on exit.
     */
    private int listDepth;

    /**
     * Every ListNumeration created by newNumeration, in creation order; the list itself is created
     * on first use.
     */
    private ObjectList numerations;

    ListNumeration currentNumeration;

    int currentListLevel;

    int currentListId;

    /**
     * Unicode values for the Cp1252 bytes 0x80 to 0x9F: 32 entries, indexed by the byte minus
     * 0x80, read by mapCp1252.
     */
    static int[] cp1252High;

    static
    {
        // The keyword table must be ready before dispatchControlWord looks up any keyword.
        RtfKeywords.init();
        cp1252High =
            new int[]
            {
                0x20AC, 0x81, 0x201A, 0x0192, 0x201E, 0x2026, 0x2020, 0x2021, 0x02C6, 0x2030, 0x0160, 0x2039, 0x0152,
                0x8D, 0x017D, 0x8F, 0x90, 0x2018, 0x2019, 0x201C, 0x201D, 0x2022, 0x2013, 0x2014, 0x02DC, 0x2122, 0x0161,
                0x203A, 0x0153, 0x9D, 0x017E, 0x0178
            };
    }

    /**
     * @see com.inet.report.font.ElementRenderer#writeText(java.lang.String, java.lang.String, int, int, int, int)
     */
    @Override
    public void writeText( String text, String font, int size, int style, int extra, int align )
    {
        // Only stores the input and the base formatting; parsing starts in writeElement. idx is
        // reset to -1 so reading begins at the first character.
        input = text;
        idx = -1;

        // Initialize state fields
        fontName = font;
        currentFontName = font;
        fontSize = size;
        baseFontSize = size;
        // Style bits: 1 bold, 2 italic, 4 underline, 8 strike; e.g. style 5 sets bold and
        // underline.
        bold = ( style & 1 ) > 0;
        initBold = bold;
        italic = ( style & 2 ) > 0;
        initItalic = italic;
        underline = ( style & 4 ) > 0;
        initUnderline = underline;
        strike = ( style & 8 ) > 0;
        initStrike = strike;
        charStyle = align;
        initStyle = align;
        // An extra of -1 is stored as 0.
        extraValue = extra != -1 ? extra : 0;
        this.listIndex = 0;
    }

    /**
     * Returns the next input character, or the char value of -1 (0xFFFF) at the end of input. If
     * reuseChar is false it returns the passed character again and resets the flag, which is how a
     * pushed-back delimiter is read a second time.
     */
    private char getChar( char last )
    {
        // The end check applies only when advancing, so a pushed-back character is still returned
        // at the end of the input.
        if( reuseChar && idx >= input.length() - 1 )
        {
            return (char) -1;
        }
        if( reuseChar )
        {
            last = input.charAt( ++idx );
        }
        else
        {
            reuseChar = true;
        }
        return last;
    }

    /**
     * @see com.inet.report.font.ElementRenderer#writeElement(com.inet.report.font.LineBreaker,
     *      com.inet.report.ReportEngine2)
     */
    @Override
    public void writeElement( LineBreaker element, ReportEngine2 fontResolver )
        throws LayoutOverflowException
    {
        // True when this call continues after an earlier one (idx has already moved), so a failure
        // is reported as an RTF error instead of the message about the missing '{'.
        boolean acceptShowField = idx != -1;

        this.target = element;
        this.fontResolver = fontResolver;

        // temp and counter build one byte from two hex digits; counter holds the number of digits
        // still needed.
        int temp = 0;
        int counter = 2;
        char last = 0;

        try
        {
            // Runs until the input is used up and no pushed-back character is pending.
            while( idx < input.length() - 1 || !reuseChar )
            {
                last = getChar( last );
                switch( last )
                {
                    case '\n':
                    case '\r':
                        break;
                    // A backslash starts a control word or a symbol; the returned delimiter is
                    // kept in last so getChar can return it again if it was pushed back.
                    case '\\':
                        last = readControlWord();
                        break;
                    case '{':
                        enterGroup();
                        // A '{' as the very first character marks the input as RTF, which selects
                        // the error text shown on a later failure.
                        if( idx == 0 )
                        {
                            acceptShowField = true;
                        }
                        break;
                    case '}':
                        endGroup();
                        break;
                    // In groups of type 4, 5 and 6 a semicolon ends the current entry text.
                    case ';':
                        if( currentGroup.groupType == 6
                            || currentGroup.groupType == 4
                            || currentGroup.groupType == 5 )
                        {
                            currentGroup.endText();
                            break;
                        }
                        // in other groups the semicolon is ordinary text
                    default:
                        // Characters inside a skipped group are dropped.
                        if( skipGroup )
                        {
                            break;
                        }
                        switch( state )
                        {
                            case STATE_TEXT:
                                this.appendChar( last );
                                break;

                            case STATE_HEX:
                            case STATE_PICTURE_HEX:
                                // Example: for "\'e9", 'e' gives temp 14 and '9' gives 14 * 16 + 9
                                // = 233; counter then reaches 0 and 233 is passed on.
                                temp = temp << 4;
                                if( Character.isDigit( last ) )
                                {
                                    temp += ( last - '0' );
                                }
                                else if( Character.isLowerCase( last ) )
                                {
                                    if( ( last < 'a' ) || ( last > 'f' ) )
                                    {
                                        throw new RuntimeException( "invalid hex: " + last );
                                    }
                                    temp += ( last - 'a' + 10 );
                                }
                                else
                                {
                                    if( ( last < 'A' ) || ( last > 'F' ) )
                                    {
                                        throw new RuntimeException( "invalid hex: " + last );
                                    }
                                    temp += ( last - 'A' + 10 );
                                }

                                counter--;
                                if( counter == 0 )
                                {
                                    // Picture bytes are collected and the state stays picture hex
                                    // until finishPicture; a text escape covers exactly one byte
                                    // and then returns to text state.
                                    if( state == STATE_PICTURE_HEX )
                                    {
                                        pictureState.pictureData.write( temp );
                                    }
                                    else
                                    {
                                        handleByte( temp );
                                        state = STATE_TEXT;
                                    }
                                    counter = 2;
                                    temp = 0;
                                }
                                break;

                            default:
                                // Any other state value throws, which leads to the error output
                                // below.
                                throw new Exception( "Binary state processing is not implemented" );
                        }
                }
            }

            // Warns when the outermost group never closed, unless an overflow already interrupted
            // parsing.
            if( checkUnread && !errorOccurred )
            {
                ReportHelper.warn( "An unread content may be left" );
            }
            finishParse();
        }
        catch( LayoutOverflowException s2e )
        {
            // Buffered text is dropped and the overflow is rethrown; idx is kept, so the caller
            // can call writeElement again to continue.
            errorOccurred = true;
            textBuffer.setLength( 0 );
            throw s2e;
        }
        catch( Throwable t )
        {
            // Any other failure writes a plain Arial message in place of the rich text.
            FontHolder2 holder = new FontHolder2( new Font( "Arial", Font.PLAIN, 12 ), "Arial", 240 );
            FontKey key = new FontKey( holder, 0xFF, 0 );
            target.setStyle( key );
            if( !acceptShowField )
            {
                target.write( "Invalid RTF text:\nThe text doesn't\nbegin with '{'." );
            }
            else
            {
                ReportHelper.printStackTrace( t );
                if( t instanceof NullPointerException )
                {
                    target.write( "Error by processing RTF text: " + t );
                }
                else
                {
                    target.write( "Invalid RTF text:\n" + t.getMessage() );
                }
            }
        }
    }

    /**
     * Opens a group for '{': it finds the parent by depth, pushes the current group and makes a
     * new RtfGroupState current.
     */
    private void enterGroup()
    {
        groupDepth++;

        RtfGroupState parent = null;
        if( currentGroup != null )
        {
            // Normally the current group has depth groupDepth - 1 and becomes the parent; the
            // other branches walk up the parent chain until they reach a group with a smaller
            // depth.
            if( currentGroup.depth == groupDepth )
            {
                // current group is sibling
                parent = currentGroup.parent;
            }
            else if( currentGroup.depth < groupDepth )
            {
                parent = currentGroup;
            }
            else
            {
                parent = currentGroup.parent;
                while( parent != null && parent.depth >= groupDepth )
                {
                    parent = parent.parent;
                }
            }
        }

        RtfGroupState group = new RtfGroupState( this, parent, groupDepth );
        groupStack.push( currentGroup );
        currentGroup = group;
        // Children of a group of type 0 also get type 0 and are skipped, so skipping covers the
        // whole nested subtree.
        if( parent != null && parent.groupType == 0 )
        {
            currentGroup.setGroupType( 0 );
            skipGroup = true;
        }
    }

    /**
     * Passes the control word to the current group
     */
    private boolean applyControl( int value, int parm, boolean hasParm )
    {
        return currentGroup.applyControlWord( value, parm, hasParm );
    }

    private void endGroup()
    {
        // finish runs while the closing group is still current; skipGroup is then cleared and set
        // again in popGroup from the restored group.
        currentGroup.finish();
        skipGroup = false;
        popGroup();
    }

    private void popGroup()
    {
        groupDepth--;
        if( groupDepth < 0 )
        {
            throw new RuntimeException( "negative group count found= " + groupDepth );
        }
        // At depth 0 the outermost group has closed; the stack is not popped, so currentGroup
        // stays the last group.
        if( groupDepth == 0 )
        {
            checkUnread = false; // end of document
        }
        else
        {
            currentGroup = groupStack.pop();
            // Restores the parse state recorded by the enclosing group, e.g. picture hex mode.
            state = currentGroup.pictureState;
            if( currentGroup.groupType == 0 )
            {
                skipGroup = true;
            }
        }
    }

    /**
     * Reads the control word after a backslash: letters, an optional '-', digits, then the
     * delimiter. Example: "\fs24 " gives keyword "fs" and value 24 with a parameter, and the space
     * is consumed.
     */
    private char readControlWord()
        throws LayoutOverflowException, ReportException2
    {
        char last = 0;

        int value = 0;
        // CHECKSTYLE:OFF
        boolean parmPresent = false; // true if parm exists
        boolean neg = false;

        keyword.setLength( 0 );
        numberBuffer.setLength( 0 );

        last = getChar( last );

        // In a skipped group nothing is parsed; the letters that follow are read as characters and
        // dropped by the main loop.
        if( skipGroup )
        {
            return last;
        }

        // A non-letter is first tried as a symbol; '*' and unknown symbols return false and become
        // a one-character keyword.
        if( !Character.isLetter( last ) )
        {
            // is not keyword but maybe symbol
            if( handleSymbol( last ) )
            {
                return last;
            }
        }
        // Read keyword.
        keyword.append( last );
        last = getChar( last );
        while( Character.isLetter( last ) )
        {
            keyword.append( last );
            last = getChar( last );
        }
        // In group type 6 a space right after the letters is skipped, so the character after it is
        // treated as the parameter or the delimiter.
        if( last == ' ' && currentGroup.groupType == 6 )
        {
            last = getChar( last ); // ignore next space in this group type
        }

        // SHOULD_NOT_HAPPEN
        if( last == -1 )
        {
            throw new RuntimeException( "unexpected end of file" );
        }
        if( last == '-' )
        {
            neg = true;
            last = getChar( last );

            // SHOULD_NOT_HAPPEN
            if( last == -1 )
            {
                throw new RuntimeException( "unexpected end of file" );
            }
        }
        if( Character.isDigit( last ) )
        {
            parmPresent = true;
            while( Character.isDigit( last ) )
            {
                numberBuffer.append( last );
                last = getChar( last );
            }
            // A number too large for an int is logged, and the value stays 0.
            try
            {
                value = Integer.parseInt( numberBuffer.toString() );
            }
            catch( Throwable e )
            {
                ReportHelper.printStackTrace( e );
                numberBuffer.setLength( 0 );
            }
            if( neg )
            {
                value = -value;
            }
        }
        else
        // SHOULD_NOT_HAPPEN
        if( neg )
        {
            throw new RuntimeException( "negative Number not defined" );
        }

        // The control word is applied before its delimiter is handled, so a ';' ends the entry
        // text with the new settings in effect.
        dispatchControlWord( value, parmPresent ); // apply control word
        // The delimiter decides what follows: ';' ends the entry text, whitespace is consumed (and
        // in group type 60 starts picture data), and anything else is pushed back for the main
        // loop.
        if( last == ';' )
        {
            currentGroup.endText();
        }
        else if( Character.isWhitespace( last ) )
        {
            // ignore
            if( currentGroup.groupType == 60 )
            {
                startPictureData();
            }
        }
        else if( last != (char) -1 )
        {
            reuseChar = false; // Not a digit terminated space.
        }
        return last;
    }

    /**
     * Turns one decoded hex byte into text according to the font table mode and the code page.
     */
    void handleByte( int b )
        throws LayoutOverflowException, ReportException2
    {
        int charSet = codePage;
        // Inside the font table, fonts with charset 0x80, 0x86 or 0x88 take two bytes per
        // character; the font number comes from the group, or from its fontIndex when the number
        // is -1.
        if( inFontTable )
        {
            int f = currentGroup.fontNumber;
            if( f == -1 )
            {
                f = currentGroup.fontIndex;
            }
            FontEntry fe = fontTable.get( "f" + f );
            if( fe != null )
            {
                int fontCharset = fe.getCharset();
                if( fontCharset == 0x88 || fontCharset == 0x86 || fontCharset == 0x80 )
                {
                    // handle double byte characters
                    if( highNibble )
                    {
                        // The first byte becomes the high byte and the second the low byte, e.g.
                        // 0x81 then 0x40 give 0x8140; the pair then goes through the charset's
                        // CharsetMapper.
                        pendingHexChar = (char) (0xff00 & ( b << 8 ));
                        highNibble = false;
                    }
                    else
                    {
                        pendingHexChar = (char) ( pendingHexChar | ( b & 0xff ) );
                        highNibble = true;
                        CharsetMapper mapper = CharsetMapper.forCharset( fontCharset );
                        if( mapper != null )
                        {
                            pendingHexChar = mapper.mapChar( pendingHexChar );
                            appendChar( pendingHexChar );
                            pendingHexChar = 0;
                        }
                    }
                    return;
                }
            }
        }

        // Cp1252 bytes become characters at once; other code pages, including 0, collect raw bytes
        // for flushBytes.
        switch( charSet )
        {
            case 1252:
                appendChar( mapCp1252( (char) b ) );
                break;
            default:
                appendRawByte( b );
        }
    }

    /**
     * Adds one character to textBuffer, first writing the text so far when the formatting has
     * changed.
     */
    void appendChar( char c )
        throws LayoutOverflowException, ReportException2
    {
        // Flush octets as a string if present.
        flushBytes();

        // Raw bytes were just decoded, so they come before this character. On a formatting change
        // the old text is written with the old formatting, then saveState adopts the group's
        // formatting for the new text.
        if( needsFlush() )
        {
            if( textBuffer.length() > 0 )
            {
                inParagraph = false;
                flushText();
                textBuffer.setLength( 0 );
            }
            saveState();
            inParagraph = false;
        }

        // While the group's unicodeCharCount is positive, each character is consumed and dropped
        // instead of stored.
        if( currentGroup.unicodeCharCount > 0 )
        {
            currentGroup.unicodeCharCount--;
        }
        else
        {
            textBuffer.append( c );
        }
        // The first non-whitespace character marks an untyped group as a text group (-1).
        if( !currentGroup.isTypeSet() && !Character.isWhitespace( c ) )
        {
            currentGroup.setGroupType( -1 );
        }
    }

    /**
     * Convert array of octets in rawBytes array to a string.
     */
    void flushBytes()
    {
        if( rawBytes.size() > 0 )
        {
            int i;
            byte buf[] = new byte[rawBytes.size()];
            for( i = 0; i < rawBytes.size(); i++ )
            {
                // Each int is narrowed to a byte, so only the low 8 bits are kept.
                buf[i] = (byte) rawBytes.elementAt( i );
            }

            // Code page 0 is stored as 1252 from this point on.
            if( codePage == 0 )
            {
                codePage = 1252;
            }
            String addition = null;
            // Decoding tries the charset name "Cp" plus the code page (e.g. Cp1251), then the name
            // CharBytesCache gives for the file.encoding property, then the platform default.
            try
            {
                addition = new String( buf, "Cp" + codePage );
            }
            catch( UnsupportedEncodingException e1 )
            {
                ReportHelper.printStackTrace( e1 );
                // fall back to the default encoding
                try
                {
                    String encodingName = SystemProps.getSystemProperty( "file.encoding" );
                    CharBytesCache cache = new CharBytesCache( encodingName );
                    String charEncoding = cache.toString();
                    addition = new String( buf, charEncoding );
                }
                catch( UnsupportedEncodingException e2 )
                {
                    ReportHelper.printStackTrace( e2 );
                    // Use default.
                    addition = new String( buf );
                }
            }
            for( i = 0; i < addition.length(); i++ )
            {
                textBuffer.append( addition.charAt( i ) );
            }
            rawBytes.clear();
        }
    }

    /**
     * Byte counterpart of appendChar: the byte waits in rawBytes until flushBytes decodes it with
     * codePage.
     */
    void appendRawByte( int b )
        throws LayoutOverflowException, ReportException2
    {
        if( needsFlush() )
        {
            // Pending bytes are decoded first, so they are written with the formatting that was in
            // effect when they were read.
            flushBytes();
            if( textBuffer.length() > 0 )
            {
                inParagraph = false;
                flushText();
                textBuffer.setLength( 0 );
            }
            saveState();
            inParagraph = false;
        }
        if( currentGroup.unicodeCharCount > 0 )
        {
            currentGroup.unicodeCharCount--;
        }
        else
        {
            rawBytes.addElement( b );
        }
        if( !currentGroup.isTypeSet() && !Character.isWhitespace( (char) b ) )
        {
            currentGroup.setGroupType( -1 );
        }
    }

    private boolean needsFlush()
    {
        // A split is needed only inside a paragraph, in a group of type 1 or -1, when stateChanged
        // reports that the group's formatting differs from the saved one.
        return( inParagraph && ( currentGroup.groupType == 1
            || currentGroup.groupType == -1 ) && stateChanged() );
    }

    private void flushText()
        throws LayoutOverflowException, ReportException2
    {
        // Writes textBuffer as one run with the saved formatting and the current group's
        // alignment.
        if( currentGroup != null )
        {
            target.setAlignment( currentGroup.getAlignment() );
        }
        flushBytes();
        String buffer = textBuffer.toString();
        FontKey key = makeRun( fontResolver, buffer, null );
        target.setStyle( key );
        try
        {
            target.write( buffer );
        }
        catch( Throwable e )
        {
            // On overflow inParagraph is set and the exception is rethrown; other errors are
            // logged and the text is dropped.
            if( e instanceof LayoutOverflowException )
            {
                setParagraphFlag( true );
                throw (LayoutOverflowException) e;
            }
            ReportHelper.printStackTrace( e );
        }
        finally
        {
            // The buffer is cleared in every case, including overflow.
            textBuffer.setLength( 0 );
        }
    }

    void setParagraphFlag( boolean flag )
    {
        inParagraph = flag;
    }

    private void finishParse()
        throws LayoutOverflowException
    {
        // Called once after the input loop: writes the remaining text and any pending list; an
        // overflow clears the buffer and is rethrown, and other errors are only logged.
        try
        {
            if( textBuffer.length() > 0 )
            {
                flushText();
            }
            flushList();
        }
        catch( Throwable e )
        {

            if( e instanceof LayoutOverflowException )
            {
                textBuffer.setLength( 0 );
                throw (LayoutOverflowException) e;
            }
            ReportHelper.printStackTrace( e );
        }
    }

    void flushParagraph()
        throws LayoutOverflowException
    {
        // Ends a paragraph. In a list group the buffered text becomes the text of listItem, and
        // the item goes into the list tree without being written yet; otherwise the text and any
        // pending list tree are written. A line end with the saved alignment follows in both
        // cases.
        try
        {
            if( currentGroup.listPresent )
            {
                saveItemText();
                textBuffer.setLength( 0 );
                addListItem();
            }
            else
            {
                if( textBuffer.length() > 0 || rawBytes.size() > 0 )
                {
                    flushText();
                }
                if( rootList != null )
                {
                    flushList();
                }
            }
            target.setAlignment( charStyle );
            target.endLine( true );
        }
        catch( Throwable e )
        {
            if( e instanceof LayoutOverflowException )
            {
                textBuffer.setLength( 0 );
                throw (LayoutOverflowException) e;
            }
            ReportHelper.printStackTrace( e );
        }
    }

    void flushParagraphOnce()
        throws LayoutOverflowException
    {
        // Runs the same steps as flushParagraph.
        try
        {
            if( currentGroup.listPresent )
            {
                saveItemText();
                textBuffer.setLength( 0 );
                addListItem();
            }
            else
            {
                if( textBuffer.length() > 0 || rawBytes.size() > 0 )
                {
                    flushText();
                }
                if( rootList != null )
                {
                    flushList();
                }
            }
            target.setAlignment( charStyle );
            target.endLine( true );
        }
        catch( Throwable e )
        {
            if( e instanceof LayoutOverflowException )
            {
                textBuffer.setLength( 0 );
                throw (LayoutOverflowException) e;
            }
            ReportHelper.printStackTrace( e );
        }
    }

    private boolean handleSymbol( char last )
        throws LayoutOverflowException, ReportException2
    {
        // Handles the character after a backslash when it is not a letter. Returns true when the
        // character is consumed: '\\', '{' and '}' are added as text, '\'' switches to hex state,
        // and '~', ':', '-', '_' and '|' are dropped.
        switch( last )
        {
            case '~': // non breakable space
            case ':':
                return true;

            case '-': // optional hyphen
                return true;

            case '_':
                return true;

            case '|': // formula character
                return true;

            case '\\':
            case '{':
            case '}':
                appendChar( last );
                break;

            case '*': // Group destination
                return false;

            case '\'': // hexadecimal value is next
                state = STATE_HEX;
                break;

            default:
                return false;
        }
        return true;
    }

    private void dispatchControlWord( int value, boolean isParam )
        throws LayoutOverflowException, ReportException2
    {
        // Looks up the keyword index and offers it to the group as a numeric control; if the group
        // is already typed or rejects the control, the keyword text goes to applyKeyword.
        String w = keyword.toString();

        int index = RtfKeywords.getKeywordIndex( w );

        // Index 22 is treated as 0 once a numeration is current or any numeration has been
        // recorded.
        if( index == 22 && ( currentNumeration != null || ( numerations != null )
            && ( numerations.size() != 0 ) ) )
        {
            index = 0;
        }

        if( index >= -1 && !currentGroup.isTypeSet() )
        {
            // Index 10 marks the group as list-suppressed and restores the group's parse state; in
            // such a group an index of -1 is applied as control 0 with no parameter.
            if( index == 10 )
            {
                currentGroup.listSuppressed = true;
                state = currentGroup.pictureState;
                return;
            }
            else if( currentGroup.listSuppressed && index == -1 )
            {
                currentGroup.applyControlWord( 0, 0, false );
                return;
            }

            if( applyControl( index, value, isParam ) )
            {
                return;
            }
        }
        currentGroup.applyKeyword( w, value, isParam );
    }

    /**
     * Adds a rtf parameter to the parameter list
     * 
     * @param value parameter
     */
    void addParam( int value )
    {
        paramList.addElement( value );
    }

    /**
     * Builds the FontKey for a run from the saved formatting, or from the list item's own font
     * when info is given, and keeps it in lastFontRun.
     */
    private FontKey makeRun( ReportEngine2 fontContext, String text, RtfListInfo info )
        throws ReportException2
    {
        int style = styleFlags();
        // A size of 0 falls back to the size passed to writeText, and that value stays in
        // fontSize.
        if( fontSize == 0 )
        {
            fontSize = baseFontSize;
        }
        int color = 0;
        // With no params the color stays 0.
        if( !( paramList == null || ( paramList.size() == 0 ) ) )
        {
            color = paramList.elementAt( listIndex );
        }
        BaseFont2 font;
        if( info != null )
        {
            font = fontContext.createField( info.fontName, info.fontStyle, info.fontSize, info.text );
        }
        else
        {
            font = fontContext.createField( fontName, style, fontSize, text );
        }
        lastFontRun = new FontKey( font, color, style );
        return lastFontRun;
    }

    /**
     * Copies the current group's formatting into the fields that describe buffered text;
     * stateChanged compares against these copies.
     */
    void saveState()
    {
        fontNumber = currentGroup.fontIndex;
        fontName = currentGroup.fontName;
        bold = currentGroup.bold;
        italic = currentGroup.italic;
        underline = currentGroup.underline;
        strike = currentGroup.strikeThrough;
        fontSize = currentGroup.fontSize;
        listIndex = currentGroup.getColorIndex();
        charStyle = currentGroup.alignment;
    }

    /**
     * Uses the same bit layout as writeText: bold with underline gives 1 | 4 = 5.
     */
    int styleFlags()
    {
        int style = 0;
        if( bold )
        {
            style = 1;
        }
        if( italic )
        {
            style |= 2;
        }
        if( underline )
        {
            style |= 4;
        }
        if( strike )
        {
            style |= 8;
        }
        return style;
    }

    private boolean stateChanged()
    {
        // Any difference in font, a style flag, size, color index or alignment counts as a change.
        return ( fontNumber != currentGroup.fontIndex //
            || !equals( fontName, currentGroup.fontName ) || ( bold != currentGroup.bold )
            || ( italic != currentGroup.italic ) || ( underline != currentGroup.underline )
            || ( strike != currentGroup.strikeThrough ) || ( fontSize != currentGroup.fontSize )
            || ( listIndex != currentGroup.getColorIndex() ) //
            || ( charStyle != currentGroup.alignment ) );
    }

    /**
     * Unlike String.equals, a null on either side gives false, so a null font name always counts
     * as a change.
     */
    private boolean equals( String a, String b )
    {
        return ( a == null ) || ( b == null ) ? false : a.equals( b );
    }

    /**
     * Sets currentFontName from the font table entry for fontId, e.g. fontId 2 reads the key "f2";
     * an unset id or a missing entry leaves the name unchanged.
     */
    void updateFontName()
    {
        if( fontId != -1 )
        {
            String tag = "f" + fontId;
            FontEntry fe = fontTable.get( tag );
            if( fe != null )
            {
                currentFontName = fe.getFontName();

            }
        }
    }

    /**
     * Appends four spaces directly to textBuffer, without the formatting check that appendChar
     * makes.
     */
    void appendSpaces()
    {
        final int num = 4;
        int space = 0x20;
        for( int i = 0; i < num; i++ )
        {
            textBuffer.append( (char) space );
        }
    }

    /**
     * @see com.inet.report.font.ElementRenderer#isFinished()
     */
    @Override
    public boolean isFinished()
    {
        // Reports true while textBuffer still holds text.
        return textBuffer.length() > 0;
    }

    /**
     * Places listItem in the tree by level. Example for levels 0, 1, 1, 0: the first item creates
     * the root list, the second nests a new list under the root's last item, the third joins that
     * list, and the fourth climbs back to the root.
     */
    private void addListItem()
        throws LayoutOverflowException
    {
        currentGroup.finishList();
        final RtfListInfo item = listItem;
        if( currentList == null )
        {
            // The first item of a tree must be at level 0.
            if( ENABLE_CHECKS )
            {
                if( item.level != 0 )
                {
                    throw new RuntimeException( "list element level != 0 :" + item.level );
                }
            }
            int type = getListValue( 0 );
            currentList = new RtfList( null, item.listId, type );
            rootList = currentList;
        }
        else
            if( ( currentList.listId != item.listId ) && ( currentList.level == 0 ) && ( item.level == 0 ) )
            {
                // A new level-0 list with another id ends the previous tree, which is written
                // before the new root starts.
                flushList();
                int type = getListValue( 0 );
                currentList = new RtfList( null, item.listId, type );
                rootList = currentList;
            }
            else if( item.level > currentList.level )
            {
                // start new and deeper list as child of current list
                while( item.level > currentList.level )
                {
                    // The new list hangs under the last item, or under a newly created item when
                    // the list is still empty; its type comes from the numeration level one below
                    // the parent.
                    RtfListInfo parent = currentList.getLastItem();
                    if( parent == null )
                    {
                        parent = currentList.createItem();
                    }
                    // child.level = 1 + parent.level
                    int level = parent.level + 1;
                    currentList = new RtfList( parent, item.listId, getListValue( level ) );
                }
            }
            else if( item.level < currentList.level )
            {
                // flush Out to current List
                while( currentList.level > item.level )
                {
                    // Climbs through the parent items; reaching a list whose parentItem is null
                    // stops the climb at the root.
                    RtfListInfo parent = currentList.parentItem;
                    if( parent == null )
                    {
                        currentList = rootList;
                        break;
                    }
                    else
                    {
                        currentList = parent.list;
                    }
                }
            }
        currentList.add( item );
    }

    private void flushList()
        throws LayoutOverflowException
    {
        // Pending line ends are written before the list.
        while( newLineCount > 0 )
        {
            // advance line
            --newLineCount;
            target.setAlignment( charStyle );
            target.endLine( true );
        }
        emitList( rootList );
        // After the tree is written, the next list item starts a new root.
        currentList = null;
        rootList = null;
    }

    private void emitList( RtfList list )
        throws LayoutOverflowException
    {
        if( list == null || list.size() == 0 )
        {
            return;
        }
        // The depth is saved so that an error leaves listDepth as it was.
        int depth = listDepth;
        try
        {
            // Opens the list one level deeper, writes its items in order and closes it at the
            // previous depth.
            target.markList( list.type, ++listDepth, true );
            for( int i = 0; i < list.size(); i++ )
            {
                emitItem( list.getItem( i ), i, list.type );
            }
            target.markList( list.type, --listDepth, false );
        }
        catch( Throwable e )
        {
            listDepth = depth;
            if( e instanceof LayoutOverflowException )
            {
                throw (LayoutOverflowException) e;
            }
            ReportHelper.printStackTrace( e );
        }
    }

    private void emitItem( RtfListInfo info, int index, int type )
        throws LayoutOverflowException
    {
        // An empty item writes nothing, but its sub list is still written, so a nested list under
        // an empty item keeps its depth.
        if( !info.empty )
        {
            try
            {
                target.setListDepth( listDepth );
                // Item numbers start at 1, e.g. the third item (index 2) gets number 3.
                target.addListNumber( index + 1, type, listDepth );
                FontKey key = makeRun( fontResolver, info.text, info );
                if( key == null )
                {
                    ReportHelper.error( "rtf parser: fontContext==null" );
                }
                target.setStyle( key );
                target.write( info.text );
            }
            catch( Throwable e )
            {
                if( e instanceof LayoutOverflowException )
                {
                    throw (LayoutOverflowException) e;
                }
                ReportHelper.printStackTrace( e );
            }
        }
        emitList( info.subList );
    }

    void newNumeration()
    {
        // Starts a new numeration, makes it current and appends it to numerations; later list
        // keywords fill it in.
        currentNumeration = new ListNumeration();
        if( numerations == null )
        {
            numerations = new ObjectList();
        }
        numerations.addElement( currentNumeration );
    }

    void setListId( int parameter, int value )
    {
        // Only parameter 202 sets the current numeration's list id; other parameters are ignored.
        switch( parameter )
        {
            case 202:
                currentNumeration.listId = value;
                break;
            default:
        }
    }

    void setListLevelProperty( int parameter, int value )
    {
        // Stores a level property of the current numeration at currentLevel, which must be 0 to 8
        // for the nine-element arrays: parameters 3 and 33 set the start, 5 the indent, and 36 and
        // 37 the type through toListType.
        switch( parameter )
        {
            case 3:
            case 33:
                currentNumeration.levelStarts[currentNumeration.currentLevel] = value;
                break;
            case 5:
                currentNumeration.levelIndents[currentNumeration.currentLevel] = value;
                break;

            case 36:
            case 37:
                currentNumeration.levelTypes[currentNumeration.currentLevel] = toListType( value );
                break;
            default:
        }
    }

    void handleUnicodeSymbol( int parameter, int value )
    {
        // For parameter 300, chooses the bullet type of the current level from the character
        // value.
        switch( parameter )
        {
            case 300:
                switch( value )
                {
                    // A normal bullet sets type 0 only on a level whose type is UNSET_VALUE or
                    // UNSET_ALT; any other existing type throws.
                    case -3913:
                    case 0x2022: // normal bullet
                        // select bullet
                        if( ( currentNumeration.levelTypes[currentNumeration.currentLevel] == UNSET_ALT )
                            || ( currentNumeration.levelTypes[currentNumeration.currentLevel] == UNSET_VALUE ) )
                        {
                            currentNumeration.levelTypes[currentNumeration.currentLevel] = 0;
                        }
                        else
                        {
                            throw new RuntimeException( "numeration type not allowed here: "
                                + currentNumeration.levelTypes[currentNumeration.currentLevel] );
                        }
                        break;
                    // A square bullet sets type 1 whatever the previous type was.
                    case -3929:
                    case 0xE00A: //square bullet
                        currentNumeration.levelTypes[currentNumeration.currentLevel] = 1;
                        break;
                    default:
                        // Unknown characters are only logged.
                        ReportHelper.warn( "rich text parser unicode character not recognized " + value );
                }
                break;
            default:
        }
    }

    /**
     * Maps an RTF number format to the internal code that fromRtfType reads: 0 to 4 become 5 to 9,
     * 5 to 7 become 5, 14 and 15 become 9, 18 becomes 2, 23 becomes UNSET, and anything else
     * becomes -2. Example: 1 becomes 6, which fromRtfType turns into LOWER_ROMAN.
     */
    private static int toListType( int v )
    {
        int result = -2;
        switch( v )
        {
            case 0:
                result = 5;
                break;
            case 1:
                result = 6;
                break;
            case 2:
                result = 7;
                break;
            case 3:
                result = 8;
                break;
            case 4:
                result = 9;
                break;
            case 5:
            case 6:
            case 7:
                result = 5;
                break;
            case 14:
            case 15:
                result = 9;
                break;
            case 18:
                result = 2;
                break;
            case 23:
                result = UNSET;
                break;
            default:
        }
        return result;

    }

    /**
     * Converts an internal list type code to the bullet constant of this class
     */
    public static int fromRtfType( int ntype )
    {
        // Codes without a case, including -2 from toListType, give -1.
        int type = -1; //none for default
        switch( ntype )
        {
            case 1:
                type = -2; // square
                break;
            case 2:
                type = CIRCLE;
                break;
            case 5:
                type = ARABIC;
                break;
            case 6:
                type = LOWER_ROMAN;
                break;
            case 7:
                type = UPPER_ROMAN;
                break;
            case 8:
                type = LOWER_LETTER;
                break;
            case 9:
                type = UPPER_LETTER;
                break;
            default:
        }
        return type;
    }

    private void saveItemText()
    {
        // Does nothing without a listItem; the callers clear textBuffer afterwards in both cases.
        if( listItem != null )
        {
            listItem.text = textBuffer.toString();
        }
    }

    /**
     * Returns the type stored for the given level of the current numeration; with no numeration,
     * or a level past the array (e.g. 9 for the nine-entry array), it returns ARABIC.
     */
    private int getListValue( int listCount )
    {
        if( currentNumeration == null )
        {
            // A missing numeration is logged as older rich text when warnings are on.
            if( ReportHelper.isWarning() )
            {
                ReportHelper.warn( "rich text 6.0 found" );
            }
            return ARABIC;
        }
        if( ( currentNumeration.levelTypes != null )
            && ( currentNumeration.levelTypes.length > ( listCount ) ) )
        {
            return currentNumeration.levelTypes[listCount];
        }
        return ARABIC;
    }

    void setListField( int parameter, int value )
    {
        // Parameters 201 and 202 record the level and id used by updateListIds; other parameters
        // are ignored.
        switch( parameter )
        {
            case 201:
                currentListLevel = value;
                break;
            case 202:
                currentListId = value;
                break;

            default:
        }
    }

    /**
     * Numbering data for one list, with nine entries per array, one for each level; currentLevel
     * stays UNSET_VALUE until it is set.
     */
    static class ListNumeration
    {

        int[] levelTypes;

        int[] levelStarts;

        int[] levelIndents;

        int[][] levelTexts;

        int[][] levelNumbers;

        int currentLevel = UNSET_VALUE;

        int listId;

        /**
         * Number assigned by updateListIds and searched by selectNumeration.
         */
        int listNumber;

        ListNumeration()
        {
            levelTypes = new int[9];
            levelStarts = new int[9];
            levelIndents = new int[9];
            levelTexts = new int[9][];
            levelNumbers = new int[9][];
        }
    }

    void updateListIds()
    {
        if( numerations == null )
        {
            ReportHelper.error( "Numeration not saved" );
            return;
        }
        // Gives every numeration whose listId equals currentListId the number currentListLevel,
        // which links a list id to the number that selectNumeration looks up.
        for( int i = 0; i < numerations.size(); i++ )
        {
            ListNumeration n = (ListNumeration) numerations.elementAt( i );
            if( n.listId == currentListId )
            {
                n.listNumber = currentListLevel;
            }
        }
    }

    void selectNumeration( int listNumber )
    {
        if( numerations == null )
        {
            ReportHelper.error( "numeration list not found" );
            return;
        }

        // Keeps the current numeration when its number already matches; an unknown number is
        // logged and leaves the current numeration unchanged.
        if( ( currentNumeration != null ) && ( currentNumeration.listNumber == listNumber ) )
        {
            return;
        }
        for( int i = 0; i < numerations.size(); i++ )
        {
            ListNumeration n = (ListNumeration) numerations.elementAt( i );
            if( n.listNumber == listNumber )
            {
                currentNumeration = n;
                return;
            }
        }
        ReportHelper.error( "numeration not found: " + listNumber );
    }

    void beginBlock()
    {
        // The BlockState is created once and reopened through init for later blocks.
        if( blockState == null )
        {
            blockState = new BlockState();
        }
        else
        {
            blockState.init();
        }
    }

    void endBlock()
    {
        // Without an earlier beginBlock nothing happens.
        if( blockState != null )
        {
            blockState.finish();
        }

    }

    void startPictureData()
    {
        // Clears the collected bytes and switches to picture hex state, in which the main loop
        // writes each hex pair to pictureData; pictureState must already exist.
        pictureState.pictureData.setLength( 0 );
        state = STATE_PICTURE_HEX;
    }

    void beginPicture( boolean w95 )
    {
        // The state is reset except when a w95 part follows a w97 part, so the w97 flags survive;
        // a w95 part always starts with empty data.
        if( pictureState == null )
        {
            pictureState = new PictureState();
        }
        else if( !w95 || !pictureState.w97Seen )
        {
            pictureState.reset();
        }
        if( w95 )
        {
            pictureState.w95Seen = true;
            pictureState.pictureData.setLength( 0 ); // clear array for next picture data
        }
        else
        {
            pictureState.w97Seen = true;
        }
    }

    void finishPicture( boolean w95 )
    {
        // A w97 part is only marked done; a w95 part is decoded from pictureData as WMF and added
        // to the output, each part once. The error branches leave state unchanged, while the other
        // branches return it to text.
        if( pictureState == null )
        {
            ReportHelper.error( "rtf parser: no current picture found" );
        }
        else if( !w95 )
        {
            if( pictureState.w97Seen && !pictureState.w97Done )
            {
                pictureState.w97Done = true;
            }
            else
            {
                ReportHelper.error( "rtf parser: picture format w97 expected; found "
                    + pictureState.w97Seen + " : " + pictureState.w97Done );
                return;
            }
        }
        else if( pictureState.w95Seen && !pictureState.w95Done )
        {
            byte[] blob = pictureState.pictureData.toByteArray();
            WmfRenderer wmf = new WmfRenderer( blob, 0, blob.length );
            int width = 0;
            int height = 0;
            // With goal sizes set, size = goal * scale / 1500, e.g. goalWidth 3000 at scaleX 100
            // gives 200; otherwise the picture size is divided by 15, e.g. picWidth 3000 gives
            // 200.
            if( pictureState.goalWidth != 0 && pictureState.goalHeight != 0 )
            {
                width = pictureState.goalWidth * pictureState.scaleX / ( 15 * 100 );
                height = pictureState.goalHeight * pictureState.scaleY / ( 15 * 100 );
            }
            else
            {
                width = pictureState.picWidth / 15;
                height = pictureState.picHeight / 15;
            }
            Image image = wmf.getImage( width, height );
            try
            {
                // A failure to add the image is logged, and the picture is still marked done.
                target.addImage( image, -1, -1, 0 );
            }
            catch( Throwable e )
            {
                ReportHelper.printStackTrace( e );
            }
            pictureState.w95Done = true;
        }
        else
        {
            ReportHelper.error( "rtf parser: picture format w95 expected; found "
                + pictureState.w95Seen + " : " + pictureState.w95Done );
            return;
        }
        state = STATE_TEXT;
    }

    /**
     * Save property in pictureState
     * 
     * @param parameter integer identifier of property
     * @param value property value
     */
    void setPictureProperty( int parameter, int value )
    {
        // Parameters 411 to 416 set the width, the height, the goal width, the goal height and the
        // two scales; other parameters are ignored, and pictureState must exist.
        switch( parameter )
        {
            case 411:
                pictureState.picWidth = value;
                break;
            case 412:
                pictureState.picHeight = value;
                break;
            case 413:
                pictureState.goalWidth = value;
                break;
            case 414:
                pictureState.goalHeight = value;
                break;
            case 415:
                pictureState.scaleX = value;
                break;
            case 416:
                pictureState.scaleY = value;
                break;
        }
    }

    /**
     * Tracks only whether the current block is closed; init reopens it and finish closes it.
     */
    static class BlockState
    {
        boolean closed;

        BlockState()
        {
            closed = false;
        }

        void init()
        {
            // begin a new block
            closed = false;
        }

        void finish()
        {
            // finish the block started.
            if( !closed )
            {
                closed = true;
            }
        }
    }

    /**
     * The Seen and Done flags track the w95 and w97 parts of one picture; the scales default to
     * 100 so that they leave the goal size unchanged.
     */
    static class PictureState
    {
        boolean w97Seen;

        boolean w97Done;

        boolean w95Seen;

        boolean w95Done;

        int picWidth;

        int picHeight;

        int scaleX;

        int scaleY;

        int goalWidth;

        int goalHeight;

        /**
         * Collects the picture bytes from the hex data; the same buffer is reused for later
         * pictures.
         */
        OutputBuffer pictureData;

        PictureState()
        {
            this.w97Seen = false;
            this.w97Done = false;
            this.w95Seen = false;
            this.w95Done = false;
            this.picWidth = 0;
            this.picHeight = 0;
            this.scaleX = 100;
            this.scaleY = 100;
            this.goalWidth = 0;
            this.goalHeight = 0;
            this.pictureData = new OutputBuffer();
        }

        /**
         * Restores the constructor defaults but keeps the same buffer object, emptied.
         */
        void reset()
        {
            this.w97Seen = false;
            this.w97Done = false;
            this.w95Seen = false;
            this.w95Done = false;
            this.picWidth = 0;
            this.picHeight = 0;
            this.scaleX = 100;
            this.scaleY = 100;
            this.goalWidth = 0;
            this.goalHeight = 0;
            this.pictureData.setLength( 0 );
        }
    }

    @Override
    public void writeElementTitled( LineBreaker target, ReportEngine2 fontResolver, String title )
        throws LayoutOverflowException
    {
        // Writes a title with the saved formatting instead of parsing RTF; leading spaces are
        // counted into target.leadingSpaces and not written. Example: "  Total" gives
        // leadingSpaces 2 and writes "Total".
        try
        {
            FontKey key = makeRun( fontResolver, title, null );
            target.setStyle( key );

            int length = title.length();
            int start = 0;
            while( start < length && title.charAt( start ) == ' ' )
            {
                start++;
            }
            title = title.substring( start );
            target.leadingSpaces = start;
            target.write( title );
        }
        catch( Throwable e )
        {
            if( e instanceof LayoutOverflowException )
            {
                textBuffer.setLength( 0 );
                throw (LayoutOverflowException) e;
            }
            ReportHelper.printStackTrace( e );
        }
    }

    /**
     * Maps a Cp1252 character of the range 0x80 - 0x9F to its unicode character.
     */
    static char mapCp1252( char last )
    {
        // Only 0x80 to 0x9F are remapped through cp1252High, e.g. 0x85 reads entry 5; other values
        // are returned unchanged.
        if( last < 160 && last >= 0x80 )
        {
            last = (char) cp1252High[last - 0x80];
        }
        return last;
    }

    /**
     * Returns the parser's own table, so entries the caller adds are seen by handleByte and
     * updateFontName.
     */
    Hashtable<String, FontEntry> getFontTable()
    {
        return fontTable;

    }

    void setFontTableMode( boolean isFontTable )
    {
        // While this mode is on, handleByte checks the current font's charset for double-byte
        // handling.
        inFontTable = isFontTable;
    }
}
