/*
 * Provides a grey panel whose child label paints a dark red corner triangle with a white cross. A
 * click inside that triangle calls WindowRegistration to unregister the main window. The label's
 * paint override and its click listener share one closeArea path. The first paint builds that path
 * and later clicks test against it. The panel's own paint draws its children first and then a
 * Gauss shadow on top of them.
 */
package com.inet.pdfc.gui;

import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.ui.GaussShadow;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Panel content for the {@link MainWindow} with its own shadow and close button.
 *
 */
public class ClosablePanel extends JPanel implements Palette
{
    /**
     * Shadow of the red close triangle, painted inside the label before the triangle is filled.
     */
    private GaussShadow panelShadow = new GaussShadow();

    private GaussShadow buttonShadow = new GaussShadow();

    private Rectangle shadowBounds = new Rectangle(-6, -6, 6, 6);

    private JLabel closeButton;

    /**
     * Path that is both painted and hit-tested; built once on the first label paint, so it keeps
     * the panel size of that moment.
     */
    private GeneralPath closeArea;

    /**
     * Create a new instance
     * 
     * @param mainWindow the parent
     */
    public ClosablePanel( final MainWindow mainWindow )
    {
        setBackground( lightGrey );
        setLayout( new BorderLayout() );
        closeButton = new JLabel( "" )
        {
            @Override
            public void paint( Graphics g )
            {
                Graphics2D g2 = ( (Graphics2D)g );
                // Uses the outer panel's size at origin 0,0 and lowered by 3 pixels, so the
                // drawing leaves a 3 pixel strip free at the top.
                Rectangle bounds = ClosablePanel.this.getBounds();
                bounds.x = 0;
                bounds.y = 0;
                bounds.y += 3;
                bounds.height -= 3;
                g2.setClip( bounds );
                g2.setColor( Color.RED.darker() );

                if( closeArea == null )
                {
                    closeArea = new GeneralPath();
                    // The corners reach 6 pixels past the left and right edges, and the y values
                    // move by 6 times height/width, so the diagonal keeps its slope while the clip
                    // hides the overhang. Example: bounds 0,3,30x27 give ratio 0.9 and corners
                    // (-6,35.4), (36,-2.4), (36,35.4), which fill the lower right half.
                    double ration = bounds.getHeight() / bounds.getWidth();
                    double x1 = bounds.getMinX() - 6;
                    double x2 = bounds.getMaxX() + 6;
                    double y1 = bounds.getMaxY() + 6 * ration;
                    double y2 = bounds.getMinY() - 6 * ration;
                    closeArea.moveTo( x1, y1 );
                    closeArea.lineTo( x2, y2 );
                    closeArea.lineTo( x2, y1 );
                    closeArea.closePath();
                }
                buttonShadow.paintShadow( closeArea, getBounds(), g2, false );
                g2.fill( closeArea );
                g2.setColor( Color.WHITE );
                g2.setStroke( new BasicStroke( 2 ) );
                // Arm length is half the smaller side minus one, ending 2 pixels inside the bottom
                // right corner; for 30x27 at y 3 the lines span (16,16) to (28,28).
                int v = Math.min( bounds.height / 2 - 1, bounds.width / 2 - 1 );
                int x2 = bounds.x + bounds.width - 2;
                int y2 = bounds.y + bounds.height - 2;
                Object old = g2.getRenderingHint( RenderingHints.KEY_ANTIALIASING );
                g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
                g2.setStroke( new BasicStroke( 2.1f ) );
                g2.drawLine( x2 - v, y2 - v, x2, y2 );
                g2.drawLine( x2 - v, y2, x2, y2 - v );
                g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, old );
            }
        };
        closeButton.setToolTipText( Msg.getMsg( "Tooltip.CloseGUI" ) );//$NON-NLS-1$
        closeButton.addMouseListener( new MouseAdapter()
        {
            @Override
            public void mouseClicked( MouseEvent e )
            {
                final Point point = e.getPoint();
                // The click is moved 2 pixels down before the test, and only points inside the
                // triangle trigger closing; the label's upper left half ignores clicks.
                point.y += 2;
                if( closeArea.contains( point ) )
                {
                    // close the GUI
                    new WindowRegistration( mainWindow ).setRegistered( false );
                }
            }
        } );
        add( closeButton, BorderLayout.CENTER );
    }

    @Override
    public void paint( Graphics g )
    {
        // Children first, so the shadow drawn afterwards lies on top of them.
        super.paint( g );
        paintShadow( (Graphics2D)g );
    }

    /**
     * Draw the shadow around the component.
     * 
     * @param g2 the graphics context
     */
    private void paintShadow( final Graphics2D g2 )
    {
        panelShadow.paintShadow( shadowBounds, getBounds(), g2, false );
    }
}
