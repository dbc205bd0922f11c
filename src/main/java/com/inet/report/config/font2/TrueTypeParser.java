package com.inet.report.config.font2;

import com.inet.lib.collections.IntList;
import com.inet.lib.collections.StringList;
import com.inet.report.ReportHelper;
import com.inet.report.config.font.FontDescriptor;
import com.inet.report.config.font.FontUtils;
import com.inet.report.config.font.UnicodeBlocks;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Class {@link com.inet.report.config.font2.TrueTypeParser TrueTypeParser} reads TrueType file fonts.
 */
public class TrueTypeParser {

    private static final boolean embedAllowed = true;

    /**
     * The tag for TrueType Collection.
     */
    private static final byte[] TTC_TAG = FontUtils.getBytes( "ttcf" );

    /**
     * Size of TrueType file font header.
     */
    private static final int HEADER_SIZE = 32;

    /**
     * Absolute file path.
     */
    private String fontPath;

    /**
     * Holds only fonts that passed the embedding and cmap checks, so a list index is not the font
     * number in the file.
     */
    private List<FontFactory> fonts;

    private String[][] familyNames;

    private String[][] fullNames;

    private StringList nameList = new StringList();

    private StringList styleList = new StringList();

    /**
     * Set by any English subfamily name outside the standard set. It is never reset, so it applies
     * to every later font in the same file.
     */
    private boolean nonStandardStyle;

    /**
     * Is font embeddable.
     */
    private boolean[] embeddable;

    /**
     * Stays 0 for a single font, meaning the offset table starts at the beginning of the file.
     */
    private int tableDirOffset;

    /**
     * Positions of the fonts in a TrueType collection.
     */
    private int[] ttcOffsets;

    /**
     * Number of the font in a TrueType collection.
     */
    private int fontCount = 1;

    private boolean isCollection;

    /**
     * File buffer size.
     */
    private static final int BUFFER_SIZE = 1024;

    private static final String CHARSET_NAME = "ISO-8859-1";

    private static final int PLATFORM_UNICODE = 1;

    private static final int PLATFORM_MACINTOSH = 2;

    private static final int PLATFORM_MICROSOFT = 2;
    /**
     * 
     * Count of ranges of unicode coverage.
     */
    private static final int INTERVAL_COUNT = 4;

    /**
     * Unicode ranges for all fonts in file.
     */
    private int[][] unicodeRanges;

    private RandomAccessFile file;

    /**
     * Font file buffer.
     */
    private byte[] buffer = new byte[BUFFER_SIZE];

    /**
     * Табличная информация по TTF шрифтам хранится в виде матрицы N x INDEXES_NUM, где N - количество шрифтов,
     * INDEXES_NUM - количество поддерживаемых типов таблиц. Каждый элемент матрицы - это индекс в соответсвующей таблице.
     */
    /**
     * Индексы таблиц буфера для отдельных шрифтов (<b>количество строк</b> - кол. шрифтов, <b>кол. столбцов</b> в {@link TrueTypeSubsetWriter#TABLE_NAMES_FULL TABLE_NAMES_FULL}).
     */
    private int[][] tableIndexes;

    /**
     * Индексы таблицы cmap: [номер шрифта в файле][индекс в листе таблиц (<s>одна таблица появляется один раз в пределах одного шрифта</s>)].
     */
    private int[] cmapIndexes;

    /**
     * Индексы таблицы head.
     */
    private int[] headIndexes;

    /**
     * Индексы таблицы hhea.
     */
    private int[] hheaIndexes;

    /**
     * Индексы таблицы hmtx.
     */
    private int[] hmtxIndexes;

    /**
     * Индексы таблицы maxp.
     */
    private int[] maxpIndexes;

    /**
     * Индексы таблицы name.
     */
    private int[] nameIndexes;

    /**
     * Индексы таблицы OS/2.
     */
    private int[] os2Indexes;

    /**
     * Индексы таблицы post.
     */
    private int[] postIndexes;

    /**
     * Индексы таблицы cvt.
     */
    private int[] cvtIndexes;

    /**
     * Индексы таблицы fpgm.
     */
    private int[] fpgmIndexes;

    /**
     * Индексы таблицы glyf.
     */
    private int[] glyfIndexes;

    /**
     * Индексы таблицы loca.
     */
    private int[] locaIndexes;

    /**
     * Индексы таблицы prep.
     */
    private int[] prepIndexes;

    /**
     * Индексы таблицы kern.
     */
    private int[] kernIndexes;

    /**
     * Смещения таблиц в файле: [номер шрифта в файле][индекс таблицы]
     */
    private int[][] tableOffsets;

    /**
     * Длины таблиц в соответствии с информацией в файле.
     */
    private int[][] tableLengths;

    private int[][] tableChecksums;

    /**
     * Names of tables: [font number in file][index of table]
     */
    private String[][] tableTags;

