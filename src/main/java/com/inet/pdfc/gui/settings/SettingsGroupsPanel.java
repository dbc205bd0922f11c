/*
 * Builds a scrollable list with one checkbox and wrapped help text for each visible
 * difference-group type, and changes that type's visibility in the comparison model when its box
 * is clicked. A click lays an invisible, mouse-consuming blocker over the list, restarts a
 * repeating 500 ms timer and runs an ApplyVisibilityWorker. If that worker is still busy when the
 * timer fires, every row is disabled, and the worker's done step re-enables the rows and removes
 * the blocker. The list and the blocker share one container whose overlay layout gives both the
 * same bounds. The metadata row stays disabled while continuous compare is switched on in the
 * configuration.
 */
package com.inet.pdfc.gui.settings;

import com.inet.pdfc.config.DefaultConfiguration;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.config.Repository;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.DiffGroup.GroupType;
import com.inet.pdfc.gui.ComparisonView;

import info.clearthought.layout.TableLayout;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.event.MouseInputAdapter;

/**
 * Panel that displays all possible {@link GroupType}s and allows to toggle the visibility.
 */
public class SettingsGroupsPanel extends HostedSettingsPanel  {
    
    private JScrollPane scrollPane;
    
    /**
     * Paints nothing, so the list stays visible underneath while this panel sits on top and takes
     * the mouse input.
     */
    @SuppressWarnings("serial")
    private JPanel blockerPanel = new JPanel(){
        public void paint( Graphics g ){
            // do not paint at all
        }
    };
    /**
     * Holds groupsPanel and, while a change is being applied, blockerPanel; its OverlayLayout
     * stacks the two at the same bounds.
     */
    private CompareModePanel contentPanel;
    
    @SuppressWarnings("serial")
    JPanel groupsPanel;
    
    /**
     * Most recently started worker, which refreshTimer polls. It is assigned right after the timer
     * starts, in the same event-thread handler, so the timer's first tick, which also runs on that
     * thread, already sees it.
     */
    SwingWorker<Void, Void> worker;
    
    Timer refreshTimer;
    
