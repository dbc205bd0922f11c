package com.inet.pdfc.gui.config;

import com.inet.pdfc.gui.TooltipPopup;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.ui.PDFCSliderUI;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.plaf.SliderUI;

/**
 * Shows a tooltip for a slider. Instead of using the default tooltip on a slider, this tooltip is displayed
 * above the slider's handle.
 */
public class SliderTooltipListener extends MouseAdapter
{

    /** Last slider value, compared to all incoming, replaced on every update */
    private int lastValue;

    /** The slider this listener listens to. */
    private JSlider slider;

    /** The label key that explains the value. */
    private String labelKey;

    /**
     * Creates a new instance listening to the slider and explaining the slider's value by the label key.
     * 
     * @param slider the slider to listen to
     * @param labelKey the label key explaining the value
     */
    public SliderTooltipListener( JSlider slider, String labelKey )
    {
        this.slider = slider;
        this.labelKey = labelKey;
    }

    /*
     * (non-Javadoc)
     * @see java.awt.event.MouseAdapter#mouseEntered(java.awt.event.MouseEvent)
     */
    @Override
    public void mouseEntered( MouseEvent e )
    {
        // Remembering the value lets drag and click re-show the tooltip only when the value
        // actually changed.
        lastValue = slider.getValue();
        showTooltip();
    }

    /**
     * Shows a new tooltip near the slider.
     */
    private void showTooltip()
    {
        // A disabled slider shows no tooltip.
        if( !slider.isEnabled() )
            return;

        SliderUI ui = slider.getUI();
        Rectangle sliderBounds = null;
        // With PDFCSliderUI the track rectangle is used, so the tooltip follows the handle. Other
        // UIs fall back to the whole slider bounds.
        if( ui instanceof PDFCSliderUI )
            sliderBounds = ( (PDFCSliderUI)ui ).getTrackRect();
        else
            sliderBounds = slider.getBounds();

        if( sliderBounds != null )
        {
            // This assumes a 0 to 100 value range mapped linearly onto the track width. For
            // example, x 10, width 200 and value 25 give 10 + 200 * 25 / 100 = 60, placed 5 px
            // above the track. Multiplying before dividing keeps small values from truncating to
            // 0.
            Point x = new Point( sliderBounds.x + sliderBounds.width * slider.getValue() / 100, sliderBounds.y - 5 );
            Point y = slider.getLocationOnScreen();

            // Moves the point into screen coordinates by adding the slider's screen location.
            x.translate( y.x, y.y );
            TooltipPopup.TableBuilder htmlTable = new TooltipPopup.TableBuilder();
            // The value is followed by the pixel unit message, called with an empty argument.
            htmlTable.add( Msg.getMsg( labelKey ), slider.getValue() + Msg.getMsg( "Settings.ValuePixel", "" ) );
            TooltipPopup.getInstance().show( x.x, x.y, slider, TooltipPopup.buildHtml( htmlTable ) );
        }

    }

    /*
     * (non-Javadoc)
     * @see java.awt.event.MouseAdapter#mouseExited(java.awt.event.MouseEvent)
     */
    @Override
    public void mouseExited( MouseEvent e )
    {
        Point mousePoint = e.getLocationOnScreen();
        // An exit event can arrive while the pointer is still within the slider's area, so the
        // real position is checked before hiding.
        SwingUtilities.convertPointFromScreen( mousePoint, slider );

        // Hide tooltip only if mouse is no longer on slider
        if( !slider.contains( mousePoint ) )
            TooltipPopup.getInstance().hide();
    }

    /*
     * (non-Javadoc)
     * @see java.awt.event.MouseAdapter#mouseDragged(java.awt.event.MouseEvent)
     */
    @Override
    public void mouseDragged( MouseEvent e )
    {
        if( lastValue != slider.getValue() )
        {
            lastValue = slider.getValue();
            showTooltip();
        }
    }

    /*
     * (non-Javadoc)
     * @see java.awt.event.MouseAdapter#mouseClicked(java.awt.event.MouseEvent)
     */
    @Override
    public void mouseClicked( MouseEvent e )
    {
        if( lastValue != slider.getValue() )
        {
            lastValue = slider.getValue();
            showTooltip();
        }
    }
}
