/*
 * Assembles an OLE compound document in a single OutputBuffer, entirely inside the constructor.
 * The header goes first, then the root directory entry and every other entry; stream data is
 * written as it is met, into 512-byte sectors or, below 0x1000 bytes, into 64-byte mini blocks
 * packed into shared sectors. sectorChain records for each sector the next one in its chain, and
 * blockType picks the value used to pad a partly filled sector. After all entries the mini FAT,
 * the sector counts, the DIFAT and FAT sectors and the directory are appended in a fixed order,
 * and the chain is copied into the FAT last. getDocument returns the buffer only when that
 * sequence completed.
 */
package com.inet.report;

import com.inet.lib.collections.ObjectList;
import com.inet.report.biff.OutputBuffer;

import java.io.Serializable;

/**
 * Builds an OLE compound document.
 */
public class OleDocumentBuilder implements Serializable {
    private static final long serialVersionUID = -8545124975553838020L;

    /**
     * Set by finalizeLinks; from then on setLink no longer grows sectorChain, so every later index
     * must lie below its fixed length.
     */
    private boolean sizeFixed = false;

    /**
     * Sector size. The header fills the first 512 bytes, so sector n starts at byte (n + 1) * 512,
     * the formula used for every direct write into a sector.
     */
    private static final int BLOCKSIZE = 512;

    /**
     * Eight mini blocks fit in one sector; writeStream opens a new sector when miniBlockIndex
     * reaches 512 / 64 = 8.
     */
    private static final int MINI_BLOCK_SIZE = 64;

    /**
     * Chain marker for unused entries; also the pad value getPadValue returns for header, DIFAT
     * and FAT sectors.
     */
    private static final int FREE_SECT = 0xFFFFFFFF;

    private static final int END_OF_CHAIN = 0xFFFFFFFE;

    private static final int FAT_SECT = 0xFFFFFFFD;

    private static final int DIFAT_SECT = 0xFFFFFFFC;

    private static final short ENTRY_TYPE_STORAGE = 0x01;

    static final short ENTRY_TYPE_STREAM = 0x02;

    private OutputBuffer document;

    /**
     * Holds the mini FAT, one int per 64-byte mini block giving the index of the next block or
     * END_OF_CHAIN; the mini block data itself goes straight into document. writeMiniFat copies
     * this buffer into the file.
     */
    private OutputBuffer miniStream; //mini stream data

    /**
     * Directory entries of 128 bytes each, root first; start and size fields are patched after the
     * stream is placed, and writeRootEntry copies the buffer into sectors.
     */
    private OutputBuffer directory;

    // header signature
    private static final byte[] OLE_SIGNATURE = new byte[] { -48, -49, 17, -32, -95, -79, 26, -31 };

    private static final int FAT_COUNT_OFFSET = 0x2c;

    private static final int DIRECTORY_START_OFFSET = 0x30;

    private static final int MINI_FAT_START_OFFSET = 0x3c;

    private static final int MINI_FAT_COUNT_OFFSET = 0x40;

    private static final int DIFAT_START_OFFSET = 0x44;

    private static final int DIFAT_COUNT_OFFSET = 0x48;

    /**
     * Start of the header array holding the first 109 FAT sector indexes; larger FATs continue in
     * DIFAT sectors.
     */
    private static final int DIFAT_OFFSET = 0x4C;

    // first sector of the FAT
    private int fatStart;

    // the number of blocks for the main FAT
    private int fatSectorCount;

    private int directoryStart;

    /**
     * Stays END_OF_CHAIN when no small stream exists and is written to the header in that form.
     */
    private int miniFatStart = END_OF_CHAIN;

    private int difatStart = END_OF_CHAIN;

    private int difatBlockCount;

    private int directorySectorCount;

    /**
     * First sector of the mini stream; writeRootEntry stores it as the root entry's start sector.
     */
    private int miniStreamStart = END_OF_CHAIN;

    /**
     * Total mini stream size: each small stream adds its size rounded up to 64, so a 150-byte
     * stream adds 192.
     */
    private int miniStreamSize;

    /**
     * Sector currently receiving mini blocks; miniBlockIndex counts the 64-byte slots already used
     * in it, from 0 to 8.
     */
    private int miniBlockCurrent;

