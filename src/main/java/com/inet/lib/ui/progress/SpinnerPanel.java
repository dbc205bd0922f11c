/*
 * Draws an animated ring of pill-shaped segments in shades of grey. A Swing timer started in the
 * constructor calls repaint every delay period. Each paint draws all segments into an off-screen
 * image, copies it to the screen and advances a color offset by one, so the shades appear to
 * rotate. The image, shapes and colors are built on the first paint from the panel's size then and
 * are never rebuilt.
 */
package com.inet.lib.ui.progress;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * A panel displaying a spinning segmented circle.
 */
class SpinnerPanel extends JPanel implements ActionListener {

    private static final int DEFAULT_SEGMENTS = 12;

    private static final double SEGMENT_RATIO = 2.5;

    private static final double WIDTH_RATIO = 0.25;

    private static final double HALF = 0.5;

    private static final int PADDING = 15;

    private static final int DEFAULT_DELAY_MS = 66;

    /**
     * Transparent ARGB image; every paint overwrites all segments in it.
     */
    private BufferedImage buffer;

    /** array of colors used for painting the segments */
    private Color[] colors;

    /** array segments represent the "squiggly" areas of the spinner */
    private Area[] segments;

    /** number of segments used for painting the spinner */
    private int segmentCount;

    private Timer timer;

    /** offset for animation, used for selecting colors */
    private int offset = 0;

    /**
     * The timer starts here, so the panel animates from creation until stopTimer is called.
     */
    public SpinnerPanel( int segmentCount, int delayMS ) {
        this.segmentCount = segmentCount;
        timer = new Timer( delayMS, this );
        timer.start();
    }

    public SpinnerPanel( int segmentCount ) {
        this( segmentCount, DEFAULT_DELAY_MS );
    }

    public SpinnerPanel() {
        this( DEFAULT_SEGMENTS );
    }

    @Override
    public void paint( Graphics g ) {
        super.paint( g );

        // BufferedImage rejects a zero width or height, so the panel must be laid out before its
        // first paint.
        if( buffer == null ) {
            createBuffer();
        }
        if( segments == null ) {
            segments = createSegments( segmentCount );
        }
        if( colors == null ) {
            colors = createColors();
        }

        Graphics2D g2d = (Graphics2D)buffer.getGraphics();

        g2d.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
        g2d.setRenderingHint( RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON );

        g2d.setColor( Color.BLACK );

        for( int i = 0; i < segments.length; i++ ) {
            // colors holds each shade twice, so i + offset stays in range; with 12 segments the
            // largest index is 11 + 11 = 22.
            g2d.setColor( colors[i + offset] );
            g2d.fill( segments[i] );
        }

        g.drawImage( buffer, 0, 0, this );

        // change color order
        if( offset == segments.length - 1 ) {
            offset = 0;
        } else {
            offset++;
        }
    }

    // create segment colors, alter intensity depending on offset
    private Color[] createColors() {
        Color[] colors = new Color[segments.length * 2];
        for( int i = 0; i < segments.length; i++ ) {
            // Integer division darkens low indices: 224 - 128 = 96 for i = 0, 224 - 64 = 160 for i
            // = 1, 224 - 10 = 214 for i = 11.
            int c = 0xe0 - (0x80 / (i + 1));
            colors[i] = new Color( c, c, c );
            colors[segments.length + i] = colors[i];
        }
        return colors;
    }

    /** create image buffer used for painting */
    private void createBuffer() {
        buffer = new BufferedImage( getWidth(), getHeight(), BufferedImage.TYPE_4BYTE_ABGR );
    }

    /** create segments of the spinner */
    private Area[] createSegments( int segmentCount ) {
        Area[] segments = new Area[segmentCount];

        Point2D.Double center = new Point2D.Double( getWidth() / 2, getHeight() / 2 );
        // For a 42 pixel wide panel the radius is 42 * 0.25 / 4 = 2.625, and with 12 segments
        // delta is 30 degrees.
        double radius = getWidth() * WIDTH_RATIO / 4;
        double delta = 2 * Math.PI / segmentCount;

        for( double i = 0; i < segmentCount; i++ ) {
            Area segment = createSegmentShape();

            AffineTransform translateCenter = AffineTransform.getTranslateInstance( center.getX(), center.getY() );
            // Puts the shape's left end radius / 0.25 (10.5 pixels at width 42) right of the
            // centre and radius above it.
            AffineTransform translateCircle = AffineTransform.getTranslateInstance( radius / WIDTH_RATIO, -radius );
            AffineTransform rotated = AffineTransform.getRotateInstance( -i * delta, center.getX(), center.getY() );

            AffineTransform at = new AffineTransform();
            at.concatenate( translateCenter );
            at.concatenate( translateCircle );

            // Each segment is placed at angle 0 and then rotated about the centre by -i * delta,
            // so segment i sits i steps counter-clockwise on screen.
            segment.transform( at );
            segment.transform( rotated );
            segments[(int)i] = segment;
        }
        return segments;
    }

    /** create a single segment transformable to the right area */
    private Area createSegmentShape() {
        double width = getWidth() * WIDTH_RATIO;
        double quarter = width / 4;
        // width is four quarters, so factor is always 2 and scaleY is 2 / 2.5 = 0.8.
        double factor = (width - 2 * quarter) / quarter;
        double scaleY = factor / SEGMENT_RATIO;

        // A bar capped by two circles of diameter quarter * 0.8; at width 42 the capsule is 8.4
        // long and 2.1 high.
        Rectangle2D rect = new Rectangle2D.Double( quarter * scaleY / 2, 0, quarter * factor, quarter * scaleY );
        Ellipse2D left = new Ellipse2D.Double( 0, 0, quarter * scaleY, quarter * scaleY );
        Ellipse2D right = new Ellipse2D.Double( quarter * factor + quarter * scaleY / 2, 0, quarter * scaleY, quarter * scaleY );

        Area segment = new Area( rect );
        segment.add( new Area( left ) );
        segment.add( new Area( right ) );
        return segment;
    }

    @Override
    public void actionPerformed( ActionEvent e ) {
        // Each timer tick asks for a repaint, and the paint that follows advances the offset.
        repaint();
    }

    void stopTimer() {
        timer.stop();
    }

}
