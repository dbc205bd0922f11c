/*
 * Shows a translucent, rounded toolbar over a ComparePanel and forwards its buttons, slider and
 * zoom field to that viewer as calls to the viewer's mode, overlap, diff-list and zoom methods.
 * Below the button row, a slide-in slider panel appears in overlay mode. Above it, a zoom bar
 * appears in manual zoom, and a "prop_zoom" listener on the viewer keeps the fit-mode button and
 * the zoom text in step. layoutIn stores the view rectangle that computeBounds uses to place the
 * toolbar; the slide animations move its bounds toward the computed target while growing or
 * shrinking the sub panel. updateVisibility fades the whole toolbar in or out from mouse position
 * and the keepOpen flag, which showTemporarily and scheduleHide set for a timed period.
 */
package com.inet.pdfc.gui;

import com.inet.pdfc.i18n.Msg;
import com.inet.swing.image.RetinaImageIcon;

import de.anormalmedia.vividswinganimations.bounds.BoundsAnimation;
import de.anormalmedia.vividswinganimations.listener.AnimationListener;
import de.anormalmedia.vividswinganimations.panels.AlphaPanel;
import de.anormalmedia.vividswinganimations.panels.AlphaPanelAnimation;
import de.anormalmedia.vividswinganimations.panels.SlidePanel;
import de.anormalmedia.vividswinganimations.runner.DefaultAnimationRunner;

import info.clearthought.layout.TableLayout;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Toolbar that shows single / double mode, overlapped or side by side.
 */
public class FloatingToolbar extends AlphaPanel implements Placeable, Palette {

    /**
     * Panel that slides in from the top and reports a preferred height multiplied by scale, so an
     * animation can grow it from zero to full height inside the toolbar's BorderLayout.
     */
    private class SlidePanel2 extends SlidePanel {

        /**
         * Height factor between 0 and 1 set by the slide animation; it starts at 0, so a new panel
         * asks for no height until animated.
         */
        private float scale;

        /**
         * Creates a new instance of <code>SlidePanel</code>
         */
        public SlidePanel2() {
            super(SlidePanel.DIRECTION.fromTop);
            setOpaque(false);
            setBackground(null);
        }

        /**
         * Sets the factor applied to the preferred height.
         *
         * @param scale the height factor
         */
        public void setScale(float scale) {
            this.scale = scale;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Dimension getPreferredSize() {
            // The int height is multiplied by the float and truncated, for example 40 * 0.5f gives
            // 20.
            Dimension preferredSize = super.getPreferredSize();
            preferredSize.height *= scale;
            return preferredSize;
        }
        /**
         * Returns the unscaled preferred height.
         *
         * @return the preferred height without the scale factor
         */
        public int getPreferredHeight() {
            // Full height used by computeBounds to size the toolbar for the end state of an
            // animation, independent of the current scale.
            return super.getPreferredSize().height;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void paint(Graphics g) {
            Graphics2D g2d = (Graphics2D)g;
            // Fills the panel with black at alpha 204 of 255 (about 80 percent) before painting
            // children, because the panel itself is not opaque.
            g2d.setColor(new Color(0, 0, 0, 204));
            g2d.fillRect(0, 0, getWidth(), getHeight());
            super.paint(g);
        }
    }

    /**
     * Borderless toggle button on a translucent black tile; the icon is drawn dimmed unless the
     * button is selected.
     */
    private static class FloatingToggleButton extends JToggleButton {

        /**
         * Create a new instance.
         *
         * @param icon the icon to show.
         */
        public FloatingToggleButton(ImageIcon icon, String tooltipKey) {
            super(icon);
            setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            setBorderPainted(false);
            setContentAreaFilled(false);
            setOpaque(false);
            setBackground(null);
            setRolloverEnabled(true);
            if (tooltipKey != null) {
                setToolTipText(Msg.getMsg(tooltipKey));
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2d = (Graphics2D)g;
            g2d.setColor(translucentBlack);
            g2d.fillRect(0, 0, getWidth(), getHeight());
            // Unselected buttons draw their icon at 70 percent opacity under the mouse and 30
            // percent otherwise; the previous composite is restored so the next paint is not
            // affected.
            if (!isSelected()) {
                Composite composite = g2d.getComposite();
                g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getModel().isRollover() ? 0.7f : 0.3f));
                super.paintComponent(g);
                g2d.setComposite(composite);
            } else {
                super.paintComponent(g);
            }
        }
    }


