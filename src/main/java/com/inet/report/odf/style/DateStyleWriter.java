/*
 * Builds ordered lists of DatePatternParser.FormatElement codes from plain integer and string
 * settings of a cell format, then writes each code as one ODF number element. buildTimeParts reads
 * a CellFormat and buildDateParts a CellStyle; each picks a code per part from a setting's value
 * and inserts literal-text items (code 1020) between parts. writeParts walks a finished list in
 * order, emitting a number:* element per code and writeText for literal items. The build methods
 * only collect and write nothing, so a list can be built, checked or changed before writeParts
 * turns it into XML.
 */
package com.inet.report.odf.style;

import com.inet.report.ReportException2;
import com.inet.report.graphics.CellFormat;
import com.inet.report.graphics.CellStyle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Turns cell format settings into an ordered list of DatePatternParser.FormatElement codes and writes them as ODF
 * number elements. The list order is the order in which the parts appear in the rendered value.
 */
abstract class DateStyleWriter extends DataStyle {

    DateStyleWriter( OdsArchive source, String name, Locale locale ) {
        super( source, name, locale );
    }

    /**
     * Builds the time list in display order: optional leading am-pm, hours, separator, minutes,
     * separator, seconds, optional trailing am-pm. Example: width 0, height 1, left 0, top 0,
     * spacing 1, font name ":" and color name ":" give 1002, ":", 1004, ":", 1005, 1007.
     * writeParts writes that as long hours, ":", long minutes, ":", seconds, am-pm.
     */
    protected List<DatePatternParser.FormatElement> buildTimeParts( CellFormat format ) {
        List<DatePatternParser.FormatElement> parts = new ArrayList<DatePatternParser.FormatElement>();
        // A width of 0 enables the am-pm marker; height then picks its side: 0 puts it first, 1
        // puts it last, and any other value drops it.
        boolean fullTime = format.getWidth() == 0;
        if( fullTime && format.getHeight() == 0 ) {
            parts.add( new DatePatternParser.FormatElement( 1007 ) );
        }
        DatePatternParser.FormatElement hour = null;
        // Left selects hours: 0 gives long hours (1002), 1 gives short hours (1001), and any other
        // value leaves hours out.
        switch(format.getLeft()) {
            case 0 :
                hour = new DatePatternParser.FormatElement( 1002 );
                break;
            case 1 :
                hour = new DatePatternParser.FormatElement( 1001 );
                break;
        }
        if( hour != null ) {
            parts.add( hour );
        }
        DatePatternParser.FormatElement second = null;
        // Despite its name, this variable holds the minutes code: top 0 gives long minutes (1004),
        // 1 gives short minutes (1003), and any other value leaves minutes out.
        switch(format.getTop()) {
            case 0 :
                second = new DatePatternParser.FormatElement( 1004 );
                break;
            case 1 :
                second = new DatePatternParser.FormatElement( 1003 );
                break;
        }
        // The font name is used as literal separator text, added only when both hours and minutes
        // exist, so a lone part never gets a dangling separator.
        if( hour != null && second != null ) {
            String c = format.getFontName();
            if( c != null ) {
                parts.add( new DatePatternParser.FormatElement( 1020, c ) );
            }
        }
        if( second != null ) {
            parts.add( second );
        }
        // Whichever of hours or minutes exists, so the separator before seconds needs at least one
        // earlier part; hours take precedence only in this null test.
        DatePatternParser.FormatElement minute = hour != null ? hour : second;

        DatePatternParser.FormatElement suffix = null;
        // Spacing selects seconds: 0 gives long seconds (1006), 1 gives short seconds (1005), and
        // any other value leaves seconds out.
        switch(format.getSpacing()) {
            case 0 :
                suffix = new DatePatternParser.FormatElement( 1006 );
                break;
            case 1 :
                suffix = new DatePatternParser.FormatElement( 1005 );
                break;
        }
        // The color name is used as the literal separator before seconds, under the same
        // both-sides rule as the hours/minutes separator.
        if( minute != null && suffix != null ) {
            String c = format.getColorName();
            if( c != null ) {
                parts.add( new DatePatternParser.FormatElement( 1020, c ) );
            }
        }
        if( suffix != null ) {
            parts.add( suffix );
        }
        if( fullTime && format.getHeight() == 1 ) {
            parts.add( new DatePatternParser.FormatElement( 1007 ) );
        }
        return parts;
    }

