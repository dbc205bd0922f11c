/*
 * A collapsible settings sidebar: a column of vertical tab buttons at the right edge and, to their
 * left, a content area in which one settings component at a time is shown inside its own slide
 * panel. Clicking a tab opens the sidebar, switches to another component with a sideways slide, or
 * closes it again. Opening and closing are driven by openProgress: an animation moves it between 0
 * and 1 and calls revalidate, and then getPreferredSize, setBounds and the button alpha all read
 * it. A shadow panel draws a grey strip with a notch that reaches out to the selected button, and
 * that notch follows selectionBounds as it is animated between buttons. External code can open or
 * switch panels by settings class through openPanel and setPanelClass, and can watch open state
 * through OpenListener.
 */
package com.inet.pdfc.gui.settings;

import com.inet.pdfc.gui.ComparePanel;
import com.inet.pdfc.gui.GUIUtils;
import com.inet.pdfc.gui.MainWindow;
import com.inet.pdfc.gui.Palette;
import com.inet.pdfc.gui.annotation.AnnotationListPanel;
import com.inet.pdfc.gui.export.ExportPanel;
import com.inet.pdfc.gui.settings.regex.RegexSettingsPanel;
import com.inet.pdfc.gui.textselection.search.SearchController;
import com.inet.pdfc.gui.textselection.search.TextSearchPanel;
import com.inet.pdfc.handler.WindowResizeListener;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.ui.GaussShadow;
import com.inet.pdfc.ui.interpolator.EaseInterpolator;
import com.inet.plugin.ServerPluginManager;
import com.inet.swing.image.ImageUtils;
import com.inet.swing.image.RetinaImageIcon;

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
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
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

public class SettingsSidebar extends JLayeredPane implements SettingsHost {

    /**
     * Tab icons; a tab created without an icon gets no button of its own.
     */
    public static final RetinaImageIcon settingsIcon =GUIUtils.getImageIcon("settings_btn.png");
    public static final RetinaImageIcon visibilityIcon =GUIUtils.getImageIcon("visibility_btn.png");
    public static final RetinaImageIcon printIcon =GUIUtils.getImageIcon("print_btn.png");
    public static final RetinaImageIcon annotateIcon =GUIUtils.getImageIcon("annotate_btn.png");
    public static final RetinaImageIcon searchIcon =GUIUtils.getImageIcon("search_btn.png");

    /**
     * Start and end colours of each tab button's gradient, passed on to RotatedLabelButton.
     */
    private static final Color settingsGradientStart =  new Color(58, 160,254);
    private static final Color settingsGradientEnd = new Color(42,84,136);
    private static final Color visibilityGradientStart = new Color( 74, 189, 63);
    private static final Color visibilityGradientEnd = new Color( 40, 105, 35);
    private static final Color exportGradientStart = new Color( 0x9C99FA);
    private static final Color exportGradientEnd = new Color( 0x6B68C7);
    private static final Color annotationGradientStart = new Color( 0xDFDA2C);
    private static final Color annotationGradientEnd = new Color( 0xB5B137);
    public static final Color searchGradientStart = new Color( 0xD0BD8A);
    public static final Color searchGradientEnd = new Color( 0xB5A26E);

    /**
     * Three separate runners, so that opening or closing, the content slide and the highlight move
     * can each be checked and cancelled on their own.
     */
    private AnimationRunner toggleAnimator = null;
    private AnimationRunner slideAnimator = null;
    private AnimationRunner moveAnimator = null;

    /**
     * Flips to true when an opening animation starts and to false only when a closing animation
     * finishes, so it reads true for the whole of both animations.
     */
    private boolean opened = false;
    /**
     * Order of insertion matters: the first tab added becomes the initial selection, list position
     * sets the slide direction, and it also sets the layer inside contentPanel.
     */
    private List<SettingsTab> tabs = new ArrayList<>();
    private SettingsTab selectedTab;
    private JPanel buttonPanel;

    /**
     * Indicates the current progress of the opening animation: 1.0 = open; 0.0 = closed; values inbetween = opening
     * /closing animation.
     */
    private double openProgress = 0;

    private ShadowPanel shadowPanel = new ShadowPanel();
    private ComparePanel frame;

    /**
     * Settings classes that openPanel ignores; setPanelClass and tab clicks do not check this
     * list.
     */
    private List<Class<?>> excludedTypes = new ArrayList<>();

