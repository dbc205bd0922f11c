/*
 * Turns a binary report stream into the object model of a ReportEngine2. The stream is a sequence
 * of records, each with a four-byte header, an optional length field and a payload that is
 * XOR-masked with the header's second byte. readRecord decodes one record and dispatches on its id
 * to a reader method, and many readers pull in the records that follow through readNext or
 * readUntil up to a closing id. All readers share one cursor (data and position), which
 * readAtPosition points at a payload for a while so that records nested inside payloads go through
 * the same dispatcher. Fields such as currentContainer, currentElement, contextObject, lastField
 * and currentCrossTab tie each record to objects created by earlier records, so stream order
 * decides where every setting lands; finishFormulas then fixes field selection and group fields.
 */
package com.inet.report;

import com.inet.report.biff.ReportXmlUtil;
import com.inet.report.cache3.ElementList;
import com.inet.report.cache3.NamedList;
import com.inet.report.config.d.b.defaults.ConfigProperty;
import com.inet.report.error.ErrorCode;
import com.inet.report.error.Messages;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * Parser for the binary report format.
 */
class ReportFormulaUtil {

    private static final int DEFAULT_FLAG = 1;

    private static final boolean debugDump = false;

    /**
     * The buffer the dispatcher reads from. It is usually the whole report stream, but
     * readAtPosition and readDbField swap in a record payload for a while and restore the outer
     * buffer afterwards.
     */
    private byte[] data;

    /**
     * Index of the next unread byte in data. Every header and payload read advances it, and it is
     * saved and restored together with data whenever a payload is parsed as nested records.
     */
    private int position;

    /**
     * The chart group that readElementRef configured last. readGroupSummary stores value ranges on
     * it when the current context is a chart rather than a group area.
     */
    private AreaPairRenderer lastGroup;

    /**
     * The owner that the element-reference, sort, series and value-range records apply to.
     * readAreaRecord sets it to a new group area and leaves it there; readChartOptions,
     * readColumnSection and readRowSection set it and restore the earlier value once their block
     * ends.
     */
    private Object contextObject;

    /**
     * The engine of the report which will receive the definitions
     */
    private ReportEngine2 engine;

    /**
     * The last created field
     */
    private ReportField lastField;

    /**
     * The last created subreport
     */
    private ChartGroup lastSubreport;

    /**
     * Number of total value fields
     */
    private int leadingCount;

    /**
     * Number of running total value fields
     */
    private int trailingCount;

    /**
     * The report element in the process of creation
     */
    private ReportElement currentElement;

    /**
     * The Section in in the process of creation
     */
    private ReportContainer currentContainer;

    /**
     * Converts an byte into hex representation
     * 
     * @param b the byte
     * @return the hex representation
     */
    private static String toHex( byte b )
    {
        // Masking with the char literal '\360' (octal, 240) keeps bits 4 to 7, and dividing by 16
        // yields the high nibble. For b = (byte)0xAB this is 160 / 16 = 10.
        int i3 = ( ( '\360' & b ) / 16 );
        String result;
        if( i3 < 10 )
        {
            result = String.valueOf( i3 );
        }
        else
        {
            // 55 + 10 is 65, 'A', so nibble values 10 to 15 become the letters A to F. The example
            // byte 0xAB therefore starts with "A".
            result = "" + ( (char)( 55 + i3 ) );
        }
        // The low nibble goes through the same digit-or-letter choice. For 0xAB it is 11, giving
        // "B", so the whole result is "AB".
        int i2 = b & 15;
        if( i2 < 10 )
        {
            result = result + String.valueOf( i2 );
        }
        else
        {
            result = result + ( (char)( 55 + i2 ) );
        }
        return result;
    }

    /**
     * Write an dump line.
     * 
     * @param line the line prefix
     * @param b the byte array
     * @param i offset in array
     * @param j the length
     */
    private static void dumpLine( String line, byte[] b, int i, int j )
    {
        int iPos;
        // Builds one line: the prefix, then up to sixteen hex pairs, then the same bytes as text.
        StringBuilder line2 = new StringBuilder( line );
        for( iPos = i; iPos < i + j; iPos++ )
        {
            line2.append( toHex( b[iPos] ) + " " );
            // Bytes below 32 are overwritten with '.' in the caller's array so the text column
            // stays printable. Because Java bytes are signed, every byte from 0x80 upward is
            // negative and is replaced as well. The array is changed, which is why hexDump passes
            // a copy.
            if( b[iPos] < (byte)32 )
            {
                b[iPos] = (byte)'.';
            }
        }
        // Pads a short last row with three spaces per missing byte so its text column lines up
        // with full rows of sixteen.
        for( ; iPos < i + 16; iPos++ )
        {
            line2.append( "   " );
        }
        // The text column is decoded with the platform default charset, after the control bytes
        // were already replaced with dots.
        line2.append( new String( b, i, j ) );
        ReportHelper.info( line2 );
    }

    /**
     * Write an dump of the content.
     * 
     * @param b the byte array
     * @param i offset in array
     * @param j the length
     */
    static void hexDump( byte[] b, int i, int j )
    {
        // Works on a copy because dumpLine writes dots into the array it gets.
        byte[] bcpy = new byte[b.length];
        System.arraycopy( b, 0, bcpy, 0, b.length );
        int maxPos = i + j;
        int length = 16;
        for( int pos = i; pos < maxPos; pos += length )
        {
            // The row prefix is the low sixteen bits of the offset as four hex digits plus two
            // spaces: offset 0x1234 gives "1234  ". The last row gets only maxPos - pos bytes, so
            // a dump of 20 bytes prints one row of 16 and one of 4.
            dumpLine( toHex( (byte)( pos >> 8 ) ) + toHex( (byte)pos ) + "  ", bcpy, pos, maxPos - pos > length ? length
                                                                                                              : ( maxPos - pos ) );
        }
    }

    /**
     * Constructor used to fill the ReportEngine.
     * 
     * @param engine the report engine
     * @param data The binary report data.
     * @param position the start position in binary data
     */
    ReportFormulaUtil( ReportEngine2 engine, byte[] data, int position )
    {
        // Everything below works on these fields, so they must be set before the first readNext.
        this.engine = engine;
        this.data = data;
        this.position = position;
        // A record header needs four bytes, so records are read while more than four bytes remain.
        // A tail of four or fewer bytes is never read.
        while( this.position + 4 < this.data.length )
        {
            readNext();
        }
        // Runs after the whole stream is consumed, so every field array and table that the records
        // filled is complete before the fix-ups below.
        ReportFactory.ensureFieldsInitialized( engine.getDocument() );
        // Field selection and group-field cleanup need the database fields and the group areas
        // from the whole stream, so they come last.
        finishFormulas( engine );
        engine.releaseListeners();
    }

    /**
     * Completes a read report: selects the database fields and drops the group fields whose group is incomplete.
     * 
     * @param engine the report that was read
     */
    static void finishFormulas( ReportEngine2 engine )
    {
        // The selection is rebuilt first, then group number fields without a complete group area
        // are dropped.
        assignFieldList( engine );
        removeIncompleteGroupFields( engine );
    }

    /**
     * Drops every group number field whose format is missing or has no header or no footer area.
     * The array is rebuilt one removal at a time, and null stops the method at once.
     */
    static void removeIncompleteGroupFields( ReportEngine2 engine )
    {
        if( engine.textFields == null )
        {
            return;
        }
        for( int i = 0; i < engine.textFields.length; i++ )
        {
            GroupNumberField field = engine.textFields[i];
            // A group number field is only kept when its group area has both a header and a footer
            // area.
            if( ( field.getFormat() == null ) || ( field.getFormat().header == null ) || ( field.getFormat().footer == null ) )
            {
                // Removing the only element leaves an empty array rather than null.
                if( engine.textFields.length == 1 )
                {
                    engine.textFields = new GroupNumberField[0];
                    return;
                }
                // Copies the elements before and after index i into an array one shorter. For
                // length 3 and i = 1, element 0 is copied first and then one element from index 2
                // into slot 1.
                GroupNumberField[] n = new GroupNumberField[engine.textFields.length - 1];
                System.arraycopy( engine.textFields, 0, n, 0, i );
                System.arraycopy( engine.textFields, i + 1, n, i, n.length - i );
                engine.textFields = n;
                // The element that moved into slot i has not been checked yet, so the loop index
                // steps back to look at the same slot again.
                i--;
            }
        }
    }

    /**
     * Selects only database fields that have no sourceField. Fields that resolveAlias mapped onto
     * a source field stay out of the selected list; resolveField hands out their source instead.
     */
    static void assignFieldList( ReportEngine2 engine )
    {
        ElementList list = new ElementList();
        for( int i = 0; i < engine.getPageSetup().size(); i++ )
        {
            DbField field = engine.getPageSetup().get( i );
            if( field.sourceField == null )
            {
                list.add( field );
            }
        }
        engine.setSelectedFields( list );
    }

    /**
     * Reads the next record from data.
     * 
     * @return the next record
     */
    Object readNext()
    {
        // Dispatches the next record at position in data, which may be a swapped-in payload rather
        // than the report stream.
        return readRecord( null );
    }

    /**
     * Reads the next record from data.
     * 
     * @param type if not null the type is returned in the first field
     * @return the next record
     */
    private Object readRecord( int[] type )
    {
        // Header layout: a coding byte, a type byte, then two bytes that are stepped over. The top
        // two bits of the coding byte choose how the payload length is stored.
        byte coding = data[position++];
        byte typeL = data[position++];
        position += 2;

        int length2;

        // Length classes: 0 means no payload, 64 a one-byte length, 128 a two-byte length masked
        // to 0 to 65535, and 192 a four-byte length. The two-byte read is signed, so the mask is
        // what makes lengths above 32767 come out right.
        switch( ( coding & 192 ) )
        {
            case 0:
                length2 = 0;
                break;
            case 64:
                length2 = data[position++] & 0xFF;
                break;
            case 128:
                length2 = readUShortAt( data, position ) & 0xFFFF;
                position += 2;
                break;
            case 192:
                length2 = readInt32( data, position );
                position += 4;
                break;
            default:
            {
                throw new RuntimeException( "Unknown Block Coding:" + coding + " " + typeL );
            }
        }
        // Rejects negative lengths and lengths past the end of data before any array is allocated
        // for the payload.
        checkRecordLength( length2 );
        // The payload is unmasked with the type byte of the same header, so the dispatch below
        // always works on decoded bytes.
        byte[] buf = readXoredBytes( length2, typeL );
        // The record id combines the low six bits of the coding byte with the type byte. Coding
        // 0x78 and type 0x01 give class 64 (one-byte length) and id (0x38 << 8) + 1 = 14337.
        int idL = ( ( coding & 63 ) << 8 ) + ( typeL & 0xFF );
        if( type != null )
        {
            // Tells the caller the id of the record just read, which is how readUntil,
            // readAreaRecord, readContainer and readNumberFormat notice their closing record.
            type[0] = idL;
        }
        // Most blocks open with an id and close with a later id that returns null here. Readers
        // consume the closing record through readUntil or their own loop, so ids that return null
        // still stop those loops.
        switch( idL )
        {
            // Printer configuration opens a block; its payload is applied and then all records up
            // to the closing id are dispatched normally.
            case 14337:
                readPrinterConfig( buf );
                readUntil( 14338 );
                return null;
            case 14338:
                return null;
            case 14339:
                // Reads everything up to the id right after this one, which closes this block.
                readUntil( idL + 1 );
                return null;
            case 14340:
                return null;
            case 14341:
                readPrinterConfig( buf );
                readUntil( 14342 );
                return null;
            case 14342:
                return null;
            case 14343:
                return readPaperSize( buf );
            // Records that answer with their decoded payload leave the parsing of the bytes to the
            // caller, as readArea, readContainer, readFormulaField and readFontSettings do with
            // the byte[] they get back.
            case 14344:
                return buf;
            case 14345:
                return readImageBounds( buf );
            case 14377:
                return readSortField( buf );
            case 14436:
                return readReportOptions( buf );
            case 14437:
                return null;
            case 14438:
                return readPageMarginsAndSelection( buf );
            case 14439:
                return null;
            case 14440:
                return skipAndRead( buf );
            case 14441:
                return null;
            case 14442:
                return skipPrinterEntry( buf );
            case 14444:
                return readPrinterLabels( buf );
            case 14446:
                return readCounters( buf );
            case 14447:
                return readTables( buf );
            case 14448:
                return null;
            case 14449:
                return readStringField( buf );
            case 14450:
                return readRawValue( buf );
            case 14451:
                return readDbField( buf );
            case 14454:
                return buf;
            case 14455:
                return readFormulaField( buf );
            case 14456:
                return readFormulaValue( buf );
            case 14457:
                return readGroupNumber( buf );
            case 14458:
                return readPromptField( buf );
            case 14459:
                return readWithOffset( buf );
            case 14460:
                return readBlockAlpha( buf );
            case 14461:
                return readBlockBeta( buf );
            case 14462:
                return buf;
            case 14463:
            case 14464:
                return readSummaryField( buf );
            case 14465:
                return readSqlField( buf );
            case 14466:
                return readAreaRecord( buf, idL, 27 );
            case 14467:
                return null;
            case 14468:
                return readAreaRecord( buf, idL, 24 );
            case 14469:
                return null;
            case 14470:
                return readAreaRecord( buf, idL, 33 );
            case 14471:
                return null;
            case 14472:
                return readAreaRecord( buf, idL, 30 );
            case 14473:
                return null;
            case 14474:
                return readArea( buf );
            case 14475:
                return null;
            case 14476:
                return buf;
            case 14477:
                return readContainer( buf, idL, 28 );
            case 14478:
                return null;
            case 14479:
                return readContainer( buf, idL, 29 );
            case 14480:
                return null;
            case 14481:
                return readContainer( buf, idL, 25 );
            case 14482:
                return null;
            case 14483:
                return readContainer( buf, idL, 26 );
            case 14484:
                return null;
            case 14485:
                return readContainer( buf, idL, 34 );
            case 14486:
                return null;
            case 14487:
                return readContainer( buf, idL, 31 );
            case 14488:
                return null;
            case 14489:
                return readContainer( buf, idL, 32 );
            case 14490:
                return null;
            case 14491:
                return readSortHeader( buf );
            case 14492:
                return readSortIndex( buf );
            case 14493:
                return readSortOther( buf );
            case 14494:
                return readSize( buf );
            case 14495:
                return readTextElement( buf );
            case 14496:
                return null;
            case 14497:
                return readElementRef2( buf );
            case 14498:
                return null;
            case 14499:
                return readSubreportElement( buf );
            case 14500:
                return null;
            case 14501:
                return readTextBlock( buf );
            case 14502:
                return null;
            case 14503:
                return readTextRecord( buf );
            case 14504:
                return null;
            case 14505:
                return buf;
            case 14506:
                return readBoxOrLine( buf, idL );
            case 14507:
                return null;
            case 14508:
                return readBoxOrLine( buf, idL );
            case 14509:
                return null;
            case 14510:
                return readAtPosition( buf, 0, null );
            case 14511:
                return readImage( buf );
            case 14512:
                return null;
            case 14513:
                return readSubreportRef( buf );
            case 14514:
                return null;
            case 14515:
                return readAtPosition( buf, 0, null );
            case 14516:
                return readChartOptions( buf );
            case 14517:
                return null;
            case 14518:
                // This block is not turned into report objects; a warning is logged when warnings
                // are enabled.
                if( ReportHelper.isWarning() )
                {
                    ReportHelper.warn( "Map is not supported" );
                }
                // Steps over all records up to the closing id without dispatching them, so nothing
                // inside the block changes the parser state.
                skipUntil( 14519 );
                return null;
            case 14519:
                return null;
            case 14520:
                return readCrossTabStart( buf );
            case 14521:
                return readCrossTabHeader( buf );
            case 14522:
                return null;
            case 14525:
                return readImageId( buf );
            case 14526:
                return readLinkPositions( buf );
            case 14528:
                return readParagraph( buf );
            case 14529:
                return null;
            case 14530:
                return readParagraphText( buf );
            case 14531:
                return null;
            case 14532:
                return readDataCopy( buf );
            case 14533:
                return null;
            case 14539:
                return readElementBounds( buf );
            case 14540:
                return readSectionEnd( buf );
            case 14541:
                return readSectionEndRow( buf );
            case 14542:
                return readColumnSection( buf );
            case 14543:
                return null;
            case 14544:
                return readBlockGamma( buf );
            case 14546:
                return readRowSection( buf );
            case 14547:
                return null;
            case 14548:
                return readStoredBlock( buf );
            case 14549:
                return null;
            case 14550:
                return readCellSection( buf );
            case 14551:
                return readGroupSection( buf );
            case 14552:
                return null;
            case 14555:
                return readCellHeader( buf );
            case 14556:
                return null;
            case 14557:
                return readSkippedBlock( buf );
            case 14558:
                return null;
            case 14561:
                return readEmptyBlock( buf );
            case 14562:
                return null;
            case 14563:
                return readStringArray( buf );
            case 14564:
                return readSkippedStrings( buf );
            case 14565:
                return readElementRef( buf );
            case 14566:
                return null;
            case 14567:
                return readGroupSummary( buf );
            case 14568:
                return null;
            case 14569:
                return readStringPair( buf );
            case 14570:
                return readNumberFormat();
            case 14571:
                return null;
            case 14572:
                return buf;
            case 14573:
                return readLineStyle( buf );
            case 14574:
            case 14575:
            case 14576:
            case 14577:
            case 14578:
            case 14579:
            case 14580:
            case 14581:
            // Inside a number-format block these ids only hand back their payload;
            // readNumberFormat switches on the id it receives through the type array and parses
            // the bytes itself.
            case 14582:
            case 14583:
            case 14584:
            case 14585:
            case 14586:
            case 14587:
            case 14588:
                return buf;
            case 14589:
                return readElementStyle( buf );
            case 14590:
                return buf;
            case 14591:
                return buf;
            case 14592:
                return buf;
            case 14593:
                return readFontSettings( buf );
            case 14594:
                return null;
            case 14595:
                return buf;
            case 14596:
                return readSubreportLinks( buf );
            case 14597:
                return null;
            case 14598:
                return readSubreportLink( buf );
            case 14603:
                return null;
            case 14606:
                return null;
            case 14623:
                return readChartTitle( buf );
            case 14624:
                return null;
            case 14625:
                return readChartSettings( buf );
            case 14626:
                return null;
            case 14630:
                return readChartSources( buf );
            case 14631:
                return null;
            case 14655:
                return readChartSeries( buf );
            case 14658:
                return skipString( buf );
            case 14659:
                return readZeroRecord( buf );
            case 14661:
                return readGridLine( buf );
            case 14662:
                return readTrailingValue( buf );
            case 14663:
                return null;
            case 14669:
                return readEmptyBlock( buf );
            // Unknown ids are ignored. Their payload has already been consumed, so the cursor
            // still stands on the next header.
            default:
                return null;
        }
    }

    /**
     * Skips all records without decoding them until the record with the given id was skipped.
     * 
     * @param id the id of the last record to skip
     */
    private void skipUntil( int id )
    {
        // Like readUntil it stops after the record with the given id, but it only moves the cursor
        // and runs no reader, so no field of this class changes. If the id never comes, the loop
        // runs off the end of data and the array access throws.
        int type;

        do
        {
            byte coding = data[position++];
            byte typeL = data[position++];
            position += 2;

            switch( ( coding & 192 ) )
            {
                case 64:
                    // Here position points at the one-byte length, so the length plus one skips
                    // both the length byte and the payload.
                    position += ( data[position] & 0xFF ) + 1;
                    break;
                case 128:
                    // The two-byte length is masked to unsigned and two more bytes are added for
                    // the length field itself.
                    position += ( readUShortAt( data, position ) & 0xFFFF ) + 2;
                    break;
                case 192:
                {
                    // Only the four-byte form is checked against the remaining data before it is
                    // skipped.
                    int skipLength = readInt32( data, position );
                    position += 4;
                    checkRecordLength( skipLength );
                    position += skipLength;
                    break;
                }
                // Class 0 has no payload, so only the four header bytes are skipped.
                default:
                    break;
            }
            // The id is computed the same way as in readRecord, so both methods agree on where a
            // block ends.
            type = ( ( coding & 63 ) << 8 ) + ( typeL & 0xFF );
        }
        while( type != id );
    }

    /**
     * Checks that a record length read from data fits into the remaining data.
     * 
     * @param length the record length
     */
    private void checkRecordLength( int length )
    {
        // A length is valid from 0 up to the bytes left after position. With 10 bytes left a
        // length of 11 throws, and a four-byte length with the high bit set comes out negative and
        // throws too.
        if( length < 0 || length > data.length - position )
        {
            throw new RuntimeException( "Invalid Block Length:" + length );
        }
    }

