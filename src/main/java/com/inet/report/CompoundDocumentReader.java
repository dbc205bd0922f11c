/*
 * Parses a Microsoft structured storage (compound document) held entirely in a byte array and
 * loads its streams into a ReportEngine2: report contents or formula file, query data, summary
 * information, subreports and embedded OLE pictures. read locates the table of 64-byte small
 * blocks and the directory, and flattens each directory entry into a name plus five ints.
 * readStorage then walks that tree recursively and dispatches on entry names. All stream access
 * goes through readStream, which follows sector chains with nextSector and leaves its result in
 * the inherited buffer and idx fields, so every reading step depends on the call before it having
 * set that state.
 */
package com.inet.report;

import com.inet.lib.collections.ObjectList;
import com.inet.report.error.ErrorCode;
import com.inet.report.image.DecoderFactory;
import com.inet.report.image.ErrorImage;
import com.inet.report.image.ImageData;

import java.io.FileNotFoundException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

/**
 * Reads complex documents (Microsoft structured storage and all included streams (ole objects, pictures, etc.) )
 */
public class CompoundDocumentReader extends BinaryReader {

    private static final long serialVersionUID = -912005356930782083L;

    /**
     * Stops the parsing of the storage after an embedded template was opened.
     */
    private static class ParseAbort extends RuntimeException {
    }

    /**
     * The top-level report given to read; readStorage and the stream readers take their own
     * document parameter, which shadows this field, so the same code can fill subreports.
     */
    private ReportEngine2 document;

    private URL url;

    /**
     * Reads the structured storage from the given buffer into the document.
     */
    public void read( ReportEngine2 doc, URL url2, byte[] documentBuffer ) throws FileNotFoundException, Throwable {
        // Order matters from here on: buffer and idx are reassigned before every header read
        // because readStream and nextSector overwrite both.
        document = doc;
        url = url2;

        buffer = documentBuffer;
        byte[] tabBuffer;

        // Reads two ints at header offset 60. Whatever their names say, the first is used as a
        // start sector and the second, times 512, as a byte length; together they select the table
        // that later chains the 64-byte blocks of small streams.
        idx = 60;
        int fatCount = readInt();
        int catalogId = readInt() * 512;

        readStream( //
            fatCount, // Start Position
            catalogId, // Length to Read
            0, documentBuffer, null );

        // readStream left that table in buffer; it is kept as tabBuffer, where the int at byte 4*k
        // gives the block that follows block k.
        tabBuffer = buffer;

        // READ CATALOG
        buffer = documentBuffer;
        // Offset 48 of the header holds the first sector of the directory chain.
        idx = 48;

        int catalogChain = readInt();

        buffer = documentBuffer;
        ObjectList table = new ObjectList();
        // Upper bound on directory sectors: a chain with more sectors than the file holds must
        // contain a cycle, so it is rejected instead of looping forever.
        int maxSectors = documentBuffer.length / 512;
        int catalogSectors = 0;

        do {
            if( catalogSectors++ >= maxSectors ) {
                throw new IndexOutOfBoundsException( "Invalid catalog sector chain" );
            }
            // Each 512-byte sector holds four 128-byte entries, and sector n starts at (n+1)*512
            // because the first 512 bytes are the header; for example, entry 2 of sector 3 starts
            // at 4*512 + 256 = 2304.
            for( int i = 0; i < 4; i++ ) {
                // Property Name
                idx = (catalogChain + 1) * 512 + i * 128;
                // Names are lowercased so the equals and startsWith tests in readStorage match
                // regardless of case, and symbol table keys for embeddings come out lowercase.
                String propName = readUnicodeString().toLowerCase();

                // Property Data
                idx = (catalogChain + 1) * 512 + i * 128 + 68;

                // Secind ist Sector, bei < 4096 bytes muss (idx=(sector+1)*512+idx) gerechnet
                // werden, sonst ist es in tabBuffer (idx=idx).
                // Len ist die Datenlänge
                int propSector = readInt();
                // The three ints at entry offset 68 become propData[0], [1] and [2]. readStorage
                // recurses into the first two when they are positive and follows the third as its
                // next entry, so these are the tree links.
                int left = readInt();
                int right = readInt();
                // Moves from entry offset 80 to 116. The value read there is later used as the
                // stream's start sector, and the one after it as the stream's byte length.
                idx = idx + 36;
                int propTimeStamp = readInt();
                int propLen = readInt();

                // An entry's position in table equals its directory id, which is what the links in
                // propData refer to.
                Object[] elem = new Object[] { propName, new int[] { propSector, left, right, propTimeStamp, propLen } };
                table.addElement( elem );
            }

            // Follows the allocation chain; a negative result ends the directory loop.
            catalogChain = nextSector( documentBuffer, catalogChain );

        } while( catalogChain >= 0 );

        // Opening an embedded template ends parsing early through ParseAbort, which is caught here
        // so read returns normally.
        try {
            readStorage( table, 0, document, 0, null, documentBuffer, tabBuffer, 0, 0 );
        } catch( ParseAbort ex ) {
            // not a real error
        }
    }

