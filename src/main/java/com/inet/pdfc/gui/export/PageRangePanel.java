/*
 * Lets the user export all pages or a from-to range, keeping the two radio buttons and two number
 * fields in step with the EXPORT_ALLPAGES, EXPORT_PAGESTART and EXPORT_PAGEEND profile settings
 * and with the PageRanges attribute in the ExportPanel's print attribute set. Edits reach
 * updatePageRange through button selection, committed field values, and a one-shot timer restarted
 * on each text change so the range is applied 1.2 s after typing stops. setPageCount takes the
 * document's page count, copies any existing PageRanges back into the fields, clamps them to the
 * count and slides in a message when the count changes. While it runs, the updating flag mutes the
 * listeners.
 */
package com.inet.pdfc.gui.export;

import com.inet.pdfc.Startup;
import com.inet.pdfc.gui.config.ProfileManager;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.ui.PDFCLayeredPane;
import com.inet.pdfc.ui.PDFCTiledBorder;
import com.inet.swing.widgets.NumberField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.text.DecimalFormat;

import javax.print.attribute.Attribute;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.PageRanges;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * A panel for selecting the page range to export
 */
public class PageRangePanel extends JPanel {

  private JRadioButton allPagesButton;

  private NumberField startPageField;

  private NumberField endPageField;

  private JRadioButton pageRangeButton;

  /**
   * -1 until setPageCount first runs; the value listeners check the 1..pageCount bound only while
   * this is positive.
   */
  private int pageCount = -1;

  /**
   * Foreground applied to the buttons and labels in buildLayout.
   */
  private Color textColor = Color.black;

  private JLabel fromLabel;

  private JLabel toLabel;

  /**
   * True only while setPageCount runs; it stops the value listeners, the debounce timer and
   * item-triggered updates, though item events still save.
   */
  private boolean updating;

  /**
   * One-shot debounce for typing in either field.
   */
  private Timer updateTimer;

  /**
   * Message layered above the controls and slid in when the page count changes.
   */
  private SlideMessagePanel pageCountLabel = new SlideMessagePanel( Msg.getMsg( "Export.printerDialog.pageCountMessage" ) );

  private ExportPanel settings;

  /**
   * Create a new {@link PageRangePanel}
   *
   * @param settings the settings
   */
  public PageRangePanel( ExportPanel settings ) {
    this.settings = settings;
    buildLayout();
    loadPageRange();
    addListeners();
    // The 1 ms delay is replaced by 1200 ms before every start in scheduleUpdate; with repeats
    // off, each start runs updatePageRange once.
    updateTimer = new Timer( 1, e -> {
      updatePageRange();
    } );
    updateTimer.setRepeats( false );
  }