    /**
     * Reads records until the record with the given id was read.
     * 
     * @param id the id of the last record to read
     */
    private void readUntil( int id )
    {
        // One-element array that readRecord fills with the id of each record it reads.
        int[] type = new int[1];
        do
        {
            // Each record, the closing one included, is fully dispatched, so nested readers run
            // and may consume further records before control comes back here.
            readRecord( type );
        }
        while( type[0] != id );
    }

    /**
     * Read bytes from data and decodes it with the decodeXOR-key
     * 
     * @param length the count of bytes to read
     * @param decodeXOR the decodexor key
     * @return the read bytes
     */
    private byte[] readXoredBytes( int length, byte decodeXOR )
    {
        // Each payload byte is XORed with the key and position moves past the payload. Stored 0x71
        // with key 0x71 gives 0, and XORing again would give back the stored byte.
        byte[] buf = new byte[length];
        for( int i = 0; i < length; i++ )
        {
            buf[i] = (byte)( data[position++] ^ decodeXOR );
        }
        return buf;
    }

    /**
     * Reads an object from an buffer.
     * 
     * @param byteArray the buffer
     * @param pos the position in the buffer
     * @return the object at position <code>pos</code>
     */
    private Object readFrom( byte[] byteArray, int pos )
    {
        // Parses the record that starts at pos inside a payload; the caller has no need for the
        // position after it.
        return readAtPosition( byteArray, pos, null );
    }

    /**
     * Reads an object from an buffer.
     * 
     * @param byteArray the buffer
     * @param pos the position in the buffer
     * @param nextPos if not null the position after reading the objects is written into the first field of the array
     * @return the object at position <code>pos</code>
     */
    private Object readAtPosition( byte[] byteArray, int pos, int[] nextPos )
    {
        // Saves the outer buffer and cursor, so nested readers that call readNext or readUntil
        // read from byteArray only and cannot move past the payload.
        byte[] obackup = data;
        int pbackup = position;
        data = byteArray;
        position = pos;
        Object object;
        // A reader reached from here sees data.length == position when its record fills the rest
        // of the payload. readTextElement and readTextBlock test this to skip waiting for a
        // closing record that only follows in the outer stream.
        object = readRecord( null );

        data = obackup;
        if( nextPos != null )
        {
            // Reports where the nested record ended, so the caller can go on parsing the rest of
            // the payload. A record at pos 0 with a four-byte header, one length byte and six
            // payload bytes ends at 11.
            nextPos[0] = position;
        }
        // The outer cursor comes back unchanged, so nested parsing never moves the report stream.
        position = pbackup;
        return object;
    }

    /**
     * Reads the report option.
     * 
     * @param buf buffer with report options
     * @return always null
     */
    private Object readReportOptions( byte[] buf )
    {
        // Local cursor for this payload. It hides the position field inside this method.
        int[] position = new int[1];
        // The payload opens with the major version, one stepped-over byte, then the minor version.
        engine.getDataContext().setMajorVersion( readUShort( buf, position ) );
        // Marks the layout as not valid and the options as loaded before any further reading.
        engine.getDataContext().setLayoutValid( false );
        engine.getDataContext().optionsLoaded = true;
        position[0] += 1;
        engine.getDataContext().setMinorVersion( readUShort( buf, position ) );
        position[0] += 2;
        // The main report (id 0) does not store a title from this record; subreports take the
        // string as their report title.
        if( engine.id == 0 )
        {
            position[0] += readInt32( buf, position );
        }
        else
        {
            engine.getVariableStore().setReportTitle( readString( buf, position ) );
        }
        // Dispatches the rest of the options block up to its closing record.
        readUntil( 14437 );
        return null;
    }

    /**
     * Reads the page margins and the selection.
     * 
     * @param buf the buffer with margins and selection
     * @return always null
     */
    private Object readPageMarginsAndSelection( byte[] buf )
    {
        try
        {
            // Single flag byte at the start; the four margins are four-byte values at offsets 3,
            // 7, 11 and 15.
            engine.getDataContext().noPrinter = buf[0] != 0;
            int left = readInt32( buf, 1 + 2 );
            int right = readInt32( buf, 5 + 2 );
            int top = readInt32( buf, 9 + 2 );
            int bottom = readInt32( buf, 13 + 2 );
            // Flag byte at offset 46 for dissociating the page format.
            engine.getDataContext().setDissociatePageFormat( buf[44 + 2] != 0 );

            // A negative stored margin means not set. The main report then uses 360 and a
            // subreport inherits its parent's value: a stored left margin of -1 becomes 360 in the
            // main report and the parent's left margin in a subreport.
            if( engine.id == 0 )
            {
                engine.getDataContext().setMarginLeft( left < 0 ? 360 : left );
                engine.getDataContext().setMarginRight( right < 0 ? 360 : right );
                engine.getDataContext().setMarginTop( top < 0 ? 360 : top );
                engine.getDataContext().setMarginBottom( bottom < 0 ? 360 : bottom );
            }
            else
            {
                // for subreports the settings of the parent report
                ReportSettings parentSettings = engine.getParentReport2().getDataContext();
                engine.getDataContext().setMarginLeft( left < 0 ? parentSettings.getMarginLeft() : left );
                engine.getDataContext().setMarginRight( right < 0 ? parentSettings.getMarginRight() : right );
                engine.getDataContext().setMarginTop( top < 0 ? parentSettings.getMarginTop() : top );
                engine.getDataContext().setMarginBottom( bottom < 0 ? parentSettings.getMarginBottom() : bottom );
            }

            // The main report has one extra record before the tables block. It is dispatched and
            // its result dropped.
            if( engine.id == 0 )
            {
                readNext();
            }
            // readUntil dispatches the closing record too, so readTables runs here and fills
            // fields, formulas, summaries, prompts and SQL fields before the selection formulas
            // are read.
            readUntil( 14447 );
            readNext();

            // The next two records are the record selection and group selection formulas, in this
            // order. The cast fails if a different record comes.
            PropertyFormula field = (PropertyFormula)readNext(); // record selection
            String fore = field.getIdentifier();
            // The record selection's value type is kept so it can also be given to the group
            // selection formula.
            int ft = field.valueType;
            // ignore white space/empty
            if( fore != null )
            {
                // A formula of only white space is stored as null, so empty checks later see null
                // and not "   ".
                fore = fore.trim();
                if( fore.length() == 0 )
                {
                    fore = null;
                }
            }
            field.setName2( fore );
            // When the engine already holds a record selection, it is combined with the new one
            // and the new formula replaces it.
            if( engine.getReportHeaderSection() != null )
            {
                try
                {
                    // If the new formula counts as empty, the existing text is taken over alone,
                    // or appended after a newline when the new formula still has text.
                    if( PropertyFormula.isFormulaEmpty( field.getIdentifier(), field.getFlags() == 1002, engine.getDocument() ) )
                    {
                        if( field.getIdentifier() == null )
                        {
                            field.setName2( engine.getReportHeaderSection().getIdentifier() );
                        }
                        else
                        {
                            field.setName2( field.getIdentifier() + "\n" + engine.getReportHeaderSection().getIdentifier() );
                        }
                    }
                    else
                    {
                        // Two real formulas are joined with AND on its own line: "{a} > 1" and an
                        // existing "{b} = 2" give "{a} > 1\nAND\n{b} = 2".
                        field.setName2( field.getIdentifier() + "\nAND\n" + engine.getReportHeaderSection().getIdentifier() );
                    }
                }
                catch( ReportException2 e )
                {
                    // If the emptiness test throws, the two formulas are still joined with AND.
                    field.setName2( field.getIdentifier() + "\nAND\n" + engine.getReportHeaderSection().getIdentifier() );
                }
            }
            field.name = "Record_Selection";
            engine.setReportHeaderSection( field );

            field = (PropertyFormula)readNext(); // group selection
            fore = field.getIdentifier();
            if( fore != null )
            {
                fore = fore.trim();
                if( fore.length() == 0 )
                {
                    fore = null;
                }
            }
            field.setName2( fore );
            // The group selection formula gets the value type of the record selection formula,
            // saved earlier.
            field.valueType = ft;
            engine.setReportFooterSection( field );

            // sort fields
            int count2 = engine.crosstabs == null ? 0 : engine.crosstabs.length;
            // The count of sort fields stored in this report is a two-byte value at offset 37;
            // sort fields already in crosstabs are kept behind the new ones. With 2 stored and 1
            // existing the array has 3 slots: 0 and 1 are read here, and slot 2 receives the
            // existing one.
            SortField[] ar = new SortField[readUShortAt( buf, 35 + 2 ) + count2];
            for( int i = 0; i < ar.length - count2; i++ )
            {
                ar[i] = (SortField)readRecord( null );
            }
            if( count2 > 0 )
            {
                System.arraycopy( engine.crosstabs, 0, ar, ar.length - count2, count2 );
            }
            engine.crosstabs = ar;

            // Offset 39 holds the count of sorts on summary fields. They are kept apart and turned
            // into group-by-summary settings further down.
            SortField[] ownSorts = new SortField[readUShortAt( buf, 35 + 4 )];
            int k = 0;
            while( k < ownSorts.length )
            {
                ownSorts[k++] = (SortField)readRecord( null );
            }

            // Offset 41 holds the group count. Each record yields an AreaPairRenderer through
            // readAreaRecord, with group header and footer already attached.
            engine.setGroups( new AreaPairRenderer[readUShortAt( buf, 35 + 6 )] );
            for( int i = 0; i < engine.getGroups().length; i++ )
            {
                engine.getGroups()[i] = (AreaPairRenderer)readRecord( null );
            }
            // Dispatches records up to the end of this block.
            readUntil( 14439 );

            engine.clearReportElements();

            // collect all sections in report order
            List<ReportContainer> sections = new ArrayList<ReportContainer>();
            if( engine.reportHeaderArea != null )
            {
                ReportContainer[] array = engine.reportHeaderArea.sections;
                int j = 0;
                while( j < array.length )
                {
                    sections.add( array[j++] );
                }
            }
            if( engine.pageHeaderArea != null )
            {
                ReportContainer[] array = engine.pageHeaderArea.sections;
                int j = 0;
                while( j < array.length )
                {
                    sections.add( array[j++] );
                }
            }
            for( int i = 0; i < engine.getGroups().length; i++ )
            {
                AreaPairRenderer g = engine.getGroups()[i];
                // Only areas created as groups (area type 30) supply header and footer sections.
                if( ( g.getAreaType() == 30 ) && ( g.header != null ) )
                {
                    ReportContainer[] sc = g.header.sections;
                    int j = 0;
                    while( j < sc.length )
                    {
                        sections.add( sc[j++] );
                    }
                }
            }
            if( engine.detailArea != null ) // Detail
            {
                ReportContainer[] array = engine.detailArea.sections;
                int j = 0;
                while( j < array.length )
                {
                    sections.add( array[j++] );
                }
            }
            // Group footers go in reverse group order, so the innermost footer comes right after
            // the detail sections.
            for( int i = engine.getGroups().length - 1; i >= 0; i-- )
            {
                AreaPairRenderer g = engine.getGroups()[i];
                if( ( g.getAreaType() == 30 ) && ( g.footer != null ) )
                {
                    ReportContainer[] sc = g.footer.sections;
                    int j = 0;
                    while( j < sc.length )
                    {
                        sections.add( sc[j++] );
                    }
                }
            }
            if( engine.reportFooterArea != null )
            {
                ReportContainer[] array = engine.reportFooterArea.sections;
                int j = 0;
                while( j < array.length )
                {
                    sections.add( array[j++] );
                }
            }
            if( engine.pageFooterArea != null )
            {
                ReportContainer[] array = engine.pageFooterArea.sections;
                int j = 0;
                while( j < array.length )
                {
                    sections.add( array[j++] );
                }
            }

            // connect lines and boxes to the section in which they end
            for( int i = 0; i < sections.size(); i++ )
            {
                ReportElement[] elements = sections.get( i ).getElements();
                for( int j = 0; j < elements.length; j++ )
                {
                    ReportElement el = elements[j];
                    switch( el.type )
                    {
                        case 37:
                        case 38:
                            if( el.sequence != -99 )
                            {
                                ( (AbstractSection)el ).setParentRef( sections.get( el.sequence ) );
                            }
                            break;
                        default:
                            break;
                    }
                }
            }

            // automatical connect the summaries to the depending fields
            for( int i = 0; i < leadingCount + trailingCount; i++ )
            {
                SummaryField sf = engine.pictures[i];
                if( sf.getParent2() instanceof PlaceholderNode )
                {
                    PlaceholderNode nf = (PlaceholderNode)sf.getParent2();
                    try
                    {
                        sf.setParent( engine.findFieldOfType( false, mapSummaryType( nf.depth ), nf.getName() ) );
                        sf.ensureName();
                    }
                    catch( ReportException2 e )
                    {
                        ReportHelper.warn( e );
                    }
                }
            }

            // Runs after all summaries have their parents, so links between fields see the
            // resolved fields.
            ReportEnvironment.resolveFieldLinks( engine );

            // sorts use the name as fallback. so we need to apply the field names before assigning them to group fields
            for( int i = 0; i < engine.crosstabs.length; i++ )
            {
                SortField sf = engine.crosstabs[i];
                ReportField f = sf.getParent2();
                if( f != null )
                {
                    // The sort takes its parent's name so that matching by name later finds the
                    // right field.
                    sf.name = f.name;
                }
            }

            // Every sort on a summary sets sort mode 4 on the group of that summary. Operation 0
            // means direction 1, anything else direction 2.
            for( int i = 0; i < ownSorts.length; i++ )
            {
                SortField sort = ownSorts[i];
                SummaryField sf = (SummaryField)sort.getParent2();
                AreaPairRenderer p = sf.getFormat();
                GroupBySummary gbs = p.groupBySummary;
                int dir = sort.operation == 0 ? 1 : 2;
                p.setSort( 4 );
                // A new GroupBySummary gets summary type 51 and the direction. An existing one
                // only gets its type switched by direction: 53 for direction 1, 52 for direction
                // 2, so operation 0 on an existing one gives 53.
                if( gbs == null )
                {
                    p.setGroupBySummary( gbs = new GroupBySummary() );
                    gbs.setSummaryType( 51 );
                    gbs.setSortDirection( dir );
                }
                else
                {
                    if( dir == 1 )
                    {
                        gbs.setSummaryType( 53 );
                    }
                    else
                    {
                        gbs.setSummaryType( 52 );
                    }
                }
                // Set the summary field on which the summarizing is based into the grouping
                if( sf != null )
                {
                    gbs.addSummaryField( sf );
                }
            }

            // remove all summaries nested in cross tabs
            NamedList count = new NamedList();
            for( int i = 0; i < engine.pictures.length; i++ )
            {
                SummaryField sf = engine.pictures[i];
                if( sf.crossTab == null )
                {
                    count.add( sf );
                }
            }
            engine.pictures = new SummaryField[count.size()];
            count.copyTo( engine.pictures );
            return null;
        }
        catch( ReportException2 ce )
        {
            // A ReportException2 becomes an unchecked exception with the original as cause, so the
            // constructor fails instead of going on with partial settings.
            throw (RuntimeException)new RuntimeException( ce.getMessage() ).initCause( ce );
        }
    }

    /**
     * Reads the paper size.
     * 
     * @param buf the buffer with the paper size
     * @return always null as no field is needed
     */
    private Object readPaperSize( byte[] buf )
    {
        // Paper format and orientation are two-byte values at offsets 4 and 6. A failure to apply
        // them is only logged, and reading goes on.
        int paperFormat = readUShortAt( buf, 4 );
        int orientation = readUShortAt( buf, 6 );
        try
        {
            engine.getDataContext().applyPaperSize( paperFormat, orientation );
        }
        catch( ReportException2 ce )
        {
            ReportHelper.info( ce.getMessage() );
        }
        return null;
    }

    /**
     * Reads printer config.
     * 
     * @param buf the buffer with the printer config
     */
    private void readPrinterConfig( byte[] buf )
    {
        // Payloads shorter than two bytes are ignored. A nonzero first value marks a printer
        // entry, which changes nothing here.
        if( buf.length >= 2 )
        {
            int id = readUShortAt( buf, 0 );

            if( id != 0 ) // Printer entry
            {
                return;
            }

            int paperFormat;
            int orientation;
            try
            {
                // Orientation and paper size come from the configuration as integer strings, with
                // the configured defaults as fallback.
                orientation = Integer.parseInt( ReportEnvironment.config.get(
                    ConfigProperty.defaultOrientation.getKey(),
                    ConfigProperty.defaultOrientation.getDefault() ) );
                paperFormat = Integer.parseInt( ReportEnvironment.config.get(
                    ConfigProperty.defaultPaperSize.getKey(),
                    ConfigProperty.defaultPaperSize.getDefault() ) );
                try
                {
                    engine.getDataContext().applyPaperSize( paperFormat, orientation );
                }
                catch( ReportException2 ce )
                {
                    ReportHelper.info( ce.getMessage() );
                }
            }
            catch( Exception ex2 )
            {
                // Any failure while parsing or applying the configured values falls back to paper
                // size 1 and orientation 1 and logs the exception.
                try
                {
                    engine.getDataContext().applyPaperSize( 1, 1 );
                }
                catch( ReportException2 ce )
                {
                    ReportHelper.info( ce.getMessage() );
                }
                ReportHelper.info( "printer properties in Example Renderer configuration misconfigured:" + ex2 );
                ReportHelper.printStackTrace( ex2 );
            }
        }
    }

    /**
     * Reads the table and section info of the report. It will assign the Fields to the tables and read the formulas,
     * summary fields, group number fields, prompts and SQL expression fields of the report.
     * 
     * @param buf buffer with the table and section
     * @return always null
     */
    private Object readTables( byte[] buf )
    {
        // The payload starts with a nested counters record; readCounters turns it into nine
        // counts. Slot 1 is database fields, 2 formulas, 3 special fields, 4 summaries, 5 group
        // numbers, 6 prompts, 7 running totals and 8 SQL expressions.
        int[] c = (int[])readFrom( buf, 0 );

        int fold = engine.getPageSetup() == null ? 0 : engine.getPageSetup().size();
        // Room for the new database fields plus those already selected.
        ElementList ful = new ElementList( c[1] + fold );

        // database fields
        for( int i = 0; i < c[1]; i++ )
        {
            // Each database field is a separate record that follows in the stream, in stored index
            // order, which resolveField relies on for kind 0.
            DbField field = (DbField)readNext();
            ful.add( field );

            String bn = field.name;
            // When the first table source has the alias "Query", field names are moved onto that
            // alias: "Orders.Id" becomes "Query.Id". Any exception, including a name without a
            // dot, leaves the name as read.
            if( !bn.startsWith( "Query." ) && engine.getCache().getTableSourceCount() > 0 )
            {
                try
                {
                    if( engine.getCache().getConnection( 0 ).getTable( 0 ).getAlias().equals( "Query" ) )
                    {
                        bn = field.name = "Query" + bn.substring( bn.indexOf( '.' ), bn.length() );
                    }
                }
                catch( Exception e )
                {
                    // ignore
                }
            }
            if( bn != null )
            {
                if( bn.indexOf( '.' ) != -1 )
                {
                    // The table alias is the part before the first dot: "Query.Id" gives "Query".
                    bn = bn.substring( 0, bn.indexOf( '.' ) );
                }

                TableSource conn = null;
                try
                {
                    // Looks the table up by alias. If it is unknown, a table with that alias is
                    // added to the first connection, or to a new connection with null parameters
                    // when there is none.
                    conn = engine.getCache().getTableSourceByAlias( bn );
                }
                catch( ReportException2 e )
                {
                    try
                    {
                        DatabaseTables tables = engine.getCache();
                        conn = ( tables.getConnectionCount() > 0
                            ? tables.getConnection( 0 )
                            : tables.setConnectionParams( null, null, null, null, null, null ) ).getOrAddTable( bn, bn );
                    }
                    catch( ReportException2 e2 )
                    {
                        ReportHelper.printStackTrace( e2 );
                    }
                }

                // Columns are matched by short name: an existing column with that name is replaced
                // by the field, otherwise the field is attached as a new column.
                boolean tc = conn.findColumn( field.shortName ) != null;

                if( !tc )
                {
                    conn.attachColumn( field );
                }
                else
                {
                    // a column with the same name exists already
                    conn.replaceColumn( field );
                }
            }
        }
        // Only when this stream had database fields are the earlier selected fields merged in,
        // matched by name, and the selection replaced.
        if( ful.size() > 0 )
        {
            for( int i = 0; i < engine.getPageSetup().size(); i++ )
            {
                DbField field = engine.getPageSetup().get( i );
                if( ful.indexOf( field.getName() ) == -1 )
                {
                    ful.add( field );
                }
            }
            engine.setSelectedFields( ful );
        }

        // read formulas
        engine.sections = new PropertyFormula[c[2]];
        for( int i = 0; i < c[2]; i++ )
        {
            engine.sections[i] = (PropertyFormula)readNext();
        }

        // read special fields
        engine.areas = new SpecialField[c[3]];
        for( int i = 0; i < c[3]; i++ )
        {
            engine.areas[i] = (SpecialField)readNext();
        }

        // reads the summaries
        int count = engine.pictures == null ? 0 : engine.pictures.length;
        leadingCount = c[4];
        trailingCount = c[7];
        SummaryField[] ar = new SummaryField[leadingCount + trailingCount + count];
        for( int i = 0; i < leadingCount; i++ )
        {
            ar[i] = (SummaryField)readNext();
        }
        if( count > 0 )
        {
            System.arraycopy( engine.pictures, 0, ar, leadingCount + trailingCount, count );
        }
        engine.pictures = ar;

        // read group number fields
        engine.textFields = new GroupNumberField[c[5]];
        for( int i = 0; i < c[5]; i++ )
        {
            engine.textFields[i] = (GroupNumberField)readNext();
        }

        // read prompts
        PromptField[] fields2 = engine.getFormulaDefinitions();
        engine.setFormulaDefinitions( new PromptField[c[6]] );
        for( int i = 0; i < c[6]; i++ )
        {
            PromptField field = engine.getFormulaDefinitions()[i] = (PromptField)readNext();

            // take over the table source of a prompt with the same parameter name
            if( fields2 != null )
            {
                for( int j = 0; j < fields2.length; j++ )
                {
                    // A new prompt with the same stored procedure parameter name takes over the
                    // earlier prompt's table source. A prompt without a match has both its
                    // parameter name and table source cleared.
                    if( fields2[j].sprocParameterName.equals( field.sprocParameterName ) )
                    {
                        field.tableSource = fields2[j].tableSource;
                        field = null;
                        break;
                    }
                }
            }
            if( field != null )
            {
                field.sprocParameterName = null;
                field.tableSource = null;
            }
        }

        // read Running totals
        for( int i = leadingCount; i < leadingCount + trailingCount; i++ )
        {
            engine.pictures[i] = (SummaryField)readNext();
        }

        // read SQL expression fields
        count = engine.charts == null ? 0 : engine.charts.length;
        // New SQL expression fields come first and those already present follow after them.
        SqlField[] sqlFields = new SqlField[c[8] + count];
        for( int i = 0; i < c[8]; i++ )
        {
            sqlFields[i] = (SqlField)readNext();
        }
        if( count > 0 )
        {
            System.arraycopy( engine.charts, 0, sqlFields, c[8], count );
        }
        engine.charts = sqlFields;

        // Consumes the rest of the block up to its closing record.
        readUntil( 14448 );
        return null;
    }