    /**
     * Walks a chain of directory entries starting at prop. type is 0 for the main report, 1 inside
     * a subdocument storage and 2 inside an embedding storage. filename carries the embedding's
     * name so a decoded image can be stored under it. databaseSector and databaseLen come from the
     * root entry and locate the container that small streams are read from.
     */
    private void readStorage( ObjectList table, int prop, ReportEngine2 document, int type, String filename, byte[] buffer,
            byte[] tabBuffer, int databaseSector, int databaseLen ) throws Throwable {
        
        ImageData image = null;
        while( prop >= 0 ) {
            Object[] propElement = (Object[])table.elementAt( prop );
            String propName = (String)propElement[0];
            int[] propData = (int[])propElement[1];

            if( propName.equals( "root entry" ) ) {

                int firstChildId = propData[2];
                // The root entry's start sector and length become the base for every small-stream
                // read below it, so the root must be visited first; its third link then leads into
                // the tree.
                databaseSector = propData[3];
                databaseLen = propData[4];

            } else if( propName.equals( "database (tlv)" ) ) {

                readDatabase( document, buffer, tabBuffer, databaseSector, databaseLen, propData[3], propData[4] );

                // this.buffer is the stream readDatabase just produced, not the buffer parameter,
                // which still holds the whole file.
                QueryParser parser = new QueryParser( document.getCache(), this.buffer, idx );
                parser.parseQueryData();

            } else if( propName.equals( "contents" ) ) {
                // Type 2 means this contents stream belongs to an embedding, so it is decoded as a
                // picture rather than as a report definition.
                switch( type ) {
                    case 1: // subdocument
                    case 0:
                        readContents( document, buffer, tabBuffer, databaseSector, databaseLen, propData[3], propData[4] );
                        break;
                    case 2:
                        // embedding
                        readDatabase( document, buffer, tabBuffer, databaseSector, databaseLen, propData[3], propData[4] );
                        image = readOleNative( document );
                        break;
                }

            } else if( propName.equals( "\1ole10native" ) ) {

                readDatabase( document, buffer, tabBuffer, databaseSector, databaseLen, propData[3], propData[4] );
                // Skips four bytes at the start of the stream before decoding the picture.
                idx = 4;
                image = readOleNative( document ); // OLE 2 preformatted as ole10native stream

            } else if( propName.equals( "\5summaryinformation" ) ) {

                if( type != 2 ) { // don't read the summary info from the embedded objects
                    readDatabase( document, buffer, tabBuffer, databaseSector, databaseLen, propData[3], propData[4] );
                    readSummaryInfo( document );
                }

            } else if( propName.startsWith( "subdocument" ) ) {
                // create and initialize the subreport
                ReportEngine2 subDocument = document.newInstance();
                if( document.subReports == null ) {
                    document.subReports = new ArrayList<ReportEngine2>();
                }
                // Everything after the first twelve characters of the name is parsed as the
                // subreport id; a remainder that is not a number makes Integer.parseInt throw
                // NumberFormatException.
                subDocument.id = Integer.parseInt( propName.substring( 12 ) );
                document.subReports.add( subDocument );
                // Each new subreport triggers a pass over all subreports, so every one inherits
                // the parent's current settings and options.
                for( int i = 0; i < document.subReports.size(); i++ ) {
                    ReportEngine2 tempDoc = document.subReports.get( i );
                    tempDoc.getDataContext().setInheritedSetting( document.getDataContext().getInheritedSetting() );
                    tempDoc.getDataContext().setInheritedOption( document.getDataContext().getInheritedOption() );
                }
                // read the subdocument
                if( propData[2] > 0 ) {
                    readStorage( table, propData[2], subDocument, 1, filename, buffer, tabBuffer, databaseSector,
                                 databaseLen );
                    // The recursive call already walked this child chain. Setting the shared link
                    // to -1 ends this loop at the bottom instead of following the chain again, and
                    // the change persists in table.
                    propData[2] = -1;
                }

            } else if( propName.startsWith( "embedding" ) ) {

                // read the embedded object
                readStorage( table, propData[2], document, 2, propName, buffer, tabBuffer, databaseSector, databaseLen );
                propData[2] = -1;
            }

            // An image decoded inside an embedding is registered under that storage's lowercased
            // name, the same key shape EmbeddedPictureElement builds from its prefix and index.
            // image is reset so a later sibling does not store it again.
            if( image != null ) {
                document.getSymbolTable().put( filename, image );
                image = null;
            }
            // The other two links are handled by recursion with the same context, giving a
            // depth-first walk of every entry reachable from the root.
            if( propData[0] > 0 ) {
                readStorage( table, propData[0], document, type, filename, buffer, tabBuffer, databaseSector, databaseLen );
            }
            if( propData[1] > 0 ) {
                readStorage( table, propData[1], document, type, filename, buffer, tabBuffer, databaseSector, databaseLen );
            }

            // Continues with the third link; a negative value ends the loop.
            prop = propData[2];
        }
    }

