/*
 * Builds and runs the text search side panel: a search field with previous, next and side buttons
 * above a list of matches grouped under page markers. Button presses and the field's search action
 * call SearchController.search with the current vertical view position in unscaled units. The
 * controller reports back through showResults, showResultAt, showNoResults and showProgress. Those
 * callbacks set the status text, build highlightArea for painting elsewhere and rebuild the list
 * through refreshResults, whose page-marker layout the PageSelectionModel maps between result
 * indexes and rows. The updatingSelection flag keeps selections made by these callbacks from being
 * sent back to the controller.
 */
package com.inet.pdfc.gui.textselection.search;

import com.inet.pdfc.gui.ComparePanel;
import com.inet.pdfc.gui.GUIUtils;
import com.inet.pdfc.gui.annotation.PageNumberRenderer;
import com.inet.pdfc.gui.diffgroupdetail.HighlightUtils;
import com.inet.pdfc.gui.diffgroupdetail.ListModelAdapter;
import com.inet.pdfc.gui.settings.AbstractSettingsPanel;
import com.inet.pdfc.gui.settings.ProfileSettingsGrid;
import com.inet.pdfc.gui.settings.SettingsHost;
import com.inet.pdfc.gui.TooltipPopup;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.results.painter.IViewInfoProvider;
import com.inet.pdfc.textselection.TextInfo;
import com.inet.pdfc.ui.PDFCButtonUI;
import com.inet.pdfc.ui.PDFCTiledBorder;
import com.inet.pdfc.util.BitmapArea;
import com.inet.pdfc.util.LocationUtils;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JViewport;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * Panel that presents search controls.
 * 
 */
public class TextSearchPanel extends AbstractSettingsPanel implements SearchProgressListener {

    /**
     * Status background shown by showNoResults; every other status path resets it to normalColor.
     */
    private static final Color errorColor = new Color( 0xFFAAAA );

    private static final Color normalColor = Color.white;

    /**
     * Fill colour of the triangles drawn by the previous and next button icons.
     */
    private static final Color arrowColor = new Color( 0x505050 );

    /**
     * Find next match.
     */
    private JButton nextButton;

    /**
     * Find previous match.
     */
    private JButton previousButton;

    /**
     * Button to switch the side that is searched.
     */
    private JButton sideButton;

    /**
     * Displays the search word.
     */
    private SearchPanel searchField;

    /**
     * Panel contains all controls.
     */
    private JComponent rootPanel;

    /**
     * List of page numbers and results.
     */
    private JList<Object> resultList;

    /**
     * Rebuilt by every refreshResults call to match the new list model; showResults with newSearch
     * false and the list selection listener rely on it already existing.
     */
    private PageNumberRenderer.PageSelectionModel selectionModel;

    /**
     * Controller that drives the search.
     */
    private SearchController searchController;

    /**
     * Highlight area, is set only if search results are available (even searching
     * is running currently).
     */
    private BitmapArea highlightArea;

    /**
     * True if highlight is on left side.
     */
    private boolean firstResultLeft;

    /**
     * Creates a new instance.
     * 
     * @param searchController thats drives the search process.
     * @param settingsHost host of all setting panels.
     * @param cpanel used to display this panel.
     */
    public TextSearchPanel( SearchController searchController, SettingsHost settingsHost, ComparePanel cpanel ) {
        // The fields must be created by buildLayout before setEnabled runs, since setEnabled
        // touches the search field and all three buttons.
        super( settingsHost, cpanel );
        this.searchController = searchController;
        buildLayout();
        addListeners();
        setEnabled( false );
    }

