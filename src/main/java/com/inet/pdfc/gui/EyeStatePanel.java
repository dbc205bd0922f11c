/*
 * Adds an eye symbol to the east end of the checkbox section's header, with three states: NONE
 * (not drawn), OFF (gray) and ON (blue). Clicking the eye switches between OFF and ON, but only
 * while the section is expanded and the state is not NONE, and each change fires EYESTATE_CHANGED.
 * A collapsed section draws the eye at 30% opacity, and a SELECTION_CHANGED listener repaints it
 * whenever that event fires.
 */
package com.inet.pdfc.gui;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A checkbox section with an eye symbol that can be toggled on or off.
 */
public class EyeStatePanel extends CheckBoxSection {

    /** Event value**/
    public static final String EYESTATE_CHANGED = "PROP_EYESTATE_CHANGED";

    /**
     * Assigned in createHeader, which the superclass constructor calls before this class's field
     * initializers run. An explicit initializer here would run afterwards and replace the label.
     */
    private JLabel eyeLabel;

    /**
     * Different EyeStates.
     */
    public enum EyeState {
        /**
         * NONE hides the eye and blocks clicks, while OFF and ON are the two states a click
         * switches between.
         */
        NONE, OFF, ON;
    }

    /**
     * This initializer runs only after the superclass constructor returns, so header code run
     * during that constructor sees null here, not NONE.
     */
    private EyeState eyeState = EyeState.NONE;
    
    /**
     * Creates the panel.
     * 
     * @param title {@inheritDoc}
     */
    public EyeStatePanel(String title) {
        super(title);

        addPropertyChangeListener(SELECTION_CHANGED, new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent paramPropertyChangeEvent) {
                // The eye's opacity depends on isExpanded, so it is redrawn once the expand state
                // has settled. While the state is NONE there is nothing to redraw.
                if (getEyeState() != EyeState.NONE) {
                    repaint();
                }
            }
        });
    }
    
    /**
     * Set EyeState-Label Tooltip
     * @param txt the tooltip text
     */
    public void setTooltipText( String txt )
    {
        eyeLabel.setToolTipText( txt );
    }

    @Override
    protected JPanel createHeader()
    {
        JPanel header = super.createHeader();
        eyeLabel = new JLabel() {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);

                if (eyeState != EyeState.NONE) {

                    // A collapsed section draws the eye with SRC_OVER at alpha 0.3. The old
                    // composite is put back afterwards so later painting with the shared Graphics
                    // is unaffected.
                    boolean semiTransparent = !isExpanded();
                    Graphics2D g2 = (Graphics2D) g;
                    Composite old = g2.getComposite();
                    if (semiTransparent) {
                        g2.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, 0.3f ) );
                    }

                    int height = getHeight();
                    int width = getWidth();

                    g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );

                    g2.setColor( eyeState == EyeState.ON ? new Color( 24, 129, 227 ) : Color.GRAY );
                    // For the 21x21 preferred size, the outline starts at x 0, y 21/2-5 = 5 and is
                    // 20 wide and 10 high.
                    g2.draw( new Area( new Ellipse2D.Double( 0, height / 2 - 5, width - 1, 10 ) ) );

                    double d = 9;
                    // At width 21, the 9x9 iris starts at 10-4.5+0.5 = 6 and y 6, which centres it
                    // at (10.5, 10.5).
                    Area iris = new Area( new Ellipse2D.Double( width / 2 - d / 2 + 0.5, height / 2 - 4, d, 9 ) );
                    // Cuts a 2x2 highlight out of the filled iris, up and to the right of its
                    // centre (x 11, y 8 at 21x21).
                    iris.subtract( new Area( new Ellipse2D.Double( width / 2 + 1.0, height / 2 - 2.0, 2, 2 ) ) );
                    g2.fill( iris );

                    if (semiTransparent) {
                        g2.setComposite( old );
                    }
                }
            }

            @Override
            public Dimension getPreferredSize()
            {
                // A fixed 21x21 size, which the ellipse offsets above are tuned to.
                return new Dimension(21,21);
            };
        };
        header.add( eyeLabel, BorderLayout.EAST );
        
        return header;
    }


    @Override
    protected void initListeners() {
        super.initListeners();

        eyeLabel.addMouseListener( new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Clicks on a collapsed section or on a NONE eye are ignored.
                if (getEyeState() != EyeState.NONE && isExpanded()) {
                    setEyeState( getEyeState() == EyeState.OFF ? EyeState.ON : EyeState.OFF );
                }
            }
        } );

        eyeLabel.addMouseListener( new MouseAdapter() {
            @Override
            public void mouseEntered( MouseEvent e )
            {
                // A null cursor makes the label use its parent's cursor. The choice is made on
                // every mouse entry, so it follows later expand changes.
                eyeLabel.setCursor( isExpanded() ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR ) : null);
            }
        } );
    }

    /**
     * Sets the state of the eye (no eye open eye).
     * 
     * @param eyeState The new state of the eye
     */
    public void setEyeState( EyeState eyeState ) {
        // Setting the current state again is a no-op: no event and no repaint.
        if ( this.eyeState != eyeState )
        {
            EyeState oldValue = this.eyeState;
            this.eyeState = eyeState;
            firePropertyChange( EYESTATE_CHANGED, oldValue, this.eyeState );
            eyeLabel.repaint();
        }
    }

    /**
     * Get the state of the eye (no eye open eye).
     * 
     * @return the state of the eye
     */
    public EyeState getEyeState() {
        return eyeState;
    }
}