    /**
     * Read the counters fields.
     * 
     * @param buf the buffer
     * @return the counter
     */
    private Object readCounters( byte[] buf )
    {
        // Nine two-byte counts at offsets 0, 2, ..., 16, in the order readTables uses.
        int[] count = new int[9];
        for( int i = 0; i < 9; i++ )
        {
            count[i] = readUShortAt( buf, 2 * i );
        }
        return count;
    }

    /**
     * Resolves an field source entry in binary data to field in the report.
     * 
     * @param pos the kind of the referenced field
     * @param buf the index of the referenced field
     * @param engine the report
     * @param value2 the offset of the running totals in the summary fields
     * @return the resolved field object
     */
    private static ReportField resolveField( int pos, int buf, ReportEngine2 engine, int value2 )
    {
        // A negative index means no field. readFieldRef reads the index signed, so stored bytes
        // 0xFF 0xFF give 255 + (-1 << 8) = -1 and therefore null.
        if( buf < 0 )
        {
            return null;
        }
        switch( pos )
        {
            case 0:
                // A database field that resolveAlias mapped to a source field hands out that
                // source field instead.
                DbField field = engine.getPageSetup().get( buf );
                if( field.sourceField != null )
                {
                    return field.sourceField;
                }
                return field;
            case 1:
                return engine.sections[buf];
            case 2:
                return engine.pictures[buf];
            case 3:
                return engine.areas[buf];
            case 4:
                return engine.textFields[buf];
            case 5:
                return engine.getFormulaDefinitions()[buf];
            // Kind 9 indexes running totals, which sit behind the value2 ordinary summaries: with
            // value2 = 3, index 1 is pictures[4].
            case 9:
                return engine.pictures[buf + value2];
            case 10:
                return engine.charts[buf];
            default:
                return null;
        }
    }

    /**
     * Reads the field reference.
     * 
     * @param buf the buffer with the reference
     * @param pList the position
     * @return the field reference
     */
    private ReportField readFieldRef( byte[] buf, int[] pList )
    {
        // A reference holds a name string, which is stepped over, a kind byte and a two-byte
        // index. Only arrays already filled can resolve it, so references must come after the
        // fields they point to in the stream.
        readString( buf, pList );
        return resolveField( buf[pList[0]++], readUShort( buf, pList ), engine, leadingCount );
    }

    /**
     * Reads the place holder.
     * 
     * @param buf buffer with the place holder
     * @param pList the position
     * @return the place holder
     */
    private PlaceholderNode readPlaceholder( byte[] buf, int[] pList )
    {
        // The name is kept together with the depth byte, which mapSummaryType later turns into the
        // field type used to find the real field; the two-byte index is stepped over.
        String name = readString( buf, pList );
        PlaceholderNode nc = new PlaceholderNode();
        nc.depth = buf[pList[0]++];
        nc.setName( name );
        readUShort( buf, pList );

        return nc;
    }

    /**
     * Reads an formula field.
     * 
     * @param buf the buffer of formula field
     * @return the read formula field
     */
    private ReportField readFormulaField( byte[] buf )
    {
        // Set as lastField before any nested record is read, so a nested string record stores its
        // value type on this formula.
        PropertyFormula field;
        field = new PropertyFormula( engine );
        lastField = field;
        int[] pList = new int[1];
        // The payload starts with a nested record holding the formula body; pList then points
        // behind it, and the body is parsed with that cursor.
        byte[] raw = (byte[])readAtPosition( buf, 0, pList );
        field.name = (String)readAtPosition( raw, 0, pList );
        // A counted list of entries, each a string, one byte and a two-byte value, is stepped over
        // to reach the formula text.
        int count = readUShort( raw, pList );
        for( int i = 0; i < count; i++ )
        {
            readString( raw, pList );
            pList[0]++;
            readUShort( raw, pList );
        }
        // Formula itself
        String use = readString( raw, pList );
        // Table aliases in braces are replaced by their mapped names before the text is stored.
        field.setTextRaw( ReportFormulaUtil.substituteTokens( use, engine.getCache().getAliasMap() ) );
        byte type2 = raw[pList[0]];
        // Type bytes 0 to 2 are kept; everything else, negative bytes included, counts as 3.
        if( type2 < 3 )
        {
            field.formulaType = type2;
        }
        else
        {
            field.formulaType = 3;
        }
        pList[0] += 16; // Simply skip information for enumeration
        if( raw.length > pList[0] )
        {
            // The flag byte after the sixteen stepped-over bytes chooses 1002 when it is 1 and
            // 1001 otherwise; bodies that end before it get 1001.
            field.setFlags( raw[pList[0]] == 0x01 ? 1002 : 1001 );
        }
        else
        {
            field.setFlags( 1001 );
        }
        return field;
    }

    /**
     * Replace <code>{aliasMap.key}</code> with <code>{aliasMap.value}</code>
     * 
     * @param text the text
     * @param map a Map containing aliases
     * @return the modified text
     */
    static final String substituteTokens( String text, HashMap<String, String> map )
    {
        // Without a map the text is returned unchanged. Otherwise each key in braces is replaced
        // by its value in braces, for example map Old=New turns "{Old}.x + {Old}" into "{New}.x +
        // {New}".
        if( map == null )
        {
            return text;
        }
        StringBuilder temp = new StringBuilder( text );
        // Keys are processed in HashMap iteration order, so a later key also sees text produced by
        // earlier replacements.
        String[] keys = map.keySet().toArray( new String[map.size()] );
        for( int i = 0; i < keys.length; i++ )
        {
            String key = "{" + keys[i] + "}";
            int pos;
            while( ( ( pos = temp.indexOf( key ) ) ) >= 0 )
            {
                String newKey = map.get( keys[i] );
                // The replaced span is the key plus its two braces. The search starts at the
                // beginning again after each replacement, so every occurrence is replaced.
                temp = temp.replace( pos, pos + keys[i].length() + 2, "{" + newKey + "}" );
            }
        }
        return temp.toString();
    }

    /**
     * Reads an db field.
     * 
     * @param buf the buffer with the field data
     * @return the read field
     */
    private DbField readDbField( byte[] buf )
    {
        // Set as lastField before the short name record is read, so the nested string record
        // writes its value type onto this field.
        DbField field = new DbField( engine );
        lastField = field;

        // The payload is parsed with the shared cursor, like readAtPosition does, because further
        // bytes are read from it after the nested record; the outer buffer is restored below.
        byte[] backup = data;
        int pbackup = position;
        data = buf;
        position = 0;
        field.shortName = (String)readNext();
        // A two-byte name length sits two bytes after the nested record, and the name bytes start
        // four bytes after it.
        int length = readUShortAt( buf, position + 2 );
        position += 4;
        String fullName;
        // A name that starts with control bytes is trimmed: leading bytes below 32 are skipped,
        // the name ends at the next byte below 32, and length is set one past the name so that
        // length - 1 below covers exactly the name. Bytes 0x01 'A' '.' 'B' 0x00 give "A.B". Signed
        // bytes from 0x80 up also count as below 32.
        if( buf[position] < 32 )
        {
            int endPos = position + length;
            while( position < endPos && buf[position] < 32 )
            {
                position++;
            }
            length = endPos - position;
            int i = position;
            while( i < position + length && buf[i] >= 32 )
            {
                i++;
            }
            length = i - position + 1;
        }
        try
        {
            // The name is decoded as Cp1252; if that fails, with the platform default charset.
            fullName = new String( buf, position, length - 1, "Cp1252" );
        }
        catch( Throwable e )
        {
            fullName = new String( buf, position, length - 1 );
        }
        try
        {
            // setName may reject the name; the name is then stored directly.
            field.setName( fullName );
        }
        catch( Exception e )
        {
            field.name = fullName;
        }
        data = backup;
        position = pbackup;

        Datasource conn = engine.getCache().getConnectionCount() > 0 ? engine.getCache().getConnection( 0 ) : null;
        // With one connection holding a single table defined by SQL text, the field keeps its name
        // and no alias is applied.
        if( conn != null && conn.getTableCount() == 1 )
        {
            TableSource table = conn.getTable( 0 );
            if( table.getSql() != null && table.getSql().length() > 0 )
            {
                // simple SQL table => field should remain
                return field;
            }
        }
        return resolveAlias( engine.getCache(), field );
    }

    /**
     * replace the field name of <code>field</code> if an alias is defined.
     * 
     * @param tables the database tables
     * @param field the field
     * @return the field, with modified field name and source field if an alias is defined
     */
    static DbField resolveAlias( DatabaseTables tables, DbField field )
    {
        // The alias map is keyed by the full field name. With a hit the field is renamed, or when
        // renaming throws it becomes the alias value plus "." plus the short name.
        if( tables.getAliasMap() != null )
        {
            String val = tables.getAliasMap().get( field.name );

            if( val != null )
            {
                try
                {
                    field.setName( val );
                }
                catch( Exception e )
                {
                    field.name = val + "." + field.shortName;
                }
                // The source field is only searched when both maps exist; otherwise the renamed
                // field is returned as it is.
                if( tables.getSourceFieldMap() == null )
                {
                    return field;
                }

                if( tables.getFormulaMap() == null )
                {
                    return field;
                }

                // The source field map is checked first, then the formula map. A hit becomes
                // sourceField, which assignFieldList and resolveField then use in place of this
                // field.
                ReportField df = (ReportField)tables.getSourceFieldMap().get( val );
                if( df == null )
                {
                    df = (ReportField)tables.getFormulaMap().get( val );
                }
                if( df != null )
                {
                    field.sourceField = df; // just map the source field if resolved => otherwise keep its name
                }
            }
        }

        return field;
    }

    /**
     * Read raw value.
     * 
     * @param buf the value data
     * @return the value data/field.
     */
    private Object readRawValue( byte[] buf )
    {
        // The payload is a single nested record whose result is handed back as is.
        return readFrom( buf, 0 );
    }

    /**
     * Reads an String field.
     * 
     * @param buf the string data
     * @return the string
     */
    private Object readStringField( byte[] buf )
    {
        // Four-byte length, then the UTF-8 text. The two-byte value type follows at offset length
        // + 3, so with length 5 it is bytes 8 and 9.
        int length = readInt32( buf, 0 );
        String value = decodeUtf8( buf, 4, length );
        // Writes onto lastField, so this record must come after the record that created the field
        // it belongs to.
        lastField.valueType = ReportXmlUtil.normalizeType( readUShortAt( buf, length + 2 + 1 ) );
        return value;
    }

    /**
     * Reads an formula value.
     * 
     * @param buf buffer with value data
     * @return the formula value
     */
    private ReportField readFormulaValue( byte[] buf )
    {
        int[] pList = new int[1];
        SpecialField field = new SpecialField( engine );
        lastField = field;
        // The nested record is read only to find its end; the operation is always the last payload
        // byte.
        readAtPosition( buf, 0, pList );
        field.operation = buf[buf.length - 1];
        return field;
    }

    /**
     * Reads an group number field.
     * 
     * @param buf the buffer with the field data
     * @return the read field.
     */
    private ReportField readGroupNumber( byte[] buf )
    {
        GroupNumberField field = new GroupNumberField( engine );
        lastField = field;
        int[] pList = new int[1];
        readAtPosition( buf, 0, pList );
        // The first byte after the nested record is assigned directly and the byte two further on
        // goes through setGroupNumber.
        field.groupNumber = buf[pList[0]];
        field.setGroupNumber( buf[pList[0] + 2] );
        return field;
    }

    /**
     * Reads an prompt field.
     * 
     * @param buf the buffer with prompt data
     * @return the read field
     */
    private Object readPromptField( byte[] buf )
    {
        // Set as lastField before nested records are read, so a nested string record writes onto
        // this prompt.
        PromptField field = new PromptField( engine );
        lastField = field;
        int[] pList = new int[1];

        field.name = (String)readAtPosition( buf, 0, pList );

        int linkId = readUShort( buf, pList );
        field.linkId = new Integer( linkId );

        // Prompt text, two stepped-over bytes, then a help text that is read and dropped.
        field.promptText = readString( buf, pList );
        pList[0] += 2;

        readString( buf, pList ); // help text

        pList[0] += 3;

        // The type byte after three stepped-over bytes decides how default values and range limits
        // are decoded below.
        field.valueType = ReportXmlUtil.normalizeType( buf[pList[0]] );
        pList[0]++;

        int valueCount = readUShort( buf, pList );
        if( valueCount > 0 )
        {
            // read all default values
            Object[] defaultValues = new Object[valueCount];

            for( int i = 0; i < valueCount; i++ )
            {
                // Each default value has a two-byte length in front; it is only used to step over
                // values of types not handled here.
                int formularlen = readUShort( buf, pList );
                switch( field.valueType )
                {
                    case 6:
                    {
                        // Currency and number values are stored as double bits scaled by 100: a
                        // stored 1234.0 becomes 12.34.
                        defaultValues[i] = new Double( Double.longBitsToDouble( readLong( buf, pList ) ) / 100.0 );
                        break;
                    }
                    case 7:
                    {
                        defaultValues[i] = new Double( Double.longBitsToDouble( readLong( buf, pList ) ) / 100.0 );
                        break;
                    }
                    case 8:
                    {
                        defaultValues[i] = readUShort( buf, pList ) != 0;
                        break;
                    }
                    case 9:
                    {
                        defaultValues[i] = readDate( buf, pList );
                        break;
                    }
                    case 10:
                    {
                        defaultValues[i] = readTime( buf, pList );
                        break;
                    }
                    case 11:
                    {
                        defaultValues[i] = readString( buf, pList );
                        break;
                    }
                    case 15:
                    {
                        defaultValues[i] = readTimestamp( buf, pList );
                        break;
                    }
                    default:
                    {
                        // Unknown types are skipped by their length and logged, and their slot
                        // keeps null.
                        pList[0] += formularlen; // ignore data
                        ReportHelper.info( Messages.getMsg( "UnknownDatatype", new Integer( field.valueType ),
                            new Integer( formularlen ) ) );
                        break;
                    }
                }
            }
            try // the values can be invalid for the value type
            {
                // Conversion to the prompt's value type may throw; then all default values are
                // dropped and the error is logged.
                TypedValue[] finalVals = new TypedValue[defaultValues.length];
                for( int i = 0; i < finalVals.length; i++ )
                {
                    finalVals[i] = new TypedValue( defaultValues[i], null, field.getValueType() );
                }
                field.setDefaultValues( finalVals );
            }
            catch( IllegalArgumentException e )
            {
                ReportHelper.error( "Default values had to be ignored" );
                ReportHelper.printStackTrace( e );
            }
        }

        // Range data is always present. The maximum is stored before the minimum, then a dropped
        // string, then date, time and timestamp limits as minimum and maximum pairs.
        field.useRange = readUShort( buf, pList ) == 1; // enables the range limits

        Double maxValue = new Double( Double.longBitsToDouble( readLong( buf, pList ) ) );
        Double minValue = new Double( Double.longBitsToDouble( readLong( buf, pList ) ) );

        readString( buf, pList );
        Date minDate = readDate( buf, pList );
        Date maxDate = readDate( buf, pList );

        Time timeMin = readTime( buf, pList );
        Time timeMax = readTime( buf, pList );

        Timestamp timeStampMin = readTimestamp( buf, pList );
        Timestamp timeStampMax = readTimestamp( buf, pList );

        // The limits are only used when the range flag is set, and the pair matching the value
        // type is taken; number, currency and string prompts (6, 7, 11) use the numeric pair.
        if( field.useRange )
        {
            switch( field.valueType )
            {
                case 6:
                case 7:
                case 11:
                    field.minValue = minValue;
                    field.maxValue = maxValue;
                    break;
                case 9:
                    field.minValue = minDate;
                    field.maxValue = maxDate;
                    break;
                case 10:
                    field.minValue = timeMin;
                    field.maxValue = timeMax;
                    break;
                case 15:
                    field.minValue = timeStampMin;
                    field.maxValue = timeStampMax;
                    break;
                default:
                    break;
            }
        }
        pList[0] += 3;

        // A flag value of 1 makes the prompt not editable.
        field.setEditable( readUShort( buf, pList ) != 1 );
        field.allowMultipleValues = readUShort( buf, pList ) == 1;

        // Two flags in a row choose discrete (0) or range (1); when both are set the second wins.
        if( readUShort( buf, pList ) == 1 )
        {
            field.discreteOrRangeType = 0;
        }
        if( readUShort( buf, pList ) == 1 )
        {
            field.discreteOrRangeType = 1;
        }
        field.ranged = readUShort( buf, pList ) == 1;
        field.valueLength = readUShort( buf, pList );
        field.defaultEnabled = readUShort( buf, pList ) == 1;
        field.sprocParameterName = readString( buf, pList );

        // optional data of newer versions
        if( buf.length > pList[0] )
        {
            if( readUShort( buf, pList ) == 1 )
            {
                field.discreteOrRangeType = 2;
            }
            pList[0] += 2;
            field.visible = buf[pList[0]] == 1;
            pList[0] += 4;
            // load descriptions
            String[] descriptions = new String[valueCount];
            for( int i = 0; i < valueCount; i++ )
            {
                descriptions[i] = readString( buf, pList );
            }
            field.setDescriptions( descriptions );
        }
        try
        {
            String behaviour = ReportEnvironment.config.get( ConfigProperty.promptBehavior.getKey() );
            // default values are always used in subreports
            if( ( engine.id > 0 ) || ( ( behaviour != null )
                && ( behaviour.equalsIgnoreCase( "TAKE_VALUE_FROM_DEFAULT_VALUES" ) ) ) )
            {
                field.applyDefaultValues();
            }
        }
        catch( ReportException2 e )
        {
            ReportHelper.error( e );
        }

        return field;
    }

