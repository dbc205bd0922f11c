package com.inet.pdfc.gui;

import com.inet.pdfc.ui.UIUtils;

import de.anormalmedia.vividswinganimations.AbstractAnimation;
import de.anormalmedia.vividswinganimations.interpolation.DecelerateInterpolator;
import de.anormalmedia.vividswinganimations.runner.DefaultAnimationRunner;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * JPanel that can expand and collapse.
 */
public abstract class CollapsiblePanel extends JPanel {
    
    public static final String SELECTION_CHANGED = "PROP_SELECTION_CHANGED";


    /**
     * The three footer icons are static and shared by every FooterBar; the left icon's height also
     * fixes footerHeight for all panels.
     */
    private static final ImageIcon leftIcon = UIUtils.getUIIcon("subsettings/subsettings-left.png");

    private static final ImageIcon middleIcon = UIUtils.getUIIcon("subsettings/subsettings-middle.png");

    private static final ImageIcon rightIcon = UIUtils.getUIIcon("subsettings/subsettings-right.png");
    /**
     * Height of the footer bar
     */
    public static final int footerHeight = leftIcon.getIconHeight();

    private JComponent contentPanel;

    private String title;

    /**
     * Volatile because it is written from the animation's animate callback and read in the content
     * panel's getPreferredSize.
     */
    private volatile int animatedHeight;

    private DefaultAnimationRunner animationRunner;

    private boolean showFooter = true;
    

    /**
     * Creates a jpanel that can expand and collapse.
     *
     * @param title the name for this CollapsiblePanel
     */
    public CollapsiblePanel(String title) {
        super(new BorderLayout(3, 3));
        setOpaque(false);
        this.title = title;

        // createHeader and initListeners run from this constructor, before any subclass field
        // initializers, so subclasses must create in createHeader whatever initListeners uses.
        layoutComponents();
        initListeners();
        enableEvents(AWTEvent.MOUSE_EVENT_MASK);
    }

    private void layoutComponents() {
        setBorder(BorderFactory.createEmptyBorder(3,3,3,3));
        add(createHeader(), BorderLayout.NORTH);
        add(createContentPanel(), BorderLayout.CENTER);
    }

    /**
     * Show Footer, default true
     * 
     * @param showFooter whether the footer should be shown
     */
    public void setShowFooter( boolean showFooter )
    {
    	this.showFooter = showFooter;
    }
    /**
     * Create a JPanel with the neccessary components to collaps/expand.
     *
     * @return header jpanel
     */
    protected abstract JPanel createHeader();

    private Component createContentPanel() {

        contentPanel = new JPanel(new BorderLayout()) {
            @Override
            public Dimension getPreferredSize() {
                // Only the height is replaced during a running animation; the width still comes
                // from the layout.
                Dimension preferredSize = super.getPreferredSize();
                if (animationRunner != null && animationRunner.isRunning()) {
                    preferredSize.height = animatedHeight;
                }
                return preferredSize;
            }
        };
        contentPanel.setOpaque(false);
        return contentPanel;
    }

    /**
     * Initialize the listeners e.g. actionlistener.
     * Gets called after createHeader() and createContentPanel() have finished.
     */
    protected abstract void initListeners();

    /**
     * Animate the content panel depending on the state of the panel.
     *
     * @param show The state of the panel
     */
    protected void animateContent(final boolean show) {
        DefaultAnimationRunner oldAnimationRunner = animationRunner;
        animationRunner = null;
        // Remove the runner for a moment so the content panel reports its real preferred size
        final int targetHeight = contentPanel.getPreferredSize().height;
        animationRunner = oldAnimationRunner;
        // The start is the height currently on screen, so reversing direction mid-animation
        // continues from where it stopped instead of jumping.
        final int startHeight = contentPanel.getHeight();
        final int endHeight = show ? targetHeight : 0;
        // Nothing to animate, for example collapsing a panel that is already 0 high, but
        // visibility is still set and the event still fires.
        if (startHeight == endHeight) {
            contentPanel.setVisible(show);
   	    // The old value is always the opposite of the new one, so firePropertyChange never
   	    // suppresses this event as unchanged.
   	    firePropertyChange( SELECTION_CHANGED, !show, show);
            return;
        }

        // Cancel the old runner first, otherwise two animations would write animatedHeight at
        // once.
        if (animationRunner != null && animationRunner.isRunning()) {
                animationRunner.cancel();
        }
        animationRunner = new DefaultAnimationRunner();


        AbstractAnimation animation = new AbstractAnimation() {

            @Override
            public void prepare() {
                super.prepare();
                // When showing, the panel becomes visible at the start so it can grow; when
                // hiding, it stays visible until finish.
                if (show) {
                    contentPanel.setVisible(true);
                }
            }

            @Override
            public void animate(long ellapsedTime) {
                // Linear in elapsed time, for example from 0 to 200 px after 125 of 250 ms gives
                // 100 px; the product is computed as long, so it cannot overflow int.
                animatedHeight = (int) (startHeight + (endHeight - startHeight) * ellapsedTime / getDuration());
                // Revalidate so the parent layout asks getPreferredSize again and picks up the new
                // animatedHeight.
                revalidate();
                repaint();
            }

            @Override
            public void finish() {
                super.finish();
                contentPanel.setVisible(show);
                
    		firePropertyChange( SELECTION_CHANGED, !show, show);
            }

            @Override
            public long getDuration() {
                return 250;
            }
        };
        animation.setInterpolator(new DecelerateInterpolator());
        this.animationRunner.addAnimation(animation);
        this.animationRunner.start();
    }

