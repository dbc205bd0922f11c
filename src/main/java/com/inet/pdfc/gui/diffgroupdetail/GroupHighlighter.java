/*
 * Flashes a set of components over a comparison view for two seconds by putting them on the root
 * pane's glass pane, and builds the blank placeholder components used for that. createPlaceholder
 * adds a blank component to the page or overlap panel and positions it in that panel's
 * coordinates. highlight then hands such components to the glass pane, and one shared Swing timer
 * hides them again.
 */
package com.inet.pdfc.gui.diffgroupdetail;

import com.inet.lib.search.GlassPane;
import com.inet.pdfc.gui.ComparisonView;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Helper to highlight group difference
 */
public class GroupHighlighter {

    /**
     * Shared by all calls; holds the pending removal for the most recent highlight.
     */
    private static Timer highlightTimer;
    
    public static void highlight(final ComparisonView view, final List<JComponent> components)
    {
        JRootPane rootPane = SwingUtilities.getRootPane(view);
        // Without a root pane, for example when the view is not in a window, nothing is
        // highlighted.
        if(rootPane!=null)
        {
            Component glassPane = rootPane.getGlassPane();
            // An existing GlassPane is reused; otherwise a new antialiased one is installed with a
            // dark red colour.
            final GlassPane glass = glassPane instanceof GlassPane ? (GlassPane)glassPane : new GlassPane() {
                @Override
                public void paint(Graphics g)
                {
                    Graphics2D graphics2D = (Graphics2D)g;
                    graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    super.paint(g);
                }
            };
            if(glassPane!=glass)
            {
                glass.setColor(new Color(0xAA0000));
                rootPane.setGlassPane(glass);
            }
            
            // Hiding before adding and showing afterwards makes the glass pane show the full set
            // at once.
            glass.setVisible(false);
            for(JComponent component : components)
            {
                glass.addComponent(component);
            }
            glass.setVisible(true);

            // A new highlight stops the earlier timer, so that timer cannot hide the glass pane
            // under the new components.
            if(highlightTimer!=null)
            {
                highlightTimer.stop();
            }
            highlightTimer = new Timer(2000, new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    for(JComponent component: components)
                    {
                        // Each component is taken off whatever parent holds it when the timer
                        // fires.
                        component.getParent().remove(component);
                    }
                    glass.setVisible(false);
                }
            });
            highlightTimer.setRepeats(false);
            highlightTimer.start();
        }        
    }
    
    /**
     * Shifts rect in place by the page's offset, so the caller's Rectangle changes too. Example:
     * rect at (10, 20) with page x offset 0 and y offset 800 becomes (10, 820); in overlap mode
     * that side's overlap offset is added to y as well.
     */
    public static JComponent createPlaceholder(Rectangle rect, int page, ComparisonView view, boolean isLeftSide)
    {
        JComponent blankComponent = new BlankComponent();
        Container parent;
        if(view.isOverlapActive())
        {
            parent = view.getOverlapPanel();
        }
        else
        {
            parent = view.getPagePanel(isLeftSide);
        }
        parent.add(blankComponent);
        // true asks for the page's y offset, false for its x offset.
        int py = view.findPageIndex(page, isLeftSide, true);
        int px = view.findPageIndex(page, isLeftSide, false);
        rect.x += px;
        rect.y += py;
        if(view.isOverlapActive())
        {
            rect.y += view.getOverlapPanel().getOverlapOffset(isLeftSide);
        }
        blankComponent.setBounds(rect);
        return blankComponent;
    }
    
    /**
     * Paints nothing, so only its bounds matter to the highlight.
     */
    public static class BlankComponent extends JComponent
    {
        @Override
        protected void paintComponent(Graphics g)
        {
            // do nothing
        }
    }
}