    /**
     * Creates new settings panel for the visibility of the difference groups
     * @param settingsHost The host for the settings that allows to add other panels.
     * @param host the comparison-view
     */
    public SettingsGroupsPanel( SettingsHost settingsHost, ComparisonView host ) {
        super( settingsHost, host );
        
        // An empty listener is enough, because a component with a mouse listener receives mouse
        // events itself, so clicks over the blocker never reach the checkboxes underneath.
        blockerPanel.addMouseListener( new MouseInputAdapter() {
        } );
        
        // Swing timers repeat by default, and each click restarts this one, so rows are only
        // disabled when applying takes longer than 500 ms. Once the worker is done, further ticks
        // change nothing.
        refreshTimer = new Timer( 500, new ActionListener() {
            @Override
            public void actionPerformed( ActionEvent e ) {
                if( !worker.isDone() ) {
                    Component[] components = groupsPanel.getComponents();
                    for( Component component : components ) {
                        component.setEnabled( false );
                    }
                }
            }
        } );
        
        //init ui
        TableLayout layout = new TableLayout( new double[][] { { -1 }, { -2 } } );
        // The layout starts with one fill-width column (-1) and one preferred-height row (-2) for
        // the heading; rows are 5 px apart.
        layout.setVGap( 5 );
        
        contentPanel = new CompareModePanel();
        // Overlay layout, so the blocker can be stacked exactly over the list.
        contentPanel.setLayout( new OverlayLayout());
        contentPanel.setOpaque( false );
        
        groupsPanel = new JPanel();
        groupsPanel.setLayout( layout );
        groupsPanel.setOpaque( false );
        int rowCount = 0;
        // TableLayout constraints read "column,row", so the heading takes row 0.
        groupsPanel.add( createLabel( "visibility" ), "0,0" );
        for( final GroupType groupType : DiffGroup.GroupType.valuesVisible() ) {
            rowCount++;
            // Each type appends a preferred-height row; for example, the third visible type goes
            // into row 3 and is added with "0,3".
            layout.insertRow( rowCount, -2 );
            
            // The initial tick comes from the host's model, so the list reflects the current
            // visibility.
            final JCheckBox checkBox = createCheckBox( groupType, settingsHost.getModel().isTypeVisible( groupType ), true );
            checkBox.addActionListener( new ActionListener(){
                public void actionPerformed( ActionEvent a ){
                    // The blocker goes up first, so no further click reaches the list while the
                    // worker is set up. Stopping and starting the timer resets its 500 ms delay
                    // for this change.
                    showBlocker();
                    if( refreshTimer.isRunning() ) {
                        refreshTimer.stop();
                    }
                    refreshTimer.start();
                    // Replaces the previous worker reference, so the timer now tracks only this
                    // change.
                    worker = new ApplyVisibilityWorker( SettingsGroupsPanel.this, groupType, checkBox );
                    worker.execute();
                }
            });
            
            @SuppressWarnings("serial")
            JPanel textPanel = new JPanel( new BorderLayout() ){
                // done re-enables every row, so forcing false here keeps the metadata row disabled
                // while continuous compare is on. The checkbox always follows the panel's state.
                @Override
                public void setEnabled( boolean enabled ) {
                    if( groupType == GroupType.MetadataChanged && enabled && Repository.get( DefaultConfiguration.class ).getBool( PDFCProperty.CONTINUOUS_COMPARE ) ) {
                        enabled = false;
                    }
                    super.setEnabled( enabled );
                    checkBox.setEnabled( enabled );
                }
            };
            textPanel.setBorder( BorderFactory.createEmptyBorder( 3, 3, 3, 3 ) );
            textPanel.add( checkBox, BorderLayout.CENTER );
            
            final JTextArea helpText = new JTextArea(){
                @Override
                public void paint( Graphics g ) {
                    // Draws the help text at 50% opacity when its row panel is disabled. It paints
                    // through a copy of the Graphics and disposes that copy, so the composite does
                    // not carry over into the caller's painting.
                    if( getParent().isEnabled() ) {
                        super.paint( g );
                    } else {
                        Graphics create = g.create();
                        ((Graphics2D)create).setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, .5f ) );
                        super.paint( create );
                        create.dispose();
                    }
                }
            };
            helpText.setLineWrap( true );
            helpText.setWrapStyleWord( true );
            helpText.setFont( helpText.getFont().deriveFont( 8 ) );
            // localize prefixes "Settings.", so the key read is "Settings.<type>.tooltip".
            helpText.setText( localize( groupType + ".tooltip" ) );
            helpText.setOpaque( false );
            helpText.setEditable( false );
            // Indents the help text 20 px so it sits under the checkbox label rather than under
            // the box.
            helpText.setBorder( BorderFactory.createEmptyBorder( 0, 20, 0, 0 ) );
            helpText.setDisabledTextColor( Color.GRAY );
            textPanel.add( helpText, BorderLayout.SOUTH );
    
            textPanel.setOpaque( false );
            
            groupsPanel.add( textPanel, "0," + rowCount );
            
