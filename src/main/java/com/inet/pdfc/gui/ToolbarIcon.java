package com.inet.pdfc.gui;

import com.inet.pdfc.i18n.Messages;

import javax.swing.ImageIcon;

/**
 * An enumeration that contains constants for the used internal icons.
 */
public enum ToolbarIcon {

	/**
	 * the settings icon.
	 */
	CONFIG( "settings.png", Messages.getMsg( "Label.Settings" ) ),
	/**
	 * the help icon.
	 */
	HELP( "help.png", Messages.getMsg( "Label.Help" ) ),
	/**
	 * the minimize icon.
	 */
	MINIMIZE( "minimize.png", Messages.getMsg( "Label.Minimize" ) ),
	/**
	 * the maximize icon.
	 */
	MAXIMIZE( "maximize.png", Messages.getMsg( "Label.Maximize" ) ),
	/**
	 * the normalize icon.
	 */
	NORMALIZE( "normalize.gif", Messages.getMsg( "Label.Restore" ) ),
	/**
	 * the close icon.
	 */
	CLOSE( "close.png", Messages.getMsg( "Label.Close" ) ),
	/**
	 * the start icon.
	 */
	PLAY( "play.png", Messages.getMsg( "Label.Start" ) ),
	/**
	 * the restart icon.
	 */
	RESTART( "restart.png", Messages.getMsg( "Label.Restart" ) ),
	/**
	 * the inactive start icon.
	 */
	START_INACTIVE( "start_inactive.png", Messages.getMsg( "Label.StartWarning" ) ),
	/**
	 * the stop icon.
	 */
	STOP( "stop.png", Messages.getMsg( "Label.Stop" ) ),
	/**
	 * the info icon.
	 */
	INFO( "info.png", Messages.getMsg( "Label.About" ) );

	/**
	 * Resolved once when the enum is initialized, so it keeps the message text current at that
	 * moment.
	 */
	private final String tooltip;

	private String iconName;

	private ImageIcon icon;

	/**
	 * Create the required icon.
	 * 
	 * @param filename
	 *            the filename
	 * @param tooltip
	 *            the tooltip
	 */
	ToolbarIcon( String filename, String tooltip ) {
		this.iconName = filename;
		this.tooltip = tooltip;
	}

	/**
	 * @return Returns the icon.
	 */
	public ImageIcon getIcon() {
		// Loaded on first request and cached; if loading yields null, the next call tries again.
		if( iconName != null && icon == null ) {
			icon = GuiUtils.getImageIcon( iconName );
		}
		return icon;
	}

	/**
	 * Return the tooltip to show for this icon
	 * 
	 * @return the tooltip
	 */
	public String getTooltip() {
		return tooltip;
	}

}
