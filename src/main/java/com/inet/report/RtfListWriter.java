package com.inet.report;

import com.inet.report.biff.OutputBuffer;
import com.inet.report.font.BulletChunk;
import com.inet.report.font.ListChunk;
import com.inet.report.font.RtfParser;

/**
 * Collects the number type and positions of up to MAX_LEVELS levels, then writes one RTF list
 * definition and its override. Public methods take 1-based levels from 1 to MAX_LEVELS; other
 * values go outside the arrays.
 */
public class RtfListWriter
{

    static boolean DEBUG = false;

    /**
     * Every list definition writes exactly this many levels; undefined ones are filled in.
     */
    static final int MAX_LEVELS = 9;

    /**
     * Separator string to be append to the list number.
     */
    private static final String DOT = ".";

    private boolean[] levelDefined;

    private int[] levelTypes;

    private byte[][] levelTexts;

    private int[] levelTextLengths;

    private int[] levelNumberOffsets;

    private int[] bulletX;

    private int[] textX;

    private int[] fontIndexes;

    /**
     * Flag for a simple list. <code>false</code> produces a hybrid list.
     */
    private boolean simpleList = false;

    /**
     * Flag for level texts. <code>false</code> produces the level texts of all
     * levels up to the current level.
     */
    private boolean useLevelText = true;

    /**
     * The assigned list identifier, the list override identifier and the x position.
     */
    int listId, listOverrideId, xPos;

    /**
     * The RTF exporter instance associated with this list.
     */
    RtfRenderer exporter;

    /**
     * Create the RTF list writer.
     * @param listId the identifier for the list
     * @param xPos the x position of the list
     * @param exporter the current RTF exporter instance
     */
    RtfListWriter( int listId, int xPos, RtfRenderer exporter )
    {
        this.exporter = exporter;

        this.xPos = xPos;
        this.listId = listId;
        // listId 1 gives override id 11. The definition's \listid and the override's \listid both
        // use this value, and paragraphs and the override refer to the list via \ls listId, so the
        // two ids must stay paired.
        this.listOverrideId = listId + 10;

        levelDefined = new boolean[MAX_LEVELS];
        levelTypes = new int[MAX_LEVELS];

        bulletX = new int[MAX_LEVELS];
        textX = new int[MAX_LEVELS];
        levelTexts = new byte[MAX_LEVELS][];
        levelTextLengths = new int[MAX_LEVELS];
        levelNumberOffsets = new int[MAX_LEVELS];
        fontIndexes = new int[MAX_LEVELS];

        // -1 marks a position that has not been set yet.
        for( int i = 0; i < MAX_LEVELS; i++ )
        {
            levelDefined[i] = false;
            bulletX[i] = -1;
            textX[i] = -1;
            fontIndexes[i] = -1;
        }
    }

    /**
     * Sets the number type of the list at the given level.
     * @param _type numbering type
     * @param level 1-based list level
     */
    void setLevelType( int _type, int level )
    {

        // The first type set for a level wins; later calls are ignored.
        if( levelDefined[level - 1] )
        {
            return;
        }
        // The converted type is stored. Every switch in this class works on converted values.
        int rtfType = RtfParser.fromRtfType( _type );
        levelTypes[level - 1] = rtfType;
        levelDefined[level - 1] = true;
    }

    /**
     * Set the bullet character x start position of the given list level in twips.
     *
     * @param abs_x the bullet start position in twips
     * @param level the 1-based list level
     */
    void setBulletPosition( int abs_x, int level )
    {
        if( abs_x < 0 )
        {
            if( ReportHelper.isWarning() )
            {
                ReportHelper.warn( "bullet position x=" + abs_x );
            }

            // Negative positions are clamped to 0 after the warning.
            abs_x = 0;
        }
        if( bulletX[level - 1] == -1 )
        {
            // Stored relative to the list: xPos 720 and abs_x 1080 give 360. Later differing
            // values only warn.
            bulletX[level - 1] = abs_x - xPos;
        }
        else if( bulletX[level - 1] != abs_x - xPos && ReportHelper.isWarning() )
        {
            ReportHelper.warn( "bullet position x=" + abs_x + "<> xpos=" + xPos + '+' + bulletX[level - 1] );
        }
    }