    /**
     * Reads an sort field.
     * 
     * @param buf buffer with sort field
     * @return the sort field
     */
    private Object readSortField( byte[] buf )
    {
        // Set as lastField so a nested string record can write onto this sort field.
        SortField sortField = new SortField( engine );
        lastField = sortField;
        int[] p = new int[1];
        sortField.setParent( readFieldRef( buf, p ) );
        sortField.operation = buf[p[0]];
        // Operation 0 means direction 1, any other value direction 2.
        int dir = sortField.operation == 0 ? 1 : 2;
        // Inside a chart, each sort record configures the group at chartSeriesIndex and then moves
        // the index on, so successive sort records go to successive groups.
        if( ( contextObject != null ) && ( contextObject instanceof ChartOptions ) )
        {
            ChartOptions co = (ChartOptions)contextObject;
            AreaPairRenderer gbs = co.getGroup( chartSeriesIndex );
            GroupBySummary gbsum = gbs.groupBySummary;

            gbsum.setSortDirection( dir );
            // Only with a top-N count is the summary type switched by direction: 52 for direction
            // 2, 53 for direction 1.
            if( gbsum.getN() > 0 )
            {
                if( gbsum.getSortDirection() == 2 )
                {
                    gbsum.setSummaryType( 52 );
                }
                else if( gbsum.getSortDirection() == 1 )
                {
                    gbsum.setSummaryType( 53 );
                }
            }
            gbs.setGroupBySummary( gbsum );
            co.setGroup( gbs, chartSeriesIndex );
            chartSeriesIndex++;
        }
        return sortField;
    }

    /**
     * Reads sort field header.
     * 
     * @param buf the buffer with the sort field
     * @return array with the index of the sort field
     */
    private Object readSortHeader( byte[] buf )
    {
        // A three-slot array is started with the high byte of the first two-byte value: bytes 0x02
        // 0x07 give 519 / 256 = 2. readSortIndex and readSortOther fill slots 1 and 2.
        int[] counter = new int[3];
        counter[0] = readUShortAt( buf, 0 ) / 256;
        return counter;
    }

    /**
     * Reads sort index field.
     * 
     * @param buf the buffer with the sort index
     * @return array with the index of the sort index field
     */
    private Object readSortIndex( byte[] buf )
    {
        int[] p = new int[1];
        // The nested record provides the array started by readSortHeader; the next two-byte value
        // goes into slot 1.
        int[] counter = (int[])readAtPosition( buf, 0, p );
        counter[1] = readUShort( buf, p );
        return counter;
    }

    /**
     * Reads "Other" sort field.
     * 
     * @param buf the buffer with the "Other" sort field
     * @return array with the index of the "Other" sort field
     */
    private Object readSortOther( byte[] buf )
    {
        int[] p = new int[1];
        // The nested record provides the array filled so far; the next two-byte value goes into
        // slot 2.
        int[] counter = (int[])readAtPosition( buf, 0, p );
        counter[2] = readUShort( buf, p );
        return counter;
    }

    /**
     * Reads an summary field.
     * 
     * @param buf the buffer with summary field
     * @return the read summary field
     */
    private ReportField readSummaryField( byte[] buf )
    {
        // Set as lastField so a nested string record can write onto this summary.
        SummaryField field = new SummaryField( engine );
        lastField = field;
        int[] pList = new int[1];
        // The nested record holds the summary body; the reset condition and the change condition
        // follow it in the outer payload.
        byte[] raw = (byte[])readAtPosition( buf, 0, pList );

        // reset condition
        byte classicReset = buf[pList[0]++];
        switch( classicReset )
        {
            case 1:
                // Kind 1 holds a field reference when at least four bytes remain and a group
                // number otherwise; kind 2 is always a group number and kind 3 always a field
                // reference.
                if( ( buf.length - pList[0] ) >= 4 )
                {
                    field.resetField = PropertyFormula.convertToUserFormula( readFieldRef( buf, pList ) );
                    break;
                }
                field.resetGroupNumber = readUShort( buf, pList );
                break;
            case 2:
                field.resetGroupNumber = readUShort( buf, pList );
                break;
            case 3:
                field.resetField = PropertyFormula.convertToUserFormula( readFieldRef( buf, pList ) );
                break;
            default:
                break;
        }

        // change condition
        byte type = buf[pList[0]++];

        // Both condition kinds are kept in one value, reset in the high byte: reset 2 and change 3
        // give 0x203 = 515.
        field.typeFlags = classicReset << 8 | type;
        switch( type )
        {
            case 1:
                if( ( buf.length - pList[0] ) >= 4 )
                {
                    field.changeField = PropertyFormula.convertToUserFormula( readFieldRef( buf, pList ) );
                    break;
                }
                field.groupNumber3 = readUShort( buf, pList );
                break;
            case 2:
                field.groupNumber3 = readUShort( buf, pList );
                break;
            case 3:
                field.changeField = PropertyFormula.convertToUserFormula( readFieldRef( buf, pList ) );
                break;
            default:
                break;
        }

        // pList is now set to the position after the nested name record inside raw, and the rest
        // of the body is read from raw.
        field.name = (String)readAtPosition( raw, 0, pList );
        // Each summary read is added to engine.pictures, creating a one-element array when there
        // is none yet.
        if( engine.pictures == null )
        {
            engine.pictures = new SummaryField[1];
            engine.pictures[0] = field;
        }
        else
        {
            engine.pictures = (SummaryField[])ReportDatabase.appendField( engine.pictures, field );
        }
        if( ( field.name == null ) || ( field.name.length() == 0 ) )
        {
            // A summary stored without a name gets one generated.
            field.ensureName();
        }
        // The operation is the high byte of a two-byte value: 0x0500 gives 5.
        field.operation = readUShort( raw, pList ) >> 8;
        field.summaryNth = readUShort( raw, pList );

        // The summarized field is only a placeholder here; readPageMarginsAndSelection and
        // readChartSources replace it with the real field later.
        field.setParent( readPlaceholder( raw, pList ) );
        field.secondField = readFieldRef( raw, pList );
        // The percent flag is read from the byte after the second field; when raw is longer than
        // four bytes the byte four from the end is read after it and decides the result.
        if( pList[0] < raw.length )
        {
            field.setShowAsPercentValue( raw[pList[0]] == 1 );
        }
        if( raw.length - 4 > 0 )
        {
            field.setShowAsPercentValue( raw[raw.length - 4] == 1 );
        }
        return field;
    }

    /**
     * Reads an sql field.
     * 
     * @param buf the buffer with sql field
     * @return the read sql field
     */
    private ReportField readSqlField( byte[] buf )
    {
        SqlField field = new SqlField( engine );
        lastField = field;
        int[] pList = new int[1];
        // The name is a nested record at the start; the SQL text follows it, with surrounding
        // white space removed.
        field.name = (String)readAtPosition( buf, 0, pList );
        field.sqlText = readString( buf, pList );
        if( field.sqlText != null )
        {
            field.sqlText = field.sqlText.trim();
        }
        return field;
    }

    /**
     * Reads a area record.
     * 
     * @param buf the buffer with area data
     * @param type the record type of the area
     * @param end the area type
     * @return the correspondig <code>AreaPairRenderer</code>
     */
    private Object readAreaRecord( byte[] buf, int type, int end )
    {
        int[] pList = new int[1];
        AreaPairRenderer area = new AreaPairRenderer( engine );
        // Element reference records inside this block configure the new area, and contextObject
        // keeps pointing at it after the method returns.
        contextObject = area;
        area.setAreaType( end );
        // The first Area2 inside the block becomes the header and every later one the footer, so
        // with more than two the last one wins.
        boolean use = true;
        do
        {
            Object o = readRecord( pList );
            if( o instanceof Area2 )
            {
                if( use )
                {
                    area.header = (Area2)o;
                }
                else
                {
                    area.footer = (Area2)o;
                }
                use = false;
            }
        }
        while( pList[0] != type + 1 );
        // The areas are stored on the engine by block type; a group area is only returned, and
        // readPageMarginsAndSelection places it in the group array.
        switch( type )
        {
            case 14466: // Report Header/Footer
            {
                engine.reportHeaderArea = area.header;
                engine.reportFooterArea = area.footer;
                break;
            }
            case 14468: // Page Header/Footer
            {
                engine.pageHeaderArea = area.header;
                engine.pageFooterArea = area.footer;
                break;
            }
            case 14470: // Detail Section
            {
                engine.detailArea = area.header;
                break;
            }
            case 14472: // Group
            {
                int sortDirection = AreaPairRenderer.SORT_ASC;
                // A group's sort is descending when the two-byte value at offset 2 is nonzero; the
                // repeat-header flag at offset 6 is only read when the payload is longer than four
                // bytes.
                if( readUShortAt( buf, 2 ) != 0 )
                {
                    sortDirection = AreaPairRenderer.SORT_DESC;
                }
                area.setSortRaw( sortDirection );
                if( buf.length > 4 )
                {
                    area.repeatGroupHeader = readUShortAt( buf, 6 ) != 0;
                }
                break;
            }
            default:
                break;
        }
        return area;
    }

    /**
     * Reads an element ref.
     * 
     * @param buf the buffer with element refs
     * @return <code>null</code> always
     */
    private Object readElementRef( byte[] buf )
    {
        // What the reference configures depends on contextObject: a group area, a chart, or a
        // crosstab header or section element.
        int[] pList = new int[1];
        if( contextObject instanceof AreaPairRenderer )
        {
            AreaPairRenderer area2 = (AreaPairRenderer)contextObject; // group

            area2.setField( readFieldRef( buf, pList ) );
            // A group with no grouping field only records a warning for real groups. The method
            // then returns before its closing record, which the enclosing loop in readAreaRecord
            // reads as an ignored record.
            if( area2.getField() == null )
            {
                if( area2.getAreaType() == 30 )
                {
                    engine.recordError( ReportExceptions.create( ErrorCode.Parser_Misc_Warning,
                        "Group without grupping field." ) );
                }
                return null;
            }
            // The print section byte comes first, then the sort byte, then two stepped-over bytes
            // and a string. The field gets this area as its format so the group can be found from
            // the field.
            area2.setPrintSection( buf[pList[0]] );
            area2.getField().setFormat( area2 );
            pList[0] += 1;
            area2.setSort( buf[pList[0]] );
            pList[0] += 2;
            String value = readString( buf, pList );
            // With sort 3 the string is the name of the group that collects the other values.
            if( area2.getSort() == 3 )
            {
                if( area2.valueRanges == null )
                {
                    area2.valueRanges = new ValueRangeList();
                }
                area2.valueRanges.setOthersGroupName( value );
            }
            int groupLimit = readUShort( buf, pList );
            int discardTopLast = readUShort( buf, pList ) != 0 ? 1 : 0;
            String otherValue = readString( buf, pList );

            // A positive group limit turns on top-N through a new GroupBySummary, with "Other" as
            // default name when no name is stored and the discard flag reduced to 0 or 1.
            if( groupLimit > 0 )
            {
                area2.setGroupBySummary( new GroupBySummary() );
                if( ( otherValue == null ) || ( otherValue.length() == 0 ) )
                {
                    otherValue = "Other"; // Default for others
                }
                area2.groupBySummary.setOtherName( otherValue );
                if( groupLimit < 0 )
                {
                    groupLimit = 0;
                }
                area2.groupBySummary.setN( groupLimit );
                area2.groupBySummary.setBySummaryOthers( discardTopLast != 0 ? 1 : 0 );
            }

            area2.groupName = (GroupNumberField)readFieldRef( buf, pList );

            // The group name field is bound to the grouping field, uses this area as format and
            // takes over the grouping field's value type.
            if( area2.groupName != null )
            {
                area2.groupName.setParent( area2.getField() );
                area2.groupName.setFormat( area2 );
                area2.groupName.valueType = area2.getField().valueType;
            }
            readFieldRef( buf, pList ); // second sort field, unused
            // Twelve stepped-over bytes; only newer, longer payloads carry the group name formula,
            // the custom name field and the mode in the last byte.
            pList[0] += 12;
            if( buf.length > pList[0] )
            {
                area2.setGroupNameFormula( (PropertyFormula)readFieldRef( buf, pList ) );
                readUShort( buf, pList ); // use custom group name, given by customizeNameMode below
                ReportField nameField = readFieldRef( buf, pList );
                if( nameField instanceof DbField )
                {
                    area2.setGroupNameField( (DbField)nameField );
                }
                readFieldRef( buf, pList );
                area2.customizeNameMode = buf[buf.length - 1];
            }
        }
        // chart options group
        else if( contextObject instanceof ChartOptions )
        {
            ChartOptions co = (ChartOptions)contextObject;
            AreaPairRenderer gbs;
            // In a chart the referenced field is always added as a source. Only a field that is
            // not a summary chooses a group, and chartSeriesIndex starts at 0 again so later sort
            // and series records begin with that chart's first group.
            ReportField f = readFieldRef( buf, pList );
            co.addSource( f );
            if( !( f instanceof SummaryField ) )
            {
                gbs = co.findGroup( f );
                chartSeriesIndex = 0;
                if( gbs != null )
                {
                    // The print section byte is only applied to date groups, but the cursor always
                    // moves past it.
                    if( gbs.isDateType() )
                    {
                        gbs.setPrintSection( buf[pList[0]] );
                    }
                    pList[0] += 1;
                    // Remembered so readGroupSummary can attach value ranges to this chart group.
                    lastGroup = gbs;
                    gbs.setSort( buf[pList[0]] );
                    pList[0] += 2;
                    String value = readString( buf, pList );
                    if( gbs.getSort() == 3 )
                    {
                        if( gbs.valueRanges == null )
                        {
                            gbs.valueRanges = new ValueRangeList();
                        }
                        gbs.valueRanges.setOthersGroupName( value );
                    }
                    int groupLimit = readUShort( buf, pList );
                    int discardTopLast = readUShort( buf, pList ) != 0 ? 1 : 0;
                    String otherValue = readString( buf, pList );

                    if( groupLimit > 0 )
                    {
                        gbs.setGroupBySummary( new GroupBySummary() );
                        if( ( otherValue == null ) || ( otherValue.length() == 0 ) )
                        {
                            otherValue = "Other"; // Default for others
                        }
                        gbs.groupBySummary.setOtherName( otherValue );
                        if( groupLimit < 0 )
                        {
                            groupLimit = 0;
                        }
                        gbs.groupBySummary.setN( groupLimit );
                        gbs.groupBySummary.setBySummaryOthers( discardTopLast != 0 ? 1 : 0 );
                    }
                }
            }
            readFieldRef( buf, pList );
            readFieldRef( buf, pList );
        }
        // cross tabs
        else
        {
            // For crosstab elements the referenced field becomes the element's section; type 51
            // elements are header elements and type 52 section elements.
            ReportField f = readFieldRef( buf, pList );
            if( f != null )
            {
                ( (ReportElement)contextObject ).setSection( f );
            }

            AreaPairRenderer r = null;
            switch( ( (ReportElement)contextObject ).type )
            {
                case 51:
                    ( (CrosstabHeaderElement)contextObject ).setSuppressSubTotal( buf[buf.length - 30] == 1 );
                    ( (CrosstabHeaderElement)contextObject ).setSuppressGroupLabel( buf[buf.length - 34] == 1 );
                    r = ( (CrosstabHeaderElement)contextObject ).getTemplate();
                    break;
                case 52:
                    ( (CrosstabSectionElement)contextObject ).setVisible( buf[buf.length - 30] == 1 );
                    ( (CrosstabSectionElement)contextObject ).setPrintable( buf[buf.length - 34] == 1 );
                    r = ( (CrosstabSectionElement)contextObject ).getStyle2();
                    break;
                default:
                    break;
            }

            if( r == null )
            {
                // Elements without a template or style get a fresh renderer, which becomes the
                // format of their section.
                r = new AreaPairRenderer( engine );
            }

            if( ( (ReportElement)contextObject ).getSection() != null )
            {
                ( (ReportElement)contextObject ).getSection().setFormat( r );
            }
            r.setPrintSection( buf[pList[0]] );
            pList[0] += 1;
            r.setSort( buf[pList[0]] );
            pList[0] += 2;

            readString( buf, pList );
            pList[0] += 4;

            readString( buf, pList );
            r.groupName = (GroupNumberField)readFieldRef( buf, pList );
            if( ( (ReportElement)contextObject ).section != null )
            {
                // The group name field is bound to the element's section when there is one.
                r.groupName.setParent( ( (ReportElement)contextObject ).section );
            }
            readFieldRef( buf, pList );
            pList[0] += 5;
            if( ( (ReportElement)contextObject ).type == 52 )
            {
                ( (CrosstabSectionElement)contextObject ).setPrintable( buf[pList[0]] == 1 );
            }
            if( ( (ReportElement)contextObject ).type == 51 )
            {
                ( (CrosstabHeaderElement)contextObject ).setSuppressGroupLabel( buf[pList[0]] == 1 );
            }
            pList[0] += 4;
            if( ( (ReportElement)contextObject ).type == 52 )
            {
                ( (CrosstabSectionElement)contextObject ).setVisible( buf[pList[0]] == 1 );
            }
            if( ( (ReportElement)contextObject ).type == 51 )
            {
                ( (CrosstabHeaderElement)contextObject ).setSuppressSubTotal( buf[pList[0]] == 1 );
            }
            pList[0] += 3;

            // The name formula and mode are only read when the last byte is positive and bytes
            // remain after the flags.
            if( buf[buf.length - 1] > 0 && buf.length > pList[0] )
            {
                r.setGroupNameFormula( (PropertyFormula)readFieldRef( buf, pList ) );
                r.customizeNameMode = buf[buf.length - 1];
            }
        }
        // Dispatches records up to the closing record of this element reference.
        readUntil( 14566 ); // Wait until next Element
        return null;
    }

    /**
     * Reads an Area2.
     * 
     * @param buf the buffer with area data
     * @return the area
     */
    private Object readArea( byte[] buf )
    {
        int[] pList = new int[1];
        // The section count at offset 2 sizes the array that the loop below fills; a record is
        // then dispatched and dropped.
        int sectionCount = readInt32( buf, 2 );
        readNext();
        int[] pPointer2 = new int[1];
        // The next record hands back a payload whose nested record holds the flags; the formula
        // references follow that nested record.
        byte[] dataBuf = (byte[])readNext();
        byte[] areaBuf = (byte[])readAtPosition( dataBuf, 0, pPointer2 );
        ReportContainer[] sectionList = new ReportContainer[sectionCount];
        // The high bytes of the first two values are combined into the area code.
        int gx = readUShortAt( areaBuf, 0 ) / 256;
        int gy = readUShortAt( areaBuf, 2 ) / 256;
        readUShortAt( areaBuf, 4 );

        Area2 area2 = new Area2( ReportXmlUtil.mapCode( gx, gy ), engine );
        area2.sections = sectionList;

        // Stored value 0 means the default for suppress and drill-down is on in that direction.
        boolean horizontal = readUShortAt( areaBuf, 6 ) == 0;
        boolean vertical = readUShortAt( areaBuf, 8 ) == 0;
        area2.setSuppressDefault( horizontal, vertical );
        area2.setDrillDownDefault( horizontal, vertical );
        area2.setNewPageBefore( readUShortAt( areaBuf, 10 ) != 0 );
        area2.setNewPageAfter( readUShortAt( areaBuf, 12 ) != 0 );
        area2.keepTogether = readUShortAt( areaBuf, 14 ) != 0;
        area2.setResetPageNumberAfter( readUShortAt( areaBuf, 18 ) != 0 );
        area2.setPrintAtBottomOfPage( readUShortAt( areaBuf, 20 ) != 0 );

        area2.setTopLineStyle( readInt32( areaBuf, 24 ) );

        area2.keepTogetherFormula = (PropertyFormula)readFieldRef( dataBuf, pPointer2 );
        readFieldRef( dataBuf, pPointer2 );
        ReportEnvironment.addDrilldownField( area2, engine.getDocument() );
        area2.setNewPageBeforeFormula( (PropertyFormula)readFieldRef( dataBuf, pPointer2 ) );
        area2.setNewPageAfterFormula( (PropertyFormula)readFieldRef( dataBuf, pPointer2 ) );
        area2.suppressFormula = (PropertyFormula)readFieldRef( dataBuf, pPointer2 );
        readFieldRef( dataBuf, pPointer2 );
        area2.setResetPageNumberAfterFormula( (PropertyFormula)readFieldRef( dataBuf, pPointer2 ) );
        area2.setPrintAtBottomOfPageFormula( (PropertyFormula)readFieldRef( dataBuf, pPointer2 ) );
        readFieldRef( dataBuf, pPointer2 );
        readFieldRef( dataBuf, pPointer2 ); // hyperlink formula, unused

        if( dataBuf.length > pPointer2[0] )
        {
            readFieldRef( dataBuf, pPointer2 );
        }
        // Containers are put into the array in stream order until the area's closing record; other
        // records in between are dispatched and dropped.
        int counter = 0;

        do
        {
            Object object = readRecord( pList );
            if( object instanceof ReportContainer )
            {
                sectionList[counter++] = (ReportContainer)object;
            }
        }
        while( pList[0] != 14475 );
        // With one section its flags are folded in: drill-down only stays on when both are on, new
        // page before or after is on when either is on. Area drill-down on and section off give
        // off.
        if( area2.sections.length == 1 )
        {
            // a single section takes its flags into the area
            area2.setDrillDown( !( !area2.isDrillDown() | !sectionList[0].isDrillDown() ) );
            area2.setNewPageBefore( area2.isNewPageBefore() | sectionList[0].isNewPageBefore() );
            area2.setNewPageAfter( area2.isNewPageAfter() | sectionList[0].isNewPageAfter() );
        }
        return area2;
    }

