/*
 * Base for page annotations: it stores the annotation rectangle, optional appearance-state entries
 * and the annotation flags, and writes them as the common /Type/Annot entries that subclasses
 * extend. The rectangle comes from the second constructor or from setRect. Appearances are added
 * one at a time, and the first two can be read back. The /AS state name is written only while
 * every added appearance has a value name.
 */
package com.inet.report.pdf.objects;

import com.inet.report.biff.OutputBuffer;
import com.inet.report.pdf.form.AppearanceStates;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * An annotation to be shown on a page.
 */
public abstract class PdfAnnotation extends PdfBlockObject implements StreamWritable {

    private double left;
    private double bottom;
    private double right;
    private double top;

    private List<AppearanceStates> appearances;
    /**
     * Default appearance state name. It is cleared to null during writing as soon as an appearance
     * without a value name is met, and it stays null for all later writes.
     */
    private String appearanceState = "Off";
    /**
     * The default 4 sets the PDF Print flag; setting 0 suppresses the /F entry entirely.
     */
    private int flags = 4;

    private Rectangle2D bounds;

    protected PdfAnnotation( PdfDocumentContext resourcePool, WriteMode writeType ) {
        super( resourcePool, writeType );
    }

    protected PdfAnnotation( PdfDocumentContext resourcePool, WriteMode writeType, double left, double bottom, double right, double top ) {
        super( resourcePool, writeType );
        this.left = left;
        this.bottom = bottom;
        this.right = right;
        this.top = top;
    }

    @Override
    protected void writeEntries( OutputBuffer out ) {
        out.writeString( "/Type/Annot/Rect[" );
        out.writeNumber( left, 3, true );
        out.write( ' ' );
        out.writeNumber( bottom, 3, true );
        out.write( ' ' );
        out.writeNumber( right, 3, true );
        out.write( ' ' );
        out.writeNumber( top, 3, true );
        out.writeString( "]\n" );

        // A null list and an empty list both skip the /AP dictionary, and with it the /AS entry.
        if( appearances != null && appearances.size() != 0 ) {
            out.writeString( "/AP<<" );
            for( AppearanceStates appearanceStates : appearances ) {
                appearanceStates.writeTo2( out );
                if ( appearanceStates.getValueName() == null && appearanceState != null) {
                    appearanceState = null;
                }
            }
            out.write( '\n' );
            out.writeString( ">>" );
            if( appearanceState != null ) {
                out.writeString( "/AS/"+appearanceState );
            }
        }

        if ( flags != 0 ) {
            out.writeString( "/F " );
            out.writeIntAsString( flags );
        }
    }

    public AppearanceStates getFirstAppearance() {
        return appearances != null && appearances.size() != 0 ? appearances.get( 0 ) : null;
    }

    public AppearanceStates getSecondAppearance() {
        return appearances != null && appearances.size() > 1 ? appearances.get( 1 ) : null;
    }

    public void addAppearance( AppearanceStates appearanceStates ) {
        if( appearances == null ) {
            appearances = new ArrayList<AppearanceStates>();
        }
        appearances.add( appearanceStates );
    }

    /**
     * Writes only the dictionary entries, without the surrounding << >> that writeObject adds.
     */
    public void writeTo3( OutputBuffer out ) {
        writeEntries( out );
    }

    public Rectangle2D getBounds() {
        return bounds;
    }

    public void setBounds( Rectangle2D bounds ) {
        this.bounds = bounds;
    }

    public void setFlags( int flags ) {
        this.flags = flags;
    }

    public void setRect( double left, double bottom, double right, double top ) {
        this.left = left;
        this.bottom = bottom;
        this.right = right;
        this.top = top;
    }

}
