package com.inet.swing.search;

import com.inet.lib.g.components.ExpandablePanel;
import com.inet.lib.search.ExpandNodeAction;
import com.inet.lib.search.FocusComponentAction;
import com.inet.lib.search.GlassPaneHighlighter;
import com.inet.lib.search.ListSelectAction;
import com.inet.lib.search.TabSelectAction;
import com.inet.lib.search.TableRowSelectAction;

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

/**
 * Utils for the global search. Components that should not be found in the {@link SearchPanel} can be added to the ignored list.
 * See {@link #setIgnoreMatchesList(TreeSet)}.
 */
public class SearchUtils {

  /**
   * Holds class names and component names, compared by exact string.
   */
  private TreeSet<String> ignoreMatches = new TreeSet<>();

  /**
   * All component which must ignored during search can added to this list. The code of the SearchUtils check the class names and
   * the component name for the given values. Values can be class names or component names.
   *
   * @param ignoreMatches ignored list which depends to current design
   */
  public void setIgnoreMatchesList( TreeSet<String> ignoreMatches ) {
    this.ignoreMatches = ignoreMatches;
  }

  /**
   * Builds a list of SearchEntries from the top element to the bottom. Selection and focus are applied on the stepList of the
   * entry. On every step there is a way to find the matching bounds. The delegater can change the parent if necessary.
   *
   * @param jComponent component for build the SearchEntries
   * @return list of SearchEntries for all components
   */
  public List<SearchEntry> getSearchEntries( JComponent jComponent ) {
    List<SearchEntry> list = new ArrayList<>();

    // A forbidden component is skipped together with all its children.
    if( isForbidden( jComponent ) ) {
      return list;
    }

    // Order matters: a JLabel that is also Searchable is treated as a label, and since every
    // JComponent is a Container, the last branch recurses into whatever is left.
    if( jComponent instanceof JLabel ) {
      JLabel label = (JLabel)jComponent;
      // The label's text is the entry name, but the setLabelFor target is highlighted and focused;
      // that target must be a JComponent.
      JComponent labelComp = (JComponent)label.getLabelFor();
      String text = label.getText();

      if( labelComp != null ) {
        SearchEntry searchEntry = new SearchEntry( text, labelComp );
        // Steps run last-added first, so focus is set before the highlight.
        searchEntry.addShowStep( new GlassPaneHighlighter( labelComp ) );
        searchEntry.addShowStep( new FocusComponentAction( labelComp ) );
        list.add( searchEntry );
      } else {
        SearchEntry searchEntry = new SearchEntry( text, label );
        searchEntry.addShowStep( new GlassPaneHighlighter( label ) );
        searchEntry.addShowStep( new FocusComponentAction( label ) );
        list.add( searchEntry );
      }
    } else if( jComponent instanceof Searchable ) {
      list.addAll( ( (Searchable)jComponent ).getSearchEntries( this ) );
    } else if( jComponent instanceof JButton ) {
      list.addAll( getSearchEntries( (JButton)jComponent ) );
    } else if( jComponent instanceof JToggleButton ) {
      list.addAll( getSearchEntries( (JToggleButton)jComponent ) );
    } else if( jComponent instanceof JComboBox ) {
      list.addAll( getSearchEntries( (JComboBox)jComponent ) );
    } else if( jComponent instanceof JTable ) {
      list.addAll( getSearchEntries( (JTable)jComponent ) );
    } else if( jComponent instanceof JList ) {
      list.addAll( getSearchEntries( (JList)jComponent ) );
    } else if( jComponent instanceof ExpandablePanel ) {
      list.addAll( getSearchEntries( (ExpandablePanel)jComponent ) );
    } else if( jComponent instanceof JTabbedPane ) {
      list.addAll( getSearchEntries( (JTabbedPane)jComponent ) );
    } else if( jComponent instanceof Container ) {
      list.addAll( getSearchEntries( (Container)jComponent ) );
    }

    return list;
  }

