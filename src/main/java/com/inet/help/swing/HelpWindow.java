/*
 * Lays out the help window frame: the toolbar at the top and, below it, a split pane with the
 * table of contents on the left and the page on the right. The window title comes from
 * HelpWindowCtrl.MSG for the given language.
 */
package com.inet.help.swing;

import java.awt.BorderLayout;
import java.util.Locale;

import javax.swing.JFrame;
import javax.swing.JSplitPane;

/**
 * The help window: a toolbar with history and search above the table of contents and the page.
 */
public class HelpWindow extends JFrame {

    /**
     * @param helpTree the table of contents
     * @param pagePanel the page
     * @param toolbar the toolbar
     * @param language the language of the help
     */
    public HelpWindow( HelpTree helpTree, HelpPagePanel pagePanel, HelpToolbar toolbar, Locale language ) {
        super( HelpWindowCtrl.MSG.getMsg( language, "Help" ) );
        // The icon is only set when the controller has one, so the frame keeps the default icon
        // otherwise.
        if( HelpWindowCtrl.getIcon() != null ) {
            setIconImage( HelpWindowCtrl.getIcon() );
        }
        // Closing only hides the frame and does not dispose it, so the same window can be shown
        // again.
        setDefaultCloseOperation( HIDE_ON_CLOSE );
        JSplitPane split = new JSplitPane( JSplitPane.HORIZONTAL_SPLIT, helpTree, pagePanel );
        // The table of contents starts 250 pixels wide, within the 950 by 700 window set below.
        split.setDividerLocation( 250 );
        getContentPane().add( toolbar, BorderLayout.NORTH );
        getContentPane().add( split, BorderLayout.CENTER );
        setSize( 950, 700 );
    }
}