  private void buildLayout() {
    // Stacks the page controls on layer 0 beneath the count message on layer 1.
    PDFCLayeredPane layeredPane = new PDFCLayeredPane( new Insets( 0, 0, 0, 0 ) );
    setLayout( new BorderLayout() );
    setOpaque( false );
    add( layeredPane, BorderLayout.CENTER );
    JPanel pageRangePanel = new JPanel();
    pageRangePanel.setOpaque( false );
    GroupLayout pageRangePanelLayout = new GroupLayout( pageRangePanel );
    pageRangePanel.setLayout( pageRangePanelLayout );
    TitledBorder border = new TitledBorder( Msg.getMsg( "Export.printerDialog.areaPages.title" ) );
    border.setTitleColor( Color.black );
    pageRangePanel.setBorder( BorderFactory.createCompoundBorder( BorderFactory.createEmptyBorder( 2, 5, 5, 0 ), border ) );
    pageRangePanel.setOpaque( false );
    // Left blank here; setPageCount sets its text with the page count.
    allPagesButton = new JRadioButton( "" );
    allPagesButton.setSelected( true );
    allPagesButton.setForeground( textColor );
    pageRangeButton = new JRadioButton( Msg.getMsg( "Export.printerDialog.areaPages.pageRange.range" ) );
    pageRangeButton.setForeground( textColor );
    pageRangeButton.setBorder( BorderFactory.createEmptyBorder() );
    ButtonGroup pageGroup = new ButtonGroup();
    pageGroup.add( pageRangeButton );
    pageGroup.add( allPagesButton );
    // The "0" pattern shows plain integers with no grouping or decimals.
    startPageField = new NumberField( new DecimalFormat( "0" ) );
    startPageField.setValue( Integer.valueOf( 1 ) );
    startPageField.setColumns( 3 );
    startPageField.setMinValue( 1, true );
    // On focus loss valid text is committed as the value and invalid text reverts to the last
    // value.
    startPageField.setFocusLostBehavior( JFormattedTextField.COMMIT_OR_REVERT );
    endPageField = new NumberField( new DecimalFormat( "0" ) );
    endPageField.setColumns( 3 );
    endPageField.setMinValue( 1, true );
    endPageField.setFocusLostBehavior( JFormattedTextField.COMMIT_OR_REVERT );
    {
      JPanel rangePanel = new JPanel();
      rangePanel.setOpaque( false );
      rangePanel.setBackground( getBackground() );
      rangePanel.add( pageRangeButton );
      fromLabel = new JLabel( Msg.getMsg( "Export.printerDialog.areaPages.pageRange.from" ) );
      fromLabel.setForeground( textColor );
      rangePanel.add( fromLabel );
      rangePanel.add( PDFCTiledBorder.wrap( startPageField ) );
      toLabel = new JLabel( Msg.getMsg( "Export.printerDialog.areaPages.pageRange.to" ) );
      toLabel.setForeground( textColor );
      rangePanel.add( toLabel );
      rangePanel.add( PDFCTiledBorder.wrap( endPageField ) );
      JPanel rangePanelWrapper = new JPanel();
      rangePanelWrapper.setOpaque( false );
      rangePanelWrapper.setLayout( new BorderLayout() );
      rangePanelWrapper.add( rangePanel, BorderLayout.WEST );
      // The negative left inset pulls the range row one pixel to the left.
      rangePanelWrapper.setBorder( BorderFactory.createEmptyBorder( 0, -1, 0, 0 ) );
      pageRangePanelLayout.setHorizontalGroup( pageRangePanelLayout.createParallelGroup()
                                                                   .addComponent( allPagesButton )
                                                                   .addComponent( rangePanelWrapper ) );
      pageRangePanelLayout.setVerticalGroup( pageRangePanelLayout.createSequentialGroup()
                                                                 .addComponent( allPagesButton )
                                                                 .addComponent( rangePanelWrapper ) );
    }
    JPanel fLayerPanel = new JPanel( new BorderLayout() );
    fLayerPanel.setBorder( BorderFactory.createEmptyBorder( 6, 6, 8, 6 ) );
    fLayerPanel.add( pageCountLabel, BorderLayout.SOUTH );
    fLayerPanel.setOpaque( false );
    // the Integer values are layer constraints, not indices
    layeredPane.add( pageRangePanel, Integer.valueOf( 0 ) );
    layeredPane.add( fLayerPanel, Integer.valueOf( 1 ) );
  }

  private void savePageRange() {
    ProfileManager.getSettings().put( "EXPORT_ALLPAGES", Boolean.toString( allPagesButton.isSelected() ) );
    // A field's value is null when it was cleared, for example by a non-positive page count; the
    // earlier stored number then stays.
    if( startPageField.getValue() != null ) {
      ProfileManager.getSettings().put( "EXPORT_PAGESTART", startPageField.getValue().toString() );
    }
    if( endPageField.getValue() != null ) {
      ProfileManager.getSettings().put( "EXPORT_PAGEEND", endPageField.getValue().toString() );
    }
    try {
      ProfileManager.saveSettings();
    } catch( IOException e ) {
      // Failure is only logged; the on-screen selection is unaffected.
      Startup.LOGGER_GUI.warn( "Cann't store the gui properties" );
    }
  }

  private void loadPageRange() {
    // Defaults are all pages with a range of 1 to 1; a stored start or end that is not an integer
    // makes parseInt throw NumberFormatException out of the constructor.
    allPagesButton.setSelected( Boolean.parseBoolean( ProfileManager.getSettings().getProperty( "EXPORT_ALLPAGES", "true" ) ) );
    startPageField.setNumber( Integer.parseInt( ProfileManager.getSettings().getProperty( "EXPORT_PAGESTART", "1" ) ) );
    endPageField.setNumber( Integer.parseInt( ProfileManager.getSettings().getProperty( "EXPORT_PAGEEND", "1" ) ) );
  }