  /**
   * Build a list of SearchEntries for all child components.
   *
   * @param container container with childs
   * @return list of SearchEntries for all components
   */
  public List<SearchEntry> getSearchEntries( Container container ) {
    List<SearchEntry> list = new ArrayList<>();

    // if components are removed during the search, stop and return the entries built so far
    try {
      int count = container.getComponentCount();
      for( int i = 0; i < count; i++ ) {
        Component comp = container.getComponent( i );
        if( comp instanceof JComponent ) {
          list.addAll( getSearchEntries( (JComponent)comp ) );
        }
      }
    } catch( ArrayIndexOutOfBoundsException ex ) {
      // ignore
    }

    return list;
  }

  private List<SearchEntry> getSearchEntries( ExpandablePanel expandableComponent ) {
    List<SearchEntry> list = new ArrayList<>();

    // Title entries also get the expand step. Content that is not a JComponent yields no entries,
    // not even for the title.
    if( expandableComponent.getContent() instanceof JComponent ) {
      list = getSearchEntries( (JComponent)expandableComponent.getContent() );
      list.addAll( getSearchEntries( expandableComponent.getLabel() ) );

      for( SearchEntry searchEntry : list ) {
        // Added after the inner steps, so the component is expanded before they run.
        searchEntry.addShowStep( new ExpandNodeAction( expandableComponent ) );
      }
    }

    return list;
  }

  private List<SearchEntry> getSearchEntries( final JTabbedPane tabbedPane ) {
    List<SearchEntry> list = new ArrayList<>();

    for( int i = 0; i < tabbedPane.getTabCount(); i++ ) {
      // Each tab's component must be a JComponent.
      List<SearchEntry> tabList = getSearchEntries( (JComponent)tabbedPane.getComponentAt( i ) );
      final int index = i;

      // stand-in component with the bounds of the tab header
      JComponent delegater = new JComponent() {

        @Override
        public Rectangle getBounds() {
          // Looked up when the highlight runs, so the current header position is used.
          return tabbedPane.getBoundsAt( index );
        }

        @Override
        public Container getParent() {
          return tabbedPane;
        }
      };

      // add a new Entry for the tab itself
      SearchEntry titleEntry = new SearchEntry( tabbedPane.getTitleAt( i ), (JComponent)tabbedPane.getComponentAt( i ) );
      titleEntry.addShowStep( new GlassPaneHighlighter( delegater ) );
      tabList.add( titleEntry );

      // add the steps for the tab and all subcomponents
      for( SearchEntry searchEntry : tabList ) {
        // Added last, so the tab is selected before anything inside it is shown. For nested tabs
        // the outer tab's step and path name come last.
        TabSelectAction step = new TabSelectAction( tabbedPane, i );
        searchEntry.addShowStep( step );
        searchEntry.addPathName( step.getLabel() );
      }

      list.addAll( tabList );
    }

    return list;
  }

  private List<SearchEntry> getSearchEntries( final JList jList ) {
    List<SearchEntry> list = new ArrayList<>();

    for( int i = 0; i < jList.getModel().getSize(); i++ ) {

      Object obj = jList.getModel().getElementAt( i );
      // List items are matched against the ignore list by class name and toString.
      if( !isForbidden( obj ) ) {

        SearchEntry searchEntry = new SearchEntry( getItemDisplayValue( obj ), jList );

        final int index = i;

        // stand-in component with the bounds of the list cell
        JComponent delegater = new JComponent() {

          @Override
          public Rectangle getBounds() {
            return jList.getCellBounds( index, index );
          }

          @Override
          public Container getParent() {
            return jList;
          }
        };
        searchEntry.addShowStep( new GlassPaneHighlighter( delegater ) );
        searchEntry.addShowStep( new ListSelectAction( jList, i ) );

        list.add( searchEntry );
      }
    }

    return list;
  }