    /**
     * Builds the date list: optional leading day-of-week, prefix text, three date parts in an
     * order chosen by first column with two separators, suffix text, optional trailing
     * day-of-week. Example: width 0, bottom padding 1, height 1, hyperlink ", ", first column 1,
     * format "." and pattern ".", top padding 1, last column 1, last row 1, and no prefix or
     * suffix give "(", long weekday, ")", ", ", long day, ".", long month, ".", long year.
     */
    protected List<DatePatternParser.FormatElement> buildDateParts( CellStyle format ) {
        List<DatePatternParser.FormatElement> parts = new ArrayList<DatePatternParser.FormatElement>();
        int style = format.getBottomPadding();
        int shortFormat = format.getWidth();
        // Day-of-week goes first when width is 0 and goes last when width is 1; a bottom padding
        // of 2 suppresses it in both places.
        boolean day = shortFormat == 0 && style != 2;
        if( day ) {
            appendDayOfWeek( parts, format );
            // The hyperlink string serves as the separator between day-of-week and the date,
            // placed after it here and before it in the trailing case; null or empty strings add
            // nothing.
            String c = format.getHyperlink();
            if( c != null && !c.isEmpty() ) {
                parts.add( new DatePatternParser.FormatElement( 1020, c ) );
            }
        }

        String prefix = format.getFontName();
        String sep1 = format.getFormat();
        String sep2 = format.getPattern();
        String suffix = format.getText();
        if( prefix != null && !prefix.isEmpty() ) {
            parts.add( new DatePatternParser.FormatElement( 1020, prefix ) );
        }
        // First column 0 orders year-month-day, 1 day-month-year, 2 month-day-year; any other
        // value writes no date parts, leaving only prefix, suffix and day-of-week text. A
        // separator is still added even when its neighbouring append method writes nothing for an
        // unknown style value.
        int order = format.getFirstColumn();
        if( order == 0 ) {
            appendYear( parts, format );
            if( sep1 != null && !sep1.isEmpty() ) {
                parts.add( new DatePatternParser.FormatElement( 1020, sep1 ) );
            }
            appendMonth( parts, format );
            if( sep2 != null && !sep2.isEmpty() ) {
                parts.add( new DatePatternParser.FormatElement( 1020, sep2 ) );
            }
            appendDay( parts, format );
        } else if( order == 1 ) {
            appendDay( parts, format );
            if( sep1 != null && !sep1.isEmpty() ) {
                parts.add( new DatePatternParser.FormatElement( 1020, sep1 ) );
            }
            appendMonth( parts, format );
            if( sep2 != null && !sep2.isEmpty() ) {
                parts.add( new DatePatternParser.FormatElement( 1020, sep2 ) );
            }
            appendYear( parts, format );
        } else if( order == 2 ) {
            appendMonth( parts, format );
            if( sep1 != null && !sep1.isEmpty() ) {
                parts.add( new DatePatternParser.FormatElement( 1020, sep1 ) );
            }
            appendDay( parts, format );
            if( sep2 != null && !sep2.isEmpty() ) {
                parts.add( new DatePatternParser.FormatElement( 1020, sep2 ) );
            }
            appendYear( parts, format );
        }
        if( suffix != null && !suffix.isEmpty() ) {
            parts.add( new DatePatternParser.FormatElement( 1020, suffix ) );
        }
        boolean long_day = shortFormat == 1 && style != 2;
        if( long_day ) {
            String c = format.getHyperlink();
            if( c != null && !c.isEmpty() ) {
                parts.add( new DatePatternParser.FormatElement( 1020, c ) );
            }
            appendDayOfWeek( parts, format );
        }

        return parts;
    }

    /**
     * Optionally wraps the weekday in a bracket pair chosen by height: 1 gives "(" ")", 2 gives
     * "<" ">", 3 gives "[" "]", and any other value gives none. Bottom padding 0 gives a short
     * weekday (1010) and 1 a long one (1011). Any other value writes no weekday but still writes
     * the brackets.
     */
    private void appendDayOfWeek( List<DatePatternParser.FormatElement> b, CellStyle format ) {
        int orientation = format.getHeight();
        if( orientation == 1 ) {
            b.add( new DatePatternParser.FormatElement( 1020, "(" ) );
        } else if( orientation == 2 ) {
            b.add( new DatePatternParser.FormatElement( 1020, "<" ) );
        } else if( orientation == 3 ) {
            b.add( new DatePatternParser.FormatElement( 1020, "[" ) );
        }

        int dayStyle = format.getBottomPadding();
        if( dayStyle == 0 ) {
            b.add( new DatePatternParser.FormatElement( 1010 ) );
        } else if( dayStyle == 1 ) {
            b.add( new DatePatternParser.FormatElement( 1011 ) );
        }
        if( orientation == 1 ) {
            b.add( new DatePatternParser.FormatElement( 1020, ")" ) );
        } else if( orientation == 2 ) {
            b.add( new DatePatternParser.FormatElement( 1020, ">" ) );
        } else if( orientation == 3 ) {
            b.add( new DatePatternParser.FormatElement( 1020, "]" ) );
        }
    }

    /**
     * Last row 0 gives a short year (1016), 1 a long year (1017); any other value adds nothing.
     */
    private void appendYear( List<DatePatternParser.FormatElement> b, CellStyle format ) {
        int yearStyle = format.getLastRow();
        if( yearStyle == 0 ) {
            b.add( new DatePatternParser.FormatElement( 1016 ) );
        } else if( yearStyle == 1 ) {
            b.add( new DatePatternParser.FormatElement( 1017 ) );
        }
    }