    /**
     * White-on-transparent text field in the zoom bar where the user types a zoom percentage and
     * confirms with Enter.
     */
    private class ZoomField extends JTextField {
        /**
         * Create a new instance.
         *
         * @param text text for {@link #setText}
         */
        public ZoomField(String text) {
            super(text);
            setForeground(Color.WHITE);
            setCaretColor(Color.WHITE);
            setBackground(new Color(0, 0, 0, 0));
            setSelectionColor(Color.WHITE);
            setSelectedTextColor(Color.BLACK);
            setHorizontalAlignment(JTextField.CENTER);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            setBorder(BorderFactory.createEmptyBorder());
            addKeyListener(new KeyListener() {
                @Override
                public void keyTyped(final KeyEvent e) {
                    // Only the Enter key applies the value; other keys only edit the text.
                    if (e.getKeyChar() == '\n') {
                        String text = getText();
                        // A trailing percent sign is stripped only for plain or decimal numbers,
                        // so "150%" becomes "150" while "abc%" is left as is.
                        if (text.matches("\\d+%") || text.matches("\\d+\\.\\d+%")) {
                            text = text.replaceAll("%", "");
                        }
                        // Text that is neither an integer nor a decimal falls back to 100, so
                        // unreadable input resets the zoom to 1.0.
                        int scale = 100;
                        if (text.matches("\\d+")) {
                            scale = Integer.parseInt(text);
                        } else if (text.matches("\\d+\\.\\d+")) {
                            // Decimals are rounded to whole percent, for example "12.6" gives 13.
                            scale = (int)Math.round(Double.parseDouble(text));
                        }
                        // The factor is clamped to 0.25..4.0: "150%" gives 1.5, "13" gives 0.13
                        // and is raised to 0.25, and "900" is cut to 4.0.
                        viewer.setZoom(Math.max(0.25, Math.min(4.0, scale / 100.0)));
                    }
                }

                @Override
                public void keyReleased(final KeyEvent e) {
                }

                @Override
                public void keyPressed(final KeyEvent e) {
                }
            });
        }
    }

    /**
     * Fit states cycled by the fit-mode button through nextZoomMode, in the order fit page, fit
     * width, manual.
     */
    enum ZoomMode {
        /** the page fits into the view */
        ZOOM_FIT_PAGE,
        /** the page width must fit into the view. */
        ZOOM_FIT_WIDTH,
        /** manual zoom. */
        ZOOM_MANUAL
    }

    /**
     * Bold 16 point variant of the default label font, used for the page numbers painted into the
     * badge icons.
     */
    private static final Font LABEL_FONT = new JLabel().getFont().deriveFont(Font.BOLD, 16f);

    // ICONS
    // ----------------------
    private RetinaImageIcon pageFrameIcon = GUIUtils.getImageIcon("toolbar/pageFrame.png");
    private RetinaImageIcon pageFrameDoubleIcon = GUIUtils.getImageIcon("toolbar/pageFrameDouble.png");
    private RetinaImageIcon pageSizeIcon = GUIUtils.getImageIcon("toolbar/pageSize.png");
    private RetinaImageIcon pageWidthIcon = GUIUtils.getImageIcon("toolbar/pageWidth.png");
    private RetinaImageIcon diffListIcon = GUIUtils.getImageIcon("toolbar/diffList.png");
    private RetinaImageIcon pageZoomManualIcon = GUIUtils.getImageIcon("toolbar/pageZoomManual.png");

    private RetinaImageIcon zoomInIcon = GUIUtils.getImageIcon("toolbar/zoomIn.png");
    private RetinaImageIcon zoomOutIcon = GUIUtils.getImageIcon("toolbar/zoomOut.png");
    private RetinaImageIcon minusIcon = GUIUtils.getImageIcon("toolbar/minus.png");
    private RetinaImageIcon plusIcon = GUIUtils.getImageIcon("toolbar/plus.png");

    /**
     * The badge variants draw "1" or "2" three pixels left of center on the double-page frame; the
     * plain variants center the digit on the single frame.
     */
    private RetinaImageIcon singlePageBadgeIcon = createBadgeIcon("1", 0, -3, pageFrameDoubleIcon);
    private RetinaImageIcon doublePageBadgeIcon = createBadgeIcon("2", 0, -3, pageFrameDoubleIcon);
    private RetinaImageIcon singlePageIcon = createBadgeIcon("1", 0, 0, pageFrameIcon);
    private RetinaImageIcon doublePageIcon = createBadgeIcon("2", 0, 0, pageFrameIcon);

    /**
     * Two icons side by side: the single and double page icons placed 30 pixels apart (60 image
     * pixels for retina images), with no text.
     */
    private RetinaImageIcon dualPageIcon = createBadgeIcon("", 30, 0, singlePageIcon, doublePageIcon);

    /**
     * Overlays the page frame with the fit-size or fit-width symbol at the same origin, since
     * spacing is 0.
     */
    private RetinaImageIcon fitPageIcon = createBadgeIcon("", 0, 0, pageFrameIcon, pageSizeIcon);
    private RetinaImageIcon fitWidthIcon = createBadgeIcon("", 0, 0, pageFrameIcon, pageWidthIcon);