    private void buildLayout() {
        // TableLayout sizes use -1 for fill and -2 for preferred: the outer grid has a 25 pixel
        // title row, a preferred-height search row and a list row that takes the remaining height.
        JPanel panel = new ProfileSettingsGrid();
        TableLayout layout = new TableLayout( new double[]{ -1 }, new double[]{ 25, -2, -1 } );
        layout.setHGap( 5 );
        layout.setVGap( 5 );
        panel.setLayout( layout );
        panel.setOpaque( false );
        panel.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 0 ) );
        rootPanel = panel;
        panel.add( createLabel( "search.title" ), "0,0" );

        // Columns are a zero-width spacer, the search field filling the free width, then the
        // previous, next and side buttons at preferred width.
        TableLayout layout2 = new TableLayout( new double[]{ 0, -1, -2, -2, -2 }, new double[]{ -2 } );
        layout2.setHGap( 5 );
        layout2.setVGap( 5 );
        JPanel subPanel = new JPanel( layout2 );
        panel.add( subPanel, "0,1" );
        subPanel.setOpaque( false );
        subPanel.setBorder( new EmptyBorder( 0, 2, 0, 0 ) );

        searchField = new SearchPanel();
        searchField.setFont( searchField.getFont().deriveFont( 11.0F ) );
        searchField.setOpaque( false );
        subPanel.add( PDFCTiledBorder.wrap( searchField ), "1,0" );

        previousButton = new JButton();
        subPanel.add( previousButton, "2,0" );
        previousButton.setUI( new PDFCButtonUI() );
        previousButton.setPreferredSize( new Dimension( 20, 20 ) );
        // Draws a 20x20 icon with a filled triangle pointing left, from the right edge at x 14 to
        // the tip at x 4.
        previousButton.setIcon( new Icon() {
            @Override
            public void paintIcon( Component c, Graphics g, int x, int y ) {
                Graphics2D g2 = (Graphics2D)g;
                g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
                g.setColor( arrowColor );
                GeneralPath path = new GeneralPath();
                path.moveTo( 14, 4 );
                path.lineTo( 14, 16 );
                path.lineTo( 4, 10 );
                path.lineTo( 14, 4 );
                g2.fill( path );
            }

            @Override
            public int getIconWidth() {
                return 20;
            }

            @Override
            public int getIconHeight() {
                return 20;
            }

        } );
        previousButton.setToolTipText( Msg.getMsg( "Search.previous" ) );

        nextButton = new JButton();
        subPanel.add( nextButton, "3,0" );
        nextButton.setUI( new PDFCButtonUI() );
        nextButton.setPreferredSize( new Dimension( 20, 20 ) );
        // Mirror of the previous icon: the triangle's base is at x 6 and its tip at x 16, so it
        // points right.
        nextButton.setIcon( new Icon() {
            @Override
            public void paintIcon( Component c, Graphics g, int x, int y ) {
                Graphics2D g2 = (Graphics2D)g;
                g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
                g.setColor( arrowColor );
                GeneralPath path = new GeneralPath();
                path.moveTo( 6, 4 );
                path.lineTo( 6, 16 );
                path.lineTo( 16, 10 );
                path.lineTo( 6, 4 );
                g2.fill( path );
            }

            @Override
            public int getIconWidth() {
                return 20;
            }

            @Override
            public int getIconHeight() {
                return 20;
            }

        } );
        nextButton.setToolTipText( Msg.getMsg( "Search.next" ) );

        // Paints its icon from the controller's current side value on every repaint, so the button
        // changes as soon as the value changes: 1 shows the left image, 3 the both-sides image and
        // any other value the right image.
        sideButton = new JButton() {

            @Override
            protected void paintComponent( Graphics g ) {
                super.paintComponent( g );
                Graphics2D g2 = (Graphics2D)g;
                Rectangle bounds = new Rectangle( getSize() );
                g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
                ImageIcon icon;
                switch( searchController.getSpaceTolerance() ) {
                    case 1:
                        icon = GUIUtils.getImageIcon( "search_left.png" );
                        break;
                    case 3:
                        icon = GUIUtils.getImageIcon( "search_both.png" );
                        break;
                    default:
                        icon = GUIUtils.getImageIcon( "search_right.png" );
                        break;
                }
                // Centres the icon; for a 30 pixel wide button and a 16 pixel icon the x offset is
                // (30 - 16) / 2 = 7.
                icon.paintIcon( this, g, (bounds.width - icon.getIconWidth()) / 2, (bounds.height - icon.getIconHeight()) / 2 );
            }
        };
        subPanel.add( sideButton, "4,0" );
        sideButton.setUI( new PDFCButtonUI() );
        sideButton.setPreferredSize( new Dimension( 30, 20 ) );

        resultList = new JList<Object>() {
            // cells always take the width of the viewport
            @Override
            public boolean getScrollableTracksViewportWidth() {
                return true;
            }
        };
        // items is a field initialised before the constructor body runs, so it already exists here
        // although it is declared further down.
        resultList.setModel( new ListModelAdapter<Object>( items ) );
        resultList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        resultList.setCellRenderer( new ResultRenderer() );
        // Result cells wrap their text to the list width, so their heights change when the list is
        // resized. The fixed cell height is set to 10 and then back to -1 because setting an
        // unchanged value fires no property change; the two steps make the list UI drop its cached
        // cell sizes and measure every cell again.
        ComponentAdapter componentListener = new ComponentAdapter() {
            @Override
            public void componentResized( ComponentEvent e ) {
                resultList.setFixedCellHeight( 10 );
                resultList.setFixedCellHeight( -1 );
            }

        };
        resultList.addComponentListener( componentListener );
        // No horizontal scroll bar, because the list always takes the viewport width and long
        // result text wraps instead.
        JScrollPane scrollPane = new JScrollPane( resultList, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
        scrollPane.getViewport().setScrollMode( JViewport.SIMPLE_SCROLL_MODE );
        scrollPane.setBackground( new Color( 0xEEEEEE ) );

        JPanel resultPanel = new JPanel( new BorderLayout() );
        resultPanel.add( PDFCTiledBorder.wrap( scrollPane ) );
        resultPanel.setOpaque( false );
        resultPanel.setBorder( BorderFactory.createEmptyBorder( 0, 7, 5, 0 ) );
        panel.add( resultPanel, "0,2" );

    }

    /**
     * Merge pages results of new search results.
     */
    public void refreshResults() {
        // Starts from the controller's flat result list and inserts an Integer page marker in
        // front of each run of results that share a page and side.
        items.clear();
        items.addAll( searchController.getResults() );

        Integer pageIndex = null;
        for( int i = 0; i < items.size(); i++ ) {
            SearchResultList result = (SearchResultList)items.get( i );
            // The marker is the one-based page number, positive for the left document and negative
            // for the right one, so left page 0 and right page 0 become 1 and -1 and never
            // collide. For example results on left page 0, left page 0 and right page 2 give the
            // items 1, r, r, -3, r.
            int currentIndex = (result.getPageIndex() + 1) * (result.isLeft() ? 1 : -1);
            if( pageIndex == null || pageIndex.intValue() != currentIndex ) {
                pageIndex = Integer.valueOf( currentIndex );
                items.add( i, pageIndex );
                // After the insert the current result has moved to i + 1; this extra step plus the
                // loop's own increment moves past it to the next result.
                i++;
            }
        }
        // A new model and selection model are installed on each call instead of firing change
        // events, so the selection model's row mapping always matches the current items.
        final ListModelAdapter<Object> listModel = new ListModelAdapter<Object>( items );
        resultList.setModel( listModel );
        selectionModel = new PageNumberRenderer.PageSelectionModel( listModel );
        resultList.setSelectionModel( selectionModel );
        resultList.repaint();
    }

    /**
     * List of page indexes and results as addressed by the list.
     */
    private ArrayList<Object> items = new ArrayList<Object>();

    /**
     * True while the selection of {@link #resultList} is set by this panel, suppresses the selection handling.
     */
    private boolean updatingSelection = false;

    /**
     * Attach to listeners to some components.
     */
    private void addListeners() {
        // Shared by the next button and the search field's own search action; the last two
        // arguments are true for a forward search and false.
        final ActionListener searchNextAcitionListener = new ActionListener() {
            @Override
            public void actionPerformed( ActionEvent event ) {
                ComparePanel cpanel = getController();
                IViewInfoProvider.ViewInfo viewInfo = cpanel.computeCurrentViewPosition( true );
                // The view's y position is divided by the view scale to get an unscaled position
                // from which the search starts; at scale 2 a view y of 800 starts the search at
                // 400.
                searchController.search( searchField.getText(), (int)(viewInfo.y / cpanel.getViewScale()), true, false );
            }

        };
        nextButton.addActionListener( searchNextAcitionListener );
        previousButton.addActionListener( new ActionListener() {
            @Override
            public void actionPerformed( ActionEvent event ) {
                ComparePanel cpanel = getController();
                IViewInfoProvider.ViewInfo viewInfo = cpanel.computeCurrentViewPosition( true );
                // Same as the next action but with false as the direction argument, so the search
                // runs backwards from the current view position.
                searchController.search( searchField.getText(), (int)(viewInfo.y / cpanel.getViewScale()), false, false );
            }

        } );
        sideButton.addActionListener( new ActionListener() {
            @Override
            public void actionPerformed( ActionEvent event ) {
                // Cycles the searched side 1, 2, 3 and back to 1; showSideTooltip names these
                // values left, right and both. A value outside that range is left as it is.
                switch( searchController.getSpaceTolerance() ) {
                    case 1:
                        searchController.setSpaceTolerance( (short)2 );
                        break;
                    case 2:
                        searchController.setSpaceTolerance( (short)3 );
                        break;
                    case 3:
                        searchController.setSpaceTolerance( (short)1 );
                        break;
                }
                showSideTooltip();
                ComparePanel cpanel = getController();
                IViewInfoProvider.ViewInfo viewInfo = cpanel.computeCurrentViewPosition( true );
                // Repeats the search forward from the current view position so the results match
                // the newly chosen side.
                searchController.search( searchField.getText(), (int)(viewInfo.y / cpanel.getViewScale()), true, false );
            }

        } );
        sideButton.addMouseMotionListener( new MouseAdapter() {

            @Override
            public void mouseMoved( MouseEvent evt ) {
                showSideTooltip();
            }
        } );

        searchField.addSearchListener( searchNextAcitionListener );

        resultList.addListSelectionListener( new ListSelectionListener() {

            @Override
            public void valueChanged( ListSelectionEvent e ) {
                // Skips intermediate selection events and selections made by showResults or
                // showResultAt, which would otherwise be reported back to the controller as a user
                // choice.
                if( e.getValueIsAdjusting() || updatingSelection ) {
                    return;
                }
                // A value of -1 means the selection model found no result to navigate to, so the
                // controller is left unchanged.
                int pageIndex = selectionModel.getMaxPageIndex();
                if( pageIndex == -1 ) {
                    return;
                }
                searchController.setCurrentIndex( pageIndex );
            }
        } );

        rootPanel.addPropertyChangeListener( "settingsPanelShown", new PropertyChangeListener() {
            @Override
            public void propertyChange( PropertyChangeEvent evt ) {
                // A new value of 1 means the panel was shown: the old search text is selected so
                // typing replaces it. Any other value cancels a running search.
                if( ((Number)evt.getNewValue()).intValue() == 1 ) {
                    searchField.selectAll();
                    searchField.requestFocus();
                } else {
                    searchController.cancelSearch();
                }
                // Repainted in both cases so the highlights painted from this panel's state appear
                // or disappear with it.
                getController().repaint();
            }

        } );
    }

    /**
     * Drops highlightArea so getHighlightArea returns null and no match is painted, and clears the
     * status text.
     */
    public void clearHighlights() {
        searchField.setStatus( "" );
        searchField.setStatusBackground( normalColor );
        highlightArea = null;
    }

    /**
     * Show the current result, repaint, scroll to and highlight result.
     * 
     * @param results the results at current position.
     * @param index index of current result in all search results.
     * @param count amount of all search results.
     * @param newSearch true then update the list of search results.
     */
    public void showResults( SearchResultList results, int index, int count, boolean newSearch ) {
        // Precondition: results is not empty, since its first entry decides the side and the
        // scroll target.
        highlightArea = new BitmapArea();
        List<JComponent> highlights = new ArrayList<JComponent>();
        ComparePanel cpanel = getController();
        for( TextInfo textInfo : results ) {
            // Bounds are read at scale 1 and shifted by the page's x offset divided by the view
            // scale, so highlightArea holds unscaled coordinates. With an offset of 200 at scale 2
            // the shift is 100.
            textInfo.setScale( 1 );
            Rectangle2D bounds = textInfo.getBounds();
            int pageOffset = cpanel.getPageXOffset( textInfo.getPageIndex(), textInfo.isLeft() );

            AffineTransform transfrom = new AffineTransform();
            transfrom.setToTranslation( pageOffset / cpanel.getViewScale(), 0 );
            highlightArea.add( transfrom.createTransformedShape( bounds ) );

            // The scale is then set to the view scale so the highlight components are created in
            // screen coordinates.
            textInfo.setScale( cpanel.getViewScale() );
            highlights.add( HighlightUtils.createHighlight( LocationUtils.getBounds( textInfo.getBounds() ), textInfo.getPageIndex(), cpanel, textInfo.isLeft() ) );
        }
        firstResultLeft = results.get( 0 ).isLeft();
        cpanel.repaint();
        cpanel.scrollToRect( results.get( 0 ).getBounds().getBounds(), firstResultLeft );
        searchField.setStatusBackground( normalColor );
        searchField.setStatus( Msg.getMsg( "Search.resultCount", index + 1, count ) );
        HighlightUtils.highlightComponents( cpanel, highlights );
        // When newSearch is false the list keeps its rows, and the selection model from an earlier
        // refreshResults call is reused.
        if( newSearch ) {
            refreshResults();
        }
        // The selection change is made with the flag set so the listener does not call
        // setCurrentIndex back on the controller.
        updatingSelection = true;
        resultList.setSelectedIndex( selectionModel.pageToRowIndex( index ) );
        // The selected row is scrolled into view only when the list can report its bounds.
        Rectangle selectionBounds = resultList.getCellBounds( resultList.getMinSelectionIndex(), resultList.getMaxSelectionIndex() );
        if( selectionBounds != null ) {
            resultList.scrollRectToVisible( selectionBounds );
        }
        updatingSelection = false;
    }

    /**
     * Set the position in the list and adjust the status text.
     * 
     * @param index index of current result in all search results.
     * @param count amount of all search results.
     */
    public void showResultAt( int index, int count ) {
        // Only moves the status text and the list selection; highlightArea is not rebuilt here.
        getController().repaint();
        searchField.setStatusBackground( normalColor );
        searchField.setStatus( Msg.getMsg( "Search.resultCount", index + 1, count ) );
        // Rebuilt before selecting so that selectionModel exists and matches the current results.
        refreshResults();
        updatingSelection = true;
        resultList.setSelectedIndex( selectionModel.pageToRowIndex( index ) );
        updatingSelection = false;
    }

    @Override
    public void showNoResults() {
        getController().repaint();
        searchField.setStatusBackground( errorColor );
        searchField.setStatus( Msg.getMsg( "Search.noResults" ) );
        // Clearing the area stops painting of an earlier search's matches, and refreshResults
        // empties or refreshes the list to match the controller.
        highlightArea = null;
        refreshResults();
    }

    /**
     * Returns the area for highlight all search results.
     * 
     * @return highlight area or null.
     */
    public BitmapArea getHighlightArea() {
        return highlightArea;
    }

    /**
     * 
     * @return true then highlight is on left side (only valid if {@link #getHighlightArea()} return not null).
     */
    public boolean isFirstResultLeft() {
        return firstResultLeft;
    }

    /**
     * Displays the search progress to the user, shows a percent value or if indexing the amount of pages processed.
     * 
     * @param indexing true indexing, false normal search.
     * @param step the current step.
     * @param maxSteps amount of steps.
     */
    @Override
    public void showProgress( boolean indexing, int step, int maxSteps ) {
        // Indexing shows the step count as "step/maxSteps", while searching shows a whole
        // percentage; step 3 of 8 gives 3 * 100 / 8 = 37 because of integer division.
        searchField.setStatusBackground( normalColor );
        if( indexing ) {
            searchField.setStatus( Msg.getMsg( "Search.progress.indexing", step + "/" + maxSteps ) );
        } else {
            searchField.setStatus( Msg.getMsg( "Search.progress.searching", step * 100 / maxSteps ) );
        }
    }

    /**
     * Shows a tooltip at the side button that names the currently searched side.
     */
    private void showSideTooltip() {
        // The text named here follows the same 1, 2, 3 mapping as the side button's action.
        TooltipPopup.TableBuilder builder = null;
        switch( searchController.getSpaceTolerance() ) {
            case 1:
                builder = new TooltipPopup.TableBuilder().add( Msg.getMsg( "Search.side.left" ), "" );
                break;
            case 2:
                builder = new TooltipPopup.TableBuilder().add( Msg.getMsg( "Search.side.right" ), "" );
                break;
            case 3:
                builder = new TooltipPopup.TableBuilder().add( Msg.getMsg( "Search.side.both" ), "" );
                break;
        }
        String html = TooltipPopup.buildHtml( builder );
        // The tooltip is anchored at the horizontal centre of the button, 5 pixels below its top,
        // converted to screen coordinates.
        Point location = new Point( sideButton.getWidth() / 2, 5 );
        SwingUtilities.convertPointToScreen( location, sideButton );
        TooltipPopup.getInstance().show( location.x, location.y, sideButton, html );
    }

    /**
     * Returns true if this tab is opened.
     * 
     * @return true if this tab is opened.
     */
    public boolean isActiveTab() {
        // The tab counts as open when the settings manager's current panel class is exactly this
        // class.
        return getSettingsManager().getPanelClass() == TextSearchPanel.class;
    }

    @Override
    public JComponent createComponent() {
        return rootPanel;
    }

    @Override
    protected void setEnabled( boolean enabled ) {
        super.setEnabled( enabled );
        // Disabling puts a placeholder text in the field. Enabling clears it only when the field
        // was disabled before, so a search text typed while enabled is kept.
        if( !enabled ) {
            searchField.setText( Msg.getMsg( "Label.noStartedYet" ) );
        } else if( !searchField.isEnabled() ) {
            // just got a change from disabled to enabled reset the text from "no started yet"
            searchField.setText( "" );
        }
        searchField.setEnabled( enabled );
        nextButton.setEnabled( enabled );
        previousButton.setEnabled( enabled );
        sideButton.setEnabled( enabled );
    }

    /**
     * This renderer shows the real result text and the page index as the super class.
     */
    private final class ResultRenderer extends PageNumberRenderer {

        /**
         * One text pane is shared by every text cell; it is reconfigured on each call.
         */
        private ResultTextPane textRenderer;

        public ResultRenderer() {
            textRenderer = new ResultTextPane();
            setDefaultRenderer( textRenderer );
        }

        @Override
        public Component getListCellRendererComponent( JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus ) {
            Component c = super.getListCellRendererComponent( list, value, index, isSelected, cellHasFocus );
            // When the base renderer returns its own panel, the value was drawn as a page marker,
            // so that panel is used as is. Any other value is a search result and is drawn by the
            // text pane.
            if( c == getPanel() ) {
                return c;
            }

            return (JComponent)textRenderer.getListCellRendererComponent( list, value, index, isSelected, cellHasFocus );
        }
    }

    /**
     * TextRenderer that supports coloring and resizing.
     */
    private class ResultTextPane extends JTextPane implements ListCellRenderer<Object> {

        @Override
        public Component getListCellRendererComponent( JList<? extends Object> list, Object value, int index, boolean isSelected, boolean cellHasFocus ) {
            // The value is cast without a check, so the base renderer must already have handled
            // every page marker.
            SearchResultList searchResult = (SearchResultList)value;
            StringBuilder sb = new StringBuilder();
            // Joins the text of every match in the result with single spaces.
            for( TextInfo textInfo : searchResult ) {
                if( sb.length() != 0 ) {
                    sb.append( " " );
                }
                sb.append( textInfo.getText() );
            }
            setText( sb.toString() );

            // Applies the pane's font size and family to the whole document so the result text is
            // drawn in the component's font; false merges these attributes into the existing ones
            // instead of replacing them.
            MutableAttributeSet attr = getInputAttributes();
            StyleConstants.setFontSize( attr, getFont().getSize() );
            StyleConstants.setFontFamily( attr, getFont().getFamily() );
            StyledDocument doc = getStyledDocument();
            doc.setCharacterAttributes( 0, doc.getLength(), attr, false );

            // Sizing the pane to the list width with a very large height lets its preferred height
            // reflect the text wrapped at that width. Before the list is laid out its width is 0
            // and the size is left alone.
            int width = list.getWidth();
            if( width > 0 ) {
                setSize( width, Short.MAX_VALUE );
            }
            return this;
        }

    }
}