    /**
     * Reads an section container.
     * 
     * @param buf the buffer with sections
     * @param type the record type of the section
     * @param end the section type
     * @return section container
     */
    private Object readContainer( byte[] buf, int type, int end )
    {
        // Made current before any nested record is read, so elements created inside this block get
        // this container as parent.
        currentContainer = new ReportContainer( end, engine );
        int[] pList = new int[1];
        byte[] byteList = (byte[])readFrom( buf, 0 );
        // A section inside a subreport that is not on demand spans the whole page width; otherwise
        // width is page width minus both margins, for example 12240 - 720 - 720 = 10800.
        if( ( engine.id != 0 ) && ( lastSubreport != null ) && !lastSubreport.onDemand )
        {
            currentContainer.width = engine.getDataContext().getPageWidth();
        }
        else
        {
            currentContainer.width = engine.getDataContext().getPageWidth() - engine.getDataContext().getMarginLeft()
                - engine.getDataContext().getMarginRight();
        }
        currentContainer.height = readInt32( byteList, 0 );
        // The closing record of a section has the id right after its opening id.
        type++;

        readNext(); // SectionFormat
        byte[] areaBuf = (byte[])readNext();
        int[] pList2 = new int[1];
        byte[] buf2 = (byte[])readAtPosition( areaBuf, 0, pList2 );
        // Flags are single bytes at even offsets 6 to 22; stored value 0 means the default for
        // suppress and drill-down is on in that direction.
        boolean horizontal = buf2[6] == 0;
        boolean vertical = buf2[8] == 0;
        currentContainer.setSuppressDefault( horizontal, vertical );
        currentContainer.setDrillDownDefault( horizontal, vertical );
        currentContainer.setNewPageBefore( buf2[10] != 0 );
        currentContainer.setNewPageAfter( buf2[12] != 0 );
        currentContainer.keepTogether = buf2[14] != 0;
        currentContainer.setUnderlayFollowingSection( buf2[16] != 0 );
        currentContainer.setResetPageNumberAfter( buf2[18] != 0 );
        currentContainer.setPrintAtBottomOfPage( buf2[20] != 0 );
        currentContainer.setSuppressEmptySection( buf2[22] != 0 );

        currentContainer.setTopLineStyle( readInt32( buf2, 0 + 23 ) );
        currentContainer.keepTogetherFormula = (PropertyFormula)readFieldRef( areaBuf, pList2 );
        ReportEnvironment.addDrilldownField( currentContainer, engine.getDocument() );
        readFieldRef( areaBuf, pList2 );

        currentContainer.setNewPageBeforeFormula( (PropertyFormula)readFieldRef( areaBuf, pList2 ) );
        currentContainer.setNewPageAfterFormula( (PropertyFormula)readFieldRef( areaBuf, pList2 ) );
        currentContainer.suppressFormula = (PropertyFormula)readFieldRef( areaBuf, pList2 );
        readFieldRef( areaBuf, pList2 ); // repeat header formula, unused
        currentContainer.setResetPageNumberAfterFormula( (PropertyFormula)readFieldRef( areaBuf, pList2 ) );
        currentContainer.setPrintAtBottomOfPageFormula( (PropertyFormula)readFieldRef( areaBuf, pList2 ) );
        currentContainer.setDrillDownFormula( (PropertyFormula)readFieldRef( areaBuf, pList2 ) );

        readFieldRef( areaBuf, pList2 ); // hyperlink formula, unused
        if( areaBuf.length > pList2[0] )
        {
            readFieldRef( areaBuf, pList2 );
        }
        // Records are read until the closing id; every ReportElement returned is added to this
        // container in stream order.
        do
        {
            Object object = readRecord( pList );
            if( object instanceof ReportElement )
            {
                currentContainer.addElementQuietly( (ReportElement)object );
            }
        }
        while( pList[0] != type );

        return currentContainer;
    }

    /**
     * Reads an text element.
     * 
     * @param buf the buffer with text element.
     * @return the read text element
     */
    private Object readTextElement( byte[] buf )
    {
        // Becomes currentElement, so the style, font, format, size and position records that
        // follow are applied to this element.
        ReportElement r = new TextElement( engine, currentContainer );
        currentElement = r;

        // Marked as modified so that an unchanged default number format read later does not
        // overwrite its format.
        r.modified = true;
        int[] pList = new int[1];
        readAtPosition( buf, 0, pList );
        r.section = readFieldRef( buf, pList );
        // When this record fills the rest of a nested payload there is no closing record to wait
        // for, so the element is returned at once.
        if( data.length == position )
        {
            return r;
        }
        // Dispatches records up to the element's closing record; the size, style and format
        // records inside it update this element.
        readUntil( 14496 ); // End encapsulated data
        return r;
    }

    /**
     * Reads an subreport element.
     * 
     * @param buf the buffer with subreport
     * @return the subreport element
     */
    private Object readSubreportElement( byte[] buf )
    {
        ChartGroup scr = new ChartGroup( engine, currentContainer, false );
        currentElement = scr;

        int[] pos = new int[1];
        // After the nested element record come a four-byte subreport id and, six bytes further,
        // the on-demand flag; the two label references start eight bytes after the id.
        readAtPosition( buf, 0, pos );
        scr.subreportId = readInt32( buf, pos[0] );
        scr.onDemand = readUShortAt( buf, pos[0] + 6 ) == 1;
        pos[0] += 8;
        scr.onDemandLinkLabel = (PropertyFormula)readFieldRef( buf, pos );
        scr.onDemandTabLabel = (PropertyFormula)readFieldRef( buf, pos );

        // The subreport stays currentElement while its block is read, so link records attach to
        // it.
        readUntil( 14500 );

        // Remembered so later sections know whether they belong to an on-demand subreport when
        // their width is set.
        lastSubreport = scr;

        return scr;
    }

    /**
     * Reads the links of the current subreport.
     * 
     * @param buf the buffer with the link count
     * @return the links
     */
    private Object readSubreportLinks( byte[] buf )
    {
        // The link count is the first two bytes of the nested record; each link is a separate
        // following record that uses currentElement as its subreport.
        byte[] temp = (byte[])readFrom( buf, 0 );
        SubreportLink[] slink = ( (ChartGroup)currentElement ).links = new SubreportLink[readUShortAt( temp, 0 )];
        for( int i = 0; i < slink.length; i++ )
        {
            slink[i] = (SubreportLink)readNext();
        }
        readUntil( 14597 );

        return slink;
    }

    /**
     * Reads and ignores a string.
     * 
     * @param buf the buffer with the string
     * @return null
     */
    private Object skipString( byte[] buf )
    {
        // The string is read only to move past it; nothing is kept.
        readString( buf, new int[1] );
        return null;
    }

    /**
     * Reads an subreport link.
     * 
     * @param buf the buffer with subreport link
     * @return the link
     */
    private SubreportLink readSubreportLink( byte[] buf )
    {
        SubreportLink sl2 = new SubreportLink( (ChartGroup)currentElement );
        int[] pos = { 0 }; // Start
        int index = readUShort( buf, pos );
        ReportField dataField = readFieldRef( buf, pos );
        // some linking fields
        Integer linked = null;
        int fieldType = 0;
        // Only when exactly five bytes remain after the field reference is the extra data read,
        // from the last four bytes: a field type, then the linked field index. With a 20-byte
        // payload that is bytes 16-17 and 18-19.
        if( ( buf.length - pos[0] ) == 5 )
        {
            pos[0] = buf.length - 4;

            fieldType = readUShort( buf, pos );
            linked = new Integer( readUShort( buf, pos ) );
        }
        // Failures while setting up the link are only logged, and the link is returned partly set.
        try
        {
            sl2.setParamIndex( index );
            sl2.setParameterField( dataField, false );
            sl2.setFieldIndex( linked );
            sl2.setFieldType( mapFieldType( fieldType ) );
        }
        catch( Exception e )
        {
            ReportHelper.printStackTrace( e );
        }
        return sl2;
    }

    /**
     * Maps the stored field type of a subreport link.
     * 
     * @param fieldType the stored type
     * @return the mapped type or -1
     */
    private int mapFieldType( int fieldType )
    {
        // Stored types without an entry here, such as 3 or 5 to 8, give -1.
        switch( fieldType )
        {
            case 0:
                return 14;
            case 1:
                return 13;
            case 2:
                return 12;
            case 4:
                return 16;
            case 9:
                return 11;
            case 10:
                return 17;
            default:
                return -1;
        }
    }

    /**
     * Reads an text block.
     * 
     * @param buf the buffer with text block
     * @return the text block
     */
    private Object readTextBlock( byte[] buf )
    {
        int[] pList = new int[1];
        TextElement2 block;
        // Becomes currentElement before the nested record is read, so records inside it are
        // applied to this block.
        currentElement = block = new TextElement2( engine, currentContainer );
        readAtPosition( buf, 0, pList ); // the Element itself
        // After the nested record, six bytes are stepped over, then come the grow count and the
        // paragraph count, which sizes the array.
        pList[0] += 6;
        block.canGrowCount = readUShort( buf, pList );

        block.paragraphs = new Paragraph[readUShort( buf, pList )];
        // Inside a nested payload that ends here, the paragraphs follow in the outer stream, and
        // readTextRecord reads them.
        if( data.length == position )
        {
            return block;
        }
        readParagraphs( block );
        readUntil( 14502 ); // End encapsulated data
        return block;
    }

    /**
     * Reads the paragraphs of a text block.
     * 
     * @param p the text block
     */
    private void readParagraphs( TextElement2 p )
    {
        // Three records come before the paragraphs. They are dispatched normally, so style or font
        // records among them act on currentElement.
        readNext();
        readNext();
        int length = p.paragraphs.length;
        readNext();
        for( int i = 0; i < length; i++ )
        {
            Paragraph prg = p.paragraphs[i] = (Paragraph)readNext();
            for( int j = 0; j < prg.parts.length; j++ )
            {
                // A part of type 0x003c makes the whole text block auto-sized.
                if( prg.parts[j].type == 0x003c )
                {
                    p.autoSized = true;
                    break;
                }
            }
        }
    }

    /**
     * Reads an paragraph.
     * 
     * @param buf the buffer with the paragraph
     * @return the paragraph
     */
    private Object readParagraph( byte[] buf )
    {
        // The paragraph becomes currentElement while its records are read, so its parts get it as
        // parent; the text block is restored at the end.
        ReportElement backup = currentElement;
        Paragraph block;
        currentElement = block = new Paragraph( (TextElement2)currentElement );
        block.parentContainer = currentContainer;
        // Indents are four-byte values at offsets 0, 4 and 8, alignment a two-byte value at offset
        // 11, and the tab and part counts are at 13 and 15.
        block.setFirstLineIndent( readInt32( buf, 0 ) );
        block.setRightIndent( readInt32( buf, 4 ) );
        block.setLeftIndent( readInt32( buf, 8 ) );
        block.horizontalAlign = readUShortAt( buf, 11 );
        int count = readUShortAt( buf, 13 );
        for( int i = 0; i < count; i++ )
        {
            // Tab records are dispatched but not kept.
            readNext(); // Tab
        }
        count = readUShortAt( buf, 15 );
        block.parts = new BaseFontElement[count];
        for( int i = 0; i < count; i++ )
        {
            block.parts[i] = (BaseFontElement)readNext();
        }
        if( buf.length > 17 )
        {
            // Byte 17 set to 1 means the value at offset 20 is a line-spacing type; otherwise the
            // value at offset 18 is the spacing. Either is only read when the payload is long
            // enough.
            if( buf[17] == 0x01 ) // lineSpacingType
            {
                if( buf.length > 20 )
                {
                    block.setLineSpacingType( readUShortAt( buf, 20 ) );
                }
            }
            else if( buf.length > 18 )
            {
                block.setLineSpacing( readUShortAt( buf, 18 ) );
            }
        }
        readUntil( 14529 ); // End of paragraph
        currentElement = backup;
        return block;
    }

    /**
     * Reads an paragraph text.
     * 
     * @param buf the buffer with text data
     * @return the text element
     */
    private Object readParagraphText( byte[] buf )
    {
        ReportElement backup = currentElement;
        // The new text element becomes current before the rest of its block is read, so font
        // records set its charset.
        ReportElement block = currentElement = new TextContent( (Paragraph)currentElement, engine );
        // Reading to the closing record first means the charset from the font settings is known
        // when the text is decoded below.
        readUntil( 14531 );
        // A four-byte length at offset 0, then the text from offset 4 in the charset of the
        // element's font.
        block.text = readText( buf, 4, readInt32( buf, 0 ), currentElement.charset );
        currentElement = backup;
        return block;
    }

    /**
     * Reads an data copy consisting of a field reference.
     * 
     * @param buf the buffer with the data
     * @return the element
     */
    private Object readDataCopy( byte[] buf )
    {
        ReportElement backup = currentElement;
        // Becomes current so records up to its closing id, like font and format records, apply to
        // the copy and not to the paragraph.
        ElementCopy block = new ElementCopy( (Paragraph)currentElement, engine );
        currentElement = block;
        block.modified = true;
        // The copied field reference starts at the beginning of the payload.
        block.section = readFieldRef( buf, new int[] { 0 } );
        readUntil( 14533 );
        currentElement = backup;
        return block;
    }

    /**
     * Reads an box or an line. Depending on the parameter type it will read a box or an line.
     * 
     * @param buf the buffer with data
     * @param type of the box/line
     * @return the read box or line
     */
    private Object readBoxOrLine( byte[] buf, int type )
    {
        int[] pList = new int[1];
        AbstractSection re;

        // Id 14508 makes a box and every other id (14506) a line; both become current so their
        // style records apply to them.
        if( type == 14508 )
        {
            currentElement = re = new BoxElement( engine, currentContainer );
        }
        else
        {
            currentElement = re = new LineElement( engine, currentContainer );
        }
        // The payload holds a nested record whose bytes start with another nested element record,
        // followed by the end section index, the right and bottom coordinates (two or four bytes
        // each) and a selectable flag.
        byte[] buf2 = (byte[])readFrom( buf, 0 );
        readAtPosition( buf2, 0, pList );
        re.sequence = readUShort( buf2, pList ); // index of the end section
        re.setRightX( readShortOrLong( buf2, pList ) );
        re.setBottomY( readShortOrLong( buf2, pList ) );
        re.setSelectable( readUShort( buf2, pList ) == 1 );
        readFrom( buf2, 0 );

        int[] pList2 = new int[1];
        // The closing record has the next id; all records up to it are dispatched.
        type++;
        do
        {
            readRecord( pList2 );
        }
        while( pList2[0] != type );
        // scale the line
        if( re.type == 37 )
        {
            if( re.x != re.getRightX() )
            {
                if( ( re.y == re.getBottomY() ) && ( re.height >= 0 ) )
                {
                    // already scaled
                }
                else
                {
                    re.setBottomY( re.y );
                    re.height = 0;
                    re.sequence = -99;
                }
            }
        }

        return re;
    }

    /**
     * Reads an image.
     * 
     * @param buf the buffer with image
     * @return the image
     */
    private Object readImage( byte[] buf )
    {
        // Becomes current so the bounds and image id records inside its block apply to it.
        EmbeddedPictureElement image = (EmbeddedPictureElement)( currentElement = new EmbeddedPictureElement( engine, currentContainer ) );
        readFrom( buf, 0 );
        // Dispatches records up to the image's closing record.
        readUntil( 14512 );
        return image;
    }

    /**
     * Reads an image bounds.
     * 
     * @param buf the buffer with image bounds
     * @return always null as the bounds info is set in the assigned element <code>currentElement</code>
     */
    private Object readImageBounds( byte[] buf )
    {
        // Only pictures and subreport references take these bounds; for other current elements the
        // record is ignored.
        if( ( currentElement instanceof EmbeddedPictureElement ) || ( currentElement instanceof SubreportRef ) )
        {
            int topcrop = readUShortAt( buf, 0 );
            int bottomcrop = readUShortAt( buf, 2 );
            int rightcrop = readUShortAt( buf, 4 );
            int leftcrop = readUShortAt( buf, 6 );

            // Payloads longer than 16 bytes carry four-byte crop values at offsets 16 to 28 that
            // replace the two-byte ones.
            if( buf.length > 16 )
            {
                topcrop = readInt32( buf, 16 );
                bottomcrop = readInt32( buf, 20 );
                rightcrop = readInt32( buf, 24 );
                leftcrop = readInt32( buf, 28 );
            }
            // The sizes at offsets 8 and 12 are divided by 10 here and by 100 when applied, 1000
            // in all: 25400 becomes 25.4.
            double fwidth = readInt32( buf, 0 + 8 ) / 10.0;
            double fheight = readInt32( buf, 0 + 12 ) / 10.0;

            ( (PictureElement)currentElement ).setPaddingLeft( topcrop );
            ( (PictureElement)currentElement ).setPaddingBottom( bottomcrop );
            ( (PictureElement)currentElement ).setPaddingTop( rightcrop );
            ( (PictureElement)currentElement ).setPaddingRight( leftcrop );
            ( (PictureElement)currentElement ).setBaseWidth( fwidth / 100.0 );
            ( (PictureElement)currentElement ).setBaseHeight( fheight / 100.0 );
        }
        return null;
    }

    /**
     * Reads an image id from binary data.
     * 
     * @param buf the buffer with the image id
     * @return always null as the value is set in the assigned element <code>currentElement</code>
     */
    private Object readImageId( byte[] buf )
    {
        ( (EmbeddedPictureElement)currentElement ).embeddingIndex = readUShortAt( buf, 2 );
        // The embedding index is the two-byte value at offset 2 and goes to the current picture.
        return null;
    }

    /**
     * Reads an subreport reference.
     * 
     * @param buf the buffer with the reference
     * @return the read subreport
     */
    private Object readSubreportRef( byte[] buf )
    {
        // Becomes current so records inside its block apply to it; the field reference after the
        // nested record is the subreport name.
        ReportElement re = currentElement = new SubreportRef( engine, currentContainer );
        int[] pList = new int[1];
        readAtPosition( buf, 0, pList );
        re.section = readFieldRef( buf, pList ); // Subreportname
        readUntil( 14514 );
        return re;
    }

    /**
     * Reads an element style.
     * 
     * @param buf the buffer with the element style
     * @return <code>null</code> always as the style is directly assigned to the element <code>currentElement</code>.
     */
    private Object readElementStyle( byte[] buf )
    {
        // The nested record holds the flags and strings; the formula references follow it in the
        // outer payload.
        int[] pList = new int[1];
        byte[] buf2 = (byte[])readAtPosition( buf, 0, pList );
        int val = 0;
        currentElement.keepTogetherFormula = (PropertyFormula)readFieldRef( buf, pList );
        currentElement.closeBorderFormula = (PropertyFormula)readFieldRef( buf, pList );
        readFieldRef( buf, pList );
        currentElement.suppressFormula = (PropertyFormula)readFieldRef( buf, pList );
        currentElement.horizontalAlignFormula = (PropertyFormula)readFieldRef( buf, pList );
        currentElement.suppressIfDuplicatedFormula = (PropertyFormula)readFieldRef( buf, pList );
        currentElement.canGrowFormula = (PropertyFormula)readFieldRef( buf, pList );
        currentElement.quickInfoFormula = (PropertyFormula)readFieldRef( buf, pList );
        if( buf.length > pList[0] )
        {
            readFieldRef( buf, pList );
        }
        // Flags are two-byte values at offsets 0, 4, 6 and 8; alignment is the single byte at
        // offset 2.
        currentElement.suppress = readUShortAt( buf2, val + 0 ) != 0;
        currentElement.horizontalAlign = buf2[val + 2];
        currentElement.keepTogether = readUShortAt( buf2, val + 4 ) != 0;
        currentElement.suppressIfDuplicated = readUShortAt( buf2, val + 6 ) != 0;
        currentElement.canGrow = readUShortAt( buf2, val + 8 ) != 0;

        // Strings start at offset 10. The first is dropped and the second becomes the text of
        // value holders.
        pList[0] = 10;

        readString( buf2, pList );
        if( currentElement instanceof ValueHolder )
        {
            currentElement.setText2( readString( buf2, pList ) );
        }

        // A rotation value is only present in longer payloads and only used by elements that can
        // be rotated.
        if( buf2.length > pList[0] )
        {
            int s = readUShort( buf2, pList );
            if( currentElement instanceof TextOrientable )
            {
                ( (TextOrientable)currentElement ).setTextRotation( s );
            }
        }
        return null;
    }

