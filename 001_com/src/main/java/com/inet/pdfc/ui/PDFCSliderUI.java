/*
 * Draws horizontal sliders from image pieces: a left cap, a tiled middle texture and a right cap,
 * plus a thumb icon and optional minimum and maximum labels under the track. The constructor loads
 * the images. installUI puts the thumb icon and minimum size into the UIManager before the Metal
 * setup runs, and reads the label colors once. While the slider is disabled, paintTrack and
 * paintThumb draw at half alpha. A custom track listener holds the pressed mouse event only while
 * the press is handled, and scrollDueToClickInTrack uses it to jump straight to the clicked value
 * instead of stepping by a block.
 */
package com.inet.pdfc.ui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.event.MouseEvent;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicSliderUI;
import javax.swing.plaf.metal.MetalSliderUI;

/**
 * A slider UI that is specially designed for use with PDF/C Viewer
 */
public class PDFCSliderUI extends MetalSliderUI {

    /**
     * JSlider property for the minimum value string
     */
    public static final String KEY_MINIMUM_VALUE = "KEY_MINIMUM_VALUE";

    /**
     * JSlider property for the maximum value string
     */
    public static final String KEY_MAXIMUM_VALUE = "KEY_MAXIMUM_VALUE";

    
    /**
     * Folder prefix for all slider images, resolved through UIUtils.getUIIcon.
     */
    private static String PATH = "slider/";
        
    private ImageIcon leftTrackIcon;
    private ImageIcon rightTrackIcon;
    /**
     * The middle track piece copied into an ARGB image, because TexturePaint needs a
     * BufferedImage; it is repeated between the two caps.
     */
    private BufferedImage trackImage;

    /**
     * Set on the first installUI of this instance, so the two colors below are read from the
     * UIManager only once.
     */
    private boolean colorsInitialized;
    private Color disabledTextColor;
    private Color labelColor;

    /**
     * Non-null only while the track listener's mousePressed is running.
     */
    private MouseEvent currentMouseEvent;

    /**
     * Constructor
     */
    public PDFCSliderUI()
    {
        initUI();
    }

    @Override
    protected BasicSliderUI.TrackListener createTrackListener( JSlider pSlider )
    {
        return new BasicSliderUI.TrackListener() {
            /**
             * stores the current mouse event
             */
            @Override
            public void mousePressed( MouseEvent pEvent )
            {
                currentMouseEvent = pEvent;
                super.mousePressed( pEvent );
                // Cleared afterwards, so any call to scrollDueToClickInTrack outside a press gets
                // the default behavior.
                currentMouseEvent = null;
            }
        };
    }