    /**
     * Inner layered pane holding every tab's slide panel; the panels are stacked and only the
     * visible ones show.
     */
    private JLayeredPane contentPanel = new JLayeredPane() {

        @Override
        public void setBounds( int x, int y, int width, int height )
        {
            // Each resize stretches every slide panel over the inner area. With the 10 px right
            // border from createContentBorder, a width of 320 gives slide panels 310 wide.
            super.setBounds( x, y, width, height );
            Insets insets = getInsets();
            for( SettingsTab tab : tabs)
            {
                tab.slidePanel.setBounds( insets.left, insets.top, width - insets.left - insets.right, height
                        - insets.top - insets.bottom);
            }
        }
    };

    /**
     * Highlight rectangle in buttonPanel coordinates; ShadowPanel draws its notch around it and
     * slideToTab animates it.
     */
    private Rectangle selectionBounds = new Rectangle();
    private AnnotationListPanel annotationPanel;
    private RegexSettingsPanel regexPanel;
    private WindowResizeListener busyHandler;
    private VisibilitySettingsPanel visibilityPanel;
    private List<OpenListener> openListeners = new ArrayList<>();

    public void addOpenListener(OpenListener openListener) {
        this.openListeners.add(openListener);
    }

    public interface OpenListener {

        public void openChanged(boolean open);
    }

    public void excludeType(Class<?> panelClass) {
        this.excludedTypes.add(panelClass);
    }