  private void addListeners() {
    KeyAdapter k = new KeyAdapter() {
      @Override
      public void keyTyped( KeyEvent e ) {
        // Typing in either field switches to the range option and saves at once; if that button
        // was not yet selected, the item listener below also fires.
        pageRangeButton.setSelected( true );
        savePageRange();
      }
    };
    startPageField.addKeyListener( k );
    endPageField.addKeyListener( k );
    startPageField.addPropertyChangeListener( event -> {
      if( updating ) {
        return;
      }
      if( event.getPropertyName().equals( "value" ) ) {
        Number newVal = (Number)event.getNewValue();
        // A committed value that is null or outside 1..pageCount is undone by restoring the old
        // value; e.g. with pageCount 10, entering 12 brings back the previous number and no update
        // runs.
        if( pageCount > 0 && ( newVal == null || newVal.intValue() < 1 || newVal.intValue() > pageCount ) ) {
          startPageField.setValue( event.getOldValue() );
          return;
        }
        updatePageRange();
      }
    } );
    endPageField.addPropertyChangeListener( event -> {
      if( updating ) {
        return;
      }
      if( event.getPropertyName().equals( "value" ) ) {
        Number newVal = (Number)event.getNewValue();
        // Same bound check as for the start field.
        if( pageCount > 0 && ( newVal == null || newVal.intValue() < 1 || newVal.intValue() > pageCount ) ) {
          endPageField.setValue( event.getOldValue() );
          return;
        }
        updatePageRange();
      }
    } );
    FocusAdapter f = new FocusAdapter() {
      @Override
      public void focusGained( FocusEvent e ) {
        // Selecting later, after the focus event has been processed, keeps the field's own focus
        // handling from resetting the selection.
        SwingUtilities.invokeLater( () -> {
          ( (JTextComponent)e.getComponent() ).selectAll();
        } );
      }
    };
    startPageField.addFocusListener( f );
    endPageField.addFocusListener( f );
    DocumentListener dl = new DocumentListener() {
      @Override
      public void removeUpdate( DocumentEvent e ) {
        scheduleUpdate();
      }

      @Override
      public void insertUpdate( DocumentEvent e ) {
        scheduleUpdate();
      }

      @Override
      public void changedUpdate( DocumentEvent e ) {
        scheduleUpdate();
      }

      private void scheduleUpdate() {
        if( updating ) {
          return;
        }
        // Restarting on every change debounces typing: updatePageRange runs once, 1.2 s after the
        // last edit in either field.
        if( updateTimer.isRunning() ) {
          updateTimer.stop();
        }
        updateTimer.setInitialDelay( 1200 );
        updateTimer.start();
      }
    };
    startPageField.getDocument().addDocumentListener( dl );
    endPageField.getDocument().addDocumentListener( dl );
    ItemListener l = event -> {
      // Each event saves, but only SELECTED, and only outside setPageCount, pushes the range into
      // the attribute set.
      savePageRange();
      if( updating ) {
        return;
      }
      if( event.getStateChange() == ItemEvent.SELECTED ) {
        updatePageRange();
      }
    };
    allPagesButton.addItemListener( l );
    pageRangeButton.addItemListener( l );
  }

