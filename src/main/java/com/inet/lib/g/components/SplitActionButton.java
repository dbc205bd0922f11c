package com.inet.lib.g.components;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicBorders;

/**
 * A component that displays an action button and a dropdown-button for
 * selecting other actions, similar to Word's open and save buttons.
 */
public class SplitActionButton extends JPanel {

    /** property name for the icon of the specified invocations */
    public static final String ACTION_ICON_KEY = "icon.invocation";

    /**
     * Creates an empty split action button. Use one of the methods 
     * <code>setActions()</code> in order to make this component actually do
     * something.
     * <br>
     * All given actions appear in the dropdown-menu. The main action is the
     * one given as Action parameter; if none is given, the first action
     * becomes the main action.
     */
    public SplitActionButton() {
        // Fields must exist first, because buildComponents registers actionRelay on the buttons.
        super(new BorderLayout(0, 0));
        initFields();
        buildComponents();
    }
    
    /**
     * Creates a split action button. See <code>SplitActionButton()</code> for
     * more information about the meaning of the parameters.
     * @param actions the actions to display on this button 
     */
    public SplitActionButton(List actions) {
        this(actions, null);
    }
    
    /**
     * Creates a split action button. See <code>SplitActionButton()</code> for
     * more information about the meaning of the parameters.
     * @param actions the actions to display on this button 
     * @param main the action to display and activate when this button is pressed
     */
    public SplitActionButton(List actions, Action main) {
        // The list is copied into an array. An element that is not an Action makes toArray throw
        // ArrayStoreException.
        this();
        Action[] a = new Action[actions.size()];
        actions.toArray(a);
        setActions(a, main);
    }
    
    /**
     * Adds the specified action listener to receive action events from this 
     * button.
     * @param l the listener to register 
     */
    public void addActionListener(ActionListener l) {
        // Listeners only receive events while forwardEvents is true.
        listeners.add(l);
    } 
    
    /**
     * Removes the specified action listener from this button.
     * @param l the listener to unregister 
     */
    public void removeActionListener(ActionListener l) {
        listeners.remove(l);
    } 
    
