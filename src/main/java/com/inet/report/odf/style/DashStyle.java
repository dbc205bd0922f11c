/*
 * Describes a dashed or dotted stroke pattern for a given border line style and width, and writes
 * it as a `draw:stroke-dash` element. Two segment groups of one dash each, their lengths and the
 * gap are fixed in the constructor from the line style. `assignName` must run before writing,
 * because the name fills both name attributes and also takes part in `equals` and `hashCode`.
 */
package com.inet.report.odf.style;

import com.inet.report.ReportException2;
import com.inet.report.odf.util.OdfUnits;

import javax.xml.stream.XMLStreamException;

class DashStyle extends Style {

    enum CornerStyle {
        Rect, Round
    }

    /**
     * Fixed at `Round`, so the written `draw:style` attribute is `round` for every instance.
     */
    private final CornerStyle cornerStyle = CornerStyle.Round;
    private final int           dots1;
    private final float         dots1Length;
    private final int           dots2;
    private final float         dots2Length;
    private final float         distance;

    /**
     * All lengths scale with `width`; with width 2, DASHED gives dashes and gap of 10, DOTTED
     * gives 2, and any other style gives 0.
     */
    DashStyle( OdsArchive writer, CellBorder.LineStyle lineStyle, float width ) {
        super( writer, null );
        dots1 = 1;
        dots2 = 1;

        if( lineStyle == CellBorder.LineStyle.DASHED ) {
            dots1Length = width * 5;
            dots2Length = width * 5;
            distance = width * 5;
        } else if( lineStyle == CellBorder.LineStyle.DOTTED ) {
            dots1Length = width;
            dots2Length = width;
            distance = width;
        } else {
            dots1Length = 0.0f;
            dots2Length = 0.0f;
            distance = 0.0f;
        }
    }

    /**
     * For example, counter 3 yields the name `Dash_3`.
     */
    @Override
    void assignName( int counter ) {
        // The name is built from the given counter.
        setName( "Dash_" + counter );
    }

    @Override
    void writeOpeningTag() throws XMLStreamException, ReportException2 {
    }

    @Override
    void writeClosingTag() throws XMLStreamException, ReportException2 {
        OdsArchive writer = getWriter();

        // The element is opened and closed within this method, so it holds no nested content.
        writer.writeStartElement( "draw:stroke-dash" );
        // The same generated name serves as both the internal and the display name.
        writer.writeAttribute( "draw:name", getName() );
        writer.writeAttribute( "draw:display-name", getName() );

        if( cornerStyle == CornerStyle.Round ) {
            writer.writeAttribute( "draw:style", "round" );
        } else if( cornerStyle == CornerStyle.Rect ) {
            writer.writeAttribute( "draw:style", "rect" );
        }

        writer.writeAttribute( "draw:dots1", String.valueOf( dots1 ) );
        // Lengths are stored in the constructor's width unit and converted to centimetre strings
        // only here.
        writer.writeAttribute( "draw:dots1-length", OdfUnits.toCentimeters( dots1Length ) );
        writer.writeAttribute( "draw:dots2", String.valueOf( dots2 ) );
        writer.writeAttribute( "draw:dots2-length", OdfUnits.toCentimeters( dots2Length ) );
        writer.writeAttribute( "draw:distance", OdfUnits.toCentimeters( distance ) );
        writer.writeEndElement();
    }

    /**
     * Mixes every field and the name with the usual 31-multiplier scheme, matching the fields
     * `equals` compares, so equal styles hash alike.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + Float.floatToIntBits( distance );
        result = prime * result + dots1;
        result = prime * result + Float.floatToIntBits( dots1Length );
        result = prime * result + dots2;
        result = prime * result + Float.floatToIntBits( dots2Length );
        result = prime * result + ( ( cornerStyle == null ) ? 0 : cornerStyle.hashCode() );
        result = prime * result + ( ( getName() == null ) ? 0 : getName().hashCode() );
        return result;
    }

    @Override
    public boolean equals( Object obj ) {

        if( this == obj ) {
            return true;
        }
        if( !super.equals( obj ) ) {
            return false;
        }
        // Requires the exact same class, so a subclass instance never equals a `DashStyle`.
        if( getClass() != obj.getClass() ) {
            return false;
        }
        DashStyle other = (DashStyle)obj;
        // Floats are compared by bit pattern, so `0.0f` and `-0.0f` differ while NaN equals NaN,
        // consistent with `hashCode`.
        if( Float.floatToIntBits( distance ) != Float.floatToIntBits( other.distance ) ) {
            return false;
        }
        if( dots1 != other.dots1 ) {
            return false;
        }
        if( Float.floatToIntBits( dots1Length ) != Float.floatToIntBits( other.dots1Length ) ) {
            return false;
        }
        if( dots2 != other.dots2 ) {
            return false;
        }
        if( Float.floatToIntBits( dots2Length ) != Float.floatToIntBits( other.dots2Length ) ) {
            return false;
        }
        if( cornerStyle != other.cornerStyle ) {
            return false;
        }
        // Null-safe name check: two unnamed styles are equal here, while a named and an unnamed
        // one are not.
        if( getName() == null ) {
            if( other.getName() != null ) {
                return false;
            }
        } else if( !getName().equals( other.getName() ) ) {
            return false;
        }
        return true;
    }

}
