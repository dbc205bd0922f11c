/*
 * Walks a Swing component tree and turns the texts it finds into SearchEntry items, each carrying
 * actions such as a glass-pane highlight, focusing, or selecting a tab or a list or table row.
 * collectItems picks a handler by the component's type, and generic containers recurse through
 * collectChildren back into collectItems. Tabbed panes and expandable panels add their own select
 * or expand action to every entry found in their content. The exclusions set is shared state read
 * by isExcluded for every component and list element, so it must be set before collecting.
 * Components implementing Searchable get this collector so they can reuse the same traversal.
 */
package com.inet.lib.search;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.table.TableColumn;

import com.inet.lib.g.components.ExpandablePanel;

/**
 * Collects all searchable entries from a Swing component hierarchy.
 */
public class ComponentCollector {

    /**
     * Holds component names and fully qualified class names; a component matching either is
     * skipped together with its whole subtree.
     */
    private TreeSet<String> exclusions = new TreeSet<>();

    /**
     * Set the list of excluded components. Any Component with a name in this list
     * (or with a class name in this list) will not be searched.
     * @param exclusions a list of component names or {@link Class} names.
     */
    public void setExclusions( TreeSet<String> exclusions )
    {
        // Stores the caller's set itself rather than a copy, so entries the caller adds or removes
        // later take effect on the next collection.
        this.exclusions = exclusions;
    }

    /**
     * Collect all items from a component.
     * If this component is a container, collect from all children.
     * Components implementing {@link Searchable} collect their own items.
     * @param comp the source component.
     * @return the collected items.
     */
    public List<SearchEntry> collectItems( JComponent comp )
    {
        List<SearchEntry> result = new ArrayList<>();
        
        // An excluded component returns an empty list before any branch runs, so none of its
        // children are visited.
        if( isExcluded( comp ) ) {
            return result;
        }
        
        // Branch order matters because the first match wins: a label is handled here even if it
        // also implements Searchable, and a JComboBox or JTable is read through its model and
        // never descended into as a container. An entry targets the labelled component when
        // labelFor is set, so highlighting and focusing go to the field the label describes rather
        // than to the label.
        if( comp instanceof JLabel ) {
            JComponent labelFor = (JComponent)((JLabel) comp).getLabelFor();
            String text = ((JLabel) comp).getText();
            if( labelFor != null ) {
                SearchEntry item = new SearchEntry( text, labelFor );
                item.addAction( new GlassPaneHighlighter( labelFor ) );
                item.addAction( new FocusComponentAction( labelFor ) );
                result.add( item );
            } else {
                SearchEntry item = new SearchEntry( text, comp );
                item.addAction( new GlassPaneHighlighter( comp ) );
                item.addAction( new FocusComponentAction( comp ) );
                result.add( item );
            }
        } else if( comp instanceof Searchable ) {
            result.addAll( ((Searchable) comp).collect( this ) );
        } else if( comp instanceof JButton ) {
            result.addAll( collectButton( (JButton) comp ) );
        } else if( comp instanceof JToggleButton ) {
            result.addAll( collectToggleButton( (JToggleButton) comp ) );
        } else if( comp instanceof JComboBox ) {
            result.addAll( collectComboItems( (JComboBox) comp ) );
        } else if( comp instanceof JTable ) {
            result.addAll( collectTableItems( (JTable) comp ) );
        } else if( comp instanceof JList ) {
            result.addAll( collectListItems( (JList) comp ) );
        } else if( comp instanceof ExpandablePanel ) {
            result.addAll( collectTitled( (ExpandablePanel) comp ) );
        } else if( comp instanceof JTabbedPane ) {
            result.addAll( collectTabs( (JTabbedPane) comp ) );
        } else if( comp instanceof Container ) {
            result.addAll( collectChildren( comp ) );
        }
        return result;
    }

