/*
 * Builds the dialog's bottom bar: a left panel holds the selected page's own actions, and a right
 * panel holds the standard commit, rollback, help and apply buttons. Which standard buttons appear
 * is decided once, at construction, by OR-ing the mode bits of every page in the WizardController.
 * A click on a standard action fires a property change named after its command with the new value
 * "FIRE". In the other direction, propertyChange rebuilds the custom buttons on "SELECTED" and
 * enables or disables an action on "ENABLE" or "DISABLE". installKeyBindings routes Enter, Escape
 * and F1 on a root pane to the same actions.
 */
package com.inet.lib.g.buttonbar;

import com.inet.lib.core.ResourceManager;
import com.inet.lib.layout2.SwingHelper;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

/**
 * This toolbar gives access to some actions like cancel, commit and help.
 *
 */
public class ButtonBar
    extends JPanel
    implements Configurable
{

    /**
     * Emptied and refilled with one button per action of the page each time a "SELECTED" event
     * arrives.
     */
    private JPanel customPanel;

    private JPanel buttonPanel;

    /**
     * A action for the Ok button, the Ok button tell that the
     * last steps should be committed to the underliging model.
     */
    private final AbstractAction okAction = new AbstractAction()
    {

        {
            // The button text is looked up through ResourceManager by key, so it follows the
            // resource bundle.
            putValue( Action.NAME, ResourceManager.getInstance().getMessage( "inet.lib.ok" ) );
            putValue( Action.ACTION_COMMAND_KEY, "COMMIT" );
        }

        @Override
        public void actionPerformed( ActionEvent e )
        {
            // With null as the old value, the event always differs from "FIRE" and is delivered;
            // PropertyChangeSupport drops only events whose old and new values are equal and
            // non-null.
            ButtonBar.this.firePropertyChange( "COMMIT", null, "FIRE" );
        }
    };

    /**
     * A action for cancel button.
     */
    private final AbstractAction cancelAction = new AbstractAction()
    {

        {
            putValue( Action.NAME, ResourceManager.getInstance().getMessage( "inet.lib.cancel" ) );
            putValue( Action.ACTION_COMMAND_KEY, "ROLLBACK" );
        }

        @Override
        public void actionPerformed( ActionEvent e )
        {
            ButtonBar.this.firePropertyChange( "ROLLBACK", null, "FIRE" );
        }
    };

    /**
     * A action for the help button.
     */
    private final AbstractAction helpAction = new AbstractAction()
    {
        {
            putValue( Action.NAME, ResourceManager.getInstance().getMessage( "inet.lib.help" ) );
            putValue( Action.ACTION_COMMAND_KEY, "HELP" );
        }

        @Override
        public void actionPerformed( ActionEvent e )
        {
            // Here the bar itself is the old value; it still differs from "FIRE", so the event is
            // delivered.
            ButtonBar.this.firePropertyChange( "HELP", ButtonBar.this, "FIRE" );
        }
    };

    private final AbstractAction applyAction = new AbstractAction()
    {

        {
            putValue( Action.NAME, ResourceManager.getInstance().getMessage( "inet.lib.apply" ) );
            putValue( Action.ACTION_COMMAND_KEY, "APPLY" );
        }

        @Override
        public void actionPerformed( ActionEvent e )
        {
            ButtonBar.this.firePropertyChange( "APPLY", ButtonBar.this, "FIRE" );
        }
    };

    /**
     * The button for store the changes to the underlaying model.
     */
    private JButton okButton;

    private JButton cancelButton;

    private JButton helpButton;

    private JButton applyButton;

    /**
     * Initialize a button bar with default actions.
     */
    public ButtonBar( WizardController steps )
    {
        // Both panels use 10-pixel horizontal and vertical gaps; custom buttons line up from the
        // left and standard buttons from the right.
        customPanel = new JPanel( new FlowLayout( FlowLayout.LEFT, 10, 10 ) );
        buttonPanel = new JPanel( new FlowLayout( FlowLayout.RIGHT, 10, 10 ) );
        okButton = new JButton( okAction );
        cancelButton = new JButton( cancelAction );
        helpButton = new JButton( helpAction );
        applyButton = new JButton( applyAction );

        // The four buttons must exist before this call, because layoutButtons names them and picks
        // among them.
        layoutButtons( steps );
    }

    /**
     * Lays out the buttons required by the modes of all pages.
     *
     * @param steps a WizardController
     */
    private void layoutButtons( WizardController steps )
    {
        // These component names reuse the resource keys of the button labels, so each button has a
        // fixed, locale-independent name.
        okButton.setName( "inet.lib.ok" );
        cancelButton.setName( "inet.lib.cancel" );
        helpButton.setName( "inet.lib.help" );
        applyButton.setName( "inet.lib.apply" );

        int mode = 0;
        for( int i = 0; i < steps.getPageCount(); i++ )
        {
            // The union of all page modes decides the buttons; for example, one page with mode 3
            // and one with mode 4 give 7, which adds ok, cancel and help but no apply.
            mode |= steps.getPage( i ).getMode();
        }
        // mode bits: 1 = commit, 2 = rollback, 4 = help, 8 = apply
        List l = new ArrayList();
        if( ( mode & 1 ) != 0 )
        {
            l.add( okButton );
        }
        if( ( mode & 2 ) != 0 )
        {
            l.add( cancelButton );
        }
        if( ( mode & 4 ) != 0 )
        {
            l.add( helpButton );
        }
        if( ( mode & 8 ) != 0 )
        {
            l.add( applyButton );
        }
        JButton[] buttons = (JButton[]) l.toArray( new JButton[l.size()] );
        // The buttons are added to the panel in whatever order the array has after
        // SwingHelper.sortButtons returns, not necessarily in the order they were collected.
        SwingHelper.sortButtons( buttons );
        for( int i = 0; i < buttons.length; i++ )
        {
            buttonPanel.add( buttons[i] );
        }

        // Horizontal glue between the two panels absorbs the spare width, keeping the custom
        // buttons at the left edge and the standard ones at the right.
        setLayout( new BoxLayout( this, BoxLayout.X_AXIS ) );
        add( customPanel );
        add( Box.createHorizontalGlue() );
        add( buttonPanel );
    }

    /**
     * Get notifications about changes, the changes of the actions affects only if the button is enable or not.
     *
     * @param evt the peroperty change event.
     */
    @Override
    public void propertyChange( PropertyChangeEvent evt )
    {
        // For "SELECTED" the new value must be a Page; its actions replace whatever custom buttons
        // the previous page left behind.
        if( evt.getPropertyName().equals( "SELECTED" ) )
        {
            Page s = (Page) evt.getNewValue();
            customPanel.removeAll();
            Action[] actions = s.getActions();
            if( actions != null && actions.length > 0 )
            {
                for( int i = 0; i < actions.length; i++ )
                {
                    // final lets the listener below reach this button, so every change on the
                    // action copies the action's enabled state to its own button.
                    final JButton customButton = new JButton( actions[i] );
                    customButton.setName( "com.inet.lib.buttonbar.custom." + actions[i].getValue( Action.NAME ) );
                    customPanel.add( customButton );
                    actions[i].addPropertyChangeListener(
                        new PropertyChangeListener()
                        {

                            @Override
                            public void propertyChange( PropertyChangeEvent evt )
                            {
                                customButton.setEnabled( customButton.getAction().isEnabled() );
                            }
                        }
                    );
                }
            }
        }
        if( evt.getPropertyName().equals( "COMMIT" ) )
        {
            // For COMMIT and ROLLBACK the new value must be non-null; any value other than ENABLE
            // or DISABLE, such as "FIRE", leaves the action unchanged.
            if( evt.getNewValue().equals( "ENABLE" ) )
            {
                okAction.setEnabled( true );
            }
            else if( evt.getNewValue().equals( "DISABLE" ) )
            {
                okAction.setEnabled( false );
            }
        }
        if( evt.getPropertyName().equals( "ROLLBACK" ) )
        {
            if( evt.getNewValue().equals( "ENABLE" ) )
            {
                cancelAction.setEnabled( true );
            }
            else if( evt.getNewValue().equals( "DISABLE" ) )
            {
                cancelAction.setEnabled( false );
            }
        }
        if( evt.getPropertyName().equals( "HELP" ) )
        {
            // With the constant as the receiver, a null new value is simply ignored for HELP and
            // APPLY.
            if( "ENABLE".equals( evt.getNewValue() ) )
            {
                helpAction.setEnabled( true );
            }
            else if( "DISABLE".equals( evt.getNewValue() ) )
            {
                helpAction.setEnabled( false );
            }
        }
        if( evt.getPropertyName().equals( "APPLY" ) )
        {
            if( "ENABLE".equals( evt.getNewValue() ) )
            {
                applyAction.setEnabled( true );
            }
            else if( "DISABLE".equals( evt.getNewValue() ) )
            {
                applyAction.setEnabled( false );
            }
        }
    }

    /**
     * Close the window by escape button and commit by enter key.
     *
     * @param ancestor the container where the tool bar is sited.
     */
    public void installKeyBindings( JRootPane ancestor )
    {
        // As the default button, ok also receives Enter through the root pane's own default-button
        // handling.
        ancestor.setDefaultButton( okButton );

        // WHEN_IN_FOCUSED_WINDOW makes these keys work whichever component in the window has
        // focus.
        InputMap inputMap = ancestor.getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW );
        inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 ), "COMMIT" );
        inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ), "ROLLBACK" );
        inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_F1, 0 ), "HELP" );

        // The action map keys must match the strings used in the input map; apply has no key
        // stroke.
        ActionMap actionMap = ancestor.getActionMap();
        actionMap.put( "COMMIT", okAction );
        actionMap.put( "ROLLBACK", cancelAction );
        actionMap.put( "HELP", helpAction );
    }

    @Override
    public void configure( Properties prop )
    {
    }
}
