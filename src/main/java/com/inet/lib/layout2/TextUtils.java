package com.inet.lib.layout2;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;

import javax.annotation.Nonnull;

public class TextUtils {

    /**
     * UTF-8 encoding.
     */
    public static final Charset UTF8 = Charset.forName("UTF8");

    private TextUtils() {

    }

    /**
     * Generates the printed stack trace of a throwable as a string.
     *
     * @param throwable Throwable, which stack trace was thrown
     * @return String with the printed stack trace.
     */
    public static final String stackTraceToString(Throwable throwable) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(os);
        throwable.printStackTrace(ps);
        return new String(os.toByteArray());
    }

    /**
     * Creates a message giving information about the occurred issue.
     *
     * @param t The causing exception
     * @return The description of exception
     */
    @Nonnull
    public static final String describeException(@Nonnull Throwable t) {
        String txt = t.getMessage();
        try {
            if (t instanceof RuntimeException || t instanceof Error) {
                // Missing or short messages get the top stack frame appended. A null message is
                // concatenated as the text "null".
                if (txt == null || txt.length() < 20) {
                    StackTraceElement[] stackTraceElements = t.getStackTrace();
                    if (stackTraceElements.length > 0) {
                        StackTraceElement element = stackTraceElements[0];
                        if (element != null) {
                            txt = txt + " - " + element.getClassName()
                                    + "." + element.getMethodName()
                                    + ":" + element.getLineNumber();
                        }
                    }
                }
            }
            // These types return only the message, without a type-name prefix.
            if (t instanceof RuntimeException || t.getClass().getName().equals("com.inet.report.ReportException")) {
                return txt;
            }

            // The simple class name is split where a lower-case letter meets an upper-case one,
            // and "Exception" is dropped. For example, "IOException" gives "IO: msg" and
            // "FileNotFoundException" gives "File Not Found: msg".
            String[] parts = t.getClass().getSimpleName().split("(?<=[a-z])(?=[A-Z])");
            StringBuilder builder = new StringBuilder();
            for (String s : parts) {
                if ("Exception".equals(s) || "Error".equals(s)) {
                    continue;
                }
                if (s.endsWith("Exception")) {
                    s = s.substring(0, s.length() - "Exception".length());
                }
                builder.append(s).append(' ');
            }
            return builder.toString().trim() + ": " + txt;
        } catch (Throwable th) {
            th.printStackTrace();
            if (txt == null) {
                txt = t.toString();
            }
            return txt;
        }
    }

    /**
     * Escapes all special chars as HTML entities. <BR>
     * e.g. character < will be write as &lt;
     *
     * @param src the raw value
     * @return String entity escaped string.
     */
    public static String escapeHtml(String src) {
        StringBuffer dst = new StringBuffer();

        for (int i = 0; i < src.length(); i++) {
            char ch = src.charAt(i);
            switch (ch) {
                case '"':
                    dst.append("&quot;");
                    break;
                case '&':
                    dst.append("&amp;");
                    break;
                case '<':
                    dst.append("&lt;");
                    break;
                case '>':
                    dst.append("&gt;");
                    break;
                // Spaces become non-breaking so that runs of spaces are kept in HTML.
                case ' ':
                    dst.append("&nbsp;");
                    break;
                default:
                    // Each char above 127 becomes a decimal reference, for example 233 becomes
                    // "&#233;".
                    if (ch > 127) {
                        dst.append("&#" + (int) ch + ";");
                    } else {
                        dst.append(ch);
                    }
            }
        }

        return dst.toString();
    }

    /**
     * Escapes HTML entities and replaces newlines with &lt;BR&gt; tags.
     *
     * <BR>
     * e.g. character < will be write as &lt; <BR>
     * \n will be write as &lt;BR&gt;
     *
     * @param src the raw value
     * @return String entity escaped string.
     */
    public static String escapeHtmlWithBreaks(String src) {
        int limit = src.length();
        // The builder is created only once the first char that needs escaping is found.
        StringBuilder dst = null;
        int lastPos = 0;
        for (int i = 0; i < limit; i++) {
            char ch = src.charAt(i);
            switch (ch) {
                case '\n':
                case '<':
                case '>':
                    if (dst == null) {
                        dst = new StringBuilder(limit);
                    }
                    // Copy the unchanged run since the last escaped char.
                    dst.append(src, lastPos, i);
                    lastPos = i + 1;
                    switch (ch) {
                        case '\n':
                            dst.append("<BR>");
                            break;
                        case '<':
                            dst.append("&#60;");
                            break;
                        case '>':
                            dst.append("&#62;");
                            break;
                        default:// can not be
                    }
                    break;
            }
        }
        // Nothing needed escaping, so the same string is returned.
        if (dst == null) {
            return src;
        }
        dst.append(src, lastPos, limit);
        return dst.toString();
    }

    /**
     * Checks whether a text matches a pattern with the wildcards '*' (any sequence) and '?' (any single character).
     *
     * @param text the text to check
     * @param checkText the wildcard pattern
     * @return TRUE if the text matches the pattern, FALSE for no match or an empty pattern
     */
    static public Boolean matchWildcard(String text, String checkText) {
        if (0 == checkText.length() ) {
            return Boolean.FALSE;
        }
        char[] word = text.toCharArray();
        char[] check = checkText.toCharArray();
        int c = 0, w = 0;
        boolean stern = false;
        int checkPos = w;
        int checkIndex = c;
        // Each pass consumes one pattern char. After a '*', stern stays true until the literal
        // that follows it is matched along with the run of pattern chars after it.
        outer: while ((check.length > c) && (word.length > w)) {
            char chk = check[c++];
            switch (chk) {
                case '*':
                    stern = true;
                    break;
                case '?':
                    w++;
                    break;
                default:
                    if (stern) {
                        while ((w < word.length) && (word[w] != chk)) {
                            w++;
                        }
                        if (w >= word.length) {
                            return Boolean.FALSE;
                        }
                        w++;
                        // These are the backtrack points: checkPos is the index of the literal
                        // after '*', and checkIndex is the text position just past where it
                        // matched.
                        checkPos = c - 1;
                        checkIndex = w;
                        loop: while ((check.length > c) && (word.length > w)) {
                            chk = check[c++];
                            if (word[w] == chk) {
                                w++;
                            } else {
                                switch (chk) {
                                    case '*':
                                        // Step back so the outer loop reads this '*' again and
                                        // restarts the star search from here.
                                        c--;
                                        break loop;
                                    case '?':
                                        c--;// at position of '?'
                                        // The remaining tail is tried with '?' at its head. If
                                        // that fails, the match backtracks as for any mismatch.
                                        Boolean tf = matchWildcard(text.substring(w),
                                                checkText.substring(c));
                                        if (tf.booleanValue()) {
                                            return Boolean.TRUE;
                                        }
                                        // FALLTRHOUGH
                                    default:
                                        // On a mismatch, resume at that literal while still in
                                        // star mode, so the search continues for a later
                                        // occurrence starting at checkIndex.
                                        c = checkPos;
                                        w = checkIndex;
                                        continue outer;
                                }

                            }
                        }
                        // The pattern ran out with text left over, so retry a later occurrence of
                        // the literal.
                        if ((check.length == c) && (word.length > w)) {
                            c = checkPos;
                            w = checkIndex;
                        } else {
                            stern = false;
                        }
                    } else {
                        if (word[w] != chk) {
                            return Boolean.FALSE;
                        }
                        w++;
                    }
                    break;
            }
        }
        // Leftover pattern chars match only if all of them are '*'.
        while (check.length > c) {
            if (check[c++] != '*') {
                return Boolean.FALSE;
            }
        }
        // Unconsumed text is accepted only while a '*' is still open.
        return word.length <= w || stern ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * A roman numeral.
     */
    private enum RomanNumeral {
        I(1), IV(4), V(5), IX(9), X(10), XL(40), L(50), XC(90), C(100), CD(400), D(500), CM(900), M(1000);

        private final int value;

        RomanNumeral(int value) {
            this.value = value;
        }
    }
    
    /**
     * Convert an integer to a roman numeral.
     *
     * @param value number to convert
     * @return String with the roman numbers of <code>value</code>
     */
    public static String toRomanNumeral(long value) {
        // Zero and negative values give "0".
        if (value <= 0) {
            return String.valueOf(0);
        }
        final StringBuilder sb = new StringBuilder();
        final RomanNumeral[] numerals = RomanNumeral.values();
        // This is greedy from the largest value down, so the enum must stay in ascending order.
        // The subtractive pairs give 1994 as M, CM, XC, IV, which is "MCMXCIV".
        for (int i = numerals.length - 1; i >= 0; i--) {
            while (value >= numerals[i].value) {
                sb.append(numerals[i]);
                value -= numerals[i].value;
            }
        }
        return sb.toString();
    }

    /**
     * Return the Excel column letters for an index.
     * @param index of the column
     * @return String with cell number as Excel letter
     */
    public static String toColumnLetters(int index) {
        StringBuilder result = new StringBuilder();
        while (index > 0) {
            // Indexes are 1-based: 1 gives "a", and 0 or a negative value gives "". For example,
            // 28 becomes 27, giving 'b' with 1 left over, then 'a', so the result is "ab".
            index--; // adjust so it matches 0-indexed ASCII code
                     // positions
            int nextChar = index % 26;
            result.insert(0, (char) (nextChar + 97));
            index = (index - nextChar) / 26;
        }
        return result.toString();
    }
}
