package com.inet.pdfc.generator.model.forms;

import com.inet.annotations.InternalApi;
import com.inet.graphics.buffered.BufferedGraphics2D;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.model.ElementID;

import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Objects;

/**
 * Class for combining two fill patterns related to the two sides of a line.<br>
 * When a line is extended, merged or drawn into reverse, the fill colors might flip. This class allows keeping both
 * sides around and use them depending on the line drawing direction.<br>
 * <br>
 * If just a single paint is set, then no paint is set for the second side.
 */
@InternalApi
public class TwoSidedPaint implements Paint, Serializable {

    /**
     * A simple struct to include the source of the paint assignment. The reference to a paint position is the id in
     * the document, but <code>null</code> can also be used for other patterns.
     *
     * @see #pickPaint(SidePaint, SidePaint)
     */
    private static class SidePaint {

        private Paint paint;

        private ElementID elementId;

        public SidePaint( Paint paint, ElementID elementId) {
            this.paint = paint;
            this.elementId = elementId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof SidePaint)) return false;
            SidePaint sidePaint = (SidePaint) o;
            // Equality and the hash use only the paint. Source ids never affect whether two
            // SidePaints or TwoSidedPaints are equal.
            return Objects.equals( paint, sidePaint.paint );
        }

        @Override
        public int hashCode() {
            return Objects.hashCode( paint );
        }
    }

    /**
     * These fields are transient because SidePaint is not serializable. writeObject and readObject
     * transfer the paints by hand, and the ids are lost in the process.
     */
    private transient SidePaint leftPaint;

    private transient SidePaint rightPaint;

    private TwoSidedPaint() {}

    private TwoSidedPaint( SidePaint leftPaint, SidePaint rightPaint ) {
        this.leftPaint = leftPaint;
        this.rightPaint = rightPaint;
    }

    /**
     * Create a pattern with one side.
     *
     * @param paint the paint, can be null or two sided.
     * @param id the source of the paint.
     * @param leftSide true if the paint should be set to the left side, otherwise to the right side.
     */
    public TwoSidedPaint( Paint paint, ElementID id, boolean leftSide ) {
        assign( paint, id, leftSide );
    }

    /**
     * Create a pattern with two sides.
     *
     * @param paintLeft the paint of the left side, can be null.
     * @param idLeft the source of the left paint.
     * @param paintRigth the paint of the right side, can be null.
     * @param idRight the source of the right paint.
     */
    public TwoSidedPaint( Paint paintLeft, ElementID idLeft, Paint paintRigth, ElementID idRight ) {
        assign( paintLeft, idLeft, true );
        assign( paintRigth, idRight, false );
    }

    /**
     * Set the left or right side. If the new paint is a two sided paint, then both of its sides will be merged into
     * this paint, swapped if leftSide is false.
     *
     * @param paint the new paint, can be null or two sided.
     * @param elementId the source of the paint.
     * @param leftSide true if the paint should be set to the left, otherwise right will be set.
     */
    private void assign( Paint paint, ElementID elementId, boolean leftSide ) {
        // A two-sided paint is merged side by side through pickPaint instead of replacing the
        // current sides. leftSide false swaps its sides.
        if( paint instanceof TwoSidedPaint) {
            setTwoSided( ((TwoSidedPaint)paint), leftSide );
            return;
        }

        if( leftSide ) {
            leftPaint = paint != null ? new SidePaint( paint, elementId ) : null;
        } else {
            rightPaint = paint != null ? new SidePaint( paint, elementId ) : null;
        }
    }

    /**
     * Set a two sided pattern on this paint. This might keep the already set paint depending on the elementId of
     * both paints.
     *
     * @param paint the two-sided pattern.
     * @param sameDirection <code>true</code> if the paint should be applied to a same direction. Otherwise left and right side will be swapped.
     */
    public void setTwoSided( TwoSidedPaint paint, boolean sameDirection ) {
        // For each side the paint with the higher source id is kept. When the direction is
        // reversed, the incoming sides are crossed over.
        if( sameDirection ) {
            leftPaint = pickPaint( leftPaint, paint.leftPaint );
            rightPaint = pickPaint( rightPaint, paint.rightPaint );
        } else {
            rightPaint = pickPaint( rightPaint, paint.leftPaint );
            leftPaint = pickPaint( leftPaint, paint.rightPaint );
        }
    }

    /**
     * Compares the elementIds of two {@link SidePaint} and returns the one with the higher elementID. If only one
     * of them has a paint, that one is returned; if an elementID is missing, b is returned.
     *
     * @param a the lhs {@link SidePaint}.
     * @param b the rhs {@link SidePaint}.
     * @return the picked {@link SidePaint}.
     */
    private static SidePaint pickPaint( SidePaint a, SidePaint b ) {
        // A tie or a missing id goes to b, because a wins only when its id compares strictly
        // greater.
        if( a == null || a.paint == null ) {
            return b;
        }
        if( b == null || b.paint == null ) {
            return a;
        }
        if( a.elementId == null || b.elementId == null ) {
            return b;
        }
        return a.elementId.compareTo(b.elementId) > 0 ? a : b;
    }

    /**
     * Set the paint for the left side, if the current left side is already set then it will be set to the right side.
     * The right side will be overwritten in this case.
     *
     * @param paint the new paint for the left side.
     * @param source the source of the paint.
     */
    public void setSameSide( Paint paint, ElementID source ) {
        if( paint instanceof TwoSidedPaint) {
            assign( paint, source, true  );
            return;
        }

        // For a plain paint the left side is never overwritten. A second plain paint always
        // replaces the right side.
        if( leftPaint == null) {
            leftPaint = new SidePaint( paint, source );
        } else {
            rightPaint = new SidePaint( paint, source );
        }
    }

    /**
     * Set the paint for the other side. If the left side is not set yet, the paint is set to the left side, otherwise
     * the right side will be overwritten. A two sided paint is merged with swapped sides.
     *
     * @param paint the new paint for the other side.
     * @param source the source of the paint.
     */
    public void setOtherSide( Paint paint, ElementID source ) {
        if( paint instanceof TwoSidedPaint) {
            assign( paint, source, false  );
            return;
        }

        // For plain paints this acts exactly like setSameSide. The two differ only for two-sided
        // input, which is merged here with swapped sides.
        if( leftPaint == null ) {
            leftPaint = new SidePaint( paint, source );
        } else {
            rightPaint = new SidePaint( paint, source );
        }
    }

    /**
     * Get the paint from a specific side.
     *
     * @param leftSide true if the left side should be received, otherwise right side.
     * @return the the paint for the side, can be null.
     */
    public Paint getPaint( boolean leftSide ) {
        if( leftSide ) {
            return leftPaint != null ? leftPaint.paint : null;
        } else {
            return rightPaint != null ? rightPaint.paint : null;
        }
    }

    /**
     * Get any of the two paint. The paint of the left side is preferred.
     *
     * @return the paint of the left side if set, otherwise the right side.
     */
    public Paint getAny() {
        return leftPaint != null && leftPaint.paint != null ? leftPaint.paint : rightPaint != null ? rightPaint.paint : null;
    }

    /**
     * @return true if both sides have a paint and both paints are not equal to each other.
     */
    public boolean hasTwoPaints() {
        // The comparison uses SidePaint equality, so two sides with equal paints from different
        // sources count as one paint.
        return leftPaint != null && rightPaint != null && !Objects.equals( leftPaint, rightPaint );
    }

    /**
     * @return a value that indicate if this paint is transparent, or opaque.
     * @see Paint#getTransparency()
     * @see Transparency#OPAQUE
     * @see Transparency#BITMASK
     * @see Transparency#TRANSLUCENT
     */
    @Override
    public int getTransparency() {
        // At least one side must hold a paint. Otherwise getAny() returns null.
        return getAny().getTransparency();
    }

    /**
     * Creates and returns a PaintContext used to generate the colors for this paint.
     */
    @Override
    public PaintContext createContext( ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds, AffineTransform xform, RenderingHints hints ) {
        return getAny().createContext( cm, deviceBounds, userBounds, xform, hints );
    }

    /**
     * @return a copy of this class with the same paints
     */
    public TwoSidedPaint copy() {
        // The SidePaint instances are shared with the copy. This is fine because the setters
        // replace side references and never change an existing SidePaint.
        return new TwoSidedPaint( leftPaint, rightPaint );
    }

    /**
     * @return a copy of this class but with swapped sides.
     */
    public TwoSidedPaint copyInverse() {
        return new TwoSidedPaint( rightPaint, leftPaint );
    }

    @Override
    public int hashCode() {
        return Objects.hash( leftPaint, rightPaint );
    }

    @Override
    public boolean equals( Object obj ) {
        if( this == obj ) {
            return true;
        }
        if( !(obj instanceof TwoSidedPaint) ) {
            return false;
        }
        TwoSidedPaint other = (TwoSidedPaint)obj;
        return Objects.equals( this.leftPaint, other.leftPaint ) && Objects.equals( this.rightPaint, other.rightPaint );
    }

    /**
     * Write the paint to the stream. This supports paint that are not serializable by translating the content of the
     * non-serializable Paint into a Graphics2D list.
     *
     * @param out the stream to write.
     * @throws IOException Thrown if the write process failed.
     */
    private void writeObject( ObjectOutputStream out ) throws IOException {
        out.defaultWriteObject();
        // The left side is written before the right side, and readObject depends on that order.
        writePaint( getPaint( true ), out );
        writePaint( getPaint( false ), out );
    }

    /**
     * Read the paint from the stream. This supports paint that are not serializable by translating the content of the
     * stream via Graphics2D.
     *
     * @param in the stream to read.
     * @throws IOException Thrown if the read process failed.
     */
    private void readObject( ObjectInputStream in ) throws ClassNotFoundException, IOException {
        in.defaultReadObject();
        Paint left = readPaint( in );
        Paint right = readPaint( in );
        // Restored sides have no source id, so pickPaint prefers the competing side when merging.
        leftPaint = left != null ? new SidePaint( left, null ) : null;
        rightPaint = right != null ? new SidePaint( right, null ) : null;
    }

    /**
     * Write the paint to the stream. This supports paint that are not serializable by translating the content of the
     * non-serializable Paint into a Graphics2D list.
     *
     * @param p   the paint to write
     * @param out the stream to write.
     * @throws IOException Thrown if the write process failed.
     */
    public static void writePaint( Paint p, ObjectOutputStream out ) throws IOException {
        // The stream format is a boolean flag first. true means a plain object follows, which may
        // be null. false means the external form of a BufferedGraphics2D follows.
        if( p == null || p instanceof Serializable ) {
            out.writeBoolean( true );
            out.writeObject( p );
            return;
        }

        BufferedGraphics2D bg2d = new BufferedGraphics2D();
        boolean started = false;
        try {
            bg2d.setPaint( p );
            // Translate into a scratch stream first, so nothing reaches out unless the translation works.
            bg2d.writeExternal( new ObjectOutputStream( new ByteArrayOutputStream() ) );
            started = true;
            out.writeBoolean( false );
            bg2d.writeExternal( out );
        } catch( Exception e ) {
            if( started ) {
                throw e instanceof IOException ? (IOException)e : new IOException( e );
            }
            // If the translation fails, the paint is written as null, so a reader gets no paint
            // for this side.
            PDFCCore.LOGGER_CORE.warn( "Paint cannot be serialized and will be missing after deserialization: " + p.getClass().getName() );
            out.writeBoolean( true );
            out.writeObject( null );
        }
    }

    /**
     * Read the paint from the stream. This supports paint that are not serializable by translating the content of the
     * stream via Graphics2D.
     *
     * @param in the stream to read.
     * @throws IOException Thrown if the read process failed.
     */
    public static Paint readPaint( ObjectInputStream in ) throws ClassNotFoundException, IOException {
        boolean isSerializable = in.readBoolean();
        if( isSerializable ) {
            return (Paint)in.readObject();
        }

        BufferedGraphics2D bg2d = new BufferedGraphics2D();
        bg2d.readExternal( in );
        // The paint is the first parameter of the first recorded command, which corresponds to the
        // single setPaint call in writePaint.
        return (Paint)bg2d.getGraphicsProvider().getList().get( 0 ).getParameters()[0];
    }

    /**
     * Get a string representation of this paint
     *
     * @return a string representation of this paint.
     */
    @Override
    public String toString() {
        return "left=" + (leftPaint != null ? leftPaint.paint : null) + ", right=" + (rightPaint != null ? rightPaint.paint : null);
    }
}
