package com.inet.report.csv;

import java.util.Locale;

/**
 * Parse the content of the cell of a row of a file and analyze the data types it contains.
 */
public class FieldProfile {

    /**
     * One instance is fed every value of a column. The type flags start true and are only ever
     * cleared. Lengths, maxSeparatorCount and patternState accumulate, while separatorCount and
     * separatorState are reset per value.
     */
    private boolean isBoolean = true;

    private boolean isNumber = true;

    private boolean isTime = true;

    private boolean isDate = true;

    private boolean isIp = true;

    private int separatorCount;

    private int length;

    /**
     * Number pattern of the current value; patternState holds the merged pattern of all values so
     * far.
     */
    private int separatorState;

    private int minLength;

    private int maxLength;

    private int maxSeparatorCount;

    private int patternState;

    private final Locale locale;

    private DateParser dateParser;

    static final int STATE_START = 0;

    static final int STATE_INTEGER_DIGIT = 1;

    static final int STATE_DECIMAL_POINT = 2;

    static final int STATE_FRACTION_DIGIT = 3;

    static final int STATE_SEPARATOR = 4;

    static final int STATE_GROUP_DIGIT = 5;

    static final int STATE_GROUP_END = 6;

    /**
     * Create a new instance.
     *
     * @param locale the locale for the date parsing
     */
    public FieldProfile(Locale locale) {
        this.locale = locale;
    }