    /**
     * Last column selects the month: 0 short numeric, 1 long numeric, 2 short textual, 3 long
     * textual (1012 to 1015, as written in writeParts); any other value adds nothing.
     */
    private void appendMonth( List<DatePatternParser.FormatElement> b, CellStyle format ) {
        int monthStyle = format.getLastColumn();
        if( monthStyle == 0 ) {
            b.add( new DatePatternParser.FormatElement( 1012 ) );
        } else if( monthStyle == 1 ) {
            b.add( new DatePatternParser.FormatElement( 1013 ) );
        } else if( monthStyle == 2 ) {
            b.add( new DatePatternParser.FormatElement( 1014 ) );
        } else if( monthStyle == 3 ) {
            b.add( new DatePatternParser.FormatElement( 1015 ) );
        }
    }

    /**
     * Top padding 0 gives a short day (1008), 1 a long day (1009); any other value adds nothing.
     */
    private void appendDay( List<DatePatternParser.FormatElement> b, CellStyle format ) {
        int dayStyle = format.getTopPadding();
        if( dayStyle == 0 ) {
            b.add( new DatePatternParser.FormatElement( 1008 ) );
        } else if( dayStyle == 1 ) {
            b.add( new DatePatternParser.FormatElement( 1009 ) );
        }
    }

    /**
     * Writes one element per item in list order, so the list order is the order in the output.
     * Codes without a case are skipped silently, and the era codes 1018/1019 are handled here
     * although neither build method in this class produces them.
     */
    protected void writeParts( OdsArchive out, List<DatePatternParser.FormatElement> parts ) throws ReportException2 {
        // item types 1001-1019 are ODF date/time elements, 1020 is literal text
        for( DatePatternParser.FormatElement item : parts ) {
            int itemType = item.getType();
            // Only the literal-text case 1020 reads the item's text; every other code is fully
            // described by its number.
            String value = item.getText();
            switch(itemType) {
                case 1020 :
                    writeText( out, value );
                    break;

                case 1010 :
                    out.writeEmptyElement( "number:day-of-week" );
                    break;
                case 1011 :
                    out.writeStartElement( "number:day-of-week" );
                    out.writeAttribute( "number:style", "long" );
                    out.writeEndElement();
                    break;

                case 1009 :
                    out.writeStartElement( "number:day" );
                    out.writeAttribute( "number:style", "long" );
                    out.writeEndElement();
                    break;
                case 1008 :
                    out.writeEmptyElement( "number:day" );
                    break;

                case 1014 :
                    out.writeStartElement( "number:month" );
                    out.writeAttribute( "number:textual", "true" );
                    out.writeEndElement();
                    break;
                case 1015 :
                    out.writeStartElement( "number:month" );
                    out.writeAttribute( "number:style", "long" );
                    out.writeAttribute( "number:textual", "true" );
                    out.writeEndElement();
                    break;
                case 1013 :
                    out.writeStartElement( "number:month" );
                    out.writeAttribute( "number:style", "long" );
                    out.writeEndElement();
                    break;
                case 1012 :
                    out.writeEmptyElement( "number:month" );
                    break;

                case 1017 :
                    out.writeStartElement( "number:year" );
                    out.writeAttribute( "number:style", "long" );
                    out.writeEndElement();
                    break;
                case 1016 :
                    out.writeEmptyElement( "number:year" );
                    break;

                case 1018 :
                    out.writeEmptyElement( "number:era" );
                    break;
                case 1019 :
                    out.writeStartElement( "number:era" );
                    out.writeAttribute( "number:style", "long" );
                    out.writeEndElement();
                    break;

                case 1002 :
                    out.writeStartElement( "number:hours" );
                    out.writeAttribute( "number:style", "long" );
                    out.writeEndElement();
                    break;
                case 1001 :
                    out.writeEmptyElement( "number:hours" );
                    break;

                case 1004 :
                    out.writeStartElement( "number:minutes" );
                    out.writeAttribute( "number:style", "long" );
                    out.writeEndElement();
                    break;
                case 1003 :
                    out.writeEmptyElement( "number:minutes" );
                    break;

                case 1006 :
                    out.writeStartElement( "number:seconds" );
                    out.writeAttribute( "number:style", "long" );
                    out.writeEndElement();
                    break;
                case 1005 :
                    out.writeEmptyElement( "number:seconds" );
                    break;

                case 1007 :
                    out.writeEmptyElement( "number:am-pm" );
                    break;
            }
        }
    }

    /**
     * Wraps a literal piece of text in its own number:text element, as ODF requires for fixed
     * characters between date and time parts.
     */
    protected void writeText( OdsArchive out, String text ) throws ReportException2 {
        out.writeStartElement( "number:text" );
        out.writeCharacters( text );
        out.writeEndElement();
    }
}
