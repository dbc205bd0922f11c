/*
 * Builds the search sidebar: a title, a search field with previous, next and side buttons, and a
 * list of matches grouped under page headers. Button and Enter actions pass the field text and the
 * top of the visible page area to TextSearchController.search. Controller callbacks return through
 * showMatch, updateCounter, reportNoMatch, reportProgress and cancel, which update the status
 * text, the list and the highlight. The highlight shape and its side are kept here for the
 * controller to paint. updatingSelection stops list selections made by the code from being sent
 * back to the controller as user choices.
 */
package com.inet.pdfc.gui.textselection.search;

import com.inet.pdfc.config.Repository;
import com.inet.pdfc.gui.ComparisonView;
import com.inet.pdfc.gui.ComponentPopup;
import com.inet.pdfc.gui.GuiUtils;
import com.inet.pdfc.gui.annotation.AnnotationListCellRenderer;
import com.inet.pdfc.gui.diffgroupdetail.DiffListModel;
import com.inet.pdfc.gui.diffgroupdetail.GroupHighlighter;
import com.inet.pdfc.gui.settings.CompareModePanel;
import com.inet.pdfc.gui.settings.HostedSettingsPanel;
import com.inet.pdfc.gui.settings.SettingsHost;
import com.inet.pdfc.i18n.Messages;
import com.inet.pdfc.results.painter.ViewLayout;
import com.inet.pdfc.textselection.PdfTextSelection;
import com.inet.pdfc.ui.PDFCButtonUI;
import com.inet.pdfc.ui.PDFCTiledBorder;
import com.inet.pdfc.util.RectangleUtils;
import com.inet.pdfc.util.ShapeBatch;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;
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
 * Panel displaying the results of a text search.
 */
public class TextSearchPanel extends HostedSettingsPanel implements ProgressListener {

    /**
     * Status background shown when a search found nothing; other states use normalColor.
     */
    private static final Color noResultsColor = new Color( 0xFFAAAA );

    private static final Color normalColor = Color.white;

    private static final Color iconColor = new Color( 0x505050 );

    private JButton nextButton;

    private JButton previousButton;

    private JButton sideButton;

    private SearchBar searchField;

    private JComponent rootPanel;

    /** The list itself. */
    private JList<Object> resultList;

    /** The selection model for the result list. */
    private AnnotationListCellRenderer.AnnotationSelectionModel selectionModel;

    /**
     * Owns the results and the side; the list is rebuilt from controller.getResults().
     */
    private TextSearchController controller;

    /** Shape of the currently selected match to highlight. */
    private ShapeBatch highlight;

    /**
     * Side of the current match; read together with highlight by the controller when painting.
     */
    private boolean leftSide;

    /**
     * List data: MatchList entries mixed with Integer page headers built by refreshList.
     */
    private ArrayList<Object> items = new ArrayList<Object>();

    /**
     * True while the code itself changes the list selection, so the selection listener ignores
     * that change.
     */
    private boolean updatingSelection = false;

    /**
     * @param controller
     *            the controller of the search
     * @param host
     *            the host of this panel
     * @param view
     *            the comparison view
     */
    public TextSearchPanel( TextSearchController controller, SettingsHost host, ComparisonView view ) {
        // buildUi must run before bind, which attaches listeners to the components it creates; the
        // panel starts disabled until a searcher arrives.
        super( host, view );
        this.controller = controller;
        buildUi();

        bind();
        setEnabled( false );
    }

