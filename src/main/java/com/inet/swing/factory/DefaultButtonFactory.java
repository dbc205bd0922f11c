/*
 * Builds JButtons for the dialogs. All four creation methods pass the new button through prepare,
 * which installs the ButtonUI from getUI when that is not null. A subclass can change the look of
 * every button by overriding getUI alone.
 */
package com.inet.swing.factory;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.plaf.ButtonUI;

/**
 * Creates the buttons of the dialogs; a look and feel can give them its own {@link ButtonUI}.
 */
public class DefaultButtonFactory {

    /**
     * @return the UI for new buttons, null to keep the UI of the current look and feel
     */
    public ButtonUI getUI() {
        // A null here makes prepare leave each button with the UI that its look and feel installed
        // in the JButton constructor.
        return null;
    }

    /**
     * @return a new button without text
     */
    public JButton createPlainButton() {
        return prepare( new JButton() );
    }

    /**
     * @param text the button text
     * @return a new button
     */
    public JButton createPlainButton( String text ) {
        return prepare( new JButton( text ) );
    }

    /**
     * @param icon the button icon
     * @return a new button
     */
    public JButton createPlainButton( Icon icon ) {
        return prepare( new JButton( icon ) );
    }

    /**
     * @param action the action of the button
     * @return a new button
     */
    public JButton createPlainButton( Action action ) {
        return prepare( new JButton( action ) );
    }

    /**
     * Sets the UI of this factory, if any.
     * @param button the new button
     * @return the button
     */
    private JButton prepare( JButton button ) {
        // getUI is asked once for every new button, so an override decides on each call whether
        // buttons share one UI object.
        ButtonUI ui = getUI();
        if( ui != null ) {
            button.setUI( ui );
        }
        return button;
    }
}