    /**
     * Reads an chart option.
     * 
     * @param buf byte array with the chart option
     * @return the read chart option
     */
    private Object readChartOptions( byte[] buf )
    {
        // Becomes current so title, settings, sources and font records apply to the chart; it is
        // added to the engine before its block is read.
        ChartOptions chartOptions = (ChartOptions)( currentElement = new ChartOptions( currentContainer, engine.getDocument() ) );

        engine.addChart( chartOptions );
        readAtPosition( buf, 0, null );

        // Sort, series and element reference records inside the block must see the chart as
        // context, and the earlier context is restored once the block is closed.
        Object reserve = contextObject;
        contextObject = chartOptions;
        readUntil( 14517 ); // End Chart
        contextObject = reserve;
        return chartOptions;
    }

    /**
     * Turns the depth byte of a summary placeholder into the field type used by findFieldOfType.
     * Codes 2 and 9 both give 11, and codes not listed give 0.
     */
    private int mapSummaryType( int type )
    {
        switch( type )
        {
            case 0:
                return 14;
            case 1:
                return 13;
            case 2:
                return 11;
            case 3:
                return 10;
            case 4:
                return 12;
            case 5:
                return 16;
            case 9:
                return 11;
            case 10:
                return 17;
            default:
                return 0;
        }
    }

    /**
     * Reads the summary fields used by a chart
     * 
     * @param buf byte array with the sources
     * @return the sources array
     */
    private Object readChartSources( byte[] buf )
    {
        // The source count is a four-byte value at offset 0; each source summary is a following
        // record.
        int yCount = readInt32( buf, 0 );
        ChartOptions cx = (ChartOptions)currentElement;
        cx.setDataType( 44 );
        cx.setXSourcesArray( new SummaryField[yCount] );

        for( int i = 0; i < yCount; i++ )
        {
            SummaryField sf = cx.getXSourcesArray()[i] = (SummaryField)readRecord( null );
            // Each summary's placeholder parent is replaced by the field found by name and mapped
            // type; a failed search is logged and the placeholder stays.
            PlaceholderNode nf = (PlaceholderNode)sf.getParent2();
            try
            {
                sf.setParent( engine.findFieldOfType( false, mapSummaryType( nf.depth ), nf.getName() ) );
            }
            catch( ReportException2 e )
            {
                ReportHelper.warn( e );
            }
            // the accumulation mode (buf[7], buf[9], last byte) has no holder
            if( buf.length > 17 && buf[17 + 4 * i] == 1 )
            {
                sf.operation = 20;
            }
            cx.getXSourcesArray()[i].setGroupNumberType( 3 );
        }
        readUntil( 14631 );
        return cx.getXSourcesArray();
    }

    /**
     * Reads an Chart Title.
     * 
     * @param buf byte array with chart title
     * @return always null as the value is set directly into <code>currentElement</code>
     */
    private Object readChartTitle( byte[] buf )
    {
        ChartOptions cx = (ChartOptions)currentElement;
        cx.setDataType( 43 );
        int[] pList = new int[1];

        // The string at offset 6 is read and dropped, then the cursor goes back to 6 and the same
        // bytes are parsed as the start of a field reference.
        pList[0] = 0x6;
        readString( buf, pList ).trim();

        pList[0] = 0x06;
        cx.addSource( readFieldRef( buf, pList ) );

        pList[0] += 3;

        // After three stepped-over bytes, value 2 turns on reverse group order as property 429.
        boolean order = buf[pList[0]] == 0x2;
        cx.applyProperty( 429, String.valueOf( order ) ); // group in reverse order

        readUntil( 14624 );
        return null;
    }

    /**
     * Reads an Chart Settings.
     * 
     * @param buf byte array with chart settings
     * @return always null as the value is set directly into <code>currentElement</code>
     */
    private Object readChartSettings( byte[] buf )
    {
        ChartOptions cx = (ChartOptions)currentElement;
        byte chartType = -1;
        int[] pos = { 2 };
        boolean s2 = false;
        // With the second and third bytes equal to the two values checked here, the first byte is
        // a chart type index mapped to a style; index 50 gives the same style as 1.
        if( ( buf[1] == -125 ) && ( buf[2] == -24 ) )
        {
            // chart type stored as index
            s2 = true;
            chartType = buf[0];
            switch( chartType )
            {
                case 0:
                    cx.setStyleAndHorizontal( 0, false );
                    break;
                case 1:
                    cx.setStyleAndHorizontal( 266, false );
                    break;
                case 2:
                    cx.setStyleAndHorizontal( 532, false );
                    break;
                case 3:
                    cx.setStyleAndHorizontal( 798, false );
                    break;
                case 4:
                    cx.setStyleAndHorizontal( 1064, false );
                    break;
                case 5:
                    cx.setStyleAndHorizontal( 1330, false );
                    break;
                case 6:
                    cx.setStyleAndHorizontal( 1596, false );
                    break;
                case 7:
                    cx.setStyleAndHorizontal( 1862, false );
                    break;
                case 8:
                    cx.setStyleAndHorizontal( 2129, false );
                    break;
                case 9:
                    cx.setStyleAndHorizontal( 2394, false );
                    break;
                case 10:
                    cx.setStyleAndHorizontal( 2660, false );
                    break;
                case 50:
                    cx.setStyleAndHorizontal( 266, false );
                    break;
                default:
                    break;
            }
            // buf[1] is negative in this branch, so bit 0x80 is always set and the strings start
            // at offset 3.
            if( ( buf[1] & 0x80 ) > 0 )
            {
                pos[0]++;
            }
        }
        else
        {
            s2 = false;
            chartType = buf[0];
            // Otherwise the first two bytes are the style value itself and the strings start at
            // offset 2.
            cx.setStyleAndHorizontal( readUShortAt( buf, 0 ), false );
        }
        // Titles and font names come as a fixed run of strings; the ones without a setter are read
        // only to move on.
        cx.setTitle( readString( buf, pos ) );
        cx.setSubTitle( readString( buf, pos ) );
        cx.setFootNote( readString( buf, pos ) );
        readString( buf, pos );
        readString( buf, pos );
        cx.setGroupsTitle( readString( buf, pos ) );
        cx.setYAxisTitle( readString( buf, pos ) );
        readString( buf, pos );
        cx.setFont( readString( buf, pos ), 389 );
        cx.setFont( readString( buf, pos ), 390 );
        cx.setFont( readString( buf, pos ), 391 );
        cx.setFont( readString( buf, pos ), 394 );
        cx.setFont( readString( buf, pos ), 395 );
        readString( buf, pos );
        cx.setFont( readString( buf, pos ), 393 );
        readString( buf, pos );
        pos[0]++;
        boolean autoScale = buf[pos[0]++] != 0;
        cx.setAutoScale( autoScale );
        cx.setLegendPlacement( buf[pos[0]++] );

        // For paper size 8 in a non-landscape orientation the legend placement is remapped: 0
        // becomes 3, 1 becomes 4, 2 becomes 1, and any other value 0.
        if( ( engine.getDataContext().getPaperSize() == 8 ) && engine.getDataContext().getPageOrientation() != ReportSettings.LANDSCAPE )
        { // convert for specific layout
            switch( cx.getLegendPlacement() )
            {
                case 0:
                    cx.setLegendPlacement( 3 );
                    break;
                case 1:
                    cx.setLegendPlacement( 4 );
                    break;
                case 2:
                    cx.setLegendPlacement( 1 );
                    break;
                default:
                    cx.setLegendPlacement( 0 );
                    break;
            }
        }

        pos[0]++;
        boolean horizontal = buf[pos[0]++] == 0x0;
        cx.setHorizontal( horizontal );
        pos[0]++;
        // Chart types 3 and 4 have two more bytes here, types 5 and 6 one more byte further on.
        if( chartType == 0x3 || chartType == 0x4 )
        {
            // two additional bytes for pie charts
            pos[0]++;
            pos[0]++;
        }
        cx.setMarkerSize( buf[pos[0]++] );
        cx.setMarkerShape( false, buf[pos[0]++] );

        cx.setShowGroupGridlines( buf[pos[0]++] != 0 );
        pos[0]++;
        cx.setShowDataGridlines( buf[pos[0]++] != 0 );
        pos[0]++;

        // Maximum and minimum are eight-byte double bits; the 32 bytes after them are stepped
        // over.
        cx.setDataValuesMax( Double.longBitsToDouble( readLong( buf, pos ) ) );
        cx.setDataValuesMin( Double.longBitsToDouble( readLong( buf, pos ) ) );
        pos[0] += 32; // skip manual range

        cx.setNumberFormat( false, buf[pos[0]++] );
        pos[0] += 2;
        cx.setAutoRange( buf[pos[0]++] != 0 );
        pos[0] += 2;
        cx.setDescendingDataAxis( buf[pos[0]++] != 0 );
        pos[0] += 5;
        cx.setNumberOfDivisions( buf[pos[0]++] );
        pos[0] += 8;
        cx.setUseBlackWhite( buf[pos[0]++] != 0 );
        cx.setDataPoints( false, buf[pos[0]++] );
        cx.setDataPointsFormat( false, buf[pos[0]++] );

        if( chartType == 0x5 || chartType == 0x6 )
        {
            pos[0]++;
        }

        pos[0] += 0x1A;

        // The index-typed form ends here; only the other form carries the trailing strings and
        // axis flags.
        if( s2 )
        {
            return null;
        }
        readString( buf, pos );
        readString( buf, pos );

        pos[0] += 0x49;

        // Each group of trailing flags is only read when the payload reaches that far, so shorter
        // payloads keep the defaults.
        if( pos[0] < buf.length )
        {
            cx.setDataAxisLeftShown( buf[pos[0]] == 1 );
            cx.setDataAxisRightShown( buf[pos[0] + 2] == 1 );
            cx.setGroupAxisTop( buf[pos[0] + 4] == 1 );
            cx.setDataTitleAuto( buf[pos[0] + 10] == 1 );
            cx.setNodManual( buf[pos[0] + 12] == 1 );
        }
        pos[0] += 0x11;

        if( pos[0] < buf.length )
        {
            cx.setPieLegend( false, buf[pos[0]++] );
            pos[0] += 4;
            if( pos[0] < buf.length )
            {
                pos[0] += 1;
                // The double-group flag is the fifth byte from the end.
                cx.setDoubleGroup( buf[buf.length - 5] == 1 );
            }
        }
        return null;
    }

    /**
     * Index of the chart group that the next sort or series record changes. readElementRef sets it
     * back to 0 for each chart group field.
     */
    private int chartSeriesIndex = 0;

    /**
     * Set by readCrossTabHeader and never cleared, so readElementBounds and readGridLine use this
     * crosstab for the rest of the parse.
     */
    private CrossTab currentCrossTab;

    /**
     * Set while a system default number format was read for the current element.
     */
    private boolean systemDefaultRead;

    /**
     * Reads an Chart Series
     * 
     * @param buf byte array with chart series
     * @return always null as the value is set directly into <code>contextObject</code>
     */
    private Object readChartSeries( byte[] buf )
    {
        // The first two bytes count the summary indexes that follow.
        int[] p = new int[1];
        GroupBySummary gbsum;

        p[0] = 0;
        int id = readUShort( buf, p );
        // Only a nonzero count in a chart context changes a group; any other case just moves
        // chartSeriesIndex on.
        if( ( id != 0 ) && ( contextObject != null ) && ( contextObject instanceof ChartOptions ) )
        {
            ChartOptions co = (ChartOptions)contextObject;
            AreaPairRenderer gbs = co.getGroup( chartSeriesIndex );
            if( gbs != null )
            {
                // The group switches to sort mode 4; without a GroupBySummary a new one is made
                // with type 51 and N 0.
                gbs.setSort( 4 );
                gbsum = gbs.groupBySummary;
                if( gbsum == null )
                {
                    gbsum = new GroupBySummary();
                    gbsum.setSummaryType( 51 );
                    gbsum.setN( 0 );
                }
                for( int x = 0; x < id; x++ )
                {
                    int id2 = readUShort( buf, p );
                    // Indexes beyond the chart's source array, or with no source array, are
                    // ignored.
                    if( ( co.getXSourcesArray() != null ) && ( id2 < co.getXSourcesArray().length ) )
                    {
                        SummaryField sf = co.getXSourcesArray()[id2];
                        sf.setFormat( gbs );
                        if( sf != null )
                        {
                            gbsum.addSummaryField( sf );
                        }
                    }
                }
                gbs.setGroupBySummary( gbsum );
                co.setGroup( gbs, chartSeriesIndex );
                // With a group found the index is not moved, so the next series record changes the
                // same group unless a sort record moves it on.
                return null;
            }
            chartSeriesIndex++;
            return null;
        }
        chartSeriesIndex++;
        return null;
    }

    /**
     * Reads an Font Settings
     * 
     * @param buf byte array with font settings
     * @return always null as the value is set directly into <code>currentElement</code>
     */
    private Object readFontSettings( byte[] buf )
    {
        int[] pList = new int[1];
        // The nested record's bytes start with the four-byte font color; formula references follow
        // it in the outer payload.
        byte[] backup = (byte[])readAtPosition( buf, 0, pList );

        BaseFontElement dft = (BaseFontElement)currentElement;
        dft.fontColor = readInt32( backup, 0 );
        dft.fontColorFormula = (PropertyFormula)readFieldRef( buf, pList );
        // Only longer payloads carry the size, strikeout, underline, style and font name formulas.
        if( buf.length > pList[0] )
        {
            dft.fontSizeFormula = (PropertyFormula)readFieldRef( buf, pList );
            dft.strikeoutFormula = (PropertyFormula)readFieldRef( buf, pList );
            dft.underlineFormula = (PropertyFormula)readFieldRef( buf, pList );
            dft.styleFormula = (PropertyFormula)readFieldRef( buf, pList );
            dft.fontNameFormula = (PropertyFormula)readFieldRef( buf, pList );
        }

        // The next record hands back the font description: a four-byte name length, the UTF-8
        // name, then flag bytes.
        backup = (byte[])readNext();
        int pos = 0;
        int length = readInt32( backup, pos );
        pos += 4;

        dft.fontName = decodeUtf8( backup, pos, length );
        pos = pos + length;

        int flag1 = backup[pos++] | backup[pos++];

        // A byte with its high bit set here is stepped over before the charset byte is read.
        if( ( backup[pos] & 0x80 ) > 0 )
        {
            pos++;
        }

        int flag2 = flag1 | backup[pos++] << 8;
        // The size value is multiplied by 20: a stored 10 becomes 200.
        dft.fontSize = ( readUShortAt( backup, pos ) & 0xFFFF ) * 20;
        pos += 2;

        pos += 1;
        dft.isItalic = backup[pos++] != 0;
        pos += 1;
        dft.underlined = backup[pos++] != 0;
        pos += 1;
        dft.strikeout = backup[pos++] != 0;
        // The weight counts as bold from 700 up: 700 and 1400 give bold, 400 does not.
        dft.isBold = readUShortAt( backup, pos ) / 700 != 0;
        pos += 2;

        // The charset is the byte read after the two flag bytes; readParagraphText uses it to
        // decode text.
        dft.charset = ( flag2 & 0xFF00 ) >> 8;
        // One more record is dispatched and dropped to close the font data.
        readNext();

        return null;
    }

    /**
     * Reads an number format.
     * 
     * @return always null as the value is set directly into <code>currentElement</code>
     */
    private Object readNumberFormat()
    {
        // refs[0] receives each record id, refs[2] is the cursor behind the nested head inside a
        // record payload, and scratch (refs[1]) is the cursor inside head.
        int[][] refs = new int[3][1];
        int[] scratch = refs[1];
        byte[] head = null;
        FormatProperties ft = (FormatProperties)currentElement;
        boolean useThousands = false;
        do
        {
            // Records that hand back their payload get their nested head parsed at once; for other
            // records records is null and head keeps its last value.
            byte[] records = (byte[])readRecord( refs[0] );
            if( records != null )
            {
                head = (byte[])readAtPosition( records, 0, refs[2] );
            }
            switch( refs[0][0] )
            {
                case 14575:
                {
                    readAtPosition( records, 0, refs[2] );
                    readFieldRef( records, refs[2] ); // field format type (head[0]) and its formula, unused
                    break;
                }
                case 14577:
                {
                    // The system default record sets flags, applies system defaults, marks the
                    // element as not modified and sets systemDefaultRead, so the number format
                    // record right after it may apply even an unchanged default.
                    ft.suppressIfDuplicated = readUShortAt( head, 0 ) != 0;
                    // This flag also decides whether the calendar type of a later date record in
                    // the same block is applied.
                    useThousands = readUShortAt( head, 2 ) != 0;
                    ft.applySystemDefaults( useThousands );
                    readFieldRef( records, refs[2] ); // system default formula, unused
                    ft.modified = false;
                    systemDefaultRead = true;
                    break;
                }
                case 14579:
                {
                    // A date head whose first four bytes are zero leaves the date settings as they
                    // are.
                    if( head[0] == 0 && head[1] == 0 && head[2] == 0 && head[3] == 0 )
                    {
                        break;
                    }
                    ft.setDateOrder( head[0] );
                    ft.setYearType( head[1] );
                    ft.setMonthType( head[2] );
                    ft.setDayType( head[3] );
                    ft.setDayOfWeekType( head[4] );
                    if( useThousands )
                    {
                        ft.setDateCalendarType( head[5] );
                    }
                    ft.setDayOfWeekPosition( head[6] );
                    ft.setDayOfWeekEnclosure( head[7] );
                    scratch[0] = 8;
                    ft.setDateZeroSeparator( readString( head, scratch ) );
                    ft.setDateFirstSeparator( readString( head, scratch ) );
                    ft.setDateSecondSeparator( readString( head, scratch ) );
                    ft.setDateThirdSeparator( readString( head, scratch ) );
                    ft.setDayOfWeekSeparator( readString( head, scratch ) );
                    // The bytes after the separators decide the tail: more than three skip two
                    // bytes before the era byte, and more than one add the Windows default type.
                    // With four bytes left, two are skipped and the era and default type are read.
                    int rest = head.length - scratch[0];
                    if( rest > 3 )
                    {
                        scratch[0] += 2;
                    }
                    ft.setDateEraType( head[scratch[0]++] );
                    if( rest > 1 )
                    {
                        ft.setDateWindowsDefaultType( head[scratch[0]] );
                    }
                    ft.setDateOrderFormula( (PropertyFormula)readFieldRef( records, refs[2] ) );
                    ft.setYearTypeFormula( (PropertyFormula)readFieldRef( records, refs[2] ) );
                    ft.setMonthTypeFormula( (PropertyFormula)readFieldRef( records, refs[2] ) );
                    ft.setDayTypeFormula( (PropertyFormula)readFieldRef( records, refs[2] ) );
                    ft.setDayOfWeekTypeFormula( (PropertyFormula)readFieldRef( records, refs[2] ) );
                    ft.setDateZeroSeparatorFormula( (PropertyFormula)readFieldRef( records, refs[2] ) );
                    ft.setDateFirstSeparatorFormula( (PropertyFormula)readFieldRef( records, refs[2] ) );
                    ft.setDateSecondSeparatorFormula( (PropertyFormula)readFieldRef( records, refs[2] ) );
                    ft.setDateThirdSeparatorFormula( (PropertyFormula)readFieldRef( records, refs[2] ) );
                    ft.setDayOfWeekSeparatorFormula( (PropertyFormula)readFieldRef( records, refs[2] ) );
                    ft.setDayOfWeekPositionFormula( (PropertyFormula)readFieldRef( records, refs[2] ) );
                    ft.setDayOfWeekEnclosureFormula( (PropertyFormula)readFieldRef( records, refs[2] ) );
                    ft.setDateCalendarTypeFormula( (PropertyFormula)readFieldRef( records, refs[2] ) );
                    ft.setDateEraTypeFormula( (PropertyFormula)readFieldRef( records, refs[2] ) );
                    // The last date formula is only present in longer payloads.
                    if( records.length > refs[2][0] )
                    {
                        ft.setDateWindowsDefaultTypeFormula( (PropertyFormula)readFieldRef( records, refs[2] ) );
                    }
                    break;
                }
                case 14581:
                {
                    readAtPosition( records, 0, refs[2] );
                    ft.setBooleanOutputTypeFormula( (PropertyFormula)readFieldRef( records, refs[2] ) );
                    readFieldRef( records, refs[2] ); // boolean text formula; the boolean text has no holder
                    ft.setBooleanOutputType( head[0] );
                    break;
                }
                case 14583:
                {
                    ft.setTimeBase( head[0] );
                    ft.setAmPmOrder( head[1] );
                    ft.setHourType( head[2] );
                    ft.setMinuteType( head[3] );
                    ft.setSecondType( head[4] );
                    // Time strings start at offset 5 after five single-byte settings.
                    scratch[0] = 5;
                    ft.setAmString( readString( head, scratch ) );
                    ft.setPmString( readString( head, scratch ) );
                    ft.setHourMinuteSeparator( readString( head, scratch ) );
                    ft.setMinuteSecondSeparator( readString( head, scratch ) );
                    ft.setTimeBaseFormula( (PropertyFormula)readFieldRef( records, refs[2] ) );
                    ft.setAmPmOrderFormula( (PropertyFormula)readFieldRef( records, refs[2] ) );
                    ft.setHourTypeFormula( (PropertyFormula)readFieldRef( records, refs[2] ) );
                    ft.setMinuteTypeFormula( (PropertyFormula)readFieldRef( records, refs[2] ) );
                    ft.setSecondTypeFormula( (PropertyFormula)readFieldRef( records, refs[2] ) );
                    ft.setAmStringFormula( (PropertyFormula)readFieldRef( records, refs[2] ) );
                    ft.setPmStringFormula( (PropertyFormula)readFieldRef( records, refs[2] ) );
                    ft.setHourMinuteSeparatorFormula( (PropertyFormula)readFieldRef( records, refs[2] ) );
                    ft.setMinuteSecondSeparatorFormula( (PropertyFormula)readFieldRef( records, refs[2] ) );
                    break;
                }
                case 14585:
                {
                    // The number format decides for itself whether it may overwrite the current
                    // settings.
                    applyNumberFormat( head, records, refs[2], scratch );
                    break;
                }
                case 14587:
                {
                    // Indents are four-byte values at offsets 1, 5 and 9; they only apply to
                    // paragraph formats, while the grow count at offset 13 applies to every
                    // format.
                    int leftIndent = readInt32( head, 0 + 1 );
                    int firstLineIndent = readInt32( head, 0 + 5 );
                    int rightIndent = readInt32( head, 0 + 9 );

                    if( ft instanceof ParagraphFormat )
                    {
                        ( (ParagraphFormat)ft ).setLeftIndent( leftIndent );
                        ( (ParagraphFormat)ft ).setFirstLineIndent( firstLineIndent );
                        ( (ParagraphFormat)ft ).setRightIndent( rightIndent );
                    }

                    ft.canGrowCount = readUShortAt( head, 0 + 13 );
                    if( head.length > 15 )
                    { // newer versions have more data
                        // head[15]: reading order, unused
                        if( head.length > 16 )
                        {
                            // Byte 16 set to 1 means the value at offset 19 is a line-spacing
                            // type; otherwise the value at offset 17 is the spacing.
                            if( head[16] == 1 )
                            {
                                int height = readUShortAt( head, 0 + 19 );
                                if( ft instanceof ParagraphFormat )
                                {
                                    ( (ParagraphFormat)ft ).setLineSpacingType( height );
                                }
                            }
                            else
                            {
                                int width = readUShortAt( head, 0 + 17 );
                                if( ft instanceof ParagraphFormat )
                                {
                                    ( (ParagraphFormat)ft ).setLineSpacing( width );
                                }
                            }
                        }
                    }

                    readFieldRef( records, refs[2] );
                    readFieldRef( records, refs[2] );
                    readFieldRef( records, refs[2] );
                    readFieldRef( records, refs[2] );
                    readFieldRef( records, refs[2] );
                    if( records.length > refs[2][0] )
                    {
                        readFieldRef( records, refs[2] ); // paragraph formula, unused
                    }
                    break;
                }
                default:
                    break;
            }
        }
        while( refs[0][0] != 14571 );
        return null;
    }

