package com.inet.pdfc.gui.settings;

import com.inet.pdfc.config.Repository;
import com.inet.pdfc.gui.ComparisonView;
import com.inet.pdfc.gui.GuiConstants;
import com.inet.pdfc.gui.GuiUtils;
import com.inet.pdfc.gui.annotation.AnnotationListPanel;
import com.inet.pdfc.gui.export.ExportPanel;
import com.inet.pdfc.gui.settings.regex.RegexSettingsPanel;
import com.inet.pdfc.gui.textselection.search.TextSearchController;
import com.inet.pdfc.gui.textselection.search.TextSearchPanel;
import com.inet.pdfc.handler.WindowResizer;
import com.inet.pdfc.i18n.Messages;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.ui.GaussShadow;
import com.inet.pdfc.ui.interpolator.AttackInterpolator;

import de.anormalmedia.vividswinganimations.AbstractAnimation;
import de.anormalmedia.vividswinganimations.Animation;
import de.anormalmedia.vividswinganimations.interpolation.DecelerateInterpolator;
import de.anormalmedia.vividswinganimations.listener.AnimationAdapter;
import de.anormalmedia.vividswinganimations.panels.SlidePanel;
import de.anormalmedia.vividswinganimations.runner.AnimationRunner;
import de.anormalmedia.vividswinganimations.runner.DefaultAnimationRunner;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;
import java.beans.Transient;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * This panel contains all the side-bar buttons of the Settings and handles their animations
 */
public class SettingsBar extends JLayeredPane implements SettingsHost {

    /**
     * Settings bar image
     */
    public static final Image settingsImage = GuiUtils.getImageIcon( "settings_btn.png" ).getImage();

    /**
     * Visibility bar image
     */
    public static final Image visibilityImage = GuiUtils.getImageIcon( "visibility_btn.png" ).getImage();

    /**
     * Export bar image
     */
    public static final Image exportImage = GuiUtils.getImageIcon( "export_btn.png" ).getImage();

    /**
     * Print bar image
     */
    public static final Image printImage = GuiUtils.getImageIcon( "print_btn.png" ).getImage();

    /**
     * Annotate bar image
     */
    public static final Image annotateImage = GuiUtils.getImageIcon( "annotate_btn.png" ).getImage();

    /**
     * Search bar image
     */
    public static final Image searchImage = GuiUtils.getImageIcon( "search_btn.png" ).getImage();

    /**
     * Light settings color
     */
    private static final Color settingsLight = new Color( 0x3aa0fe );

    /**
     * Dark settings color
     */
    private static final Color settingsDark = new Color( 0x2a5488 );

    /**
     * Light export color
     */
    private static final Color exportLight = new Color( 0xfc883a );

    /**
     * Dark export color
     */
    private static final Color exportDark = new Color( 0x874f2a );

    /**
     * Light visibility color
     */
    private static final Color visibilityLight = new Color( 0x4abd3f );

    /**
     * Dark visibility color
     */
    private static final Color visibilityDark = new Color( 0x286923 );

    /**
     * Light print color
     */
    private static final Color printLight = new Color( 0x9C99FA );

    /**
     * Dark print color
     */
    private static final Color printDark = new Color( 0x6B68C7 );

    /**
     * Light annotate color
     */
    private static final Color annotateLight = new Color( 0xDFDA2C );

    /**
     * Dark annotate color
     */
    private static final Color annotateDark = new Color( 0xB5B137 );

    /**
     * Light search color
     */
    public static final Color searchLight = new Color( 0xD0BD8A );

    /**
     * Dark search color
     */
    public static final Color searchDark = new Color( 0xB5A26E );

    /**
     * Width of the panel
     */
    private static final int panelWidth = 290;

    /**
     * The used runner for the open and close animations
     */
    private AnimationRunner openRunner = null;

    /**
     * The used runner for the selection animation
     */
    private AnimationRunner selectRunner = null;

    /**
     * The used runner for the animation of the selected bounds
     */
    private AnimationRunner boundsRunner = null;

    /**
     * Indicating if the side panel is currently open or closed
     */
    private boolean isOpen = false;

    /**
     * All sub panels in this settings bar
     */
    private List<PanelEntry> entries = new ArrayList<PanelEntry>();

    /**
     * The currently selected entry
     */
    private PanelEntry selectedEntry;

    /**
     * A panel holding the different buttons
     */
    private JPanel buttonPanel;

    /**
     * The result model this Settings bar belongs to
     */
    private ResultModel model;

