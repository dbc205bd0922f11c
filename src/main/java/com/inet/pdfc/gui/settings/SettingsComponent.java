package com.inet.pdfc.gui.settings;

import com.inet.pdfc.gui.GUIUtils;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.ui.PDFCLink;
import com.inet.pdfc.ui.PDFCNoShadowScrollbarUI;

import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

/**
 * The base class to create settings panel components.
 * An implementation need to implement {@link #createComponent()}.
 */
public abstract class SettingsComponent {
    
    /**
     * Settings component enable listener.
     */
    public interface EnableListener {
        /**
         * Enable or disable a settings component.
         * @param enable true to enable otherwise false
         */
        void setEnable(boolean enable);
    }
    
    /**
     * The enable listener that is used to enable or disable the settings component.
     */
    protected EnableListener enableListener;

    /**
     * Set the given {@link EnableListener} to this component.
     * @param enableListener the listener
     */
    public void setEnableListener(EnableListener enableListener) {
        this.enableListener = enableListener;
    }
    
    /**
     * Disable or enable this settings component.
     * @param enable true to enable otherwise false
     */
    protected void setEnabled(boolean enable) {
        // Without a listener the call has no effect.
        if(enableListener != null) {
            enableListener.setEnable(enable);
        }
    }

    private SettingsHost settingsManager;

    private boolean active;

    public SettingsComponent( SettingsHost settingsManager ) {
        this.settingsManager = settingsManager;
    }

    /**
     * create the main component to show.
     * 
     * @return component
     */
    public abstract JComponent createComponent();

