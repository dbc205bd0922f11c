/*
 * Represents one lexical token: a numeric type code plus its place in the source text (row,
 * column, character index and length), with optional explicit content. Type codes for
 * single-character symbols equal the character's code, so '=' is 61. Keywords, field kinds,
 * variable scopes, operators, EOF and COMMENT use numbered bands from 260 to 2000. This keeps them
 * apart from every symbol code, which is below 128.
 */
package com.inet.report.formula.functions;

import com.inet.report.formula.SourceRange;

import java.io.Serializable;

public class Token implements Serializable {

    public final static int ERROR = 1;

    /**
     * Symbol types reuse the character value, so a character read from the source can serve
     * directly as its type.
     */
    public final static int SEMI = ';';

    public final static int EQUALS = '=';

    public final static int LESSER = '<';

    public final static int GREATER = '>';

    public final static int PLUS = '+';

    public final static int MINUS = '-';

    public final static int ASTERISK = '*';

    public final static int SLASH = '/';

    public final static int BACKSLASH = '\\';

    public final static int PERCENT = '%';

    public final static int CARET = '^';

    public final static int AMPERSAND = '&';

    public final static int DOLLAR = '$';

    public final static int COLON = ':';

    public final static int LEFT_PAREN = '(';

    public final static int RIGHT_PAREN = ')';

    public final static int LEFT_BRACKET = '[';

    public final static int RIGHT_BRACKET = ']';

    public final static int COMMA = ',';

    public final static int BOOLEAN = 260;

    public final static int NUMBER = 261;

    public final static int STRING = 263;

    public final static int CURRENCY = 264;

    public final static int REFERENCE = 300;

    public final static int IDENTIFIER = 301;

    public final static int FUNCTION = 350;

    public final static int FUNCTION_ARGS = 351;

    public final static int FUNCTION_END = 352;

    public final static int IF = 400;

    public final static int THEN = 401;

    public final static int ELSE = 402;

    public final static int ELSE_IF = 403;

    public final static int END = 404;

    public final static int SELECT = 410;

    public final static int CASE = 411;

    public final static int DEFAULT = 412;

    public final static int FOR = 420;

    public final static int TO = 421;

    public final static int DO = 422;

    public final static int DO_UNTIL = 423;

    public final static int NEXT = 424;

    public final static int WHILE = 430;

    public final static int WEND = 431;

    public final static int LOOP = 432;

    public final static int LOOP_WHILE = 433;

    public final static int SPECIAL_FIELD = 500;

    public final static int GROUP_FIELD = 501;

    public final static int FORMULA_FIELD = 502;

    public final static int SQL_FIELD = 503;

    public final static int PROMPT_FIELD = 504;

    public final static int SORT_FIELD = 505;

    public final static int DATABASE_FIELD = 506;

    public final static int PARAMETER_FIELD = 507;

    /**
     * Scope codes tested in ParserContext.declareVariable. SHARED, GLOBAL and LOCAL map to stored
     * scopes, while STATIC and PRIVATE fall into its local default.
     */
    public final static int SHARED_VARIABLE = 600;

    public final static int GLOBAL_VARIABLE = 601;

    public final static int LOCAL = 602;

    public final static int STATIC_VARIABLE = 603;

    public final static int PRIVATE_VARIABLE = 604;

    /**
     * Field-kind tokens that ParserContext.resolveType turns into variable result types, for
     * example REPORT_FIELD_TOKEN gives 7.
     */
    public final static int SUMMARY_FIELD_TOKEN = 610;

    public final static int DATABASE_FIELD_TOKEN = 611;

    public final static int REPORT_FIELD_TOKEN = 612;

    public final static int FORMULA_FIELD_TOKEN = 613;

    public final static int SPECIAL_FIELD_TOKEN = 614;

    public final static int SORT_FIELD_TOKEN = 615;

    public final static int PARAMETER_FIELD_TOKEN = 616;

    public final static int RANGE = 620;

    public final static int ARRAY = 621;

    public final static int OPERATOR = 700;

    public final static int UNARY = 701;

    public final static int NOT = 702;

    public final static int AND = 703;

    public final static int OR = 704;

    public final static int XOR = 705;

    public final static int EQUIVALENCE = 706;

    public final static int IMP = 707;

    public final static int ASSIGN = 708;

    public final static int INCREMENT = 709;

    public final static int DECREMENT = 710;

    public final static int INT_DIVIDE = 711;

    public final static int MOD = 712;

    public final static int POWER = 713;

    public final static int IN = 714;

    public final static int LET = 715;

    public final static int CALL = 720;

    public final static int CALL_END = 721;

    public final static int SCOPE = 730;

    public final static int EOF = 1000;

    public final static int COMMENT = 2000;

    private int row;

    private int column;

    private int length;

    private int index;

    private int type;

    private String source;

    /**
     * Explicit text that overrides the source slice; it is null for tokens built with the
     * six-argument constructor.
     */
    private String content;

    /**
     * Content stays null, so getContent slices the text from source, which must then not be null.
     */
    public Token( int type, int index, int length, String source, int row, int column ) {
        this.row = row;
        this.column = column;
        this.length = length;
        this.index = index;
        this.type = type;
        this.source = source;
    }

    public Token( int type, int index, int length, String source, int row, int column, String content ) {
        this( type, index, length, source, row, column );
        this.content = content;
    }

    /**
     * @return the row
     */
    public int getRow() {
        return row;
    }

    /**
     * @return the column
     */
    public int getColumn() {
        return column;
    }

    /**
     * @return the length
     */
    public int getLength() {
        return length;
    }

    /**
     * @return the index
     */
    public int getIndex() {
        return index;
    }

    /**
     * @return the type
     */
    public int getType() {
        return type;
    }

    /**
     * Explicit content wins. Otherwise, if the span fits in the source, a non-negative length
     * gives the slice: source "x := 5", index 0, length 1 gives "x". A negative length gives
     * "EOF", and a span past the end gives an empty string.
     */
    public String getContent() {
        if( content != null ) {
            return content;
        } else if( source.length() >= index + length ) {
            if( length >= 0 ) {
                return source.substring( index, index + length );
            } else {
                return "EOF";
            }
        } else {
            return "";
        }
    }

    /**
     * A new range is built on each call from row, column, length and index; ParserContext uses it
     * to place a VariableReference at the declaring token.
     */
    public SourceRange getSpan() {
        return new SourceRange( row, column, length, index );
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Prints type, row, column and text, for example "Token 301@2:5='x'".
        return "Token " + type + "@" + row + ":" + column + "='" + getContent() + "'";
    }

}
