/*
 * Lets the user enter the width and height in pixels for a PNG export and refreshes the preview
 * from those fields. Both fields start at 1000. A committed value change refreshes the preview at
 * once. Typing restarts a one-shot timer, so the preview refreshes only after UPDATE_DELAY
 * milliseconds without further edits. swapSizes exchanges the two values with updating set, so its
 * document edits do not schedule a timer refresh. Callers read the sizes through getWidthValue and
 * getHeightValue and can cancel a pending refresh with stopTimer.
 */
package com.inet.pdfc.gui.export;

import com.inet.lib.g.components.NumberRangeField;
import com.inet.pdfc.ui.PDFCTiledBorder;

import info.clearthought.layout.TableLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;

import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Creates a panel in which the user enters the width and height of a PNG export.
 * 
 */
public class PngSizePanel extends JPanel {

    /**
     * Milliseconds without a document edit before the timer refreshes the preview.
     */
    public static final int UPDATE_DELAY = 1200;

    private NumberRangeField widthField, heightField;

    private PreviewPanel listener;

    private Timer updateTimer;

    /**
     * True only while swapSizes runs; while it is set, scheduleUpdate ignores document edits.
     */
    private boolean updating = false;

    /**
     * constructor
     * 
     * @param previewPanel The preview panel used for refreshing the preview when
     *            properties are modified.
     */
    public PngSizePanel( PreviewPanel previewPanel ) {
        listener = previewPanel;
        initComponents();
        bind();
    }

    private void initComponents() {
        // Three columns (label at its preferred width, a 100-pixel field, a 20-pixel unit label)
        // and two rows, one for width and one for height.
        TableLayout layout = new TableLayout( new double[] { TableLayout.PREFERRED, 100, 20 }, new double[] { TableLayout.PREFERRED, TableLayout.PREFERRED } );
        layout.setVGap( 3 );
        layout.setHGap( 2 );

        setLayout( layout );
        setOpaque( false );

        add( new JLabel( com.inet.pdfc.i18n.Msg.getMsg( "Export.exportPanel.exportType.png.width" ) ), "0,0" );
        add( new JLabel( com.inet.pdfc.i18n.Msg.getMsg( ( "Export.exportPanel.exportType.png.height" ) ) ), "0,1" );

        widthField = new NumberRangeField( new DecimalFormat( "0" ) );
        widthField.setValue( 1000 );
        widthField.setMinimum( 1, true );
        // When focus leaves a field, valid text is committed and invalid text reverts to the last
        // committed value.
        widthField.setFocusLostBehavior( JFormattedTextField.COMMIT_OR_REVERT );
        widthField.setBorder( new PDFCTiledBorder() );

        heightField = new NumberRangeField( new DecimalFormat( "0" ) );
        heightField.setValue( 1000 );
        heightField.setMinimum( 1, true );
        heightField.setFocusLostBehavior( JFormattedTextField.COMMIT_OR_REVERT );
        heightField.setBorder( new PDFCTiledBorder() );

        add( widthField, "1,0" );
        add( heightField, "1,1" );
        add( new JLabel( com.inet.pdfc.i18n.Msg.getMsg( "Export.exportPanel.exportType.png.px" ) ), "2,0" );
        add( new JLabel( com.inet.pdfc.i18n.Msg.getMsg( "Export.exportPanel.exportType.png.px" ) ), "2,1" );

        // The delay of 1 passed here is never used, because scheduleUpdate sets the initial delay
        // before each start; setRepeats(false) makes the timer fire once per start.
        updateTimer = new Timer( 1, new ActionListener() {
            @Override
            public void actionPerformed( final ActionEvent e ) {
                PngSizePanel.this.listener.refreshPreview( true );
            }
        } );
        updateTimer.setRepeats( false );
    }

    private void bind() {
        PropertyChangeListener changeListener = new PropertyChangeListener() {
            public void propertyChange( final PropertyChangeEvent evt ) {
                // Formatted fields fire other property changes too; only a change of "value" is
                // acted on.
                if( evt.getPropertyName().equals( "value" ) ) {
                    Number number = (Number)evt.getNewValue();
                    NumberRangeField field = (NumberRangeField)evt.getSource();

                    // A null value or one below 1 is replaced with the old value, and that
                    // replacement fires another "value" event that passes this check. For example,
                    // committing 0 over 1000 restores 1000, and the second event then refreshes
                    // with 1000.
                    if( number == null || number.intValue() < 1 ) {
                        field.setValue( evt.getOldValue() );
                    } else {
                        listener.refreshPreview( true );
                    }
                }
            }
        };
        heightField.addPropertyChangeListener( changeListener );
        widthField.addPropertyChangeListener( changeListener );

        FocusSelectAll focusListener = new FocusSelectAll( this );
        heightField.addFocusListener( focusListener );
        widthField.addFocusListener( focusListener );

        DocumentListener docListener = new DocumentListener() {

            public void removeUpdate( DocumentEvent e ) {
                scheduleUpdate();
            }

            public void insertUpdate( DocumentEvent e ) {
                scheduleUpdate();
            }

            public void changedUpdate( DocumentEvent e ) {
                scheduleUpdate();
            }

            // Each edit restarts the countdown. For example, typing "1500" fires four insert
            // events, and the preview refreshes once, 1200 ms after the last keystroke.
            private void scheduleUpdate() {
                if( updating ) {
                    return;
                }

                if( updateTimer.isRunning() ) {
                    updateTimer.stop();
                }
                updateTimer.setInitialDelay( UPDATE_DELAY );
                updateTimer.start();
            }
        };
        heightField.getDocument().addDocumentListener( docListener );
        widthField.getDocument().addDocumentListener( docListener );
    }

    public void swapSizes() {
        /*
         * Swap sizes.
         */
        updating = true;
        // The width is read before it is overwritten, because the height is assigned from this
        // saved value afterwards.
        int temp = widthField.getNumber().intValue();
        widthField.setNumberValue( heightField.getNumber() );
        heightField.setIntValue( temp );
        updating = false;
    }

    /**
     * Cancels a pending delayed refresh; a refresh that has already fired is not affected.
     */
    public void stopTimer() {
        updateTimer.stop();
    }

    /**
     * @param b boolean
     */
    @Override
    public void setEnabled( boolean b ) {
        // Passes the enabled state on to both fields, because JPanel does not do this itself.
        super.setEnabled( b );

        heightField.setEnabled( b );
        widthField.setEnabled( b );
    }

    /**
     * @return int width
     */
    public int getWidthValue() {
        return widthField.getNumber().intValue();
    }

    /**
     * @return int height
     */
    public int getHeightValue() {
        return heightField.getNumber().intValue();
    }
}
