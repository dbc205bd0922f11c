package com.inet.report.formula.highlighter;

/**
 * Represent a token of a text formula for highlighting.
 */
public class FormulaToken {

    public enum TokenType {
        reservedWord, number, string, dateTime, operator, variable, returnVariable, constant, function, userFunction, userJavaFunction, fieldReference, comment, unknown
    }

    /**
     * Position of the first character of the token; toString shows it with start + length as the
     * end.
     */
    private final int start;

    private final int length;

    private final TokenType type;

    private final int line;

    /**
     * Creates a new instance of <code>FormulaToken</code>
     * 
     * @param start the start of the token
     * @param length the length of the token
     * @param type the type of the token
     * @param line the line of the token
     */
    public FormulaToken( int start, int length, int line, TokenType type )
    {
        this.start = start;
        this.length = length;
        this.type = type;
        this.line = line;
    }

    /**
     * @return Start
     */
    public int getStart()
    {
        return start;
    }

    /**
     * @return Length
     */
    public int getLength()
    {
        return length;
    }

    /**
     * @return line
     */
    public int getLine()
    {
        return line;
    }

    /**
     * @return type
     */
    public TokenType getType()
    {
        return type;
    }

    /**
     * @return string format
     */
    @Override
    public String toString()
    {
        // Prints the start and the end one past the last character, e.g. start 4 and length 3 give
        // "number(4:7)".
        return type + "(" + start + ":" + ( start + length ) + ")";
    }
}