    /**
     * Writes the text position for the given list level to a row buffer.
     *
     * @param x the text start position in twips
     * @param level the 1-based list level
     * @param buffer the buffer where text position is written to
     */
    void writeTextPosition( int x, int level, OutputBuffer buffer )
    {

        if( x < 0 )
        {
            if( ReportHelper.isWarning() )
            {
                ReportHelper.warn( "text position x=" + x );
            }
            x = 0;
        }

        if( this.textX[level - 1] == -1 )
        {
            // The first text position per level is stored relative to xPos.
            this.textX[level - 1] = x - xPos;
        }
        else if( level < textX.length && textX[level] != x )
        {
            if( ReportHelper.isWarning() )
            {
                ReportHelper.warn( "bullet position x=" + x + "<> xPos=" + xPos + '+' + textX[level] );
            }
        }

        // fi (-) and li (+ text) paragraph properties
        final int tX = textX[level - 1];
        // bulletX 360 and textX 720 give fi = -360. The bullet hangs 360 twips left of the text.
        final int fi = bulletX[level - 1] - tX;

        // generate list environment
        buffer.write( ReportHelper.getBytes( "\\fi" ) );
        buffer.writeIntAsString( fi );

        buffer.write( ReportHelper.getBytes( "\\li" ) );
        buffer.writeIntAsString( tX );

        buffer.write( ReportHelper.getBytes( "\\tx" ) );
        buffer.writeIntAsString( tX );

        buffer.write( ReportHelper.getBytes( "\\ls" ) );
        buffer.writeIntAsString( listId );
        buffer.write( ReportHelper.getBytes( "\\ilvl" ) );
        // \ilvl is 0-based, so level 1 writes 0.
        buffer.writeIntAsString( level - 1 );
    }

    /**
     * Writes the bullet for the list item.
     *
     * @param chunk the list chunk for the current list item
     * @param level the 1-based list level
     * @param buffer the buffer where the bullet is written to
     */
    void writeListText( BulletChunk chunk, int level, OutputBuffer buffer )
    {

        buffer.write( ReportHelper.getBytes( "{\\listtext\\pard\\plain " ) );
        int type = levelTypes[level - 1];

        // Types 0 to 4 write the formatted number plus "."; the others write a fixed symbol.
        if( isBulletLevel( type ) )
        {
            buffer.write( ReportHelper.getBytes( ListChunk.formatNumber( chunk.getValue(), chunk.getLevel() ) + DOT ) );
        }
        else
        {
            switch( type )
            {
                case -2:
                    buffer.write( ReportHelper.getBytes( "\\u-3929 ?;" ) );
                    break;
                case 18:
                    buffer.write( ReportHelper.getBytes( "o" ) );
                    break;
                default:
                    buffer.write( ReportHelper.getBytes( "\\u-3913 ?;" ) );
                    break;
            }
        }

        buffer.write( ReportHelper.getBytes( "\\tab}\\plain\\ql" ) );
    }

    /**
     * Writes the list definition to the given row buffer. This must be followed by a call to
     * {@link #writeListOverride(OutputBuffer)}.
     *
     * @param buffer
     *            the buffer for the list definition
     */
    void writeListDefinition( OutputBuffer buffer )
    {
        // check if all levels are defined and fill undefined gaps
        int lastType = 0;
        // Undefined levels take the type of the nearest defined level above. Levels before the
        // first defined one get 0. Defined levels 0 and 3 make levels 1 and 2 copy level 0.
        for( int i = 0; i < MAX_LEVELS; i++ )
        {
            if( levelDefined[i] )
            {
                lastType = levelTypes[i];
            }
            else
            {
                levelTypes[i] = lastType;
                if( ReportHelper.isWarning() )
                {
                    ReportHelper.warn( "(0-based) level " + i + " is not defined" );
                }
            }
        }

        // Must follow the gap filling, because the level texts are built from levelTypes.
        buildLevelTexts();

        writeListHeader( buffer );
        for( int i = 0; i < MAX_LEVELS; i++ )
        {
            writeLevel( i, buffer );
        }

        writeListId( buffer );
    }