    /**
     * Smaller slider end icons: each has a side of (icon size - 10) / 2 and shows the source icon
     * minus a 5-pixel border, for example 10 by 10 from a 30 by 30 icon.
     */
    private RetinaImageIcon sliderLeftIcon = cropIcon(singlePageIcon, (singlePageIcon.getIconWidth() - 10) / 2, (singlePageIcon.getIconHeight() - 10) / 2, new Insets(5, 5, 5, 5));
    private RetinaImageIcon sliderRightIcon = cropIcon(doublePageIcon, (doublePageIcon.getIconWidth() - 10) / 2, (doublePageIcon.getIconHeight() - 10) / 2, new Insets(5, 5, 5, 5));


    // RUNTIME VARIABLES
    // ------------------
    /** The compare panel to control */
    private final ComparePanel viewer;
    /** Button representing the fit mode of the viewer */
    private JButton fitModeButton;
    /** Button to increase zoom of the viewer */
    private JButton zoomInButton;
    /** Button to decrease zoom of the viewer */
    private JButton zoomOutButton;
    /** last fade animation was showing the toolbar. */
    private boolean wasShown;
    /**
     * When true the toolbar stays visible regardless of the mouse; showTemporarily and
     * scheduleHide set it, and their timers or a hover inside the active area clear it.
     */
    private boolean keepOpen;
    /** show the overlay slider */
    private boolean overlayMode;
    /** toggle button for the overlay mode */
    private JToggleButton overlayToggle;
    /** Diff list visible button */
    private JToggleButton diffListToggle;

    private JSlider zoomSlider;

    /** Timer to hide the toolbar */
    private Timer hideTimer;

    // SUB PANELS
    private SlidePanel2 sliderPanel;
    /**
     * Copy of the last rectangle given to layoutIn, which every computeBounds call uses to place
     * the toolbar.
     */
    private Rectangle viewBounds;
    /**
     * Runner of the slider-panel slide, kept so a new slide can cancel it and layoutIn can wait
     * while it runs.
     */
    private DefaultAnimationRunner toolbarAnimator;
    private DefaultAnimationRunner zoomBarAnimator;
    private JPanel buttonPanel;
    private DefaultAnimationRunner fadeAnimator;

    // ZOOM
    private ZoomMode zoomMode = ZoomMode.ZOOM_FIT_PAGE;

    // ZOOM BAR
    private SlidePanel2 zoomBarPanel;
    private ZoomField zoomField;
    private FloatingButton zoomOutButton2;
    private FloatingButton zoomInButton2;

    /**
     * Gate checked by setVisible; while false the toolbar is hidden whatever state is requested.
     */
    private boolean enabled = true;

    /**
     * Creates a new instance of <code>FloatingToolbar</code>
     * @param viewer the compare panel to control
     */
    public FloatingToolbar(ComparePanel viewer) {
        this.viewer = viewer;
        setOpaque(false);

        setLayout(new BorderLayout(1, 1));

        buttonPanel = new JPanel();
        buttonPanel.setOpaque(false);
        // Six preferred-size columns separated by 1-pixel gap columns, so the buttons go into the
        // even columns 0 to 10 of a single row.
        buttonPanel.setLayout(new TableLayout(new double[]{TableLayout.PREFERRED, 1, TableLayout.PREFERRED,1, TableLayout.PREFERRED, 1, TableLayout.PREFERRED, 1, TableLayout.PREFERRED, 1, TableLayout.PREFERRED}, new double[]{TableLayout.PREFERRED}));

        JToggleButton dualButton = new FloatingToggleButton(dualPageIcon, "Tooltip.Floating.Dual");
        overlayToggle = new FloatingToggleButton(singlePageBadgeIcon, "Tooltip.Floating.Overlay");
        diffListToggle = new FloatingToggleButton(diffListIcon, "Tooltip.Floating.DiffList");
        fitModeButton = new FloatingButton(fitPageIcon, "Tooltip.Floating.FitPage");
        zoomOutButton = new FloatingButton(zoomOutIcon, "Tooltip.Floating.ZoomOut");
        zoomInButton = new FloatingButton(zoomInIcon, "Tooltip.Floating.ZoomIn");

        // Mode selection
        dualButton.setSelected(true);
        // The group makes dual and overlay mode mutually exclusive, so selecting one fires the
        // other's deselection.
        ButtonGroup g = new ButtonGroup();
        g.add(dualButton);
        g.add(overlayToggle);

        fitModeButton.setSelected(true);

        // The slider panel starts hidden; it appears only through animateSliderPanel when overlay
        // mode is chosen.
        sliderPanel = new SlidePanel2();
        sliderPanel.setLayout(new BorderLayout(10, 0));
        sliderPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
        sliderPanel.setToolTipText(Msg.getMsg("Tooltip.Floating.Slider"));
        sliderPanel.setVisible(false);

        // Range 0..100 is passed straight to viewer.setZoomPercent by the change listener below,
        // and updateZoomIcon writes zoom * 100 back into it.
        zoomSlider = new JSlider(0, 100);
        zoomSlider.setValue(0);
        zoomSlider.setPaintLabels(false);
        zoomSlider.setToolTipText(Msg.getMsg("Tooltip.Floating.Slider"));
        zoomSlider.setOpaque(false);
        zoomSlider.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));

