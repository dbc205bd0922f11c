package com.inet.pdfc.gui.contextmenu;

import com.inet.pdfc.config.Repository;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.gui.ComparisonView;
import com.inet.pdfc.gui.annotation.AnnotationListPanel;
import com.inet.pdfc.gui.diffgroupdetail.DiffGroupPopup;
import com.inet.pdfc.gui.settings.SettingsBar;
import com.inet.pdfc.gui.settings.regex.ExcludeDiffAction;
import com.inet.pdfc.gui.settings.regex.ExcludeTextAction;
import com.inet.pdfc.gui.textselection.CopyAction;
import com.inet.pdfc.i18n.Messages;
import com.inet.pdfc.model.ResultHitTester;

import inet.elements.PagedElement;

import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/**
 * {@link JPopupMenu} to show all available action for a clicked diff position.
 *
 */
public class DiffContextMenu extends BasePopupMenu {


    private JMenuItem diffDetailsItem = new JMenuItem();

    private MouseEvent lastEvent;

    private boolean rightSide;

    private JMenuItem copyItem;

    private JMenuItem regexSettingsItem;

    private JMenuItem regexItem;

    private ExcludeDiffAction regexAction;

    private JMenuItem annotationItem;

    private ResultHitTester diffModel;

    /**
     * Create an new instance.
     *
     * @param diffPopup the popup for the different details
     * @param model the data to detect the hits
     */
    public DiffContextMenu( final DiffGroupPopup diffPopup, ResultHitTester model ) {
        diffModel = model;
        diffDetailsItem.setAction( new AbstractAction( Messages.getMsg( "Contextmenu.showDiffDetails" ) + "        " ) {

            @Override
            public void actionPerformed( ActionEvent e ) {
                // lastEvent is set only when the menu is really shown, so the actions use the
                // click that opened it.
                diffPopup.showAtMouse( lastEvent, rightSide );
            }
        } );
        diffDetailsItem.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 ) );

        copyItem = new JMenuItem( new CopyAction() );
        copyItem.setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() ) );
        regexSettingsItem = new JMenuItem( new ExcludeTextAction() );
        regexAction = new ExcludeDiffAction();
        regexItem = new JMenuItem( regexAction );
        annotationItem = new JMenuItem( new AbstractAction( Messages.getMsg( "Contextmenu.showAnnotation" ) ) {

            @Override
            public void actionPerformed( ActionEvent e ) {
                Point p = lastEvent.getPoint();
                ComparisonView view = Repository.get( ComparisonView.class );
                if( view.isOverlapActive() ) {
                    p.translate( 0, -view.getOverlapPanel().getSideOffset( rightSide ) );
                }
                HighlightData.Highlight element = diffModel.annotationAt( p, rightSide );
                if( element != null ) {
                    SettingsBar settingsBar = Repository.get( SettingsBar.class );
                    settingsBar.removePanel( AnnotationListPanel.class );
                    settingsBar.getAnnotationPanel().selectHighlight( element );
                }
            }
        } );

        add( diffDetailsItem );
        add( copyItem );
        add( regexSettingsItem );
        add( regexItem );
        add( annotationItem );

    }

    /**
     * Show the popup for the {@link MouseEvent}.<br>
     *
     * @param evt Event that popup opening event from right-click
     * @param rightSide the side on which the right-click happened
     */
    public void showForEvent( final MouseEvent evt, boolean rightSide ) {
        // Hide a menu that is still open before its item states are recomputed.
        if( isShowing() ) {
            setVisible( false );
        }
        // Must be set before updateRegexText, whose resolver reads this field.
        this.rightSide = rightSide;
        ComparisonView view = Repository.get( ComparisonView.class );
        //show only if a diff group is listed under the click position
        Point p = evt.getPoint();
        // In overlap mode the point is moved by the side offset so the hit tests use that side's
        // coordinates. getPoint returns a copy, so evt keeps its coordinates for show().
        if( view.isOverlapActive() ) {
            p.translate( 0, -view.getOverlapPanel().getSideOffset( rightSide ) );
        }
        diffDetailsItem.setEnabled( view.findPageAt( p, rightSide ) != null );
        copyItem.setEnabled( view.getTextSelection().getSelection() != null
                             && view.getTextSelection().isRightSide() == rightSide );
        regexSettingsItem.setEnabled( view.getTextSelection().getSelection() != null
                                      && view.getTextSelection().isRightSide() == rightSide );
        //show only if can detect a modification for the regex
        regexItem.setEnabled( updateRegexText( evt ) );

        annotationItem.setEnabled( diffModel.annotationAt( p, rightSide ) != null );

        //update the menu state and show if at least one item is enabled
        for( int i = 0; i < getComponentCount(); i++ ) {
            if( getComponent( i ).isEnabled() ) {
                lastEvent = evt;
                show( evt.getComponent(), evt.getX(), evt.getY() );
                break;
            }
        }
    }


    /**
     * Sets the labels of the modified elements under the click position as text of the regex action.
     *
     * @param evt the mouse event of the click
     * @return true if a text was found
     */
    private boolean updateRegexText( MouseEvent evt ) {
        Point p = evt.getPoint();
        ComparisonView view = Repository.get( ComparisonView.class );
        if( view.isOverlapActive() ) {
            p.translate( 0, -view.getOverlapPanel().getSideOffset( rightSide ) );
        }
        String text = diffModel.hitTest( p, rightSide, new ResultHitTester.Resolver<String>() {

            @Override
            public String resolve( DiffGroup group, Modification modification, int blockIndex ) {
                // No affected elements gives null and disables the entry. If every label is null
                // the empty string still enables it.
                if( modification.getAffectedElements( rightSide ).size() > 0 ) {
                    StringBuilder sBuilder = new StringBuilder();
                    for( PagedElement e : modification.getAffectedElements( rightSide ) ) {
                        String label = e.getLabel();
                        if( label == null ) {
                            continue;
                        }
                        // Labels are joined by single spaces, e.g. "a", null, "b" gives "a b".
                        if( sBuilder.length() > 0 ) {
                            sBuilder.append( ' ' );
                        }
                        sBuilder.append( label );
                    }
                    return sBuilder.toString();
                }
                return null;
            }

        } );
        // Also set when text is null, so an earlier text does not remain.
        regexAction.setText( text );
        // check if we have valid text or not
        return text != null;
    }
}