    void writeListOverride( OutputBuffer buffer )
    {
        buffer.write( ReportHelper.getBytes( "{\\listoverride\\listid" ) );
        buffer.writeIntAsString( listOverrideId );

        buffer.write( ReportHelper.getBytes( "\\listoverridecount0\\ls" ) );
        buffer.writeIntAsString( listId );

        // terminate
        buffer.write( '}' );
    }

    /**
     * Builds the level texts in a temporary buffer.
     */
    private void buildLevelTexts()
    {
        OutputBuffer textBuffer = new OutputBuffer();
        for( int i = 0; i < MAX_LEVELS; i++ )
        {
            String prefix = getLevelPrefix( levelTypes[i] );
            String suffix = getLevelSuffix( levelTypes[i] );
            boolean isBullet = isBulletLevel( levelTypes[i] );
            int levelTextLength = 0;

            // create the text for the given level
            textBuffer.setLength( 0 );
            // write the prefix
            if( prefix != null )
            {
                textBuffer.write( ReportHelper.getBytes( prefix ) );
                levelTextLength += prefix.length();
            }

            // write the level number.
            if( isBullet )
            {
                // The offset is 1-based. With no prefix, the number is character 1: level 2 gives
                // text \'02 plus ".", length 2, offset 1.
                levelNumberOffsets[i] = levelTextLength + 1;
                // The number placeholder is the 0-based level index, written as a hex byte.
                writeHexByte( textBuffer, i );
                levelTextLength++;
            }

            // list character
            else
            {
                levelNumberOffsets[i] = 0;
                switch( levelTypes[i] )
                {
                    case -2:
                        textBuffer.write( ReportHelper.getBytes( "\\u-3929 ?;" ) );
                        break;
                    case 18:
                        textBuffer.write( ReportHelper.getBytes( "o" ) );
                        break;
                    default:
                        textBuffer.write( ReportHelper.getBytes( "\\u-3913 ?;" ) );
                        break;
                }
                // A symbol counts as one character, though it may take several bytes.
                levelTextLength++;
            }

            // write the suffix
            if( suffix != null )
            {
                textBuffer.write( ReportHelper.getBytes( suffix ) );
                levelTextLength += suffix.length();
            }

            levelTextLengths[i] = levelTextLength;
            this.levelTexts[i] = textBuffer.toByteArray();
        }
    }

    /**
     * Writes the list header.
     * @param buffer the destination buffer
     */
    private void writeListHeader( OutputBuffer buffer )
    {
        buffer.write( ReportHelper.getBytes( "{\\list" ) );
        if( simpleList )
        {
            buffer.write( ReportHelper.getBytes( "\\listsimple" ) );
        }
        else
        {
            buffer.write( ReportHelper.getBytes( "\\listhybrid" ) );
        }
    }