    /**
     * Reads the link positions.
     * 
     * @param buf the buffer with the position
     * @return always null as the value is set directly into <code>currentElement</code>
     */
    private Object readLinkPositions( byte[] buf )
    {
        int[] pList = new int[1];
        // Each coordinate takes two or four bytes, so y starts right after however many bytes x
        // used.
        currentElement.x = readShortOrLong( buf, pList );
        currentElement.y = readShortOrLong( buf, pList );
        return null;
    }

    /**
     * Reads element size.
     * 
     * @param buf the object
     * @return always null as the value is set directly into <code>currentElement</code>
     */
    private Object readSize( byte[] buf )
    {
        // Width and height are four-byte values at offsets 0 and 4 of the current element.
        currentElement.width = readInt32( buf, 0 );
        currentElement.height = readInt32( buf, 4 );
        return null;
    }

    /**
     * A line counts as vertical when it has zero width and nonzero height, or when its ends share
     * x but differ in y.
     */
    final static boolean isVerticalLine( LineElement lineElement )
    {
        return ( lineElement.getWidth() == 0 ) && ( lineElement.height != 0 ) ||
        ( ( lineElement.x - lineElement.getRightX() == 0 ) && ( lineElement.y - lineElement.getBottomY() != 0 ) );
    }

    /**
     * Reads line style.
     * 
     * @param buf buffer with linestyle
     * @return always null as the value is set directly into <code>currentElement</code>
     */
    private Object readLineStyle( byte[] buf )
    {
        int[] pList = new int[1];
        byte[] buf2 = (byte[])readAtPosition( buf, 0, pList );

        // Lines take their style from byte 0 when vertical and byte 2 otherwise; boxes always from
        // byte 2; other elements take four border bytes.
        if( currentElement.type == 37 )
        {
            LineElement line = (LineElement)currentElement;
            byte lineStyle;
            if( isVerticalLine( line ) )
            {
                lineStyle = buf2[0];
            }
            else
            {
                lineStyle = buf2[2];
            }
            // Style 0 on a line becomes style 1 and turns on auto size.
            if( lineStyle == 0 )
            {
                lineStyle = 1;
                line.setAutoSize( true );
            }
            line.setLineStyle( lineStyle );
        }
        else if( currentElement.type == 38 )
        {
            ( (BoxElement)currentElement ).setLineStyle( buf2[2] );
        }
        else
        {
            currentElement.leftBorder = buf2[0];
            currentElement.rightBorder = buf2[1];
            currentElement.topBorder = buf2[2];
            currentElement.bottomBorder = buf2[3];
        }
        // The shared flags are two-byte values at offsets 4, 6 and 8, the border color a four-byte
        // value at offset 10.
        currentElement.closeBorderOnPageBreak = readUShortAt( buf2, 0 + 4 ) != 0;
        currentElement.dropShadow = readUShortAt( buf2, 0 + 6 ) != 0;
        currentElement.tightHorizontal = readUShortAt( buf2, 0 + 8 ) != 0;
        currentElement.borderColor = readInt32( buf2, 0 + 10 );
        currentElement.setTopLineStyle( readInt32( buf2, 0 + 14 ) );
        currentElement.borderMode = readUShortAt( buf2, 0 + 20 );

        // Fill style and fill color are only read when the payload reaches offsets 26 and 28.
        if( buf2.length > 26 )
        {
            currentElement.setFillStyle( readUShortAt( buf2, 0 + 26 ) );
        }

        if( buf2.length > 28 )
        {
            currentElement.fillColor = readUShortAt( buf2, 0 + 28 );
        }
        currentElement.leftBorderFormula = (PropertyFormula)readFieldRef( buf, pList );
        currentElement.rightBorderFormula = (PropertyFormula)readFieldRef( buf, pList );
        currentElement.topBorderFormula = (PropertyFormula)readFieldRef( buf, pList );
        currentElement.bottomBorderFormula = (PropertyFormula)readFieldRef( buf, pList );
        currentElement.borderColorFormula = (PropertyFormula)readFieldRef( buf, pList );
        readFieldRef( buf, pList );
        currentElement.backgroundColorFormula = (PropertyFormula)readFieldRef( buf, pList );
        currentElement.dropShadowFormula = (PropertyFormula)readFieldRef( buf, pList );
        currentElement.targetFormula = (PropertyFormula)readFieldRef( buf, pList );
        readFieldRef( buf, pList );
        readFieldRef( buf, pList );
        return null;
    }

    /**
     * Reads an unsigned two byte entry.
     * 
     * @param buf the buffer
     * @param pos buffer
     * @return the value
     */
    private int readUShortAt( byte[] buf, int pos )
    {
        // Big-endian, but the high byte is not masked, so first bytes from 0x80 upward give a
        // negative result: 0x01 0x2C gives 300, 0xFF 0xFE gives -2. readRecord masks with 0xFFFF
        // where it needs the unsigned value.
        return ( buf[pos + 1] & 0xFF ) + ( buf[pos] << 8 );
    }

    private int readUShort( byte[] buf, int[] pos )
    {
        // Same signed big-endian value as readUShortAt, then the cursor moves two bytes on.
        int bposition = pos[0];
        int value = ( buf[bposition + 1] & 0xFF ) + ( buf[bposition] << 8 );
        pos[0] += 2;
        return value;
    }

    /**
     * Reads an integer from buf at position pos.
     * 
     * @param buf the buffer
     * @param position the position
     * @return the read integer
     */
    private int readInt32( byte[] buf, int position )
    {
        // Big-endian four-byte value: 00 00 01 00 gives 256, and a first byte from 0x80 up gives a
        // negative number.
        return ( buf[position + 3] & 0xFF ) + ( ( buf[position + 2] & 0xFF ) << 8 ) + ( ( buf[position + 1] & 0xFF ) << 16 )
            + ( buf[position] << 24 );
    }

    /**
     * Reads an integer from buf at position pList[0]. pList[0] will be updated about the length.
     * 
     * @param buf the buffer
     * @param pList pList[0] contains the position and will be updated about the length.
     * @return the read integer
     */
    private int readInt32( byte[] buf, int[] pList )
    {
        // Same big-endian value as the offset form, then the cursor moves four bytes on.
        int position = pList[0];
        int value = ( buf[position + 3] & 0xFF ) + ( ( buf[position + 2] & 0xFF ) << 8 ) + ( ( buf[position + 1] & 0xFF ) << 16 )
            + ( buf[position] << 24 );
        pList[0] += 4;
        return value;
    }

    /**
     * Reads a two byte value, or a four byte value if the highest bit of the first two bytes is set.
     * 
     * @param buf the buffer
     * @param position position[0] contains the position and will be updated about the length.
     * @return the read integer
     */
    int readShortOrLong( byte[] buf, int[] position )
    {
        int pos = position[0];
        // The first two bytes are read signed. A negative value means the high bit was set, and
        // the value is extended to 31 bits with the next two bytes.
        int value = ( buf[pos + 1] & 0xFF ) + ( buf[pos] << 8 );
        position[0] += 2;

        // Bytes 0x80 0x05 0x00 0x10 give -32763, masked to 5, shifted to 327680, plus 16 = 327696,
        // and the cursor moves four bytes in all.
        if( value < 0 )
        {
            value &= 0x7FFF; // upper 16 bit
            value <<= 16;
            value += ( buf[pos + 3] & 0xFF ) + ( ( buf[pos + 2] & 0xFF ) << 8 );
            position[0] += 2;
        }
        return value;
    }

    /**
     * Reads an long from buf at position pList[0]. pList[0] will be updated about the length.
     * 
     * @param buf the buffer
     * @param pList pList[0] contains the position and will be updated about the length.
     * @return the read long
     */
    private long readLong( byte[] buf, int[] pList )
    {
        int position = pList[0];
        // Big-endian eight-byte value; callers turn it into a double with Double.longBitsToDouble.
        long value =
                     ( buf[position + 7] & 0xFF ) + ( ( buf[position + 6] & 0xFF ) << 8 ) + ( ( buf[position + 5] & 0xFF ) << 16 )
                         + ( ( buf[position + 4] & 0xFFL ) << 24 ) + ( ( buf[position + 3] & 0xFFL ) << 32 )
                         + ( ( buf[position + 2] & 0xFFL ) << 40 ) + ( ( buf[position + 1] & 0xFFL ) << 48 ) + ( ( (long)buf[position] ) << 56 );
        pList[0] += 8;
        return value;
    }

    /**
     * Reads an string from buffer. The string length is read from buf. pList[0] must contains the position of the string size, the string itself is at
     * <code>pList[0]+4</code> after reading this method updates pList[0] to point at the first byte after the string.
     * 
     * @param buf byte[] buffer
     * @param pList pList[0] contains the string length at postion pList[0]
     * @return string extracted at position
     */
    private String readString( byte[] buf, int[] pList )
    {
        // A four-byte length, then that many bytes of UTF-8. "Hello" plus a trailing zero has
        // length 6, gives "Hello" and moves the cursor 10 bytes; length 0 gives null and moves it
        // only 4.
        int len = readInt32( buf, pList );
        String backup = decodeUtf8( buf, pList[0], len );
        pList[0] += len;
        return backup;
    }

    /**
     * Reads a text with the given charset from the buffer with the length of len and the offset start.
     * 
     * @param buf the byte array
     * @param start offset of the array in bytes
     * @param len the length of the string
     * @param font the charset of the font for reading the text
     * @return the text or null if the length is 0
     */
    private String readText( byte[] buf, int start, int len, int font )
    {
        // Length 0 gives null, and one trailing zero byte is left out of the text.
        if( len == 0 )
        {
            return null;
        }
        String utf8Text;

        if( buf[start + len - 1] == 0 )
        {
            len--;
        }
        try
        {
            // The charset name comes from the font charset; if decoding fails, the platform
            // default charset is used and the error logged.
            utf8Text = new String( buf, start, len, ReportXmlUtil.getCharsetName( font ) );
        }
        catch( Throwable t )
        {
            utf8Text = new String( buf, start, len );
            ReportHelper.printStackTrace( t );
        }
        return utf8Text;
    }

    /**
     * Reads an UTF8 string from buffer with the given length at position pos.
     * 
     * @param buf the buffer
     * @param pos position
     * @param length Length of the string
     * @return String string extracted at position pos with the length length
     */
    private String decodeUtf8( byte[] buf, int pos, int length )
    {
        // Length 0 gives null rather than an empty string, so callers store null for empty names
        // and texts.
        if( length == 0 )
        {
            return null;
        }
        String backup;
        // remove a trailing zero
        if( buf[pos + length - 1] == 0 )
        {
            length--;
        }
        try
        {
            backup = new String( buf, pos, length, "UTF8" );
        }
        catch( Throwable t )
        {
            backup = new String( buf, pos, length );
        }
        return backup;
    }

    /**
     * Reads an date.
     * 
     * @param buf byte array
     * @param list int array
     * @return date at list[0]
     */
    private Date readDate( byte[] buf, int[] list )
    {
        Calendar instance = Calendar.getInstance( TimeZone.getTimeZone( "GMT" ) );
        // stored as julian day number
        java.util.Date d = new java.util.Date( ( readInt32( buf, list ) - 2440587L ) * 86400000L );
        instance.setTime( d );
        // Year, month and day are taken in GMT and rebuilt as a local date, so the calendar day
        // does not move with the default time zone.
        return new Date( instance.get( Calendar.YEAR ) - 1900, instance.get( Calendar.MONTH ), instance.get( Calendar.DATE ) );
    }

    /**
     * Reads time.
     * 
     * @param buf byte array
     * @param list int array
     * @return time at list[0]
     */
    private Time readTime( byte[] buf, int[] list )
    {
        Calendar instance = Calendar.getInstance( TimeZone.getTimeZone( "GMT" ) );
        // The value counts seconds: 3661 gives 01:01:01. Only hour, minute and second are kept, so
        // values of a day or more wrap around.
        java.util.Date d = new java.util.Date( readInt32( buf, list ) * 1000L );
        instance.setTime( d );
        Time dt = new Time( instance.get( Calendar.HOUR_OF_DAY ), instance.get( Calendar.MINUTE ),
            instance.get( Calendar.SECOND ) );
        return dt;
    }

    /**
     * Reads timestamp.
     * 
     * @param buf byte array
     * @param list int array
     * @return timestamp at list[0]
     */
    private Timestamp readTimestamp( byte[] buf, int[] list )
    {
        // A four-byte date is followed by a four-byte time; the parts are combined with zero
        // nanoseconds.
        Date i = readDate( buf, list );
        Time tt = readTime( buf, list );
        Timestamp dt =
                              new Timestamp( i.getYear(), i.getMonth(), i.getDate(), tt.getHours(), tt.getMinutes(),
                                  tt.getSeconds(), 0 );
        return dt;
    }

    /**
     * Reads crosstab header.
     * 
     * @param buf data of the crosstab header
     * @return header crosstab
     */
    private Object readCrossTabHeader( byte[] buf )
    {
        int[] p = new int[1];
        // The nested record is the crosstab start, which creates the crosstab. It is made current
        // before the five following records, which attach column, row and cell sections to it.
        CrossTab cx = currentCrossTab = (CrossTab)readAtPosition( buf, 0, p );

        currentElement = cx;
        readNext();
        readNext();
        readNext();
        readNext();
        readNext();

        // Records up to the crosstab's closing record are dispatched so its remaining sections are
        // read.
        readUntil( 14522 );

        // The grand total flags are two-byte values right after the nested record, read only after
        // all sections are in.
        currentCrossTab.setColumnSuppressGrandTotals( readUShortAt( buf, p[0] ) != 0 );
        currentCrossTab.setRowSuppressGrandTotals( readUShortAt( buf, p[0] + 2 ) != 0 );

        // Applied after all sections and flags are set.
        cx.commitPending();
        return cx;
    }

    /**
     * Reads crosstab start.
     * 
     * @param buf data of the crosstab
     * @return the crosstab
     */
    private Object readCrossTabStart( final byte[] buf )
    {
        CrossTab cx;
        // Becomes current so size and style records apply to the crosstab.
        currentElement = cx = new CrossTab( engine, currentContainer );
        int[] p = new int[1];
        readAtPosition( buf, 0, p );

        // After the nested record come the grid flag, 16 stepped-over bytes, two-byte x and y,
        // four stepped-over bytes and the single-byte flags for totals on top and repeated labels.
        cx.setShowGrid( readUShortAt( buf, p[0] ) != 0 );
        p[0] += 16;
        cx.x = readUShort( buf, p );
        cx.y = readUShort( buf, p );
        p[0] += 4;
        cx.setRowTotalOnTop( buf[p[0]] == 0x01 );
        p[0] += 2;
        cx.setColumnTotalOnTop( buf[p[0]] == 0x01 );
        p[0] += 2;
        cx.setRepeatRowLabels( buf[p[0]] == 0x01 );

        p[0] += 1;
        readUShort( buf, p );
        readUShort( buf, p );
        readUShort( buf, p );
        // Suppress-empty flags need four more bytes and the indent settings five, so shorter
        // payloads keep the defaults.
        if( buf.length >= p[0] + 4 )
        {
            cx.setRowSuppressEmpty( readUShort( buf, p ) != 0 );
            cx.setColumnSuppressEmpty( readUShort( buf, p ) != 0 );
        }

        if( buf.length >= p[0] + 5 )
        {
            cx.setRowIndentLabel( readUShort( buf, p ) != 0 );
            cx.setRowIndentLabelSize( readInt32( buf, p ) );
        }

        return cx;
    }

    /**
     * Reads column section and connects them to <code>currentCrossTab</code>.
     * 
     * @param buf data of the column section
     * @return the column section
     */
    private Object readColumnSection( byte[] buf )
    {
        ReportElement o;
        // The crosstab's column total element becomes both current element and context, so element
        // references and style records inside configure it; the earlier context comes back at the
        // end.
        CrosstabSectionElement temp = currentCrossTab.getColumnTotal();
        currentElement = temp;
        Object obj = contextObject;
        contextObject = temp;
        readFrom( buf, 0 );
        readNext();
        readNext();
        readNext();
        // After three dispatched records, a text block (type 35) is taken as header; a field
        // element (type 36) is added as field, shares the section's format, and the next record is
        // then the header.
        if( ( o = (ReportElement)readNext() ).type == 35 )
        {
            temp.addHeader( (TextElement2)o );
        }
        else if( o.type == 36 )
        {
            temp.addField( (TextElement)o );
            if( temp.getSection().getFormat() != null )
            {
                o.getSection().setFormat( temp.getSection().getFormat() );
                o.getSection().getFormat().setField( temp.getSection() );
            }
            temp.addHeader( (TextElement2)readNext() );
        }
        // Dispatches records up to the closing record of the column section.
        readUntil( 14543 );
        contextObject = obj;
        return temp;
    }

