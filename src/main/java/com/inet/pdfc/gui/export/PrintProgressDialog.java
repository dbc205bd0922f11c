package com.inet.pdfc.gui.export;

import com.inet.pdfc.gui.Palette;
import com.inet.pdfc.gui.ThemedDialog;
import com.inet.pdfc.gui.util.SpinnerComponent;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.print.PrintToX;
import com.inet.pdfc.print.ProgressListener;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A dialog that shows the progress of a running print job
 */
public class PrintProgressDialog extends ThemedDialog implements ProgressListener {

  /**
   * Updated only on the event dispatch thread, through the Runnable posted in onNextPage.
   */
  private JLabel progressLabel;

  private boolean finished;

  private PrintToX printer;

  /**
   * Widest preferred label width seen so far. The dialog is repacked only when a new text exceeds
   * it, so the dialog grows but never shrinks.
   */
  private double maxLabelWidth;

  /**
   * Creates a new {@link PrintProgressDialog}
   *
   * @param parent the parent
   * @param printer the printer that generates the events
   */
  public PrintProgressDialog( Window parent, PrintToX printer ) {
    super( parent, Msg.getMsg( "Export.printerDialog.progress.title" ), true );
    this.printer = printer;
    this.printer.addProgressListener( this );
    buildLayout();
    pack();
    // Centers the dialog over the parent. For example, an 800 px wide parent and a 300 px wide
    // dialog give an x offset of 250. The parent must be showing on screen, or getLocationOnScreen
    // throws.
    setLocation( parent.getLocationOnScreen().x + ( parent.getWidth() - getWidth() ) / 2,
                 parent.getLocationOnScreen().y + ( parent.getHeight() - getHeight() ) / 2 );
    setResizable( false );
    maxLabelWidth = progressLabel.getPreferredSize().getWidth();
  }

  private void buildLayout() {
    JPanel panel = new JPanel( new FlowLayout( FlowLayout.LEFT, 10, 0 ) );
    panel.setBackground( Palette.deepGrey );
    panel.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );
    SpinnerComponent spinner = new SpinnerComponent();
    spinner.setSpinning( true );
    spinner.setPreferredSize( new Dimension( 20, 20 ) );
    panel.add( spinner );
    progressLabel = new JLabel();
    progressLabel.setForeground( Color.white );
    progressLabel.setText( Msg.getMsg( "Export.printerDialog.progress.msg0" ) );
    panel.add( progressLabel );
    addToContentArea( panel );
  }

  /**
   * Called from the {@link PrintToX} if the next page is created
   */
  @Override
  public void onNextPage( final int pageIndex, final int pageCount, int docPageIndex, int docPageCount ) {
    // Progress may be reported from outside the event dispatch thread, so the Swing update is
    // posted to it.
    SwingUtilities.invokeLater( new Runnable() {
      @Override
      public void run() {
        // pageIndex is zero based. Index 0 of 5 pages is shown as "1" and "5".
        progressLabel.setText( Msg.getMsg( "Export.printerDialog.progress.msg", new Object[]{
            Integer.valueOf( pageIndex + 1 ), Integer.valueOf( pageCount )} ) );
        if( progressLabel.getPreferredSize().getWidth() > maxLabelWidth ) {
          maxLabelWidth = progressLabel.getPreferredSize().getWidth();
          pack();
        }
      }
    } );
  }

  /**
   * Called from the {@link PrintToX} if the end of the creation is reached
   */
  @Override
  public void onFinish() {
    // Set before hiding, so code that continues after the dialog closes sees true.
    finished = true;
    printer.removeProgressListener( this );
    setVisible( false );
  }

  @Override
  protected void close( ActionEvent event ) {
    super.close( event );
    // A user close cancels the job and leaves finished false. This lets isFinished tell a cancel
    // apart from a completed run.
    printer.cancel();
    printer.removeProgressListener( this );
  }

  /**
   * The state of the {@link PrintToX PrintToX} with which the dialog was created
   *
   * @return false as long as the {@link ProgressListener#onFinish()} is not called
   */
  public boolean isFinished() {
    return finished;
  }
}