    private void buildUi() {
        final JPanel root = new CompareModePanel();
        // One column filling the width; rows are a 25-pixel title, the preferred height of the
        // button row (-2), and the rest for the list (-1).
        root.setLayout( new TableLayout( new double[]{ -1.0 }, new double[]{ 25, -2, -1 } ) );
        root.setOpaque( false );
        root.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 0 ) );
        this.rootPanel = root;
        root.add( createLabel( "search.title" ), "0,0" );

        JPanel buttonPanel = new JPanel( null );
        root.add( buttonPanel, "0,1" );
        buttonPanel.setOpaque( false );
        buttonPanel.setLayout( new FlowLayout( FlowLayout.LEFT, 5, 3 ) );
        buttonPanel.setBorder( new EmptyBorder( -2, 2, 3, 0 ) );

        searchField = new SearchBar();
        searchField.setBorder( new PDFCTiledBorder() );
        searchField.setFont( searchField.getFont().deriveFont( 11.0f ) );
        buttonPanel.add( searchField );

        previousButton = new JButton();
        buttonPanel.add( previousButton );
        previousButton.setUI( new PDFCButtonUI() );
        previousButton.setPreferredSize( new Dimension( 20, 20 ) );
        // Left-pointing triangle within the 20x20 icon area.
        previousButton.setIcon( new Icon() {

            @Override
            public void paintIcon( Component c, Graphics g2, int x, int y ) {
                Graphics2D g = (Graphics2D)g2;
                g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
                g2.setColor( iconColor );
                GeneralPath path = new GeneralPath();
                path.moveTo( 14, 4 );
                path.lineTo( 14, 16 );
                path.lineTo( 4, 10 );
                path.lineTo( 14, 4 );
                g.fill( path );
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
        previousButton.setToolTipText( Messages.getMsg( "Search.previous" ) );

        nextButton = new JButton();
        buttonPanel.add( nextButton );
        nextButton.setUI( new PDFCButtonUI() );
        nextButton.setPreferredSize( new Dimension( 20, 20 ) );
        // Right-pointing triangle, the mirror image of the previous icon.
        nextButton.setIcon( new Icon() {

            @Override
            public void paintIcon( Component c, Graphics g2, int x, int y ) {
                Graphics2D g = (Graphics2D)g2;
                g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
                g2.setColor( iconColor );
                GeneralPath path = new GeneralPath();
                path.moveTo( 6, 4 );
                path.lineTo( 6, 16 );
                path.lineTo( 16, 10 );
                path.lineTo( 6, 4 );
                g.fill( path );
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
        nextButton.setToolTipText( Messages.getMsg( "Search.next" ) );

        // Paints an image for the current side over the normal button look.
        sideButton = new JButton() {

            @Override
            protected void paintComponent( Graphics g ) {
                super.paintComponent( g );
                Graphics2D g2 = (Graphics2D)g;
                Rectangle r = new Rectangle( getSize() );
                g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
                ImageIcon icon = null;
                // 1 = left side, 2 = right side, 3 = both sides
                switch( controller.getSide() ) {
                case 1:
                    icon = GuiUtils.getImageIcon( "search_left.png" );
                    break;
                case 3:
                    icon = GuiUtils.getImageIcon( "search_both.png" );
                    break;
                // Covers side 2 and any other value.
                default:
                    icon = GuiUtils.getImageIcon( "search_right.png" );
                }
                // Centers the image: an image 16 pixels wide in the 30-pixel button starts at x =
                // 7.
                icon.paintIcon( this, g, (r.width - icon.getIconWidth()) / 2, (r.height - icon.getIconHeight()) / 2 );
            }
        };
        buttonPanel.add( sideButton );
        sideButton.setUI( new PDFCButtonUI() );
        sideButton.setPreferredSize( new Dimension( 30, 20 ) );

        // Tracking the viewport width makes cells wrap to the list width; horizontal scrolling is
        // turned off.
        resultList = new JList<Object>() {

            @Override
            public boolean getScrollableTracksViewportWidth() {
                return true;
            }
        };

        resultList.setModel( new DiffListModel<Object>( items ) );
        resultList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        resultList.setCellRenderer( new ResultRenderer() );
        resultList.addComponentListener( new ComponentAdapter() {

            @Override
            public void componentResized( ComponentEvent e ) {
                // set a fixed height first so that the cell heights get recalculated
                resultList.setFixedCellHeight( 10 );
                resultList.setFixedCellHeight( -1 );
            }
        } );

        JScrollPane scrollPane = new JScrollPane( resultList, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
        scrollPane.getViewport().setScrollMode( JViewport.SIMPLE_SCROLL_MODE );
        scrollPane.setBorder( new PDFCTiledBorder() );
        scrollPane.setBackground( new Color( 0xEEEEEE ) );

        JPanel scrollPanePanel = new JPanel( new BorderLayout() );
        scrollPanePanel.add( scrollPane );
        scrollPanePanel.setOpaque( false );
        scrollPanePanel.setBorder( BorderFactory.createEmptyBorder( 5, 7, 5, 0 ) );

        root.add( scrollPanePanel, "0,2" );

    }

    /**
     * Rebuilds items from the controller's results and inserts an Integer header before each run
     * of matches from the same page and side.
     */
    public void refreshList() {
        items.clear();
        items.addAll( controller.getResults() );
        Integer last = null;
        for( int i = 0; i < items.size(); i++ ) {
            MatchList current = (MatchList)items.get( i );
            // The key is page index plus one, positive for the left side and negative for the
            // right, so page 0 still gets a nonzero key; left 0, left 0, right 0 gives [1, m, m,
            // -1, m].
            int idx = (current.getPageIndex() + 1) * (current.isLeft() ? 1 : -1);
            if( last == null || last.intValue() != idx ) {
                // Only consecutive runs share a header; if a page comes back later, it gets
                // another header.
                items.add( i, last = Integer.valueOf( idx ) );
                // Skips past the inserted header so i points at the current match again.
                i++;
            }
        }
        DiffListModel<Object> listModel = new DiffListModel<Object>( items );
        resultList.setModel( listModel );
        // The selection model is recreated for each new list model; showMatch and updateCounter
        // use it to turn a result index into a list row.
        selectionModel = new AnnotationListCellRenderer.AnnotationSelectionModel( listModel );
        resultList.setSelectionModel( selectionModel );
        resultList.repaint();
    }

    private void bind() {
        // The start index is the top of the visible page bounds without zoom: y 600 at zoom 1.5
        // gives 400; Enter in the search field uses the same action.
        ActionListener nextAction = new ActionListener() {

            @Override
            public void actionPerformed( ActionEvent e ) {
                ComparisonView view = Repository.get( ComparisonView.class );
                ViewLayout.OffsetRectangle bounds = view.getPageBounds( true );
                controller.search( searchField.getText(), (int)(bounds.y / view.getZoom()), true, false );
            }
        };

        nextButton.addActionListener( nextAction );

        previousButton.addActionListener( new ActionListener() {

            @Override
            public void actionPerformed( ActionEvent e ) {
                ComparisonView view = Repository.get( ComparisonView.class );
                ViewLayout.OffsetRectangle bounds = view.getPageBounds( true );
                controller.search( searchField.getText(), (int)(bounds.y / view.getZoom()), false, false );
            }
        } );

        // Cycles the side 1, 2, 3, 1 and searches again; because the side changed, the controller
        // starts a new search.
        sideButton.addActionListener( new ActionListener() {

            @Override
            public void actionPerformed( ActionEvent e ) {
                switch( controller.getSide() ) {
                case 1:
                    controller.setSide( (short)2 );
                    break;
                case 2:
                    controller.setSide( (short)3 );
                    break;
                case 3:
                    controller.setSide( (short)1 );
                    break;
                }
                showSideTooltip();
                ComparisonView view = Repository.get( ComparisonView.class );
                ViewLayout.OffsetRectangle bounds = view.getPageBounds( true );
                controller.search( searchField.getText(), (int)(bounds.y / view.getZoom()), true, false );
            }
        } );

        sideButton.addMouseMotionListener( new MouseAdapter() {

            @Override
            public void mouseMoved( MouseEvent e ) {
                showSideTooltip();
            }
        } );

        searchField.addActionListener( nextAction );

        resultList.addListSelectionListener( new ListSelectionListener() {

            @Override
            public void valueChanged( ListSelectionEvent e ) {
                // Skips selection changes that are still adjusting and those made by showMatch or
                // updateCounter.
                if( e.getValueIsAdjusting() || updatingSelection ) {
                    return;
                }
                int index = selectionModel.getSelectedIndex();
                if( index == -1 ) {
                    return;
                }
                controller.selectResult( index );
            }
        } );

        // A value of 1 means the panel is shown; hiding it cancels the search, and the repaint
        // adds or removes the overlay, which is only painted while this panel is active.
        rootPanel.addPropertyChangeListener( "settingsPanelShown", new PropertyChangeListener() {

            @Override
            public void propertyChange( PropertyChangeEvent evt ) {
                // focus the search field when the panel is shown, otherwise stop the search
                if( ((Number)evt.getNewValue()).intValue() == 1 ) {
                    searchField.selectAll();
                    searchField.requestFocus();
                } else {
                    controller.cancel();
                }
                Repository.get( ComparisonView.class ).repaint();
            }
        } );

    }

    /**
     * Clears the status text and the highlight.
     */
    public void cancel() {
        searchField.setStatusText( "" );
        searchField.setStatusBackground( normalColor );
        highlight = null;
    }

    /**
     * Display the given result in the view.
     *
     * @param result
     *            to display
     * @param index
     *            the index of the result
     * @param resultCount
     *            the count of all results
     * @param remove
     *            whether the result list should be rebuilt
     */
    public void showMatch( MatchList result, int index, int resultCount, boolean remove ) {
        // Builds the highlight from every selection of the match and one placeholder for each, for
        // GroupHighlighter.
        highlight = new ShapeBatch();
        List placeholder = new ArrayList<>();
        ComparisonView cv = Repository.get( ComparisonView.class );
        for( PdfTextSelection match : result ) {
            // The scale is set before reading the bounds so the highlight and placeholders use the
            // current zoom.
            match.setScale( cv.getZoom() );
            Shape bounds = match.getBounds2();
            highlight.add( bounds );
            placeholder.add( GroupHighlighter.createPlaceholder( RectangleUtils.toIntRectangle( bounds.getBounds2D() ),
                    match.getPageIndex(), cv, match.isLeft() ) );
        }
        // The match's side comes from its first selection, as in the controller's paint test.
        leftSide = result.get( 0 ).isLeft();
        cv.repaint();
        // Scrolls the comparison view to the first selection of the match.
        cv.scrollToRect( result.get( 0 ).getBounds2().getBounds(), leftSide );

        searchField.setStatusBackground( normalColor );
        searchField.setStatusText( Messages.getMsg( "Search.resultCount", index + 1, resultCount ) );

        GroupHighlighter.highlight( cv, placeholder );

        // When remove is true, the list is rebuilt before the selection is set, so the row lookup
        // uses the new model.
        if( remove ) {
            refreshList();
        }

        // The flag is set around setSelectedIndex so the listener does not send this index back to
        // selectResult.
        updatingSelection = true;
        resultList.setSelectedIndex( selectionModel.toModelIndex( index ) );
        Rectangle bounds =
            resultList.getCellBounds( resultList.getMinSelectionIndex(), resultList.getMaxSelectionIndex() );
        if( bounds != null ) {
            resultList.scrollRectToVisible( bounds );
        }
        updatingSelection = false;

    }

    /**
     * Updates the result counter and the result list.
     *
     * @param index
     *            the index of the current result
     * @param resultCount
     *            the count of all results
     */
    public void updateCounter( int index, int resultCount ) {
        // Unlike showMatch, this always rebuilds the list and does not touch the highlight.
        getHost2().repaint();
        searchField.setStatusBackground( normalColor );
        searchField.setStatusText( Messages.getMsg( "Search.resultCount", index + 1, resultCount ) );
        refreshList();
        updatingSelection = true;
        resultList.setSelectedIndex( selectionModel.toModelIndex( index ) );
        updatingSelection = false;
    }

    /**
     * Use if no match occurred to display that no match occurred.
     */
    @Override
    public void reportNoMatch() {
        Repository.get( ComparisonView.class ).repaint();
        searchField.setStatusBackground( noResultsColor );
        searchField.setStatusText( Messages.getMsg( "Search.noResults" ) );
        // Dropping the highlight stops the controller from painting a current match.
        highlight = null;
        refreshList();
    }

    public ShapeBatch getHighlight() {
        return highlight;
    }

    public boolean isLeftSide() {
        return leftSide;
    }

    @Override
    public void reportProgress( boolean indexing, int progressInt, int progressMax ) {
        searchField.setStatusBackground( normalColor );
        // Indexing shows "done/total"; searching shows a whole percentage, for example 50 of 200
        // gives 25.
        if( indexing ) {
            searchField.setStatusText( Messages.getMsg( "Search.progress.indexing",
                    progressInt + "/" + progressMax ) );
        } else {
            searchField.setStatusText( Messages.getMsg( "Search.progress.searching", progressInt * 100 / progressMax ) );
        }
    }

    private void showSideTooltip() {
        ComponentPopup.TableRows table = null;
        // Only sides 1 to 3 get a row; the popup is placed at the button's horizontal center, 5
        // pixels down, in screen coordinates.
        switch( controller.getSide() ) {
        case 1:
            table = new ComponentPopup.TableRows().add( Messages.getMsg( "Search.side.left" ), "" );
            break;
        case 2:
            table = new ComponentPopup.TableRows().add( Messages.getMsg( "Search.side.right" ), "" );
            break;
        case 3:
            table = new ComponentPopup.TableRows().add( Messages.getMsg( "Search.side.both" ), "" );
        }
        String text = ComponentPopup.toHtml( table );
        Point location = new Point( sideButton.getWidth() / 2, 5 );
        SwingUtilities.convertPointToScreen( location, sideButton );
        ComponentPopup.getInstance().showText( location.x, location.y, sideButton, text );
    }

    public boolean isViewActive() {
        // Active only while the host is showing a panel of this type; the controller paints only
        // then.
        return getHost().getPanelType() == TextSearchPanel.class;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JComponent getContent() {
        return rootPanel;
    }

    protected void setEnabled( boolean enabled ) {
        // While disabled, the field shows a message instead of a query; it is cleared only when
        // the field was disabled, so enabling again keeps typed text.
        if( !enabled ) {
            searchField.setText( Messages.getMsg( "Label.noStartedYet" ) );
        } else {
            if( !searchField.isEnabled() ) {
                searchField.setText( "" );
            }
        }
        searchField.setEnabled( enabled );
        nextButton.setEnabled( enabled );
        previousButton.setEnabled( enabled );
        sideButton.setEnabled( enabled );
    }

    /**
     * Renderer for the entries of the result list.
     */
    private final class ResultRenderer extends AnnotationListCellRenderer {

        /**
         * Component used for rows that the base renderer does not handle itself.
         */
        private SnippetRenderer textRenderer = new SnippetRenderer();

        public ResultRenderer() {
            setRendererComponent( textRenderer );
        }

        @Override
        public Component getListCellRendererComponent( JList<?> list, Object value,
                                                       int index, boolean isSelected, boolean cellHasFocus ) {
            Component c = super.getListCellRendererComponent( list, value, index, isSelected, cellHasFocus );
            // If the base renderer returns its own panel, that component is used as is; anything
            // else is drawn as a MatchList snippet.
            if( c == getPanel() ) {
                return c;
            }
            return (JComponent)textRenderer.getListCellRendererComponent( list, value, index, isSelected, cellHasFocus );
        }
    }

    private class SnippetRenderer extends JTextPane implements ListCellRenderer<Object> {

        @Override
        public Component getListCellRendererComponent( JList<?> list, Object value, int index, boolean isSelected,
                                                       boolean cellHasFocus ) {
            MatchList match = (MatchList)value;
            StringBuilder text = new StringBuilder();
            // Joins the text of each selection with single spaces.
            for( PdfTextSelection selection : match ) {
                if( text.length() != 0 ) {
                    text.append( " " );
                }
                text.append( selection.getText() );
            }
            setText( text.toString() );

            // Applies the list font's family and size to the whole document, so the snippet
            // matches the list font.
            MutableAttributeSet inputAttributes = getInputAttributes();
            StyleConstants.setFontSize( inputAttributes, getFont().getSize() );
            StyleConstants.setFontFamily( inputAttributes, getFont().getFamily() );

            StyledDocument doc = getStyledDocument();
            doc.setCharacterAttributes( 0, doc.getLength(), inputAttributes, false );

            // Setting the list width with a very large height lets the pane compute a wrapped
            // preferred height; before layout the width is 0, and this step is skipped.
            int width = list.getWidth();
            if( width > 0 ) {
                setSize( width, Short.MAX_VALUE );
            }

            return this;
        }
    }
}