    /**
     * Reads the end of the section.
     * 
     * @param buf the buffer data
     * @return <code>null</code>
     */
    private Object readSectionEnd( byte[] buf )
    {
        // The nested record is read and its result dropped.
        readFrom( buf, 0 );
        return null;
    }

    /**
     * Reads row section and connects them to <code>currentCrossTab</code>.
     * 
     * @param buf data of the row section
     * @return the row section
     */
    private Object readRowSection( final byte[] buf )
    {
        ReportElement o;
        // Same layout as readColumnSection, for the row total element, which is marked modified so
        // an unchanged default number format does not overwrite its format.
        CrosstabHeaderElement temp = currentCrossTab.getRowTotal();
        temp.modified = true;
        currentElement = temp;
        Object holder = contextObject;
        contextObject = temp;
        readFrom( buf, 0 );
        readNext();
        readNext();
        readNext();
        if( ( o = (ReportElement)readNext() ).type == 35 )
        {
            temp.setTextElement( (TextElement2)o );
        }
        else if( o.type == 36 )
        {
            temp.setFieldElement( (TextElement)o );
            if( temp.getSection().getFormat() != null )
            {
                o.getSection().setFormat( temp.getSection().getFormat() );
                o.getSection().getFormat().setField( temp.getSection() );
            }
            temp.setTextElement( (TextElement2)readNext() );
        }
        // Dispatches records up to the closing record of the row section.
        readUntil( 14547 );
        contextObject = holder;
        return temp;
    }

    /**
     * Reads the end of the section.
     * 
     * @param buf the buffer data
     * @return <code>null</code>
     */
    private Object readSectionEndRow( byte[] buf )
    {
        // The nested record is read and its result dropped.
        readFrom( buf, 0 );
        return null;
    }

    /**
     * Reads group section.
     * 
     * @param buf byte array with data
     * @return the cell with its fields
     */
    private Object readGroupSection( byte[] buf )
    {
        GroupElement o;
        // The nested record creates the group element, which becomes current so the records that
        // follow apply to it.
        currentElement = o = (GroupElement)readFrom( buf, 0 );

        readNext(); // Label

        // The number of cell fields comes from the cell header record read before this section.
        int count = trailingCountOfCells;
        for( int i = 0; i < count; i++ )
        {
            TextElement sh = (TextElement)readNext(); // Fields
            sh.copySource = o;
            o.attachCell( sh );
        }
        ( (SummaryField)o.getCell( 0 ).getSection() ).crossTab = currentCrossTab;
        // Dispatches records up to the closing record of the group section.
        readUntil( 14552 ); // End of Group section

        return o;
    }

    /**
     * Reads cell section.
     * 
     * @param buf byte array with data
     * @return <code>GroupElement</code>
     */
    private Object readCellSection( byte[] buf )
    {
        GroupElement o;
        currentElement = o = currentCrossTab.getCellTotal();
        // The crosstab's cell total element takes the padding at offsets 2 and 6 and the bounds
        // from four two-byte values at offsets 8 to 14.
        o.setLeadingPaddingX( readUShortAt( buf, 2 ) );
        o.setLeadingPaddingY( readUShortAt( buf, 6 ) );
        o.setBounds( readUShortAt( buf, 8 ), readUShortAt( buf, 10 ), readUShortAt( buf, 12 ), readUShortAt( buf, 14 ) );
        readUShortAt( buf, 16 );
        readUShortAt( buf, 18 );
        return o;
    }

    /**
     * Reads cell header.
     * 
     * @param buf byte array with data
     * @return always null
     */
    private Object readCellHeader( byte[] buf )
    {
        GroupElement o = (GroupElement)currentElement;
        readUShortAt( buf, 0 + 2 );
        readUShortAt( buf, 0 + 6 );
        // Stores the field count that the next readGroupSection uses.
        trailingCountOfCells = readUShortAt( buf, 0 + 8 ); // count of the fields in the cell
        return null;
    }

    /**
     * Reads text record.
     * 
     * @param buf byte array with data
     * @return text element
     */
    private Object readTextRecord( final byte[] buf )
    {
        // The nested text block returns without its paragraphs because its payload ends there;
        // they follow in the outer stream and are read here.
        TextElement2 te = (TextElement2)readFrom( buf, 0 );
        readParagraphs( te );
        // Dispatches records up to the closing record of this text record.
        readUntil( 14504 ); // End of complex textBlock
        return te;
    }

    /**
     * Reads of an element reference.
     * 
     * @param buf byte array with data
     * @return the referenced element
     */
    private final Object readElementRef2( byte[] buf )
    {
        ReportElement re;
        re = (ReportElement)readFrom( buf, 0 );
        // Dispatches records up to the closing record of this block.
        readUntil( 14498 );
        return re;
    }

    /**
     * Reads bounds of an element.
     * 
     * @param buf buffer with bounds information.
     * @return always <code>null</code>
     */
    private final Object readElementBounds( byte[] buf )
    {
        // The first four bytes are the top line style; then come four two-byte values.
        currentElement.setTopLineStyle( readInt32( buf, 0 ) );
        int right = readUShortAt( buf, 4 );
        int _height = readUShortAt( buf, 6 );
        int _baly = readUShortAt( buf, 8 );
        int _x = readUShortAt( buf, 10 );

        int offx = currentElement.x; // current offset
        int offy = currentElement.y; // current offset
        // Inside a crosstab the crosstab's position is the offset, not the element's own.
        if( currentCrossTab != null )
        { // within a crosstab
            offx = currentCrossTab.x;
            offy = currentCrossTab.y;
        }
        // Header elements (type 51) and section elements take the values in different orders and
        // with different offsets.
        if( currentElement.type == 51 )
        {
            ( (CrosstabHeaderElement)currentElement ).setBounds( offx, _x, _baly - offx, _height );
        }
        else
        {
            ( (CrosstabSectionElement)currentElement ).setBounds( _baly, offy, right, _x - offy );
        }
        String fname = "";
        // Only payloads longer than 32 bytes carry a field name, as a string at offset 27;
        // otherwise the name is empty.
        if( buf.length > 32 )
        {
            int[] u = new int[1];
            u[0] = 27;
            fname = readString( buf, u );
        }
        currentElement.fieldName = fname;
        return null;
    }

    /**
     * Reads the mailing label settings: two names, four sizes and distances, and two layout flags.
     */
    private Object readPrinterLabels( byte[] buf )
    {
        int offset = 0;
        int len = readInt32( buf, offset );
        offset += 4;
        engine.getDataContext().mailingLabelType1 = decodeUtf8( buf, offset, len );
        offset += len;
        len = readInt32( buf, offset );
        offset += 4;
        engine.getDataContext().mailingLabelType2 = decodeUtf8( buf, offset, len );
        // With both names missing or empty, the first name falls back to "User-Defined Label".
        if( ( engine.getDataContext().mailingLabelType1 == null || engine.getDataContext().mailingLabelType1.length() == 0 )
            && ( engine.getDataContext().mailingLabelType2 == null || engine.getDataContext().mailingLabelType2.length() == 0 ) )
        {
            engine.getDataContext().mailingLabelType1 = "User-Defined Label";
        }
        offset += len;
        engine.getDataContext().mailingLabelWidth = readInt32( buf, offset );
        offset += 4;
        engine.getDataContext().mailingLabelHeight = readInt32( buf, offset );
        offset += 4;
        engine.getDataContext().mailingLabelDistanceHorizontal = readInt32( buf, offset );
        offset += 4;
        engine.getDataContext().mailingLabelDistanceVertical = readInt32( buf, offset );
        offset += 4;

        engine.getDataContext().acrossThenDown = false;
        // A two-byte value of 0 means across then down; any other value means down then across.
        if( readUShortAt( buf, offset ) == 0 )
        {
            engine.getDataContext().acrossThenDown = true;
        }
        offset += 2;
        engine.getDataContext().formatWithMultipleColumns = buf[offset] != 0x0;
        return null;
    }

    /**
     * Reads and ignore the next field.
     * 
     * @param buf byte array with data
     * @return null
     */
    private Object skipAndRead( final byte[] buf )
    {
        // The next record is dispatched and dropped, then everything up to the closing record.
        readNext();
        readUntil( 14441 ); // End of encapsulated data
        return null;
    }

    /**
     * Skips one printer entry.
     * 
     * @param buf byte array with data
     * @return null
     */
    private Object skipPrinterEntry( byte[] buf )
    {
        int[] pList = new int[1];

        // Only moves the cursor over five strings and two four-byte gaps; nothing is stored.
        readString( buf, pList );
        pList[0] += 4;
        readString( buf, pList );
        readString( buf, pList );
        readString( buf, pList );
        pList[0] += 4;
        readString( buf, pList );

        return null;
    }

    /**
     * Reads record followed by a string
     * 
     * @param buf byte array with data
     * @return value
     */
    private Object readWithOffset( byte[] buf )
    {
        int[] p = new int[1];
        // Hands back the nested record's result; the string after it is read and dropped.
        Object record = readAtPosition( buf, 0, p );
        readString( buf, p );
        return record;
    }

    /**
     * Reads unused field
     * 
     * @param buf byte array with data
     * @return the embedded record
     */
    private Object readBlockAlpha( final byte[] buf )
    {
        // Hands back the result of the nested record at the start of the payload.
        return readAtPosition( buf, 0, new int[1] );
    }

    /**
     * Reads unused field
     * 
     * @param buf byte array with data
     * @return the embedded record
     */
    private Object readBlockBeta( final byte[] buf )
    {
        // Hands back the result of the nested record at the start of the payload.
        return readAtPosition( buf, 0, new int[1] );
    }

    /**
     * Reads unused field
     * 
     * @param buf byte array with data
     * @return the embedded record
     */
    private Object readBlockGamma( final byte[] buf )
    {
        // Hands back the result of the nested record at the start of the payload.
        return readAtPosition( buf, 0, new int[1] );
    }

    /**
     * Reads unused field
     * 
     * @param buf byte array with data
     * @return the embedded record
     */
    private Object readStoredBlock( final byte[] buf )
    {
        // Hands back the nested record's result after reading up to the block's closing record.
        Object record = readAtPosition( buf, 0, new int[1] );
        readUntil( 14549 );
        return record;
    }

    /**
     * Reads unused field
     * 
     * @param buf byte array with data
     * @return null
     */
    private Object readSkippedBlock( byte[] buf )
    {
        // Reads a string, one byte and a two-byte value without keeping them, then the rest of the
        // block.
        int[] p = new int[1];
        readString( buf, p );
        p[0] += 1;
        readUShort( buf, p );
        readUntil( 14558 );
        return null;
    }

    /**
     * Reads an empty block
     * 
     * @param buf byte array with data
     * @return null
     */
    private Object readEmptyBlock( final byte[] buf )
    {
        // The string is dropped, the next record is dispatched, then everything up to the closing
        // record.
        readString( buf, new int[1] );
        readNext(); // SubFormula
        readUntil( 14562 ); // End of encapsulated data
        return null;
    }

    /**
     * A two-byte count, then that many strings, each followed by one stepped-over byte.
     */
    private Object readStringArray( byte[] buf )
    {
        int[] p = new int[1];
        int len = readUShort( buf, p );
        String[] blades = new String[len];

        for( int i = 0; i < len; i++ )
        {
            blades[i] = readString( buf, p );
            p[0] += 1;
        }
        return blades;
    }

    /**
     * Reads and ignores two strings.
     * 
     * @param buf byte array with data
     * @return null
     */
    private Object readSkippedStrings( byte[] buf )
    {
        // Two strings with five bytes between them, read only to move the cursor.
        int[] p = new int[1];
        readString( buf, p );
        p[0] += 5;
        readString( buf, p );
        return null;
    }

    /**
     * Reads one two-byte value and keeps nothing.
     */
    private Object readZeroRecord( byte[] buf )
    {
        int[] p = new int[1];
        p[0] = 0x000000;
        readUShort( buf, p );
        return null;
    }

    /**
     * Width is a two-byte value at offset 2 and never below 10; style is one byte, color a
     * four-byte value after it.
     */
    private Object readGridLine( byte[] buffer )
    {
        GridLineFormat grid = new GridLineFormat();
        int[] pos = new int[1];
        pos[0] = 2;
        grid.width = Math.max( readUShort( buffer, pos ), 10 );
        grid.style = buffer[pos[0]];
        pos[0]++;
        grid.color = readInt32( buffer, pos );

        int gBit = readUShort( buffer, pos );
        // Only flag value 1 keeps the style; any other value sets style 0.
        if( gBit != 0x01 )
        { // 0001 for on
            grid.style = 0;
        }
        // The grid line is only kept when a crosstab has been read.
        if( currentCrossTab != null )
        {
            currentCrossTab.addLineStyle( grid );
        }
        return null;
    }

    private Object readTrailingValue( byte[] buffer )
    {
        int[] p = new int[1];
        // Hands back the nested record's result; the values after it are read only to move the
        // cursor, and the block is read to its closing record.
        Object result = readAtPosition( buffer, 0, p );
        p[0] += 1;
        readInt32( buffer, p );
        readInt32( buffer, p );
        p[0] += 6;
        readInt32( buffer, p );
        readUntil( 14663 );
        return result;
    }

    private Object readGroupSummary( byte[] buffer )
    {
        int[] pp = new int[1];
        ValueRangeList vrl = null;
        // Value ranges go to the group area in context, or, in a chart context, to the chart group
        // from the last element reference; an existing list is extended and a new one made
        // otherwise.
        if( contextObject instanceof AreaPairRenderer )
        {
            if( ( (AreaPairRenderer)contextObject ).valueRanges != null )
            {
                vrl = ( (AreaPairRenderer)contextObject ).valueRanges;
            }
        }
        else if( contextObject instanceof ChartOptions && ( lastGroup != null ) && ( lastGroup.valueRanges != null ) )
        {
            vrl = lastGroup.valueRanges;
        }
        if( vrl == null )
        {
            vrl = new ValueRangeList();
        }
        vrl.setContext( engine );
        // The first byte is the handling of other values, followed by a two-byte count of range
        // records.
        vrl.setOthers( buffer[pp[0]] );
        pp[0] += 1;
        int count = readUShort( buffer, pp ); // Count of Elements
        for( int i = 0; i < count; i++ )
        {
            // Each range is a following record that yields a pair of strings; a pair that cannot
            // be added is logged and skipped.
            String[] values = (String[])readNext();
            try
            {
                vrl.addRangeText( values[0], values[1] );
            }
            catch( ReportException2 ce )
            {
                ReportHelper.error( ce );
            }
        }
        // The list is stored back on the same owner it came from.
        if( ( contextObject != null ) )
        {
            if( contextObject instanceof AreaPairRenderer )
            {
                ( (AreaPairRenderer)contextObject ).valueRanges = vrl;
            }
            else if( contextObject instanceof ChartOptions && lastGroup != null )
            {
                lastGroup.valueRanges = vrl;
            }
        }
        // Dispatches records up to the closing record of the value entries.
        readUntil( 14568 ); // End of ValueEntries
        return vrl;
    }

    private final Object readStringPair( byte[] buffer )
    {
        int[] pList = new int[1];
        String[] ap = new String[2];
        // Two strings in a row, used as the bounds of one value range.
        ap[0] = readString( buffer, pList );
        ap[1] = readString( buffer, pList );
        return ap;
    }

    /** the stored bytes of an unchanged default number format */
    private static final byte[] defaultFormatBytes = new byte[] { 0, 0, 1, 0, 1, 0, 1, 0, 2, 9, 0, 0, 0, 0, 0, 0, 0, 2,
                                                                 44, 0, 0, 0, 0, 2, 46, 0, 0, 0, 0, 2, 36, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 17, 60, 68,
                                                                 101, 102, 97, 117, 108, 116, 32, 70, 111, 114, 109, 97, 116, 62, 0 };

    /** the stored bytes of an empty formula reference */
    private static final byte[] defaultFormatMask = new byte[] { 0, 0, 0, 1, 0, 0, -1, -1 };

    /**
     * Field count of the current crosstab cell, set by readCellHeader and used by
     * readGroupSection.
     */
    private int trailingCountOfCells;

    /**
     * Reads an number format and applies it to <code>currentElement</code>
     * 
     * @param head the format data
     * @param baseBuffer the formula references
     * @param pList the position in baseBuffer
     * @param navigate the position in head
     */
    private void applyNumberFormat( byte[] head, byte[] baseBuffer, int[] pList, int[] navigate )
    {
        // The head counts as the default format only when each of its bytes equals the stored
        // default bytes at the same index.
        boolean isDefaultFormat = true;
        for( int i = 0; i < head.length; i++ )
        {
            if( head[i] != defaultFormatBytes[i] )
            {
                isDefaultFormat = false;
                break;
            }
        }
        // The formula references after the head are compared in 8-byte chunks with the
        // empty-reference bytes; any mismatch means the format is not the default.
        for( int i = 0, dl = ( baseBuffer.length - pList[0] ) / 8; i < dl; i++ )
        {
            for( int j = 0, pl = i * 8 + pList[0]; j < 8; j++ )
            {
                if( baseBuffer[j + pl] != defaultFormatMask[j] )
                {
                    isDefaultFormat = false;
                }
            }
        }
        // a default format must not overwrite a format set before
        if( !isDefaultFormat || ( !systemDefaultRead && !currentElement.modified ) )
        {
            FormatProperties t = (FormatProperties)currentElement;
            // Settings are single bytes at offsets 1 to 12; the separator and currency strings
            // start at offset 14.
            t.setSuppressIfZero( head[1] != 0 );
            t.setRoundingType( head[2] );
            t.setUseLeadingZero( head[4] != 0 );
            t.setNegativeType( head[8] );
            t.setCurrencyPosition( head[9] );
            t.setCurrencySymbolType( head[10] );
            t.setUseThousandSeparators( head[12] != 0 );
            navigate[0] = 14;
            t.setDecimalSeparatorsSymbol( readString( head, navigate ) );
            t.setThousandSeparatorsSymbol( readString( head, navigate ) );
            t.setCurrencySymbol( readString( head, navigate ) );
            // Field clipping, one currency symbol per page and the zero-value string follow, each
            // only when the head reaches that far.
            navigate[0] += 1;
            if( head.length > navigate[0] )
            {
                t.setAllowFieldClipping( head[navigate[0]] != 0 );
            }
            navigate[0] += 4;
            t.setUseOneCurrencySymbolPerPage( false );
            if( head.length > navigate[0] )
            {
                t.setUseOneCurrencySymbolPerPage( head[navigate[0]] != 0 );
            }
            navigate[0] += 1;
            t.setZeroValueString( "<Default Format>" );
            if( navigate[0] < head.length )
            {
                t.setZeroValueString( readString( head, navigate ) );
            }
            // The stored placeholder "<Default Format>" means no zero-value string, so it becomes
            // null.
            if( t.getZeroValueString().equals( "<Default Format>" ) )
            {
                t.setZeroValueString( (String)null );
            }
            // Formula references follow in fixed order; the ones without a setter are read only to
            // move the cursor, and the last one is only present in longer payloads.
            t.setNDecimalPlacesFormula( (PropertyFormula)readFieldRef( baseBuffer, pList ) );
            t.setRoundingTypeFormula( (PropertyFormula)readFieldRef( baseBuffer, pList ) );
            t.setCurrencySymbolFormula( (PropertyFormula)readFieldRef( baseBuffer, pList ) );
            readFieldRef( baseBuffer, pList ); // SignPosition formula, unused
            readFieldRef( baseBuffer, pList ); // LeadingCurrency formula, unused
            readFieldRef( baseBuffer, pList ); // TrailingCurrency formula, unused
            t.setNegativeTypeFormula( (PropertyFormula)readFieldRef( baseBuffer, pList ) );
            readFieldRef( baseBuffer, pList ); // NegativeColor formula, unused
            t.setUseThousandSeparatorsFormula( (PropertyFormula)readFieldRef( baseBuffer, pList ) );
            t.setUseLeadingZeroFormula( (PropertyFormula)readFieldRef( baseBuffer, pList ) );
            readFieldRef( baseBuffer, pList ); // NegativeSign formula, unused
            readFieldRef( baseBuffer, pList ); // Parentheses formula, unused
            readFieldRef( baseBuffer, pList ); // ZeroValue formula, unused
            if( baseBuffer.length > pList[0] )
            {
                readFieldRef( baseBuffer, pList ); // NullValue formula, unused
            }
            // Marks the element so that a later unchanged default format does not overwrite this
            // one.
            t.modified = true;
        }

        // The system default flag only affects the first number format after it and is cleared
        // whether or not a format was applied.
        systemDefaultRead = false;
    }
}