    /**
     * Set the look and feel for scroll pane. The horizontal scroll bar is never shown.
     * 
     * @param scrollPane the scroll pane
     */
    protected void styleScrollPane( JScrollPane scrollPane ) {
        // With no horizontal scroll bar, content wider than the viewport is cut off instead of
        // scrolled.
        scrollPane.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
        scrollPane.getVerticalScrollBar().setUI( new PDFCNoShadowScrollbarUI() );
        scrollPane.getViewport().setOpaque( false );
        // Each wheel or arrow step scrolls 10 pixels.
        scrollPane.getVerticalScrollBar().setUnitIncrement( 10 );
        scrollPane.setOpaque( false );
        // The right inset is 0, so the vertical scroll bar reaches the right edge.
        scrollPane.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 0 ) );
    }

    /**
     * Retrieve the localized text of the given key. If the key is not resolved it is returned as it is.
     *
     * @param key the key
     * @param params optional parameters for the text
     * @return the text
     */
    protected String getSettingsText( Object key, Object... params ) {
        // The key is looked up with the prefix "Settings.". A result that starts or ends with "$"
        // counts as unresolved.
        String val = Msg.getMsg( "Settings." + key, params );
        // A text that merely starts or ends with "$" is also rejected, and the bare key is shown
        // instead.
        if( !val.startsWith( "$" ) && !val.endsWith( "$" ) ) {
            return val;
        }
        // Returns the key without the "Settings." prefix.
        return key.toString();
    }

    /**
     * Retrieve the localized tooltip of the given key. If the key is not resolved null is returned.
     *
     * @param key the key
     * @return the tooltip or null
     */
    protected String getTooltipText( Object key ) {
        // Looks up "Settings.<key>.tooltip" with the same "$" rule as getSettingsText. Returning null
        // leaves the component without a tooltip.
        String val = Msg.getMsg( "Settings." + key + ".tooltip" );
        if(!val.startsWith("$") && !val.endsWith("$")) {
            return val;
        }
        return null;
    }

    /**
     * Create a label for the given key.
     *
     * @param key the key
     * @return the label
     * @see #getSettingsText(Object, Object...)
     * @see #getTooltipText(Object)
     */
    protected JLabel createLabel(Object key) {
        String text = getSettingsText(key);
        String tooltip = getTooltipText(key);
        return createLabelWithTooltip(text, tooltip);
    }

    /**
     * Create a label with the given text and tooltip.
     *
     * @param text text
     * @param tooltip tooltip
     * @return the label
     */
    protected JLabel createLabelWithTooltip(String text, String tooltip) {
        JLabel label = new JLabel(text);
        label.setToolTipText(tooltip);
        // Labels are always bold at 15 points, whatever the default font size.
        label.setFont(label.getFont().deriveFont(Font.BOLD, 15));
        return label;
    }

    /**
     * Wrap the given component in a JPanel with some reasonable spacing.
     *
     * @param component component
     * @return the wrapper
     */
    protected JPanel wrapComponent(JComponent component) {
        return GUIUtils.createWrapper(component, 5, 5, 10, 5);
    }

    /**
     * Create a checkbox with the given text. The text is resolved.
     *
     * @param key key of the text
     * @param checked initial state
     * @param bold true to make text bold
     * @return the created checkbox
     * @see #getSettingsText(Object, Object...)
     * @see #getTooltipText(Object)
     */
    protected JCheckBox createCheckBox( Object key, boolean checked, boolean bold ) {
        JCheckBox checkBox = new JCheckBox( getSettingsText( key ) );
        checkBox.setToolTipText( getTooltipText( key ) );
        // Gives 6 pixels of space below each checkbox.
        checkBox.setBorder( BorderFactory.createEmptyBorder( 0, 0, 6, 0 ) );
        checkBox.setSelected( checked );
        checkBox.setOpaque( false );
        if( bold ) {
            checkBox.setFont( checkBox.getFont().deriveFont( Font.BOLD ) );
        }
        return checkBox;
    }

    /**
     * @return the settings host of this component
     */
    public SettingsHost getSettingsManager() {
        return settingsManager;
    }

    /**
     * @return true if this component is active
     */
    public boolean isActive() {
        return active;
    }

    /**
     * @param active true if this component is active
     */
    public void setActive( boolean active ) {
        this.active = active;
    }

    /**
     * Create a panel with a navigation link for the given panel. The caption is resolved.
     * 
     * @param key the key
     * @param description description
     * @param destinationPanel the panel to show
     * @param left true to align left otherwise right align
     * @return the panel with the link
     */
    JPanel createNavigationPanel( final String key, final String description, final Class destinationPanel,
                                  boolean left ) {
        // Clicking the link only asks the settings host to switch to destinationPanel; the class
        // is passed through unchecked.
        return createActionPanel( key, description, left, () -> getSettingsManager().setPanelClass( destinationPanel ) );
    }

    /**
     * Create a panel with an action link for the given panel. The caption is resolved.
     *
     * @param key the key
     * @param description description
     * @param left true to align left otherwise right align
     * @param callback the action
     * @return the panel with the link
     */
    JPanel createActionPanel( final String key, final String description, boolean left, ActionCallback callback ) {
        JPanel panel = new JPanel( new FlowLayout( left ? FlowLayout.LEFT : FlowLayout.RIGHT ) );
        panel.setOpaque( false );

        AbstractAction linkAction = new AbstractAction( getSettingsText( key ) ) {
            @Override
            public void actionPerformed( ActionEvent e ) {
                callback.execute();
            }
        };
        // Icon and text-position value both flip with left, so left and right links mirror each
        // other.
        linkAction.putValue( Action.SMALL_ICON, left ? GUIUtils.ICON_ARROR_L : GUIUtils.ICON_ARROR_R );
        linkAction.putValue( PDFCLink.KEY_TEXT_POSITION, left ? SwingConstants.RIGHT : SwingConstants.LEFT );
        PDFCLink link = new PDFCLink( linkAction );
        // description is used as a key, so the tooltip comes from
        // "Settings.<description>.tooltip". If that is unresolved, the link has no tooltip.
        link.setToolTipText( getTooltipText( description ) );

        panel.add( link );

        return panel;
    }

    /**
     * Create a panel with an action link for the given panel.
     *
     * @param key the symbol
     * @param description description
     * @param callback the action
     * @return the panel with the link
     */
    JPanel createActionPanel( final String key, final String description, ActionCallback callback ) {
        // This overload is always right aligned and sets no icon or text position.
        JPanel panel = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
        panel.setOpaque( false );

        AbstractAction linkAction = new AbstractAction( getSettingsText( key ) ) {
            @Override
            public void actionPerformed( ActionEvent e ) {
                callback.execute();
            }
        };
        PDFCLink link = new PDFCLink( linkAction );
        link.setToolTipText( getTooltipText( description ) );

        panel.add( link );

        return panel;
    }

    /**
     * Called on the Swing event thread each time the link is activated.
     */
    protected static interface ActionCallback {

        public void execute();
    }
}
