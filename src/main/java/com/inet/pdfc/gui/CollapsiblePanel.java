/*
 * Builds a Swing panel with a header on top and a content area below that slides open or shut. The
 * constructor calls buildLayout, which asks the subclass for the header and creates the content
 * area, and then initComponents, in which the subclass can fill that area through addContent.
 * setExpanded measures the content's natural height and starts a short animation that writes each
 * intermediate height into animatedHeight. While the runner is running, the content panel reports
 * that value as its preferred height, and every frame revalidates the panel. At the end the
 * content's visibility is set and PROP_SELECTION_CHANGED is fired.
 */
package com.inet.pdfc.gui;

import com.inet.pdfc.ui.UIUtils;
import com.inet.swing.image.RetinaImageIcon;

import de.anormalmedia.vividswinganimations.AbstractAnimation;
import de.anormalmedia.vividswinganimations.interpolation.DecelerateInterpolator;
import de.anormalmedia.vividswinganimations.runner.DefaultAnimationRunner;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

public abstract class CollapsiblePanel extends JPanel {
    /**
     * Three slices of the strip painted by SubSettingsBackground; the left slice's height also
     * fixes the strip's preferred height.
     */
    private static final RetinaImageIcon leftIcon = UIUtils.getUIIcon("subsettings/subsettings-left.png");
    private static final RetinaImageIcon middleIcon = UIUtils.getUIIcon("subsettings/subsettings-middle.png");
    private static final RetinaImageIcon rightIcon = UIUtils.getUIIcon("subsettings/subsettings-right.png");
    private static final int iconHeight = leftIcon.getIconHeight();
    private JComponent contentPanel;
    private String title;
    /**
     * Height the content panel reports while an animation runs. It is written in animate and read
     * in getPreferredSize, and it is volatile so a write made on one thread is seen by the thread
     * doing layout.
     */
    private volatile int animatedHeight;
    /**
     * Null until the first animated change; only while it is running does the content panel report
     * animatedHeight instead of its natural height.
     */
    private DefaultAnimationRunner animationRunner;
    /**
     * Read only inside addContent, so it must be set before content is added for the background
     * strip to appear.
     */
    private boolean bordered = false;

    public CollapsiblePanel(String title) {
        super(new BorderLayout(3, 3));
        setOpaque(false);
        this.title = title;
        // Order matters: buildLayout creates contentPanel, so initComponents can already call
        // addContent. Both run during construction, before any subclass field initializers, so
        // overrides must not rely on those fields.
        buildLayout();
        initComponents();
        enableEvents(AWTEvent.MOUSE_EVENT_MASK);
    }