    /**
     * The animation state of the width
     */
    private double openFraction = 0;

    /**
     * The panel drawing the shadow below the currently selected button
     */
    private ShadowPanel shadowPanel = new ShadowPanel();

    /**
     * The panel containing all sub panels
     */
    private JLayeredPane contentPane = new JLayeredPane() {

        @Override
        public void setBounds(int x, int y, int width, int height) {
            super.setBounds( x, y, width, height );
            Insets insets = getInsets();
            for( PanelEntry entry : entries ) {
                // Every slide covers the whole content area inside the border, so switching
                // entries only changes slide values and visibility, not bounds.
                entry.slide.setBounds( insets.left, insets.top, width - insets.left - insets.right, height - insets.top - insets.bottom );
            }
        }
    };

    /**
     * Bounds for the currently selected entry
     */
    private Rectangle selectedBounds = new Rectangle();

    private JComponent container;

    private AnnotationListPanel annotationPanel;

    /**
     * Create a new {@link SettingsBar} with the buttons displaying the current {@link SettingsPanel}
     *
     * @param model the {@link ResultModel} for this settings bar
     * @param container the comparison view
     */
    public SettingsBar( ResultModel model, ComparisonView container ) {
        this.model = model;
        this.container = container;
        setBackground( GuiConstants.lightText );
        contentPane.setOpaque( false );
        contentPane.setBorder( createContentBorder() );
        // Initial content width used by setBounds and getPreferredSize until the user drags the
        // edge.
        contentPane.setSize( panelWidth, panelWidth );

        buttonPanel = new JPanel();
        buttonPanel.setBorder( BorderFactory.createEmptyBorder( 0, 0, 5, 6 ) );
        BoxLayout layout = new BoxLayout( buttonPanel, BoxLayout.Y_AXIS );
        buttonPanel.setLayout( layout );
        buttonPanel.setOpaque( false );

        //add all entries
        EntryButton settingsButton = addEntry( new PanelEntry( new SettingsPanel2( this, container ), settingsImage, settingsLight, settingsDark, "Settings.Comparison", "Settings.Comparison.label" ) );
        addEntry( new PanelEntry( new SettingsGroupsPanel( this, container ), visibilityImage, visibilityLight, visibilityDark, "Settings.visibility", "Settings.visibility.label" ) );
        addEntry( new PanelEntry( new ExportSettingsPanel( this, container ), exportImage, exportLight, exportDark, "Settings.ExportTitle", "Settings.Export.label" ) );
        addEntry( new PanelEntry( new ExportPanel( this, container ), printImage, printLight, printDark, "Settings.Export.exportPanel.title", "Settings.ExportPDF.label" ) );
        addEntry( new PanelEntry( annotationPanel = new AnnotationListPanel( this, container ), annotateImage, annotateLight, annotateDark, "Settings.Annotation.Label", "Settings.Annotation.Label" ) );

        TextSearchController controller = Repository.get( TextSearchController.class );
        TextSearchPanel textSearchPanel = new TextSearchPanel( controller, this, container );
        // Controller and panel are wired to each other before the entry is added.
        controller.setView( textSearchPanel );
        addEntry( new PanelEntry( textSearchPanel, searchImage, searchLight, searchDark, "Settings.search.title", "Settings.search.label" ) );

        RegexSettingsPanel regexpsettingspanel = new RegexSettingsPanel( this );
        // No image, so this entry shares the comparison settings button instead of adding one.
        addLinkedEntry( new PanelEntry( regexpsettingspanel, null, null, null, "Settings.ExportTitle", "" ), settingsButton );
        // Registered under its class key so it can be looked up through the Repository.
        Repository.put( Repository.Key.toKey( RegexSettingsPanel.class ), regexpsettingspanel );

        //add all widgets
        add( shadowPanel, Integer.valueOf( 10 ) );
        add( contentPane, Integer.valueOf( 50 ) );
        add( buttonPanel, Integer.valueOf( 100 ) );
        // The button panel keeps this size afterwards; setBounds reuses its width and height, so
        // all entries must be added before this line.
        buttonPanel.setSize( buttonPanel.getMinimumSize() );

        //use a mouse listener for resizing of the settings bar
        MouseAdapter adapter = new MouseAdapter() {

            /**
             * Indicates that the mouse is currently resizing the panel
             */
            private boolean resizing = false;

            /**
             * Indicates if the mouse is hovering over the resize button
             */
            private boolean rollover = false;

            /**
             * Offset of the drag start point and the right edge of the settings bar
             */
            private int offset = -1;

            /**
             * Create a small rectangle located at the right edge of the contentPane to detect the cursor hovering over the rect
             *
             * @return the created rectangle
             */
            private Rectangle getEdgeBounds() {
                Rectangle edgeBounds = contentPane.getBounds();
                // A 10-pixel strip along the right edge of the content, in this pane's
                // coordinates, the same space as the mouse events.
                edgeBounds.x = edgeBounds.x + edgeBounds.width - 10;
                edgeBounds.width = 10;
                return edgeBounds;
            }

            /**
             * At the mouse movement we check if we are hover over the rect created by {@link #getEdgeBounds()}
             * and if this is the case we set the resize cursor otherwise we reset the cursor to the default.
             *
             * @param e the event to be processed
             */
            @Override
            public void mouseMoved( MouseEvent e ) {
                Rectangle edgeBounds = getEdgeBounds();
                if( edgeBounds.contains( e.getPoint() ) ) {
                    SettingsBar.this.setCursor( Cursor.getPredefinedCursor( Cursor.E_RESIZE_CURSOR ) );
                    rollover = true;
                } else if( rollover ) {
                    SettingsBar.this.setCursor( Cursor.getDefaultCursor() );
                    rollover = false;
                }
            }

            /**
             * When pressing the mouse button and we hover over the rect created by {@link #getEdgeBounds()}, we indicate that we are now resizing
             *
             * @param e the event to be processed
             */
            @Override
            public void mousePressed( MouseEvent e ) {
                Rectangle edgeBounds = getEdgeBounds();
                if( edgeBounds.contains( e.getPoint() ) ) {
                    Rectangle bounds = contentPane.getBounds();
                    // Distance of the press from the right edge of the content, between -10 and 0,
                    // so the edge keeps the same distance from the cursor while dragging.
                    offset = e.getX() - bounds.x - bounds.width;
                    resizing = true;
                }
            }

            /**
             * Resize the settings bar while the mouse is being dragged left or right of its bounds. If no
             * more resizing should occur it is bounded by a minimum width to prevent the settings bar from collapsing.
             *
             * @param e the event to be processed
             */
            @Override
            public void mouseDragged( MouseEvent e ) {
                if( resizing ) {
                    // Width is at least panelWidth and at most container width minus 150; the
                    // upper bound wins, so a container of 400 yields 250, below panelWidth.
                    int min = Math.min( container.getWidth() - 150, Math.max( panelWidth, e.getX() - offset ) );
                    contentPane.setSize( min, contentPane.getHeight() );
                    getParent().revalidate();
                }
            }

            /**
             * At the end of the resizing operation, reset the indicator variable
             *
             * @param e the event to be processed
             */
            @Override
            public void mouseReleased( MouseEvent e ) {
                resizing = false;
            }

            /**
             * Reset the cursor if it leaves this panel
             *
             * @param e the event to be processed
             */
            @Override
            public void mouseExited( MouseEvent e ) {
                if( rollover ) {
                    SettingsBar.this.setCursor( Cursor.getDefaultCursor() );
                    rollover = false;
                }
            }
        };
        addMouseListener( adapter );
        addMouseMotionListener( adapter );
    }

