/*
 * Records a span of formula text as a start line and column, an end line and column, start and end
 * character indexes, and a length.
 */
package com.inet.report.formula;

import com.inet.report.formula.functions.Token;

import java.io.Serializable;

public class SourceRange implements Serializable {
    /**
     * All positions are zero, and the end index stays -1.
     */
    public static final SourceRange EMPTY = new SourceRange(0, 0, 0, 0);
    private int line = 0;
    private int column = 0;
    private int endLine = -1;
    private int endColumn = -1;
    private int startIndex = -1;
    private int endIndex = -1;
    private int length = -1;

    /**
     * Covers one line: endColumn is column plus the absolute length while length keeps its sign,
     * and endIndex stays -1; for example, (2, 5, -3, 40) gives endColumn 8.
     */
    public SourceRange(int line, int column, int length, int startIndex) {
        this.line = line;
        this.endLine = line;
        this.column = column;
        this.endColumn = column + Math.abs(length);
        this.length = length;
        this.startIndex = startIndex;
    }

    /**
     * Spans from the start token's first character to the end token's last; a start index of 10
     * and an end token at 20 with length 4 give endIndex 24 and length 14.
     */
    public SourceRange(Token start, Token end) {
        this.line = start.getRow();
        this.column = start.getColumn();
        this.endLine = end.getRow();
        this.endColumn = end.getColumn() + end.getLength();
        this.startIndex = start.getIndex();
        this.endIndex = end.getIndex() + end.getLength();
        this.length = this.endIndex - this.startIndex;
    }

    public String toString() {
        return "(@" + (this.line + 1) + "," + (this.column + 1) + ")";
    }

    /**
     * The constructor only fixes line and column here; every other field is then overwritten, so
     * the copy matches this range field by field.
     */
    public Object clone() {
        SourceRange other = new SourceRange(this.line, this.column, this.endLine, this.endColumn);
        other.endLine = this.endLine;
        other.endColumn = this.endColumn;
        other.setStartIndex(this.startIndex);
        other.setEndIndex(this.endIndex);
        other.setLength(this.length);
        return other;
    }

    public int getLine() {
        return this.line;
    }

    public int getColumn() {
        return this.column;
    }

    public int getEndLine() {
        return this.endLine;
    }

    public int getEndColumn() {
        return this.endColumn;
    }

    public int getStartIndex() {
        return this.startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public int getEndIndex() {
        return this.endIndex;
    }

    public void setEndIndex(int endIndex) {
        this.endIndex = endIndex;
    }

    public int getLength() {
        return this.length;
    }

    public void setLength(int length) {
        this.length = length;
    }
}