  /**
   * Sets the page count of the document and adjusts the page range fields to it.
   *
   * @param count the page count
   */
  public void setPageCount( int count ) {
    // Mutes the listeners so the field changes below neither revert values nor rebuild the
    // attribute.
    updating = true;
    PrintRequestAttributeSet printSet = settings.getPrintAttributes();
    int oldCount = pageCount;
    // Lifting the bounds to Integer.MAX_VALUE lets numbers copied from an existing PageRanges be
    // set even if they exceed the old or new count; the real bounds follow once count is stored.
    pageCount = Integer.MAX_VALUE;
    endPageField.setMaxValue( Integer.MAX_VALUE, true );
    startPageField.setMaxValue( Integer.MAX_VALUE, true );
    PageRanges pages = (PageRanges)printSet.get( PageRanges.class );
    boolean allSelected = false;
    if( pages != null && !allSelected ) {
      pageRangeButton.setSelected( true );
      int pageNr = -1;
      // next(-1) gives the lowest page and the loop walks to the highest, so ranges 2-4 and 7
      // become start 2 and end 7.
      pageNr = pages.next( pageNr );
      startPageField.setNumber( Integer.valueOf( pageNr ) );
      int pageNr2 = pageNr;
      while( ( pageNr = pages.next( pageNr ) ) != -1 ) {
        pageNr2 = pageNr;
      }
      endPageField.setNumber( Integer.valueOf( pageNr2 ) );
    } else {
      allPagesButton.setSelected( true );
    }
    allPagesButton.setText( Msg.getMsg( "Export.printerDialog.areaPages.pageRange.all",
                                        new Object[]{ Integer.valueOf( count ) } ) );
    pageCount = count;
    if( pageCount > 0 ) {
      // An empty end is filled with the last page and an end past the count is clamped; e.g. count
      // 5 with end 8 gives 5.
      if( endPageField.getText().isEmpty() ) {
        endPageField.setValue( Integer.valueOf( count ) );
      } else if( endPageField.getValue() != null && ( (Number)endPageField.getValue() ).intValue() > count ) {
        endPageField.setValue( Integer.valueOf( count ) );
      }
      endPageField.setMaxValue( count, true );
      // A start past the count is clamped to it, and an empty start becomes 1.
      if( startPageField.getValue() != null && ( (Number)startPageField.getValue() ).intValue() > count ) {
        startPageField.setValue( Integer.valueOf( count ) );
      } else if( startPageField.getText().isEmpty() ) {
        startPageField.setValue( Integer.valueOf( 1 ) );
      }
      startPageField.setMaxValue( count, true );
    } else {
      // Without a positive count both fields are emptied; savePageRange then keeps the stored
      // start and end.
      endPageField.setValue( null );
      startPageField.setValue( null );
    }
    // An end equal to the previous count follows the new one, so a range ending on the last page
    // keeps doing so; e.g. old count 10, end 10, new count 12 gives end 12.
    if( endPageField.getValue() != null && ( (Number)endPageField.getValue() ).intValue() == oldCount ) {
      endPageField.setValue( Integer.valueOf( count ) );
    }
    // No message on the first call (oldCount -1) or when the count is unchanged.
    if( oldCount != pageCount && oldCount != -1 ) {
      pageCountLabel.slideIn();
    }
    updating = false;
  }

  /**
   * Updates the {@link PrintRequestAttributeSet} with the currently selected page range.
   */
  public void updatePageRange() {
    PrintRequestAttributeSet printSet = settings.getPrintAttributes();
    if( allPagesButton.isSelected() ) {
      // Removing the attribute means all pages; an event fires only if a range was present before.
      boolean changed = printSet.containsKey( PageRanges.class );
      printSet.remove( PageRanges.class );
      if( changed ) {
        firePropertyChange( "pageRangeProperty", null, null );
      }
    } else {
      // While either field is empty the attribute set is left as it is.
      if( startPageField.getNumber() == null || endPageField.getNumber() == null ) {
        return;
      }
      int s = startPageField.getNumber().intValue();
      int e = endPageField.getNumber().intValue();
      // Reversed input is put in order: start 9 and end 3 give the range 3-9.
      PageRanges range = new PageRanges( Math.min( s, e ), Math.max( s, e ) );
      Attribute old = printSet.get( PageRanges.class );
      printSet.add( range );
      // Also true when no range existed before, since old is then null.
      if( !range.equals( old ) ) {
        firePropertyChange( "pageRangeProperty", null, range );
      }
    }
  }

  @Override
  public void setEnabled( boolean enabled ) {
    // Enabling the panel does not reach its children, so each control and label is switched
    // explicitly.
    super.setEnabled( enabled );
    allPagesButton.setEnabled( enabled );
    pageRangeButton.setEnabled( enabled );
    startPageField.setEnabled( enabled );
    endPageField.setEnabled( enabled );
    fromLabel.setEnabled( enabled );
    toLabel.setEnabled( enabled );
  }

}