    private void buildLayout() {
        setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        add(createHeaderPanel(), "North");
        add(createContentPanel(), "Center");
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    protected abstract JPanel createHeaderPanel();

    private Component createContentPanel() {
        this.contentPanel = new JPanel(new BorderLayout()) {
            @Override
            public Dimension getPreferredSize() {
                // Only the height is replaced; the width stays the layout's natural width.
                Dimension snap = super.getPreferredSize();
                if (CollapsiblePanel.this.animationRunner != null && CollapsiblePanel.this.animationRunner.isRunning()) {
                    snap.height = CollapsiblePanel.this.animatedHeight;
                }
                return snap;
            }
        };
        this.contentPanel.setOpaque(false);
        return this.contentPanel;
    }

    protected abstract void initComponents();

    /**
     * Expanding content with a natural height of 120 from a current height of 0 animates toward
     * 120. Asking for the state the panel already has (current height equals target) skips the
     * animation and only sets visibility and fires the event. Its old value !expanded always
     * differs from the new one, so listeners are notified.
     */
    protected void setExpanded(final boolean expanded) {
        // measure the natural height without the animated override
        DefaultAnimationRunner tmp = this.animationRunner;
        this.animationRunner = null;
        int expandedHeight = this.contentPanel.getPreferredSize().height;
        // Restored at once so that a running animation can still be found and cancelled below.
        this.animationRunner = tmp;
        // This is the actual laid-out height, so reversing mid-animation starts from where the
        // panel is now rather than from 0 or full height.
        final int currentHeight = this.contentPanel.getHeight();
        final int targetHeight = expanded ? expandedHeight : 0;
        if (currentHeight == targetHeight) {
            this.contentPanel.setVisible(expanded);
            firePropertyChange("PROP_SELECTION_CHANGED", !expanded, expanded);
            return;
        }
        if (this.animationRunner != null && this.animationRunner.isRunning()) {
            // Stopping the old runner keeps two animations from writing animatedHeight at the same
            // time.
            this.animationRunner.cancel();
        }
        this.animationRunner = new DefaultAnimationRunner();
        AbstractAnimation animation = new AbstractAnimation() {
            @Override
            public void prepare() {
                super.prepare();
                // Expanding shows the content from the first frame; collapsing leaves it visible
                // until finish so the shrink can be seen.
                if (expanded) {
                    CollapsiblePanel.this.contentPanel.setVisible(true);
                }
            }

            public void animate(long timeProgress) {
                // A linear step from currentHeight to targetHeight in long arithmetic, multiplying
                // before dividing. From 0 to 120 at progress 125 of 250 this gives 0 + 120*125/250
                // = 60. Collapsing from 120 at the same progress gives 120 + (-120*125)/250 = 60.
                CollapsiblePanel.this.animatedHeight = (int) (currentHeight + (((targetHeight - currentHeight) * timeProgress) / getDuration()));
                // Revalidating the outer panel makes its layout query the content's preferred size
                // again, which now returns animatedHeight.
                CollapsiblePanel.this.revalidate();
                CollapsiblePanel.this.repaint();
            }

            @Override
            public void finish() {
                super.finish();
                // Collapsed content is hidden only here, after the last frame.
                CollapsiblePanel.this.contentPanel.setVisible(expanded);
                CollapsiblePanel.this.firePropertyChange("PROP_SELECTION_CHANGED", !expanded, expanded);
            }

            @Override
            public long getDuration() {
                return 250L;
            }
        };
        animation.setInterpolator(new DecelerateInterpolator());
        this.animationRunner.addAnimation(animation);
        this.animationRunner.start();
    }

    /**
     * Puts content in the centre with a left inset of indent pixels; the empty border replaces any
     * border the component had. With bordered set, the background strip goes below it. A null
     * content removes every child, including the strip.
     */
    public void addContent(JComponent content, int indent) {
        if (content != null) {
            content.setBorder(BorderFactory.createEmptyBorder(0, indent, 0, 0));
            this.contentPanel.add(content, "Center");
            if (this.bordered) {
                this.contentPanel.add(new SubSettingsBackground(), "South");
            }
        } else {
            this.contentPanel.removeAll();
        }
    }

    @Override
    public boolean isEnabled() {
        return this.contentPanel.isEnabled();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Guards calls made while contentPanel is still null, before createContentPanel has run.
        if (this.contentPanel != null) {
            this.contentPanel.setEnabled(enabled);
        }
    }

    public String getTitle() {
        return this.title;
    }

    /**
     * Only stores the string; nothing here updates the header or repaints.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public Dimension getMaximumSize() {
        // Width is unbounded and height is pinned to the preferred height. Layouts that honour
        // maximum size therefore stretch the panel sideways but never taller than its header and
        // content. During an animation, that height follows animatedHeight.
        return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
    }

    /**
     * Horizontal three-slice strip: left and right slices drawn at their own width, with the
     * middle slice stretched between them.
     */
    public static class SubSettingsBackground extends JPanel {
        public SubSettingsBackground() {
            setOpaque(false);
        }

        @Override
        protected void paintComponent(final Graphics g) {
            super.paintComponent(g);
            int height = getHeight();
            int width = getWidth();
            CollapsiblePanel.leftIcon.paintIcon(this, g, 0, 0);
            int horizontalOffsetMiddle = CollapsiblePanel.leftIcon.getIconWidth();
            // For width 200 with 10-pixel end slices, the middle starts at 10 and is 180 wide, and
            // the right slice is drawn at 190.
            int middleWidth = width - horizontalOffsetMiddle - CollapsiblePanel.rightIcon.getIconWidth();
            // The sum equals width minus the right slice's width, so this stops when the strip is
            // narrower than the right slice; the left slice has already been drawn.
            if (horizontalOffsetMiddle + middleWidth < 0) {
                return;
            }
            // stretch the middle slice across the remaining width
            CollapsiblePanel.middleIcon.paintIcon(g, (img, scale) -> {
                // The source rectangle is only scale image pixels wide, so that narrow column is
                // what gets stretched. All coordinates are multiplied by the scale handed to the
                // callback.
                g.drawImage(img, horizontalOffsetMiddle * scale.intValue(), 0, (horizontalOffsetMiddle + middleWidth) * scale.intValue(), height * scale.intValue(), 0, 0, scale.intValue(), height * scale.intValue(), this);
            });
            CollapsiblePanel.rightIcon.paintIcon(this, g, horizontalOffsetMiddle + middleWidth, 0);
        }

        @Override
        public Dimension getPreferredSize() {
            // Height is fixed to the slice height; width comes from the layout.
            return new Dimension(super.getPreferredSize().width, CollapsiblePanel.iconHeight);
        }
    }
}
