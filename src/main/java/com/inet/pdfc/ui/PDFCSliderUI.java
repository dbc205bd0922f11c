package com.inet.pdfc.ui;

import com.inet.swing.image.RetinaImageIcon;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.font.TextLayout;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalSliderUI;

/**
 * Graphic and functional design for a {@link JSlider}.
 * <br>
 * If labels are painted, the minimum and maximum values are shown under the slider. They can be replaced by
 * setting the client properties KEY_MINIMUM_VALUE and KEY_MAXIMUM_VALUE.
 * <br>
 *
 */
public class PDFCSliderUI extends MetalSliderUI
{

    /**
     * Key for the minimum value rendered under the slider. The value's string form is shown.
     * {@link JSlider#putClientProperty(Object, Object)}
     */
    public static final String KEY_MINIMUM_VALUE = "KEY_MINIMUM_VALUE";
    /**
     * Key for the maximum value rendered under the slider. The value's string form is shown.
     * {@link JSlider#putClientProperty(Object, Object)}
     */
    public static final String KEY_MAXIMUM_VALUE = "KEY_MAXIMUM_VALUE";

    /**
     * Icons are loaded per UI instance in the constructor, from under this prefix.
     */
    private static String iconPathPrefix = "slider/";

    private ImageIcon trackStartIcon;
    private ImageIcon trackEndIcon;
    private RetinaImageIcon trackMiddleIcon;

    private ImageIcon trackStartDisabledIcon;
    private ImageIcon trackEndDisabledIcon;
    private RetinaImageIcon trackMiddleDisabledIcon;


    private boolean colorsLoaded;

    private Color disabledTextColor;
    private Color labelColor;


    /**
     * Default constructor
     */
    public PDFCSliderUI()
    {
        super();
        initUI();
    }


    /**
     * Creates a TrackListener to track the movement of the slider. Is used to store the Mouse-Event.
     *
     * @param slider the slider
     * @return listener
     */
    @Override
    protected TrackListener createTrackListener(JSlider slider)
    {
        // Holds the press event only while super.mousePressed runs, so the scrollDueToClickInTrack
        // it triggers can read the click position. Later calls see null and fall back to stepping.
        return new TrackListener()
        {
            @Override
            public void mousePressed( MouseEvent e )
            {
                pressEvent = e;
                super.mousePressed( e );
                pressEvent = null;
            }
        };
    }

    /**
     * Non-null only during mousePressed.
     */
    private MouseEvent pressEvent;


    private void initUI()
    {
        trackStartIcon = UIUtils.getUIIcon( iconPathPrefix + "SliderBar_03.png" );
        trackEndIcon = UIUtils.getUIIcon( iconPathPrefix + "SliderBar_06.png" );
        trackMiddleIcon = UIUtils.getUIIcon( iconPathPrefix + "SliderBar_04.png" );

        trackStartDisabledIcon = UIUtils.getUIIcon( iconPathPrefix + "SliderBar_03_transparent.png" );
        trackEndDisabledIcon = UIUtils.getUIIcon( iconPathPrefix + "SliderBar_06_transparent.png" );
        trackMiddleDisabledIcon = UIUtils.getUIIcon( iconPathPrefix + "SliderBar_04_transparent.png" );
    }


    @Override
    public void installUI( JComponent c )
    {
        // These UIManager entries are global and affect every slider installed later. They must be
        // set before super.installUI, which reads the thumb icon.
        UIManager.put( "Slider.horizontalThumbIcon",
            UIUtils.getUIIcon( iconPathPrefix + "SliderPicker.png" ) );

        UIManager.put( "Slider.minimumHorizontalSize", new Dimension(40,30) );

        // The colors are read on the first install of this UI instance only.
        if( !colorsLoaded )
        {
            disabledTextColor = UIManager.getColor( "RadioButton.disabledText" );
            labelColor = UIManager.getColor( "Button.foreground" );
            colorsLoaded = true;
        }

        super.installUI( c );
        // Set after super.installUI so the defaults cannot overwrite it.
        slider.setOpaque( false );
    }


    @Override
    public Dimension getPreferredSize(JComponent c)
    {
        boolean paintLabels = true;
        if( c instanceof JSlider )
        {
            paintLabels = ( (JSlider)c ).getPaintLabels();
        }
        // A fixed 100 wide: 30 tall with labels, 19 without. A component that is not a JSlider
        // counts as having labels.
        return new Dimension( 100, paintLabels ? 30 : 19 );
    }


    /**
     * Create an UI for a component.
     * 
     * @param c the component
     * @return the UI
     */
    public static ComponentUI createUI( JComponent c )
    {
        return new PDFCSliderUI();
    }