    /**
     * Разность неопределенного значения и индекса таблицы (целое число, которое не может быть индексом в массиве или элементом индексного массива).
     */
    private static final int UNSET = -1;
    /**
     * Also the value of an empty cmap flag set and of an unset style.
     */
    private static final int UNDEFINED = 0;
    /**
     * These sizes serve only as name-record priorities in addNameRecord; a larger value wins.
     */
    private static final int FORMAT4_SIZE = 4;
    private static final int FORMAT6_SIZE = 6;
    private static final int FORMAT8_SIZE = 8;

    /**
     * Family names indexes.
     */
    private int[] familyNameIndexes;

    /**
     * Priority of the currently prefered family name [by previous scan].
     */
    private int familyPriority = UNSET;

    /**
     * English language identifier.
     */
    private static final int ENGLISH_US_LCID = 0x0409;

    /**
     * Indexes of the family names in a supported language.
     */
    private int[] fullNameIndexes;

    /**
     * Priority of the currently prefered family name in a supported language.
     */
    private int fullNamePriority = UNSET;

    /**
     * Supported languages. These names are used as alternative font names.
     */
    private static IntList supportedLocales = LocaleLcid.getCompatibleLcids( Locale.getDefault() );

    private int styleFlags;

    /**
     * Results of the character mapping tables reading for currrent font (one font
     * <b>per simultaneous</b> reading).
     */
    private boolean[] embedResults;

    /**
     * Together with embedResults this forms a per-font cache, so the cmap and OS/2 checks run at
     * most once per font.
     */
    private boolean[] embedChecked;

    /**
     * Character mapping tables for all reading fonts.
     */
    private CmapSelector[] cmapSelectors;

    /**
     * The file is open only while the constructor runs, so every read must happen inside
     * readFontFile or buildFontEntries. Close errors are swallowed, including the null file left
     * when opening failed, so the original exception propagates. If readFontFile returns false,
     * fonts stays null.
     */
    TrueTypeParser( String fontPath ) throws FileNotFoundException, IllegalStateException, UnsupportedOperationException {
        setFontPath( fontPath );
        try {
            file = new RandomAccessFile( getFontPath(), "r" );
            if( readFontFile() ) {
                buildFontEntries();
            }
        } finally {
            try {
                file.close();
                file = null;
            } catch( Throwable ignore ) {
                // ignore
            }
        }
    }

