/*
 * Handles mouse input on one side's page view of a comparison. On movement it hit-tests the diff
 * block, the modification and any annotation under the pointer. It shows an HTML tooltip in the
 * shared ComponentPopup and records the hovered block and modification in the painters, repainting
 * only when either changed. Left clicks go through ClickDispatcher, which decides whether the
 * detail popup opens. Popup triggers open the context menu. isLeft picks the side, taking overlap
 * mode into account.
 */
package com.inet.pdfc.gui;

import com.inet.pdfc.config.Repository;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.gui.settings.SettingsBar;
import com.inet.pdfc.gui.util.ClickDispatcher;
import com.inet.pdfc.i18n.Messages;
import com.inet.pdfc.model.ResultHitTester;
import com.inet.pdfc.results.painter.DiffBlockModel;
import com.inet.pdfc.results.painter.DiffOverlayPainter;

import inet.elements.PagedElement;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

import com.inet.pdfc.gui.annotation.AnnotationListPanel;
import com.inet.pdfc.gui.contextmenu.DiffContextMenu;
import com.inet.pdfc.gui.diffgroupdetail.DiffGroupPopup;
import com.inet.pdfc.gui.diffgroupdetail.HtmlModificationFormatter;

public class PageMouseListener extends MouseInputAdapter {

    /**
     * Fixed side this listener was created for; isLeft may override it in overlap mode.
     */
    private final boolean leftSide;

    private final ComparisonView viewer;

    private final DiffOverlayPainter highlightPainter;

    private ResultHitTester modelHighlighter;

    private DiffGroupPopup detailPopup;

    private DiffContextMenu contextMenu;

    private DiffBlockModel groupPainter;

    public PageMouseListener( ComparisonView viewer, final DiffOverlayPainter highlightPainter,
                              final DiffBlockModel groupPainter, ResultHitTester modelHighlighter,
                              final DiffGroupPopup detailPopup, final DiffContextMenu contextMenu, boolean leftSide ) {
        this.viewer = viewer;
        this.highlightPainter = highlightPainter;
        this.groupPainter = groupPainter;
        this.modelHighlighter = modelHighlighter;
        this.detailPopup = detailPopup;
        this.contextMenu = contextMenu;
        this.leftSide = leftSide;
    }

    private boolean isLeft() {
        // In overlap mode the overlay alpha decides which page is in front: below 0.5 the left
        // page is used even by a right-side listener, for example at 0.3; from 0.5 up the fixed
        // side applies.
        return leftSide || (viewer.isOverlapActive() && viewer.getOverlayAlpha() < 0.5f);
    }