    /**
     * Builds all tabs in a fixed order, stacks shadow, content and buttons on three layers, and
     * installs the drag-to-resize mouse handling.
     */
    public SettingsSidebar( ComparePanel frame, MainWindow mainWindow, SearchController searchController, WindowResizeListener busyHandler) {
        super();

        this.frame = frame;
        this.busyHandler = busyHandler;

        this.setBackground(Palette.lightGrey );

        contentPanel.setOpaque( false );
        contentPanel.setBorder( createContentBorder() );
        // 320 is also the lower bound used when the user drags the width.
        contentPanel.setSize( 320, 320 );

        this.buttonPanel = new JPanel();
        this.buttonPanel.setBorder( BorderFactory.createEmptyBorder( 0, 0, 5, 6 ) );
        BoxLayout box = new BoxLayout( buttonPanel, BoxLayout.Y_AXIS );
        buttonPanel.setLayout( box );
        buttonPanel.setOpaque( false );

        // basic settings
        TabButton profileSettingsButton = addTab( new SettingsTab( new ProfileSettings(this,frame,mainWindow), settingsIcon, settingsGradientStart, settingsGradientEnd, "Settings.Comparison", "Settings.Comparison.label" ) );

        // visibility Settings
        visibilityPanel = new VisibilitySettingsPanel(this,frame);
        // Tabs created by addTab before this one keep the selection; this tab starts at slide
        // value 0 and hidden.
        addTab( new SettingsTab(visibilityPanel, visibilityIcon, visibilityGradientStart, visibilityGradientEnd, "Settings.visibility.comp.tooltip", "Settings.visibility.label" ) );

        //export PDF Settings
        ExportPanel exportPanel = new ExportPanel(this, frame );
        SettingsTab exportPDFTab = new SettingsTab(exportPanel, printIcon, exportGradientStart, exportGradientEnd, "Settings.Export.exportPanel.tooltip", "Settings.ExportPDF.label" ) ;
        // The export component reports its own enabled state, and that state greys out or
        // re-enables the tab button.
        exportPanel.setEnableListener( enabled -> exportPDFTab.setEnable( enabled ) );
        addTab( exportPDFTab );
        // Must come after addTab, because setEnable calls setEnabled on the tab's button, which
        // addTab creates.
        exportPDFTab.setEnable( false );

        //annotationPanel
        annotationPanel = new AnnotationListPanel(this,frame);
        SettingsTab annotationSettingsTab  = new SettingsTab( annotationPanel, annotateIcon, annotationGradientStart, annotationGradientEnd, "Settings.Annotations", "Settings.Annotations.Label" ) ;
        annotationPanel.setEnableListener( (SettingsComponent.EnableListener)enabled -> annotationSettingsTab.setEnable( enabled ) );
        addTab(annotationSettingsTab);
        annotationPanel.setEnabled( false );

        // TextSearch button panel
        TextSearchPanel textSearchPanel = new TextSearchPanel( searchController, this, frame );
        searchController.setView(textSearchPanel);
        SettingsTab searchSettingsTab  = new SettingsTab( textSearchPanel, searchIcon, searchGradientStart, searchGradientEnd, "Settings.search.tooltip", "Settings.search.label" ) ;
        textSearchPanel.setEnableListener( enabled -> searchSettingsTab.setEnable( enabled ) );
        addTab(searchSettingsTab);
        searchSettingsTab.setEnable( false );

        ProfileManagerPanel profileManagerPanel = new ProfileManagerPanel(this,frame, mainWindow);
        // Has no icon and no related button, so it has no button; when it is selected,
        // getTabBounds leaves the highlight where it was.
        SettingsTab manageProfileSettingsButton =  new SettingsTab( profileManagerPanel, null, null, null, "Settings.Comparison", "Settings.Comparison.label" ) ;
        addTab( manageProfileSettingsButton );
        profileManagerPanel.update();

        // The regex tab exists only when that plugin is loaded; otherwise regexPanel stays null
        // and getRegexPanel returns null.
        if(ServerPluginManager.getInstance().isPluginLoaded( "filter.regex" )) {
            //regex extensionPointPanel
            regexPanel = new RegexSettingsPanel(this);
            SettingsTab regexSettingsButton =  new SettingsTab( regexPanel, null, null, null, "Settings.ExportTitle", "" ) ;
            // Reuses the comparison tab's button, so selecting the regex tab moves the highlight
            // to, and brightens, the comparison button.
            addTab( regexSettingsButton , profileSettingsButton);
        }

        // Layer numbers put the shadow at the bottom, the content in the middle and the buttons on
        // top.
        add( shadowPanel, (Integer)10 );
        add( contentPanel, (Integer)50 );
        add( buttonPanel, (Integer)100 );

        // Sized once, after every button exists, because setBounds and getMinimumSize read the
        // button panel's width and height.
        buttonPanel.setSize( buttonPanel.getMinimumSize() );

        // resize mouse adapter
        MouseAdapter movementListener = new MouseAdapter() {

            private boolean resizing = false;
            private boolean needToReleaseMouseCursor = false;
            private int deltaX = -1;

            /**
             * gets the rectangle of contentPanel, where the mouse cursor changes to a resize cursor.
             *
             * @return the resize area of contentPanel
             */
            private Rectangle getResizeRect()
            {
                Rectangle bounds = contentPanel.getBounds();
                bounds.x += bounds.width - 10;
                bounds.width = 10;
                return bounds;
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                if (getResizeRect().contains(e.getPoint())) {
                    setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
                    // Remembers that the cursor was changed here, so only this handler resets it
                    // and other cursors are left alone.
                    needToReleaseMouseCursor = true;
                } else if (needToReleaseMouseCursor) {
                    setCursor(Cursor.getDefaultCursor());
                    needToReleaseMouseCursor = false;
                }
            }

            @Override
            public void mousePressed(MouseEvent e) {
                if (getResizeRect().contains(e.getPoint())) {
                    Rectangle bounds = contentPanel.getBounds();
                    // Distance from the content panel's right edge to the press point, which keeps
                    // that edge at the same offset under the cursor. For example, bounds x 0 and
                    // width 320 with a press at x 315 give deltaX -5.
                    deltaX = e.getX() - bounds.x - bounds.width;
                    resizing = true;
                }
            }

            @Override
            public void mouseDragged(MouseEvent mousePoint) {
                if (resizing) {
                    // Width is clamped between 320 and the frame width minus 150. With deltaX -5
                    // and a drag to x 405 the width becomes 410; a frame 1000 wide caps it at 850.
                    int newWidth = Math.min( frame.getWidth() - 150, Math.max( 320, mousePoint.getX() - deltaX ) );
                    contentPanel.setSize( newWidth, contentPanel.getHeight() );
                    // The parent lays out again because getPreferredSize depends on the content
                    // width.
                    getParent().revalidate();
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                resizing = false;
            }

            @Override
            public void mouseExited(MouseEvent e) {
                if (needToReleaseMouseCursor) {
                    setCursor(Cursor.getDefaultCursor());
                    needToReleaseMouseCursor = false;
                }
            }
        };
        this.addMouseListener( movementListener );
        this.addMouseMotionListener( movementListener );
    }

    @Override
    public ComparePersistence getPersistence(){
        return frame.getPersistence();
    }

    @Override
    public void setBounds( int x, int y, int width, int height )
    {
        // Places the content and shadow to the left of the buttons and shifts them further left as
        // the sidebar gets narrower during the animation.
        super.setBounds( x, y, width, height );

        int panelWidth = contentPanel.getWidth();
        if(openProgress ==1.0) {
            // When fully open, the content may not be wider than the space the sidebar leaves next
            // to the buttons.
            panelWidth = Math.min( contentPanel.getWidth(), width - buttonPanel.getWidth() );
        }

        // Extra left shift in proportion to how far the sidebar is from fully open. With content
        // 320 and buttons 40: at width 360 the shift is 0 and content x is 0; at width 200 the
        // shift is 160*40/320 = 20 and x is -180; at width 40 the shift is 40 and x is -360, fully
        // out of view.
        int offset = Math.abs( width - panelWidth - buttonPanel.getWidth()) * buttonPanel.getWidth()/panelWidth;

        contentPanel.setBounds( width - panelWidth - buttonPanel.getWidth() - offset, 0, panelWidth, height );

        shadowPanel.setBounds( width - panelWidth - buttonPanel.getWidth()- offset , 0, buttonPanel.getWidth() + panelWidth, height );

        // Buttons keep their own size and stay pinned to the right edge.
        buttonPanel.setBounds( width - buttonPanel.getWidth(), 0, buttonPanel.getWidth(), buttonPanel.getHeight() );
    }

    @Override
    @Transient
    public Dimension getMinimumSize() {
        // Uses the same fully-open width clamp as setBounds, plus the button column.
        int width = contentPanel.getWidth();
        if(openProgress ==1.0) {
            width = Math.min( contentPanel.getWidth(), getWidth() - buttonPanel.getWidth() );
        }
        return new Dimension( width + buttonPanel.getMinimumSize().width, buttonPanel.getMinimumSize().height );
    }

    private TabButton addTab( SettingsTab tab ) {
        return addTab(tab, null);
    }

        /**
         * Registers a tab: its slide panel goes into contentPanel on layer tabs.size(), and a
         * button is created only when the tab has an icon. Returns the new button, or null when no
         * button was created.
         */
        private TabButton addTab( SettingsTab tab, TabButton relatedTab ) {
        this.tabs.add( tab );
        if( selectedTab == null ) {
            selectTab( tab );
            // The first tab added becomes selected, with its panel shown at slide value 1; every
            // later tab starts hidden at 0.
            tab.slidePanel.setSlideValue( 1 );
        } else {
            tab.slidePanel.setSlideValue( 0 );
            tab.slidePanel.setVisible( false );
        }

        contentPanel.add( tab.slidePanel, Integer.valueOf( tabs.size() ) );

        if( tab.icon != null ) {
            TabButton panel = tab.button =  new TabButton( tab );
            JPanel buttonHolder = new JPanel( new FlowLayout( FlowLayout.CENTER, 0, 0 ) );
            buttonHolder.setBorder( BorderFactory.createEmptyBorder( 5, 5, 0, 0 ) );
            buttonHolder.add( tab.button );
            buttonHolder.setOpaque( false );
            buttonPanel.add( buttonHolder );
            return panel;
        } else if(relatedTab != null) {
            // A tab without an icon may borrow another tab's button for highlight bounds and
            // selection painting.
            tab.button = relatedTab;
        }
        return null;
    }

    /**
     * Swaps the selection and calls setActive(false) on the old component and setActive(true) on
     * the new one only when the selection really changes; selecting the current tab again does
     * nothing.
     */
    private void selectTab( SettingsTab tab) {
        SettingsTab oldSelection = this.selectedTab;
        this.selectedTab = tab;
        if( oldSelection != null && oldSelection != this.selectedTab) {
            oldSelection.settingsPanel.setActive( false );
        }
        if(oldSelection!=tab) {
            this.selectedTab.settingsPanel.setActive( true );
        }
    }

    /**
     * Three cases: closed opens on the clicked tab, open on another tab slides to it, and open on
     * the same tab closes.
     */
    private void onTabClicked( SettingsTab clickedSettingsTab )
    {
        if( !isOpen() ) {
            // open the SettingsPane
            if( this.selectedTab != clickedSettingsTab ) {
                // While closed, the panel is swapped at once with no slide animation, because it
                // is not visible yet.
                this.selectedTab.slidePanel.setVisible( false );
                selectTab( clickedSettingsTab );
                selectedTab.slidePanel.setVisible( true );
                selectedTab.slidePanel.setSlideValue( 1 );
                revalidate();
                repaint();
            }
            // The highlight starts at the clicked button's own bounds, relative to its holder
            // panel; setOpen then replaces them with getTabBounds.
            selectionBounds = clickedSettingsTab.button.getBounds();
            setOpen( true );
        } else if( this.selectedTab != clickedSettingsTab ) {
            // switch the SettingsPane
            slideToTab( clickedSettingsTab );
        } else {
            setOpen( false );
        }
    }

    public boolean isSelected(Class<? extends SettingsComponent> aClass) {
        // Compares classes by identity, so a subclass of aClass does not match.
        return selectedTab != null && selectedTab.settingsClass==aClass;
    }

    @Override
    @Transient
    public Dimension getPreferredSize() {
        // The width grows with openProgress, from just the button column when closed to content
        // plus buttons when open, capped at frame width minus 150. The height of 1 is a
        // placeholder.
        return new Dimension( Math.min((int)( contentPanel.getWidth() * this.openProgress + buttonPanel.getWidth() ), frame.getWidth()-150), 1 );
    }

    /**
     * Gets the bounds of a tabs button relative to the button panel, or the current selection bounds if the tab has
     * no button.
     */
    private Rectangle getTabBounds(SettingsTab tab)
    {
        if(tab.button==null) {
            return selectionBounds;
        }
        Rectangle bounds = tab.button.getBounds();
        Container cont = tab.button.getParent();
        // Adds up the offsets of every container between the button and buttonPanel, which turns
        // holder-relative bounds into buttonPanel coordinates.
        while(cont!=buttonPanel && cont!=null) {
            Rectangle parentBounds = cont.getBounds();
            bounds.x +=parentBounds.x;
            bounds.y +=parentBounds.y;
            cont = cont.getParent();
        }
        return bounds;
    }

    /**
     * Animates the highlight toward the new tab's button and, unless an open or close animation is
     * running, slides the content from the current tab to the new one.
     */
    private void slideToTab( final SettingsTab newSelection ) {
        // animation for the selected tab
        if(moveAnimator!=null && moveAnimator.isRunning()) {
            // A running highlight move is cancelled, and the next move starts from wherever the
            // highlight stopped.
            moveAnimator.cancel();
        }
        moveAnimator = new DefaultAnimationRunner();
        // getBounds returns a copy, so the start point stays fixed while selectionBounds itself is
        // changed on each frame.
        final Rectangle startBounds = selectionBounds.getBounds();
        Rectangle endBounds = getTabBounds( newSelection );
        if( endBounds == null ) {
            endBounds = startBounds;
        }

        final Rectangle end = endBounds;

        Animation bannerSmallAnimation = new AbstractAnimation()
        {
            @Override
            public void animate(long timeProgress)
            {
                double progress = (double)timeProgress/getDuration();

                selectionBounds.x = interpolate(startBounds.x, end.x, progress);
                selectionBounds.y = interpolate(startBounds.y, end.y, progress);
                selectionBounds.width = interpolate(startBounds.width, end.width, progress);
                selectionBounds.height = interpolate(startBounds.height, end.height, progress);
                // Repainting redraws ShadowPanel, whose notch follows selectionBounds.
                repaint();
            }

            private int interpolate( int start, int end, double progress )
            {
                return (int)Math.round(start + (end - start) * progress);
            }
        };
        bannerSmallAnimation.setDuration(300);
        bannerSmallAnimation.setInterpolator(new EaseInterpolator(0.1));
        bannerSmallAnimation.addAnimationListener(new AnimationAdapter() {
            @Override
            public void animationStarted()
            {
                // The busy handler is told that a resize is in progress for as long as the
                // animation runs.
                busyHandler.setResizing(true);
            }

            @Override
            public void animationFinished()
            {
                selectionBounds = end;
                busyHandler.setResizing(false);
                repaint();
            }
        });
        moveAnimator.addAnimation(bannerSmallAnimation);
        moveAnimator.start();

        if(toggleAnimator != null && toggleAnimator.isRunning()) {
            // While the sidebar is opening or closing, only the highlight moves; the selected tab
            // and the content stay unchanged.
            return;
        }

        final SlidePanel from = selectedTab.slidePanel;
        final Component prevComponent = selectedTab.component;

        if( slideAnimator != null && slideAnimator.isRunning() ) {
            // animation in progress...
        }

        slideAnimator = new DefaultAnimationRunner();

        // A new tab earlier in the list than the current one slides in from the left, and a later
        // one from the right.
        boolean slideFromLeft = tabs.indexOf( selectedTab ) > tabs.indexOf( newSelection );
        // The new tab's panel is passed first, so it is driven toward slide value 1 while the old
        // panel is driven toward 0.
        SlideAnimation slide = new SlideAnimation( newSelection.slidePanel, from );
        from.setDirection( slideFromLeft ? SlidePanel.DIRECTION.fromRight : SlidePanel.DIRECTION.fromLeft );
        newSelection.slidePanel.setDirection( slideFromLeft ? SlidePanel.DIRECTION.fromLeft : SlidePanel.DIRECTION.fromRight );
        if( newSelection.slidePanel.getSlideValue() == 1 )
            newSelection.slidePanel.setSlideValue( 0 );
        newSelection.slidePanel.setVisible( true );
        slide.setDuration( 300 );
        slide.setInterpolator( new DecelerateInterpolator());
        slide.addAnimationListener( new AnimationAdapter() {
            @Override
            public void animationFinished()
            {
                from.setVisible( false );
                // When the slide ends, the old component receives settingsPanelShown 1 to 0 and
                // the new component 0 to 1. The new one is read from selectedTab at that moment,
                // so it is whichever tab is selected by then.
                prevComponent.firePropertyChange( "settingsPanelShown", 1L, 0L );
                selectedTab.component.firePropertyChange( "settingsPanelShown", 0L, 1L );
            }
        } );
      // The selection changes right away, before the animation runs, so isSelected and
      // getPanelClass already report the new tab.
      selectedTab.setSelected(false);
      selectTab(newSelection);
      newSelection.setSelected( true );
      revalidate();
      repaint();
      buttonPanel.repaint();

      slideAnimator.addAnimation( slide);
      slideAnimator.start();
    }

    /**
     * Groups everything for one tab: the slide panel wrapping the component, the button colours
     * and icon, translated texts, and the enabled flag that TabButton checks.
     */
    private static class SettingsTab {

        private final SlidePanel slidePanel;
        private final RetinaImageIcon icon;
        private final Color startColor;
        private final Color endColor;
        private final Class<SettingsComponent> settingsClass;
        private TabButton button;
        private String tooltip;
        private String label;
        private Component component;
        private SettingsComponent settingsPanel;
        private boolean enabled = true;

        public SettingsTab( SettingsComponent comp, RetinaImageIcon icon, Color startColor, Color endColor, String tooltipID, String labelID )
        {
            super();

            tooltip = Msg.getMsg( tooltipID );
            label = Msg.getMsg( labelID );

            slidePanel = new SlidePanel( SlidePanel.DIRECTION.fromLeft );
            slidePanel.setLayout( new BorderLayout() );
            // The component is created once here and kept for the life of the tab.
            JComponent panel = comp.createComponent();
            component = panel;
            slidePanel.add( panel, BorderLayout.CENTER );

            // The runtime class serves as the tab's key in setPanelClass, openPanel, isSelected
            // and getPanelClass.
            settingsClass = (Class<SettingsComponent>)comp.getClass();
            this.icon = icon;
            this.startColor = startColor;
            this.endColor = endColor;
            this.settingsPanel = comp;
        }

        /**
         * A no-op for tabs without a button.
         */
        private void setSelected( boolean value ) {
            if(button != null) {
                button.setSelected( value );
            }
        }

        public void setEnable( boolean enable ) {
            enabled = enable;
            // Disabling the tab whose class is the settings manager's current panel class switches
            // the manager back to ProfileSettings.
            if(!enable && settingsPanel.getSettingsManager().getPanelClass() == settingsPanel.getClass()) {
                settingsPanel.getSettingsManager().setPanelClass( ProfileSettings.class );
            }
            button.setEnabled( enable );
        }

        public boolean isEnabled() {
            return enabled;
        }
    }

    private class TabButton extends RotatedLabelButton implements ActionListener {

        private final SettingsTab tab;

        public TabButton( SettingsTab cfgTab )
        {
            // Passes the tab's icon, gradient colours and translated label to RotatedLabelButton.
            super( cfgTab.icon, cfgTab.startColor, cfgTab.endColor, cfgTab.label );
            this.setFocusable( false );
            this.tab = cfgTab;
            addActionListener( this );
            this.setContentAreaFilled( false );
            this.setFocusPainted( false );
            this.setAlignmentX( Component.LEFT_ALIGNMENT );
            this.setToolTipText( tab.tooltip );
        }

        @Override
        public void paint( Graphics g )
        {
            // Later rules override earlier ones. The base alpha is 0.5; the selected tab's button
            // rises with openProgress (0.75 at 0.5 open); hovering gives 1; a disabled tab always
            // paints at 0.1.
            float alpha = 0.5f;
            if( SettingsSidebar.this.selectedTab.button == this ) {
                alpha = (float)(0.5 + SettingsSidebar.this.openProgress/2.0);
            }

            if( getModel().isRollover() ) {
                alpha = 1.0f;
            }

            if( !tab.isEnabled() ) {
                alpha = 0.1f;
            }

            Graphics2D g2 = (Graphics2D)g;
            Composite composite = g2.getComposite();
            g2.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, alpha ) );

            super.paint( g );

            // Restores the caller's composite so later painting on the same Graphics is not left
            // translucent.
            g2.setComposite( composite );
        }