  private List<SearchEntry> getSearchEntries( final JTable table ) {
    List<SearchEntry> list = new ArrayList<>();

    // Header entries only highlight the header cell; they select nothing.
    for( int i = 0; i < table.getTableHeader().getColumnModel().getColumnCount(); i++ ) {

      TableColumn col = table.getTableHeader().getColumnModel().getColumn( i );
      SearchEntry searchEntry = new SearchEntry( getItemDisplayValue( col.getHeaderValue() ), table );

      final int index = i;
      JComponent delegater = new JComponent() {

        @Override
        public Rectangle getBounds() {
          return table.getTableHeader().getHeaderRect( index );
        }

        @Override
        public Container getParent() {
          return table.getTableHeader();
        }
      };
      searchEntry.addShowStep( new GlassPaneHighlighter( delegater ) );

      list.add( searchEntry );
    }

    // Only String cell values become entries; model indices are used, and TableRowSelectAction takes the
    // column before the row.
    for( int c = 0; c < table.getModel().getColumnCount(); c++ ) {
      for( int r = 0; r < table.getModel().getRowCount(); r++ ) {
        Object value = table.getModel().getValueAt( r, c );

        if( value instanceof String ) {

          final int column = c;
          final int row = r;

          JComponent delegater = new JComponent() {

            @Override
            public Rectangle getBounds() {
              return table.getCellRect( row, column, true );
            }

            @Override
            public Container getParent() {
              return table;
            }
          };

          SearchEntry searchEntry = new SearchEntry( getItemDisplayValue( value ), table );
          searchEntry.addShowStep( new GlassPaneHighlighter( delegater ) );
          searchEntry.addShowStep( new TableRowSelectAction( table, c, r ) );

          list.add( searchEntry );
        }
      }
    }

    return list;
  }

  private List<SearchEntry> getSearchEntries( JButton button ) {
    List<SearchEntry> list = new ArrayList<>();

    SearchEntry searchEntry = new SearchEntry( button.getText(), button );
    searchEntry.addShowStep( new GlassPaneHighlighter( button ) );
    searchEntry.addShowStep( new FocusComponentAction( button ) );
    list.add( searchEntry );

    return list;
  }

  private List<SearchEntry> getSearchEntries( JToggleButton button ) {
    List<SearchEntry> list = new ArrayList<>();

    SearchEntry searchEntry = new SearchEntry( button.getText(), button );
    searchEntry.addShowStep( new GlassPaneHighlighter( button ) );
    searchEntry.addShowStep( new FocusComponentAction( button ) );
    list.add( searchEntry );

    return list;
  }

  private List<SearchEntry> getSearchEntries( JComboBox comboBox ) {
    List<SearchEntry> list = new ArrayList<>();
    // Items have no bounds of their own, so every item highlights and focuses the whole combo box.
    for( int i = 0; i < comboBox.getItemCount(); i++ ) {
      Object item = comboBox.getItemAt( i );

      SearchEntry searchEntry = new SearchEntry( getItemDisplayValue( item ), comboBox );
      searchEntry.addShowStep( new GlassPaneHighlighter( comboBox ) );
      searchEntry.addShowStep( new FocusComponentAction( comboBox ) );
      list.add( searchEntry );
    }
    return list;
  }

  /**
   * Returns the display text of the item, or an empty string for null.
   *
   * @param item the item
   * @return the display text.
   */
  protected String getItemDisplayValue( Object item ) {
    return item == null ? "" : item.toString();
  }

  /**
   * Components match by class name or getName(), other objects by class name or toString(). A null
   * name leaves only the class check.
   */
  private boolean isForbidden( Object obj ) {
    try {
      String name = null;
      if( obj instanceof Component ) {
        name = ( (Component)obj ).getName();
      } else {
        name = obj.toString();
      }

      boolean forbidden = ignoreMatches.contains( obj.getClass().getName() );
      if( forbidden || name == null ) {
        return forbidden;
      }
      return ignoreMatches.contains( name );
    } catch( ClassCastException cce ) {
      // not comparable with the entries of the ignored list
    }

    return false;
  }

}