    /** {@inheritDoc} */
    @Override
    public void mouseMoved( MouseEvent event ) {
        ComponentPopup info = ComponentPopup.getInstance();
        FloatingToolbar overlay = viewer.getPageOverlay();
        Point screenPoint = event.getLocationOnScreen();
        SwingUtilities.convertPointFromScreen( screenPoint, overlay );
        // A pointer over the floating toolbar only hides the tooltip; hover selection is left
        // unchanged.
        if( overlay.contains( screenPoint ) ) {
            info.hide();
            return;
        }
        final Point pagePoint = event.getPoint();

        // The previous block and modification are captured so that a repaint happens only when
        // hovering changed one of them.
        final DiffBlockModel.DiffBlock selectedBlock = groupPainter.getSelectedBlock();
        final Modification selection = highlightPainter.getSelectedModification();

        if( viewer.isOverlapActive() ) {
            // In overlap mode the page point is shifted by the side's page offset before block and
            // modification hit tests. The annotation lookup below still uses the unshifted event
            // point.
            pagePoint.translate( 0, -viewer.getOverlapPanel().getPageOffset( isLeft() ) );
        }
        final HighlightData.Highlight highlight = modelHighlighter.annotationAt( event.getPoint(), isLeft() );

        DiffBlockModel.DiffBlock hit = viewer.findPageAt( pagePoint, isLeft() );
        if( hit != null ) {
            String textOnly = hit.getTooltip();
            // The resolver formats the hit modification with shortened text and, as a side effect,
            // selects that modification in the overlay painter.
            String htmlFromPrinter = modelHighlighter.hitTest( pagePoint, isLeft(), new ResultHitTester.Resolver() {
                /** {@inheritDoc} */
                @Override
                public String describe( DiffGroup group, Modification modification, int hitAreaIndex ) {
                    String description = new DetailFormatter().format( modification );
                    highlightPainter.selectModification( modification );
                    return description;
                }

            } );
            Component comp = event.getComponent();
            String message;
            // Precedence is modification description first, then annotation caption, then the
            // block tooltip as a table row; the last two also clear modification highlights.
            if( htmlFromPrinter != null ) {
                message = "<html>" + htmlFromPrinter + "</html>";
            } else {
                if( highlight != null && highlight.getCaption() != null && !highlight.getCaption().isEmpty() ) {
                    message = escapeHtml( highlight.getCaption() );
                    highlightPainter.clearHighlights();
                } else {
                    message = ComponentPopup.toHtml( new ComponentPopup.TableRows().add( Messages.getMsg( "Label.Differences" ), textOnly ) );
                    highlightPainter.clearHighlights();
                }
            }
            final String hint = "<div align=\"right\" style=\"color:#7F7F7F; font-size:8px; margin-right:2px;\">"
                                + Messages.getMsg( "Label.DoubleClickDetails" ) + "</div>";
            // The hint is inserted only where the message contains a closing html tag. An escaped
            // caption never contains one, because escapeHtml turns '<' into "&lt;".
            message = message.replace( "</html>", hint + "</html>" );
            info.showText( event.getXOnScreen(), event.getYOnScreen(), comp, message );
        } else if( highlight != null && highlight.getCaption() != null && !highlight.getCaption().isEmpty() ) {
            // With no block hit, an annotation caption is shown plainly, without the hint.
            info.showText( event.getXOnScreen(), event.getYOnScreen(), event.getComponent(), escapeHtml( highlight.getCaption() ) );
        } else {
            info.hide();
        }
        // A null hit clears the hovered block.
        groupPainter.setSelectedBlock( hit );
        // The side-by-side view repaints the split pane; overlap mode repaints the single scroll
        // pane.
        if( hit != selectedBlock || selection != highlightPainter.getSelectedModification() ) {
            if( !viewer.isOverlapActive() ) {
                viewer.getSplitPane().repaint();
            } else {
                viewer.getScrollPane( false ).repaint();
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void mouseExited( MouseEvent event ) {
        ComponentPopup.getInstance().hide();
    }

    /** {@inheritDoc} */
    @Override
    public void mouseClicked( MouseEvent event ) {
        if( event.getButton() == MouseEvent.BUTTON1 ) {
            ActionListener action = new ActionListener() {
                @Override
                public void actionPerformed( ActionEvent e ) {
                    final HighlightData.Highlight highlight = modelHighlighter.annotationAt( event.getPoint(), isLeft() );
                    if( highlight != null ) {
                        SettingsBar settings = Repository.get( SettingsBar.class );
                        settings.removePanel( AnnotationListPanel.class );
                        AnnotationListPanel annotationPanel = settings.getAnnotationPanel();
                        annotationPanel.selectHighlight( highlight );
                    }
                }
            };

            // The annotation lookup is wrapped in an action and handed to ClickDispatcher with the
            // event time; the detail popup opens only when registerClick returns true.
            if( ClickDispatcher.registerClick( event.getWhen(), action ) ) {
                detailPopup.showAtMouse( event, isLeft() );
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void mousePressed( MouseEvent event ) {
        // Popup triggers are checked on both press and release because Swing platforms differ in
        // which of the two events reports them.
        if( event.isPopupTrigger() ) {
            contextMenu.showForEvent( event, isLeft() );
        }
    }

    /** {@inheritDoc} */
    @Override
    public void mouseReleased( MouseEvent event ) {
        if( event.isPopupTrigger() ) {
            contextMenu.showForEvent( event, isLeft() );
        }
    }

    private static class DetailFormatter extends HtmlModificationFormatter {

        /** {@inheritDoc} */
        @Override
        protected String getContent( List<PagedElement> contentElements, boolean deleted ) {
            String content = super.getContent( contentElements, deleted );
            // Text over 110 characters keeps its start up to the first space at or after index 50,
            // and its end from the first space at or after length minus 50 (but not before the cut
            // start). Example: length 200 with spaces at 53 and 152 gives substring(0, 53) + " ...
            // " + substring(152). A missing space falls back to the fixed index through Math.max.
            if( content.length() > 110 ) {
                int from = Math.max( content.indexOf( " ", 50 ), 50 );
                int end = Math.max( content.indexOf( " ", Math.max( content.length() - 50, from ) ), content.length() - 50 );
                content = content.substring( 0, from ) + " ... " + content.substring( end );
            }
            return content;
        }
    }

    /**
     * Escapes a string and preserves newlines
     *
     */
    public static String escapeHtml( String s ) {
        // s must not be null. Each '\n' and each '\r' becomes its own "<br/>", so CRLF gives two
        // breaks. Characters above 127 become numeric references, for example "&#233;".
        StringBuilder out = new StringBuilder();
        for( int i = 0; i < s.length(); i++ ) {
            char c = s.charAt( i );
            switch( c ) {
                case '<':
                    out.append( "&lt;" );
                    break;
                case '>':
                    out.append( "&gt;" );
                    break;
                case '&':
                    out.append( "&amp;" );
                    break;
                case '\n':
                case '\r':
                    out.append( "<br/>" );
                    break;
                default:
                    // Quotes and every other ASCII character except the three cases above are
                    // copied unchanged.
                    if( c < 128 ) {
                        out.append( c );
                    } else {
                        out.append( "&#" ).append( (int)c ).append( ";" );
                    }
            }
        }
        return out.toString();
    }

}
