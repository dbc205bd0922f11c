package com.inet.pdfc.plugin.docxparser.document.elements.style;

/**
 * This class represents the indentation of an element.
 */
public class Indentation
{

    /**
     * null means unset in every field: the getters report 0, and merge falls back to the base
     * value.
     */
    private Integer right;

    private Integer left;

    private Integer hanging;

    private Integer firstLine;

    /**
     * Sets a new indentation.
     *
     * @param right indent
     * @param left indent
     * @param firstLine first line indent
     * @param hanging indentation
     */
    public Indentation( Integer right, Integer left, Integer firstLine, Integer hanging )
    {
        this.right = right;
        this.left = left;
        this.firstLine = firstLine;
        this.hanging = hanging;
    }

    /**
     * Returns the indentation for the right side.
     * 
     * @return the size of the indentation
     */
    public int getRight()
    {
        return this.right != null ? this.right.intValue() : 0;
    }

    /**
     * Returns the indentation for the left side.
     * 
     * @return the size of the indentation
     */
    public int getLeft()
    {
        return this.left != null ? this.left.intValue() : 0;
    }

    /**
     * Returns the indentation for the first line.
     * 
     * @return the size of the indentation
     */
    public int getFirstLine()
    {
        // Distinction between Hanging and Normal indentation in case both indentations for the same line are set to a value
        return this.hanging == null && this.firstLine != null ? this.firstLine.intValue() : 0;
    }

    /**
     * Returns the indentation for rest of the lines.
     *
     * @return the size of the indentation
     */
    public int getHanging()
    {
        return this.hanging != null ? this.hanging.intValue() : 0;
    }

    /**
     * Returns a new Indentation based on combining both indentations. The priority of the indentation is given to the
     * changedIndentation
     *
     * @param changedIndentation primary indentation parameters
     * @param baseIndentation secondary indentation parameters
     * @return new indentation combining 'changedIndentation' (higher priority) and 'baseIndentation' (lower priority)
     */
    public static Indentation merge( Indentation changedIndentation, Indentation baseIndentation )
    {
        // A null argument yields the other one unchanged, which may itself be null.
        if( baseIndentation == null )
            return changedIndentation;

        if( changedIndentation == null )
            return baseIndentation;

        // A fully set indentation needs nothing from the base and is returned as is.
        if( changedIndentation.right != null && changedIndentation.left != null && changedIndentation.hanging != null && changedIndentation.firstLine != null )
            return changedIndentation;

        // Right and left fall back independently.
        Integer right = changedIndentation.right != null ? changedIndentation.right : baseIndentation.right;
        Integer left = changedIndentation.left != null ? changedIndentation.left : baseIndentation.left;
        Integer firstLine;
        Integer hanging;
        // Hanging and first-line indents are taken as a pair. The changed side's value, if any,
        // clears the other, and only when neither is set do both come from the base. E.g. changed
        // firstLine 200 over base hanging 300 gives firstLine 200 and no hanging.
        if( changedIndentation.hanging != null )
        {
            hanging = changedIndentation.hanging;
            firstLine = null;
        }
        else if( changedIndentation.firstLine != null )
        {
            firstLine = changedIndentation.firstLine;
            hanging = null;
        }
        else
        {
            firstLine = baseIndentation.firstLine;
            hanging = baseIndentation.hanging;
        }

        return new Indentation( right, left, firstLine, hanging );
    }

    /**
     * Returns the string values of the Indentation.
     * 
     * @return string representation of this object
     */
    @Override
    public String toString()
    {
        return "Indent{" + "indentRight=" + right + ", indentLeft=" + left + ", hanging=" + hanging + ", firstLine=" + firstLine + '}';
    }
}