    /**
     * Reads a contents stream and loads it either as formula file or as embedded template.
     */
    void readContents( ReportEngine2 document, byte[] documentBuffer, byte[] tabBuffer, int tabBufferOffset,
            int tabBufferLen, int databaseSector, int databaseLen ) throws Throwable {
        // Streams of 4096 bytes or more are chained through regular sectors from their own start.
        // Smaller ones are taken in 64-byte blocks from the root container, starting at block
        // databaseSector and chained through tabBuffer.
        if( databaseLen >= 4096 ) {
            readStream( //
                databaseSector, // Start Position
                databaseLen, // Length to Read
                0, documentBuffer, null );
        } else {
            readStream( //
                tabBufferOffset, // Start Position
                databaseLen, // Length to Read
                databaseSector, documentBuffer, tabBuffer );
        }
        document.getDataContext().setRollNextSubreport( false );

        // Test on CR 6 Report
        if( buffer[idx] == 0x1 && buffer[idx + 1] == 0x5 && buffer[idx + 2] == 0x5 ) {
            throw ReportExceptions.create( ErrorCode.Cr6NotSupported );
        }

        // Is Formula?
        if( buffer[idx] == 0xFFFFFFF8 && buffer[idx + 1] == 0x64 && buffer[idx + 2] == 0x7 ) {
            // 0xFFFFFFF8 is compared with a sign-extended byte, so it matches a stored byte whose
            // signed value is -8.
            document.getDataContext().setFormatVersion( 7 );
            // this is a formula file
            new ReportFormulaUtil( document, buffer, idx );
            document.getDocument().resetRunningTotalsInstance();
        } else {
            document.getDataContext().setFormatVersion( 9 );
            // Only a top-level report opens the embedded template. The template reader takes over
            // the whole document, so ParseAbort stops the rest of the directory walk.
            if( document.getParentReport2() == null ) {
                // open the embedded template
                CrystalTemplateReader r = new CrystalTemplateReader( document, ReportStoreProvider.getStore() );
                r.openTemplate( documentBuffer, idx );
                document.getDocument().resetRunningTotalsInstance();
                throw new ParseAbort();
            }
            // drop the last entry of the parent's subreport list
            ArrayList<ReportEngine2> subReports = document.getParentReport2().subReports;
            // For a subreport that is not a formula file, the last entry of the parent's list is
            // removed; readStorage appends each new subdocument to that list before reading it.
            int size = subReports.size();
            if( size > 0 ) {
                subReports.remove( size - 1 );
            }
        }
    }

    /**
     * Reads a stream either from the regular sectors or, below 4096 bytes, from the mini stream.
     */
    private void readDatabase( ReportEngine2 document, byte[] buffer, byte[] tabBuffer, int databaseSector, int databaseLen,
            int readSector, int readLen ) {
        // Database lesen
        int len = readLen;
        int sector = readSector;
        // Uses the same size split as readContents. At 4096 bytes or more it reads regular sectors
        // from readSector; otherwise readSector is the first 64-byte block inside the root
        // container that starts at databaseSector. The result is left in buffer with idx 0.
        if( len >= 4096 ) {
            readStream( //
                sector, // Start Position
                len, // Length to Read
                0, buffer, null );

        } else {
            readStream( //
                databaseSector, // Start Position
                len, // Length to Read
                sector, buffer, tabBuffer );
        }
    }