    /**
     * Helper method to collect items from all children.
     * @param container the container to collect from.
     * @return the items collected.
     */
    public List<SearchEntry> collectChildren( Container container )
    {
        List<SearchEntry> result = new ArrayList<>();
        try {
            // The child count is read once. If children are removed during the loop, getComponent
            // throws ArrayIndexOutOfBoundsException, which is caught, so the entries gathered so
            // far are still returned.
            for( int i = 0, len = container.getComponentCount(); i < len; i++ ) {
                Component child = container.getComponent( i );
                // Non-JComponent children, such as heavyweight AWT components, are skipped.
                if( child instanceof JComponent ) {
                    result.addAll( collectItems( (JComponent) child ) );
                }
            }
        } catch (ArrayIndexOutOfBoundsException ignore) {
            // the children changed while iterating; keep what was collected
        }
        return result;
    }
    
    private List<SearchEntry> collectTitled( final ExpandablePanel panel )
    {
        // Stays empty when the panel content is not a JComponent.
        List<SearchEntry> result = new ArrayList<>();
        
        if( panel.getContent() instanceof JComponent ) {
            // The list returned for the content is reused, and the header's entries are appended
            // to it. Every entry then gets an ExpandNodeAction after its own actions, so following
            // a hit also opens the panel.
            result = collectItems( (JComponent)panel.getContent() );
            result.addAll( collectItems( (JComponent)panel.getHeaderComponent() ) );

            for( SearchEntry item : result ) {
                item.addAction( new ExpandNodeAction( panel ) );
            }
        }
        
        return result;
    }
    
    private List<SearchEntry> collectTabs( final JTabbedPane tabs )
    {
        List<SearchEntry> result = new ArrayList<>();
        
        for( int i = 0; i < tabs.getTabCount(); i++ ) {
            // The tab's content is collected as if it were a normal component, so its nested
            // labels, buttons and tables become entries too.
            List<SearchEntry> tabItems = collectItems( (JComponent)tabs.getComponentAt( i ) );

            final int tab = i;
            // This anonymous component reports the tab header's rectangle as its bounds and the
            // tabbed pane as its parent. The highlighter therefore gets the tab itself rather than
            // its content. Bounds are read on each call, so they follow the layout at highlight
            // time.
            JComponent comp = new JComponent(){
                @Override
                public Rectangle getBounds()
                {
                    return tabs.getBoundsAt( tab);
                }

                @Override
                public Container getParent()
                {
                    return tabs;
                }
            };
            
            // The tab title entry targets the tab's content component, while its highlight uses
            // the header rectangle above.
            SearchEntry tabEntry = new SearchEntry( tabs.getTitleAt( i ), (JComponent)tabs.getComponentAt( i ) );
            tabEntry.addAction( new GlassPaneHighlighter( comp ) );

            tabItems.add( tabEntry );
            
            // Each entry of the tab, the title entry included, gets its own TabSelectAction for
            // index i, and that action's label is added as a keyword. With two tabs holding three
            // and one entries, for example, the result has 3+1 and 1+1 entries in tab order.
            for( SearchEntry item : tabItems ) {
                TabSelectAction action = new TabSelectAction( tabs, i );
                item.addAction( action );
                item.addKeyword( action.getLabel() );
            }
            
            result.addAll( tabItems );
        }
        
        return result;
    }

    private List<SearchEntry> collectListItems( JList list )
    {
        List<SearchEntry> result = new ArrayList<>();
        for( int i = 0; i < list.getModel().getSize(); i++ ) {
            Object elem = list.getModel().getElementAt( i );
            // List elements are checked with isExcluded too. Because they are not Components,
            // their toString value serves as the name; an element whose class name is excluded is
            // also skipped.
            if( !isExcluded( elem ) ) {
                SearchEntry item = new SearchEntry( elem.toString(), list );
    
                final int j = i;
                // The cell rectangle for index j is computed when the highlighter asks for it, not
                // at collection time.
                JComponent comp = new JComponent(){
                    @Override
                    public Rectangle getBounds()
                    {
                        return list.getCellBounds( j, j );
                    }
    
                    @Override
                    public Container getParent()
                    {
                        return list;
                    }
                };
                
                item.addAction( new GlassPaneHighlighter( comp ) );
                item.addAction( new ListSelectAction( list, i ) );
                result.add( item );
            }
        }
        return result;
    }

