package com.inet.pdfc.gui.settings;

import com.inet.pdfc.i18n.Messages;
import com.inet.pdfc.ui.PDFCNoShadowScrollbarUI;

import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

/**
 * Abstract settings panel that can be added to a {@link SettingsHost}.
 */
public abstract class SettingsPanel {
    
    /**
     * Property that is emitted when a settings-panel is shown
     */
    public static final String SETTINGS_PANEL_SHOWN = "settingsPanelShown";
    
    private SettingsHost host;
    
    private boolean active;
    
    /**
     * Create new SettingsPanel
     * @param host host for SettingsPanels
     */
    public SettingsPanel(SettingsHost host) {
        super();
        this.host = host;
    }
    
    /**
     * Get the content for the panel.
     * @return the JComponent with the contents
     */
    public abstract JComponent getContent();

    /**
     * applies the settings style to the given scrollpane
     * @param scrollPane the scrollpane to style
     */
    protected void styleScrollPane( JScrollPane scrollPane ) {
        // With no horizontal scrollbar, content is held to the viewport width and only scrolls
        // vertically.
        scrollPane.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
        scrollPane.getVerticalScrollBar().setUI( new PDFCNoShadowScrollbarUI() );
        // The viewport and the pane are both transparent so the settings background shows through.
        scrollPane.getViewport().setOpaque( false );
        scrollPane.getVerticalScrollBar().setUnitIncrement( 10 );
        scrollPane.setOpaque( false );
        scrollPane.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 0 ) );
    }
    
    /**
     * gets the translation for this SettingsPanel
     * @param key the key
     * @param options the options
     * @return the translation for the given key
     */
    protected String localize( Object key, Object... options ) {
        // Every key gets the "Settings." prefix, so localize("visibility") looks up
        // "Settings.visibility".
        return Messages.getMsg( "Settings." + key, options );
    }
    
    /**
     * gets the tooltip for a key
     * @param key the key
     * @return the tooltip for the given key
     */
    protected String getTooltip( Object key ) {
        String message = Messages.getMsg( "Settings." + key + ".tooltip" );
        // A message starting or ending with "$" counts as having no tooltip. Returning null leaves
        // the component without a tooltip.
        if( message.startsWith( "$" ) || message.endsWith( "$" ) ) {
            return null;
        }
        return message;
    }
    
    /**
     * gets a label for the given key
     * @param key the key
     * @return the label for the given key
     */
    protected JLabel createLabel( Object key ) {
        JLabel label = new JLabel( localize( key ) );
        label.setToolTipText( getTooltip( key ) );
        // Headings are bold 15 pt. Bold checkboxes use 13 pt.
        label.setFont( label.getFont().deriveFont( Font.BOLD, 15f ) );
        return label;
    }
    
    /**
     * gets a checkbox with the given label
     * @param key the key
     * @param selected if checkbox is selected
     * @param bold if the label should be bold
     * @return the checkbox
     */
    protected JCheckBox createCheckBox( Object key, boolean selected, boolean bold ) {
        JCheckBox checkbox = new JCheckBox( localize( key ) );
        checkbox.setToolTipText( getTooltip( key ) );
        // This gives a 6 px gap below each checkbox label.
        checkbox.setBorder( BorderFactory.createEmptyBorder( 0, 0, 6, 0 ) );
        checkbox.setSelected( selected );
        checkbox.setOpaque( false );
        if( bold ) {
            checkbox.setFont( checkbox.getFont().deriveFont( Font.BOLD, 13f ) );
        }
        return checkbox;
    }

    /**
     * @return host
     */
    public SettingsHost getHost() {
        return host;
    }
    
    /**
     * Sets the active state of this Panel.
     * @param active true if this panel is the active settings panel
     */
    public void setActive( boolean active ) {
        // The flag is only stored here, and the host is expected to set it.
        this.active = active;
    }
    
    /**
     * Returns true if this panel is the active settings panel
     * @return true if this panel is the active settings panel, false otherwise
     */
    public boolean isActive() {
        return active;
    }
    
}