    /**
     * Sets the content of the Panel.
     *
     * @param content The content for the panel
     * @param indentation number of pixel to skip at the left side
     */
    public void setContent(JComponent content, int indentation) {
        if (content != null) {
            content.setBorder(BorderFactory.createEmptyBorder(0, indentation, 0, 0));
            contentPanel.add(content, BorderLayout.CENTER);
            // showFooter is read here, so setShowFooter must be called before setContent to have
            // an effect.
            if (showFooter)
            {
                contentPanel.add(new FooterBar(), BorderLayout.SOUTH);
            }
        } else {
            // Null clears the content panel completely, including any footer bar.
            contentPanel.removeAll();
        }
    }

    /**
     * Returns the expanded in the state of the panel
     *
     * @return expanded? true, false
     */
    public abstract boolean isExpanded();

    /**
     * Sets the enabled state of the CollapsiblePanel. When the <code>CollapsiblePanel</code>
     * is disabled, only the title of the panel is enabled to allow the user to
     * expand or collaps it. Note that disabling the panel does not cause it to
     * collasps or expand. For that, you must call <code>setExpanded</code>. Also
     * note that disabling a <code>CollapsiblePanel</code> does not disable its
     * children.
     *
     * @param enabled The new enabled state of the panel
     */
    @Override
    public void setEnabled(boolean enabled) {
        // contentPanel is null until the constructor has built it. Only the content panel changes
        // state; the panel itself and its header stay enabled.
        if (contentPanel != null) {
            contentPanel.setEnabled(enabled);
        }
    }

    @Override
    public boolean isEnabled() {
        return contentPanel.isEnabled();
    }

    /**
     * Expands or collapses the ComponentPanel.
     *
     * @param expanded If true, expands the panel, if false, collapses the panel
     */
    public abstract void setExpanded(boolean expanded);

    /**
     * Returns the title.
     *
     * @return the title
     */
    public String getTitle() {
        return this.title;
    }

    /**
     * Sets the title.
     *
     * @param title the title to set
     */
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public Dimension getMaximumSize() {
        // Width may stretch freely, but the height is capped at the preferred height, so a
        // stretching layout never makes the panel taller than its content.
        return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
    }
    
    /**
     * Panel responsible for drawing the footer bar
     */
    public static class FooterBar extends JPanel
    {

        public FooterBar()
        {
            setOpaque( false );
        };


        @Override
        protected void paintComponent( Graphics g )
        {
            super.paintComponent( g );

            int height = getHeight();
            int width = getWidth();

            leftIcon.paintIcon( this, g, 0, 0 );

            int middleIconStartTmp = leftIcon.getIconWidth();
            // The space between the two end caps, for example 200 px wide with 10 px caps gives
            // 180 px.
            int middleIconWidthTmp = width - middleIconStartTmp - rightIcon.getIconWidth();

            // This equals width minus the right icon's width, so nothing beyond the left cap is
            // drawn when the bar is narrower than the right cap.
            if (  middleIconStartTmp + middleIconWidthTmp >= 0 )
            {
                // Stretches the first one-pixel column of the middle icon across the gap and to
                // the bar's full height.
                g.drawImage( middleIcon.getImage(), middleIconStartTmp, 0, middleIconStartTmp + middleIconWidthTmp, height, 0, 0, 1, height, this);
                rightIcon.paintIcon( this, g, middleIconStartTmp + middleIconWidthTmp, 0 );
            }
        }


        @Override
        public Dimension getPreferredSize()
        {
            // The height is always footerHeight; the width is left to the layout.
            return new Dimension( super.getPreferredSize().width, footerHeight );
        }
    }

}
