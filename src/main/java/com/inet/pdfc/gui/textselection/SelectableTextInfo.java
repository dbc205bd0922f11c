package com.inet.pdfc.gui.textselection;

import com.inet.pdfc.generator.model.text.TextModuleUtils;
import com.inet.pdfc.results.ResultPage;
import com.inet.pdfc.results.TextSelectionUtil;
import com.inet.pdfc.textselection.TextInfo;
import com.inet.pdfc.textselection.TextInfoImpl;

import java.awt.Shape;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Text info that also tracks a selected character range, and that can adjust its spacing against
 * the preceding text for copying.
 */
public class SelectableTextInfo extends TextInfoImpl implements Serializable
{

    /**
     * Inclusive character indexes of the selection; -1 means nothing is selected. They are
     * transient, so a deserialized instance starts with startIndex and endIndex at 0, not -1.
     */
    private transient short startIndex = -1;

    private transient short endIndex = -1;

    private boolean merged;

    /**
     * Deserialization
     */
    protected SelectableTextInfo()
    {
    }

    /**
     * @param info the text info to wrap
     * @param pageOffset the offset of the page in which the info is located
     */
    public SelectableTextInfo( TextInfoImpl info, int pageOffset )
    {
        super( info );
        setPageOffset( pageOffset );
    }

    /**
     * @return the area in which the selected text is located
     */
    public Shape getSelectionShape()
    {
        return getShape( getStartIndex(), getEndIndex() );
    }

    /**
     * @param selected set to <code>true</code> to select all text. Set to
     *            <code>false</code> to select nothing.
     */
    public void setSelected( boolean selected )
    {
        if( selected )
        {
            startIndex = 0;
            // Inclusive end, so a 5 character text gives the range 0 to 4.
            endIndex = (short)( getText().length() - 1 );
        }
        else
        {
            startIndex = -1;
            endIndex = -1;
        }
    }

    /**
     * @param newStartIndex the inclusive index of the first selected character
     * @param newEndIndex the inclusive index of the last selected character
     */
    public void setSelectionRange( int newStartIndex, int newEndIndex )
    {
        // Clamps into the text: with a 6 character text, the range -3 to 9 becomes 0 to 5.
        startIndex = (short)Math.max( 0, newStartIndex );
        endIndex = (short)Math.min( newEndIndex, getText().length() - 1 );
    }

    /**
     * @return the selected text
     */
    public String getSelectedText()
    {
        if( startIndex == -1 )
        {
            return "";
        }
        // A full selection returns the whole text instead of a substring.
        if( startIndex == 0 && endIndex == ( getText().length() - 1 ) )
        {
            return getText();
        }
        // The end index is inclusive: "abcdef" with the range 2 to 4 yields "cde".
        return getText().substring( startIndex, endIndex + 1 );
    }

    /**
     * @return rect of first selected character
     */
    public Rectangle2D getStartRect()
    {
        if( startIndex == -1 )
        {
            throw new IllegalStateException(
                "There is nothing selected, so there is no first Point! Text is '" + getText() + "'" );
        }
        // The index is used into the character areas, so it assumes one area per character.
        return getAreas().get( startIndex );
    }

    /**
     * @return rect of the last selected character
     */
    public Rectangle2D getEndRect()
    {
        if( endIndex == -1 )
        {
            throw new IllegalStateException(
                "There is nothing selected, so there is no first Point! Text is '" + getText() + "'" );
        }
        return getAreas().get( endIndex );
    }

    /**
     * @return the inclusive index of the first selected character
     */
    public short getStartIndex()
    {
        return startIndex;
    }

    /**
     * @return the inclusive index of the last selected character
     *
     */
    public short getEndIndex()
    {
        return endIndex;
    }

    /**
     *
     * Analyze the text before the current text and try to ensure correct spaces when copying the text
     *
     * @param previous the text before this text, can be <code>null</code>
     *
     */
    public void mergeWithPrevious( SelectableTextInfo previous )
    {
        // Set even when nothing is merged, including a null or rotated previous text.
        merged = true;
        if( previous == null )
        {
            return;
        }
        // Only unrotated texts are compared, because the checks below work on axis-aligned bounds.
        if( previous.getRotation() != 0 || getRotation() != 0 )
        {
            return;
        }
        Rectangle2D textBounds1 = previous.getBounds().getBounds2D();
        Rectangle2D textBounds2 = getBounds().getBounds2D();
        if( TextModuleUtils.canJoinToOneLineForCopyText( textBounds1, textBounds2 ) )
        {
            if( TextModuleUtils.canJoinOnOneWord( getWhiteSpaceWidth() / 20,
                getNextStart( textBounds1 ), getStart( textBounds2 ) ) )
            {
                // A positive gap is split in half: the last width from previous.getCharWidth() and
                // the first from getCharWidth() each grow by half, and x moves left by half. A gap
                // of 4 adds 2 to each and shifts x by -2.
                double diff = textBounds2.getX() - textBounds1.getMaxX();
                if( diff > 0 )
                {
                    float[] charWidths = previous.getCharWidth();
                    charWidths[previous.getCharWidth().length - 1] += diff / 2.0;
                    charWidths = getCharWidth();
                    charWidths[0] += diff / 2.0;
                    setX( getX() - diff / 2.0 );
                }
            }
            return;
        }
    }

    private Point2D getNextStart( Rectangle2D textBounds )
    {
        return new Point2D.Double( textBounds.getMaxX(), textBounds.getY() );
    }

    private Point2D getStart( Rectangle2D textBounds2 )
    {
        return new Point2D.Double( textBounds2.getX(), textBounds2.getY() );
    }

    /**
     * @param page the page of which to create the selectable text infos
     * @return a list of selectable text infos
     */
    public static List<SelectableTextInfo> createFromPage( ResultPage page )
    {
        // Every returned info is cast to TextInfoImpl, so any other TextInfo implementation throws
        // ClassCastException.
        List<TextInfo> infos = TextSelectionUtil.getTextInfos( page );

        List<SelectableTextInfo> list = new ArrayList<>();
        if( infos.size() > 0 )
        {
            for( TextInfo info : infos )
            {
                list.add( new SelectableTextInfo( (TextInfoImpl)info, page.getPageOffset() ) );
            }
        }
        return list;
    }
}
