package com.inet.pdfc.gui;

/**
 * Blendet ein Hauptfenster animiert ein oder aus.
 */
public class WindowRegistration implements Palette
{
    private MainWindow owner;

    /**
     * Erzeuge ein neues Objekt.
     *
     * @param window Das Fenster, zu dem das Objekt gehört.
     */
    public WindowRegistration( MainWindow window )
    {
        owner = window;
    }

    /**
     * Melde ein Fenster an oder ab, d.h. blende es animiert ein oder aus.
     *
     * @param register Falls true, melde an, sonst aus.
     */
    public void setRegistered( boolean register )
    {
        MainWindow hlp = owner;

        // All requests are dropped while the window animates. A register request is also dropped
        // when a panel is already open, but an unregister request still goes through.
        if( owner.isAnimating() || ( hlp.isPanelOpen() && register ) )
        {
            return;
        }

        if( register )
        {
            // This object is passed in, so the window receives the registration that asked for the
            // animation.
            hlp.showWithAnimation( this );
        }
        else
        {
            hlp.hideWithAnimation( this );
        }
    }

    /**
     * Aktionen, die beim Registrieren notwendig sind;
     */
    protected void onRegister()
    {
// Methode bei Bedarf ueberschreiben
    }

    /**
     * Aktionen, die beim Deregistrieren notwendig sind.
     */
    protected void onUnregister()
    {
// Methode bei Bedarf ueberschreiben
    }
}