        @Override
        public void actionPerformed( ActionEvent e )
        {
            // Disabled tabs still get clicks, so they are dropped here.
            if(!tab.isEnabled()) {
                return;
            }
            SettingsSidebar.this.onTabClicked( this.tab );
        }
    }

    /**
     * Paints the grey strip to the left of the buttons, with a rounded notch that reaches out to
     * the selected button, plus a Gauss shadow and an outline along the notch.
     */
    private class ShadowPanel extends JPanel {

        private int cornerRadius = 7;
        private GaussShadow shadow = new GaussShadow();
        /**
         * Last painted selection rectangle, compared on each paint to tell the shadow painter
         * whether the notch has moved.
         */
        private Rectangle lastRect = new Rectangle();

        @Override
        public void paint( Graphics g )
        {
            Rectangle bounds = getBounds();
            Graphics2D g2 = (Graphics2D)g;

            Rectangle selection = selectionBounds.getBounds();
            boolean shadowChanged = !lastRect.equals( selection );
            lastRect = selection;
            // Shifts the strip and notch top by one pixel on a Mac retina display.
            int offset = ImageUtils.isMacRetinaDisplay() ? 1 : 0;
            // The path's main edge is at contentPanel's width, which in this panel's coordinates
            // is where the button column starts when fully open.
            int xStart = contentPanel.getWidth() - 6 + offset;
            int xEnd = contentPanel.getWidth();
            GeneralPath bg = new GeneralPath( GeneralPath.WIND_NON_ZERO );
            bg.moveTo( xStart, -6 );
            bg.lineTo( xEnd, -6 );
            // A selection touching the top edge gets no top corner, so the notch runs flush from y
            // 0.
            int yStart = selection.y == 0 ? 0 : selection.y-1 + offset;
            // Despite its name, this is an x value: the selection's right edge moved from
            // buttonPanel coordinates into this panel's coordinates by adding xEnd.
            int yEnd = selection.x + selection.width + xEnd;
            if( selection.y > 0 ) {
                bg.lineTo( xEnd, yStart - cornerRadius );
                bg.curveTo( xEnd, yStart - 2, xEnd + 2, yStart, xEnd + cornerRadius, yStart );
            }
            int yStart2 = selection.y + selection.height;
            bg.lineTo( yEnd, yStart );
            bg.lineTo( yEnd, yStart2 );
            bg.lineTo( xEnd + cornerRadius, yStart2 );
            bg.curveTo( xEnd + 2, yStart2, xEnd, yStart2 + 2, xEnd, yStart2 + cornerRadius );
            // The path goes 6 px above and below the panel, so its top and bottom edges fall
            // outside the visible area and are not stroked.
            bg.lineTo( xEnd, bounds.height + 6 );
            bg.lineTo( xStart, bounds.height + 6 );
            bg.lineTo( xStart, -6 );
            shadow.paintShadow( bg, bounds, g2, shadowChanged );

            GradientPaint gradient = new GradientPaint( new Point( 0, 0 ), Palette.softGrey, new Point( bounds.width, bounds.height ), Palette.midGrey );
            g2.setPaint( gradient );
            g2.fill( bg );
            g2.setPaint( null );

            Shape clip = g2.getClip();
            // The outline is clipped to the region right of xEnd - 1, so only the notch edge is
            // stroked and the straight inner edge is not.
            g2.setClip( new Rectangle( xEnd - 1, 0, bounds.width - xEnd -1 , bounds.height ) );
            g2.setColor( Palette.steelGrey );
            g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
            g2.draw( bg );
            g2.setClip( clip );

            g2.setPaint( gradient );
            // Fills the area behind the content panel with the same gradient, so the strip and the
            // content background blend together.
            g2.fillRect( 0, 0, xStart, bounds.height );
            g2.setPaint( null );
        }
    }

    /**
     * Drives the first panel from its current slide value to 1 and the second panel to 0, linearly
     * over the duration.
     */
    public class SlideAnimation extends AbstractAnimation {

        private float fromStartValue;
        private float toStartValue;
        private final SlidePanel fromPanel;
        private final SlidePanel toPanel;

        public SlideAnimation( SlidePanel fromPanel, SlidePanel toPanel )
        {
            this.fromPanel = fromPanel;
            this.toPanel = toPanel;
        }

        @Override
        public void prepare() {
            // Start values are read at prepare time, not at construction, so a panel already
            // partway through a slide continues from where it is.
            fromStartValue = fromPanel.getSlideValue();
            toStartValue = toPanel.getSlideValue();
            super.prepare();
        }

        @Override
        public void finish()
        {
            // Snaps both panels to their end values, in case the last frame stopped short of them.
            fromPanel.setSlideValue( 1f );
            toPanel.setSlideValue( 0f );
            super.finish();
        }

        @Override
        public void animate(long timeProgress) {
            float distance = 1f - fromStartValue;
            // Linear step from the start value. For example, a start of 0, a duration of 300 and
            // timeProgress 150 give 0.5. The result is then clamped to 0 to 1.
            float value = fromStartValue + ((distance / (float)getDuration()) * timeProgress);
            value = Math.max(0f, Math.min(1f, value));
            fromPanel.setSlideValue(value);

            distance = 0f - toStartValue;
            value = toStartValue + ((distance / (float)getDuration()) * timeProgress);
            value = Math.max(0f, Math.min(1f, value));
            toPanel.setSlideValue(value);
        }

    }

    public boolean isOpen() {
        return opened ;
    }

    /**
     * Starts the open or close animation. Calls made while one is running, or that ask for the
     * current state, are ignored.
     */
    public void setOpen( boolean select )
    {
        if(toggleAnimator!=null && toggleAnimator.isRunning()) {
            return;
        }
        if(opened == select) {
            return;
        }
        toggleAnimator = new DefaultAnimationRunner();
        // Direction is fixed when the animation starts, so later calls cannot reverse an animation
        // in flight.
        final boolean expendedAfter = !opened;

        revalidate();
        // The highlight is put on the selected tab's button before the notch becomes visible.
        selectionBounds = getTabBounds( selectedTab );

        Rectangle start = contentPanel.getBounds();
        start.y = -1;
        start.height = -1;
        start.x = opened ? -contentPanel.getWidth()-buttonPanel.getWidth() : 0;
        start.width = -1;

        Animation progress = new AbstractAnimation()
        {
            @Override
            public void animate(long timeProgress)
            {
                double progress = (double)timeProgress/getDuration();

                // Each frame sets openProgress and revalidates, and the parent lays out again
                // through getPreferredSize and setBounds.
                openProgress = expendedAfter ? progress : 1.0 - progress;
                revalidate();
            }
        };
        progress.setDuration(500);
        progress.setInterpolator(new EaseInterpolator(0.3));
        progress.addAnimationListener(new AnimationAdapter() {

            @Override
            public void animationStarted()
            {
                busyHandler.setResizing(true);
                // Opening sets the open state, activates the component and notifies listeners at
                // the start; closing does this at the end. Components are told they are shown only
                // after they are fully open, and told they are hidden as soon as closing begins.
                if(expendedAfter) {
                    opened = true;
                    selectedTab.settingsPanel.setActive(true);
                    notifyOpenChanged(opened);
                } else {
                    selectedTab.component.firePropertyChange( "settingsPanelShown", 1L, 0L );
                }
            }

            @Override
            public void animationFinished()
            {
                busyHandler.setResizing(false);
                if(!expendedAfter) {
                    opened = false;
                    selectedTab.settingsPanel.setActive(false);
                    notifyOpenChanged(opened);
                } else {
                    selectedTab.component.firePropertyChange( "settingsPanelShown", 0L, 1L );
                }
                // Repaints the whole frame, since the width the sidebar takes up has changed.
                frame.repaint();
            }

        });
        toggleAnimator.addAnimation(progress);
        toggleAnimator.start();
    }

    private void notifyOpenChanged(boolean opened) {
        for (OpenListener openListener : this.openListeners) {
          openListener.openChanged(opened);
        }
    }

    private Border createContentBorder() {
        return BorderFactory.createEmptyBorder( 0, 0, 0, 10 );
    }

    public void refreshVisibility() {
        visibilityPanel.update();
    }

    @Override
    public void setPanelClass(Class<? extends SettingsComponent> aClass) {
        if(selectedTab != null && selectedTab.settingsClass == aClass) {
            return;
        }
        for (SettingsTab tab : this.tabs) {
            if(tab.settingsClass==aClass)
            {
                slideToTab( tab );
            }
        }
    }

    /**
     * Excluded classes are skipped. When open, it switches panels; when closed, it opens the
     * sidebar on the matching tab through the same path as a click.
     */
    public void openPanel( Class<? extends SettingsComponent> aClass) {
        if(excludedTypes.contains( aClass)) {
            return;
        }
        if(isOpen()) {
            setPanelClass( aClass );
        } else {
            for (SettingsTab tab : this.tabs) {
                if(tab.settingsClass==aClass)
                {
                    onTabClicked( tab );

                }
            }
        }
    }

    @Override
    public Class<? extends SettingsComponent> getPanelClass() {
        // Returns null whenever the sidebar is closed, even though a tab stays selected.
        if(!isOpen()) {
            return null;
        }
        return selectedTab.settingsClass;
    }

    public AnnotationListPanel getAnnotationPanel() {
        return annotationPanel;
    }

    public RegexSettingsPanel getRegexPanel() {
        return regexPanel;
    }
}
