/*
 * Starts a ProgressThread and blocks the caller in an application-modal dialog. A Swing timer
 * polls the thread every 100 ms for its value and message. The dialog closes itself once the
 * thread is no longer alive, or when Cancel interrupts it. The timer is started by the
 * window-opened event and stopped by the window-closed event, so it runs only while the dialog is
 * shown.
 */
package com.inet.report.config.datasource.dialog;

import com.inet.lib.swing.UiUtils;
import com.inet.report.ProgressThread;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;
import javax.swing.WindowConstants;

/**
 * Modal dialog that runs a long work and shows its progress until it ends or the user cancels it.
 */
class ProgressDialog extends JDialog
{
    /**
     * Runs the work and shows its progress. Returns when the work has ended or was cancelled.
     * 
     * @param parent the parent window
     * @param work the work, not started yet
     */
    static void show( Window parent, final ProgressThread work )
    {
        final ProgressDialog dialog = new ProgressDialog( parent, work );
        // Polling from a Swing timer keeps all updates of the bar and label on the event dispatch
        // thread.
        final Timer timer = new Timer( 100, e -> dialog.update( work ) );
        dialog.addWindowListener( new WindowAdapter()
        {
            @Override
            public void windowOpened( WindowEvent e )
            {
                timer.start();
            }

            @Override
            public void windowClosed( WindowEvent e )
            {
                timer.stop();
            }
        } );
        // The work starts before setVisible, which blocks until dispose; work that ends quickly is
        // detected at the first timer tick.
        work.start();
        dialog.setVisible( true );
    }

    /**
     * Progress in percent, from 0 to 100.
     */
    private final JProgressBar bar = new JProgressBar( 0, 100 );

    /**
     * A single space keeps the label's height when there is no message, so the layout does not
     * jump.
     */
    private final JLabel message = new JLabel( " " );

    private ProgressDialog( Window parent, final ProgressThread work )
    {
        super( parent, ModalityType.APPLICATION_MODAL );
        DialogMessages messages = DialogMessages.getInstance( Locale.getDefault() );
        JButton cancel = new JButton( messages.getMsg( "cancel" ) );
        cancel.addActionListener( e -> {
            // Cancel only interrupts the thread; the dialog closes at once without waiting for the
            // thread to end, so show returns while the work may still be running.
            work.interrupt();
            dispose();
        } );
        JPanel panel = new JPanel( new BorderLayout( 0, 10 ) );
        panel.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
        panel.add( message, BorderLayout.NORTH );
        panel.add( bar, BorderLayout.CENTER );
        JPanel buttons = new JPanel( new FlowLayout( FlowLayout.RIGHT, 0, 0 ) );
        buttons.add( cancel );
        panel.add( buttons, BorderLayout.SOUTH );
        getContentPane().add( panel );
        // The window's close button does nothing, so Cancel is the only way for the user to leave.
        setDefaultCloseOperation( WindowConstants.DO_NOTHING_ON_CLOSE );
        setSize( 400, 130 );
        UiUtils.centerWindow( this );
    }

    /**
     * Shows the progress of the work, or closes the dialog when the work has ended.
     * 
     * @param work the work
     */
    private void update( ProgressThread work )
    {
        // Checked first, so the last value of finished work is not drawn; the dialog simply
        // closes.
        if( !work.isAlive() )
        {
            dispose();
            return;
        }
        bar.setValue( work.getValue() );
        String text = work.getMessage();
        message.setText( text == null || text.isEmpty() ? " " : text );
    }
}