    private int miniBlockIndex;

    /**
     * Selects the pad value getPadValue returns for the next padding.
     */
    private int blockType;

    private static final int TYPE_HEADER = 0x01;

    private static final int TYPE_DIRECTORY = 0x02;

    /**
     * Same value as TYPE_DIRECTORY, so getPadValue pads with FREE_SECT while blockType is
     * TYPE_FAT.
     */
    private static final int TYPE_FAT = 0x02;

    private static final int TYPE_MINI_FAT = 0x03;

    private static final int TYPE_DIFAT = 0x04;

    /**
     * Number of mini blocks written so far, which is also the index of the next mini block.
     */
    private int smallStreamCount;

    private int bbdCapacity = BLOCKSIZE;

    /**
     * 127 * 109 = 13843 sectors; above this total computeSectorLayout plans DIFAT sectors.
     */
    private static final int MAX_BBD_SECTORS = 127 * 109;

    /**
     * Entry n holds the sector that follows sector n in its chain, or one of the marker values; it
     * becomes the FAT.
     */
    private int[] sectorChain = new int[bbdCapacity]; // block allocation chain

    /**
     * One past the highest index set so far.
     */
    private int chainLength = 0; // length of the used allocation chain

    /**
     * Set only as the constructor's last step.
     */
    private boolean built = false; // successfully build

    public OleDocumentBuilder( int documentType, ObjectList elements ) {

        // Each failed check logs and returns early, leaving built false so getDocument yields
        // null.
        if ( checkError( elements == null, "Element is not initialized" ) ) {
            return;
        }
        if ( checkError( elements.size() == 0, "No Data" ) ) {
            return;
        }
        document = new OutputBuffer( 2048 );
        writeHeader();

        // search root element
        int idx = 0;
        DirectoryEntry el = null;
        // If no entry has type 0x05 the loop runs to the end and idx equals the size, which the
        // check below catches.
        for ( ; idx < elements.size(); idx++ ) { // search root
            el = (DirectoryEntry)elements.elementAt( idx );
            if ( el.type == 0x05 ) {
                break;
            }
        }
        if ( idx == elements.size() ) {
            ReportHelper.error( "root not found" );
            return;
        }
        // The root is written first, so its 128-byte entry sits at directory offset 0 and its
        // start and size fields at 0x74 and 0x78, the offsets writeRootEntry patches.
        if ( !writeDirectoryEntry( el ) ) {
            return;
        }

        for ( int i = 0; i < elements.size(); i++ ) {
            el = (DirectoryEntry)elements.elementAt( i );
            // Every type 0x05 entry is skipped here; an entry rejected by writeDirectoryEntry, one
            // with nameLength 0, is left out together with its data.
            if ( el.type != 0x05 ) {// root
                if ( writeDirectoryEntry( el ) ) {
                    switch ( el.type & 0xff ) {
                        case ENTRY_TYPE_STORAGE:
                            // the entry written above is already complete
                            break;
                        case ENTRY_TYPE_STREAM:
                            // Stream data follows its entry's creation because writeStream patches
                            // the start and size placeholders that writeDirectoryEntry recorded.
                            writeStream( el );
                            break;
                        default:
                            // nothing to do
                            break;
                    }
                }
            }
        }

        // Order matters. The layout needs the final directory size and all stream and mini FAT
        // sectors, and the
        // DIFAT and FAT steps use the counts it computes. writeRootEntry must patch the root
        // before the directory is copied. The FAT goes last because every earlier step still
        // changes sectorChain.
        writeMiniFat();
        computeSectorLayout();
        writeExtBbdBlocks();
        writeBbdBlocks();
        writeRootEntry();
        writeBbdEntries();
        built = true;
    }

    // ---------------------------------------------------------------------------------------------
    private void writeBbdEntries() {
        // The FAT sectors are contiguous from fatStart, so the chain is copied as consecutive
        // 4-byte values starting at that sector's byte offset.
        int offset = ( fatStart + 1 ) * BLOCKSIZE;
        for ( int i = 0; i < chainLength; i++ ) {
            document.setIntAt( sectorChain[i], offset );
            offset += 4;
        }
    }

