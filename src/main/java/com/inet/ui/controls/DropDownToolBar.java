package com.inet.ui.controls;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.List;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

/**
 * <p>
 * Implementation of a toolbar which shows a very basic action with to choose more rarely used actions. The currently
 * active action is stored in the main button when the user clicks the main button the action immediately gets invoked.
 * The second button (an arrow) opens the dropdown popup menu that shows all possible actions (including the one in
 * the main button).
 * </p>
 * 
 * <p>
 * To hide actions from the dropdown menu an action can have a custom value "HIDE" that is mapped to a Boolean. If the
 * value is true the action will be hidden.
 * </p>
 */
public class DropDownToolBar extends JToolBar {
  
    private Action[]               actions;
    private final JPopupMenu       popupMenu;
    private JButton                mainButton;
    private ArrowButton dropDownButton;
    private DropDownListener       dropDownListener;
    private boolean                popupBelow;
    private boolean                compactMode;
    private Vector listeners;

    private String                 actionCommand;
    private boolean fireOnSelect;
    
    /**
     * Creates a new <code>DropDownToolBar</code> without any actions. To set actions and a main action explicitly call
     * the specific method.
     */
    public DropDownToolBar() {
        // Created first because the field is final and initComponents and the menu methods depend
        // on it.
        popupMenu = new JPopupMenu();

        setLayout( new BorderLayout( 0, 0 ) );

        // Must run before initComponents, which registers dropDownListener on both buttons.
        initFields();
        initComponents();
    }
    
    /**
     * A null fallbackAction makes the first list entry the main action.
     */
    public DropDownToolBar(List actions, Action fallbackAction) {
      this();
      Action[] actionArray = new Action[actions.size()];
      actions.toArray(actionArray);
      setActions(actionArray, fallbackAction);
    }