    /**
     * Notifies all listeners that an action has occured. 
     * @param e
     */
    protected void fireActionPerformed(ActionEvent e) {
        // Listeners are copied first, so one may add or remove listeners while being notified.
        if( !listeners.isEmpty() ) {
            ActionListener[] l = new ActionListener[listeners.size()];
            listeners.toArray(l);
            
            String cmd = e.getActionCommand();
            if( cmd == null ) {
                cmd = getActionCommand();
            }
            
            // The event is re-sent with this panel as source. A null command falls back to this
            // panel's actionCommand.
            ActionEvent ae = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, 
                cmd, e.getWhen(), e.getModifiers());
            for( int i = 0; i < l.length; i++ ) {
                l[i].actionPerformed(ae);
            }
        }
    }

    //==========================================================================
    //properties
    //==========================================================================
    
    /**
     * Defines whether the popup menu appears above or below the dropdown button.
     * 
     * @param below If true, menu appears below button.  Else above button.
     */
    public void setDropDownBelow(boolean below) {
        // Takes effect the next time the popup is opened.
        dropDownBelow = below;
    }

    /**
     * Accessor for dropDownBelow property.
     * @return Returns value of dropDownBelow property.
     */
    public boolean isDropDownBelow() {
        return dropDownBelow;
    }
    
    //==========================================================================

    //******************************* members ***********************************

    /**
     * list of all actions invokeable by this button.
     * _never_ null.
     */
    private Action actions[];
    
    /**
     * contains the menu items corresponding to actions at the same indexes.
     * _never_ null.
     */
    private JMenuItem[] menuItems;
    
    /**
     * popupMenu to display the actions of this button.
     * _never_ null.
     */
    private JPopupMenu popupMenu;
    
    /** the button invoking the main action. _never_ null. */
    private JButton mainButton;
    
    /** the triangle 'Button' to expand the menu. _never_ null. */
    private ArrowButton arrowButton;
    
    /** receives the action events of the buttons and the menu items. */
    private ActionRelay actionRelay;

    /**
     * Determines whether the drop down menu is opened above or below the component.
     *  true = below, false= above
     */
    private boolean dropDownBelow;
    
    /**
     * When true, IconOnlyButton drops its text and sizes come from the action icons.
     */
    private boolean iconOnly;
    
    private Vector listeners;
    
    /**
     * Off by default. The buttons then act only through their Actions.
     */
    private boolean forwardEvents;
    
    /**
     * Used for forwarded events whose own command is null.
     */
    private String actionCommand;

    
    //******************************* methods ***********************************
    
    /**
     * Initialize the member fields
     */
    private void initFields() {
        // Empty arrays rather than null, so getActions and setMenuListeners work before any
        // setActions call.
        actions = new Action[0];
        menuItems = new JMenuItem[0];
        actionRelay = new ActionRelay();
        listeners = new Vector();
        dropDownBelow = true;
        iconOnly = false;
        forwardEvents = false;
        actionCommand = null;
    }
    
    /**
     * Create all components of this split action button
     */
    private void buildComponents() {
        mainButton    =  new IconOnlyButton();
        arrowButton   =  new ArrowButton(ArrowButton.ARROW_DOWN);
        popupMenu     =  new JPopupMenu();
        
        // Clicking the arrow does not take keyboard focus.
        arrowButton.setFocusable(false);

        arrowButton.setBorder( BorderFactory.createEmptyBorder(0,2,0,2) );
        mainButton.setBorder( BorderFactory.createEmptyBorder(0,2,0,2) );
        
        //install listener
        mainButton.addActionListener( actionRelay );
        arrowButton.addActionListener( actionRelay );
        // Narrower arrow inset than the ArrowButton default of 3.
        arrowButton.setMargin(4);
        
        mainButton.setRolloverEnabled( true );
        arrowButton.setRolloverEnabled( true );

        // use the same border as the toolbar
        mainButton.setBorder(createButtonBorder());
        arrowButton.setBorder(createButtonBorder());
        
        setBorder(null);
        
        add(mainButton, BorderLayout.CENTER);
        add(arrowButton, BorderLayout.EAST);
    }
    
    /**
     * Gives all actions currently displayed in this button.
     * 
     * @return the actions available at this button
     * @see #setActions(Action[], Action)
     */
    public Action[] getActions() {
        return actions;
    }

    /**
     * Sets new actions to the {@link javax.swing.JPopupMenu}.
     * At first in this method, all needed listeners of the old (current) actions are released. Than the new list will be set 
     * and the needed listeners will be added.
     * Then the {@link #mainButton} will be updated, with a call to {@link #updateButtonSize()}
     * @param newActions   the new actions
     */
    public void setActions( Action[] newActions ) {
        this.setActions(newActions, null);
    }
    
    /**
     * Adds all given actions to the drop down and sets the main button
     * action to the specified one.
     * @param newActions the actions that can be executed by this button
     * @param main the action to invoke when the button is pressed 
     * @see #setActions(Action[])
     */
    public void setActions(Action[] newActions, Action main) {

        // Must run while menuItems still holds the old items, otherwise the relay stays on them.
        setMenuListeners(false); // release old actions

        menuItems = new JMenuItem[newActions.length];
        actions = new Action[newActions.length];
        // Copied, so later changes to the caller's array do not alter this button.
        System.arraycopy(newActions, 0, actions, 0, newActions.length);
        
        popupMenu.removeAll();
        
        for( int i = 0; i<newActions.length;i++ ) {
            // JPopupMenu.add(Action) creates the item. Keeping it leaves menuItems index-aligned
            // with actions.
            menuItems[i] = popupMenu.add( newActions[i] );
        }
        
        // Must run before setMainAction. Measuring switches the main button through every action
        // and leaves the last one set.
        updateButtonSize();
        
        // With no actions and no main, null is passed on, which clears a main button that had an
        // action.
        if( main == null && newActions.length > 0 ) {
            main = newActions[0];
        }
        setMainAction(main);
        
        setMenuListeners(true);  // add listeners
    }
    
    /**
     * Sets a new main action to be invoked by button.
     * 
     * @param action The main action for this button.
     */
    public void setMainAction(Action action) {
        // Changes only when the action differs by equals. The button's own listener then runs the
        // new action.
        Action mainAction = mainButton.getAction();
        boolean changed = false;
        if (mainAction != null && !mainAction.equals(action)) {
            changed = true;
        } else if (mainAction == null && action != null) {
            changed = true;
        }
        if (changed) {
            mainButton.setAction(action);

            // An Icon under ACTION_ICON_KEY replaces the icon taken from the action. Other values
            // are ignored.
            Object invocationIcon = action != null ? action.getValue(ACTION_ICON_KEY) : null;
            if (invocationIcon instanceof Icon) {
                mainButton.setIcon( (Icon) invocationIcon);
            }
        }
    }
    
    /**
     * compare all the {@link #actions} and searches for the biggest size of the main button.
     * This size will be the 'standard' button size for the button, independent of the action.
     */
    private void updateButtonSize() {
        // Heights start at 16, so the button is at least 16 pixels plus insets high. Widths start
        // at 0, which an empty action list keeps.
        int minW = 0;
        int minH = 16;
        int prfW = 0;
        int prfH = 16;
        int maxW = 0;
        int maxH = 16;
        
        // try the size for each icon
        for( int i=0; i<actions.length;i++ ) {
            // Each action is set in turn, so the measured sizes reflect its text and icon.
            setMainAction(actions[i]);
            if( iconOnly ) {
                // In icon-only mode only SMALL_ICON counts, and the border is added through the
                // insets below.
                Icon icon = (Icon)actions[i].getValue( Action.SMALL_ICON );
                if(icon != null) {
                    minW = Math.max(minW, icon.getIconWidth() );
                    minH = Math.max(minH, icon.getIconHeight() );
                    prfW = Math.max(prfW, icon.getIconWidth() );
                    prfH = Math.max(prfH, icon.getIconHeight() );
                    maxW = Math.max(maxW, icon.getIconWidth() );
                    maxH = Math.max(maxH, icon.getIconHeight() );
                }
            } else {
                Dimension dim = mainButton.getMinimumSize();
                minW = Math.max(minW, dim.width );
                minH = Math.max(minH, dim.height );
                dim = mainButton.getPreferredSize();
                prfW = Math.max(prfW, dim.width );
                prfH = Math.max(prfH, dim.height );
                dim = mainButton.getSize();
                maxW = Math.max(maxW, dim.width );
                maxH = Math.max(maxH, dim.height );
            }
        }
        // add insets from button-border if exists
        Insets i = mainButton.getInsets();
        if( i != null ) {
            minW += i.left + i.right;
            minH += i.top + i.bottom;
            prfW += i.left + i.right;
            prfH += i.top + i.bottom;
            maxW += i.left + i.right;
            maxH += i.top + i.bottom;
        }
        mainButton.setMinimumSize( new Dimension(minW, minH) );
        mainButton.setPreferredSize( new Dimension(prfW, prfH) );
        mainButton.setSize( new Dimension(maxW, maxH) );
    }
    
    /**
     * Adds or removes the {@link #actionRelay} to the {@link #menuItems}
     * @param add if <code>true</code> the relay will be added, else it will be removed.
     */
    private void setMenuListeners(boolean add) {
        // Index-aligned with actions. The caller removes the relay before replacing menuItems and
        // adds it afterwards.
        for( int i=0;i<menuItems.length;i++ ) {
            if( add ) {
                menuItems[i].addActionListener( actionRelay );
            } else {
                menuItems[i].removeActionListener( actionRelay );
            }
        }
    }
    
    /** *** documented by superclass */
    public void setEnabled(boolean enabled) {
        // Passed on because disabling a panel does not disable its children.
        super.setEnabled(enabled);
        mainButton .setEnabled(enabled);
        arrowButton.setEnabled(enabled);
    }

    /**
     * Determines whether only the icon is displayed for this button, regardless
     * of the action. If true, the button size is computed from the icons of all actions.
     * Note that the default is false, because icons are not always enough for
     * understanding the use of the button.
     * @param iconOnly 
     */
    public void setIconOnly(boolean iconOnly) {
        if( this.iconOnly != iconOnly ) {
            this.iconOnly = iconOnly;
            // Re-runs setActions because the sizes computed there depend on iconOnly. The current
            // main action is kept.
            setActions(actions, mainButton.getAction());
        }
    }
    
    /**
     * @see #setIconOnly(boolean)
     * @return Returns the iconOnly.
     */
    public boolean isIconOnly() {
        return iconOnly;
    }
    
    /**
     * If true, the {@link ActionEvent}s created by the {@link IconOnlyButton}
     * or the popup items of this button will be forwarded to all listeners.
     * @param forwardEvents The forward events to set.
     */
    public void setForwardEvents(boolean forwardEvents) {
        this.forwardEvents = forwardEvents;
    }
    
    /**
     * @see #setForwardEvents(boolean)
     * @return Returns the forwardEvents.
     */
    public boolean isForwardEvents() {
        return forwardEvents;
    }
    
    /**
     * @param actionCommand The actionCommand to set.
     */
    public void setActionCommand(String actionCommand) {
        this.actionCommand = actionCommand;
    }
    
    /**
     * @see #setActionCommand(String)
     * @return Returns the actionCommand.
     */
    public String getActionCommand() {
        return actionCommand;
    }
    
    /**
     * Creates the border like swing toolbars use.
     * 
     * @return a compound border with rollover effect
     */
    private CompoundBorder createButtonBorder() {
        final UIDefaults lookAndFeelDefaults = UIManager.getLookAndFeelDefaults();
        // Colors are read from the look and feel current when the border is created.
        return new CompoundBorder(
                new BasicBorders.RolloverButtonBorder(
                        lookAndFeelDefaults.getColor("controlShadow"),
                        lookAndFeelDefaults.getColor("controlDkShadow"),
                        lookAndFeelDefaults.getColor("controlHighlight"),
                        lookAndFeelDefaults.getColor("controlLtHighlight")),
                new EmptyBorder(1, 1, 1, 1));
    }

    
    /**
     * A button that shows no text while the icon-only mode is set.
     */
    private class IconOnlyButton extends JButton {
        /** *** documented by superclass */
        public void setText(String text) {
            // null hides the text in icon-only mode. Text set from an Action also passes through
            // here.
            super.setText(iconOnly ? null : text);
        }
    }
    
    /**
     * This class handles the actionEvents of the {@link #mainButton}, the {@link #arrowButton}
     * and the menu items, and forwards them to the registered listeners of this button if wanted.
     */
    private class ActionRelay implements ActionListener {
        /** *** documented by superclass */
        public void actionPerformed( final ActionEvent event ) {
            Object src = event.getSource();
            // The popup is widened to at least this panel's width and never narrowed.
            if( src == arrowButton ) {
                Dimension dimension = popupMenu.getPreferredSize();
                
                if ( dimension.width < getSize().width) {
                    popupMenu.setMinimumSize(new Dimension(getSize().width, dimension.height));
                    popupMenu.setPreferredSize(new Dimension(getSize().width, dimension.height));
                }
                
                // Coordinates are relative to this panel. getHeight() puts the popup's top at the
                // panel's bottom edge, and otherwise the popup's bottom is at the panel's top edge.
                popupMenu.show( SplitActionButton.this, 0, dropDownBelow ? getHeight() : -popupMenu.getPreferredSize().height );
            } else if( src == mainButton ) {
                // The Action has already run through the button's own listener, so forwarding only
                // informs extra listeners.
                if( forwardEvents ) {
                    fireActionPerformed( event );
                }
            } else {
                // Any other source is a menu item. Choosing one also makes its action the main
                // action.
                JMenuItem item = (JMenuItem)src;
                Action a = item.getAction();
                setMainAction( a );
                if( forwardEvents ) {
                    fireActionPerformed( event );
                }
            }
        }
    }
}