    /**
     * Get's the result model the current comparison is based on
     *
     * @return the result model
     */
    @Override
    public ResultModel getModel() {
        return model;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setBounds(int x, int y, int width, int height) {
        super.setBounds( x, y, width, height );
        int w = contentPane.getWidth();
        // Only once fully open is the content width clipped to the room left beside the buttons;
        // during the animation the full content width is kept.
        if( openFraction == 1 ) {
            w = Math.min( contentPane.getWidth(), width - buttonPanel.getWidth() );
        }
        // Pushes the content further left by the overflow scaled by the button width. Example:
        // width 200, content 290 and buttons 40 give |200-290-40| = 130, 130*40/290 = 17 (integer
        // division), so the content starts at 200-290-40-17 = -147. When width equals content plus
        // buttons, move is 0 and the content starts at 0.
        int move = (Math.abs( width - w - buttonPanel.getWidth() ) * buttonPanel.getWidth()) / w;
        contentPane.setBounds( width - w - buttonPanel.getWidth() - move, 0, w, height );
        shadowPanel.setBounds( width - w - buttonPanel.getWidth() - move, 0, buttonPanel.getWidth() + w, height );
        buttonPanel.setBounds( width - buttonPanel.getWidth(), 0, buttonPanel.getWidth(), buttonPanel.getHeight() );
    }

    /**
     * Get the minimum size for the current state of the settings bar. The width is the width of the content plus
     * the width of the buttons. If the bar is fully opened, the content width is limited to the available width.
     *
     * @return the minimum size
     */
    @Override
    @Transient
    public Dimension getMinimumSize() {
        int w = contentPane.getWidth();
        if( openFraction == 1 ) {
            w = Math.min( contentPane.getWidth(), getWidth() - buttonPanel.getWidth() );
        }
        return new Dimension( w + buttonPanel.getMinimumSize().width, buttonPanel.getMinimumSize().height );
    }

    /**
     * Add an entry to the settings bar
     *
     * @param e the entry to add
     * @return the generated button for e
     */
    private EntryButton addEntry(PanelEntry e) {
        return addLinkedEntry( e, null );
    }

    /**
     * Add an entry to the settings bar that is linked to another entry and uses the buttons of linkedButton
     *
     * @param e the entry to add
     * @param linkedButton the button to be linked
     * @return the generated button for e
     */
    private EntryButton addLinkedEntry(PanelEntry e, EntryButton linkedButton) {
        entries.add( e );
        // The first entry added becomes the selected one and is fully shown; all later ones start
        // hidden with slide value 0.
        if( selectedEntry == null ) {
            selectEntry( e );
            e.slide.setSlideValue( 1 );
        } else {
            e.slide.setSlideValue( 0 );
            e.slide.setVisible( false );
        }
        // Layer equals the entry count, so later entries stack above earlier ones.
        contentPane.add( e.slide, new Integer( entries.size() ) );
        // Entries without an image get no button of their own; a linked entry shares linkedButton
        // so the highlight lands on that button. Null is returned for them.
        if( e.image != null ) {
            e.button = new EntryButton( e );
            JPanel panel = new JPanel( new FlowLayout( FlowLayout.CENTER, 0, 0 ) );
            panel.setBorder( BorderFactory.createEmptyBorder( 5, 5, 0, 0 ) );
            panel.add( e.button );
            panel.setOpaque( false );
            buttonPanel.add( panel );
            return e.button;
        } else if( linkedButton != null ) {
            e.button = linkedButton;
        }
        return null;
    }

    /**
     * Select an entry
     *
     * @param e the entry to select
     */
    private void selectEntry(PanelEntry e) {
        PanelEntry last = selectedEntry;
        selectedEntry = e;
        // Re-selecting the same entry changes nothing; on the first call only the new entry is
        // activated.
        if( last != null && last != e ) {
            last.panel.setActive( false );
        }
        if( last != selectedEntry ) {
            selectedEntry.panel.setActive( true );
        }
    }

    /**
     * As we clicked an entry, we handle several kind of situations. If the settings bar was closed, we
     * select the new entry and open the bar. If it was opened and we click on the currently selected
     * entry, then we just close the settings bar, otherwise we start an animation to change the
     * selected entry.
     *
     * @param entry the clicked entry
     */
    private void onEntryClicked(PanelEntry entry) {
        if( !isOpen() ) {
            // While closed nothing is visible, so the panel is swapped at once without a slide
            // animation.
            if( selectedEntry != entry ) {
                selectedEntry.slide.setVisible( false );
                selectEntry( entry );
                selectedEntry.slide.setVisible( true );
                selectedEntry.slide.setSlideValue( 1 );
                revalidate();
                repaint();
            }
            // setOpen recomputes these bounds relative to buttonPanel when it starts an animation.
            selectedBounds = entry.button.getBounds();
            setOpen( true );
        } else {
            if( selectedEntry != entry ) {
                animateTo( entry );
            } else {
                setOpen( false );
            }
        }
    }

    /**
     * Check if c is selected
     *
     * @param c the class to check for
     * @return true if c is selected and false otherwise
     */
    public boolean isSelected(Class<? extends SettingsPanel> c) {
        return selectedEntry != null && selectedEntry.type == c;
    }

    /**
     * Get the preferred size, which is depending on the current animation state, hence whether the
     * bar is open or close and how many of the bar is currently visible
     *
     * @return the preferred size
     */
    @Override
    @Transient
    public Dimension getPreferredSize() {
        // Width grows with openFraction and is capped 150 pixels short of the container. Example:
        // content 290, buttons 40, fraction 0.5 gives 185. Only the width is meaningful; the
        // height is 1.
        return new Dimension( Math.min( (int)(contentPane.getWidth() * openFraction + buttonPanel.getWidth()), container.getWidth() - 150 ), 1 );
    }

    /**
     * Get the bounds of the button of the given entry, relative to the {@link #buttonPanel}
     *
     * @param entry the entry to get the bounds from
     * @return the bounds of the entry's button
     */
    private Rectangle getButtonBounds(PanelEntry entry) {
        // Entries without their own button keep the current highlight bounds.
        if( entry.button == null ) {
            return selectedBounds;
        }
        Rectangle bounds = entry.button.getBounds();
        Container parent = entry.button.getParent();
        //translate the bounds relative to buttonPanel
        while( parent != buttonPanel && parent != null ) {
            Rectangle temp = parent.getBounds();
            bounds.x += temp.x;
            bounds.y += temp.y;
            parent = parent.getParent();
        }
        return bounds;
    }

    /**
     * This starts an animation that changes the currently visible selected entry to a new one
     *
     * @param entry the entry to animate to
     */
    private void animateTo(PanelEntry entry) {
        // Only one highlight animation at a time; a new one starts from wherever the cancelled one
        // stopped.
        if( boundsRunner != null && boundsRunner.isRunning() ) {
            boundsRunner.cancel();
        }
        boundsRunner = new DefaultAnimationRunner();
        // A copy, because selectedBounds is changed in place on every frame.
        final Rectangle startBounds = selectedBounds.getBounds();
        Rectangle entryBounds = getButtonBounds( entry );
        if( entryBounds == null ) {
            entryBounds = startBounds;
        }
        final Rectangle endBounds = entryBounds;

        //compute the new bounds for the shadow panel
        Animation animation = new AbstractAnimation() {
            @Override
            public void animate(long elapsed) {
                double v = (double)elapsed / getDuration();
                selectedBounds.x = interpolate( startBounds.x, endBounds.x, v );
                selectedBounds.y = interpolate( startBounds.y, endBounds.y, v );
                selectedBounds.width = interpolate( startBounds.width, endBounds.width, v );
                selectedBounds.height = interpolate( startBounds.height, endBounds.height, v );
                repaint();
            }

            /**
             * Interpolate between being start to end with value t
             *
             * @param start the start value
             * @param end the end value
             * @param t the interpolation value
             * @return the rounded interpolated in integer
             */
            private int interpolate(int start, int end, double t) {
                // Example: start 10, end 50, t 0.25 gives 20.
                return (int)Math.round( start + (end - start) * t );
            }
        };

        animation.setDuration( 300 );
        animation.setInterpolator( new AttackInterpolator( 0.1 ) );
        animation.addAnimationListener( new AnimationAdapter() {
            @Override
            public void animationStarted() {
                Repository.get( WindowResizer.class ).setResizing( true );
            }

            @Override
            public void animationFinished() {
                // Ends on the exact target instead of the last rounded frame.
                selectedBounds = endBounds;
                Repository.get( WindowResizer.class ).setResizing( false );
                repaint();
            }
        } );
        boundsRunner.addAnimation( animation );
        boundsRunner.start();

        //open the slide panels and close the old one
        if( openRunner != null && openRunner.isRunning() ) {
            return;
        }
        // Captured before selectEntry replaces selectedEntry, so the finish listener still reaches
        // the outgoing panel and view.
        final SlidePanel oldPanel = selectedEntry.slide;
        final Component oldView = selectedEntry.view;
        if( selectRunner != null && selectRunner.isRunning() ) {
        }
        selectRunner = new DefaultAnimationRunner();
        // Moving to an entry earlier in the list reverses both directions, so the panels slide the
        // opposite way.
        boolean reverse = entries.indexOf( selectedEntry ) > entries.indexOf( entry );
        Animation animation2 = new SlideAnimation( entry.slide, oldPanel );
        oldPanel.setDirection( reverse ? SlidePanel.DIRECTION.fromRight : SlidePanel.DIRECTION.fromLeft );
        entry.slide.setDirection( reverse ? SlidePanel.DIRECTION.fromLeft : SlidePanel.DIRECTION.fromRight );
        // A panel left at 1 is reset so it slides in from the start; any other value is resumed by
        // SlideAnimation from where it stands.
        if( entry.slide.getSlideValue() == 1 ) {
            entry.slide.setSlideValue( 0 );
        }
        entry.slide.setVisible( true );
        animation2.setDuration( 300 );
        animation2.setInterpolator( new DecelerateInterpolator() );
        animation2.addAnimationListener( new AnimationAdapter() {
            @Override
            public void animationFinished() {
                oldPanel.setVisible( false );
                // The long overload of firePropertyChange is public on Component, so it is
                // reachable through a Component reference. Old and new values differ, so the event
                // always fires. At finish time selectedEntry is the entry selected by the latest
                // switch.
                oldView.firePropertyChange( "settingsPanelShown", 1L, 0L );
                selectedEntry.view.firePropertyChange( "settingsPanelShown", 0L, 1L );
            }
        } );
        // Deselect the old button before changing the selection, then mark the new one.
        selectedEntry.setSelected( false );
        selectEntry( entry );
        entry.setSelected( true );
        revalidate();
        repaint();
        buttonPanel.repaint();
        selectRunner.addAnimation( animation2 );
        selectRunner.start();
    }

    /**
     * Create the border for the content
     *
     * @return the created border
     */
    private Border createContentBorder() {
        // The 10-pixel right inset keeps the slides out of the resize strip that getEdgeBounds
        // checks.
        return BorderFactory.createEmptyBorder( 0, 0, 0, 10 );
    }

    /**
     * Check if the settings bar is open
     *
     * @return true if it is open and false otherwise
     */
    public boolean isOpen() {
        return isOpen;
    }

    /**
     * This sets the open or closed state of the settings bar. This does only work if an
     * animation is currently not running.
     *
     * @param open if true, we set the open state and otherwise closed state
     */
    public void setOpen(boolean open) {
        // Calls during a running open or close animation are dropped, not queued.
        if( openRunner != null && openRunner.isRunning() ) {
            return;
        }
        if( isOpen == open ) {
            return;
        }
        openRunner = new DefaultAnimationRunner();
        // isOpen flips only in the listener: to true when opening starts, to false when closing
        // ends. During a close it stays true.
        final boolean opening = !isOpen;
        revalidate();
        // Fresh highlight bounds for the shadow, relative to buttonPanel.
        selectedBounds = getButtonBounds( selectedEntry );
        Rectangle bounds = contentPane.getBounds();
        bounds.y = -1;
        bounds.height = -1;
        bounds.x = isOpen ? -contentPane.getWidth() - buttonPanel.getWidth() : 0;
        bounds.width = -1;

        Animation animation = new AbstractAnimation() {
            @Override
            public void animate(long elapsed) {
                double v = (double)elapsed / getDuration();
                // openFraction runs from 0 to 1 when opening and from 1 to 0 when closing;
                // revalidate lets the layout read it through getPreferredSize.
                openFraction = opening ? v : 1 - v;
                revalidate();
            }
        };

        animation.setDuration( 500 );
        animation.setInterpolator( new AttackInterpolator( 0.3 ) );
        animation.addAnimationListener( new AnimationAdapter() {
            @Override
            public void animationStarted() {
                Repository.get( WindowResizer.class ).setResizing( true );
                if( opening ) {
                    isOpen = true;
                } else {
                    // Hidden is reported as soon as closing starts, shown only after opening ends.
                    selectedEntry.view.firePropertyChange( "settingsPanelShown", 1L, 0L );
                }
            }

            @Override
            public void animationFinished() {
                Repository.get( WindowResizer.class ).setResizing( false );
                if( !opening ) {
                    isOpen = false;
                } else {
                    selectedEntry.view.firePropertyChange( "settingsPanelShown", 0L, 1L );
                }
                container.repaint();
            }
        } );
        openRunner.addAnimation( animation );
        openRunner.start();
    }

    /**
     * Contains all the definitions for drawing a panel
     */
    private static class PanelEntry {

        /**
         * The slide panel for this entry
         */
        private final SlidePanel slide;

        /**
         * The image representing this entry
         */
        private final Image image;

        /**
         * The background color of this entry
         */
        private final Color bgColor;

        /**
         * The border color of this entry
         */
        private final Color borderColor;

        /**
         * The type of {@link SettingsPanel} associated with this panel
         */
        private final Class<SettingsPanel> type;

        /**
         * The button object connected with this entry
         */
        private EntryButton button;

        /**
         * The tooltip to be displayed for this entry
         */
        private String tooltip;

        /**
         * The label for the text in a button of this entry
         */
        private String label;

        /**
         * The content panel of this entry
         */
        private Component view;

        /**
         * The panel class that is associated with this entry
         */
        private SettingsPanel panel;

        /**
         * Create new entry definition
         *
         * @param component the panel to be displayed
         * @param image the representing image
         * @param light the used light color
         * @param dark the used dark color
         * @param tooltip key for the tool tip text
         * @param label key for the button label
         */
        public PanelEntry(SettingsPanel component, Image image, Color light, Color dark, String tooltip, String label) {
            this.tooltip = Messages.getMsg( tooltip );
            this.label = Messages.getMsg( label );
            this.slide = new SlidePanel( SlidePanel.DIRECTION.fromLeft );
            slide.setLayout( new BorderLayout() );
            view = this.slide.add( component.getContent() );
            this.type = (Class<SettingsPanel>)component.getClass();
            this.image = image;
            this.bgColor = light;
            this.borderColor = dark;
            this.panel = component;
        }

        /**
         * Set the selected state of this entry
         *
         * @param b true if this is selected and false otherwise
         */
        private void setSelected(boolean b) {
            if( button != null ) {
                button.setSelected( b );
            }
        }
    }

    /**
     * The {@link ToolButton} to be used in the settings bar
     */
    private class EntryButton extends ToolButton implements ActionListener {

        /**
         * The entry this button belongs to
         */
        private final PanelEntry entry;

        /**
         * Create a new {@link ToolButton} for the {@link PanelEntry}
         *
         * @param e the entry to create the button for
         */
        public EntryButton(PanelEntry e) {
            super( e.image, e.bgColor, e.borderColor, e.label );

            setFocusable( false );
            entry = e;
            addActionListener( this );
            setContentAreaFilled( false );
            setFocusPainted( false );
            setAlignmentX( LEFT_ALIGNMENT );
            setToolTipText( e.tooltip );
        }

        @Override
        public void paint(Graphics g) {
            float alpha = 0.5f;
            if( selectedEntry.button == this ) {
                // The selected button fades from 0.5 to 1 with the open state, for example 0.75 at
                // half open; rollover always shows full opacity.
                alpha = (float)(0.5 + openFraction / 2);
            }
            if( this.getModel().isRollover() ) {
                alpha = 1f;
            }
            Graphics2D g2d = (Graphics2D)g;
            Composite oldComposite = g2d.getComposite();
            g2d.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, alpha ) );
            super.paint( g );
            // Restored so the alpha does not leak into later painting with the same Graphics.
            g2d.setComposite( oldComposite );
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            onEntryClicked( entry );
        }
    }

    /**
     * The {@link AbstractAnimation} to switch between two slide panels
     */
    public class SlideAnimation extends AbstractAnimation {

        /**
         * The slide panel to display
         */
        private final SlidePanel inPanel;

        /**
         * The slide panel to hide or remove
         */
        private final SlidePanel outPanel;

        /**
         * The values of the sliding
         */
        private float startInValue, startOutValue;

        /**
         * Create a new animation to slide between the two panels
         *
         * @param inPanel the in panel
         * @param outPanel the out panel
         */
        public SlideAnimation(SlidePanel inPanel, SlidePanel outPanel) {
            this.inPanel = inPanel;
            this.outPanel = outPanel;
        }

        @Override
        public void prepare() {
            // Start values are taken when the animation is prepared, so an interrupted slide
            // continues from its current position.
            startInValue = inPanel.getSlideValue();
            startOutValue = outPanel.getSlideValue();
            super.prepare();
        }

        @Override
        public void finish() {
            // Forces exact end values whatever the last frame reached.
            inPanel.setSlideValue( 1 );
            outPanel.setSlideValue( 0 );
            super.finish();
        }

        @Override
        public void animate(long elapsed) {
            float move = 1 - startInValue;
            // Linear move toward 1, clamped to 0..1. Example: start 0.4, duration 300, elapsed 150
            // gives 0.7; the out panel from 0.6 reaches 0.3.
            float newvalue = Math.max( 0, Math.min( 1, startInValue + move / getDuration() * elapsed ) );
            inPanel.setSlideValue( newvalue );
            move = 0 - startOutValue;
            newvalue = Math.max( 0, Math.min( 1, startOutValue + move / getDuration() * elapsed ) );
            outPanel.setSlideValue( newvalue );
        }
    }

    /**
     * Switch with an animation to the panel of the given type, unless it is already selected.
     *
     * @param c the {@link Class} of the {@link SettingsPanel} to show
     */
    @Override
    public void addPanel(Class<? extends SettingsPanel> c) {
        // Types are compared by exact class, so a subclass never matches. Nothing happens if the
        // type is already selected.
        if( selectedEntry != null && selectedEntry.type == c ) {
            return;
        }
        for( PanelEntry entry : entries ) {
            if( entry.type == c ) {
                animateTo( entry );
            }
        }
    }

    /**
     * Show the panel of the given type. If the settings are visible, switch to it with an animation,
     * otherwise handle it like a click on its entry.
     *
     * @param c the {@link Class} of the {@link SettingsPanel} to show
     */
    @Override
    public void removePanel(Class<? extends SettingsPanel> c) {
        // While closed this acts like a click on the entry, which also opens the bar.
        if( isOpen() ) {
            addPanel( c );
        } else {
            for( PanelEntry entry : entries ) {
                if( entry.type == c ) {
                    onEntryClicked( entry );
                }
            }
        }
    }

    @Override
    public Class<? extends SettingsPanel> getPanelType() {
        // Null while closed; during a close animation the type is still returned because isOpen is
        // still true.
        if( !isOpen() ) {
            return null;
        }
        return selectedEntry.type;
    }

    /**
     * Gets the annotation panel
     *
     * @return the {@link AnnotationListPanel}
     */
    public AnnotationListPanel getAnnotationPanel() {
        return annotationPanel;
    }

    /**
     * A shadow panel that does shade the most left parts of the ComparisonView
     */
    private class ShadowPanel extends JPanel {

        /**
         * The current corner radius for drawing a round corner for this shadow
         */
        private int cornerRadius = 7;

        /**
         * The Gauss shader to shade the most left parts of the ComparisonView
         */
        private GaussShadow shadow = new GaussShadow();

        /**
         * The last rectangle that was used to paint this panel
         */
        private Rectangle lastBounds = new Rectangle();

        /**
         * Paint the shadow for this panel
         *
         * @param g the object to paint on
         */
        @Override
        public void paint(Graphics g) {
            Rectangle bounds = getBounds();
            Graphics2D g2d = (Graphics2D)g;
            Rectangle outline = selectedBounds.getBounds();
            // Tells paintShadow whether the highlight outline differs from the previous paint.
            boolean changed = !lastBounds.equals( outline );
            lastBounds = outline;
            int offset = 6;//how much the shadow offset is
            // r is where the button panel begins inside this panel, since both this panel and the
            // content start at the same x.
            int l = contentPane.getWidth() - offset;
            int r = contentPane.getWidth();
            GeneralPath path = new GeneralPath( GeneralPath.WIND_NON_ZERO );
            // The path reaches offset pixels beyond the top and bottom.
            path.moveTo( l, -offset );
            path.lineTo( r, -offset );
            // A button at the very top gets no rounded top corner and no 1-pixel shift.
            int top = outline.y == 0 ? 0 : outline.y - 1;
            // Button bounds are relative to buttonPanel, so r shifts them into this panel's
            // coordinates.
            int right = outline.x + outline.width + r;
            if( outline.y > 0 ) {
                //top right border
                path.lineTo( r, top - cornerRadius );
                path.curveTo( r, top - 2, r + 2, top, r + cornerRadius, top );
            }
            int bottom = outline.y + outline.height;
            path.lineTo( right, top );
            path.lineTo( right, bottom );

            //top left border of the content
            path.lineTo( r + cornerRadius, bottom ); //top right radius
            path.curveTo( r + 2, bottom, r, bottom + 2, r, bottom + cornerRadius );

            path.lineTo( r, bounds.height + offset );
            path.lineTo( l, bounds.height + offset );
            path.lineTo( l, -offset );
            shadow.paintShadow( path, bounds, g2d, changed );

            //on top paint an outline like in the ComparisonView
            GradientPaint paint = new GradientPaint( new Point( 0, 0 ), GuiConstants.gray196, new Point( bounds.width, bounds.height ), GuiConstants.gray136 );
            g2d.setPaint( paint );
            g2d.fill( path );//paint the light gray background again
            g2d.setPaint( null );
            Shape clip = g2d.getClip();
            // The outline is stroked only right of the content edge, around the tab part.
            g2d.setClip( new Rectangle( r - 1, 0, bounds.width - r - 1, bounds.height ) );
            g2d.setColor( GuiConstants.gray117 );
            g2d.draw( path );//paint the outline
            g2d.setClip( clip );
            g2d.setPaint( paint );
            // Covers everything left of the shadow edge with the gradient background.
            g2d.fillRect( 0, 0, l, bounds.height );//paint the gray background
            g2d.setPaint( null );
        }
    }
}
