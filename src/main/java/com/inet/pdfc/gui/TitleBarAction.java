package com.inet.pdfc.gui;

import com.inet.pdfc.i18n.Msg;

import javax.swing.ImageIcon;

/**
 * Liste der Aktionen in der Titelleiste
 */
public enum TitleBarAction
{
    /**
     * Einstellungen.
     */
    CONFIG( "titlebar/settings.png", Msg.getMsg( "Label.Settings" ) ),

    /**
     * Konfiguration.
     */
    CONFIGURATION( "titlebar/config.png", Msg.getMsg( "Label.Configuration.tooltip" ) ),

    HELP( "titlebar/help.png", Msg.getMsg( "Label.Help" ) ),

    /**
     * Fenster minimieren.
     */
    MINIMIZE( "titlebar/minimize.png", Msg.getMsg( "Label.Minimize" ) ),

    /**
     * Fenster maximieren.
     */
    MAXIMIZE( "titlebar/maximize.png", Msg.getMsg( "Label.Maximize" ) ),

    /**
     * Fenster wiederherstellen.
     */
    NORMALIZE( "titlebar/normalize.png", Msg.getMsg( "Label.Restore" ) ),

    /**
     * Fenster schliessen.
     */
    CLOSE( "titlebar/close.png", Msg.getMsg( "Label.Close" ) ),

    INFO( "titlebar/info.png", Msg.getMsg( "Label.About" ) ),

    PLAY( "play.png", Msg.getMsg( "Label.Start" ) ),

    RESTART( "restart.png", Msg.getMsg( "Label.Restart" ) ),

    START_INACTIVE( "start_inactive.png", Msg.getMsg( "Label.StartWarning" ) ),

    STOP( "stop.png", Msg.getMsg( "Label.Stop" ) );

    private final String label;

    private String iconPath;

    private ImageIcon icon;

    /**
     * The Msg.getMsg arguments run once, when the enum class is initialized, so each label keeps
     * the language that was active at that moment.
     */
    TitleBarAction( String iconPath, String label )
    {
        this.iconPath = iconPath;
        this.label = label;
    }

    /**
     * Gibt Icon fuer die Aktion zurueck. Ladet gegenebenfalls das Icon.
     *
     * @return Das Icon
     */
    public ImageIcon getIcon()
    {
        // The icon is loaded on first use and then reused. If loading yields null, it is tried
        // again on the next call.
        if( iconPath != null && icon == null )
        {
            icon = GUIUtils.getImageIcon( iconPath );
        }
        return icon;
    }

    /**
     * Gibt die Beschriftung der Aktion zurueck.
     *
     * @return die Beschriftung
     */
    public String getToolTip()
    {
        return label;
    }
}
