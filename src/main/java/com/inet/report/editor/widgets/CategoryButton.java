/*
 * A tile-style button that shows a category's label under its icon and paints its own rounded
 * fill, hover outline and dashed focus ring around the basic button rendering. It listens to its
 * own mouse events. Those events set the hovered and pressed flags and request a repaint, and
 * paint reads the flags together with the model's armed state. setBackground works out the border
 * and fill colours from each new background, so both follow it. setUI installs the basic button
 * UI, whatever UI is passed in.
 */
package com.inet.report.editor.widgets;

import com.inet.report.config.model.Category;
import com.inet.report.validation.UiHelper;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.ButtonUI;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * Implements a category button
 */
public class CategoryButton extends JButton implements MouseListener
{

    public final static String CATEGORY_KEY = "CATEGORY_KEY";

    /**
     * Set while the pointer is over the button; paint then draws the solid outline.
     */
    private boolean hovered = false;

    /**
     * Set between mouse press and release; paint then fills the rounded background.
     */
    private boolean pressed = false;

    private Color borderColor;

    private Color fillColor;

    /**
     * Builds a new category button using the given category to setup the label, the tooltip and the icon.
     * 
     * @param category the category to use
     */
    public CategoryButton( Category category )
    {
        super( category.getLabel() );
        setName( category.getKey() );
        setToolTipText( category.getDescription() );
        setBorder( new EmptyBorder( 5, 5, 5, 5 ) );
        setOpaque( false );
        setVerticalTextPosition( SwingConstants.BOTTOM );
        setHorizontalTextPosition( SwingConstants.CENTER );
        applyIcon( category );
        // Sends the current background through the overridden setBackground so borderColor and
        // fillColor get computed; without it they would stay null until some background is set.
        setBackground( getBackground() );

        addMouseListener( this );
    }

    private void applyIcon( Category category )
    {

        setIcon( UiHelper.loadIcon( category.getIcon() ) );
    }

    /** {@inheritDoc} */
    @Override
    public Dimension getPreferredSize()
    {
        // Fixed at 110 by 70 pixels, whatever the size of the label or icon.
        return new Dimension( 110, 70 );
    }

    /** {@inheritDoc} */
    @Override
    public void setBackground( Color bg )
    {
        super.setBackground( bg );
        // The border is adjusted by the larger factor 0.2 and the fill by 0.03, so the outline
        // stands out more than the pressed fill.
        this.borderColor = UiHelper.adjustBrightness( 0.2f, bg );
        fillColor = UiHelper.adjustBrightness( 0.03f, bg );
    }

    /** {@inheritDoc} */
    @Override
    public void paint( Graphics g )
    {
        ButtonModel model = getModel();
        boolean armed = model == null ? false : model.isArmed();

        Graphics2D g2 = (Graphics2D)g;
        g2.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR );
        g2.setRenderingHint( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY );
        g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
        // The fill is drawn before super.paint so the icon and text land on top of it.
        if( pressed || armed )
        {
            g.setColor( fillColor );
            g.fillRoundRect( 0, 0, getWidth() - 1, getHeight() - 1, 10, 10 );
        }

        super.paint( g );

        if( hovered || armed )
        {
            g.setColor( borderColor );
            g.drawRoundRect( 0, 0, getWidth() - 1, getHeight() - 1, 10, 10 );
        }
        if( hasFocus() )
        {
            g.setColor( borderColor );
            // Dashed line of 4 pixels on and 3 off; setting it on g2 also affects g because both
            // are the same object.
            g2.setStroke( new BasicStroke( 1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, new float[] {4, 3}, 0 ) );
            // Inset by 2 pixels on every side (width minus 5 instead of minus 1), so the focus
            // ring sits inside the hover outline.
            g.drawRoundRect( 2, 2, getWidth() - 5, getHeight() - 5, 10, 10 );

        }
    }

    /** {@inheritDoc} */
    @Override
    public void setUI( ButtonUI ui )
    {
        super.setUI( BasicButtonUI.createUI( this ) );
    }

    /** {@inheritDoc} */
    @Override
    public void mouseClicked( MouseEvent e )
    {
        // nothing to do
    }

    /** {@inheritDoc} */
    @Override
    public void mouseEntered( MouseEvent e )
    {
        hovered = true;
        repaint();
    }

    /** {@inheritDoc} */
    @Override
    public void mouseExited( MouseEvent e )
    {
        hovered = false;
        repaint();
    }

    /** {@inheritDoc} */
    @Override
    public void mousePressed( MouseEvent e )
    {
        pressed = true;
        repaint();
    }

    /** {@inheritDoc} */
    @Override
    public void mouseReleased( MouseEvent e )
    {
        pressed = false;
        repaint();
    }

}
