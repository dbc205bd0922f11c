package com.inet.pdfc.textselection;

import com.inet.pdfc.generator.model.text.WordBuilder;

import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.List;

/**
 * A text selection.
 */
public abstract class TextSelection implements Serializable, Comparable
{
    /**
     * The selectionStart, also indicates if something is selected (== -1 if nothing selected).
     */
    private short selectionStart = -1;

    /**
     * The inclusive index of the last selected character, or -1 if nothing is selected.
     */
    private short selectionEnd = -1;

    private float scale = 1;

    /**
     * @return The text for this selection.
     */
    public abstract String getText();

    /**
     * @return The exact location where the text starts in x-Axis.
     */
    public abstract double getX();

    /**
     * @return The exact location where the text starts in y-Axis.
     */
    public abstract double getY();

    /**
     * @return The height of one line of this text.
     */
    public abstract double getHeight();

    /**
     * @return The max y value of the bounding box.
     */
    public abstract double getBottom();
    
    /**
     * @return the bound of each character
     */
    public abstract List<Rectangle2D> getCharRects();

    /**
     * @return The font size of text.
     */
    public abstract int getFontSize2();

    /**
     * Sets the y-offset of the whole page.
     * 
     * @param yOffset the y-offset for this text
     * @return this TextSelection with a y-offset
     */
    public abstract TextSelection withOffset( int yOffset );

    /**
     * Adjusts this text selection according to the previous text selection.
     * 
     * @param previous the previous text selection (can be null)
     */
    public abstract void adjustSpacing( PdfTextSelection previous );
    
    /**
     * @return true if fully initialized (the y-offset was set).
     */
    public abstract boolean isInitialized();

    /**
     * Select or unselect all text.
     *
     * @param selected if true, select all, otherwise unselect all
     */
    public void setSelected( boolean selected )
    {
        if( selected )
        {
            selectionStart = 0;
            // The end is inclusive, so "abc" selects indexes 0..2.
            selectionEnd = (short)( getText().length() - 1 );
        }
        else
        {
            selectionStart = -1;
            selectionEnd = -1;
        }
    }

    /**
     * Set a new selection.
     *
     * @param selectionStart the first char
     * @param selectionEnd the last char
     */
    public void setSelection( int selectionStart, int selectionEnd )
    {
        // The start is clamped to 0 and the end to the last index. Nothing checks that start <=
        // end.
        this.selectionStart = (short)Math.max( 0, selectionStart );
        this.selectionEnd = (short)Math.min( selectionEnd, getText().length() - 1 );
    }

    /**
     * Get the part of the text that is selected.
     *
     * @return the part of the text that is selected
     */
    public String getSelectedText()
    {
        // Only selectionStart decides whether anything is selected.
        if( selectionStart == -1 )
        {
            return "";
        }
        // substring's end is exclusive, hence +1. A full selection returns the text itself.
        return selectionStart == 0 && selectionEnd == getText().length() - 1 ? getText() : getText().substring( selectionStart, selectionEnd + 1);

    }

    /**
     * @return The bounds of the first selected character.
     */
    public Rectangle2D getSelectionStartRect()
    {
        if( selectionStart == -1 )
        {
            throw new IllegalStateException( "There is nothing selected, so there is no first Point! Text is '" + getText() + "'" );
        }

        // This expects getCharRects() to hold one entry per character of getText().
        return getCharRects().get( selectionStart );
    }

    /**
     * @return The bounds of the last selected character.
     */
    public Rectangle2D getSelectionEndRect()
    {
        if( selectionEnd == -1 )
        {
            throw new IllegalStateException( "There is nothing selected, so there is no first Point! Text is '" + getText() + "'" );
        }

        return getCharRects().get( selectionEnd );
    }

    public short getSelectionStart()
    {
        return selectionStart;
    }

    public short getSelectionEnd()
    {
        return selectionEnd;
    }

    public void setScale( double scale )
    {
        this.scale = (float)scale;
    }

    /**
     * @param textSelection {@link TextSelection}
     * @return compare of the position
     */
    public int compareByPosition( TextSelection textSelection )
    {
        // If the vertical ranges do not overlap, y alone decides. Otherwise x decides, then y,
        // then text length.
        if( !WordBuilder.rangesOverlap( getY(), getHeight(), textSelection.getY(), textSelection.getHeight() ) )
        {
            return getY() - textSelection.getY() > 0 ? 1 : -1;
        }

        if( Math.abs( textSelection.getX() - getX() ) >= Double.MIN_VALUE )
        {
            return getX() - textSelection.getX() > 0 ? 1 : -1;
        }

        if( textSelection.getY() != getY() )
        {
            return getY() - textSelection.getY() > 0 ? 1 : -1;
        }

        int compare = Double.compare( getX(), textSelection.getX() );
        if( compare == 0 )
        {
            int lengthCheck = getText().length() - textSelection.getText().length();
            if( lengthCheck != 0 )
            {
                return lengthCheck;
            }

            // As the last tie-break, this makes distinct objects with equal position and length
            // rarely compare as equal.
            return System.identityHashCode( this ) - System.identityHashCode( textSelection );
        }

        return compare;
    }

    /**
     * @return the scaling factor
     */
    public float getScale()
    {
        return scale;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compareTo( Object o )
    {
        return compareByPosition( ( (TextSelection)o ) );
    }

}
