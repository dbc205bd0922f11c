/*
 * Paints one month as an AWT component, highlighting the day of the configured date. Each paint
 * rebuilds the calendar and formats from the component locale and date, then draws a title bar
 * with month and year and, if the component is tall enough, a grid of weekday names and day
 * numbers. Cell sizes and weekday order are recomputed on every paint and shared through fields,
 * so getWeekdayNames must run before the first day's column is searched.
 */
package com.inet.report.beans;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class SimpleCalendar extends Component {
    private static final long serialVersionUID = -689334400531769330L;

    /**
     * Reset by init on every paint to the component locale and set to the configured date;
     * drawDays reads the highlighted day from it and works on clones so it keeps that date.
     */
    private GregorianCalendar calendar = new GregorianCalendar();
    private SimpleDateFormat formatter = new SimpleDateFormat();
    private int[] dayOfWeekIds = new int[7];
    private DateFormat dateFormat = DateFormat.getDateInstance( DateFormat.LONG );
    private int cellWidth;
    private int cellHeight;
    private Font cellFont;

    private Date date = new Date( System.currentTimeMillis() );
    private Color titleBackground = new Color( 0, 0, 128 );
    private Color titleFontColor = Color.white;
    private Color selectedFontColor = Color.black;
    private Color selectedBackground = Color.ORANGE;
    private float cellFontSize = 12; // in Pixels

    private boolean drawGrid = true;

    /**
     * If getLocale throws, as an AWT component can when it has neither a locale nor a parent, the
     * previous calendar and formats are kept and only the date is applied.
     */
    private void init() {
        Locale l = null;
        try {
            l = getLocale();
        } catch( Throwable e ) {
        }
        if( l != null ) {
            calendar = new GregorianCalendar( l );
            formatter = new SimpleDateFormat( "yyyy", l );
            dateFormat = DateFormat.getDateInstance( DateFormat.LONG, l );
        }
        calendar.setTime( date );
    }

    @Override
    public void paint( Graphics g ) {
        init();
        int componentWidth = getWidth();
        int componentHeight = getHeight();
        Font f = getFont();
        cellFont = f.deriveFont( getCellFontSize() );
        int titleHeight = (int)f.getSize2D() + 8;
        // For a 12-point component font titleHeight is 20, so a component under 40 pixels high
        // shows only the long date in the title bar.
        if( componentHeight < titleHeight + 20 ) {
            g.setColor( getTitleBackground() );
            g.fillRect( 0, 0, componentWidth, titleHeight );
            g.setColor( titleFontColor );
            g.setFont( f );
            g.drawString( dateFormat.format( calendar.getTime() ), 3, titleHeight - getTextBaseline( f, titleHeight ) );
        } else {
            Date d = new Date( calendar.getTimeInMillis() );
            // The shared formatter's pattern is set before each format call, since getWeekdayNames
            // also changes it.
            formatter.applyPattern( "MMMM" );
            String month = formatter.format( d );
            formatter.applyPattern( "yyyy" );
            String year = formatter.format( d );

            g.setColor( getTitleBackground() );
            g.fillRect( 0, 0, componentWidth, titleHeight );
            g.setColor( titleFontColor );
            g.setFont( f );
            g.drawString( month, 3, titleHeight - getTextBaseline( f, titleHeight ) );
            g.drawString( year, componentWidth - getTextWidth( f, year ) - 3, titleHeight - getTextBaseline( f, titleHeight ) );
            drawDays( g, titleHeight );
        }
    }

    private Color getBackgroundOrWhite() {
        Color bg = getBackground();
        return bg == null ? Color.white : bg;
    }


    private void drawDays( Graphics g, int offset ) {
        g.setColor( getBackgroundOrWhite() );
        g.fillRect( 0, offset, getWidth(), getHeight() - offset );
        // One header row for weekday names plus six week rows; integer division leaves spare
        // pixels below the last row and right of the last column, e.g. width 200 gives 28-pixel
        // cells and 4 spare pixels.
        int rows = getWeekRows() + 1;
        g.setColor( Color.black );
        cellHeight = (getHeight() - offset) / rows;
        cellWidth = getWidth() / 7;
        String[] names = getWeekdayNames();
        int y = offset + cellHeight;
        int x = 0;
        g.setFont( cellFont );
        g.setColor( getForeground() );
        int baseLine = getTextBaseline( cellFont, cellHeight );
        for( int i = 0; i < names.length; i++ ) {
            x = i * cellWidth;
            g.drawString( names[i], x + getCenteredX( cellFont, cellWidth, names[i] ), y - baseLine );
        }
        y = offset + cellHeight * 2;
        Calendar cal = (Calendar)calendar.clone();
        cal.set( Calendar.DAY_OF_MONTH, 1 );
        // firstDay holds the month's day count, e.g. 29 for a leap-year February, and bounds the
        // loop that draws the day numbers.
        int firstDay = cal.getActualMaximum( Calendar.DAY_OF_MONTH );
        int startDay = cal.get( Calendar.DAY_OF_WEEK );
        int today = calendar.get( Calendar.DAY_OF_MONTH );
        int col = 0;
        int row = 0;
        // Finds the column of the 1st: with Monday first, dayOfWeekIds holds MONDAY through
        // SUNDAY, so a month starting on Wednesday gives col 2.
        for( int i = 0; i < dayOfWeekIds.length; i++ ) {
            if( dayOfWeekIds[i] == startDay ) {
                break;
            }
            col++;
        }
        for( int i = 0; i < firstDay; i++ ) {
            if( today == i + 1 ) {
                g.setColor( getSelectedBackground() );
                // Day text sits on the cell's bottom edge minus padding, so row - 1 gives the top
                // of the same cell for the highlight.
                g.fillRect( cellWidth * col, y + cellHeight * (row - 1), cellWidth + 1, cellHeight + 1 );
                g.setColor( getSelectedFontColor() );
            } else {
                g.setColor( getForeground() );
            }
            String s = "" + (i + 1);
            g.drawString( s, cellWidth * col + getCenteredX( cellFont, cellWidth, s ), y + cellHeight * row - getTextBaseline( cellFont, cellHeight ) );
            col++;
            col = col % 7;
            if( col == 0 ) {
                row++;
            }
        }
        int start = y - 2 * cellHeight;

        if( getDrawGrid() ) {
            for( int i = 0; i < rows; i++ ) {
                g.drawLine( 0, start + i * cellHeight, getWidth() - 1, start + i * cellHeight );
            }
            for( int i = 1; i < 7; i++ ) {
                g.drawLine( i * cellWidth, start, i * cellWidth, getHeight() - 1 );
            }
            g.drawLine( getWidth() - 1, 0, getWidth() - 1, getHeight() - 1 ); // rechts
            g.drawLine( 0, 0, 0, getHeight() - 1 ); // links
            g.drawLine( 0, 0, getWidth() - 1, 0 ); // oben
            g.drawLine( 0, getHeight() - 1, getWidth() - 1, getHeight() - 1 ); // unten
        }
    }

    /**
     * Returns padding that callers subtract from a row's bottom edge to center text vertically;
     * size minus a quarter approximates the glyph height, e.g. size 12 in a 30-pixel row gives (30
     * - 9) / 2 = 10.
     */
    private int getTextBaseline( Font font, int height ) {
        int base = (int)font.getSize2D();
        base = base - base / 4;
        return base > height ? 0 : (height - base) / 2;
    }

    /**
     * Left inset that centers text in a cell, e.g. 14-pixel text in a 28-pixel cell gives 8; text
     * wider than the cell starts at 0.
     */
    private int getCenteredX( Font font, int width, String text ) {
        int length = getTextWidth( font, text );
        return length > width ? 0 : (width - length) / 2 + 1;
    }

    private int getTextWidth( Font font, String text ) {
        FontMetrics fm = getFontMetrics( font );
        return fm.stringWidth( text );
    }

    /**
     * Moves a clone to the locale's first day of the week and steps one day at a time, recording
     * abbreviated names and their day constants in dayOfWeekIds.
     */
    private String[] getWeekdayNames() {
        String[] names = new String[7];
        int firstDay = calendar.getFirstDayOfWeek();
        Calendar cal = (Calendar)calendar.clone();
        cal.set( Calendar.DAY_OF_WEEK, firstDay );
        for( int i = 0; i < 7; i++ ) {
            formatter.applyPattern( "EEE" );
            names[i] = formatter.format( cal.getTime() );
            dayOfWeekIds[i] = cal.get( Calendar.DAY_OF_WEEK );
            cal.add( Calendar.DAY_OF_WEEK, 1 );
        }
        return names;
    }

    /**
     * Six rows fit any month: a 31-day month whose 1st falls in the last column spans rows 0 to 5.
     */
    private int getWeekRows() {
        return 6;
    }

    public float getCellFontSize() {
        return cellFontSize;
    }

    public void setCellFontSize( float cellFontSize ) {
        this.cellFontSize = cellFontSize;
    }

    public Color getTitleBackground() {
        return titleBackground;
    }

    public void setTitleBackground( Color titleBackground ) {
        this.titleBackground = titleBackground;
    }

    public boolean getDrawGrid() {
        return drawGrid;
    }

    public void setDrawGrid( boolean drawGrid ) {
        this.drawGrid = drawGrid;
    }

    public Color getSelectedBackground() {
        return selectedBackground;
    }

    public void setSelectedBackground( Color selectedBackground ) {
        this.selectedBackground = selectedBackground;
    }

    public Color getSelectedFontColor() {
        return selectedFontColor;
    }

    public void setSelectedFontColor( Color selectedFontColor ) {
        this.selectedFontColor = selectedFontColor;
    }

    public Date getDate() {
        return date;
    }

    /**
     * The new date takes effect when init runs at the next paint; this setter does not repaint.
     */
    public void setDate( Date date ) {
        this.date = date;
    }

    public Color getTitleFontColor() {
        return titleFontColor;
    }

    public void setTitleFontColor( Color titleFontColor ) {
        this.titleFontColor = titleFontColor;
    }

}
