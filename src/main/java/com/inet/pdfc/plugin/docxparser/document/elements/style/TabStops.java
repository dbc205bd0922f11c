package com.inet.pdfc.plugin.docxparser.document.elements.style;

import com.inet.pdfc.plugin.docxparser.DocXParserPlugin;
import com.inet.pdfc.plugin.docxparser.document.DocumentContext;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.TabStop;
import com.inet.pdfc.plugin.docxparser.view.PageProperties;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTabJc;

/**
 * ClassIMPL for Tabstops, it will help to identify the position of the next Tabstop, and create a tab string with the right length for a
 * right allignment or center allignment
 */
public class TabStops
{

    /**
     * Absolute x position of the tab origin. Tab stop positions are relative to it.
     */
    private int startPosition;

    private int defaultInterval;

    private TabStop[] tabStops = new TabStop[0];

    /**
     * The indent value, or 0 when there is no indent or its type is 0. getAlignment and render
     * subtract it from stop positions, but nextTabPosition does not.
     */
    private int offset = 0;

    /**
     * ClassIMPL for Tabstops, it will help to identify the position of the next Tabstop, and create a tab string with
     * the right length for a right allignment or center allignment
     * 
     * @param startPosition to start position of the call the tab stops.
     * @param defaultInterval the default distance beween two tab stops (only if there is no custom tab stop)
     */
    public TabStops( int startPosition, int defaultInterval )
    {
        this.startPosition = startPosition;
        this.defaultInterval = defaultInterval;
    }

    /**
     * ClassIMPL for Tabstops, it will help to identify the position of the next Tabstop, and create a tab string with
     * the right length for a right allignment or center allignment
     * 
     * @param context to context of the document
     * @param pageProperties the page properties, which provide the start position and the page width
     * @param tabStopArray The custome tabstops
     * @param indent the indentation for the tabstops. If the tabstops have less dinstance then the indent, the tabstops
     *            will be moved to the new position
     */
    public TabStops( DocumentContext context, PageProperties pageProperties, TabStop[] tabStopArray, Indentation indent )
    {
        this( pageProperties.getLeftMargin(), context.getDefaultTabStop() );
        this.defaultInterval = context.getDefaultTabStop();
        this.offset = indent == null ? 0 : indent.getLeft();

        // Must not be null. With an offset of 0 the custom stops are used unchanged and no default
        // stops are added.
        this.tabStops = tabStopArray;

        List<TabStop> tabStopList = new ArrayList<>();
        if( this.tabStops.length != 0 && this.offset != 0 )
        {
            boolean isCorrectlyAdded = false;

            for( TabStop currentTabStop : this.tabStops )
            {
                // A stop at the indent is inserted before the first stop past the indent. All
                // stops are kept.
                if( currentTabStop.getPosition() >= this.offset && !isCorrectlyAdded )
                {
                    isCorrectlyAdded = true;
                    if( currentTabStop.getPosition() > this.offset )
                    {
                        tabStopList.add( new TabStop( this.offset ) );
                    }
                }
                tabStopList.add( currentTabStop );

            }
            // When no stop reaches the indent, the indent stop goes last.
            if( !isCorrectlyAdded )
            {
                tabStopList.add( new TabStop( this.offset ) );
            }

            // Appends stops at the next multiple of the default tab stop until the page width is
            // passed. For example, last 1000 and interval 720 gives 1440. The interval check rules
            // out division by zero.
            while( (this.defaultInterval > 0)
                    && (pageProperties.getPageWidth() > tabStopList.get( tabStopList.size() - 1 ).getPosition()) )
            {
                int nextPosition = (tabStopList.get( tabStopList.size() - 1 ).getPosition() / context.getDefaultTabStop()) + 1;
                tabStopList.add( new TabStop( nextPosition * context.getDefaultTabStop() ) );
            }

            this.tabStops = tabStopList.toArray( new TabStop[0] );

        }
        else if( this.offset != 0 )
        {
            tabStopList.add( new TabStop( this.offset ) );

            while( (this.defaultInterval > 0)
                    && (pageProperties.getPageWidth() > tabStopList.get( tabStopList.size() - 1 ).getPosition()) )
            {
                int nextPosition = (tabStopList.get( tabStopList.size() - 1 ).getPosition() / context.getDefaultTabStop()) + 1;
                tabStopList.add( new TabStop( nextPosition * context.getDefaultTabStop() ) );
            }

            this.tabStops = tabStopList.toArray( new TabStop[0] );

        }

    }

    /**
     * Determines the tabstop position and returns the allignment of the position. The x-position must be identical to
     * the earlier called x-position by {@link #nextTabPosition(double)} or otherwise the choosed tabstop can be wrong.
     * 
     * @param xPosition the x position, where the next textfragment or the tab string will be printed
     * @return the allignment of the tabstop
     */
    public STTabJc.Enum getAlignment( double xPosition )
    {
        // Takes the first stop whose position minus the offset lies right of x. With none,
        // alignment is left.
        double relativePosition = xPosition - this.startPosition;

        for( TabStop currentTabStop : this.tabStops )
        {
            if( currentTabStop.getPosition() - this.offset > relativePosition )
            {
                return currentTabStop.getJustification();
            }
        }
        return STTabJc.Enum.forString( "left" );
    }

    /**
     * Determines the tabstop position right from of the commend position.
     * 
     * @param x the x position, where the next character will be printed
     * @return the position of the next tab stop
     */
    public double nextTabPosition( double x )
    {
        // Positions left of the origin are moved to the origin.
        if( x < this.startPosition )
        {
            DocXParserPlugin.LOGGER.debug( "The x position ( " + x
                    + " ) cannot greater than the start position for calculation the tabsStop " + this.startPosition );
            x = this.startPosition;
        }
        if( x < 0 || (this.startPosition < 0) )
        {
            DocXParserPlugin.LOGGER.warn( "The tab in negativ area are not implemented, yet" );
            x = 0;
        }

        double relativePosition = x - this.startPosition;

        for( TabStop currentTabStop : this.tabStops )
        {
            if( currentTabStop.getPosition() > relativePosition )
            {
                return this.startPosition + currentTabStop.getPosition();
            }
        }

        // Without a default interval the position stays where it is.
        if( this.defaultInterval <= 0 )
        {
            return x;
        }
        // Always strictly after x. For example, start 1440, interval 720 and x 2000 give 2160, and
        // x 2160 gives 2880.
        int nextTabStopNumber = (int)( relativePosition / this.defaultInterval ) + 1;
        return this.startPosition + nextTabStopNumber * this.defaultInterval;

    }

    /**
     * Choses the right tab stop for the x position and returns a String with the correct length, that you can print.
     * The x-position must be identical to the x-position of the last nextTabPosition or otherwise the choosed tabStop
     * can be wrong.
     * 
     * @param x the x position, where the token will be printed
     * @param runstyle the runstyle of the string
     * @param backgroundColor the color of the background color
     * @param foregroundColor the color of the foreground color
     * @return string with the correct lenght (If this function will be called the next time with an increased x
     *         position, it might return null)
     */
    public String render( double x, RunStyle runstyle, Color backgroundColor, Color foregroundColor )
    {
        // Chooses the stop the same way as getAlignment. Returns null when no stop lies right of
        // x.
        double relativePosition = x - this.startPosition;

        for( TabStop currentTabStop : this.tabStops )
        {
            if( currentTabStop.getPosition() - this.offset > relativePosition )
            {
                return currentTabStop.buildLeader( runstyle, foregroundColor, backgroundColor ).getText();
            }
        }
        return null;
    }

}