    /**
     * Listeners are copied to an array before dispatch. The event is re-sourced to this toolbar,
     * and a null command is replaced by the toolbar's own actionCommand.
     */
    protected void fireActionPerformed( ActionEvent event ) {
      if (listeners.isEmpty()) return;
      ActionListener[] l = new ActionListener[listeners.size()];
      listeners.toArray(l);
      String command = event.getActionCommand();
      if (command == null) {
          command = getActionCommand();
      }
      ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command, event.getWhen(), event.getModifiers());
      for (int i = 0; i < l.length; i++) {
        l[i].actionPerformed(e);
      }
    }

    private void initFields() {
      actions = new Action[0];
      dropDownListener = new DropDownListener();
      listeners = new Vector();
      popupBelow = true;
      compactMode = false;
      fireOnSelect = false;
      actionCommand = null;
    }

    private void initComponents() {
        setFloatable( false );
        setRollover( true );
        setBorderPainted( false );
        setOpaque( false );

        mainButton = new ToolBarButton();
        // Style 3 is a down arrow, 16 px wide.
        dropDownButton = new ArrowButton( 3 );
        dropDownButton.setName("Vbtn_Selection");
        dropDownButton.setFocusable( true );
        // One listener serves both buttons and all menu items and tells them apart by event
        // source.
        mainButton.addActionListener( dropDownListener );
        dropDownButton.addActionListener( dropDownListener );
        dropDownButton.addMouseListener( dropDownListener );

        dropDownButton.setMargin( 4 );

        mainButton.setRolloverEnabled( false );
        dropDownButton.setRolloverEnabled( true );

        add( mainButton, BorderLayout.CENTER );
        add( dropDownButton, BorderLayout.EAST );
    }

    /**
     * Sets the list of possible drop down actions and the main action that is default when the user clicks the main
     * button.
     * 
     * @param actions a list of actions
     * @param mainAction the action that is default when the user clicks the main button - may be <code>null</code>;
     *            then the first action is set as main action
     */
    public void setActions( Action[] actions, Action mainAction ) {
        // Copied so later changes to the caller's array do not affect the menu or sizes.
        this.actions = new Action[actions.length];
        System.arraycopy( actions, 0, this.actions, 0, actions.length );

        // Order matters: updateButtonSizes sets every action as main action in turn and leaves the
        // last one there, so setMainAction must run last to restore the chosen one.
        rebuildPopupMenu();

        updateButtonSizes();

        // With an empty array and a null mainAction, nothing is changed when no main action was
        // set before.
        if( mainAction == null && actions.length > 0 ) {
            mainAction = actions[0];
        }

        setMainAction( mainAction );
    }

    /**
     * Rebuilds the popup menu when the menu should be dynamically created.
     */
    public void rebuildPopupMenu() {
        // Listeners are detached from the old items before they are dropped and attached to the
        // new ones afterwards, so each current item carries dropDownListener once.
        setListenersAttached( false );
        popupMenu.removeAll();

        // create the dropDownPopupMenu with the current actions
        for( int i = 0; i < actions.length; i++ ) {
            // "HIDE" must hold a Boolean if present. Hidden actions stay in the actions array,
            // still count toward button sizing and can still be the main action.
            Boolean hidden = (Boolean)actions[i].getValue( "HIDE" );
            if (hidden != null && hidden.booleanValue()) {
                continue;
            }
            JMenuItem menuItem = popupMenu.add(actions[i]);
            menuItem.setToolTipText(null);
            // The item name comes from the action command key, which must be a String.
            menuItem.setName((String)actions[i].getValue(Action.ACTION_COMMAND_KEY));
        }

        setListenersAttached( true );
    }

    public void setMainAction(Action action) {
        Action oldAction = mainButton.getAction();
        boolean update = false;
        if( oldAction != null ) {
            // An equal action is not re-applied, so its name and icon are not refreshed.
            update = action != null && !oldAction.equals( action );
        } else if( oldAction == null && action != null) {
            update = true;
        }
        if( update ) {
            mainButton.setAction( action );
            mainButton.setName( (String)action.getValue( Action.ACTION_COMMAND_KEY ) );
            // A non-Icon or missing "icon.invocation" leaves the icon the action itself provided.
            Object icon = action.getValue( "icon.invocation" );
            if( icon instanceof Icon ) {
                mainButton.setIcon( (Icon)icon );
            }
        }
    }

    /**
     * Sizes the main button to the largest of all actions, so its size does not change when
     * another action becomes the main action.
     */
    private void updateButtonSizes() {
        // adjust the size of the main button (find the biggest size)
            mainButton.setMinimumSize( null );
            mainButton.setPreferredSize( null );
            int maxMinWidth = 0;
            int maxMinHeight = 0;

            int maxPrefWidth = 0;
            int maxPrefHeight = 0;

            int maxWidth = 0;
            int maxHeight = 0;

            for (int i = 0; i < actions.length; i++) {
                // set the action for the main button and see if its resulting size is the biggest
                setMainAction(actions[i]);

                // Compact mode measures SMALL_ICON only; actions without one add nothing.
                if (compactMode) {
                    // use icon size for calculation
                    Icon icon = (Icon) actions[i].getValue(Action.SMALL_ICON);
                    if (icon != null) {
                        maxMinWidth = Math.max(maxMinWidth, icon.getIconWidth());
                        maxMinHeight = Math.max(maxMinHeight, icon.getIconHeight());

                        maxPrefWidth = Math.max(maxPrefWidth, icon.getIconWidth());
                        maxPrefHeight = Math.max(maxPrefHeight, icon.getIconHeight());

                        maxWidth = Math.max(maxWidth, icon.getIconWidth());
                        maxHeight = Math.max(maxHeight, icon.getIconHeight());
                    }
                } else {
                    Dimension min = mainButton.getMinimumSize();
                    Dimension pref = mainButton.getPreferredSize();
                    Dimension dim = mainButton.getSize();

                    maxMinWidth = Math.max(maxMinWidth, min.width);
                    maxMinHeight = Math.max(maxMinHeight, min.height);

                    maxPrefWidth = Math.max(maxPrefWidth, pref.width);
                    maxPrefHeight = Math.max(maxPrefHeight, pref.height);

                    maxWidth = Math.max(maxWidth, dim.width);
                    maxHeight = Math.max(maxHeight, dim.height);
                }
            }

        Insets ins = mainButton.getInsets();
        if( ins != null ) {
            maxMinWidth += ins.left + ins.right;
            maxMinHeight += ins.top + ins.bottom;

            maxPrefWidth += ins.left + ins.right;
            maxPrefHeight += ins.top + ins.bottom;

            maxWidth += ins.left + ins.right;
            maxHeight += ins.top + ins.bottom;
        }

        mainButton.setMinimumSize( new Dimension( maxMinWidth, maxMinHeight ) );

        mainButton.setPreferredSize( new Dimension( maxPrefWidth, maxPrefHeight ) );

        mainButton.setSize( new Dimension( maxWidth, maxHeight ) );
    }

    private void setListenersAttached( boolean attached ) {
        for( int i = 0; i < popupMenu.getComponentCount(); i++ ) {
            if( popupMenu.getComponent( i ) instanceof JMenuItem ) {
                JMenuItem menuItem = (JMenuItem)popupMenu.getComponent( i );

                if( attached ) {
                    menuItem.addActionListener( dropDownListener );
                } else {
                    menuItem.removeActionListener( dropDownListener );
                }
            }
        }
    }

    /**
     * Sets whether the drop down toolbar button should be painted as active or not's.
     * 
     * @param b if <code>true</code> the buttons are enabled. If <code>false</code> both buttons are greyed out.
     */
    public void setEnabled( boolean b ) {
        super.setEnabled( b );

        mainButton.setEnabled( b );
        dropDownButton.setEnabled( b );
    }

    /**
     * Sets whether the toolbar should be shown in a small size. If set to <code>true</code> all text is removed from
     * the main button.
     * 
     * @param compact if <code>true</code> the text is hidden
     */
    public void setCompactMode( boolean compact ) {
        // Re-running setActions cycles every action through the main button, so
        // ToolBarButton.setText re-applies or removes the text and the sizes are recomputed.
        if( compactMode != compact ) {
            compactMode = compact;

            // Update the toolbar button to compact/normal mode
            setActions( actions, mainButton.getAction() );
        }
    }
    
    public String getActionCommand() {
        return actionCommand;
    }
    
    private class ToolBarButton extends JButton {
        /**$ {@inheritDoc} $**/
        public void setText( String text ) {
            // In compact mode the text is always dropped, whatever the action supplies.
            super.setText( compactMode ? null : text );
        }
    }

    private class DropDownListener implements ActionListener, MouseListener {

        /**$ {@inheritDoc} $**/
        public void actionPerformed( ActionEvent e ) {
            Object source = e.getSource();

            // Any source other than the two buttons is taken to be a popup menu item.
            if( source == dropDownButton ) {
                showPopup();
            } else if (source == mainButton) {
                // Listeners are notified only when fireOnSelect is set.
                if (fireOnSelect) {
                    fireActionPerformed( e );
                }
            } else {
                JMenuItem menuItem = (JMenuItem)source;

                // Choosing a menu item makes it the main button's action.
                setMainAction( menuItem.getAction() );

                if (fireOnSelect) {
                  fireActionPerformed( e );
                }
            }
        }

        /**$ {@inheritDoc} $**/
        public void mouseClicked( MouseEvent e ) {}

        /**$ {@inheritDoc} $**/
        public void mouseEntered( MouseEvent e ) {}

        /**$ {@inheritDoc} $**/
        public void mouseExited( MouseEvent e ) {}

        /**$ {@inheritDoc} $**/
        public void mousePressed( MouseEvent e ) {
            // open the popupMenu only when the mouse is pressed because if we
            // open it when clicking the JMenuItem closes again and calls the
            // corresponding action
            if( e.getSource() == dropDownButton ) {
                showPopup();
            }
        }

        /**$ {@inheritDoc} $**/
        public void mouseReleased( MouseEvent e ) {}
    }

    private void showPopup() {
        // adjust the size of the popup to be at least the size of the button
        Dimension popupSize = popupMenu.getPreferredSize();
        // The popup is widened to the toolbar width when narrower, never shrunk; its height stays
        // the preferred height.
        if( popupSize.width < getSize().width ) {
            popupMenu.setMinimumSize( new Dimension( getSize().width, popupSize.height ) );
            popupMenu.setPreferredSize( new Dimension( getSize().width, popupSize.height ) );
        }

        // Display the popup above or below the button
        int showPopupX = 0;
        // Below places the popup's top at the toolbar's bottom edge; otherwise it starts at the
        // toolbar's top.
        int showPopupY = popupBelow ? getHeight() : 0;

        popupMenu.show(this, showPopupX, showPopupY);
    }

}