    /* This function either returns the next sector number, or a negative value when the last has been reached */
    private int nextSector( byte[] documentBuffer, int nSector ) {

        // Looks up the allocation-table entry for nSector. Each table sector holds 128 ints, so
        // the table sector's index is nSector/128. The first 109 table sector numbers sit in the
        // header from offset 76, and later ones in a chain of extension sectors. Example: nSector
        // 200 reads the header int at 76+4 = 80 to find table sector s, then returns the int at
        // (s+1)*512 + 72*4.
        buffer = documentBuffer;
        int nList = 0;

        if( nSector < 109 * 128 ) {
            idx = 76 + (nSector / 128) * 4;
        } else {
            // Byte offset into the extension chain: 436 is the 109 header slots times 4 bytes.
            nList = (nSector / 128) * 4 - (436);

            idx = 68;
            int nrSec = readInt();

            // Each extension sector holds 508 bytes of slots before its 4-byte link to the next
            // one, so the loop hops links until the remaining offset falls inside the current
            // sector.
            while( nList >= 512 - 4 ) {
                idx = (nrSec + 1) * 512 + 512 - 4;

                nrSec = readInt();
                nList -= (512 - 4);
            }
            idx = (nrSec + 1) * 512 + nList;
        }

        // Reads the table sector number just located, then the entry for nSector inside that
        // sector.
        nList = readInt();
        idx = (nList + 1) * 512 + (nSector % 128) * 4;

        // Den nächsten Sekundärsektor
        int nParSecond = readInt();
        return nParSecond;
    }

    /**
     * Copies nLength bytes into a new array in 64-byte blocks. Block b lies in the (b/8)-th sector
     * of the chain that starts at nOffset, at byte (b%8)*64. Without tabBuffer the blocks are
     * consecutive from nSection; with it, each next block number is read from tabBuffer. Example:
     * block 13 with no table takes one nextSector hop to sector s, then reads from (s+1)*512 +
     * 5*64. On return buffer holds the copy and idx is 0.
     */
    private void readStream( int nOffset, int nLength, int nSection, byte[] documentBuffer, byte[] tabBuffer ) {

        // Read the stream and return it's bytes
        if( nLength < 0 || nLength > documentBuffer.length ) {
            // Rejects lengths that cannot fit in the file before allocating, so a corrupt length
            // fails before a huge array is created.
            throw new IndexOutOfBoundsException( "Invalid stream length: " + nLength );
        }
        byte[] buf = new byte[nLength];

        // Current Sector
        int curSec = 0;
        buffer = documentBuffer;
        int nSec = nSection / 8;

        int nSectors = nOffset;

        // find the current sector
        for( int n = 0; n < nSec; n++ ) {
            nSectors = nextSector( documentBuffer, nSectors );
        }

        curSec = nSectors;

        int nRead = 0;
        do {

            // The chain position is cached in curSec and nSec. Moving forward walks on from there,
            // but a block in an earlier sector forces a restart from nOffset because the chain
            // only links forward.
            if( nSection / 8 == nSec ) {
                nSectors = curSec;
            } else {

                if( nSection / 8 > nSec ) {
                    nSectors = curSec;

                    for( int n = nSec; n < nSection / 8; n++ ) {
                        nSectors = nextSector( documentBuffer, nSectors );
                    }
                } else {
                    nSectors = nOffset;

                    for( int n = 0; n < nSection / 8; n++ ) {
                        nSectors = nextSector( documentBuffer, nSectors );
                    }
                }

                // A negative sector means the chain ended early; the loop stops and the rest of
                // the result stays zero.
                if( nSectors < 0 ) {
                    break;
                }

                nSec = nSection / 8;
                curSec = nSectors;
            }

            // sector offset
            int nPos = (nSectors + 1) * 512 + (nSection % 8) * 64;

            // Lesen
            int nModulo = 64;

            // The final block may be shorter than 64 bytes. With nLength 0 the loop copies nothing
            // and exits on its first pass.
            if( nLength - nRead < nModulo ) {
                nModulo = nLength - nRead;
            }

            // Checks the computed position so a corrupt sector number raises
            // IndexOutOfBoundsException with that position rather than failing inside arraycopy.
            if( nPos < 0 || nPos > documentBuffer.length - nModulo ) {
                throw new IndexOutOfBoundsException( "Invalid sector position: " + nPos );
            }

            System.arraycopy( documentBuffer, nPos, buf, nRead, nModulo );

            nRead += nModulo;
            nPos += nModulo;

            if( tabBuffer == null ) {
                nSection++;
            } else {
                buffer = tabBuffer;
                // tabBuffer is switched in only long enough to read the next block number; buffer
                // is restored because nextSector reads the file through it.
                idx = 4 * nSection;
                nSection = readInt();
                buffer = documentBuffer;
            }

        } while( nRead != nLength );

        // Copy the buffer
        buffer = buf;
        idx = 0;
    }