            // Only the metadata row depends on continuous compare; it starts disabled when that
            // setting is true.
            if( groupType == GroupType.MetadataChanged ) {
                final DefaultConfiguration configuration = Repository.get( DefaultConfiguration.class );
                textPanel.setEnabled( !configuration.getBool( PDFCProperty.CONTINUOUS_COMPARE ) );
                configuration.addConfigChangeListener( new DefaultConfiguration.ConfigChangeListener(){
                    
                    public void onPropertyUpdate( String name, Object oldValue ) {
                        // not important
                    }
                    
                    public void onPropertyUpdate( PDFCProperty property, Object oldValue ) {
                        // Updates to any other property are ignored.
                        if( property == PDFCProperty.CONTINUOUS_COMPARE) {
                            boolean enabled = !Boolean.parseBoolean( String.valueOf( oldValue ));
                            textPanel.setEnabled( enabled );
                        }
                    }
                } );
            }
            
        }
        
        // At first only the list is added; the blocker is added on demand by showBlocker.
        contentPanel.add( groupsPanel );
        
        scrollPane = new JScrollPane( contentPanel );
        
        // Applies the shared settings style: transparent, no horizontal scrollbar, 10 px scroll
        // step.
        styleScrollPane( scrollPane );
        
    }
    
    /**
     * {@inheritDoc}
     */
    public JComponent getContent() {
        // The host embeds the scroll pane, not this object.
        return scrollPane;
    }
    
    /**
     * shows the blocker-panel
     */
    final void showBlocker() {
        // The bounds are set by hand because no revalidate runs before the next paint. Z-order 0
        // is painted last and is hit-tested first, which puts the blocker above the list.
        contentPanel.add( blockerPanel );
        Dimension size = contentPanel.getSize();
        blockerPanel.setBounds( 0, 0, size.width, size.height );
        contentPanel.setComponentZOrder( blockerPanel, 0 );
        contentPanel.repaint();
    }
    
    /**
     * hides the blockerpanel
     */
    final void hideBlocker() {
        // Only the blocker leaves; the list and its enabled state are untouched, and done
        // re-enables the rows separately.
        contentPanel.remove( blockerPanel );
        contentPanel.repaint();
    }

    /**
     * internal layout manager that gives all components the same bounds, so they lie on top of each other.
     */
    private static class OverlayLayout implements LayoutManager2 {
        /**
         * {@inheritDoc}
         */
        public void addLayoutComponent( String name, Component comp ) {
            // empty
        }
    
        /**
         * {@inheritDoc}
         */
        public void removeLayoutComponent( Component comp ) {
            // empty
        }
    
        /**
         * {@inheritDoc}
         */
        public Dimension preferredLayoutSize( Container parent ) {
            // Uses the largest child width and height, plus the insets. For example, children of
            // 200×40 and 0×0 in a panel with 5 px insets give 210×50. The parent must be a JPanel
            // because of the cast.
            Dimension result = new Dimension( );
            Component comps[] = parent.getComponents();
            for( Component comp : comps ) {
                Dimension s = comp.getPreferredSize();
                result.width = Math.max( result.width, s.width );
                result.height = Math.max( result.height, s.height );
            }
            Insets insets = ((JPanel)parent).getInsets();
            result.width += insets.left + insets.right;
            result.height += insets.top + insets.bottom;
            return result;
        }
    
        /**
         * {@inheritDoc}
         */
        public Dimension minimumLayoutSize( Container parent ) {
            // Same scheme as the preferred size, using the children's minimum sizes.
            Dimension result = new Dimension( );
            Component comps[] = parent.getComponents();
            for( Component comp : comps ) {
                Dimension s = comp.getMinimumSize();
                result.width = Math.max( result.width, s.width );
                result.height = Math.max( result.height, s.height );
            }
            Insets insets = ((JPanel)parent).getInsets();
            result.width += insets.left + insets.right;
            result.height += insets.top + insets.bottom;
            return result;
        }
    
        /**
         * {@inheritDoc}
         */
        public void layoutContainer( Container parent ) {
            // Every child gets the whole inner area. For example, a 300×200 panel with 5 px insets
            // places each child at (5,5) with size 290×190.
            Rectangle r = new Rectangle( parent.getSize() );
            
            Insets insets = ((JPanel)parent).getInsets();
            r.x += insets.left;
            r.y += insets.top;
            r.width -= insets.left + insets.right;
            r.height -= insets.top + insets.bottom;
            
            Component comps[] = parent.getComponents();
            for( Component comp : comps ) {
                comp.setBounds( r );
            }
        }
    
        /**
         * {@inheritDoc}
         */
        public void addLayoutComponent( Component comp, Object constraints ) {
            // empty
        }
    
        /**
         * {@inheritDoc}
         */
        @Override
        public Dimension maximumLayoutSize( Container target ) {
            // Same max-plus-insets scheme as the preferred size, using the children's maximum
            // sizes.
            Dimension result = new Dimension( );
            Component comps[] = target.getComponents();
            for( Component comp : comps ) {
                Dimension s = comp.getMaximumSize();
                result.width = Math.max( result.width, s.width );
                result.height = Math.max( result.height, s.height );
            }
            Insets insets = ((JPanel)target).getInsets();
            result.width += insets.left + insets.right;
            result.height += insets.top + insets.bottom;
            return result;
        }
    
        /**
         * {@inheritDoc}
         */
        @Override
        public float getLayoutAlignmentX( Container target ) {
            // Reports centred alignment on both axes.
            return 0.5f;
        }
    
        /**
         * {@inheritDoc}
         */
        @Override
        public float getLayoutAlignmentY( Container target ) {
            return 0.5f;
        }
    
        /**
         * {@inheritDoc}
         */
        public void invalidateLayout( Container c ) {
            // empty
        }
    }
}
