/*
 * Shows one toggle button per page of a WizardController in a non-floating tool bar, optionally
 * with a search tool bar on the east side. Clicking a button makes SelectionHandler find the page
 * name stored on the button and fire a "SELECTED" property change whose new value is that name,
 * not the Page. Incoming "SELECTED", "ADD" and "REMOVE" events, which carry a Page, keep the
 * buttons in step: the matching button is selected, a new button is inserted, or the matching
 * button is removed. Buttons are matched to pages only by page name, stored under the CONTROL_NAME
 * client property.
 */
package com.inet.lib.g.buttonbar;

import com.inet.lib.search.SearchEngine;
import com.inet.lib.search.SearchToolBar;
import com.inet.lib.search.Searchable;
import com.inet.lib.swing.ButtonFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * The default control for navigate through the steps.
 *
 */
public class NavigationBar
    extends JToolBar
    implements PageView
{

    public static final String MIN_WIDTH_KEY = "NavigationBar.MinWidth";

    /**
     * This client property key links a tab button to its page name; lookups compare page names,
     * not page objects.
     */
    private static final String PROPERTY_NAME = "CONTROL_NAME";

    private WizardController steps;

    private SelectionHandler selectionListener;

    /**
     * Grouping the toggle buttons lets only one of them be selected at a time.
     */
    private ButtonGroup buttonGroup;

    /**
     * The tabs live in an inner tool bar placed at CENTER, which leaves the EAST slot of this bar
     * free for addEastComponent.
     */
    private JToolBar buttonToolBar;

    public NavigationBar( WizardController steps )
    {
        this.selectionListener = new SelectionHandler();
        this.buttonGroup = new ButtonGroup();
        this.buttonToolBar = new JToolBar();
        this.steps = steps;
        initLayout();
    }

    /**
     * Create a tab button which bind to the steps.
     *
     * @return the new button which is created and bind to the step.
     */
    private JToggleButton createTabButton( Page step )
    {
        // A page without an icon gets a fully transparent 32 by 32 image, so its button keeps the
        // same size as the others.
        JToggleButton button =
            ButtonFactory.createIconToggleButton( step.getIcon() != null
                ? step.getIcon()
                : new ImageIcon( new BufferedImage( 32, 32, BufferedImage.TYPE_4BYTE_ABGR ) ), step.getName() );
        button.setSize( 32, 32 );
        // Pages that implement Searchable are handed their button through dispatch.
        if( step instanceof Searchable )
        {
            ( (Searchable) step ).dispatch( button );
        }
        // The name carries the page's index at creation time and is not renumbered when pages are
        // added or removed later.
        button.setName( "ButtonNavigationBar.tab" + steps.indexOfPage( step ) );
        button.putClientProperty( PROPERTY_NAME, step.getName() );
        // All tabs share one SelectionHandler, which works out the page from the clicked button
        // itself.
        button.addActionListener( selectionListener );

        buttonGroup.add( button );
        return button;
    }

    private void initLayout()
    {
        setLayout( new BorderLayout() );
        add( buttonToolBar, BorderLayout.CENTER );
        buttonToolBar.setLayout( new FlowLayout( FlowLayout.LEFT, 10, 10 ) );

        // The initial buttons follow the controller's page order.
        for( int i = 0; i < steps.getPageCount(); i++ )
        {
            Page step = steps.getPage( i );
            buttonToolBar.add( createTabButton( step ) );
        }

        buttonToolBar.setFloatable( false );
        buttonToolBar.setBorderPainted( false );
        buttonToolBar.setOpaque( false );
        setFloatable( false );
    }

    /**
     * Add a search tool bar to the right side of the tool bar.
     *
     * @param searcher the search engine used by the search tool bar.
     */
    public void addEastComponent( SearchEngine searcher )
    {
        // The search bar is made transparent and borderless so it blends into this bar at its east
        // side.
        SearchToolBar searchToolBar = new SearchToolBar();
        searchToolBar.setBorder( new EmptyBorder( 0, 0, 0, 0 ) );
        searchToolBar.setOpaque( false );
        searchToolBar.setSearcher( searcher );
        add( searchToolBar, BorderLayout.EAST );
    }

    /**
     * Dispatch all notifications from the steps.
     *
     * @param evt the new status of the notification event.
     */
    @Override
    public void propertyChange( PropertyChangeEvent evt )
    {
        // Every tab button is visited: the one whose stored name equals the page's name is
        // selected, and all others are deselected.
        if( evt.getPropertyName().equals( "SELECTED" ) )
        {
            String s = ( (Page) evt.getNewValue() ).getName();
            for( final Component component : buttonToolBar.getComponents() )
            {
                if( component instanceof AbstractButton )
                {
                    final AbstractButton tabButton = (AbstractButton) component;
                    if( tabButton.getClientProperty( PROPERTY_NAME ).equals( s ) )
                    {
                        // The matching button is selected on a later turn of the event queue,
                        // after the other buttons have already been deselected in this loop.
                        SwingUtilities.invokeLater(
                            new Runnable()
                            {

                                @Override
                                public void run()
                                {
                                    tabButton.setSelected( true );
                                }
                            }
                        );
                    }
                    else
                    {
                        tabButton.setSelected( false );
                    }
                }
            }
        }

        // For "ADD" the old value carries the insertion index as an Integer, and null means append
        // at the end.
        if( evt.getPropertyName().equals( "ADD" ) )
        {
            Page s = (Page) evt.getNewValue();
            Integer index = (Integer) evt.getOldValue();
            JToggleButton button = createTabButton( s );
            if( index == null )
            {
                buttonToolBar.add( button );
                buttonGroup.add( button );
            }
            else
            {
                // Container.add throws IllegalArgumentException when the index is outside the
                // current number of tabs.
                buttonToolBar.add( button, index );
                buttonGroup.add( button );
            }
            // revalidate makes the tool bar lay out again so the new button becomes visible.
            revalidate();
        }
        // Only the first button with the page's name is removed, because the method returns as
        // soon as it is found.
        if( evt.getPropertyName().equals( "REMOVE" ) )
        {
            String s = ( (Page) evt.getNewValue() ).getName();
            for( Component component : buttonToolBar.getComponents() )
            {
                if( component instanceof AbstractButton )
                {
                    AbstractButton tabButton = (AbstractButton) component;
                    if( tabButton.getClientProperty( PROPERTY_NAME ).equals( s ) )
                    {
                        buttonToolBar.remove( tabButton );
                        buttonGroup.remove( tabButton );
                        return;
                    }
                }
            }
        }
    }

    @Override
    public JComponent getComponent()
    {
        return this;
    }

    class SelectionHandler
        implements ActionListener
    {

        /**
         * Walks up from the clicked component through its JComponent parents until it finds a
         * non-blank page name, and returns null at the top of the hierarchy.
         */
        private String findControlName( JComponent c )
        {
            String controlName = (String) c.getClientProperty( NavigationBar.PROPERTY_NAME );
            if( controlName != null && controlName.trim().length() > 0 )
            {
                return controlName;
            }

            Container parent = c.getParent();
            if( parent != null && parent instanceof JComponent )
            {
                return findControlName( (JComponent) parent );
            }
            return null;
        }

        @Override
        public void actionPerformed( ActionEvent e )
        {
            if( e.getSource() instanceof JComponent )
            {
                String controlName = findControlName( (JComponent) e.getSource() );
                if( controlName != null && controlName.trim().length() > 0 )
                {
                    // The old value is null, so the event is always delivered even when the same
                    // page is clicked twice.
                    NavigationBar.this.firePropertyChange( "SELECTED", null, controlName );
                }
            }
        }
    }

    @Override
    public void configure( Properties prop )
    {
    }

}
