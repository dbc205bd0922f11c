/*
 * Builds the progress dialog's content inside a raised bevel border: a bold status label with an
 * animated spinner beside it, a progress bar below and a Cancel button at the trailing edge. A
 * Cancel press goes through handleCancel to the protected onCancel hook, which here only stops the
 * spinner's timer; subclasses fill the protected widgets and override that hook.
 */
package com.inet.lib.ui.progress;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.BevelBorder;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * A panel that is displayed within a dialog.<br>
 * A progress bar (0-100) displays the progress and the label is the current status message.
 */
class ProgressPanel extends JPanel {

    /**
     * Protected so subclasses can write model state into the label, bar and button.
     */
    protected JLabel messageLabel;

    private SpinnerPanel spinner;

    protected JButton cancelButton;

    protected JProgressBar progressBar;

    public ProgressPanel() {
        initComponents();
    }

    /**
     * Use this method to execute the cancel action.
     * 
     * @param evt
     */
    protected void onCancel( ActionEvent evt ) {
        stopTimer();
    }

    /**
     * Stops the spinner's Swing timer, which otherwise repaints it from construction onward.
     */
    public void stopTimer() {
        spinner.stopTimer();
    }

    private void initComponents() {
        cancelButton = new JButton();
        progressBar = new JProgressBar();
        messageLabel = new JLabel();
        spinner = new SpinnerPanel();

        setBorder( BorderFactory.createBevelBorder( BevelBorder.RAISED ) );
        cancelButton.setText( "Cancel" );
        cancelButton.setActionCommand( "cancel" );
        cancelButton.addActionListener( new ActionListener() {

            @Override
            public void actionPerformed( ActionEvent evt ) {
                handleCancel( evt );
            }
        } );

        // OR-ing in BOLD adds bold while keeping any existing style such as italic.
        messageLabel.setFont( messageLabel.getFont().deriveFont( messageLabel.getFont().getStyle() | Font.BOLD ) );
        // A space rather than empty text, so the label has a line to measure before the first
        // message.
        messageLabel.setText( " " );

        // The spinner holds no children, so its layout only sets a 42 by 41 pixel size.
        GroupLayout spinnerLayout = new GroupLayout( spinner );
        spinner.setLayout( spinnerLayout );
        spinnerLayout.setHorizontalGroup( spinnerLayout.createParallelGroup( GroupLayout.LEADING ).add( 0, 42, Short.MAX_VALUE ) );
        spinnerLayout.setVerticalGroup( spinnerLayout.createParallelGroup( GroupLayout.LEADING ).add( 0, 41, Short.MAX_VALUE ) );

        GroupLayout layout = new GroupLayout( this );
        this.setLayout( layout );
        // Horizontally, the label stretches from 264 pixels, then a fixed 64 pixel gap and the
        // spinner; the bar spans the full width.
        layout.setHorizontalGroup( layout.createParallelGroup( GroupLayout.LEADING ).add(
                layout.createSequentialGroup().addContainerGap().add(
                        layout.createParallelGroup( GroupLayout.LEADING ).add( progressBar, GroupLayout.DEFAULT_SIZE, 370, Short.MAX_VALUE ).add(
                                layout.createSequentialGroup().add( messageLabel, GroupLayout.DEFAULT_SIZE, 264, Short.MAX_VALUE ).add( 64, 64, 64 ).add(
                                        spinner, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE ) ).add( GroupLayout.TRAILING, cancelButton ) ).addContainerGap() ) );
        // Vertically, label and spinner share a bottom-aligned row, then 11 pixels, the 24 pixel
        // bar, a related gap, the button and 15 pixels of bottom space.
        layout.setVerticalGroup( layout.createParallelGroup( GroupLayout.LEADING ).add(
                GroupLayout.TRAILING,
                layout.createSequentialGroup().addContainerGap().add(
                        layout.createParallelGroup( GroupLayout.TRAILING ).add( spinner, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE ).add( messageLabel, GroupLayout.DEFAULT_SIZE, 41, Short.MAX_VALUE ) ).add( 11, 11, 11 ).add( progressBar,
                                GroupLayout.PREFERRED_SIZE, 24, GroupLayout.PREFERRED_SIZE ).addPreferredGap( LayoutStyle.RELATED ).add( cancelButton ).add( 15, 15, 15 ) ) );
    }

    private void handleCancel( ActionEvent evt ) {
        onCancel( evt );
    }

}