    // ---------------------------------------------------------------------------------------------
    public OutputBuffer getDocument() {
        // built is true only when the constructor ran through; otherwise an error is logged and
        // null returned.
        if ( built ) {
            return document;
        }
        ReportHelper.error( "cannot build ole document" );
        return null;
    }

    // ---------------------------------------------------------------------------------------------
    private void writeRootEntry() {
        // The root entry's start field at 0x74 and size field at 0x78 are pointed at the mini
        // stream.
        directory.setIntAt( miniStreamStart, 0x74 );

        // The directory takes the next sector; after finalizeLinks this index must lie inside the
        // fixed chain, which computeSectorLayout sized with directorySectorCount.
        directoryStart = allocateSector( 0 );
        document.setIntAt( directoryStart, DIRECTORY_START_OFFSET );

        directory.setIntAt( miniStreamSize, 0x78 );
        // Pad 0 fills the last directory sector.
        writeStreamSectors( directoryStart, 0, directory );
    }

    // ---------------------------------------------------------------------------------------------
    private void computeSectorLayout() {
        // Rounds up, so a 700-byte directory needs 2 sectors.
        directorySectorCount = ( directory.size() + BLOCKSIZE - 1 )
                / BLOCKSIZE;
        // p counts sectors in use plus the directory sectors still to come; the FAT and DIFAT
        // sectors come on top and need FAT entries themselves.
        int p = chainLength + directorySectorCount;
        if ( p <= MAX_BBD_SECTORS ) {
            int p2 = p / 127;
            while ( true ) {
                int last_p = p2;
                // Fixed point of p2 = ceil((p + p2) / 128), since each FAT sector holds 128
                // entries including those for the FAT sectors. For p = 300: 2, then 3, then 3
                // again, giving chainLength 303 and 3 FAT sectors.
                p2 = ( p + p2 + 127 ) / 128;
                if ( p2 == last_p ) {
                    chainLength = p + p2;
                    fatSectorCount = p2;
                    break;
                }
                if ( p2 < last_p ) {
                    throw new RuntimeException( "p<last_p:" + p2 + " < " + last_p );
                }
            }
        } else {
            // Beyond the header's capacity the first 109 FAT sectors are counted as fixed and p2
            // is the extra FAT sectors; each needs a slot in a DIFAT sector holding 127, adding
            // ceil(p2 / 127) DIFAT sectors to the chain.
            p -= MAX_BBD_SECTORS;
            int p2 = ( p * 127 ) / ( 128 * 127 );
            while ( true ) {
                int last_p = p2;
                p2 = ( p + p2 + ( p2 + 127 - 1 ) / 127 + 127 ) / 128;
                if ( p2 == last_p ) {
                    chainLength = p + p2 + 109 + ( p2 + 127 - 1 )
                            / 127 + MAX_BBD_SECTORS;
                    fatSectorCount = p2 + 109;
                    difatBlockCount = ( p2 + 127 - 1 ) / 127;
                    break;
                }
                if ( p2 < last_p ) {
                    throw new RuntimeException( "p<last_p:" + p2 + " < " + last_p );
                }
            }
        }
        // Fixes the chain at the planned length; the DIFAT, FAT and directory sectors allocated
        // afterwards fill the reserved indexes.
        finalizeLinks( chainLength );
    }

