/*
 * Shows one toggle button per page of a WizardController as a vertical stack inside the scrolling
 * panel inherited from NavigationScrollPanel. ButtonManager builds the buttons when the bar is
 * constructed. It keeps its NavigationEntry list in step with the panels in its Box and tracks the
 * selected index. propertyChange handles "SELECTED", "ADD" and "REMOVE" events by selecting,
 * inserting or removing buttons. A button press goes through SelectionListener, which fires
 * "SELECTED" with the page name stored on the button, so pages and buttons are matched by name
 * throughout.
 */
package com.inet.lib.g.buttonbar;

import com.inet.lib.search.Searchable;
import com.inet.lib.g.border.ButtonBorder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

/**
 * A navigation bar with a toggle button for each page of a wizard.
 *
 */

public class NavigationBar2 extends NavigationScrollPanel
		implements PageView
{

    /**
     * Used to configure the button minimum size.
     */
    public static final String MIN_WIDTH_PROPERTY = "NavigationBar.MinWidth";

    /**
     * Client property key under which each button stores its page name; propertyChange,
     * removeEntry and SelectionListener all find pages by this value.
     */
    private static final String PROPERTY_NAME = "CONTROL_NAME";

    /**
     * Created in initPanel; owns the buttons, their panels and the selected index.
     */
    private ButtonManager manager;

    /**
     * One listener shared by all buttons; removeEntry detaches it from a button that is removed.
     */
    private SelectionListener buttonListener = new SelectionListener();

    /**
     * Lower width bound in pixels for the buttons; configure can replace it through
     * MIN_WIDTH_PROPERTY.
     */
    private int minimumWidth = 100;

    /**
     * Upper width bound in pixels; no code here changes it.
     */
    private int maximumWidth = 250;

    /**
     * Calculates the minimum width of a navigation button for the given page.
     *
     * @param controller the page to measure
     * @return the button width needed
     */
    public static int measureMinWidth(  final Page controller )
    {
        // measure a button configured like the navigation buttons
        JToggleButton tmp = new JToggleButton();
        // Configured like the buttons from createButton so the measured width matches a real
        // navigation button.
        tmp.setHorizontalAlignment( JButton.LEFT );
        tmp.setHorizontalTextPosition( SwingConstants.RIGHT );
        tmp.setText( controller.getName() );
        tmp.setIcon( controller.getIcon() );
        // The plain minimum width of that button, not raised to minimumWidth as the real buttons
        // are.
        return tmp.getMinimumSize().width;
    }

    /**
     * @param controller the controller which provides the pages
     */
    public NavigationBar2(  WizardController controller )
    {
        super();
        // Runs after super() because it hands the built panel to setContent, which needs the
        // scroll pane made by the superclass.
        initPanel( controller );
    }

    private JToggleButton createButton(
            final Page page,
            boolean multiSearch )
    {
        // The subclass clamps only the width. With the defaults 100 and 250, a natural preferred
        // width of 80 becomes 100 and one of 300 becomes 250; height is unchanged.
        final JToggleButton b = new JToggleButton()
        {
            private static final long serialVersionUID = 1L;

            @Override
            public Dimension getPreferredSize()
            {
                Dimension d = super.getPreferredSize();
                return new Dimension( Math.min( maximumWidth, Math.max( minimumWidth, d.width ) ), d.height );
            }

            @Override
            public Dimension getMinimumSize()
            {
                Dimension d = super.getMinimumSize();
                // The minimum width is only raised, never capped.
                return new Dimension( Math.max( minimumWidth, d.width ), d.height );
            }

            @Override
            public Dimension getMaximumSize()
            {
                Dimension d = super.getMaximumSize();
                // The maximum width is only capped, never raised.
                return new Dimension( Math.min( maximumWidth, d.width ), d.height );
            }
        };

        // The button goes to dispatch only when the wizard had more than one page at construction
        // and the page is Searchable.
        if( multiSearch && page instanceof Searchable )
        {
            ((Searchable)page).dispatch( b );
        }

        b.setHorizontalAlignment( JButton.LEFT );
        b.setHorizontalTextPosition( SwingConstants.RIGHT );
        b.setText( page.getName() );
        b.setIcon( page.getIcon() );
        b.setName( "com.inet.lib.navigationbar." + page.getName() );
        // store the control name in the button. it is used for several purposes.
        b.putClientProperty( PROPERTY_NAME, page.getName() );
        return b;
    }

    private void initPanel(  WizardController controller )
    {
        JPanel panel = new JPanel();
        panel.setBackground( Color.WHITE );
        panel.setOpaque( true );
        panel.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );

        // All initial buttons exist before the panel becomes the scrolled content.
        manager = new ButtonManager( panel, controller );
        // setContent moves the wheel listener to this panel and updates the up/down buttons.
        super.setContent( panel );
    }

    @Override
    public void propertyChange(  PropertyChangeEvent evt )
    {
        // The new value must be a Page; its name is compared with the name stored on each button.
        if( evt.getPropertyName().equals( "SELECTED" ) )
        {
            final String selectedControlName = ((Page)evt.getNewValue()).getName();

            // Change to selection
            for( int i = 0; i < manager.entries.size(); i++ )
            {
                JToggleButton button = manager.entries.get( i ).button;
                Object controllName = button.getClientProperty( PROPERTY_NAME );
                if( controllName.equals( selectedControlName ) )
                {
                    // If no button matches, selectedIndex keeps its old value and the line after
                    // the loop reselects the previous button.
                    manager.selectedIndex = i;
                    // assure, that the button is visible
                    button.scrollRectToVisible( new Rectangle( 0, 0, button.getWidth(), button.getHeight() ) );

                    break;
                }
            }
            // Selecting through the ButtonGroup deselects the other buttons.
            manager.entries.get( manager.selectedIndex ).button.setSelected( true );
        }

        if( evt.getPropertyName().equals( "ADD" ) )
        {
            Page entry = (Page)evt.getNewValue();

            // The old value holds an optional insert position; null means append.
            Integer index = (Integer)evt.getOldValue();
            if( index == null )
            {
                manager.addEntry( entry );
            }
            else
            {
                manager.insertEntry( entry, index.intValue() );
            }
            revalidate();
        }
        if( evt.getPropertyName().equals( "REMOVE" ) )
        {
            Page entry = (Page)evt.getNewValue();

            manager.removeEntry( entry );
            revalidate();
        }
    }

    @Override
    public void configure(  Properties properties )
    {
        if( properties.containsKey( MIN_WIDTH_PROPERTY ) )
        {
            // A value that is not an integer throws NumberFormatException; buttons created
            // afterwards use the new bound.
            minimumWidth = Integer.valueOf( properties.getProperty( MIN_WIDTH_PROPERTY ) ).intValue();
        }
    }

    /**
     * Manages the navigation buttons and the selected index.
     */
    class ButtonManager
    {

        /**
         * Children are panels separated by 10-pixel struts with no leading strut; n entries give
         * 2n−1 components.
         */
        private Box box = Box.createVerticalBox();

        /**
         * Index into entries of the selected button; insertEntry and removeEntry shift it so it
         * keeps pointing at the same entry.
         */
        private int selectedIndex = 0;

        private ArrayList<NavigationEntry> entries = new ArrayList<NavigationEntry>();

        private ButtonGroup buttonGroup = new ButtonGroup();

        /**
         * Computed once from the initial page count; pages added later don't change it.
         */
        private boolean multipleItems;

        ButtonManager(  JPanel panel, WizardController controller )
        {
            panel.add( box );
            multipleItems = controller.getPageCount() > 1;
            for( int i = 0; i < controller.getPageCount(); i++ )
            {
                addEntry( controller.getPage( i ) );
            }

            // Registered after the initial entries are added, so only later additions and removals
            // update the scroll buttons through it.
            box.addContainerListener( new ContainerAdapter()
            {

                @Override
                public void componentRemoved(  ContainerEvent e )
                {
                    updateScrollButtons();
                }

                @Override
                public void componentAdded(  ContainerEvent e )
                {
                    updateScrollButtons();
                }
            } );
        }

        void addEntry(  Page entry )
        {
            insertEntry( entry, entries.size() );
        }

        void insertEntry(  Page entry, int index )
        {
            NavigationEntry ne = new NavigationEntry();
            ne.button = createButton( entry, multipleItems );

            buttonGroup.add( ne.button );

            ne.button.setUI( new ToolButtonUI( ne.button ) );
            ne.button.setBorder( new ButtonBorder( new Insets( 3, 6, 3, 6 ) ) );
            ne.button.setRolloverEnabled( true );
            ne.button.addActionListener( buttonListener );

            ne.panel = wrapInPanel( ne.button );

            // The first entry gets no strut.
            if( entries.size() == 0 )
            {
                box.add( ne.panel );
                entries.add( 0, ne );
            }
            else
            {
                // Inserting before an existing entry: its panel's position in the box is where the
                // new panel goes.
                if( index != entries.size() )
                {
                    JPanel refPanel = entries.get( index ).panel;
                    // Find Index of refComponent
                    int indexRef = -1;
                    for( int i = 0; i < box.getComponentCount(); i++ )
                    {
                        Component c = box.getComponent( i );
                        if( refPanel == c )
                        {
                            indexRef = i;
                            break;
                        }
                    }
                    // Falls back to appending if the reference panel is not in the box.
                    if( indexRef == -1 )
                    {
                        indexRef = box.getComponentCount();
                    }

                    // Keeps the selection on the same entry; e.g. with entry 2 selected, inserting
                    // at 1 moves selectedIndex to 3.
                    if( selectedIndex >= index )
                    {
                        selectedIndex++;
                    }
                    // The new panel takes the reference panel's place, and the strut after it
                    // separates it from the panel pushed down.
                    box.add( ne.panel, indexRef );
                    box.add( Box.createVerticalStrut( 10 ), indexRef + 1 );
                    entries.add( index, ne );
                }
                else
                {
                    // Appending puts the strut before the panel, so no trailing strut remains.
                    box.add( Box.createVerticalStrut( 10 ) );
                    box.add( ne.panel );

                    entries.add( ne );
                }
            }
        }

        private JPanel wrapInPanel(  JToggleButton button )
        {
            JPanel p = new JPanel( new BorderLayout() );
            p.add( button, BorderLayout.CENTER );
            return p;
        }

        /**
         * Removes the first entry whose stored name equals the page name; an unknown name does
         * nothing.
         */
        void removeEntry(  Page entry )
        {
            int index = -1;
            for( int i = 0; i < entries.size(); i++ )
            {
                if( entries.get( i ).button.getClientProperty( PROPERTY_NAME ).equals( entry.getName() ) )
                {
                    index = i;
                    break;
                }
            }
            if( index == -1 )
            {
                return;
            }
            NavigationEntry ne = entries.get( index );
            ne.button.removeActionListener( buttonListener );
            buttonGroup.remove( ne.button );
            // Find Index of refComponent
            int indexRef = -1;
            for( int i = 0; i < box.getComponentCount(); i++ )
            {
                Component c = box.getComponent( i );
                if( ne.panel == c )
                {
                    indexRef = i;
                    break;
                }
            }
            // Remove vertical strut
            if( indexRef < box.getComponentCount() - 1 )
            {
                // The following strut is removed first so that indexRef still points at the panel.
                box.remove( indexRef + 1 );
            }
            box.remove( indexRef );

            // Example: with four entries and entry 3 selected, removing entry 3 leaves three
            // entries, so selectedIndex drops to 2 and "SELECTED" is fired for entry 2.
            boolean deleteWasSelected = selectedIndex == index;
            if( selectedIndex > index )
            {
                selectedIndex--;
            }
            entries.remove( ne );
            if( selectedIndex >= entries.size() )
            {
                selectedIndex = entries.size() - 1;
            }

            // no entry is left to select after the last one was removed
            if( deleteWasSelected && selectedIndex >= 0 )
            {
                // The event is fired on the bar and carries the page name as a String, not the
                // Page object that propertyChange expects.
                final String selectedControlName = (String)entries.get( selectedIndex ).button
                        .getClientProperty( PROPERTY_NAME );

                if( selectedControlName != null && selectedControlName.trim().length() > 0 )
                {
                    firePropertyChange( "SELECTED", null, selectedControlName );
                }
            }
        }
    }

    /**
     * This class fires an event from the navigate bar to react on presses.
     */
    class SelectionListener implements ActionListener
    {
        /**
         * Walks up the parent chain until a component has a non-blank name; returns null when it
         * reaches a parent that is not a JComponent.
         */
        private String findControlName(  JComponent component )
        {
            String selectedControlName = (String)component.getClientProperty( PROPERTY_NAME );
            if( selectedControlName == null || selectedControlName.trim().length() == 0 )
            {
                Container parent = component.getParent();
                if( parent != null && parent instanceof JComponent )
                {
                    selectedControlName = findControlName( (JComponent)parent );
                }
                else
                {
                    return null;
                }
            }
            return selectedControlName;
        }

        @Override
        public void actionPerformed(  ActionEvent actionevent )
        {
            // Only Swing components can carry the name client property.
            if( actionevent.getSource() instanceof JComponent )
            {
                String selectedControlName = findControlName( (JComponent)actionevent.getSource() );
                if( selectedControlName != null && selectedControlName.trim().length() > 0 )
                {
                    firePropertyChange( "SELECTED", null, selectedControlName );
                }
            }
        }
    }

    /**
     * Item that defines an entry for the navigate list
     */
    static class NavigationEntry
    {
        /**
         * Panel that encapsulate the component to fix size.
         */
        private JPanel panel;

        /**
         * Button that represent the Controller in the navigate list
         */
        private JToggleButton button;
    }

    /**{@inheritDoc}*/
    @Override
    public JComponent getComponent()
    {
        // The bar itself is the component shown for this view.
        return this;
    }
}
