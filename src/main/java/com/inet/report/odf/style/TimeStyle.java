/*
 * Builds a time data style from a CellFormat. The section index selects either custom parts from
 * buildTimeParts or the locale's long, medium or short time pattern, parsed into a list of format
 * elements. writeClosingTag writes those elements with writeParts and then lets the parent close
 * the style. equals and hashCode add this list to the parent's comparison.
 */
package com.inet.report.odf.style;

import com.inet.report.ReportException2;
import com.inet.report.graphics.CellFormat;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import javax.xml.stream.XMLStreamException;

/**
 * Class representing the style definition for a time.
 * 
 */
class TimeStyle extends DateStyleWriter
{

    /**
     * Stays null when the format is null or its section index is not 0, 1, 2 or 3. In that case
     * writeParts receives null.
     */
    private List<DatePatternParser.FormatElement> formats;

    TimeStyle( OdsArchive writer, Locale locale, CellFormat format )
    {
        super( writer, "time", locale );

        if ( format != null )
        {
            int numberFormat = format.getSectionIndex();
            // 2 = custom parts, 0 = long, 3 = medium, 1 = short locale time pattern
            if ( numberFormat == 2 )
            {
                formats = buildTimeParts( format );
            }
            else if ( numberFormat == 0 )
            {
                // The locale's pattern is read from the SimpleDateFormat and split into elements
                // by DatePatternParser. The medium and short branches below do the same with other
                // lengths.
                SimpleDateFormat df = (SimpleDateFormat)DateFormat.getTimeInstance( DateFormat.LONG, locale );
                formats = DatePatternParser.parsePattern( df );
            }
            else if ( numberFormat == 3 )
            {
                SimpleDateFormat df = (SimpleDateFormat)DateFormat.getTimeInstance( DateFormat.MEDIUM, locale );
                formats = DatePatternParser.parsePattern( df );
            }
            else if ( numberFormat == 1 )
            {
                SimpleDateFormat df = (SimpleDateFormat)DateFormat.getTimeInstance( DateFormat.SHORT, locale );
                formats = DatePatternParser.parsePattern( df );
            }
        }
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    void writeOpeningTag() throws XMLStreamException, ReportException2
    {
        super.writeOpeningTag();
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    void writeClosingTag() throws XMLStreamException, ReportException2
    {
        OdsArchive writer = getWriter();
        writeParts( writer, formats );
        super.writeClosingTag();
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = super.hashCode();
        // A null list adds 0, which matches equals, where two null lists count as equal.
        result = prime * result + ( formats == null ? 0 : formats.hashCode() );
        return result;
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public boolean equals( Object obj )
    {
        if ( this == obj )
        {
            return true;
        }
        // The parent's comparison must hold before the class check and the format lists are
        // compared.
        if ( !super.equals( obj ) )
        {
            return false;
        }
        if ( getClass() != obj.getClass() )
        {
            return false;
        }
        TimeStyle other = (TimeStyle)obj;
        if ( formats == null )
        {
            if ( other.formats != null )
            {
                return false;
            }
        }
        else if ( !formats.equals( other.formats ) )
        {
            return false;
        }
        return true;
    }

}
