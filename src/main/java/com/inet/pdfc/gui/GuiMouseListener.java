/*
 * Turns mouse activity over one side of the compare view into tooltips, marker and diff
 * highlights, the detail popup and the context menu. mouseMoved looks up the annotation and the
 * marker under the pointer through DiffHitTester and ComparePanel. It builds HTML tooltip text
 * from the diff, the annotation caption or the marker's default tooltip, then records the hovered
 * marker. It repaints only when the highlighted marker or diff has changed. Left clicks go through
 * ClickDebouncer before the detail popup opens.
 */
package com.inet.pdfc.gui;

import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.gui.annotation.AnnotationListPanel;
import com.inet.pdfc.gui.contextmenu.DiffContextMenu;
import com.inet.pdfc.gui.diffgroupdetail.ColoredFormatter;
import com.inet.pdfc.gui.diffgroupdetail.DiffGroupDetailController;
import com.inet.pdfc.gui.settings.SettingsSidebar;
import com.inet.pdfc.gui.util.ClickDebouncer;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.results.painter.MarkerManager;
import com.inet.pdfc.results.painter.Painter;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

/**
 * Handles mouse events for the comparison panel, showing tooltips for diffs/markers/annotations
 */
public class GuiMouseListener extends MouseInputAdapter
{
    private final boolean leftSide;

    private final ComparePanel viewer;

    private final Painter painter;

    private DiffHitTester highlightResolver;

    private DiffGroupDetailController detailPopup;

    private DiffContextMenu contextMenu;

    private MarkerManager markerManager;

    /**
     * Constructor
     *
     * @param viewer the messageViewer
     * @param painter the painter
     * @param markerManager handles the small markers on the side
     * @param highlightResolver figures out which element, marker or diff group is being hovered over
     * @param detailPopup shows a popup with important details about the selection
     * @param contextMenu the right-click context menu
     * @param leftSide whether this listener is for the left side of the screen
     */
    public GuiMouseListener( ComparePanel viewer, Painter painter, MarkerManager markerManager, DiffHitTester highlightResolver,
            DiffGroupDetailController detailPopup, DiffContextMenu contextMenu, boolean leftSide )
    {
        this.viewer = viewer;
        this.painter = painter;
        this.markerManager = markerManager;
        this.highlightResolver = highlightResolver;
        this.detailPopup = detailPopup;
        this.contextMenu = contextMenu;
        this.leftSide = leftSide;
    }

    /**
     * @return {@code true} if we're currently on the left side of the main view.
     */
    private boolean isLeft()
    {
        // The left-side listener always answers true. In overlap mode the right-side listener also
        // answers true while the overlap alpha is below 0.5, e.g. 0.3 gives true and 0.5 gives
        // false.
        return leftSide || ( viewer.isOverlapState() && viewer.getOverlapAlpha() < 0.5f );
    }

    @Override
    public void mouseMoved( final MouseEvent e )
    {
        // While the view is being panned, the tooltip and highlights stay as they are.
        if( viewer.isPanning() )
        {
            return;
        }
        TooltipPopup tooltipPopup = TooltipPopup.getInstance();

        // if the floating toolbar is hovered over, hide the tooltip and ignore the movement
        FloatingToolbar toolbar = viewer.getToolbar();
        // The toolbar floats over this component, so the screen location is converted into toolbar
        // coordinates before contains is tested.
        Point loc = e.getLocationOnScreen();
        SwingUtilities.convertPointFromScreen( loc, toolbar );
        if( toolbar.contains( loc ) )
        {
            tooltipPopup.hide();
            return;
        }

        Point point = e.getPoint();
        boolean left = isLeft();

        // Both the old marker and the old diff are captured so the repaint at the end happens only
        // when one of them has changed.
        MarkerManager.Marker oldSelectedMarker = markerManager.getHighlightedMarker();
        Modification oldSelectedDiff = painter.getHighlightedDiff();

        String text = null;
        if( viewer.isOverlapState() )
        {
            // In overlap mode the layers are drawn shifted by OverlayPanel.getVerticalOffset, so
            // the point is moved back into that layer's document coordinates for markerAt and
            // findDiffAt.
            point.translate( 0, -viewer.getOverlayPanel().getVerticalOffset( left ) );
        }

        // The annotation lookup is given the unshifted event point.
        HighlightData.Highlight h = highlightResolver.findAnnotationAt( e.getPoint(), left );

        // Check markers
        MarkerManager.Marker marker = viewer.markerAt( point, left );
        if( marker != null )
        {
            String baseText = marker.getDefaultTooltip();
            // The callback runs only when a diff is hit under the marker. It returns a truncated
            // description and, as a side effect, makes that modification the painter's highlighted
            // diff.
            text = highlightResolver.findDiffAt( point, left, new DiffHitTester.DiffCallback<String>()
            {

                public String formatDiff( DiffGroup dg, Modification m )
                {
                    String diffDescription = new TruncatingContentFormatter().format( m );
                    painter.setHighlighted( m );
                    return diffDescription;
                }

                @Override
                public String doForDiff( DiffGroup dg, Modification m )
                {
                    return formatDiff( dg, m );
                }

            } );
            // Fallback order: diff text first, then the escaped annotation caption, then a table
            // built from the marker's default tooltip. Diff highlights are cleared whenever no
            // diff was hit.
            if( text != null )
            {
                text = "<html>" + text + "</html>";
            }
            else
            {
                if( h != null && h.getCaption() != null && !h.getCaption().isEmpty() )
                {
                    text = escapeHtml( h.getCaption() );
                }
                else
                {
                    text = TooltipPopup.buildHtml( new TooltipPopup.TableBuilder().add( Msg.getMsg( "Label.Differences" ), baseText ) );
                }
                painter.clearHighlights();
            }
            // The hint is inserted before the closing html tag. escapeHtml encodes every '<', so
            // an escaped caption holds no literal closing tag and passes through unchanged.
            text = text.replace( "</html>",
                                 "<div align=\"right\" style=\"color:#7F7F7F; font-size:8px; margin-right:2px;\">" + Msg.getMsg( "Label.DoubleClickDetails" ) + "</div></html>" );
            tooltipPopup.show( e.getXOnScreen(), e.getYOnScreen(), e.getComponent(), text );
        }
        else
        {
            if( h != null && h.getCaption() != null && !h.getCaption().isEmpty() )
            {
                tooltipPopup.show( e.getXOnScreen(), e.getYOnScreen(), e.getComponent(), escapeHtml( h.getCaption() ) );
            }
            else
            {
                tooltipPopup.hide();
            }
        }
        // A null marker clears the hover highlight. MarkerNavigator then falls back to its own
        // remembered marker.
        markerManager.setHighlightedMarker( marker );

        // Outside overlap mode both pages live in the inner split. In overlap mode the main scroll
        // pane holds the overlay.
        if( marker != oldSelectedMarker || oldSelectedDiff != painter.getHighlightedDiff() )
        {
            if( !viewer.isOverlapState() )
            {
                viewer.getInnerSplit().repaint();
            }
            else
            {
                viewer.getScrollPane( false ).repaint();
            }
        }
    }