    @Override
    public void paintThumb( Graphics g )
    {
        Graphics2D g2 = (Graphics2D)g;
        Composite old = g2.getComposite();
        // A disabled slider draws its thumb at half the current alpha, e.g. 0.8 becomes 0.4. The
        // old composite is restored afterwards.
        if( !slider.isEnabled() )
        {
            if( old instanceof AlphaComposite )
            {
                g2.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER,
                    ( (AlphaComposite)old ).getAlpha() * 0.5f ) );
            }
            else
            {
                g2.setComposite(
                    AlphaComposite.getInstance( AlphaComposite.SRC_OVER, 0.5f ) );
            }
        }
        super.paintThumb( g );
        if( !slider.isEnabled() )
        {
            g2.setComposite( old );
        }
    }


    @Override
    public void paintTrack( Graphics g )
    {
        paintTrackIcons( g, trackStartIcon, trackEndIcon, trackMiddleIcon );
    }


    /**
     * Paints the track with the transparent icons.
     *
     * @param g the graphics
     */
    public void paintTransparentTrack( Graphics g )
    {
        paintTrackIcons( g, trackStartDisabledIcon, trackEndDisabledIcon, trackMiddleDisabledIcon );
    }


    /**
     * Paint the track from its three icons and, if enabled, the minimum and maximum labels.
     * 
     * @param g graphics
     * @param trackStartIcon the start image
     * @param trackEndIcon the end image
     * @param trackMiddleIcon the middle image
     */
    private void paintTrackIcons(Graphics g, ImageIcon trackStartIcon, ImageIcon trackEndIcon,
            RetinaImageIcon trackMiddleIcon)
    {
        Graphics2D g2d = (Graphics2D)g;
        Rectangle r = trackRect;
        // Start and end of the stretched middle part. The start icon is drawn 4 pixels left of the
        // track and the end icon overlaps by 3. E.g. track x 10, width 100, both icons 8 wide:
        // section1 14, section2 105.
        int section1 = r.x + trackStartIcon.getIconWidth() - 4;
        int section2 = r.x + r.width - trackEndIcon.getIconWidth() + 3;

        Composite old = g2d.getComposite();
        if( !slider.isEnabled() )
        {
            if( old instanceof AlphaComposite )
            {
                g2d.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER,
                    ((AlphaComposite) old).getAlpha() * 0.5f ) );
            }
            else
            {
                g2d.setComposite(
                    AlphaComposite.getInstance( AlphaComposite.SRC_OVER, 0.5f ) );
            }
        }

        // Render optimized icons
        trackStartIcon.paintIcon( slider, g2d, r.x - 4, 0 );

        // The middle image is stretched between section1 and section2. Its x positions are
        // multiplied by the scale the callback receives.
        trackMiddleIcon.paintIcon( g2d, (img, scale) -> {
            g2d.drawImage( img, section1 * scale, 0, section2 * scale, img.getHeight( null ), 0, 0, img.getWidth(
                    null ), img.getHeight( null ), null );
        } );

        trackEndIcon.paintIcon( slider, g2d, section2, 0 );

        // Restored before the labels so they are not dimmed by alpha; disabled labels get
        // disabledTextColor instead.
        if( !slider.isEnabled() )
        {
            g2d.setComposite( old );
        }
        if( slider.getPaintLabels() )
        {
            int space = 1;

            Color c = slider.isEnabled() ? labelColor : disabledTextColor;
            Font font = g2d.getFont().deriveFont( 10f );
            g2d.setColor( c );

            Object prop = slider.getClientProperty( KEY_MINIMUM_VALUE );
            // A set client property is shown in its string form; otherwise the numeric minimum.
            String s = prop != null ? prop.toString() : String.valueOf( slider.getMinimum() );

            TextLayout tl = new TextLayout( s, font, g2d.getFontRenderContext() );
            Rectangle bounds = tl.getBounds().getBounds();
            // The baseline sits below the track icon. The minimum label is left-aligned at the
            // track start.
            tl.draw( g2d, r.x, trackMiddleIcon.getIconHeight() + bounds.height + space );

            prop = slider.getClientProperty( KEY_MAXIMUM_VALUE );
            s = prop != null ? prop.toString() : String.valueOf( slider.getMaximum() );
            tl = new TextLayout( s, font, g2d.getFontRenderContext() );
            bounds = tl.getBounds().getBounds();
            // The maximum label is right-aligned to the track end.
            tl.draw( g2d, r.x + r.width - bounds.width,
                trackMiddleIcon.getIconHeight() + bounds.height + space );
        }
    }

    /**
     * Calculate the location/dimensions of the slider's thumb.
     *
     * @see #trackRect
     * @see #thumbRect
     */
    @Override
    protected void calculateThumbLocation()
    {
        super.calculateThumbLocation();
        // The thumb's vertical position is fixed at 2, whatever the superclass computes.
        thumbRect.y = 2;
    }

    public Rectangle getTrackRect()
    {
        // Returns the live trackRect, not a copy.
        return trackRect;
    }

    @Override
    protected void scrollDueToClickInTrack(int dir)
    {
        // A click in the track jumps straight to the clicked value instead of a block step. Any
        // orientation other than horizontal or vertical keeps the current value.
        if (pressEvent != null)
        {
            // Get the mouse position.
            int value = slider.getValue();
            if( this.slider.getOrientation() == JSlider.HORIZONTAL )
            {
                value = valueForXPosition( pressEvent.getX() );
            }
            else if(this.slider.getOrientation() == JSlider.VERTICAL)
            {
                value = valueForYPosition( pressEvent.getY() );
            }
            slider.setValue( value );
        }
        else
        {
            // Without a stored press event the default block scroll in direction dir applies.
            super.scrollDueToClickInTrack( dir );
        }
    }


}