    // ---------------------------------------------------------------------------------------------
    private void writeExtBbdBlocks() {
        // Nothing to do unless computeSectorLayout planned DIFAT sectors.
        if ( difatBlockCount == 0 ) {
            return;
        }
        blockType = TYPE_DIFAT;
        int padValue = getPadValue();

        for ( int i = 0; i < difatBlockCount; i++ ) {
            // No end-of-chain mark here, since the link is set to DIFAT_SECT at once.
            int idx = alignSector( padValue, false );
            setLink( idx, DIFAT_SECT );
            if ( i == 0 ) {
                difatStart = idx;
                document.setIntAt( difatStart, DIFAT_START_OFFSET );
                document.setIntAt( difatBlockCount, DIFAT_COUNT_OFFSET );
            } else {
                // The document currently ends with the previous DIFAT sector, so its last 4 bytes
                // receive this sector's index as the next pointer.
                document.setIntAt( idx, document.size() - 4 );
            }
            // The sector is filled with FREE_SECT; writeBbdBlocks later writes FAT sector indexes
            // into it.
            for ( int j = 0; j < BLOCKSIZE; j++ ) {
                document.write( FREE_SECT );
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    private void writeBbdBlocks() {
        blockType = TYPE_FAT;
        // FAT sectors follow directly from here, so sector fatStart + i is the i-th FAT sector.
        fatStart = allocateSector( getPadValue() );
        int main_fat_block_count;
        // The header holds at most 109 FAT sector indexes.
        if ( fatSectorCount > 109 ) {
            main_fat_block_count = 109;
        } else
            main_fat_block_count = fatSectorCount;
        document.setIntAt( fatSectorCount, FAT_COUNT_OFFSET );

        int fat_offset = DIFAT_OFFSET;
        for ( int i = 0; i < main_fat_block_count; i++ ) { // define main fat block
            setLink( fatStart + i, FAT_SECT );
            document.setIntAt( fatStart + i, fat_offset );
            fat_offset += 4;
            for ( int j = 0; j < BLOCKSIZE; j++ ) {
                document.write( FREE_SECT );
            }
        }

        int xbb_offset = 0;
        int xbb_count = 0;
        int xbb_pos = ( difatStart + 1 ) * BLOCKSIZE;

        // FAT sectors beyond 109 are listed in the DIFAT sectors starting at byte (difatStart + 1)
        // * 512. After 127 entries xbb_pos skips the 4-byte next pointer and lands at the start of
        // the next DIFAT sector, which follows directly because they were allocated in a row.
        for ( int i = 109; i < fatSectorCount; i++ ) { // define ext fat block
            setLink( fatStart + i, FAT_SECT );
            if ( xbb_offset == 127 ) {
                xbb_count++;
                if ( xbb_count >= difatBlockCount ) {
                    throw new RuntimeException( "xbb_count>=numExtBBDBlocks: " + xbb_count + " >= "
                                                + difatBlockCount );
                }
                xbb_offset = 0;
                xbb_pos += 4;
            }
            document.setIntAt( fatStart + i, xbb_pos );
            for ( int j = 0; j < BLOCKSIZE; j++ ) {
                document.write( FREE_SECT );
            }
            xbb_offset++;
            xbb_pos += 4;
        }
    }

    // ---------------------------------------------------------------------------------------------
    private void writeMiniFat() {
        // Runs only when small streams were written; the mini FAT sectors are padded with
        // FREE_SECT because blockType switches to TYPE_FAT before the closing allocation.
        if ( miniStream != null && miniStream.size() != 0 ) {
            miniFatStart = allocateSector( getPadValue() );
            blockType = TYPE_FAT;
            miniStream.writeTo( document );
            // Pads the last mini FAT sector and returns the sector after it, so idx2 -
            // miniFatStart is the mini FAT sector count: 600 bytes starting at sector 10 give idx2
            // 12 and a count of 2.
            int idx2 = allocateSector( getPadValue() ); // aligned mini fat sector
            int idx = miniFatStart;

            while ( idx < ( idx2 - 1 ) ) {
                setLink( idx, idx + 1 );
                idx++;
            }
            markEndOfChain( idx );
            document.setIntAt( idx2 - miniFatStart, MINI_FAT_COUNT_OFFSET );
        }
        // Written in both cases; without small streams the header gets END_OF_CHAIN.
        document.setIntAt( miniFatStart, MINI_FAT_START_OFFSET );
    }

    // ---------------------------------------------------------------------------------------------
    private void writeStream( DirectoryEntry entry ) {

        // A size mismatch is only logged; the loops below use entry.size.
        if ( entry.data.size() != entry.size ) {
            ReportHelper.error( "err --->>> data.size()!=el.size" );
        }
        int docIdx;

        final byte[] stream_data = entry.data.getBuffer();
        int i = 0;
        // 0x1000 matches the mini stream cutoff written by writeHeader.
        boolean small_stream = ( entry.size < 0x1000 );
        boolean append_to_mini_stream = false;

        if ( small_stream ) {
            // The first small stream opens the mini stream in a new sector.
            if ( miniStream == null ) {
                miniStreamStart = allocateSector( getPadValue() );
                miniStream = new OutputBuffer();
                blockType = TYPE_MINI_FAT;
                miniBlockCurrent = miniStreamStart;

            } else {
                // If other sectors were written after the current mini stream sector, new mini
                // blocks go back into its free slots at their byte position instead of at the end
                // of the document.
                if ( miniBlockCurrent < ( document.size() / BLOCKSIZE ) - 1 ) { // schreibe hinter miniBlockCurrent
                    append_to_mini_stream = true;
                }
            }
            int sl = smallStreamCount;
            while ( i < entry.size ) {
                // With all 8 slots used, a new sector continues the mini stream and is linked to
                // the previous one in the main chain; writing resumes at the document end.
                if ( miniBlockIndex >= ( BLOCKSIZE / MINI_BLOCK_SIZE ) ) {
                    //malloc new mini block
                    final int new_mini_block = allocateSector( getPadValue() );
                    append_to_mini_stream = false;
                    blockType = TYPE_MINI_FAT;
                    setLink( miniBlockCurrent, new_mini_block );
                    miniBlockCurrent = new_mini_block;
                    miniBlockIndex = 0;
                }
                int len = Math.min( MINI_BLOCK_SIZE, entry.size - i );

                if ( append_to_mini_stream ) {
                    // Sector miniBlockCurrent starts at (miniBlockCurrent + 1) * 512, and each
                    // slot lies 64 bytes further.
                    int pos = ( miniBlockCurrent + 1 ) * 512 + miniBlockIndex * 64;
                    document.writeAt( stream_data, i, pos, len );
                } else {
                    document.write( stream_data, i, len );
                }
                // Pads a short last block to 64 bytes with zeros.
                for ( int j = 0; j < MINI_BLOCK_SIZE - len; j++ ) {
                    document.write( 0 );
                }
                // From this stream's second block on, the previous block's mini FAT entry gets
                // this block's index; the last block gets END_OF_CHAIN after the loop. A 150-byte
                // stream starting at mini block 0 yields entries 1, 2, END_OF_CHAIN.
                if ( smallStreamCount > sl ) {
                    miniStream.writeInverseInt( smallStreamCount ); // pro Block referenz auf naechsten stream referenzzahl
                }
                smallStreamCount++;
                miniBlockIndex++;
                i += MINI_BLOCK_SIZE;
            }
            miniStreamSize += ( ( entry.size + ( MINI_BLOCK_SIZE - 1 ) ) / MINI_BLOCK_SIZE )
                    * MINI_BLOCK_SIZE; //size(mini) in document
            if ( smallStreamCount > sl ) {
                miniStream.writeInverseInt( END_OF_CHAIN );
            }
            // A small stream's start is its first mini block index, not a sector.
            docIdx = sl;
        } else {
            // Large stream: whole sectors chained by writeStreamSectors, the last padded with 0;
            // 5000 bytes take 10 sectors, the last holding 392 bytes.
            docIdx = allocateSector( getPadValue() );
            blockType = TYPE_MINI_FAT;
            writeStreamSectors( docIdx, getPadValue(), entry.data );
        }
        // Drops the data after copying; the placeholders recorded by writeDirectoryEntry then
        // receive start and size.
        entry.data = null;
        directory.setIntAt( docIdx, entry.startOffset );
        directory.setIntAt( entry.size, entry.sizeOffset );
    }

    // ---------------------------------------------------------------------------------------------
    private int writeStreamSectors( int start, int padValue, OutputBuffer allocData ) {
        // writes sectors of which to consist a document stream
        int idx = start;
        // The first sector is the given start, already allocated by the caller; each further one
        // comes from allocateSector.
        int last_idx = start;
        int data_idx = 0;
        for ( int i = 0; data_idx < allocData.size(); i++, data_idx += BLOCKSIZE ) {
            if ( i != 0 ) {
                idx = allocateSector( padValue );
            }
            int len = Math.min( BLOCKSIZE, allocData.size() - data_idx );
            document.write( allocData.getBuffer(), data_idx, len );
            for ( int j = 0; j < BLOCKSIZE - len; j++ ) {
                document.write( padValue );
            }
            // Links only when a new sector was taken; the last sector ends the chain and its index
            // is returned.
            if ( idx > start ) {
                setLink( last_idx, idx );
            }
            last_idx = idx;
        }
        markEndOfChain( last_idx );
        return last_idx;
    }

    // ---------------------------------------------------------------------------------------------
    private int getPadValue() {
        int padValue;
        // Header, directory (and FAT, which shares its value) and DIFAT pads use FREE_SECT; the
        // mini FAT type and anything else pad with 0.
        switch ( blockType ) {
            case TYPE_HEADER:

            case TYPE_DIRECTORY:

            case TYPE_DIFAT:
                padValue = FREE_SECT;
                break;
            default:
                padValue = 0;
                break;
        }
        return padValue;
    }

    // ---------------------------------------------------------------------------------------------
    private int allocateSector( int padValue ) {
        return alignSector( padValue, true );
    }

    // ---------------------------------------------------------------------------------------------
    private int alignSector( int padValue, boolean set_end_of_chain ) {
        // Returns the index of the sector the next write starts. Size 80 right after the header is
        // padded to 512 and gives 0; an aligned size of 1024 needs no padding and gives 1.
        int bb_idx = document.size() / BLOCKSIZE - 1; // by default, the last sector will be aligned
        int x0 = document.size() % BLOCKSIZE;

        if ( x0 > 0 ) {
            for ( ; x0 < BLOCKSIZE; x0++ ) {
                document.write( padValue );
            }
            bb_idx++;
        }
        // allocateSector marks the new sector as a chain end until a later link overwrites it.
        if ( set_end_of_chain ) {
            markEndOfChain( bb_idx );
        }
        // Only an empty document gives a negative index; the error is logged and 0 returned.
        if ( bb_idx < 0 ) {
            ReportHelper.error( "err --->>> bb_idx<0" );
            return 0;
        }
        return bb_idx;
    }

    // ---------------------------------------------------------------------------------------------
    private void markEndOfChain( int bb_idx ) {
        setLink( bb_idx, END_OF_CHAIN );
    }

    // ---------------------------------------------------------------------------------------------
    private void setLink( int idx, int val ) {
        // Before finalizeLinks the array grows in 512-entry steps until idx fits, with new slots
        // set to END_OF_CHAIN.
        if ( !sizeFixed && idx >= bbdCapacity ) {
            do {
                bbdCapacity += BLOCKSIZE;
            } while ( bbdCapacity <= idx );
            int[] new_block_link = new int[bbdCapacity];
            System.arraycopy( sectorChain, 0, new_block_link, 0, chainLength );
            for ( int i = chainLength; i < bbdCapacity; i++ ) {
                new_block_link[i] = END_OF_CHAIN;
            }
            sectorChain = new_block_link;
        }
        sectorChain[idx] = val;
        // Keeps chainLength at the highest index set plus one.
        if ( chainLength <= idx ) {
            chainLength = idx + 1;
        }
    }

    // ---------------------------------------------------------------------------------------------
    private void finalizeLinks( int size ) {
        // The planned size may not be smaller than what is already used; extra slots start as
        // END_OF_CHAIN.
        if ( size < chainLength ) {
            throw new RuntimeException( "excel export error: size<linksCount: " + size + '<'
                                        + chainLength );
        }
        int[] buf = new int[size];
        int len0 = Math.min( chainLength, sectorChain.length );
        System.arraycopy( sectorChain, 0, buf, 0, len0 );
        for ( int i = len0; i < size; i++ ) {
            buf[i] = END_OF_CHAIN;
        }
        sectorChain = buf;
        sizeFixed = true;
    }

    // +--------+--------+--------+--------+--------+--------+--------+--------+
    // |                                name[32]                               |
    // +--------+--------+--------+--------+--------+--------+--------+--------+
    // |                                ................|   |type|   |color |
    // +--------+--------+--------+--------+--------+--------+--------+--------+
    // |                L_LeftId                      |      R_RightId        |
    // +--------+--------+--------+--------+--------+--------+--------+--------+
    // |               storageDirid                   |
    // +--------+--------+--------+--------+--------+--------+--------+--------+
    // |                CLSID[16]                     |
    // +--------+--------+--------+--------+--------+--------+--------+--------+
    // |     User Flags                               |
    // +--------+--------+--------+--------+--------+--------+--------+--------+
    // |               creationTime                  |
    // +--------+--------+                           |
    // |               modificationTime              |
    // +--------+--------+--------+--------+--------+--------+--------+--------+
    // |   SectorId_Start                             |
    // +--------+--------+--------+--------+--------+--------+--------+--------+
    // | streamSize                                   |
    // +--------+--------+--------+--------+--------+--------+--------+--------+

    // ---------------------------------------------------------------------------------------------
    private void writeEmptyEntry() {
        // writes empty entry as dummy in directory
        directory.writeInversShort( 0 );
        directory.writeInversShort( 0 );
        for ( int i = 0; i < 11; i++ ) {
            directory.writeInverseInt( 0 );
        }
    }

    // ---------------------------------------------------------------------------------------------
    private boolean writeDirectoryEntry( DirectoryEntry e ) {
        // writes directory entry with given variables
        if ( e.nameLength == 0 ) {
            // A zero name length rejects the entry; the constructor then writes no data for it.
            return false;
        }
        if ( directory == null ) {
            directory = new OutputBuffer();
        }
        // Names are capped at 31 units including the last one, which is not copied; the two loops
        // always fill 32 name units.
        if ( e.nameLength > 0x1f ) {
            e.nameLength = 0x1f;
        }
        // Copies nameLength - 1 characters, then zeros up to 32 units: nameLength 5 gives 4
        // characters and 28 zeros, 64 bytes, with a length field of 10.
        for ( int i = 0; i < e.nameLength - 1; i++ ) {
            char id = e.name.charAt( i );
            directory.writeInversShort( id );
        }

        for ( int i = 0; i < 32 - e.nameLength + 1; i++ ) {
            directory.writeInversShort( 0 );
        }
        directory.writeInversShort( (short)( e.nameLength * 2 ) );

        directory.writeInversShort( e.type );
        directory.writeInverseInt( e.previous );
        directory.writeInverseInt( e.next );
        directory.writeInverseInt( e.child );
        // Zeroed fields up to the start sector; each entry totals 128 bytes, so entry k starts at
        // k * 128.
        directory.writeInversShort( 0 );
        directory.writeInversShort( 0 );
        directory.writeInverseInt( 0 );
        directory.writeInverseInt( 0 );
        directory.writeInverseInt( 0 );
        directory.writeInverseInt( 0 );
        directory.writeInverseInt( 0 );
        directory.writeInverseInt( 0 );
        directory.writeInverseInt( 0 );
        directory.writeInverseInt( 0 );
        // Offsets of the start and size fields, patched by writeStream once the data is placed.
        e.startOffset = directory.size();
        directory.writeInverseInt( END_OF_CHAIN );
        e.sizeOffset = directory.size();
        directory.writeInverseInt( 0 );
        directory.writeInverseInt( 0 );
        return true;
    }

    // ---------------------------------------------------------------------------------------------
    private void writeHeader() {
        // writes header
        document.write( OLE_SIGNATURE );

        document.writeInverseInt( 0 );
        document.writeInverseInt( 0 );
        document.writeInverseInt( 0 );
        document.writeInverseInt( 0 );

        document.writeInversShort( 0x3E ); // 0x18
        document.writeInversShort( 0x03 ); // 0x1A

        document.writeInversShort( 0xFFFE ); // 0x1C
        document.writeInversShort( 0x0009 );
        document.writeInverseInt( 6 ); // 0x20
        document.writeInverseInt( 0 );
        document.writeInverseInt( 0 );
        document.writeInverseInt( 0 );
        document.writeInverseInt( 0 );
        document.writeInverseInt( 0 );

        document.writeInverseInt( 0x00001000 ); // mini stream cutoff

        document.writeInverseInt( 0 );
        document.writeInverseInt( 0 );
        // Default DIFAT start; writeExtBbdBlocks overwrites it only when DIFAT sectors exist.
        document.writeInverseInt( END_OF_CHAIN );
        document.writeInverseInt( 0 );
        document.writeInverseInt( 0 );
        // The header is 80 bytes here; the first allocation pads it to 512 with FREE_SECT, so
        // unused slots of the DIFAT array read as free.
        blockType = TYPE_HEADER;
    }

    // ---------------------------------------------------------------------------------------------
    private boolean checkError( boolean error, String message ) {
        // Returns the flag so a caller can log and return in one test.
        if ( error ) {
            ReportHelper.error( "ole document error " + message );
        }
        return error;
    }

}