    /**
     * Write the definitions for one list level.
     *
     * @param i the 0-based list level
     * @param buffer the current row buffer
     */
    private void writeLevel( int i, OutputBuffer buffer )
    {

        int type = levelTypes[i];
        // the types -1 and -2 use the number format 23 (bullet)
        int number = type == -1 || type == -2 ? 23 : type;
        int justify = 0;

        buffer.write( ReportHelper.getBytes( "{\\listlevel\\levelnfc" ) );
        buffer.writeIntAsString( number );
        buffer.write( ReportHelper.getBytes( "\\levelnfcn" ) );
        buffer.writeIntAsString( number );

        buffer.write( ReportHelper.getBytes( "\\leveljc" ) );
        buffer.writeIntAsString( justify );
        buffer.write( ReportHelper.getBytes( "\\leveljcn" ) );
        buffer.writeIntAsString( justify );

        buffer.write( ReportHelper.getBytes( "\\levelstartat1" ) );

        buffer.write( ReportHelper.getBytes( "{\\leveltext" ) );

        if( useLevelText )
        {

            // the length of the level text precedes the text
            writeHexByte( buffer, levelTextLengths[i] );
            buffer.write( this.levelTexts[i] );

            buffer.write( ReportHelper.getBytes( ";}{\\levelnumbers" ) );
            writeHexByte( buffer, this.levelNumberOffsets[i] );
            buffer.write( ReportHelper.getBytes( ";}" ) );
        }

        else
        {

            // add up all level text lengths to i-th element.
            int length = 0;
            for( int t = 0; t <= i; t++ )
            {
                length += levelTextLengths[t];
            }

            writeHexByte( buffer, length );

            int nr = 0;
            OutputBuffer numbers = new OutputBuffer();
            numbers.write( ReportHelper.getBytes( ";}{\\levelnumbers" ) );

            for( int t = 0; t <= i; t++ )
            {
                buffer.write( this.levelTexts[i] );
                writeHexByte( buffer, nr + this.levelNumberOffsets[i] );
                nr += this.levelTextLengths[t];
            }
            numbers.appendTo( buffer );
            try
            {
                numbers.close();
            }
            catch( Throwable ignore )
            {
            }

            buffer.write( ReportHelper.getBytes( ";}" ) ); // leveltext, levelnumbers
        }

        // font selection is only necessary if no number is used
        if( !isBulletLevel( type ) )
        {
            String fontName;
            switch( type )
            {
                case -2:
                    fontName = "Wingdings";
                    break;
                case 18:
                    fontName = "Courier New";
                    break;
                default:
                    fontName = "Symbol";
                    break;
            }
            // The font name is registered with the exporter on every call. The returned index
            // selects the symbol font.
            fontIndexes[i] = exporter.addFontName( fontName, -1 );

            buffer.write( ReportHelper.getBytes( "\\f" ) );
            buffer.writeIntAsString( fontIndexes[i] );
        }

        buffer.write( ReportHelper.getBytes( "\\fi" ) );
        buffer.writeIntAsString( bulletX[i] - textX[i] );

        buffer.write( ReportHelper.getBytes( "\\li" ) );
        buffer.writeIntAsString( textX[i] );

        buffer.write( ReportHelper.getBytes( "\\tx" ) );
        buffer.writeIntAsString( textX[i] );

        buffer.write( '}' ); // terminating '{\\listlevel'
        buffer.write( '\n' );
    }

    /**
     * Writes the list id related parts.
     *
     * @param buffer the current row buffer
     */
    private void writeListId( OutputBuffer buffer )
    {
        // Closes the group opened by writeListHeader; writeListDefinition calls the two in this
        // order.
        buffer.write( ReportHelper.getBytes( "\\listid" ) );
        buffer.writeIntAsString( listOverrideId );
        buffer.write( '}' ); // terminating '{\\list'

        buffer.write( '\n' );
    }
    /*
     * Helper methods
     */

    /**
     * Returns the list level prefix for the given list type.
     *
     * @param type the list type
     * @return always null
     */
    private String getLevelPrefix( int type )
    {
        String prefix = null;
        return prefix;
    }

    /**
     * Returns the level suffix for the given list type.
     *
     * @param type the list type
     * @return the suffix '.' for numbered types, otherwise null
     */
    private String getLevelSuffix( int type )
    {
        String suffix = null;
        switch( type )
        {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                suffix = DOT;
                break;
            default:
                break;
        }
        return suffix;
    }

    private boolean isBulletLevel( int type )
    {
        switch( type )
        {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                return true;
            default:
                return false;
        }
    }

    /**
     * Writes a byte number into a buffer as hexadecimal number (0-255)
     * preceded by the parameter character "\\'".
     *
     * @param buffer the output buffer
     * @param value the byte value to write
     */
    private void writeHexByte( OutputBuffer buffer, int value )
    {
        // Values above 255 are only reported; nothing is written, so the level text loses that
        // byte. 200 writes \'c8, and 5 writes \'05.
        if( value > 0xFF )
        {
            ReportHelper.error( "rtf export: hex number > 255: " + value );
        }
        else
        {
            buffer.write( ReportHelper.getBytes( "\\'" ) );
            if( value < 16 )
            {
                buffer.write( '0' );
            }
            buffer.write( ReportHelper.getBytes( Integer.toHexString( value ) ) );
        }
    }
}