        JLabel pageIcon1 = new JLabel(sliderLeftIcon);
        pageIcon1.setBorder(null);
        JLabel pageIcon2 = new JLabel(sliderRightIcon);
        pageIcon2.setBorder(null);
        sliderPanel.add(zoomSlider, BorderLayout.CENTER);
        sliderPanel.add(pageIcon1, BorderLayout.WEST);
        sliderPanel.add(pageIcon2, BorderLayout.EAST);
        buttonPanel.add(dualButton, "0,0");
        buttonPanel.add(overlayToggle, "2,0");
        buttonPanel.add(diffListToggle, "4,0");
        buttonPanel.add(fitModeButton, "6,0");
        buttonPanel.add(zoomOutButton, "8,0");
        buttonPanel.add(zoomInButton, "10,0");

        zoomField = new ZoomField("100%");
        zoomOutButton2 = new FloatingButton(minusIcon, "Tooltip.Floating.ZoomOut");
        zoomInButton2 = new FloatingButton(plusIcon, "Tooltip.Floating.ZoomIn");

        zoomBarPanel = new SlidePanel2();
        zoomBarPanel.setLayout(new BorderLayout(2, 0));
        // The 45-pixel side borders pull the minus and plus buttons toward the center of the zoom
        // bar.
        zoomBarPanel.setBorder(BorderFactory.createEmptyBorder(1, 45, 1, 45));
        zoomOutButton2.setBackgroundFilled(false);
        zoomInButton2.setBackgroundFilled(false);
        zoomBarPanel.add(zoomOutButton2, BorderLayout.WEST);
        zoomBarPanel.add(zoomField, BorderLayout.CENTER);
        zoomBarPanel.add(zoomInButton2, BorderLayout.EAST);
        // A click selects the whole zoom text so that typing replaces it instead of appending.
        zoomField.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(final MouseEvent e) {
                zoomField.selectAll();
            }
        });
        zoomBarPanel.setVisible(false);

        add(zoomBarPanel, BorderLayout.NORTH);
        add(buttonPanel, BorderLayout.CENTER);
        add(sliderPanel, BorderLayout.SOUTH);

        // Leaving overlay mode hides the slider panel only if overlay mode was active, so repeated
        // clicks on an already selected dual button do nothing.
        dualButton.addActionListener(action -> {
            if (((JToggleButton)action.getSource()).isSelected()) {
                if (overlayMode) {
                    overlayMode = false;
                    animateSliderPanel(overlayMode);
                }
            }
        });
        diffListToggle.addActionListener(action -> viewer.setDiffListVisible(((JToggleButton)action.getSource()).isSelected()));
        diffListToggle.setSelected(viewer.isDiffListVisible());
        // Selecting overlay switches the viewer to overlap and slides the slider panel in;
        // deselection is handled by the dual button through the group.
        overlayToggle.addActionListener(action -> {
            if (((JToggleButton)action.getSource()).isSelected()) {
                overlayMode = true;
                animateSliderPanel(overlayMode);
            }
        });
        // Advances to the next fit mode and tells the viewer; the icon and tooltip are updated
        // later by the "prop_zoom" listener, not here.
        fitModeButton.addActionListener(action -> {
            zoomMode = nextZoomMode();
            switch (zoomMode) {
                case ZOOM_FIT_PAGE:
                    viewer.setFitToPage(false);
                    break;
                case ZOOM_FIT_WIDTH:
                    viewer.setFitToPage(true);
                    break;
                // Manual mode fixes the current view scale as an explicit zoom; the missing break
                // falls into the empty default.
                case ZOOM_MANUAL:
                    viewer.setZoom(viewer.getViewScale());
                default:
                    break;
            }
        });

        // Runs the update later on the event dispatch thread, so the Swing state below is only
        // changed there.
        viewer.addPropertyChangeListener("prop_zoom", pce -> SwingUtilities.invokeLater(() -> {
            if (pce.getNewValue() == ComparePanel.ZOOM_FIT_PAGE) {
                fitModeButton.setIcon(fitPageIcon);
                fitModeButton.setToolTipText(Msg.getMsg("Tooltip.Floating.FitPage"));
                fitModeButton.setSelected(true);
                // Stores the mode that nextZoomMode starts from on the next click: after a
                // fit-page event it is ZOOM_FIT_WIDTH, so the next click yields ZOOM_MANUAL.
                zoomMode =  ZoomMode.ZOOM_FIT_WIDTH;
                animateZoomBar(false);
            } else if (pce.getNewValue() == ComparePanel.ZOOM_FIT_WIDTH) {
                fitModeButton.setIcon(fitWidthIcon);
                fitModeButton.setToolTipText(Msg.getMsg("Tooltip.Floating.FitPageWidth"));
                fitModeButton.setSelected(true);
                zoomMode =  ZoomMode.ZOOM_FIT_PAGE;
                animateZoomBar(false);
            } else {
                fitModeButton.setIcon(pageZoomManualIcon);
                fitModeButton.setToolTipText(Msg.getMsg("Tooltip.Floating.FitPageManual"));
                fitModeButton.setSelected(true);
                // Any other zoom value counts as manual: the field shows the rounded view scale,
                // for example 1.234 becomes "123%", and the zoom bar slides in.
                zoomField.setText((int)Math.round(viewer.getViewScale() * 100.0) + "%");
                zoomMode = ZoomMode.ZOOM_MANUAL;
                fitModeButton.setSelected(true);
                animateZoomBar(true);
                // Makes a hidden toolbar appear briefly, so a zoom change made elsewhere still
                // shows the zoom bar to the user.
                if (!isVisible()) {
                    showTemporarily();
                }
            }
            fitModeButton.updateUI();
        }));
        zoomInButton.addActionListener(e ->{viewer.zoomBy(true, false);});
        zoomInButton2.addActionListener(e ->{viewer.zoomBy(true, false);});
		zoomOutButton.addActionListener(e ->{viewer.zoomBy(false, false);});
		zoomOutButton2.addActionListener(e ->{viewer.zoomBy(false, false);});
        // Each slider move, including one caused by updateZoomIcon, sets the viewer zoom to that
        // percentage.
        zoomSlider.addChangeListener(e -> {
                viewer.setZoomPercent(((JSlider)e.getSource()).getValue());
        });
    }

    /**
     * Bottom edge of the toolbar as it would be with neither the slider nor the zoom bar shown; it
     * needs layoutIn to have stored viewBounds.
     */
    int getContentBottom() {
        return (int)computeBounds(viewBounds, false, false).getMaxY();
    }

    /**
     * Left edge for the same base layout as getContentBottom.
     */
    int getContentX() {
        return computeBounds(viewBounds, false, false).x;
    }

    /**
     * Cycles fit page, fit width, manual, then fit page again; the final return is reached only if
     * the switch matches no case.
     */
    private ZoomMode nextZoomMode() {
        switch (zoomMode) {
            case ZOOM_FIT_PAGE:
                return ZoomMode.ZOOM_FIT_WIDTH;
            case ZOOM_FIT_WIDTH:
                return ZoomMode.ZOOM_MANUAL;
            case ZOOM_MANUAL:
                return ZoomMode.ZOOM_FIT_PAGE;
        }
        return ZoomMode.ZOOM_FIT_PAGE;
    }

    /**
     * The rectangle is the target bounds with the zoom bar in its requested state and the slider
     * panel left as it is.
     */
    private void animateZoomBar(boolean show) {
        Rectangle start = computeBounds(viewBounds, sliderPanel.isVisible(), show);
        zoomBarAnimator = animateSlide(zoomBarAnimator, zoomBarPanel, start, show);
    }

    /**
     * Moves the toolbar toward target while growing or shrinking slidePanel, and returns the new
     * runner so the caller can cancel it later. When the panel is already at the requested end
     * value it returns null, which the callers store as no running animation.
     */
    private DefaultAnimationRunner animateSlide(DefaultAnimationRunner animationRunner, SlidePanel2 slidePanel, Rectangle target, boolean show) {
        if (animationRunner != null && animationRunner.isRunning()) {
            animationRunner.cancel();
        }
        animationRunner = new DefaultAnimationRunner();
        // The current slide value is the start point, so a reversal mid-animation continues from
        // where the panel is instead of jumping.
        final float start = slidePanel.getSlideValue();
        final float end = show ? 1f : 0f;
        if (start == end) {
            return null;
        }
        BoundsAnimation boundsAnimation2 = new BoundsAnimation(this, target) {
            @Override
            public void animate(final long timeProgress) {
                super.animate(timeProgress);
                // Linear interpolation over the duration: from 0 to 1, halfway through gives 0.5,
                // which halves the panel's preferred height and revalidates the toolbar layout.
                float progress = start + (end - start) * timeProgress / getDuration();
                slidePanel.setScale(progress);
                slidePanel.setSlideValue(progress);
                FloatingToolbar.this.revalidate();
            }
        };
        boundsAnimation2.addAnimationListener(new AnimationListener() {
            @Override
            public void animationStarted() {
                // A panel being shown becomes visible at the start so it can grow; a panel being
                // hidden stays visible until the end so it can shrink.
                if (show) {
                    slidePanel.setVisible(show);
                }
            }

            @Override
            public void animationFinished() {
                if (!show) {
                    slidePanel.setVisible(show);
                }
            }
        });
        animationRunner.addAnimation(boundsAnimation2);
        animationRunner.start();
        return animationRunner;
    }

    /**
     * Switches the viewer's overlap state first, then slides the slider panel with the zoom bar
     * kept as it currently is.
     */
    private void animateSliderPanel(boolean show) {
        viewer.setOverlap(show);
        Rectangle target = computeBounds(viewBounds, show, zoomBarPanel.isVisible());
        toolbarAnimator = animateSlide(toolbarAnimator, sliderPanel, target, show);
    }

    /**
     * Shows the toolbar after one second and hides it again three seconds later.
     */
    public void scheduleHide() {
        // A background thread does the timing, and every state change is posted to the event
        // dispatch thread with invokeLater.
        new Thread(new Runnable() {

            @Override
            public void run() {
                synchronized (this) {
                    // 1 sec idle time
                    try {
                        // The timed wait on the Runnable's own monitor, held by the synchronized
                        // block, serves as a pause; this first wait is the one second of idle time
                        // before showing.
                        wait(1000);
                        SwingUtilities.invokeLater(() -> {
                            keepOpen = true;
                            updateVisibility(null);
                        });
                        // 3 sec delay to be hidden
                        wait(3000);
                    } catch (InterruptedException e) {
                        //ignore
                    } finally {
                        // Runs in finally, so the hide attempt happens even after an interrupt; it
                        // only acts if keepOpen was not already cleared by a hover or another
                        // timer.
                        SwingUtilities.invokeLater(() -> {
                            if (keepOpen) {
                                keepOpen = false;
                                updateVisibility(null);
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * Show the toolbar for a short period and hides if not hovered by the mouse cursor.
     */
    public void showTemporarily() {
        // Stopping the previous timer means only the latest call's three-second window counts.
        if (hideTimer != null) {
            hideTimer.stop();
        }
        keepOpen = true;
        updateVisibility(null);
        // The Swing timer repeats, but after the first firing keepOpen is false, so later firings
        // do nothing until the next call stops the timer.
        hideTimer = new Timer(3000, e -> {
            if (keepOpen) {
                keepOpen = false;
                updateVisibility(null);
            }
        });
        hideTimer.start();
    }

    /**
     * Change the icon on the zoom toggle button to represent single / dual zoom.
     *
     * @param zoom current zoom value of the viewer. Shows single page icon for a zoom smaller then 0.5
     */
    public void updateZoomIcon(float zoom) {
        // The cast truncates, for example 0.499 gives 49; a differing value is written to the
        // slider, whose listener then passes it to the viewer, and the icon is not changed in that
        // call.
        int percent = (int)(zoom * 100);
        if (percent != zoomSlider.getValue()) {
            zoomSlider.setValue(percent);
            return;
        }
        // The icon changes only when the slider already matches, for example zoom 0.3 with slider
        // at 30 shows the single-page badge.
        if (zoom < .5f) {
            overlayToggle.setIcon(singlePageBadgeIcon);
        } else {
            overlayToggle.setIcon(doublePageBadgeIcon);
        }
    }

    /**
     * Update the visibility based on the mouse position.
     *
     * @param event the last event or null to update the position.
     */
    public void updateVisibility(MouseEvent event) {
        // Without a showing parent there are no screen coordinates to test, so nothing changes.
        Container parent = getParent();
        if (parent == null || !parent.isShowing()) {
            return;
        }
        // Active area: the toolbar bounds converted to screen coordinates and grown by 100 pixels
        // on each side horizontally and 50 vertically.
        Rectangle grown = getBounds();
        Point parentPoint = getParent().getLocationOnScreen();
        grown.translate(parentPoint.x, parentPoint.y);
        grown.grow(100, 50);
        // With a null event the point is the screen origin and inside stays false, so visibility
        // then depends on keepOpen alone.
        Point point = event != null ? event.getLocationOnScreen() : new Point(0, 0);
        boolean inside = false;
        if (event != null) {
            Object src = event.getComponent();
            if (src instanceof Component) {
                inside |= SwingUtilities.isDescendingFrom((Component)src, viewer);
                inside |= SwingUtilities.isDescendingFrom((Component)src, FloatingToolbar.this);
            }
        }
        // A hover inside the active area takes over from keepOpen, so leaving the area later hides
        // the toolbar without waiting for a timer.
        if (grown.contains(point) && inside) {
            keepOpen = false;
        }
        // Shown when the mouse is in the area over the viewer or the toolbar, or while keepOpen is
        // set.
        final boolean show = grown.contains(point) && inside || keepOpen;
        // The lock on the class guards fadeAnimator against the animation's finish callback.
        synchronized (FloatingToolbar.class) {
            boolean running = fadeAnimator != null && fadeAnimator.isRunning();
            // A fade is started to show a hidden toolbar or reverse a running fade-out, or to hide
            // a visible toolbar.
            if (show && (!isVisible() || running && !wasShown) || !show && isVisible()) {
                // Returns when a fade-in is already running, or when a fade-out is running and
                // hiding is requested again, so running fades are not restarted.
                if (running && (wasShown || !wasShown && !show)) {
                    return;
                }
                if (fadeAnimator != null) {
                    fadeAnimator.cancel();
                }
                fadeAnimator = new DefaultAnimationRunner();
                int value = 0;
                if (show) {
                    // A fully opaque, visible toolbar needs no fade-in.
                    if (getAlpha() == 1f && isVisible()) {
                        return;
                    }
                    value = 1;
                }
                wasShown = show;
                AlphaPanelAnimation animation = new AlphaPanelAnimation(FloatingToolbar.this, value);
                if (!show) {
                    // A fade-out starts after a one-second delay, so short moves out of the area
                    // do not hide the toolbar at once.
                    animation.setStartOffset(1000);
                }
                animation.addAnimationListener(new AnimationListener() {

                    @Override
                    public void animationStarted() {
                    }

                    @Override
                    public void animationFinished() {
                        // Only a finished fade-out hides the component; the runner is cleared
                        // under the same class lock that guards the checks above.
                        if (!show) {
                            setVisible(false);
                        }
                        synchronized (FloatingToolbar.class) {
                            fadeAnimator = null;
                        }
                    }
                });
                fadeAnimator.addAnimation(animation);
                fadeAnimator.start();
            }
        }
        // A fade-in needs the component visible before alpha changes are seen; this runs outside
        // the lock and also after a fade-out was only reversed.
        if (show) {
            setVisible(true);
        }
    }

    /**
     * Generates an icon with given width and height and copy the given icon into
     *
     * @param icon the icon to crop
     * @param width width of the new icon
     * @param height height of the new icon
     * @param insets crop-borders
     * @return a {@link RetinaImageIcon}
     */
    private static RetinaImageIcon cropIcon(RetinaImageIcon icon, int width, int height, Insets insets) {
        // The new image has the requested size, and the source region inside the insets is scaled
        // into it with bicubic interpolation.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = (Graphics2D)image.getGraphics();
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        int sWidth = icon.getIconWidth();
        int sHeight = icon.getIconHeight();
        // The callback gets the icon image and a factor s that multiplies every destination and
        // source coordinate.
        icon.paintIcon(g2, (i, s) -> g2.drawImage(i, 0, 0, width * s, height * s, insets.left * s, insets.top * s, (sWidth - insets.right) * s, (sHeight - insets.bottom) * s, null));
        return new RetinaImageIcon(image, icon.isRetinaImage());
    }

    /**
     * Create an icon containing a badge with the given text, the icons as frames and and an optional
     * space between the icons.
     *
     * @param text the badge string
     * @param spacing additional space between the icons
     * @param xOffset badge should be painted on this x-offset compared to the center
     * @param icons icons to use
     * @return a combined icon
     */
    private static RetinaImageIcon createBadgeIcon(String text, int spacing, int xOffset, final ImageIcon ...icons) {
        // Canvas size is the largest icon width and height; with retina images the raw image size
        // is used instead of the icon size.
        int width = 0;
        int height = 0;
        boolean retina = false;
        for (ImageIcon icon : icons) {
            // Once one icon is a retina image, retina stays true for the rest of the loop and for
            // the returned icon.
            retina |= icon instanceof RetinaImageIcon && ((RetinaImageIcon)icon).isRetinaImage();
            width = Math.max(width, retina ? icon.getImage().getWidth(null) : icon.getIconWidth());
            height = Math.max(height, retina ? icon.getImage().getHeight(null) : icon.getIconHeight());
        }
        // Adds spacing between each pair of neighbouring icons, doubled for retina: two icons with
        // spacing 30 add 30, or 60 for retina.
        width += spacing * (retina ? 2 : 1) * (icons.length - 1);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = (Graphics2D)image.getGraphics();
        int xPos = 0;
        for (ImageIcon icon : icons) {
            // Icon n is drawn at n * spacing (doubled for retina), so with spacing 0 all icons are
            // drawn on top of each other.
            g2.drawImage(icon.getImage(), xPos++ * spacing * (retina ? 2 : 1), 0, null);
        }
        g2.setFont(LABEL_FONT);
        Rectangle2D stringBounds = g2.getFontMetrics(LABEL_FONT).getStringBounds(text, g2);
        double abs = Math.abs(stringBounds.getY());
        double t = Math.abs(stringBounds.getHeight());
        // Centers the text horizontally and shifts it by xOffset; an empty text has zero width and
        // draws nothing visible.
        int x = (int)Math.round((image.getWidth() - Math.abs(stringBounds.getWidth())) / 2) + xOffset;
        // The baseline puts the vertical center of the text bounds on the image center: the
        // absolute bounds y is the distance from baseline to top, less half the text height.
        int y = (int)Math.round(image.getHeight() / 2.0 + abs - t / 2);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setColor(Color.WHITE);
        g2.drawString(text, x, y);
        return new RetinaImageIcon(image, retina);
    }

    /**
     * A JButton without borders and with an optional translucent background.
     */
    private static class FloatingButton extends JButton {

        /**
         * When false, only the icon is painted; the zoom bar buttons turn this off because the
         * zoom bar paints its own background.
         */
        private boolean fillBackground = true;

        /**
         * Create a new instance.
         *
         * @param icon the icon to show.
         */
        public FloatingButton(ImageIcon icon, String tooltipKey) {
            super(icon);
            configure(tooltipKey);
        }

        /**
         * Enable or disable the filling with a translucent black background.
         *
         * @param fillBackground flag for background filling.
         */
        public void setBackgroundFilled(boolean fillBackground) {
            this.fillBackground = fillBackground;
        }

        private void configure(String tooltipKey) {
            setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            setBorderPainted(false);
            setContentAreaFilled(false);
            setOpaque(false);
            setBackground(null);
            setRolloverEnabled(true);
            setFocusPainted(false);
            if (tooltipKey != null) {
                setToolTipText(Msg.getMsg(tooltipKey));
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void paintComponent(Graphics g) {

            Graphics2D g2d = (Graphics2D)g;
            if (fillBackground) {
                g2d.setColor(translucentBlack);
                g2d.fillRect(0, 0, getWidth(), getHeight());
            }
            // Pressed or selected buttons are drawn at full opacity; otherwise the icon is dimmed
            // to 70 percent on rollover and 30 percent at rest.
            if (!getModel().isPressed() && !isSelected()) {
                Composite composite = g2d.getComposite();
                g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getModel().isRollover() ? 0.7f : 0.3f));
                super.paintComponent(g);
                g2d.setComposite(composite);
            } else {
                super.paintComponent(g);
            }
        }
    }

    /**
     * Stores a copy of the view rectangle and places the toolbar there. While a slide animation
     * runs, the call is ignored so the animation's bounds are not overwritten.
     */
    @Override
    public void layoutIn(Rectangle viewBounds) {
        if (toolbarAnimator != null && toolbarAnimator.isRunning()) {
            return;
        }
        if (zoomBarAnimator != null && zoomBarAnimator.isRunning()) {
            return;
        }
        this.viewBounds = viewBounds.getBounds();
        setBounds(computeBounds(this.viewBounds, sliderPanel.isVisible(), zoomBarPanel.isVisible()));
    }

    /**
     * Centers the toolbar horizontally and keeps it 44 pixels above the bottom of the view; each
     * visible sub panel adds its full preferred height plus 1 for the gap.
     */
    private Rectangle computeBounds(Rectangle viewBounds, boolean sliderVisible, boolean zoomBarVisible) {
        Dimension size = buttonPanel.getPreferredSize();
        int sliderHeight = sliderVisible ? 1 + sliderPanel.getPreferredHeight() : 0;
        int zoomHeight = zoomBarVisible ? 1 + zoomBarPanel.getPreferredHeight() : 0;
        size.height += sliderHeight + zoomHeight;
        int hgap = 30;
        int vgap = 44;
        // The 30-pixel hgap shifts the center left by 15: a view 800 wide with a 300-wide toolbar
        // at x 0 gives (800 - 30 - 300) / 2 = 235.
        int x = viewBounds.x + (viewBounds.width - hgap - size.width) / 2;
        // Adding sliderHeight back keeps the top edge fixed when the slider appears, so the
        // toolbar grows downward for the slider and upward for the zoom bar: a 600-high view and a
        // 40-high row give y 516 with or without a 30-high slider.
        int y = viewBounds.y + viewBounds.height - size.height - vgap + sliderHeight;
        return new Rectangle(x, y, size.width, size.height);
    }

    /* (non-Javadoc)
     * @see javax.swing.JComponent#paint(java.awt.Graphics)
     */
    @Override
    public void paint(Graphics g) {
        ((Graphics2D)g).setClip(new RoundRectangle2D.Double(0, 0, getWidth() - 1, getHeight() - 1, 18, 18));
        // Before this, the clip is limited to a rounded rectangle with 18-pixel arcs so children
        // cannot paint outside the rounded corners; the copy g2 turns on antialiasing for
        // super.paint and is then disposed, leaving g's hints unchanged.
        Graphics g2 = g.create();
        ((Graphics2D)g2).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        super.paint(g2);
        g2.dispose();
    }

    /* (non-Javadoc)
     * @see java.awt.Component#setVisible(boolean)
     */
    @Override
    public void setVisible(boolean state) {
        // While not allowed, any request, including true, hides the toolbar.
        if (enabled) {
            super.setVisible(state);
        } else {
            super.setVisible(false);
        }
    }

    /**
     * Set the state if its allowed for this companion to show this toolbar.
     * @param allowed true if its allowed for this companion to show this toolbar.
     */
    public void setAllowed(boolean allowed) {
        // Applying the new permission through setVisible(true) shows the toolbar when allowed and
        // hides it otherwise.
        this.enabled = allowed;
        setVisible(true);
    }

}