    /**
     * Property ids and offsets come in 8-byte pairs from offset 56, and each value is read at its
     * offset plus 52. Text values are stored only when the variable store has none yet, while the
     * two times always overwrite. Any failure is logged and its text stored as the file key, so a
     * broken summary stream does not stop the load.
     */
    private void readSummaryInfo( ReportEngine2 document ) {
        try {
            idx = 52;
            int nrProperties = readInt();

            for( int n = 0; n < nrProperties; n++ ) {
                idx = 56 + n * 8;
                int propID = readInt();
                idx = readInt() + 52;

                switch( propID ) {
                    case 00000002: // String Title
                        // The stored count is one more than the number of characters kept, so
                        // readString gets the count minus one.
                        String title = readString( readInt() - 1 );

                        if( document.getVariableStore().getReportTitle() == null ) {
                            document.getVariableStore().setReportTitle( title );
                        }
                        break;

                    case 0x3: // Subject
                        String empty = readString( readInt() - 1 );

                        if( document.getVariableStore().getSubject() == null ) {
                            document.getVariableStore().setSubject( empty );
                        }
                        break;

                    case 0x4: // Author
                        String author = readString( readInt() - 1 );

                        if( document.getVariableStore().getAuthor() == null ) {
                            document.getVariableStore().setAuthor( author );
                        }
                        break;

                    case 0x5: // Keywords
                        String keywords = readString( readInt() - 1 );

                        if( document.getVariableStore().getKeywords() == null ) {
                            document.getVariableStore().setKeywords( keywords );
                        }
                        break;

                    case 0x6: // Comments
                        String comments = readString( readInt() - 1 );

                        if( document.getVariableStore().getComments() == null ) {
                            document.getVariableStore().setComments( comments );
                        }
                        break;

                    case 0x7: // Template
                        String path = readString( readInt() - 1 );

                        if( document.getVariableStore().getTemplate() == null ) {
                            document.getVariableStore().setTemplate( path );
                        }
                        break;

                    case 0xC: // Creation Time
                        // Divides by 10000 to turn 100-nanosecond ticks into milliseconds, then
                        // subtracts a fixed offset to move the count onto the Java epoch.
                        long time = (readLong()) / 10000 - 11644473600000L;
                        document.getVariableStore().setCreationDate( new Date( time ) );
                        break;

                    case 0xD: // Last saved time
                        long time2 = (readLong()) / 10000 - 11644473600000L;
                        document.getVariableStore().setModified( new Date( time2 ) );
                        break;

                    // Ignore the rest
                    default:
                        break;
                }
            }

        } catch( Throwable ex ) {
            ReportHelper.printStackTrace( ex );
            document.getDocument().setFileKey( ex.toString() );
        }
    }

    /**
     * Decodes everything from idx to the end of buffer as a picture. An ErrorImage's message is
     * stored as the file key and logged, but the ErrorImage is still returned, so the caller
     * registers an entry anyway.
     */
    private ImageData readOleNative( ReportEngine2 document ) {
        ImageData ret;
        ret = DecoderFactory.decodeBytes( buffer, idx, buffer.length - idx );

        if( ret instanceof ErrorImage ) {
            ReportEngine report = document.getDocument();
            report.setFileKey( ((ErrorImage)ret).getErrorMessage() );
            ReportHelper.info( report.getFileKey() );
        }
        return ret;
    }

    /**
     * Reads 16-bit little-endian characters from idx until a zero character, and leaves idx just
     * past that zero.
     */
    private String readUnicodeString() {
        StringBuilder retString = new StringBuilder();

        while( true ) {
            char ch = (char)(buffer[idx] + (buffer[idx + 1] << 8));
            idx += 2;

            if( ch == 0 ) {
                break;
            }

            retString.append( ch );
        }

        return retString.toString();
    }
}
