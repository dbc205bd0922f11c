package com.inet.pdfc.gui.settings;

import com.inet.pdfc.gui.ComparisonView;
import com.inet.pdfc.gui.GuiConstants;
import com.inet.pdfc.ui.GaussShadow;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.beans.Transient;

import javax.swing.JPanel;

/**
 * Panel that paints a shadow along its right edge
 */
public class SettingsShadowPanel extends JPanel implements GuiConstants {

    private GaussShadow shadow = new GaussShadow();

    private ComparisonView host;

    /**
     * creates new shadowpanel with a BorderLayout
     * @param host the comparison-view
     */
    public SettingsShadowPanel( ComparisonView host ) {
        super( new BorderLayout() );
        this.host = host;

        setBackground( lightText );
    }

    /**
     * Method that paints the shadow on this panel
     * @param g the Graphics to paint the shadow on
     */
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);

        Graphics2D g2 = (Graphics2D)g;
        int h = host.getViewportHeight();
        // The shadow strip starts at x = getWidth(), just past the right edge, and is 12 px wide.
        // It begins 6 px above the top and runs 6 + h tall, so a 200 px wide panel with h = 500
        // gives (200, -6, 12, 506), clipped to the panel's own bounds.
        Rectangle shadowR = new Rectangle( getWidth(), -6, 12, 6 + h );
        shadow.paintShadow( shadowR, new Rectangle( getSize()), g2, false ); 
    }

    /**
     * {@inheritDoc}
     */
    @Transient
    public Dimension getMinimumSize() {
        Dimension d = super.getMinimumSize();
        // Width never drops below 30 px, however small the content is. Height is left as computed.
        return new Dimension( Math.max( d.width, 30 ), d.height );
    }

    /**
     * {@inheritDoc}
     */
    @Transient
    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        return new Dimension( Math.max( d.width, 30 ), d.height );
    }
}