    private List<SearchEntry> collectTableItems( JTable table )
    {
        List<SearchEntry> result = new ArrayList<>();
        // Header entries come first, one per column in the header's column model, and they carry
        // only a highlight. Their bounds are the header rectangle of column j, with the header as
        // parent.
        for( int i = 0; i < table.getTableHeader().getColumnModel().getColumnCount(); i++ ) {
            TableColumn col = table.getTableHeader().getColumnModel().getColumn( i );
            SearchEntry item = new SearchEntry( col.getHeaderValue().toString(), table );

            final int j = i;
            JComponent comp = new JComponent(){
                @Override
                public Rectangle getBounds()
                {
                    return table.getTableHeader().getHeaderRect( j );
                }

                @Override
                public Container getParent()
                {
                    return table.getTableHeader();
                }
            };
            
            item.addAction( new GlassPaneHighlighter( comp ) );
            result.add( item );
        }
        // Model cells are visited column by column, row within column, and only String values
        // become entries, so numbers and other objects are not searchable. For a 2-column, 3-row
        // model the order is (row 0..2, col 0), then (row 0..2, col 1).
        for( int i = 0; i < table.getModel().getColumnCount(); i++ ) {
            for( int j = 0; j < table.getModel().getRowCount(); j++ ) {
                Object value = table.getModel().getValueAt( j, i );
                if( value instanceof String ) {
                    final int k = j;
                    final int l = i;
                    JComponent comp = new JComponent(){
                        @Override
                        public Rectangle getBounds()
                        {
                            return table.getCellRect( k, l, true );
                        }

                        @Override
                        public Container getParent()
                        {
                            return table;
                        }
                    };
                    
                    SearchEntry item = new SearchEntry( (String)value, table );
                    item.addAction( new GlassPaneHighlighter( comp ) );
                    // TableRowSelectAction takes the column index before the row index.
                    item.addAction( new TableRowSelectAction( table, i, j ) );
                    result.add( item );
                }
            }
        }
        return result;
    }

    /**
     * Produces exactly one entry, holding the button text, with a highlight and a focus action on
     * the button itself.
     */
    private List<SearchEntry> collectButton( JButton btn )
    {
        List<SearchEntry> result = new ArrayList<>();
        SearchEntry item = new SearchEntry( btn.getText(), btn );
        item.addAction( new GlassPaneHighlighter( btn ) );
        item.addAction( new FocusComponentAction( btn ) );
        result.add( item );
        return result;
    }

    private List<SearchEntry> collectToggleButton( JToggleButton btn )
    {
        List<SearchEntry> result = new ArrayList<>();
        SearchEntry item = new SearchEntry( btn.getText(), btn );
        item.addAction( new GlassPaneHighlighter( btn ) );
        item.addAction( new FocusComponentAction( btn ) );
        result.add( item );
        return result;
    }

    private List<SearchEntry> collectComboItems( JComboBox box )
    {
        List<SearchEntry> result = new ArrayList<>();
        // Each combo item becomes its own entry, but all of them highlight and focus the whole
        // box, because items have no bounds of their own.
        for( int i = 0; i < box.getItemCount(); i++ ) {
            Object item = box.getItemAt( i );
            SearchEntry sitem = new SearchEntry( item.toString(), box );
            sitem.addAction( new GlassPaneHighlighter( box ) );
            sitem.addAction( new FocusComponentAction( box ) );
            result.add( sitem );
        }
        return result;
    }

    /**
     * The class check uses the exact runtime class name, so subclasses of an excluded class are
     * not matched. An excluded class returns true even when the name is null. A null name with an
     * unexcluded class returns false. Otherwise the name decides: a component named "advanced"
     * with exclusions {"advanced"} is excluded. A ClassCastException is reported as not excluded.
     */
    private boolean isExcluded( Object comp ) {
        try {
            String name = comp instanceof Component ? ((Component)comp).getName() : comp.toString();
            boolean classExcluded = exclusions.contains( comp.getClass().getName() );//Check Class Name
            if( classExcluded || name == null ) {
                return classExcluded;
            }
            return exclusions.contains( name );
        } catch (ClassCastException ignore) {
            return false;
        }
    }
    
}