    @Override
    public void mouseExited( MouseEvent e )
    {
        TooltipPopup.getInstance().hide();
    }

    @Override
    public void mouseClicked( MouseEvent e )
    {
        // Only the primary button is handled here; popup triggers are handled in mousePressed and
        // mouseReleased.
        if( e.getButton() != MouseEvent.BUTTON1 )
        {
            return;
        }
        // The callback reuses the original click event's point. When an annotation lies there, it
        // opens the annotation list in the sidebar and selects that annotation.
        ActionListener doubleClick = new ActionListener()
        {
            @Override
            public void actionPerformed( ActionEvent a )
            {
                // Left click jumps to annotation panel
                HighlightData.Highlight h = highlightResolver.findAnnotationAt( e.getPoint(), isLeft() );
                if( h != null )
                {
                    SettingsSidebar sidebar = viewer.getSidebar();
                    sidebar.openPanel( AnnotationListPanel.class );
                    sidebar.getAnnotationPanel().selectHighlight( h );
                }
            }
        };

        // The detail popup is shown only when registerClick returns true for this click's
        // timestamp.
        if( !ClickDebouncer.registerClick( e.getWhen(), doubleClick ) )
        {
            return;
        }
        detailPopup.showForEvent( e, isLeft() );
    }

    @Override
    public void mousePressed( MouseEvent e )
    {
        // Swing reports the popup trigger on press on some platforms and on release on others, so
        // both handlers check it.
        if( e.isPopupTrigger() )
        {
            contextMenu.showAt( e, isLeft() );
        }
    }

    @Override
    public void mouseReleased( MouseEvent e )
    {
        if( e.isPopupTrigger() )
        {
            contextMenu.showAt( e, isLeft() );
        }
    }

    /**
     * Escape plain text for use with HTML
     *
     * @param source the text
     * @return the escaped text
     */
    public static String escapeHtml( String source )
    {
        // Each UTF-16 char is handled on its own. '<', '>' and '&' become entities, and every CR
        // or LF becomes one break, so CRLF yields two. Chars at or above 0x80 become numeric
        // references, e.g. 'é' gives "&#233;". Quotes pass through, and a null source throws.
        StringBuilder sb = new StringBuilder();
        for( int i = 0; i < source.length(); i++ )
        {
            char c = source.charAt( i );
            switch( c )
            {
                case '<':
                    sb.append( "&lt;" );
                    break;
                case '>':
                    sb.append( "&gt;" );
                    break;
                case '&':
                    sb.append( "&amp;" );
                    break;
                case '\r':
                case '\n':
                    sb.append( "<br/>" );
                    break;
                default:
                    if( c < 0x80 )
                    {
                        sb.append( c );
                    }
                    else
                    {
                        sb.append( "&#" ).append( (int)c ).append( ";" );
                    }
            }
        }
        return sb.toString();
    }

    /**
     * Formats modifications to avoid excessive text length
     */
    public static class TruncatingContentFormatter extends ColoredFormatter
    {

        /**
         * Constructor
         */
        public TruncatingContentFormatter()
        {
            super( true );
        }

        @Override
        protected String getContent( List<PagedElement> elements, boolean isText )
        {
            String content = super.getContent( elements, isText );
            // Text longer than 110 chars keeps a head ending at the first space at or after index
            // 50. It also keeps a tail starting at the first space at or after length-50 and not
            // before the head's end. For length 200 with spaces at 53 and 152, the result is chars
            // 0–52, " ... ", then chars from 152 on. When no such space exists, indexOf gives -1
            // and the cut falls exactly at 50 or at length-50.
            if( content.length() > 2 * 55 )
            {
                int start = content.indexOf( " ", 50 );
                start = Math.max( start, 50 );
                int end = content.indexOf( " ", Math.max( content.length() - 50, start ) );
                end = Math.max( end, content.length() - 50 );
                content = content.substring( 0, start ) + " ... " + content.substring( end );
            }
            return content;
        }

    }

}