    /**
     * Scan the given string.
     *
     * @param value to analyze
     */
    public void analyze(String value) {
        // null leaves the profile unchanged. An empty string clears no flag, so empty cells never
        // rule out a type.
        if (value == null) {
            return;
        }
        reset();
        length = value.length();
        for (int i = 0; i < length; i++) {
            char c = value.charAt(i);
            scanChar(c, i);
        }
        updateState();

        if (isDate && length > 0) {
            if (dateParser == null) {
                // Built once and reused for all later values of the column.
                dateParser = new DateParser(Locale.ENGLISH, Locale.getDefault(), locale);
                dateParser.addPattern("yyyy-MM-dd", Locale.ENGLISH);
                dateParser.addPattern("yyyy-MM-dd HH:mm:ss.S", Locale.ENGLISH);
                dateParser.addPattern("dd/MMM/yyyy:HH:mm:ss Z", Locale.ENGLISH);
                dateParser.addPattern("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
            }
            dateParser.analyze(value);
            isDate = dateParser.getMatchCount() > 0;
        }
    }

    private void reset() {
        separatorCount = 0;
        separatorState = STATE_START;
    }

    /**
     * Decides per character which types remain possible and, for ',' and '.', moves
     * separatorState. "1,234.5" goes START, FRACTION_DIGIT, GROUP_END. "1.234,5" goes START,
     * INTEGER_DIGIT, GROUP_DIGIT. A further change, as in "1,2.3,4", clears isNumber.
     */
    private void scanChar(char c, int i) {
        switch (c) {
        case ',':
            if (isNumber) {
                switch (separatorState) {
                case STATE_START:
                    separatorState = STATE_FRACTION_DIGIT;
                    break;
                case STATE_FRACTION_DIGIT:
                    separatorState = STATE_SEPARATOR;
                    break;
                case STATE_INTEGER_DIGIT:
                case STATE_DECIMAL_POINT:
                    separatorState = STATE_GROUP_DIGIT;
                    break;
                case STATE_GROUP_DIGIT:
                case STATE_GROUP_END:
                    isNumber = false;
                    break;
                }
            }
            isIp = false;
            isBoolean = false;
            isTime = false;
            separatorCount++;
            break;
        case '.':
            if (isNumber) {
                switch (separatorState) {
                case STATE_START:
                    separatorState = STATE_INTEGER_DIGIT;
                    break;
                case STATE_INTEGER_DIGIT:
                    separatorState = STATE_DECIMAL_POINT;
                    break;
                case STATE_FRACTION_DIGIT:
                case STATE_SEPARATOR:
                    separatorState = STATE_GROUP_END;
                    break;
                case STATE_GROUP_DIGIT:
                case STATE_GROUP_END:
                    isNumber = false;
                    break;
                }
            }
            isBoolean = false;
            isTime = false;
            separatorCount++;
            break;
        case '/':
        // Space and slash keep only the date candidate.
        case ' ':
            isIp = false;
            isNumber = false;
            isTime = false;
            isBoolean = false;
            separatorCount++;
            break;
        case '0':
        case '1':
        case '2':
        case '3':
        case '4':
        case '5':
        case '6':
        case '7':
        case '8':
        case '9':
            isBoolean = false;
            break;
        // A minus sign keeps a number only at position 0. Elsewhere it counts as a date separator.
        case '-':
            isIp = false;
            isBoolean = false;
            isTime = false;
            separatorCount++;
            if (i > 0) {
                isNumber = false;
            }
            break;
        // ':' keeps only the time and date candidates.
        case ':':
            isIp = false;
            isNumber = false;
            isBoolean = false;
            separatorCount++;
            break;
        default:
            // Any other character, such as a letter, keeps only the boolean and date candidates.
            isIp = false;
            isNumber = false;
            isTime = false;
            break;
        }
    }

    private void updateState() {
        if (length > 0) {
            // maxSeparatorCount still holds the maximum of the earlier values here. Date and time
            // are dropped for a value without separators, or when its separator count differs from
            // that maximum once a non-empty value was seen.
            if (separatorCount != maxSeparatorCount && maxLength > 0 || separatorCount == 0) {
                isTime = false;
                isDate = false;
            }
            // initial state 0 is not a value
            minLength = minLength > 0 ? Math.min(minLength, length) : length;
        }

        // Only lengths 0, 4 and 5 stay boolean candidates, so "true" and "false" pass. The letters
        // themselves are not checked here.
        if (isBoolean) {
            switch (length) {
            case 0:
            case 4:
            case 5:
                break;
            default:
                isBoolean = false;
                break;
            }
        }

        // Among separators only '.' keeps the IP candidate, so exactly three dots are needed, as
        // in 10.0.0.1.
        if (isIp && length > 0 && separatorCount != 3) {
            isIp = false;
        }

        maxLength = Math.max(maxLength, length);
        maxSeparatorCount = Math.max(maxSeparatorCount, separatorCount);

        // combine the separator pattern of this value with the pattern of the previous values
        if (isNumber && patternState != separatorState) {
            switch (patternState) {
            case STATE_START:
                patternState = separatorState;
                break;
            case STATE_INTEGER_DIGIT:
                switch (separatorState) {
                case STATE_DECIMAL_POINT:
                    patternState = STATE_DECIMAL_POINT;
                    break;
                case STATE_GROUP_DIGIT:
                    patternState = STATE_GROUP_DIGIT;
                    break;
                case STATE_FRACTION_DIGIT:
                case STATE_SEPARATOR:
                case STATE_GROUP_END:
                    patternState = STATE_GROUP_END;
                    break;
                }
                break;
            case STATE_DECIMAL_POINT:
                switch (separatorState) {
                case STATE_FRACTION_DIGIT:
                case STATE_GROUP_DIGIT:
                    patternState = STATE_GROUP_DIGIT;
                    break;
                case STATE_SEPARATOR:
                case STATE_GROUP_END:
                    isNumber = false;
                    break;
                }
                break;
            case STATE_FRACTION_DIGIT:
                switch (separatorState) {
                case STATE_INTEGER_DIGIT:
                case STATE_GROUP_END:
                    patternState = STATE_GROUP_END;
                    break;
                case STATE_DECIMAL_POINT:
                case STATE_GROUP_DIGIT:
                    patternState = STATE_GROUP_DIGIT;
                    break;
                case STATE_SEPARATOR:
                    patternState = STATE_SEPARATOR;
                    break;
                }
                break;
            case STATE_SEPARATOR:
                switch (separatorState) {
                case STATE_INTEGER_DIGIT:
                case STATE_GROUP_END:
                    patternState = STATE_GROUP_END;
                    break;
                case STATE_DECIMAL_POINT:
                case STATE_GROUP_DIGIT:
                    isNumber = false;
                    break;
                }
                break;
            case STATE_GROUP_DIGIT:
                switch (separatorState) {
                case STATE_SEPARATOR:
                case STATE_GROUP_END:
                    isNumber = false;
                    break;
                }
                break;
            case STATE_GROUP_END:
                switch (separatorState) {
                case STATE_DECIMAL_POINT:
                case STATE_GROUP_DIGIT:
                    isNumber = false;
                    break;
                }
                break;
            }
        }
    }

    /**
     * Test if text was found.
     *
     * @return true if only text was found.
     */
    boolean isText() {
        return !(isBoolean | isNumber | isTime | isDate | isIp);
    }

    /**
     * Test if a ip4 address was found.
     *
     * @return true if an ip4 address was found.
     */
    public boolean isIp() {
        return isIp;
    }

    /**
     * Test if a number was found
     *
     * @return true if a number was found.
     */
    public boolean isNumber() {
        return isNumber;
    }

    /**
     * Test if a boolean strings was found.
     *
     * @return true if a boolean strings was found.
     */
    public boolean isBoolean() {
        return isBoolean;
    }

    /**
     * Test if a time data was found
     *
     * @return true if a time data was found.
     */
    public boolean isTime() {
        return isTime;
    }

    /**
     * Test for a date value.
     *
     * @return true if a date value was found.
     */
    public boolean isDate() {
        return isDate;
    }

    /**
     * Get the current locale.
     *
     * @return the current locale.
     */
    public Locale getLocale() {
        return locale;
    }

    /**
     * Get the date parser (set if a date string was checked).
     *
     * @return the date parser or <code>null</code>.
     */
    public DateParser getDateParser() {
        return dateParser;
    }

    int getPatternState() {
        return patternState;
    }

    /**
     * Get the minimum size of all strings.
     *
     * @return the size of the smallest string
     */
    int getMinLength() {
        return minLength;
    }

    /**
     * Get the maximum size of all strings.
     *
     * @return the size of the longest string
     */
    public int getMaxLength() {
        return maxLength;
    }

    int getMaxSeparatorCount() {
        return maxSeparatorCount;
    }
}