    private void initUI()
    {
        leftTrackIcon = UIUtils.getUIIcon(PATH + "SliderBar_03.png");
        rightTrackIcon = UIUtils.getUIIcon(PATH + "SliderBar_06.png");
        ImageIcon sliderTrack = UIUtils.getUIIcon(PATH + "SliderBar_04.png");
        // Runs from the constructor, before installUI assigns slider, so the image observer passed
        // below is null.
        trackImage = new BufferedImage( sliderTrack.getIconWidth(), sliderTrack.getIconHeight(), BufferedImage.TYPE_INT_ARGB );
        Graphics2D g2D = trackImage.createGraphics();
        g2D.drawImage( sliderTrack.getImage(), 0, 0, slider );
        g2D.dispose();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void installUI( JComponent pComponent )
    {
        UIManager.put( "Slider.horizontalThumbIcon",
                UIUtils.getUIIcon(PATH + "SliderPicker.png"));
        UIManager.put( "Slider.minimumHorizontalSize", new Dimension( 40, 30 ) );

        if( !colorsInitialized ) {
            disabledTextColor = UIManager.getColor( "RadioButton.disabledText" );
            labelColor = UIManager.getColor( "Button.foreground" );
            colorsInitialized = true;
        }

        super.installUI( pComponent );
        slider.setOpaque( false );
    }

    @Override
    public Dimension getPreferredSize( JComponent pComponent )
    {
        boolean paintLabels = true;
        if( pComponent instanceof JSlider ) {
            paintLabels = ((JSlider)pComponent).getPaintLabels();
        }
        // Fixed size of 100 wide, with a height of 30 when labels are painted, to leave room under
        // the track, and 19 otherwise; a component that is not a JSlider counts as painting
        // labels.
        return new Dimension( 100, paintLabels ? 30 : 19 );
    }

    public static ComponentUI createUI( final JComponent pComponent )
    {
        return (new PDFCSliderUI());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void paintThumb( Graphics pGFX )
    {
        Graphics2D g2d = (Graphics2D) pGFX;
        Composite oldComposite = g2d.getComposite();
        if( !slider.isEnabled() ) {
            if( oldComposite instanceof AlphaComposite ) {
                // When disabled, the current alpha is halved, e.g. 0.8 becomes 0.4, so the thumb
                // fades even inside an already translucent context.
                g2d.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, ((AlphaComposite)oldComposite).getAlpha() * 0.5f ) );
            } else {
                g2d.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, .5f ) );
            }
        }

        super.paintThumb( pGFX );

        if( !slider.isEnabled() ) {
            // Restored only in the disabled case, the only case where the composite was changed.
            g2d.setComposite( oldComposite );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void paintTrack( Graphics pGFX )
    {
        Graphics2D g2d = (Graphics2D) pGFX;
        Rectangle trackBounds = trackRect;

        // The tiled middle starts 4 pixels before the end of the left cap, which is drawn 4 pixels
        // left of the track, and ends 3 pixels into the right cap. Example: track x 10, width 200
        // and caps 8 wide give x1 = 14 and x2 = 205, so the middle fill is 191 pixels wide.
        int x1 = trackBounds.x + leftTrackIcon.getIconWidth() - 4;
        int x2 = trackBounds.x + trackBounds.width - rightTrackIcon.getIconWidth() + 3;

        Composite oldComposite = g2d.getComposite();
        if( !slider.isEnabled() ) {
            if( oldComposite instanceof AlphaComposite ) {
                g2d.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, ((AlphaComposite)oldComposite).getAlpha() * 0.5f ) );
            } else {
                g2d.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, .5f ) );
            }
        }
        leftTrackIcon.paintIcon( slider, g2d, trackBounds.x - 4, 0 );
        // The texture is anchored at 0,0 at its own size, and the fill below is exactly one image
        // high, so it repeats horizontally only.
        g2d.setPaint( new TexturePaint( trackImage, new Rectangle2D.Double( 0, 0, trackImage.getWidth(), trackImage.getHeight() ) ) );
        g2d.fillRect( x1, 0, x2 - x1, trackImage.getHeight() );
        rightTrackIcon.paintIcon( slider, g2d, x2, 0 );

        if( !slider.isEnabled() ) {
            g2d.setComposite( oldComposite );
        }

        if( slider.getPaintLabels() ) {
            final int textBaseLineDeltaY = 1;
            Color color = slider.isEnabled() ? labelColor : disabledTextColor;
            // Labels use a 10-point version of the current font and the colors captured in
            // installUI.
            Font font = g2d.getFont().deriveFont( 10f );
            g2d.setColor( color );

            Object minimumValue = slider.getClientProperty( KEY_MINIMUM_VALUE );
            // A KEY_MINIMUM_VALUE client property of any type replaces the number through its
            // toString; without it the slider minimum is shown.
            String minimumValueString = minimumValue != null ? minimumValue.toString() : String.valueOf( slider.getMinimum() );
            TextLayout sliderMinValueLabelTL = new TextLayout( minimumValueString, font, g2d.getFontRenderContext() );
            Rectangle sliderMinValueLabelBounds = sliderMinValueLabelTL.getBounds().getBounds();
            // The baseline is the track image height plus the text height plus 1, which puts the
            // label just under the track, aligned with the track's left edge.
            sliderMinValueLabelTL.draw( g2d, trackBounds.x, trackImage.getHeight() + sliderMinValueLabelBounds.height + textBaseLineDeltaY );

            Object maximumValue = slider.getClientProperty( KEY_MAXIMUM_VALUE );
            String maximumValueString = maximumValue != null ? maximumValue.toString() : String.valueOf( slider.getMaximum() );
            TextLayout sliderMaxValueLabelTL = new TextLayout( maximumValueString, font, g2d.getFontRenderContext() );
            Rectangle sliderMaxValueLabelBounds = sliderMaxValueLabelTL.getBounds().getBounds();
            // Right-aligned by subtracting the text width from the track's right end.
            sliderMaxValueLabelTL.draw( g2d, trackBounds.x + trackBounds.width - sliderMaxValueLabelBounds.width,
                    trackImage.getHeight() + sliderMaxValueLabelBounds.height + textBaseLineDeltaY );
        }
    }

    @Override
    protected void calculateThumbLocation()
    {
        // super updates the x value only so ensure thumb y location
        super.calculateThumbLocation();
        // Fixed at 2 to line up the thumb with the track images, which are drawn at y 0.
        thumbRect.y= 2;
    }

    /**
     * Returns the live rectangle laid out by the base UI, not a copy.
     */
    public Rectangle getTrackRect()
    {
        return trackRect;
    }

    @Override
    protected void scrollDueToClickInTrack( int pDirection )
    {
        // During a press the value jumps to the one under the pointer, e.g. a click three quarters
        // along a 0 to 100 horizontal track sets about 75. Otherwise the base block scroll in
        // pDirection applies.
        if( currentMouseEvent != null ) {
            int value = slider.getValue();
            if( slider.getOrientation() == JSlider.HORIZONTAL ) {
                value = valueForXPosition( currentMouseEvent.getX() );
            } else if( slider.getOrientation() == JSlider.VERTICAL ) {
                value = valueForYPosition( currentMouseEvent.getY() );
            }
            slider.setValue( value );
        } else {
            super.scrollDueToClickInTrack( pDirection );
        }
    }
}
