/*
 * Builds spreadsheet number and date/time format strings for report cells and registers each
 * distinct one as a record in the writer's format list. getCellFormatId and getDateTimeFormatId
 * read a cell's format properties, evaluating property formulas when the cell's CellFormat calls
 * for it. They try built-in ids first, then search the registered records with the matches
 * methods, and construct a new record only when nothing fits. A new number record gets its text
 * from buildFormatString, and a date/time record gets its text from createFormatFromStyle through
 * buildDatePattern and buildTimePattern; writeTo later serializes each record. Locale-derived
 * defaults come from a date-time pattern that is parsed once into static fields and cleared by
 * resetLocalPattern, so that state is shared by every caller until a reset.
 */
package com.inet.report;

import com.inet.lib.collections.ObjectList;
import com.inet.report.font2.NumberFormatRules;
import com.inet.report.biff.OutputBuffer;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class FormatRecord implements Serializable
{
    private static final long serialVersionUID = 4960363263707912551L;

    /**
     * Constant true, so the unquoted branch of writeTo writes FLAG_ZERO where the alternative
     * would repeat dataLength.
     */
    private static final boolean ENABLED_FLAG = true;

    /**
     * Prefixes put in front of a generated format string by prefixType; index 1 is used when the
     * numeral-language value from resolveDecimalPlaces is 1, and other non-negative values add
     * nothing.
     */
    private static final String LOCALE_PREFIXES[] = { "", "[$-2000000]" };

    /**
     * Set by parseLocalPattern when the locale pattern orders month, day, year and cleared for
     * other date orders; createDateTimeFormat reads it to pick defaults, so it only carries
     * meaning after a pattern has been parsed, and resetLocalPattern does not touch it.
     */
    private static boolean useUsOrder = false;

    private static final int UNKNOWN = 0;

    /**
     * Written by writeTo as the record length; set to 5 plus dataLength by buildFormatString or
     * createFormatFromStyle and zero until one of them runs.
     */
    private int recordSize;

    private static final int NO_VALUE = -1;
    static final String PERCENT = "%";
    private static final int TYPE_GENERAL = UNKNOWN;
    static final String PERCENT_TEXT = "%";
    private static final int TYPE_ONE = 1;
    private static final int NEG_ONE = -1;
    private static final int TYPE_ZERO = UNKNOWN;
    private static final String DECIMAL_POINT = ".";

    /**
     * Fallback separators per array position, used by normalizeSeparators: three for the time
     * separators, five for the date separators.
     */
    private static final String[] TIME_SEPARATORS = {":",":",":"};
    private static final String[] DATE_SEPARATORS = {" ","-","-"," "," "};
    private static final int NO_FLAG = -1;
    private static final int ZERO_FLAG = UNKNOWN;
    private static final String THOUSANDS_SEPARATOR = ",";
    private static final int GROUP_SIZE = 3;
    private static final int TYPE_A = 0;
    private static final int TYPE_B = 1;
    private static final int TYPE_C = 2;
    private static final int FLAG_ONE = 1;
    private static final int FLAG_ZERO = 0;
    // custom format ids start at 164
    private static final int BASE_INDEX = 164;
    static final int NOT_DEFINED = -1;

    /**
     * Assigned at construction as the writer's format-list size just before this record was
     * appended, plus BASE_INDEX, so it equals 164 plus the record's index in that list.
     */
    private int formatId;
    /**
     * Length of formatString, counted twice per character when quoted is set.
     */
    private int dataLength;

    /**
     * Chooses the Unicode string path in writeTo and doubles dataLength; for number records it
     * comes from unitFlag, so formats with a currency or percent unit use it, while date/time
     * records keep the default false.
     */
    private boolean quoted;
    private String formatString;

    /**
     * Number-format settings filled by the number constructors and compared by matchesFormat.
     * getCellFormatId stores the currency symbol type here, the unit's index in the external name
     * list in localeIndex, the decimal count in decimals, the zero offset in sign, the
     * thousands-separator pool index in currencyIndex, and the negative type, zero type, currency
     * position, leading-zero flag and numeral-language value in the fields below.
     */
    private int formatType;
    private int localeIndex;
    private int decimals;
    private int sign;
    private int currencyIndex;
    /**
     * Thousands-separator text looked up from the string pool by currencyIndex; only the
     * constructor taking a limit fills it, and buildFormatString escapes each of its characters.
     */
    private String repeatText;
    /**
     * Holds the section number passed to getCellFormatId; 0 selects the fixed '#,##' group, while
     * any other value repeats the escaped separator group that many times.
     */
    private int repeatCount;
    private int negativeStyle;
    private int zeroStyle;
    /**
     * Starts at 1; both number constructors overwrite it, and date/time records keep the 1.
     */
    private int orderStyle = FLAG_ONE;
    private int leadingZero;
    private int prefixType;

    private static final int NO_PREFIX = -1;

    /**
     * Currency separator text placed between the unit and the digits and escaped character by
     * character by appendEscaped; when it is null, appendEscaped emits a single space only if its
     * flag is set.
     */
    private String escapeText;

    /**
     * Date settings filled only by the date/time constructor: date order, then year, month, day
     * and day-of-week types; together with fieldStrings (five date separators) and styleA/styleB
     * (day-of-week position and enclosure) they are compared by matchesStyle.
     */
    private int typeA;
    private int typeB;
    private int typeC;
    private int typeD;
    private int typeE;

    private String fieldStrings[];

    private int styleA;
    private int styleB;

    /**
     * kindA is the date-time order (0 date then time, 1 time then date, 2 date only, 3 time only),
     * and kindB to kindE are the time base and the hour, minute and second types; with listStrings
     * (time separators), listStrings2 (AM/PM strings) and styleC (AM/PM order) they are compared
     * by matchesSeparators.
     */
    private int kindA;
    private int kindB;
    private int kindC;
    private int kindD;
    private int kindE;

    private String listStrings[] = null;
    private String listStrings2[];
    private int styleC;

    // built-in number formats: id, currency type, currency index, decimals, decimal offset, separator index,
    // negative type, zero style, currency position, leading zero
    private static final int FORMAT_TABLE[][] = { { 1, 0, -1, 0, -1, -1, 1, 0, 1, 1 },
            { 2, 0, -1, 2, 0, -1, 1, 0, 1, 1 }, { 3, 0, -1, 0, -1, 0, 1, 0, 1, 1 },
            { 4, 0, -1, 2, 0, 0, 1, 0, 1, 1 }, { 9, 2, 1, 0, -1, -1, 1, 0, 1, 1 },
            { 10, 2, 1, 2, 0, -1, 1, 0, 1, 1 } };

    /**
     * Registers a number format without separator text or group count, so repeatText stays null
     * and repeatCount 0. The id is taken from the list size before the append, which keeps ids
     * consecutive: a third record registered on an empty list gets 166.
     */
    FormatRecord( XlsWriter excel, int type, int locale, int precision, int method, int unit, int category,
        int classification, int direction, int person, int age, String description ) {
        this.formatType = type;
        this.localeIndex = locale;
        this.decimals = precision;
        this.sign = method;
        this.currencyIndex = unit;
        this.negativeStyle = category;
        this.zeroStyle = classification;
        this.orderStyle = direction;
        this.leadingZero = person;
        ObjectList formats = excel.getFormats();
        this.formatId = formats.size() + BASE_INDEX;
        this.prefixType = age;
        formats.addElement( this );
        this.escapeText = description;
    }

    /**
     * Same registration as the constructor above, plus repeatText from the writer's string pool
     * when unit is not -1 and repeatCount from limit. getFormatId uses this constructor for new
     * number records and fills formatString afterwards through buildFormatString.
     */
    FormatRecord( XlsWriter excel, int type, int locale, int precision, int method, int unit, int category,
        int classification, int direction, int person, int age, String description, int limit ) {
        this.formatType = type;
        this.localeIndex = locale;
        this.decimals = precision;
        this.sign = method;
        this.currencyIndex = unit;
        if ( this.currencyIndex != -1 ) {
            this.repeatText = excel.getStringPool().get( this.currencyIndex );
        }
        this.negativeStyle = category;
        this.zeroStyle = classification;
        this.orderStyle = direction;
        this.leadingZero = person;
        ObjectList formats = excel.getFormats();
        this.formatId = formats.size() + BASE_INDEX;
        this.prefixType = age;
        formats.addElement( this );
        this.escapeText = description;
        this.repeatCount = limit;
    }

    /**
     * Registers a date/time record; lookups compare it through matchesStyle and matchesSeparators,
     * and createFormatFromStyle sets formatString, dataLength and recordSize after this
     * constructor returns.
     */
    FormatRecord( XlsWriter excel, int type, int locale, int precision, int method, int unit, String description[],
        int mark, int line, int justification, int order, int space, int truncate, int align, String stop[],
        String terminus[], int control, int layout ) {
        this.typeA = type;
        this.typeB = locale;
        this.typeC = precision;
        this.typeD = method;
        this.typeE = unit;
        this.fieldStrings = description;
        this.styleA = mark;
        this.styleB = line;
        this.kindA = justification;
        this.kindB = order;
        this.kindC = space;
        this.kindD = truncate;
        this.kindE = align;
        this.listStrings = stop;
        this.listStrings2 = terminus;
        this.styleC = control;
        this.prefixType = layout;
        ObjectList formats = excel.getFormats();
        this.formatId = formats.size() + BASE_INDEX;
        formats.addElement( this );
    }

    /**
     * Serializes the record as a fixed record id, recordSize, the format id and then the text.
     * formatString and the sizes must already be set by buildFormatString or
     * createFormatFromStyle; quoted records hand the text to ExcelCell.writeUnicodeString.
     */
    void writeTo( OutputBuffer out ) {
        out.writeInversShort( 1054 );
        out.writeInversShort( recordSize );
        out.writeInversShort( formatId );
        if ( quoted )
            ExcelCell.writeUnicodeString( out, formatString );
        else {
            // Unquoted path: the length, then FLAG_ZERO because ENABLED_FLAG is true, then the
            // bytes from ReportHelper.getBytes.
            out.write( dataLength );
            out.writeInversShort( ENABLED_FLAG ? FLAG_ZERO : dataLength );
            out.write( ReportHelper.getBytes( formatString ) );
        }
    }

    /**
     * Returns the format id for a numeric cell in the given section. A custom index cached per
     * section in the cell's CellFormat is reused while the wrap-text flag is false. Otherwise the
     * properties are read through FormulaValueHelper, a built-in id is returned where the settings
     * allow, then an existing record is searched, and finally a new record is created and cached.
     */
    static int getCellFormatId( ExcelSectionRenderer renderer, FormatProperties cell, int section ) {
        // The CellFormat holder is created on first use and keeps both an overall format id and
        // one custom index per section.
        if ( cell.userObject == null ) {
            cell.userObject = new CellFormat();
        }
        // A format id of -1 means the cell has not been processed; markEmptyFormat then decides
        // once whether later calls may reuse the cached per-section result.
        if ( ( (CellFormat) cell.userObject ).getFormatId() == -1 ) {
            markEmptyFormat( cell );
        } else if ( !( (CellFormat) cell.userObject ).isWrapText() ) {
            // Built-in ids are stored only with setFormatId and not as a custom index, so a cell
            // that received one finds -1 here and is recomputed.
            int customIndex = ( (CellFormat) cell.userObject ).getCustomIndex( section );
            if ( customIndex != -1 ) {
                return customIndex;
            }
        }
        int formatId = NO_VALUE;
        int dataType = FormulaValueHelper.getFormInteger( cell.getSystemDefaultNumberTypeFormula(),
            cell.getSystemDefaultNumberType(), cell.getSection() );
        int position = NumberFormatRules.getCurrencySymbolType( cell );
        String unit = null;
        int direction = NO_VALUE;
        String terminus = null;
        // Currency symbol, position and separator are read only when a symbol type is set or
        // dataType is 6; otherwise unit and terminus stay null and direction stays -1.
        if ( position != UNKNOWN || dataType == 6 ) {
            unit = FormulaValueHelper.getFormString( cell.getCurrencySymbolFormula(), cell.getCurrencySymbol(),
                cell.getSection() );
            direction = FormulaValueHelper.getFormInteger( cell.getCurrencyPositionFormula(), cell.getCurrencyPosition(),
                cell.getSection() );
            terminus = FormulaValueHelper.getFormString( cell.getCurrencySeparatorFormula(), cell.getCurrencySeparator(),
                cell.getSection() );
        }
        int precision = FormulaValueHelper.getFormInteger( cell.getNDecimalPlacesFormula(), cell.getNDecimalPlaces(),
            cell.getSection() );
        boolean thousandsFlag = FormulaValueHelper.getFormBoolean( cell.getUseThousandSeparatorsFormula(),
            cell.isUseThousandSeparators(), cell.getSection() );
        // Without thousands grouping the symbol is the empty string and its formula is not
        // evaluated.
        String separatorSymbol = thousandsFlag ? FormulaValueHelper.getFormString(
            cell.getThousandSeparatorsSymbolFormula(), cell.getThousandSeparatorsSymbol(), cell.getSection() ) : "";
        boolean leadingZero = FormulaValueHelper.getFormBoolean( cell.getUseLeadingZeroFormula(),
            cell.isUseLeadingZero(), cell.getSection() );
        boolean suppressZero = NumberFormatRules.isSuppressIfZero( cell );
        String zeroText = cell.getZeroValueString();
        int negativeType = FormulaValueHelper.getFormInteger( cell.getNegativeTypeFormula(), cell.getNegativeType(),
            cell.getSection() );
        int negativeIndex = NO_VALUE;
        // The renderer's default currency is used only by dataType 6.
        String symbol = renderer.getDefaultCurrency();

        // dataType decides which built-in id or which forced settings apply. Case 4 with zero
        // decimals falls through into the default block, and the default block ends with break, so
        // it never runs into case 5 even though it comes first.
        switch ( dataType ) {
            case 2:
                if ( position == UNKNOWN ) {
                    // A built-in id is taken only when nothing differs from its fixed look:
                    // negative type 1, zero shown as "0", a leading zero and section 0.
                    // getBuiltInNumberFormat still returns -1 for decimal counts other than 0 and
                    // 2, and the cell then continues towards a custom record.
                    if ( negativeType == 1 && "0".equals( zeroText ) && leadingZero && section == 0 ) {
                        formatId = getBuiltInNumberFormat( precision, thousandsFlag );
                        if ( formatId != NO_VALUE ) {
                            ( (CellFormat) cell.userObject ).setFormatId( formatId );
                            return formatId;
                        }
                    }
                    break;
                }
                // A unit containing '%' anywhere is reduced to exactly "%", so for example " %"
                // and "%" look up the same external name.
                if ( unit.indexOf( PERCENT ) != -1 ) {
                    unit = PERCENT;
                }
                break;
            case 4:
                // With decimals, the currency type is dropped and only the built-in ids for 2
                // decimals can match; for 3 decimals getBuiltInNumberFormat returns -1, and the
                // code continues with position 0 towards a custom record.
                if ( precision != 0 ) {
                    position = TYPE_GENERAL;
                    formatId = getBuiltInNumberFormat( precision, thousandsFlag );
                    if ( formatId != NO_VALUE ) {
                        ( (CellFormat) cell.userObject ).setFormatId( formatId );
                        return formatId;
                    }
                    break;
                }
                // without decimals handled like the default
            default:
                // Any other dataType is written with no decimals and no unit. Precision 0 gives id
                // 3 with grouping and id 1 without, so this block always returns.
                precision = 0;
                position = TYPE_GENERAL;
                formatId = getBuiltInNumberFormat( precision, thousandsFlag );
                if ( formatId != NO_VALUE ) {
                    ( (CellFormat) cell.userObject ).setFormatId( formatId );
                    return formatId;
                }
                break;
            case 5:
                // Percent forces the floating symbol type 1, the "%" unit, position 3 and index 0
                // into the external name list. Because the index is already set, the unit lookup
                // below is skipped; in buildFormatString, position 3 puts the separator text and
                // then the unit after the digits.
                if ( position != TYPE_ONE ) {
                    if ( ReportHelper.isDebug() ) {
                        ReportHelper.debug( "percent relative position is not floating: corrected" );
                    }
                    position = TYPE_ONE;
                }
                unit = PERCENT;
                direction = 3;
                negativeIndex = 0;
                break;
            case 6: {
                // Currency uses the renderer's default currency when one is configured. A
                // differing symbol from the cell is replaced with a warning, decimals are forced
                // to renderer.getBorderWidth(), and direction and negative type come from
                // renderer.getMarginTop() and getMarginLeft(). Without a default currency, only an
                // error is logged and the cell's own values stay.
                if ( symbol != null && symbol.length() != 0 ) {
                    position = 2;
                    if ( unit == null || !unit.equals( symbol ) ) {
                        if ( ReportHelper.isWarning() ) {
                            ReportHelper.warn( "currency in currency format differ from standard " + symbol );
                        }
                        unit = symbol;
                    }
                    int cellDefaultDecimals = renderer.getBorderWidth();
                    if ( precision != cellDefaultDecimals ) {
                        if ( ReportHelper.isDebug() ) {
                            ReportHelper.debug( "number of decimal place=" + precision
                                + " <> number of default currency fraction digits=" + cellDefaultDecimals );
                        }
                        precision = cellDefaultDecimals;
                    }
                    direction = renderer.getMarginTop();
                    negativeType = renderer.getMarginLeft();
                    break;
                }
                ReportHelper.error( "default currency is not defined" );
                break;
            }
        }

        boolean added = false;
        boolean unitFlag = false;
        // With a unit, the unit's index in the external name list is needed. A unit missing from
        // the list is appended at the end and takes the old size as index; added then records that
        // no registered record can reference this new index, so the search for an existing record
        // is skipped.
        if ( position != UNKNOWN ) {
            // buildFormatString later reads the unit text back from this same list by the index
            // stored in localeIndex.
            ObjectList unitNames = renderer.getLayoutCache().getExternalNameList();
            if ( negativeIndex == NO_VALUE ) {
                negativeIndex = unitNames.indexOf( unit );
                if ( negativeIndex == 0 ) // index 0 is mapped to 1
                {
                    negativeIndex = 1;
                }
            }
            if ( negativeIndex == NO_VALUE ) {
                negativeIndex = unitNames.size();
                unitNames.addElement( unit );
                added = true;
            }
            // unitFlag becomes the quoted flag of a new record, so formats with a unit are written
            // through writeUnicodeString.
            unitFlag = true;
        } else {
            negativeIndex = NO_VALUE;
        }
        // zeroOffset is 0 when decimals exist and -1 otherwise, which matches column 4 of
        // FORMAT_TABLE (0 only in the two-decimal rows).
        int zeroOffset = NO_VALUE;
        if ( precision > 0 ) {
            zeroOffset = ZERO_FLAG;
        }
        int zeroFlag;
        // zeroFlag takes the separator text's index in the string pool for sections other than 0,
        // appending the text when it is absent. It is 0 for section 0 and -1 without grouping, and
        // buildFormatString emits digit groups only when it is not negative.
        if ( thousandsFlag ) {
            if ( section != 0 )
            {
                // This pool is the one the limit constructor reads repeatText from, so the index
                // stored here resolves back to this separator text.
                List pool = renderer.getLayoutCache().getStringPool();
                zeroFlag = pool.indexOf( separatorSymbol );
                if ( zeroFlag == -1 ) {
                    pool.add( separatorSymbol );
                    zeroFlag = pool.size() - 1;
                }
            } else {
                zeroFlag = FLAG_ZERO;
            }
        } else {
            zeroFlag = NO_VALUE;
        }
        // zeroType encodes how zero is shown, as buildFormatString interprets it: 1 suppressed, 2
        // a dash, 0 a plain "0", and 3 a full zero with all decimals; 3 also covers a null or any
        // other zero text.
        int zeroType = 3;
        if ( suppressZero ) {
            zeroType = 1;
        } else if ( zeroText != null ) {
            if ( zeroText.equals( "-" ) ) {
                zeroType = 2;
            } else if ( zeroText.equals( "0" ) ) {
                zeroType = 0;
            }
        }
        int leadingFlag = 1;
        if ( !leadingZero ) {
            leadingFlag = FLAG_ZERO;
        }
        // The numeral-language value becomes prefixType; 1 prepends LOCALE_PREFIXES[1] to the
        // generated text and also takes part in matching.
        int prefixType = resolveDecimalPlaces( cell, renderer );
        // The built-in table and the registered records are searched through the 13-argument
        // getFormatId, unless the unit was just appended; the first hit is cached both per section
        // and as the overall id.
        if ( !added ) {
            formatId = getFormatId( renderer.getLayoutCache(), position, negativeIndex, precision, zeroOffset, zeroFlag,
                negativeType, zeroType, direction, leadingFlag, prefixType, terminus, section );
        }
        if ( formatId >= 0 ) {
            ( (CellFormat) cell.userObject ).setCustomIndex( section, formatId );
            ( (CellFormat) cell.userObject ).setFormatId( formatId );
            return formatId;
        }
        // Nothing matched, so the 14-argument getFormatId registers a new record. Its argument
        // order differs from the lookup: unitFlag and prefixType come before terminus, and section
        // comes last as the group repeat count.
        formatId = getFormatId( renderer.getLayoutCache(), position, negativeIndex, precision, zeroOffset, zeroFlag,
            negativeType, zeroType, direction, leadingFlag, unitFlag, prefixType, terminus, section );
        ( (CellFormat) cell.userObject ).setCustomIndex( section, formatId );
        ( (CellFormat) cell.userObject ).setFormatId( formatId );
        return formatId;
    }

    /**
     * Clears the wrap-text flag only when every number-format property has no formula, which lets
     * getCellFormatId return the cached per-section index on later calls; any formula leaves the
     * flag as it is, so the values are evaluated again each time.
     */
    private static void markEmptyFormat( FormatProperties cell ) {
        if ( cell.getSystemDefaultNumberTypeFormula() == null && cell.getSuppressIfZeroFormula() == null
            && cell.getNegativeTypeFormula() == null && cell.getUseThousandSeparatorsFormula() == null
            && cell.getUseLeadingZeroFormula() == null && cell.getNDecimalPlacesFormula() == null
            && cell.getRoundingTypeFormula() == null && cell.getRoundingModeFormula() == null
            && cell.getCurrencySymbolTypeFormula() == null && cell.getUseOneCurrencySymbolPerPageFormula() == null
            && cell.getCurrencyPositionFormula() == null && cell.getThousandSeparatorsSymbolFormula() == null
            && cell.getDecimalSeparatorsSymbolFormula() == null && cell.getCurrencySymbolFormula() == null 
            && cell.getAllowFieldClippingFormula() == null
            && cell.getUseReverseSignForDisplayFormula() == null && cell.getCurrencySeparatorFormula() == null) {
            ( (CellFormat) cell.userObject ).setWrapText( false );
        }
    }

    /**
     * Maps decimals and grouping to the ids listed in FORMAT_TABLE: 0 decimals give 1, or 3 with
     * grouping, and 2 decimals give 2, or 4 with grouping. Every other decimal count yields -1,
     * meaning no built-in id fits.
     */
    private static int getBuiltInNumberFormat( int precision, boolean thousands ) {
        int formatId = -1;
        switch ( precision ) {
            case 0:
                if ( thousands ) {
                    formatId = 3;
                    break;
                }
                formatId = 1;
                break;
            case 2:
                if ( thousands ) {
                    formatId = 4;
                    break;
                }
                formatId = 2;
                break;
            default:
                break;
        }
        return formatId;
    }

    /**
     * Finds an id for number settings. It first tries a FORMAT_TABLE row, but only when no
     * numeral-language value is set (age -1), the section (mark) is 0 and the separator text is a
     * single space. It then scans the registered records in order through matchesFormat, returns
     * the first match, and returns -1 when none matches.
     */
    private static int getFormatId( XlsWriter excel, int type, int locale, int precision, int method, int unit,
        int category, int classification, int direction, int person, int age, String description, int mark ) {
        if ( age == NO_VALUE && mark == ZERO_FLAG ) {
            for ( int pos = 0; pos < FORMAT_TABLE.length; pos++ ) {
                int format[] = FORMAT_TABLE[pos];
                if ( format[1] == type && format[2] == locale && format[3] == precision
                    && format[4] == method && format[5] == unit && format[6] == category
                    && format[7] == classification && format[8] == direction && format[9] == person
                    && description.equals( " " ) ) {
                    return format[0];
                }
            }
        }
        ObjectList formats = excel.getFormats();
        for ( int pos = 0; pos < formats.size(); pos++ ) {
            FormatRecord record = (FormatRecord) formats.elementAt( pos );
            if ( record.matchesFormat( type, locale, precision, method, unit, category, classification, direction,
                person, age, description, mark ) ) {
                return record.formatId;
            }
        }
        return -1;
    }

    /**
     * Compares every number setting including repeatCount and prefixType; the separator texts
     * match when both are null or equal, so a null description never matches a record that has a
     * text.
     */
    private boolean matchesFormat( int type, int locale, int precision, int method, int unit, int category,
        int classification, int direction, int person, int age, String description, int mark ) {
        return this.formatType == type && this.localeIndex == locale && this.decimals == precision
            && this.sign == method && this.repeatCount == mark && this.currencyIndex == unit
            && this.negativeStyle == category && this.zeroStyle == classification && this.orderStyle == direction
            && this.leadingZero == person && this.prefixType == age
            && ( this.escapeText == null && description == null || this.escapeText != null
                && this.escapeText.equals( description ) );
    }

    /**
     * Creates and registers a record and sets quoted before building it, because buildFormatString
     * sizes dataLength from that flag; the fresh id is returned for caching.
     */
    private static int getFormatId( XlsWriter excel, int type, int locale, int precision, int method, int unit,
        int category, int classification, int direction, int person, boolean age, int mark, String description,
        int limit ) {
        FormatRecord record = new FormatRecord( excel, type, locale, precision, method, unit, category,
            classification, direction, person, mark, description, limit );
        record.quoted = age;
        record.buildFormatString( excel );
        return record.formatId;
    }

    /**
     * Builds the text in three sections, positive;negative;zero, held in buffer[0..2], with
     * suffix[0..2] collecting what follows the digits. Unit, fill and negative markers are placed
     * first according to orderStyle. Grouping, the integer digit, the zero section, decimals and
     * suffixes follow, the sections are joined with ';', the optional prefix is added, and
     * dataLength and recordSize are computed last.
     */
    private void buildFormatString( XlsWriter excel ) {
        StringBuilder buffer[] = new StringBuilder[3];
        StringBuilder suffix[] = new StringBuilder[3];
        buffer[0] = new StringBuilder();
        buffer[1] = new StringBuilder();
        buffer[2] = new StringBuilder();
        suffix[0] = new StringBuilder();
        suffix[1] = new StringBuilder();
        suffix[2] = new StringBuilder();
        String leading = "";
        String trailing = "";
        String pad = "* ";
        // The floating type 1 adds the '* ' fill after a unit placed before the digits, and only
        // this type sets the leading '_' placeholders for positive and zero sections.
        boolean single = formatType == TYPE_ONE;
        String point = DECIMAL_POINT;
        String negLead = "";
        String negTrail = "";
        // negativeStyle 1 marks negatives with a leading '-', 2 with a trailing '-', and 3 with
        // parentheses; trailing holds the '_-' or '_)' placeholder used in the positive and zero
        // suffixes.
        switch ( negativeStyle ) {
            case 1:
                negLead = "-";
                if ( single ) {
                    leading = "_-";
                }
                break;
            case 2:
                negTrail = "-";
                trailing = "_-";
                break;
            case 3:
                negLead = "(";
                negTrail = ")";
                if ( single ) {
                    leading = "_(";
                }
                trailing = "_)";
                break;
        }
        // A unit is present: name is the unit text at localeIndex, and appendLiteral wraps it in
        // double quotes for every index other than 0.
        if ( formatType > 0 ) {
            String name = (String) excel.getExternalNameList().elementAt( localeIndex );
            boolean isDefault = localeIndex == 0;
            // orderStyle 0 and 1 put the unit before the digits, with the name ahead of the
            // escaped separator; 0 places the leading '-' after the unit and 1 places it before.
            // orderStyle 2 and 3 put the separator and then the name into the suffix; 2 adds them
            // after the trailing marker and 3 before it.
            switch ( orderStyle ) {
                case 0: {
                    boolean isEscaped = false;
                    appendLiteral( isEscaped, escapeText, buffer[0], name, false, !isDefault );
                    appendLiteral( isEscaped, escapeText, buffer[1], name, false, !isDefault );
                    // With zeroStyle 1 (zero suppressed) the zero section gets no unit text.
                    if ( zeroStyle != 1 ) {
                        appendLiteral( isEscaped, escapeText, buffer[2], name, false, !isDefault );
                    }
                    if ( single ) {
                        buffer[0].append( pad );
                        buffer[1].append( pad );
                        buffer[2].append( pad );
                    }
                    switch ( negativeStyle ) {
                        case 1:
                            buffer[1].append( "-" );
                            break;
                        case 2:
                            suffix[0].append( trailing );
                            suffix[1].append( negTrail );
                            suffix[2].append( trailing );
                            break;
                        case 3:
                            buffer[1].append( negLead );
                            suffix[0].append( trailing );
                            suffix[1].append( negTrail );
                            suffix[2].append( trailing );
                            break;
                    }
                    break;
                }
                case 1: {
                    switch ( negativeStyle ) {
                        case 1:
                            buffer[0].append( leading );
                            buffer[1].append( negLead );
                            buffer[2].append( leading );
                            break;
                        case 2:
                            suffix[0].append( trailing );
                            suffix[1].append( negTrail );
                            suffix[2].append( trailing );
                            break;
                        case 3:
                            buffer[0].append( leading );
                            buffer[1].append( negLead );
                            buffer[2].append( leading );
                            suffix[0].append( trailing );
                            suffix[1].append( negTrail );
                            suffix[2].append( trailing );
                            break;
                    }
                    boolean isEscaped = false;
                    appendLiteral( isEscaped, escapeText, buffer[0], name, false, !isDefault );
                    appendLiteral( isEscaped, escapeText, buffer[1], name, false, !isDefault );
                    if ( zeroStyle != 1 ) {
                        appendLiteral( isEscaped, escapeText, buffer[2], name, false, !isDefault );
                    }
                    if ( single ) {
                        buffer[0].append( pad );
                        buffer[1].append( pad );
                        buffer[2].append( pad );
                    }
                    break;
                }
                case 2: {
                    switch ( negativeStyle ) {
                        case 1:
                            buffer[1].append( "-" );
                            break;
                        case 2:
                            suffix[0].append( trailing );
                            suffix[1].append( negTrail );
                            suffix[2].append( trailing );
                            break;
                        case 3:
                            buffer[1].append( negLead );
                            suffix[0].append( trailing );
                            suffix[1].append( negTrail );
                            suffix[2].append( trailing );
                            break;
                    }
                    // isLong is true only for the unit at the report's sheetIndex while
                    // ExcelSectionRenderer.negativeBracket is set; it makes appendEscaped write a
                    // space when there is no separator text.
                    boolean isLong = localeIndex == excel.report.sheetIndex && ExcelSectionRenderer.negativeBracket;
                    boolean isEscaped = true;
                    appendLiteral( isEscaped, escapeText, suffix[0], name, isLong, !isDefault );
                    appendLiteral( isEscaped, escapeText, suffix[1], name, isLong, !isDefault );
                    if ( zeroStyle != 1 ) {
                        appendLiteral( isEscaped, escapeText, suffix[2], name, isLong, !isDefault );
                    }
                    break;
                }
                case 3: {
                    boolean isLong = localeIndex == excel.report.sheetIndex && ExcelSectionRenderer.negativeBracket;
                    boolean isEscaped = true;
                    appendLiteral( isEscaped, escapeText, suffix[0], name, isLong, !isDefault );
                    appendLiteral( isEscaped, escapeText, suffix[1], name, isLong, !isDefault );
                    if ( zeroStyle != 1 ) {
                        appendLiteral( isEscaped, escapeText, suffix[2], name, isLong, !isDefault );
                    }
                    switch ( negativeStyle ) {
                        case 1:
                            buffer[1].append( "-" );
                            break;
                        case 2:
                            suffix[0].append( trailing );
                            suffix[1].append( negTrail );
                            suffix[2].append( trailing );
                            break;
                        case 3:
                            buffer[1].append( negLead );
                            suffix[0].append( trailing );
                            suffix[1].append( negTrail );
                            suffix[2].append( trailing );
                            break;
                    }
                    break;
                }
            }
        } else {
            // Without a unit only the negative markers are placed, the same way as for orderStyle
            // 2; leading is empty here because the type is not floating.
            switch ( negativeStyle ) {
                case 1:
                    buffer[1].append( "-" );
                    break;
                case 2:
                    suffix[0].append( trailing );
                    suffix[1].append( negTrail );
                    suffix[2].append( trailing );
                    break;
                case 3:
                    buffer[1].append( negLead );
                    suffix[0].append( trailing );
                    suffix[1].append( negTrail );
                    suffix[2].append( trailing );
                    break;
            }
        }
        // Digit groups are added only when a separator index was stored (currencyIndex >= 0), and
        // only to the positive and negative sections.
        if ( currencyIndex >= 0 ) {
            // Section 0 uses the fixed ',' group. Other sections repeat '#', the escaped separator
            // and '##' repeatCount times, so section 2 with separator '.' gives '#\.###\.##'.
            if ( repeatCount == 0 ) {
                String separator = THOUSANDS_SEPARATOR;
                for ( int pos = 0; pos < 2; pos++ ) {
                    buffer[pos].append( '#' ).append( separator ).append( '#' ).append( '#' );
                }
            } else {
                for ( int pos = 0; pos < 2; pos++ ) {
                    for ( int repeat = 0; repeat < repeatCount; repeat++ ) {
                        buffer[pos].append( '#' );
                        for ( int prefix = 0; prefix < repeatText.length(); prefix++ ) {
                            buffer[pos].append( '\\' ).append( repeatText.charAt( prefix ) );
                        }
                        buffer[pos].append( '#' ).append( '#' );
                    }
                }
            }
        }
        // The integer digit is '0' to keep a leading zero and '#' to omit it.
        for ( int pos = 0; pos < 2; pos++ ) {
            if ( leadingZero == 1 ) {
                buffer[pos].append( '0' );
            } else {
                buffer[pos].append( '#' );
            }
        }
        // Zero section: 1 gives '#', 0 gives '0', 2 gives '-', and 3 gives the full form. For
        // example, 2 decimals give '0.00' with a leading zero and '.00' without it. Other values
        // leave the section empty, and it is then omitted unless a suffix was added.
        if ( zeroStyle == 1 ) {
            buffer[2].append( '#' );
        } else if ( zeroStyle == 0 ) {
            buffer[2].append( '0' );
        } else if ( zeroStyle == 3 ) {
            if ( decimals == 0 || leadingZero == 1 ) {
                buffer[2].append( '0' );
            }
            if ( decimals > 0 ) {
                buffer[2].append( '.' );
                for ( int pos = 0; pos < decimals; pos++ ) {
                    buffer[2].append( '0' );
                }
            }
        } else if ( zeroStyle == 2 ) {
            buffer[2].append( '-' );
        }
        // Decimals go into the positive and negative sections only; the zero section got them
        // above, and only in its full form.
        if ( decimals > 0 ) {
            for ( int pos = 0; pos < 2; pos++ ) {
                buffer[pos].append( point );
                for ( int repeat = 0; repeat < decimals; repeat++ ) {
                    buffer[pos].append( '0' );
                }
            }
        }
        // Worked example without a unit: negativeStyle 3, 2 decimals, a leading zero and zeroStyle
        // 3 give '0.00_);(0.00);0.00_)'. That is 20 characters, so dataLength is 20 and recordSize
        // 25 when not quoted.
        for ( int pos = 0; pos < 3; pos++ ) {
            if ( suffix[pos] != null ) {
                buffer[pos].append( suffix[pos] );
            }
        }
        buffer[0].append( ';' ).append( buffer[1] );
        if ( buffer[2].length() > 0 ) {
            buffer[0].append( ';' ).append( buffer[2] );
        }
        formatString = buffer[0].toString();
        // prefixType 1 prepends LOCALE_PREFIXES[1]; other non-negative values pass through the
        // switch with an empty prefix.
        if ( prefixType != NO_VALUE ) {
            String prefix = "";
            switch ( prefixType ) {
                case 1:
                    prefix = LOCALE_PREFIXES[1];
                    break;
            }
            formatString = prefix + formatString;
        }
        // The sizes must follow the final text including any prefix; quoted text counts each
        // character twice.
        if ( quoted ) {
            dataLength = formatString.length() * 2;
        } else {
            dataLength = formatString.length();
        }
        recordSize = 5 + dataLength;
    }

    /**
     * Returns the format id for a date, time or date-time cell in the given section. Like
     * getCellFormatId it caches in the cell's CellFormat, but only one overall id. Locale-default
     * settings return built-in ids or a pattern-derived id; otherwise the detailed settings are
     * matched against registered records. A newly created record's id is not stored here, so the
     * next call finds it through getFormatId and caches it then.
     */
    static int getDateTimeFormatId( ExcelSectionRenderer renderer, FormatProperties cell, int section ) {
        if ( cell.userObject == null ) {
            cell.userObject = new CellFormat();
        }
        if ( ( (CellFormat) cell.userObject ).getFormatId() == -1 ) {
            // Clears the wrap-text flag when no date/time property has a formula; a flag that
            // stays set forces the formula evaluation below on every call.
            if ( cell.getDateOrderFormula() == null && cell.getYearTypeFormula() == null
                && cell.getMonthTypeFormula() == null && cell.getDayTypeFormula() == null
                && cell.getDayOfWeekTypeFormula() == null && cell.getDateWindowsDefaultTypeFormula() == null
                && cell.getDateEraTypeFormula() == null && cell.getDateCalendarTypeFormula() == null
                && cell.getDateZeroSeparatorFormula() == null && cell.getDateFirstSeparatorFormula() == null
                && cell.getDateSecondSeparatorFormula() == null && cell.getDateThirdSeparatorFormula() == null
                && cell.getDateTimeSeparatorFormula() == null && cell.getDayOfWeekSeparatorFormula() == null
                && cell.getDayOfWeekPositionFormula() == null && cell.getDayOfWeekEnclosureFormula() == null
                && cell.getAmPmOrderFormula() == null && cell.getTimeBaseFormula() == null
                && cell.getDayOfWeekEnclosureFormula() == null && cell.getHourTypeFormula() == null
                && cell.getMinuteTypeFormula() == null && cell.getSecondTypeFormula() == null
                && cell.getHourMinuteSeparatorFormula() == null && cell.getMinuteSecondSeparatorFormula() == null ) {
                ( (CellFormat) cell.userObject ).setWrapText( false );
            }
        } else if ( !( (CellFormat) cell.userObject ).isWrapText() ) {
            return ( (CellFormat) cell.userObject ).getFormatId();
        }
        // The locale defaults apply unless either the Windows-default date type or the
        // system-default time type is 2; in that case the cell's own detailed settings build the
        // format.
        boolean useDefault = cell.getDateWindowsDefaultType() != 2 && cell.getSystemDefaultTimeType() != 2;
        int dateOrder = cell.getDateOrder();
        int dateKind = cell.getYearType();
        int dateOffset = cell.getMonthType();
        int dateStyle = cell.getDayType();
        int dateDirection = cell.getDayOfWeekType();
        int dateFormat = cell.getDateWindowsDefaultType();
        String zeroSeparator = cell.getDateZeroSeparator();
        String firstSeparator = cell.getDateFirstSeparator();
        String secondSeparator = cell.getDateSecondSeparator();
        String thirdSeparator = cell.getDateThirdSeparator();
        String weekDaySeparator = cell.getDayOfWeekSeparator();
        cell.getDayOfWeekPosition();
        int dayOfWeekEnclosure = cell.getDayOfWeekEnclosure();
        String amPmStrings[] = new String[2];
        int dateTimeOrder;
        // Sections 9 and 10 force a date-only (2) or time-only (3) order; other sections ask
        // NumberFormatRules for the order.
        switch ( section ) {
            case 9:
                dateTimeOrder = 2;
                break;
            case 10:
                dateTimeOrder = 3;
                break;
            default:
                dateTimeOrder = NumberFormatRules.getDateTimeOrder( cell );
                break;
        }
        amPmStrings[0] = cell.getAmString();
        amPmStrings[1] = cell.getPmString();
        int timeBase = cell.getTimeBase();
        int amPmOrder = cell.getAmPmOrder();
        int hourType = cell.getHourType();
        int minuteType = cell.getMinuteType();
        int secondType = cell.getSecondType();
        String suffix[] = new String[3];
        suffix[0] = cell.getDateTimeSeparator();
        suffix[1] = cell.getHourMinuteSeparator();
        suffix[2] = cell.getMinuteSecondSeparator();
        // normalizeSeparators runs here on the static property values, before the formula branch
        // below may overwrite suffix.
        normalizeSeparators( suffix, false );
        int classification = cell.getDayOfWeekPosition();
        // Formula values replace the static ones only while the wrap-text flag is set.
        if ( ( (CellFormat) cell.userObject ).isWrapText() ) {
            dateOrder = FormulaValueHelper.getFormInteger( cell.getDateOrderFormula(), cell.getDateOrder(),
                cell.section );
            dateKind = FormulaValueHelper.getFormInteger( cell.getYearTypeFormula(), cell.getYearType(),
                cell.section );
            dateOffset = FormulaValueHelper.getFormInteger( cell.getMonthTypeFormula(), cell.getMonthType(),
                cell.section );
            dateStyle = FormulaValueHelper.getFormInteger( cell.getDayTypeFormula(), cell.getDayType(),
                cell.section );
            dateDirection = FormulaValueHelper.getFormInteger( cell.getDayOfWeekTypeFormula(),
                cell.getDayOfWeekType(), cell.section );
            dateFormat = FormulaValueHelper.getFormInteger( cell.getDateWindowsDefaultTypeFormula(),
                cell.getDateWindowsDefaultType(), cell.section );
            zeroSeparator = FormulaValueHelper.getFormString( cell.getDateZeroSeparatorFormula(),
                cell.getDateZeroSeparator(), cell.section );
            firstSeparator = FormulaValueHelper.getFormString( cell.getDateFirstSeparatorFormula(),
                cell.getDateFirstSeparator(), cell.section );
            secondSeparator = FormulaValueHelper.getFormString( cell.getDateSecondSeparatorFormula(),
                cell.getDateSecondSeparator(), cell.section );
            thirdSeparator = FormulaValueHelper.getFormString( cell.getDateThirdSeparatorFormula(),
                cell.getDateThirdSeparator(), cell.section );
            weekDaySeparator = FormulaValueHelper.getFormString( cell.getDayOfWeekSeparatorFormula(),
                cell.getDayOfWeekSeparator(), cell.section );
            classification = FormulaValueHelper.getFormInteger( cell.getDayOfWeekPositionFormula(),
                cell.getDayOfWeekPosition(), cell.section );
            dayOfWeekEnclosure = FormulaValueHelper.getFormInteger( cell.getDayOfWeekEnclosureFormula(),
                cell.getDayOfWeekEnclosure(), cell.section );
            amPmOrder = FormulaValueHelper.getFormInteger( cell.getAmPmOrderFormula(), cell.getAmPmOrder(),
                cell.section );
            timeBase = FormulaValueHelper.getFormInteger( cell.getTimeBaseFormula(), cell.getTimeBase(), cell.section );
            hourType = FormulaValueHelper.getFormInteger( cell.getHourTypeFormula(), cell.getHourType(), cell.section );
            minuteType = FormulaValueHelper.getFormInteger( cell.getMinuteTypeFormula(), cell.getMinuteType(),
                cell.section );
            secondType = FormulaValueHelper.getFormInteger( cell.getSecondTypeFormula(), cell.getSecondType(),
                cell.section );
            suffix[0] = FormulaValueHelper.getFormString( cell.getDateTimeSeparatorFormula(),
                cell.getDateTimeSeparator(), cell.section );
            suffix[1] = FormulaValueHelper.getFormString( cell.getHourMinuteSeparatorFormula(),
                cell.getHourMinuteSeparator(), cell.section );
            suffix[2] = FormulaValueHelper.getFormString(
                cell.getMinuteSecondSeparatorFormula(), cell.getMinuteSecondSeparator(), cell.section );
        }
        // time separators other than ':' are escaped
        for ( int pos = 1; pos < 3; pos++ ) {
            // Only the hour-minute and minute-second separators (indexes 1 and 2) are escaped;
            // index 0, the date-time separator, is used unchanged by createFormatFromStyle.
            if ( !":".equals( suffix[pos] ) )
                suffix[pos] = "\\" + suffix[pos];
        }
        if ( useDefault ) {
            // use the built-in formats or the ones derived from the locale pattern
            switch ( dateFormat ) {
                // dateFormat 0 derives the format from the locale pattern once and caches the id
                // in renderer.getColumnWidths(): slot 0 for date-only and slot 1 for section 15. A
                // negative slot means the id has not been computed yet.
                case 0:
                    switch ( section ) {
                        case 9:
                            if ( renderer.getColumnWidths()[0] < 0 ) {
                                renderer.getColumnWidths()[0] = parseLocalPattern( renderer, 2 );
                            }
                            return renderer.getColumnWidths()[0];
                        case 10:
                            // Time-only sections return fixed built-in ids: 19 when isAmPmAbsent
                            // reports no 'H' in the locale pattern and 21 otherwise.
                            if ( isAmPmAbsent( renderer ) ) {
                                return 19;
                            }
                            return 21;
                        case 15:
                            if ( renderer.getColumnWidths()[1] < 0 ) {
                                renderer.getColumnWidths()[1] = parseLocalPattern( renderer, dateTimeOrder );
                            }
                            return renderer.getColumnWidths()[1];
                        default:
                            ReportHelper.info( "unknown data type " + section );
                            if ( renderer.getColumnWidths()[0] < 0 ) {
                                renderer.getColumnWidths()[0] = parseLocalPattern( renderer, 2 );
                            }
                            return renderer.getColumnWidths()[0];
                    }
                // Any other dateFormat returns fixed ids: 14 for date-only, the 19 or 21 choice
                // for time-only, and for section 15 an id chosen by dateTimeOrder.
                default:
                    switch ( section ) {
                        case 9:
                            return 14;
                        case 10:
                            if ( isAmPmAbsent( renderer ) ) {
                                return 19;
                            }
                            return 21;
                        case 15:
                            switch ( dateTimeOrder ) {
                                case 2:
                                    return 14;
                                case 3:
                                    return 20;
                                default:
                                    return 22;
                            }
                        default:
                            ReportHelper.info( "Unknown short type " + section );
                            return 14;
                    }
            }
        }
        // Date separators in the positions buildDatePattern expects: before the first part,
        // between the first and second part, between the second and third, at the start of the
        // tail after the date, and between the day of week and the date.
        String terminus[] = new String[5];
        terminus[0] = zeroSeparator;
        terminus[1] = firstSeparator;
        terminus[2] = secondSeparator;
        terminus[3] = thirdSeparator;
        terminus[4] = weekDaySeparator;
        normalizeSeparators( terminus, true );
        // The numeral-language value serves both as the prefix selector and as a matching key.
        int align = resolveDecimalPlaces( cell, renderer );
        int formatId = getFormatId( renderer.getLayoutCache(), dateOrder, dateKind, dateOffset, dateStyle,
            dateDirection, terminus, classification, dayOfWeekEnclosure, dateTimeOrder, timeBase, hourType, minuteType,
            secondType, suffix, amPmStrings, amPmOrder, align );
        if ( formatId >= 0 ) {
            ( (CellFormat) cell.userObject ).setFormatId( formatId );
            return formatId;
        }
        return createFormatFromStyle( renderer.getLayoutCache(), dateOrder, dateKind, dateOffset, dateStyle,
            dateDirection, terminus, classification, dayOfWeekEnclosure, dateTimeOrder, timeBase, hourType, minuteType,
            secondType, suffix, amPmStrings, amPmOrder, align );
    }

    /**
     * Scans registered records whose kindA equals the requested order. Date-only records need a
     * matchesStyle hit, time-only records a matchesSeparators hit, and orders 0 and 1 need both;
     * any other order value never matches. Number records keep fieldStrings and listStrings null,
     * so they fail both matchers.
     */
    private static int getFormatId( XlsWriter excel, int dateOrder, int yearType, int monthType, int dayType,
        int dayOfWeekType, String dateSeparators[], int dayOfWeekPosition, int dayOfWeekEnclosure, int dateTimeOrder,
        int timeBase, int hourType, int minuteType, int secondType, String timeSeparators[], String amPmStrings[],
        int amPmOrder, int prefix ) {
        ObjectList formats = excel.getFormats();
        for ( int pos = 0; pos < formats.size(); pos++ ) {
            FormatRecord record = (FormatRecord) formats.elementAt( pos );
            if ( record.kindA == dateTimeOrder ) {
                switch ( dateTimeOrder ) {
                    case 0:
                    case 1:
                    case 2:
                        if ( !record.matchesStyle( dateOrder, yearType, monthType, dayType, dayOfWeekType,
                            dateSeparators, dayOfWeekPosition, dayOfWeekEnclosure, prefix ) ) {
                            continue;
                        }
                        if ( dateTimeOrder == 2 ) {
                            return record.formatId;
                        }
                        break;
                    case 3:
                        break;
                    default:
                        continue;
                }
                if ( record.matchesSeparators( dateTimeOrder, timeBase, hourType, minuteType, secondType,
                    timeSeparators, amPmStrings, amPmOrder, prefix ) ) {
                    return record.formatId;
                }
            }
        }
        return -1;
    }

    /**
     * All seven integer settings and the prefix must be equal, and both separator arrays must have
     * exactly five entries that are pairwise equal.
     */
    private boolean matchesStyle( int dateOrder, int yearType, int monthType, int dayType, int dayOfWeekType,
        String separators[], int dayOfWeekPosition, int dayOfWeekEnclosure, int prefix ) {
        return this.typeA == dateOrder && this.typeB == yearType && this.typeC == monthType && this.typeD == dayType
            && this.typeE == dayOfWeekType && this.styleA == dayOfWeekPosition && this.styleB == dayOfWeekEnclosure
            && separators != null && this.fieldStrings != null && this.fieldStrings.length == 5
            && separators.length == 5 && this.fieldStrings[0].equals( separators[0] )
            && this.fieldStrings[1].equals( separators[1] ) && this.fieldStrings[2].equals( separators[2] )
            && this.fieldStrings[3].equals( separators[3] ) && this.fieldStrings[4].equals( separators[4] )
            && this.prefixType == prefix;
    }

    /**
     * The integer settings are compared first. The time-separator and AM/PM arrays must both be
     * present with equal lengths, then are compared element by element, and the prefix last.
     */
    private boolean matchesSeparators( int dateTimeOrder, int timeBase, int hourType, int minuteType, int secondType,
        String timeSeparators[], String amPmStrings[], int amPmOrder, int prefix ) {
        if ( this.kindA != dateTimeOrder || this.kindB != timeBase || this.kindC != hourType || this.kindD != minuteType
            || this.kindE != secondType || this.styleC != amPmOrder || listStrings == null || timeSeparators == null
            || listStrings.length != timeSeparators.length || listStrings2 == null || amPmStrings == null
            || listStrings2.length != amPmStrings.length ) {
            return false;
        }
        for ( int pos = 0; pos < listStrings.length; pos++ ) {
            if ( !listStrings[pos].equals( timeSeparators[pos] ) ) {
                return false;
            }
        }
        for ( int pos = 0; pos < listStrings2.length; pos++ ) {
            if ( !listStrings2[pos].equals( amPmStrings[pos] ) ) {
                return false;
            }
        }
        if ( this.prefixType != prefix ) {
            return false;
        }
        return true;
    }

    /**
     * Registers a date/time record with all its settings, then builds its text: the date only for
     * order 2, the time only for 3, and otherwise date and time joined by timeSeparators[0], with
     * the date first for 0 and the time first for every other value. The combined time part is
     * built with amPmOrder 1, so any AM/PM follows the time.
     */
    private static int createFormatFromStyle( XlsWriter excel, int dateOrder, int yearType, int monthType, int dayType,
        int dayOfWeekType, String dateSeparators[], int dayOfWeekPosition, int dayOfWeekEnclosure, int dateTimeOrder,
        int timeBase, int hourType, int minuteType, int secondType, String timeSeparators[], String amPmStrings[],
        int amPmOrder, int prefix ) {
        FormatRecord record = new FormatRecord( excel, dateOrder, yearType, monthType, dayType, dayOfWeekType,
            dateSeparators, dayOfWeekPosition, dayOfWeekEnclosure, dateTimeOrder, timeBase, hourType, minuteType,
            secondType, timeSeparators, amPmStrings, amPmOrder, prefix );
        StringBuilder pattern;
        switch ( dateTimeOrder ) {
            case 2:
                pattern = buildDatePattern( dateOrder, yearType, monthType, dayType, dayOfWeekType, dateSeparators,
                    dayOfWeekPosition, dayOfWeekEnclosure );
                break;
            case 3:
                pattern = buildTimePattern( timeBase, hourType, minuteType, secondType, timeSeparators, amPmStrings,
                    amPmOrder );
                break;
            default: {
                StringBuilder datePart = buildDatePattern( dateOrder, yearType, monthType, dayType, dayOfWeekType,
                    dateSeparators, dayOfWeekPosition, dayOfWeekEnclosure );
                StringBuilder timePart = buildTimePattern( timeBase, hourType, minuteType, secondType, timeSeparators,
                    null, 1 );
                if ( dateTimeOrder == 0 ) {
                    pattern = datePart.append( timeSeparators[0] ).append( timePart );
                    break;
                }
                pattern = timePart.append( timeSeparators[0] ).append( datePart );
                break;
            }
        }
        // prefix 1 prepends LOCALE_PREFIXES[1]; other values except -1 pass through the switch and
        // add nothing.
        if ( prefix != NO_FLAG ) {
            String addition = "";
            switch ( prefix ) {
                case 1:
                    addition = LOCALE_PREFIXES[1];
                    break;
            }
            pattern = new StringBuilder().append( addition ).append( pattern );
        }
        record.formatString = pattern.toString();
        // Nothing on this path sets quoted, so the length is the plain character count.
        if ( record.quoted ) {
            record.dataLength = record.formatString.length() * 2;
        } else {
            record.dataLength = record.formatString.length();
        }
        record.recordSize = 5 + record.dataLength;
        return record.formatId;
    }

    /**
     * Builds the date text from token runs. The day of week either leads the date with
     * separators[4] after it, or, for position 1, ends it in tail after separators[3] and
     * separators[4]. The year, month and day runs are ordered by dateOrder, empty runs are
     * skipped, and separators[1] and separators[2] are placed between the parts that remain.
     */
    private static StringBuilder buildDatePattern( int dateOrder, int yearType, int monthType, int dayType,
        int dayOfWeekType, String separators[], int dayOfWeekPosition, int dayOfWeekEnclosure ) {
        StringBuilder day = new StringBuilder();
        StringBuilder month = new StringBuilder();
        StringBuilder year = new StringBuilder();
        StringBuilder buffer = new StringBuilder();
        StringBuilder tail = new StringBuilder();
        // dayType 2, monthType 4 and yearType 2 omit that part; unknown values fall back to 'dd',
        // 'mm' or 'yy' with an info message.
        switch ( dayType ) {
            case 0:
                day.append( 'd' );
                break;
            case 1:
                day.append( 'd' ).append( 'd' );
                break;
            case 2:
                break;
            default:
                day.append( 'd' ).append( 'd' );
                ReportHelper.info( "day type not defined" );
                break;
        }
        switch ( monthType ) {
            case 0:
                month.append( 'm' );
                break;
            case 1:
                month.append( 'm' ).append( 'm' );
                break;
            case 2:
                month.append( 'm' ).append( 'm' ).append( 'm' );
                break;
            case 3:
                month.append( 'm' ).append( 'm' ).append( 'm' ).append( 'm' );
                break;
            case 4:
                break;
            default:
                month.append( 'm' ).append( 'm' );
                ReportHelper.info( "month type not defined" );
                break;
        }
        switch ( yearType ) {
            case 0:
                year.append( 'y' ).append( 'y' );
                break;
            case 1:
                year.append( 'y' ).append( 'y' ).append( 'y' ).append( 'y' );
                break;
            case 2:
                break;
            default:
                year.append( 'y' ).append( 'y' );
                ReportHelper.info( "year type not defined" );
                break;
        }
        String open;
        String close;
        // Enclosures around the day of week: 1 gives parentheses, 2 angle brackets and 3
        // backslash-escaped square brackets; any other value gives none.
        switch ( dayOfWeekEnclosure ) {
            case 1:
                open = "(";
                close = ")";
                break;
            case 2:
                open = "<";
                close = ">";
                break;
            case 3:
                open = "\\[";
                close = "\\]";
                break;
            default:
                close = "";
                open = "";
                break;
        }
        // tail always starts with separators[3], so that separator ends the date even when no day
        // of week follows.
        appendSeparator( tail, separators[3] );
        switch ( dayOfWeekType ) {
            case 0:
                if ( dayOfWeekPosition == 1 ) {
                    appendSeparator( tail, separators[4] );
                    tail.append( open ).append( "ddd" ).append( close );
                } else {
                    buffer.append( open ).append( "ddd" ).append( close );
                    appendSeparator( buffer, separators[4] );
                }
                break;
            case 1:
                if ( dayOfWeekPosition == 1 ) {
                    appendSeparator( tail, separators[4] );
                    tail.append( open ).append( "dddd" ).append( close );
                } else {
                    buffer.append( open ).append( "dddd" ).append( close );
                    appendSeparator( buffer, separators[4] );
                }
                break;
            default:
                break;
        }
        appendSeparator( buffer, separators[0] );
        StringBuilder parts[] = new StringBuilder[3];
        switch ( dateOrder ) {
            case 0:
                parts[0] = year;
                parts[1] = month;
                parts[2] = day;
                break;
            case 1:
                parts[2] = year;
                parts[1] = month;
                parts[0] = day;
                break;
            case 2:
                parts[2] = year;
                parts[0] = month;
                parts[1] = day;
                break;
            default:
                ReportHelper.info( "date order not defined" );
                parts[2] = year;
                parts[1] = month;
                parts[0] = day;
                break;
        }
        // The separator is chosen by the position after the previous non-empty part. For order 1
        // with 'dd', 'mm', 'yyyy' and '/' at indexes 1 and 2 the result is 'dd\/mm\/yyyy'; with
        // the month omitted it is 'dd\/yyyy', using separators[1].
        int separatorIndex = -1;
        for ( int pos = 0; pos < 3; pos++ ) {
            if ( parts[pos].length() > 0 ) {
                if ( separatorIndex != -1 ) {
                    appendSeparator( buffer, separators[separatorIndex] );
                }
                buffer.append( parts[pos] );
                separatorIndex = pos + 1;
            }
        }
        // keep a day part and a following day of week apart
        if ( buffer != null && tail != null && buffer.length() > 0 && tail.length() > 0
            && 'd' == buffer.charAt( buffer.length() - 1 ) && 'd' == tail.charAt( 0 ) ) {
            // Without the space, a day run such as 'dd' directly followed by 'dddd' would read as
            // one longer run of 'd' letters.
            buffer.append( ' ' );
        }
        buffer.append( tail );
        return buffer;
    }

    /**
     * Builds hour, minute and second tokens, putting separators[1] before the minutes and
     * separators[2] before the seconds only when an earlier part exists. Type 0 gives two letters,
     * type 1 one letter, and other values omit the part. With timeBase 0, ' AM/PM' is appended for
     * amPmOrder 1 and 'AM/PM ' prepended otherwise: hour 1, minute 0, second 0 with ':' and order
     * 1 give 'h:mm:ss AM/PM'.
     */
    private static StringBuilder buildTimePattern( int timeBase, int hourType, int minuteType, int secondType,
        String separators[], String amPmStrings[], int amPmOrder ) {
        StringBuilder term = new StringBuilder();
        boolean hasPart = false;
        switch ( hourType ) {
            case 0:
                term.append( "hh" );
                hasPart = true;
                break;
            case 1:
                term.append( "h" );
                hasPart = true;
                break;
            default:
                break;
        }
        switch ( minuteType ) {
            case 0:
                if ( hasPart ) {
                    term.append( separators[1] );
                } else {
                    hasPart = true;
                }
                term.append( "mm" );
                break;
            case 1:
                if ( hasPart ) {
                    term.append( separators[1] );
                } else {
                    hasPart = true;
                }
                term.append( "m" );
                break;
            default:
                break;
        }
        switch ( secondType ) {
            case 0:
                if ( hasPart ) {
                    term.append( separators[2] );
                }
                term.append( "ss" );
                break;
            case 1:
                if ( hasPart ) {
                    term.append( separators[2] );
                }
                term.append( "s" );
                break;
            default:
                break;
        }
        if ( timeBase == 0 ) {
            if ( amPmOrder == 1 ) {
                term.append( " AM/PM" );
            } else {
                term = new StringBuilder( "AM/PM " ).append( term );
            }
        }
        return term;
    }

    /**
     * SimpleDateFormat pattern letters in the order of the DateFormatSymbols pattern-char string,
     * so the TOKEN_ constants index both this array and the localized letters: 1 'y', 2 'M', 3
     * 'd', 4 'k', 5 'H', 6 'm', 7 's', 9 'E', 15 'h', 16 'K'.
     */
    static char PATTERN_CHARS[] = { 'G', 'y', 'M', 'd', 'k', 'H', 'm', 's', 'S', 'E', 'D', 'F', 'w', 'W', 'a', 'h',
        'K', 'z' };

    private static final int TOKEN_YEAR = 1;
    private static final int TOKEN_MONTH = 2;
    private static final int TOKEN_DAY = 3;
    private static final int TOKEN_HOUR_OF_DAY1 = 4;
    private static final int TOKEN_HOUR_OF_DAY0 = 5;
    private static final int TOKEN_MINUTE = 6;
    private static final int TOKEN_SECOND = 7;
    private static final int TOKEN_DAY_OF_WEEK = 9;
    private static final int TOKEN_HOUR1 = 15;
    private static final int TOKEN_HOUR0 = 16;

    /**
     * Length of the run of the given char starting at cardinal, and 0 when the char there differs
     * or cardinal is at the end. Callers pass the first occurrence found by indexOf, so 'MMMM'
     * there gives 4.
     */
    private static int countRun( String text, char charater, int cardinal ) {
        int count = 0;
        while ( cardinal < text.length() && text.charAt( cardinal ) == charater ) {
            cardinal++;
            count++;
        }
        return count;
    }

    /**
     * Translates a token index into its localized pattern letter and returns the letter's first
     * position in localPattern, or -1. A token beyond the localized letters throws ParseException.
     * Both static strings must have been loaded by loadLocalPattern or loadDefaultPattern first.
     */
    private static int getLocalPatternIndex( int token ) throws ParseException {
        if ( token < localPatternChars.length() ) {
            char ch = localPatternChars.charAt( token );
            int index = localPattern.indexOf( ch );
            if ( ch != PATTERN_CHARS[token] ) {
                ReportHelper.info( "pattern char mapping " + ch + " : " + PATTERN_CHARS[token] );
            }
            return index;
        } else {
            throw new ParseException( localPatternChars, token );
        }
    }

    /**
     * Cached result of isAmPmAbsent and whether it has been computed; resetLocalPattern resets
     * both.
     */
    private static boolean noAmPm = false;
    private static boolean noAmPmLoaded = false;
    private static final char QUOTE_CHAR = '\'';

    /**
     * Computes once per reset whether the locale pattern lacks the 'H' hour letter, then returns
     * the cached value. noAmPmLoaded is set before the work, so after a logged failure the value
     * false stays cached.
     */
    private static boolean isAmPmAbsent( ReportEngine2 engine ) {
        if ( noAmPmLoaded ) {
            return noAmPm;
        }
        noAmPmLoaded = true;
        loadLocalPattern( engine );
        try {
            int tokenIndex = getLocalPatternIndex( TOKEN_HOUR_OF_DAY0 );
            noAmPm = tokenIndex == -1;
        } catch ( Throwable e ) {
            ReportHelper.printStackTrace( e );
        }
        return noAmPm;
    }

    /**
     * The full date-time pattern with quoted literals removed, and its localized letters, shared
     * by all callers. null means not loaded yet, and the empty string means the locale gave no
     * pattern. Whichever of loadLocalPattern and loadDefaultPattern runs first decides the locale
     * used until resetLocalPattern.
     */
    private static String localPattern = null;
    private static String localPatternChars = null;

    /**
     * Loads the FULL date and FULL time pattern of the engine's locale in localized form; if
     * reading the locale throws, the error is logged and locale stays null.
     */
    private static void loadLocalPattern( ReportEngine2 engine ) {
        if ( localPattern != null )
            return;
        Locale locale = null;
        try {
            locale = engine.locale;
        } catch ( Throwable e ) {
            ReportHelper.error( "xls export: can not determine locale" );
        }
        SimpleDateFormat format = (SimpleDateFormat) DateFormat.getDateTimeInstance( DateFormat.FULL,
            DateFormat.FULL, locale );
        localPattern = format.toLocalizedPattern();
        localPatternChars = format.getDateFormatSymbols().getLocalPatternChars();
        if ( ReportHelper.isDebug() ) {
            ReportHelper.debug( "local pattern chars =" + localPatternChars );
        }
        // An empty pattern is stored as "", so the load is not repeated, and every later token
        // lookup returns -1.
        if ( localPattern == null || localPattern.trim().length() == 0 ) {
            if ( ReportHelper.isDebug() ) {
                ReportHelper.debug( "date pattern not found" );
            }
            localPattern = "";
            return;
        }
        if ( ReportHelper.isDebug() ) {
            ReportHelper.debug( "local pattern =" + localPattern );
        }
        // remove quoted text
        boolean found;
        // Each pass removes the first pair of quotes together with the text between them, and
        // repeats until no complete pair remains; an unmatched quote stays in place. For example
        // "d 'de' MMMM" becomes "d  MMMM".
        do {
            found = false;
            int quote = -1;
            for ( int pos = quote + 1; pos < localPattern.length(); pos++ ) {
                if ( localPattern.charAt( pos ) == QUOTE_CHAR ) {
                    quote = pos;
                    found = true;
                    break;
                }
            }
            if ( found ) {
                found = false;
                for ( int pos = quote + 1; pos < localPattern.length(); pos++ ) {
                    if ( localPattern.charAt( pos ) == QUOTE_CHAR ) {
                        found = true;
                        StringBuilder buffer = new StringBuilder();
                        buffer.append( localPattern.substring( 0, quote ) );
                        if ( pos < localPattern.length() - 1 ) {
                            buffer.append( localPattern.substring( pos + 1 ) );
                        }
                        localPattern = buffer.toString();
                        break;
                    }
                }
            }
        } while ( found );
    }

    /**
     * Same loading and quote removal as loadLocalPattern, but with the JVM's default locale; it
     * also returns at once when a pattern is already loaded, whatever locale that pattern came
     * from.
     */
    private static void loadDefaultPattern() {
        if ( localPattern != null )
            return;
        SimpleDateFormat formater = (SimpleDateFormat) DateFormat.getDateTimeInstance( DateFormat.FULL,
            DateFormat.FULL );
        localPattern = formater.toLocalizedPattern();
        localPatternChars = formater.getDateFormatSymbols().getLocalPatternChars();
        if ( ReportHelper.isDebug() ) {
            ReportHelper.debug( "local pattern chars =" + localPatternChars );
        }
        if ( localPattern == null || localPattern.trim().length() == 0 ) {
            if ( ReportHelper.isDebug() ) {
                ReportHelper.debug( "date pattern not found" );
            }
            localPattern = "";
            return;
        }
        if ( ReportHelper.isDebug() ) {
            ReportHelper.debug( "local pattern =" + localPattern );
        }
        // remove quoted text
        boolean found;
        do {
            found = false;
            int quote = -1;
            for ( int pos = quote + 1; pos < localPattern.length(); pos++ ) {
                if ( localPattern.charAt( pos ) == QUOTE_CHAR ) {
                    quote = pos;
                    found = true;
                    break;
                }
            }
            if ( found ) {
                found = false;
                for ( int pos = quote + 1; pos < localPattern.length(); pos++ ) {
                    if ( localPattern.charAt( pos ) == QUOTE_CHAR ) {
                        found = true;
                        StringBuilder buffer = new StringBuilder();
                        buffer.append( localPattern.substring( 0, quote ) );
                        if ( pos < localPattern.length() - 1 ) {
                            buffer.append( localPattern.substring( pos + 1 ) );
                        }
                        localPattern = buffer.toString();
                        break;
                    }
                }
            }
        } while ( found );
    }

    /**
     * Derives a date/time format from the loaded pattern and registers it through
     * createDateTimeFormat, returning its id. It returns -1 when year, month or day is missing or
     * a date lookup throws. type is the date-time order; for 3 the date analysis is skipped. Run
     * lengths are mapped to the style codes of buildDatePattern and buildTimePattern.
     */
    private static int parseLocalPattern( ExcelSectionRenderer renderer, int type ) {
        loadDefaultPattern();
        // The initial date settings omit every date part (year 2, month 4, day 2, day of week 2),
        // which is what a time-only type 3 keeps.
        int firstType = 1;
        int secondType = 2;
        int thirdType = 4;
        int fourthType = 2;
        int fifthType = 2;
        int order = 0;
        int weekDayLength = 0;

        String firstSeparator = null;
        String secondSeparator = null;
        String weekDayOffset = null;
        if ( type != 3 ) {
            int yearIndex;
            int yearLength;
            int monthIndex;
            int monthLength;
            int dayIndex;
            int dayLength;
            int weekDayIndex;
            try {
                yearIndex = getLocalPatternIndex( TOKEN_YEAR );
                if ( yearIndex == -1 ) {
                    return -1;
                }
                char letter = localPatternChars.charAt( TOKEN_YEAR );
                yearLength = countRun( localPattern, letter, yearIndex );
                // A run of 4 letters gives yearType 1 ('yyyy') and a run of 2 gives 0 ('yy');
                // other lengths fall back to 1.
                if ( yearLength == 4 ) {
                    secondType = 1;
                } else if ( yearLength == 2 ) {
                    secondType = 0;
                } else {
                    ReportHelper.info( "year char found " + yearLength );
                    secondType = 1;
                }
                monthIndex = getLocalPatternIndex( TOKEN_MONTH );
                if ( monthIndex == -1 ) {
                    return -1;
                }
                letter = localPatternChars.charAt( TOKEN_MONTH );
                monthLength = countRun( localPattern, letter, monthIndex );
                // Month run lengths 1 to 4 map to monthType 0 to 3 ('m' to 'mmmm'); longer runs
                // are treated like 4.
                switch ( monthLength ) {
                    case 1:
                        thirdType = 0;
                        break;
                    case 2:
                        thirdType = 1;
                        break;
                    case 3:
                        thirdType = 2;
                        break;
                    case 4:
                        thirdType = 3;
                        break;
                    default:
                        ReportHelper.info( "month count " + monthLength );
                        thirdType = 3;
                        break;
                }
                dayIndex = getLocalPatternIndex( TOKEN_DAY );
                if ( dayIndex == -1 ) {
                    ReportHelper.info( "day not found in   " + localPatternChars );
                    return -1;
                }
                letter = localPatternChars.charAt( TOKEN_DAY );
                dayLength = countRun( localPattern, letter, dayIndex );
                // A day run of 1 gives 'd' (0) and a run of 2 gives 'dd' (1); other lengths fall
                // back to 'd'.
                switch ( dayLength ) {
                    case 1:
                        fourthType = 0;
                        break;
                    case 2:
                        fourthType = 1;
                        break;
                    default:
                        ReportHelper.info( "day count " + dayLength );
                        fourthType = 0;
                        break;
                }
                weekDayIndex = getLocalPatternIndex( TOKEN_DAY_OF_WEEK );
                if ( weekDayIndex != -1 ) {
                    letter = localPatternChars.charAt( TOKEN_DAY_OF_WEEK );
                    weekDayLength = countRun( localPattern, letter, weekDayIndex );
                    // A weekday run of 3 gives 'ddd' (0) and a run of 4 gives 'dddd' (1); other
                    // lengths, and a pattern without a weekday, use 'dddd'.
                    switch ( weekDayLength ) {
                        case 3:
                            fifthType = 0;
                            break;
                        case 4:
                            fifthType = 1;
                            break;
                        default:
                            ReportHelper.info( "day in week count " + weekDayLength );
                            fifthType = 1;
                            break;
                    }
                } else {
                    ReportHelper.info( "day in week not found in   " + localPattern );
                    fifthType = 1;
                }
            } catch ( ParseException ex ) {
                ReportHelper.printStackTrace( ex );
                return -1;
            }
            int patternStart;
            int patternEnd;
            // The relative positions of the three runs decide the order. Year-month-day gives
            // dateOrder 0; month-day-year gives 2 and sets useUsOrder; anything else is treated as
            // day-month-year. The separators are the literal text between the runs, so 'd.M.yyyy'
            // gives '.' twice, and adjacent runs leave a separator null with only a log message.
            if ( yearIndex < monthIndex && monthIndex < dayIndex ) {
                firstType = 0;
                if ( yearIndex + yearLength >= monthIndex ) {
                    ReportHelper.info( "separator 1 not found in " + localPattern );
                } else {
                    firstSeparator = localPattern.substring( yearIndex + yearLength, monthIndex );
                }
                if ( monthIndex + monthLength >= dayIndex ) {
                    ReportHelper.info( "separator 2 not found in " + localPattern );
                } else {
                    secondSeparator = localPattern.substring( monthIndex + monthLength, dayIndex );
                }
                patternStart = yearIndex;
                patternEnd = dayIndex + dayLength;
            } else if ( monthIndex < dayIndex && dayIndex < yearIndex ) {
                firstType = 2;
                if ( monthIndex + monthLength >= dayIndex ) {
                    ReportHelper.info( "separator 1 not found in " + localPattern );
                } else {
                    firstSeparator = localPattern.substring( monthIndex + monthLength, dayIndex );
                }
                if ( dayIndex + dayLength >= yearIndex ) {
                    ReportHelper.info( "separator 2 not found in " + localPattern );
                } else {
                    secondSeparator = localPattern.substring( dayIndex + dayLength, yearIndex );
                }
                useUsOrder = true;
                patternStart = monthIndex;
                patternEnd = yearIndex + yearLength;
            } else {
                firstType = 1;
                if ( dayIndex >= monthIndex || monthIndex >= yearIndex ) {
                    ReportHelper.info( "Unknown format dmy: " + dayIndex + ',' + monthIndex + ',' + yearIndex );
                }
                if ( dayIndex + dayLength >= monthIndex ) {
                    ReportHelper.info( "separator 1 not found in " + localPattern );
                } else {
                    firstSeparator = localPattern.substring( dayIndex + dayLength, monthIndex );
                }
                if ( monthIndex + monthLength >= yearIndex ) {
                    ReportHelper.info( "separator 2 not found in " + localPattern );
                } else {
                    secondSeparator = localPattern.substring( monthIndex + monthLength, yearIndex );
                }
                useUsOrder = false;
                patternStart = dayIndex;
                patternEnd = yearIndex + yearLength;
            }
            // A weekday starting past the date's end goes after it (position 1), separated by the
            // text in between. A weekday before the date gives position 0, with the text between
            // the weekday's end and the date's start as separator. A weekday inside the date is
            // only logged, and without a weekday a single space is the separator.
            if ( weekDayIndex != -1 ) {
                if ( weekDayIndex > patternEnd ) {
                    order = 1;
                    weekDayOffset = localPattern.substring( patternEnd, weekDayIndex );
                } else if ( weekDayIndex < patternStart ) {
                    order = 0;
                    weekDayOffset = localPattern.substring( weekDayIndex + weekDayLength, patternStart );
                } else {
                    order = 0;
                    ReportHelper.info( "day of week position not found in " + localPattern );
                }
            } else {
                weekDayOffset = " ";
                order = 0;
            }
        }
        char hourLetter = ' ';
        int hourIndex = -1;
        int minuteIndex = -1;
        int secondIndex = -1;
        int hourTypeCount = 0;
        int hourToken = -1;
        // tokens missing from the local pattern chars are skipped
        try {
            // Each hour letter found raises hourTypeCount, and the last one found sets hourLetter
            // and hourToken; hourIndex keeps the value of the last lookup that did not throw,
            // which may be -1.
            hourIndex = getLocalPatternIndex( TOKEN_HOUR_OF_DAY1 );
            if ( hourIndex != -1 ) {
                hourLetter = localPatternChars.charAt( TOKEN_HOUR_OF_DAY1 );
                hourTypeCount++;
                hourToken = TOKEN_HOUR_OF_DAY1;
            }
        } catch ( Throwable ex ) {
        }
        try {
            hourIndex = getLocalPatternIndex( TOKEN_HOUR_OF_DAY0 );
            if ( hourIndex != -1 ) {
                hourLetter = localPatternChars.charAt( TOKEN_HOUR_OF_DAY0 );
                if ( hourIndex != -1 ) {
                    hourTypeCount++;
                }
                hourToken = TOKEN_HOUR_OF_DAY0;
            }
        } catch ( ParseException ex ) {
        }
        try {
            hourIndex = getLocalPatternIndex( TOKEN_HOUR1 );
            if ( hourIndex != -1 ) {
                hourLetter = localPatternChars.charAt( TOKEN_HOUR1 );
                if ( hourIndex != -1 ) {
                    hourTypeCount++;
                }
                hourToken = TOKEN_HOUR1;
            }
        } catch ( ParseException ex ) {
        }
        try {
            hourIndex = getLocalPatternIndex( TOKEN_HOUR0 );
            if ( hourIndex != -1 ) {
                hourLetter = localPatternChars.charAt( TOKEN_HOUR0 );
                if ( hourIndex != -1 ) {
                    hourTypeCount++;
                }
                hourToken = TOKEN_HOUR0;
            }
        } catch ( ParseException ex ) {
        }
        int timeBase;
        // Exactly one hour letter decides the time base: 'k' or 'H' (24-hour) give 1, and 'h' or
        // 'K' (12-hour) give 0. No hour letter or several give -1, which createDateTimeFormat
        // replaces with a default.
        if ( hourTypeCount != 1 ) {
            ReportHelper.info( "hour types count " + hourTypeCount + " in " + localPattern );
            timeBase = -1;
        } else {
            switch ( hourToken ) {
                case TOKEN_HOUR_OF_DAY1:
                case TOKEN_HOUR_OF_DAY0:
                    timeBase = 1;
                    break;
                case TOKEN_HOUR1:
                case TOKEN_HOUR0:
                    timeBase = 0;
                    break;
                default:
                    ReportHelper.info( "unknown time base " + localPattern );
                    timeBase = 1;
                    break;
            }
        }
        int hourStyle;
        if ( hourIndex != -1 ) {
            // A run length of 1 gives style 1 (one letter) and 2 gives 0 (two letters), matching
            // buildTimePattern's codes, and other lengths become 0. Minutes and seconds below use
            // the same mapping, and a missing letter gives -1.
            switch ( countRun( localPattern, hourLetter, hourIndex ) ) {
                case 1:
                    hourStyle = 1;
                    break;
                case 2:
                    hourStyle = 0;
                    break;
                default:
                    hourStyle = 0;
                    ReportHelper.info( "unknown hour type in " + localPattern );
                    break;
            }
        } else {
            hourStyle = -1;
        }
        try {
            minuteIndex = getLocalPatternIndex( TOKEN_MINUTE );
        } catch ( ParseException ex ) {
        }
        int minuteStyle;
        if ( minuteIndex != -1 ) {
            char letter = localPatternChars.charAt( TOKEN_MINUTE );
            switch ( countRun( localPattern, letter, minuteIndex ) ) {
                case 1:
                    minuteStyle = 1;
                    break;
                case 2:
                    minuteStyle = 0;
                    break;
                default:
                    minuteStyle = 0;
                    ReportHelper.info( "unknown minute type in " + localPattern );
                    break;
            }
        } else {
            minuteStyle = -1;
        }
        try {
            secondIndex = getLocalPatternIndex( TOKEN_SECOND );
        } catch ( ParseException ex ) {
        }
        int secondStyle;
        if ( secondIndex != -1 ) {
            char letter = localPatternChars.charAt( TOKEN_SECOND );
            switch ( countRun( localPattern, letter, secondIndex ) ) {
                case 1:
                    secondStyle = 1;
                    break;
                case 2:
                    secondStyle = 0;
                    break;
                default:
                    secondStyle = 0;
                    ReportHelper.info( "unknown second type in " + localPattern );
                    break;
            }
        } else {
            secondStyle = -1;
        }
        return createDateTimeFormat( renderer, firstType, secondType, thirdType, fourthType, fifthType, firstSeparator,
            secondSeparator, weekDayOffset, order, type, timeBase, hourStyle, minuteStyle, secondStyle );
    }

    /**
     * Replaces each -1 setting with a default, using useUsOrder where the locale order matters,
     * then registers the record through createFormatFromStyle without a numeral-language prefix.
     * The separators before the date and at the start of the tail are empty, the date-time
     * separator is two spaces and the time separators are ':'. The day of week has no enclosure,
     * and order is used as its position.
     */
    private static int createDateTimeFormat( ExcelSectionRenderer renderer, int firstType, int secondType, int thirdType,
        int fourthType, int fifthType, String firstSeparator, String secondSeparator, String weekDayOffset, int order,
        int type, int timeBase, int hourType, int minuteType, int secondsType ) {
        String fieldStrings[] = new String[5];
        String listStrings[] = new String[3];
        if ( firstType == -1 ) {
            firstType = useUsOrder ? 2 : 1;
        }
        if ( secondType == -1 ) {
            secondType = 1;
        }
        if ( thirdType == -1 ) {
            thirdType = 3;
        }
        if ( fourthType == -1 ) {
            fourthType = useUsOrder ? 0 : 1;
        }
        if ( fifthType == -1 ) {
            fifthType = 1;
        }
        if ( order == -1 ) {
            order = 0;
        }
        int enclosure = 0;
        if ( timeBase == -1 ) {
            timeBase = useUsOrder ? 0 : 1;
        }
        if ( hourType == -1 ) {
            hourType = useUsOrder ? 1 : 0;
        }
        if ( minuteType == -1 ) {
            minuteType = 0;
        }
        if ( secondsType == -1 ) {
            secondsType = 0;
        }
        // The AM/PM strings passed to the record: 'AM/PM' for the 12-hour base and empty
        // otherwise; the second entry stays null.
        String suffix[] = new String[2];
        if ( timeBase == 0 ) {
            suffix[0] = "AM/PM";
        } else {
            suffix[0] = "";
        }
        int amPmOrder = 1;
        fieldStrings[0] = "";
        fieldStrings[1] = firstSeparator;
        fieldStrings[2] = secondSeparator;
        fieldStrings[3] = "";
        fieldStrings[4] = weekDayOffset;
        listStrings[0] = "  ";
        listStrings[1] = ":";
        listStrings[2] = ":";
        return createFormatFromStyle( renderer.getLayoutCache(), firstType, secondType, thirdType, fourthType,
            fifthType, fieldStrings, order, enclosure, type, timeBase, hourType, minuteType, secondsType, listStrings,
            suffix, amPmOrder, -1 );
    }

    /**
     * Forgets the cached AM/PM result and the loaded pattern, so the next lookup loads them again,
     * possibly for another locale; localPatternChars is replaced on that load.
     */
    static void resetLocalPattern() {
        noAmPm = false;
        noAmPmLoaded = false;
        localPattern = null;
    }

    /**
     * Appends a unit name together with its separator text: the escaped text comes first when
     * lanuage is true, and the name first otherwise. negativeStyle wraps the name in double
     * quotes, and zeroStyle is passed to appendEscaped for the null-text case. With lanuage false,
     * text " ", name "EUR" and quoting on, the result is "EUR" followed by an escaped space.
     */
    static void appendLiteral( boolean lanuage, String text, StringBuilder builder, String negTrail, boolean zeroStyle,
        boolean negativeStyle ) {
        if ( lanuage ) {
            appendEscaped( builder, text, zeroStyle );
        }
        if ( negativeStyle ) {
            builder.append( "\"" );
        }
        builder.append( negTrail );
        if ( negativeStyle ) {
            builder.append( "\"" );
        }
        if ( !lanuage ) {
            appendEscaped( builder, text, zeroStyle );
        }
    }

    /**
     * Puts a backslash before every character of text so each is taken literally; for null text a
     * single space is written only when the flag is set, and nothing otherwise.
     */
    private static void appendEscaped( StringBuilder builer, String text, boolean zeroStyle ) {
        if ( text != null ) {
            for ( int pos = 0; pos < text.length(); pos++ ) {
                builer.append( '\\' );
                builer.append( text.charAt( pos ) );
            }
        } else if ( zeroStyle ) {
            builer.append( ' ' );
        }
    }

    /**
     * Returns the numeral-language value: the style's own, else the renderer's, else 1 for an
     * Arabic ('ar') locale, and -1 when none applies. Callers use it as the prefix selector and as
     * a matching key.
     */
    static int resolveDecimalPlaces( FormatProperties style, ReportEngine2 renderer ) {
        int flags = style.getNumeralLanguage();
        if ( flags == -1 ) {
            flags = renderer.getNumeralLanguage();
        }
        if ( flags == -1 && "ar".equals( renderer.locale.getLanguage() ) ) {
            flags = FLAG_ONE;
        }
        return flags;
    }

    /**
     * Returns the same DECIMAL_POINT constant that buildFormatString writes before the decimal
     * digits.
     */
    static String decimalSeparator() {
        return DECIMAL_POINT;
    }

    /**
     * Replaces any separator containing ')' or ';' with the fixed fallback for its position, taken
     * from DATE_SEPARATORS or TIME_SEPARATORS, so the array may hold at most 5 or 3 entries. A ';'
     * would otherwise split the format into sections.
     */
    private static void normalizeSeparators( String truncate[], boolean isDate ) {
        for ( int pos = 0; pos < truncate.length; pos++ ) {
            String field = truncate[pos];
            if ( field != null ) {
                for ( int index = 0; index < field.length(); index++ ) {
                    char ch = field.charAt( index );
                    switch ( ch ) {
                        case ')':
                        case ';':
                            if ( isDate ) {
                                truncate[pos] = DATE_SEPARATORS[pos];
                            } else {
                                truncate[pos] = TIME_SEPARATORS[pos];
                            }
                            if ( ReportHelper.isDebug() ) {
                                ReportHelper.debug( "Date-time separators with character " + ch
                                    + " can not be used; instead the character " + truncate[pos] + " is applied" );
                            }
                            break;
                    }
                }
            }
        }
    }

    /**
     * Escapes a separator only when it is exactly '/', which becomes '\/'; longer texts and other
     * characters are appended unchanged.
     */
    private static void appendSeparator( StringBuilder builder, String field ) {
        if ( "/".equals( field ) ) {
            builder.append( '\\' );
        }
        builder.append( field );
    }
}
