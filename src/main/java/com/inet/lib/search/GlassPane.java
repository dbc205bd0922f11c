/*
 * Transparent overlay that paints a fading-in rounded frame around each registered component.
 * Components are collected with addComponent, then setVisible(true) starts a 30 ms Swing timer
 * whose ticks raise step from 0 to duration and repaint. paintComponent derives both the opacity
 * and the frame offset from step. setVisible(false) stops the timer and empties the component
 * list, so each highlight round begins with no components.
 */
package com.inet.lib.search;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * A modified GlassPane to highlight multiple Components
 */
public class GlassPane extends JComponent implements ActionListener {

    private List<JComponent> components = new ArrayList<>();
    private Timer timer;
    /**
     * Current animation tick: set to 0 by each setVisible call and capped at duration by
     * actionPerformed.
     */
    private int step;
    private int duration = 15;
    private Color color = new Color(255, 0, 0);
    private float fillAlpha = 0.2f;
    /**
     * Serves as the border opacity and also as a factor of the fill opacity, which is fillAlpha
     * times this value.
     */
    private float borderAlpha = 0.6f;
    private JComponent clipComponent;

    public GlassPane() {
        super();
        setOpaque(false);
    }

    public GlassPane(int durationHighlight) {
        super();
        this.duration = durationHighlight;
        setOpaque(false);
    }

    /**
     * Set Highlight color
     *
     * @param color the highlight color
     */
    public void setColor(Color color) {
        this.color = color;
    }

    /**
     * set the number of animation steps
     *
     * @param duration count
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * set the fill alpha color
     *
     * @param fillAlpha the alpha factor of the fill
     */
    public void setFillAlpha(float fillAlpha) {
        this.fillAlpha = fillAlpha;
    }

    /**
     * Add component which should be encapsuled
     * 
     * @param component to add
     */
    public void addComponent(JComponent component) {
        components.add(component);
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public boolean contains(int i, int i1) {
        // Reports no point as inside, so mouse hit-testing passes through the overlay to the
        // components beneath.
        return false;
    }

    /**
     * Set the viewport/scrollpane for clipping the glass pane
     * 
     * @param component viewport/scrollpane
     */
    public void setClipComponent(JComponent component) {
        this.clipComponent = component;
    }

    /**
     * {@inheritDoc }
     */
    @Override
    protected void paintComponent(Graphics g) {
        for (JComponent component : components) {
            if (component != null) {
                // Component bounds are relative to its parent, so they are converted into this
                // pane's coordinates before drawing.
                Rectangle bounds = SwingUtilities.convertRectangle(component.getParent(), component.getBounds(), this);
                if (bounds != null) {
                    if (clipComponent != null) {
                        // Clipping to the visible part of the clip component keeps the frame off
                        // areas where the component is scrolled out of sight.
                        Rectangle clipRect = SwingUtilities.convertRectangle(clipComponent, clipComponent.getVisibleRect(), this);
                        g.clipRect(clipRect.x, clipRect.y, clipRect.width, clipRect.height);
                    }
                    //cont from 0 to 255 to draw correctly the new colors
                    int alpha = (int)(((float)(255 * (step))) / duration);
                    //calculate new rgb colors
                    float fillAlphaStep = fillAlpha;
                    // With the defaults (duration 15, fillAlpha 0.2, borderAlpha 0.6), alpha
                    // climbs from 0 to 255, so the fill opacity ends at (int)(255 × 0.12) = 30 and
                    // the border opacity at 153.
                    g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), (int)(alpha * fillAlphaStep * borderAlpha)));
                    float border = 2;
                    // Outset of the frame around the bounds: 34 px at step 0 and 4 px at step 15
                    // with the defaults, so the frame shrinks toward the component while it fades
                    // in.
                    int x = (int)((duration - step) * 2 + border * 2);
                    g.fillRoundRect((bounds.x - x), (bounds.y - x), (bounds.width - 1 + x * 2), (bounds.height - 1 + x * 2), 6, 6);
                    float borderAlphaStep = borderAlpha;
                    g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), (int)(alpha * borderAlphaStep)));
                    g.drawRoundRect((bounds.x - x), (bounds.y - x), (bounds.width - 1 + x * 2), (bounds.height - 1 + x * 2), 6, 6);
                }
            }
        }
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public void setVisible(boolean visible) {
        if (timer == null) {
            timer = new Timer(30, this);
        }
        if (visible) {
            timer.start();
            timer.setDelay(30);
            timer.setCoalesce(false);
        } else {
            timer.stop();
            components.clear();
        }
        step = 0;
        super.setVisible(visible);
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Once step reaches duration, the timer keeps firing but nothing changes or repaints until
        // setVisible resets step.
        if (step < duration) {
            step++;
            repaint();
        }
    }

}