    /**
     * Method loads TrueType font file from disk.
     *
     * @param fileName - name of file with fonts
     * @return loaded fonts from file or null on error
     */
    static FontFactory[] loadFonts( String fileName ) {
        // Any exception is printed and turned into null. This includes the NullPointerException
        // raised when fonts was never built.
        try {
            TrueTypeParser emtr = new TrueTypeParser( fileName );

            FontFactory[] ret = new FontFactory[emtr.fonts.size()];

            return emtr.fonts.toArray( ret );
        } catch( Exception e ) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Building fonts entries.
     */
    private void buildFontEntries() {
        // A font is dropped when it is not embeddable or has no supported cmap subtable.
        fonts = new ArrayList<FontFactory>();

        for( int fontNumber = 0; fontNumber < fontCount; fontNumber++ ) {
            if( !embeddable[fontNumber] ) {
                if( fullNames != null && fullNames.length != 0
                        && fontNumber < getFullNames().length
                        && getFullNames()[fontNumber] != null && getFullNames()[fontNumber].length != 0) {
                    ReportHelper.info("font " + getFullNames()[fontNumber][0] + " is not licensed for embedding");
                }
            } else {
                // A non-standard English subfamily switches the base name source to the full
                // names.
                String[][] nameVariations = nonStandardStyle ? fullNames : familyNames;
                // Without a chosen family record, the first collected name is used.
                int nameIndex = familyNameIndexes[fontNumber] != UNSET ? familyNameIndexes[fontNumber] : 0;
                String baseFontName = nameVariations[fontNumber][nameIndex];
                // The alternative stays null when no record in a supported locale was found.
                String alternativeName = fullNameIndexes[fontNumber] != UNSET ? nameVariations[fontNumber][fullNameIndexes[fontNumber]] : null;
                FontDescriptor entry = new FontDescriptor( alternativeName, baseFontName );
                entry.setEmbedded( true );
                entry.setCoverage( getEmbedRange( fontNumber ) );
                if( styleFlags != UNDEFINED ) {
                    int length = fullNames[fontNumber].length;
                    // The index is clamped to the last full name. For example, with 2 full names
                    // and nameIndex 3, index 1 is used.
                    String faceName = fullNames[fontNumber][length > nameIndex ? nameIndex : length - 1];
                    entry.setStyle( styleFlags );
                    entry.setFaceName( faceName );
                }

                // This runs before the FontFactory is created, because the selection decides
                // whether the font is kept at all.
                if( !readCmapSubtables( fontNumber ) ) {
                    // ignore fonts without supported encoding
                    continue;
                }
                FontFactory font = new FontFactory( entry, styleFlags, fullNames[fontNumber], this, fontNumber,
                        familyNames[fontNumber] );
                if( ttcOffsets != null ) {
                    font.setAscent( ttcOffsets[fontNumber] );
                    if( fontNumber < ( fontCount - 1 ) ) {
                        font.setDescent( ttcOffsets[fontNumber + 1] );
                    }
                }
                // The result was already cached by readOs2Table, so the cmap is not read again
                // here.
                font.setEmbedded( checkEmbeddable( fontNumber ) );
                font.setGlyphMap( unicodeRanges[fontNumber] );
                fonts.add( font );
            }
        }
    }

    /**
     * Only the first BUFFER_SIZE bytes go into buffer, and readInt works on this buffer alone. The
     * TTC offset array must therefore lie inside those bytes.
     */
    private boolean readFontFile() throws IllegalStateException, UnsupportedOperationException {

        int start = 0;

        int bytesRead;
        try {
            bytesRead = file.read(buffer, 0, BUFFER_SIZE);
            // Fewer than 32 bytes returns false without an exception, and no entries are built.
            if( bytesRead < HEADER_SIZE ) {
                ReportHelper.error("invalid font size: " + bytesRead + "< " + HEADER_SIZE);
                return false; // скорее всего, не является TTF файлом, а этот эксепшн надо определить и перехватить
            }
        } catch( Throwable e ) {
            throw new IllegalStateException( e.getMessage() );
        }

        // Collections are recognised by the file extension. A .ttc file without the tag throws.
        if( getFontPath().toLowerCase().endsWith( ".ttc" ) ) {
            isCollection = true;
            if( !ConfiguredFont.matchTag( buffer, 0, TTC_TAG, true ) ) {
                throw new IllegalStateException("invalid ttc file name ");
            }

            // A TTC header holds the tag (4 bytes), the version (4) and numFonts (4), followed by
            // one 32-bit offset per font.
            start = 8; // skip the tag and the 4 bytes after it
            fontCount = readInt(start);
            start += 4;
            // This keeps the offsets inside the bytes read. For example, with 1024 bytes read and
            // start 12, at most (1024 - 12) / 4 = 253 fonts are accepted.
            if( fontCount < 1 || fontCount > ( bytesRead - start ) / 4 ) {
                throw new IllegalStateException("invalid ttc directory count: " + fontCount );
            }
            ttcOffsets = new int[fontCount];

        }
        int pos = start;

        // Every per-font array is sized by fontCount, which is 1 for a plain font file.
        tableOffsets  = new int[fontCount][];
        tableLengths  = new int[fontCount][];
        tableChecksums  = new int[fontCount][];
        tableTags  = new String[fontCount][];
        cmapIndexes   = new int[fontCount];
        headIndexes   = new int[fontCount];
        hheaIndexes   = new int[fontCount];
        hmtxIndexes   = new int[fontCount];
        maxpIndexes   = new int[fontCount];
        nameIndexes   = new int[fontCount];
        os2Indexes    = new int[fontCount];
        postIndexes   = new int[fontCount];
        cvtIndexes    = new int[fontCount];
        fpgmIndexes   = new int[fontCount];
        glyfIndexes   = new int[fontCount];
        locaIndexes   = new int[fontCount];
        prepIndexes   = new int[fontCount];
        kernIndexes   = new int[fontCount];
        tableIndexes  = new int[fontCount][TrueTypeSubsetWriter.TABLE_NAMES_FULL.length];
        embeddable    = new boolean[fontCount];
        unicodeRanges = new int[fontCount][INTERVAL_COUNT];
        familyNames   = new String[fontCount][];
        fullNames     = new String[fontCount][];

        familyNameIndexes = new int[fontCount];
        fullNameIndexes   = new int[fontCount];
        embedResults      = new boolean[fontCount];
        embedChecked      = new boolean[fontCount];
        for( int i = 0; i < fontCount; i++ ) {
            familyNameIndexes[i] = UNSET;
            fullNameIndexes[i]   = UNSET;
        }
        cmapSelectors = new CmapSelector[fontCount];
        for( int i = 0; i < fontCount; i++ ) {
            cmapSelectors[i] = new CmapSelector();
        }

        // Tables missing from the directory keep UNSET, and readTableDirectory copies these values
        // into tableIndexes.
        for( int i = 0; i < fontCount; i++ ) {
            getCmapIndexes()[i]  = UNSET;
            getHeadIndexes()[i]  = UNSET;
            getHheaIndexes()[i]  = UNSET;
            getHmtxIndexes()[i]  = UNSET;
            getMaxpIndexes()[i]  = UNSET;
            nameIndexes[i]  = UNSET;
            getOs2Indexes()[i]  = UNSET;
            getPostIndexes()[i] = UNSET;
            cvtIndexes[i]   = UNSET;
            fpgmIndexes[i]  = UNSET;
            getGlyfIndexes()[i] = UNSET;
            getLocaIndexes()[i] = UNSET;
            prepIndexes[i]  = UNSET;
            kernIndexes[i]  = UNSET;

            if( isCollection ) {
                // Each collection member has its own offset table. For a plain file,
                // tableDirOffset stays 0.
                ttcOffsets[i] = tableDirOffset = readInt(pos + ( i * 4 ));
            }
            int offset = tableDirOffset;
            int version = readIntAt(offset);
            // Any version other than 0x10000 is logged. Only 0x4f54544f returns false quietly;
            // every other value throws. Either way, parsing stops at the first such font, even in
            // a collection.
            if( version != 0x10000 ) {
                String msg = "invalid ttf version " + version;
                if( getFontPath().length() != 0 ) {
                    msg += "  in font " + getFontPath();
                }
                ReportHelper.info(msg);
                if( version != 0x4f54544f ) {
                    throw new IllegalStateException( "UNKNOWN FONT TYPE VERSION: " + version ); // скорее всего, не является TTF файлом, а этот эксепшн надо определить и перехватить
                }
                return false;
            }
            offset += 4;
            int tableCount = readUnsignedShortAt(offset);
            // numTables (2 bytes) plus searchRange, entrySelector and rangeShift (6 bytes), so
            // directory entries start at table-directory offset + 12.
            offset += 8; // rest of the offset table
            // The directory must be read first, because the name and OS/2 readers and
            // checkEmbeddable look up offsets in it.
            readTableDirectory(offset, tableCount, i);
            readNameTable( i );
            readOs2Table( i );
            // The priorities are shared fields, not per-font arrays, so they must be cleared
            // before the next font's name records.
            resetPriorities();
        }

        // styleFlags is read from font 0 only and is shared by every entry of the file.
        readOs2Style( 0 );

        // After this point readNameTable and addNameRecord must not run, because they use these
        // lists.
        nameList = null;
        styleList = null;

        return true;
    }

    /**
     * Разбирает <b>&quot;OS/2&quot;</b> таблицу, в частности поле <i>имени отсутствие встраивание</i>.
     * <p/>
     * @param i номер шрифта в коллекции
     */
    private void readOs2Table( int i ) {
        // A missing OS/2 table throws and aborts the whole file, unlike a missing name table,
        // which is only logged.
        int os2TableIndex = os2Indexes[i];
        if( os2TableIndex == UNSET || ( getTableOffsets()[i][os2TableIndex] == UNSET ) ) {
            throw new RuntimeException("Table OS/2 not found");
        }
        int os2Offset = getTableOffsets()[i][os2TableIndex];

        // OS2.fsType
        embeddable[i] = false;
        try {
            // fsType lies at offset 8, after version, xAvgCharWidth, usWeightClass and
            // usWidthClass. Only the exact value 2 leaves the font non-embeddable, and a read
            // error also leaves it non-embeddable.
            file.seek(os2Offset + 8);
            if( file.readShort() != 2 ) {
                embeddable[i] = true;
            }
        } catch( Throwable e ) {
            ReportHelper.info("can not resolve permission for embedding:");
            ReportHelper.printStackTrace( e );
        }

        // OS2.ulUnicodeRange1 - OS2.ulUnicodeRange4
        try {
            // offset=os2Offset+переход к ulUnicodeRange1+длина OS2 до OS2.fsType
            file.skipBytes( 32 ); // тоже самое, что и file.seek(os2_offset + 42)
            //ширина диапазона встраивания = 4х32 бит
            unicodeRanges[i][0] = file.readInt();
            unicodeRanges[i][1] = file.readInt();
            unicodeRanges[i][2] = file.readInt();
            unicodeRanges[i][3] = file.readInt();
        } catch( Throwable e ) {
            // с этим вопросом надо еще разобраться
            ReportHelper.info("can not read unicode intervals");
            ReportHelper.printStackTrace( e );
        }

        // Called here to fill the embed cache while the file is still open.
        checkEmbeddable( i );
    }

    private void readNameTable( int id ) {
        int nameOffset = getTableOffsets()[id][nameIndexes[id]];
        if( nameOffset == -1 ) {
            ReportHelper.info("Table name not found");
            return;
        }
        // nameList and styleList are scratch lists shared by all fonts, so they are emptied before
        // each font.
        truncateNameLists( 0 );

        int sppID = UNDEFINED;
        int formatSelector = UNDEFINED;
        int recordCount = UNDEFINED;
        int offset = nameOffset;
        int recordOffset = UNDEFINED;
        try {
            // Skips the format field. Strings lie at the name table offset + storage offset +
            // record offset.
            file.seek(offset + 2);
            recordCount = file.readUnsignedShort();
            recordOffset = file.readUnsignedShort();
            // Counts outside 1..1000 give one empty name each, so later indexing with [0] still
            // works.
            if( recordCount < 1 || recordCount > 1000 ) {
                ReportHelper.error("invalid names number " + recordCount + " in font " + id );
                familyNames[id]   = new String[1];
                familyNames[id][0] = "";
                fullNames[id]     = new String[1];
                fullNames[id][0]   = "";
                return;
            }

            long savedPos = 0;

            // Each name record is 12 bytes: platform, encoding, language, nameID, length and
            // offset.
            for( int i = 0; i < recordCount; i++ ) {
                int platform = file.readUnsignedShort();
                int encoding = file.readUnsignedShort();
                int language  = file.readUnsignedShort();
                int nameID    = file.readUnsignedShort();
                switch( nameID ) {
                    case 1:     // Font Family name
                    case 2: /* Font Subfamily name. Typically specifies the style of the font within
                     the font family (e.g., "Italic"). When Typographic Subfamily Name (nameID 17 ) is not
                     present, this value may also include the name of the font family */
                    case 4: // Full font name
                        int len = file.readUnsignedShort();
                        int skip = file.readUnsignedShort();
                        // Reading the string seeks away, so the position is restored to continue
                        // with the next record.
                        long prevPos = file.getFilePointer();
                        String name;

                        int nameStart = offset + recordOffset + skip;
                        // Platforms 0 and 3 are read as UTF-16, two bytes per char. Otherwise only
                        // PLATFORM_MICROSOFT with encoding 1 is read that way, and everything else
                        // is read as one byte per char.
                        if( platform != 0 && platform != 3 && ( platform != PLATFORM_MICROSOFT || encoding != 1 ) ) {
                            name = readAsciiString(nameStart, len);
                        } else {
                            name = readUtf16String(nameStart, len);
                        }
                        addNameRecord( platform, encoding, language, nameID, name, id );
                        file.seek(prevPos);
                        break;
                    default: // this name is not interested
                        // Skips the length and offset fields, so the pointer lands on the next
                        // record.
                        skip(4); // skip 4 bytes
                }
            }

        } catch( Throwable e ) {
            // Names collected before the error are still stored below.
            ReportHelper.error("by reading font names:");
            ReportHelper.printStackTrace( e );
        }

        // This must run before toArray, so that fullNames contains every family name.
        addMissingNames();
        familyNames[id] = nameList.toArray();
        fullNames[id] = styleList.toArray();

        truncateNameLists(0);
    }

    /**
     * Adds the family names that are not contained in any of the full names to the full names.
     */
    private void addMissingNames() {
        // The match is by substring. For example, "Arial" is found in "Arial Bold" and is not
        // added, while a family with no containing full name is appended.
        int size = nameList.size();
        if( size == 0 ) {
            return;
        }
        for( int i = 0; i < size; i++ ) {
            String name = nameList.elementAt( i );
            // find it in styles
            int j = 0;
            for( ; j < styleList.size(); j++ ) {
                if( styleList.elementAt( j ).indexOf( name ) != -1 ) {
                    break;
                }
            }
            if( j == styleList.size() ) {
                addStyleName(name);
            }
        }
    }

    private void truncateNameLists( int pos ) {
        nameList.setSize(pos);
        styleList.setSize(pos);
    }

    private void addStyleName( String name ) {
        styleList.addElement(name);
    }

    /**
     * Method reads whole directory which describes names of the tables, offsets, lengths and record indeces of the tables.
     *
     * @param tableCount : number of the tables
     * @param position   : position of the table directory of the file
     */
    private void readTableDirectory( int position, int tableCount, int id ) throws UnsupportedOperationException {
        tableOffsets[id] = new int[tableCount];
        tableLengths[id] = new int[tableCount];
        tableChecksums[id] = new int[tableCount];
        tableTags[id] = new String[tableCount];

        // Entry i is read at position + 16 * i. If a tag appears twice, the last entry wins.
        for( int i = 0, y = position; i < tableCount; i++ ) {
            /*Name of the table:4 bytes, Checksum: 4 bytes, Offset: 4 bytes, Length: 4 bytes*/
            if( i > 0 ) {
                y += 16;
            }
            String tableName = readAsciiString(y, 4); // table name
            tableTags[id][i] = tableName;

            // Tags are compared exactly, including trailing spaces such as "cvt ".
            if( tableName.equals("cmap") ) {
                cmapIndexes[id]  = i;
            } else if( tableName.equals("head") ) {
                headIndexes[id]  = i;
            } else if( tableName.equals("hhea") ) {
                hheaIndexes[id]  = i;
            } else if( tableName.equals("hmtx") ) {
                hmtxIndexes[id]  = i;
            } else if( tableName.equals("maxp") ) {
                maxpIndexes[id]  = i;
            } else if( tableName.equals("name") ) {
                nameIndexes[id]  = i;
            } else if( tableName.equals("OS/2") ) {
                os2Indexes[id]   = i;
            } else if( tableName.equals("post") ) {
                postIndexes[id]  = i;
            } else if( tableName.equals("cvt ") ) {
                cvtIndexes[id]   = i;
            } else if( tableName.equals("fpgm") ) {
                fpgmIndexes[id]  = i;
            } else if( tableName.equals("glyf") ) {
                glyfIndexes[id]  = i;
            } else if( tableName.equals("loca") ) {
                locaIndexes[id]  = i;
            } else if( tableName.equals("prep") ) {
                prepIndexes[id]  = i;
            } else if( tableName.equals("kern") ) {
                kernIndexes[id]  = i;
            } else if( "CFF".equals( tableName ) ) {
                throw new UnsupportedOperationException( "Embedded fonts with Compact Font Format is not supported ");
            }

            tableChecksums[id][i] = readIntAt( y + 4 ); // checksum
            tableOffsets[id][i] = readIntAt( y + 8 ); // offset
            tableLengths[id][i] = readIntAt( y + 12 ); // length
        }

        // Only these 13 tables get a column; kern is tracked but not copied here.
        tableIndexes[id][0]  = cmapIndexes[id];
        tableIndexes[id][1]  = cvtIndexes[id];
        tableIndexes[id][2]  = fpgmIndexes[id];
        tableIndexes[id][3]  = glyfIndexes[id];
        tableIndexes[id][4]  = headIndexes[id];
        tableIndexes[id][5]  = hheaIndexes[id];
        tableIndexes[id][6]  = hmtxIndexes[id];
        tableIndexes[id][7]  = locaIndexes[id];
        tableIndexes[id][8]  = maxpIndexes[id];
        tableIndexes[id][9]  = prepIndexes[id];
        tableIndexes[id][10]  = nameIndexes[id];
        tableIndexes[id][11] = postIndexes[id];
        tableIndexes[id][12] = os2Indexes[id];
    }

    /**
     * Any I/O failure becomes an unchecked exception with no message, which aborts parsing.
     */
    private int readIntAt( int offset ) {
        try {
            file.seek(offset);
            return file.readInt();
        } catch( Throwable e ) {
            ReportHelper.printStackTrace( e );
            throw new RuntimeException();
        }
    }

    private int readUnsignedShortAt( int offset ) {
        try {
            file.seek(offset);
            return file.readUnsignedShort();
        } catch( Throwable e ) {
            ReportHelper.printStackTrace( e );
            throw new RuntimeException();
        }
    }

    private char readCharAt( int offset ) {
        try {
            file.seek(offset);
            return file.readChar();
        } catch( Throwable e ) {
            ReportHelper.printStackTrace( e );
            throw new RuntimeException();
        }
    }

    /**
     * ISO-8859-1 maps each byte to one char. A short read throws instead of returning a partial
     * string.
     */
    private String readAsciiString( int offset, int length ) {
        byte[] array = new byte[length];
        try {
            file.seek(offset);
            int read = file.read(array, 0, length);
            if( read < length ) {
                throw new RuntimeException("unexpected end of font file");
            }
            return new String( array, CHARSET_NAME );
        } catch( Exception e ) {
            throw new RuntimeException( "can't read string: " + e.getMessage() );
        }
    }

    private String readUtf16String( int offset, int length ) {
        StringBuilder str = new StringBuilder();
        // length is in bytes, and an odd trailing byte is ignored. For example, length 11 gives 5
        // chars.
        int charCount = length / 2;
        for( int i = 0; i < charCount; i++ ) {
            str.append( readCharAt( offset ) );
            offset += 2;
        }
        return str.toString();
    }

    /**
     * The character block has the four bytes at <b>index</b> position
     * and is read in the format, as <b>number</b>
     */
    private int readInt( int index ) {
        // Big-endian. For example, bytes 00 01 00 00 give 65536. index + 3 must lie within the
        // bytes actually read.
        return ( ( buffer[index] & 0XFF ) << 24 ) | ( ( buffer[index + 1] & 0XFF ) << 16 ) | ( ( buffer[index + 2] & 0XFF ) << 8 ) | ( buffer[index + 3] & 0XFF );
    }

    /**
     * Used only as a name priority: 3/1 gives 8, 3/0 gives 6, platforms 0 and 1 give 4, and
     * anything else gives 0.
     */
    private int getSubtableFormatSize( int platformId, int eid ) {
        int size = 0;
        switch( platformId ) {
            case 0: // Unicode
            case 1: // Macintosh - устарел, по большей части
                size = FORMAT4_SIZE;
                break;
            case 3: // Windows
                if( eid == 0 ) { // custom character set
                    size = FORMAT6_SIZE;
                } else if( eid == 1 ) { // Unicode
                    size = FORMAT8_SIZE;
                }
                break;
        }
        return size;
    }


    private void addNameRecord( int platId, int eid, int lang, int nid, String str, int id ) {
        // Blank names are dropped with an error log, so they never enter either list.
        if( str.trim().length() == 0 ) {
            ReportHelper.error("true type fonts: name not found");
            return;
        }

        // Language 0 counts as English together with 0x0409.
        boolean englishName = (lang == ENGLISH_US_LCID) || (lang == 0);
        boolean localeName = !englishName && supportedLocales != null && supportedLocales.contains(lang);
        int priority = getSubtableFormatSize(platId, eid);

        switch( nid ) {
        case 1:
            StringList list = nameList;
            // The stored index points into nameList, and a duplicate name reuses its first index.
            int index = list.indexOf(str);
            if( index == -1 ) {
                index = list.size();
                list.addElement(str);
            }

            // && binds tighter than ||, so English wins ties while other languages need a strictly
            // higher priority. The priority starts at UNSET, so the first record always qualifies.
            // For example, a later English 1/0 record (4) does not replace an earlier non-English
            // 3/1 record (8).
            if( englishName && (priority >= familyPriority) || (priority > familyPriority) ) {
                familyNameIndexes[id] = index;
                familyPriority = priority;
            }

            // Among locale names of equal priority, the later record wins.
            if( localeName && (priority >= fullNamePriority) ) {
                fullNameIndexes[id] = index;
                fullNamePriority = priority;
            }
            break;
        case 2:
            if( englishName ) {
                switch( str ) {
                    case "":
                    case "Regular":
                    case "Bold":
                    case "Bold Italic":
                    case "Bold Oblique":
                    case "Italic":
                    case "Oblique":
                        break;
                    default:
                        nonStandardStyle = true;
                        break;
                }
            }
            break;
        case 4:
            StringList abstractList = styleList;
            // Full names are deduplicated.
            if( abstractList.indexOf(str) == -1 ) {
                abstractList.addElement(str);
            }
            break;
        }
    }

    private void resetPriorities() {
        familyPriority   = UNSET;
        fullNamePriority = UNSET;
    }

    private void readOs2Style( int id ) {
        int offset = getTableOffsets()[id][getOs2Indexes()[id]];
        if( offset == -1 ) {
            ReportHelper.info("Table OS_2 not found");
            return;
        }
        try {
            // The position 2 + 60 = 62 is fsSelection. Bit 0 means italic, bit 5 bold and bit 6
            // regular.
            file.seek(offset + 2);
            skip( 60 );
            int fsSelection = file.readUnsignedShort();
            boolean italic = ( fsSelection & 0x01 ) > 0;
            boolean bold = ( fsSelection & 0x20 ) > 0;
            boolean regular = ( fsSelection & 0x40 ) > 0;
            // A regular bit combined with bold or italic clears both.
            if( regular && ( italic || bold ) ) {
                ReportHelper.warn("font  is bad defined");
                italic = false;
                bold = false;
            }

            // Flags are only ORed, never cleared. Bold italic gives 3.
            if( bold ) {
                styleFlags |= 1;
            }
            if( italic ) {
                styleFlags |= 2;
            }
        } catch( IOException e ) {
            ReportHelper.error("can not read font style");
        }
    }

    /**
     * Computed at most once per font, and a failure is cached as false. Only flag sets 5, 6 and 7
     * reach isSymbolFont; values 0 to 3 give false.
     */
    private boolean checkEmbeddable( int id ) {
        if( embedChecked[id] ) {
            return embedResults[id];
        }
        embedChecked[id] = true;
        boolean result = false;
        try {
            int flag = readCmapFlags( id );
            switch( flag ) {
                case 5: // Windows symbol "cmap" and OS/2 unicode
                    result = TrueTypeFont.isSymbolFont( this, id, file );
                    break;
                case 6: // Unicode "cmap" and OS/2 unicode
                case 7:
                    result = TrueTypeFont.isSymbolFont( this, id, file );
                    break;
            }
        } catch( Exception e ) {
            ReportHelper.error("font reading: " + e.getMessage());
        }

        embedResults[id] = result;
        return result;
    }

    private int findTableOffset( int id, String tableName ) throws IOException, IllegalArgumentException {

        // find the table
        int tableIndex = -2;

        if( tableName.equals("cmap") ) {
            tableIndex = getCmapIndexes()[id];
        } else if( tableName.equals("OS/2") ) {
            tableIndex = getOs2Indexes()[id];
        }

        if( tableIndex == -2 ) {
            throw new IllegalArgumentException("invalid table name: " + tableName);
        }
        if( tableIndex == -1 ) {
            throw new IllegalArgumentException("invalid index of " + tableName);
        }
        if( getTableOffsets()[id][tableIndex] == -1 ) {
            throw new IOException("Font tabel " + tableName + " not found");
        }

        return getTableOffsets()[id][tableIndex];
    }

    // return cmap flags:
    // bit 0: Windows symbol "cmap"
    // bit 1: Unicode "cmap"
    // bit 2: OS/2 unicode
    private int readCmapFlags( int id ) throws IOException {
        int flags = 0;
        int cmapOffset = findTableOffset(id, "cmap");
        file.seek(cmapOffset);
        int version = file.readUnsignedShort();
        if( version != 0 ) {
            ReportHelper.info("cmap version " + version);
        }

        int tableCount = file.readUnsignedShort();
        if( tableCount < 0 || tableCount > 5 ) {
            ReportHelper.info("tables_number=" + tableCount);
        }

        // Each encoding record is 8 bytes. Counts above 5 are only logged, and all records are
        // still read.
        for( int i = 0, n = tableCount; i < n; i++ ) {
            int platformID = file.readUnsignedShort();
            int encodingID = file.readUnsignedShort();

            skip( 4 ); // 4 = 4 bytes: offset, that is not applied

            switch( platformID ) {
                case 0: // Unicode
                    switch( encodingID ) {
                        case 0:
                            flags |= 2; // cmap is unicode
                            break;
                        case 3:
                            // unicode 2.0
                            flags |= 2;
                            break;
                    }
                    break;
                case 3: // Microsoft
                    if( encodingID == 0 ) {
                        flags |= 1; // symbol font
                    } else if( encodingID == 1 ) {
                        flags |= 2; // cmap is unicode
                    }
                    break;
            }
        }

        // Because OS/2 is consulted only when some cmap bit is set, a flag set of exactly 4 never
        // occurs.
        if( ( flags != UNDEFINED ) && readOs2Unicode( id ) ) {
            flags |= 4; // OS/2 unicode
        }

        return flags;
    }

    private boolean readOs2Unicode( int id ) throws IOException {
        int os2Offset = findTableOffset(id, "OS/2");
        file.seek(os2Offset);
        int version = file.readUnsignedShort();
        // Skips to offset 78. This skip happens even for version 0, which returns true without
        // reading the field.
        skip( 76 );
        if( version > 0 ) {
            int codeRange1 = file.readInt();
            if( ( codeRange1 & ( 1 << 31 ) ) != 0 ) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    /**
     * num indexes the filtered list, not the font number in the file.
     */
    FontFactory getFont(int num) {
        return fonts.get(num);
    }

    private void skip( int bytes ) throws IOException {
        // skipBytes may stop early at end of file, which is treated as an error.
        int skipped = file.skipBytes( bytes );
        if( skipped < bytes ) {
            throw new IOException( "expected longer font file" );
        }
    }

    UnicodeBlocks getEmbedRange(int num) {
        return UnicodeBlocks.fromBits(unicodeRanges[num]);
    }

    void setFontPath( String fontPath ) {
        this.fontPath = fontPath;
    }

    String getFontPath() {
        return fontPath;
    }

    String[][] getFullNames() {
        return fullNames;
    }

    String[][] getFamilyNames() {
        return familyNames;
    }

    int[][] getTableIndexes() {
        return tableIndexes;
    }

    int[] getCmapIndexes() {
        return cmapIndexes;
    }

    int[] getHeadIndexes() {
        return headIndexes;
    }

    int[] getHheaIndexes() {
        return hheaIndexes;
    }

    int[] getHmtxIndexes() {
        return hmtxIndexes;
    }

    int[] getMaxpIndexes() {
        return maxpIndexes;
    }

    int[] getOs2Indexes() {
        return os2Indexes;
    }

    int[] getPostIndexes() {
        return postIndexes;
    }

    int[] getGlyfIndexes() {
        return glyfIndexes;
    }

    int[] getLocaIndexes() {
        return locaIndexes;
    }

    int[][] getTableOffsets() {
        return tableOffsets;
    }

    int[][] getTableLengths() {
        return tableLengths;
    }

    int[][] getTableChecksums() {
        return tableChecksums;
    }

    String[][] getTableTags() {
        return tableTags;
    }

    /**
     * Records are appended to this font's selector, so it must run only once per font. A count of
     * zero returns false.
     */
    private boolean readCmapSubtables( int id ) {
        try {
            int cmapIndex = getCmapIndexes()[id];
            int cmapOffset = getTableOffsets()[id][cmapIndex];
            file.seek(cmapOffset);
            int version = file.readUnsignedShort();
            if( version != 0 ) {
                ReportHelper.info("cmap version " + version);
            }
            int subtableCount = file.readUnsignedShort();
            if( subtableCount == 0 ) {
                ReportHelper.info("no cmap subtables found");
                return false;
            }
            for( int i = 0; i < subtableCount; i++ ) {
                int platformID = file.readUnsignedShort();
                int encodingID = file.readUnsignedShort();
                int subtableOffset = file.readInt();
                cmapSelectors[id].addSubtable( platformID, encodingID, subtableOffset );
            }
            return cmapSelectors[id].selectSubtable() != null;
        } catch( IOException e ) {
            ReportHelper.error(e);
        }
        return false;
    }

    /**
     * Method returns the character mapping subtable for the specified font in collection.
     * 
     * @param fontNumber is the number of the font in a file. 
     * Method generates an exception if it does not exist. 
     * @return the structure that includes platform and specific encoding identifiers, and the table offset.
     */
    public CmapSubtable getCmapSubtable( int fontNumber ) {
        return cmapSelectors[fontNumber].selectSubtable();
    }
}
