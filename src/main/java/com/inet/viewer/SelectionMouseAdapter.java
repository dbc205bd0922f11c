/*
 * Turns left-button drags on the report canvas into selections. A press records the drag origin
 * and turns on text selection mode. In mode 3, a release normalizes the selection rectangle and
 * captures that area of the screen with Robot as a snapshot. It then shows a success message that
 * a background thread clears after three seconds. Every left-button release resets the drag state
 * and cursor, any click clears selections, and popup triggers open the context menu.
 */
package com.inet.viewer;

import java.awt.AWTException;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import com.inet.viewer.messages.Messages;

class SelectionMouseAdapter extends MouseAdapter {

    private int startX = 0;
    private int startY = 0;
    final ReportScrollPane scrollPane;

    SelectionMouseAdapter( ReportScrollPane reportscrollpane ) {
        super();
        scrollPane = reportscrollpane;
    }

    @Override
    public void mousePressed( MouseEvent e ) {
        scrollPane.requestFocusInWindow();
        // Popup triggers are checked on both press and release because platforms differ on which
        // mouse event carries the trigger.
        if( e.isPopupTrigger() ) {
            scrollPane.showContextMenu( e );
        } else if( e.getButton() == MouseEvent.BUTTON1 ) {
            if( scrollPane.getMode() == 2 ) {
                scrollPane.clearSelections();
            }

            startX = e.getX();
            startY = e.getY();
            // The drag origin is stored in scroll pane coordinates by adding the canvas offset to
            // the event position.
            scrollPane.setDragX( startX + scrollPane.getCanvas().getX() );
            scrollPane.setDragY( startY + scrollPane.getCanvas().getY() );
            scrollPane.setTextSelectionMode( true );
        }
    }

    @Override
    public void mouseReleased( MouseEvent e ) {
        if( e.isPopupTrigger() ) {
            scrollPane.showContextMenu( e );
        } else if( e.getButton() == MouseEvent.BUTTON1 ) {
            if( scrollPane.getMode() == 3 ) {
                try {
                    // A selection with zero width or height captures nothing and is replaced by an
                    // empty rectangle.
                    if( scrollPane.selectionRect.width != 0 && scrollPane.selectionRect.height != 0 ) {
                        // A drag up or left gives a negative size; for example x 100 and width -40
                        // become x 60 and width 40.
                        if( scrollPane.selectionRect.width < 0 ) {
                            scrollPane.selectionRect.x += scrollPane.selectionRect.width;
                            scrollPane.selectionRect.width = -scrollPane.selectionRect.width;
                        }
                        if( scrollPane.selectionRect.height < 0 ) {
                            scrollPane.selectionRect.y += scrollPane.selectionRect.height;
                            scrollPane.selectionRect.height = -scrollPane.selectionRect.height;
                        }
                        Rectangle bounds = scrollPane.selectionRect.getBounds();
                        // Robot captures screen pixels, so the bounds are moved to screen
                        // coordinates.
                        bounds.x += scrollPane.getLocationOnScreen().x + 3;
                        bounds.y += scrollPane.getLocationOnScreen().y + 3;
                        if( bounds.width > 2 ) {
                            bounds.width -= 2;
                        }
                        if( bounds.height > 2 ) {
                            bounds.height -= 2;
                        }
                        // The capture is limited to the pane's visible area, with scroll bar space
                        // removed, by intersecting it with the selection.
                        Rectangle visibleRect = scrollPane.getVisibleRect();
                        visibleRect.translate( scrollPane.getLocationOnScreen().x + 1,
                                scrollPane.getLocationOnScreen().y + 1 );
                        if( scrollPane.getHorizontalScrollBar().isVisible() ) {
                            visibleRect.width -= scrollPane.getHorizontalScrollBar().getHeight();
                        }
                        if( scrollPane.getVerticalScrollBar().isVisible() ) {
                            visibleRect.height -= scrollPane.getVerticalScrollBar().getWidth();
                        }
                        Rectangle intersection = bounds.intersection( visibleRect );
                        scrollPane.selectionHighlighted = true;
                        new Thread( new RepaintDelayTask( this ) ).start();

                        // An AWTException from creating the Robot is passed to the pane's error
                        // handling.
                        BufferedImage snapshot = new Robot().createScreenCapture( intersection );
                        SnapshotHandler.storeSnapshot( snapshot );

                        scrollPane.reportViewer.getNavigator().setFilter( Messages.getMsg( "snapshot.successful" ) );

                        // remove the message again after three seconds
                        new Thread( new Runnable() {

                            final SelectionMouseAdapter adapter;

                            public void run() {
                                try {
                                    // If the sleep is interrupted, the message is not cleared.
                                    Thread.sleep( 3000L );
                                    adapter.scrollPane.reportViewer.getNavigator().clearFilter();
                                } catch( InterruptedException interruptedexception ) {
                                }
                            }

                            {
                                adapter = SelectionMouseAdapter.this;
                            }
                        } ).start();
                    } else {
                        scrollPane.selectionRect = new Rectangle();
                    }
                } catch( AWTException awtexception ) {
                    scrollPane.handleError( awtexception );
                }
            } else {
                scrollPane.selectionRect = new Rectangle();
            }

            // The drag state is reset for every left-button release, whatever the mode.
            startY = 0;
            startX = 0;
            scrollPane.setDragX( 0 );
            scrollPane.setDragY( 0 );
            scrollPane.getCanvas().repaint();
            scrollPane.setCursor( scrollPane.getCursorForMode() );
            scrollPane.setTextSelectionMode( false );
        }
    }

    @Override
    public void mouseClicked( MouseEvent e ) {
        scrollPane.clearSelections();
        scrollPane.repaint();
    }

    @Override
    public void mouseEntered( MouseEvent e ) {
        scrollPane.setCursor( scrollPane.getCursorForMode() );
    }

}
