/*
 * Lets the user pick landscape or portrait and keeps that choice in three places: the two radio
 * buttons, the EXPORT_ORIENTATION profile setting, and the print attribute set supplied by the
 * ExportPanel. The constructor builds the buttons, then loadOrientation reads the saved setting,
 * selects the matching button and writes the orientation into the attribute set. Listeners are
 * attached only after that, so loading neither saves back nor fires a change. Later toggles save
 * the choice and, through updateOrientation, replace the attribute and fire an
 * "orientationProperty" change on this panel.
 */
package com.inet.pdfc.gui.export;

import com.inet.pdfc.Startup;
import com.inet.pdfc.gui.config.ProfileManager;
import com.inet.pdfc.i18n.Msg;

import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;

import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.OrientationRequested;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

/**
 * A picker for picking the orientation of a document
 */
public class OrientationPanel extends JPanel {

  /**
   * When true, item events still save the choice but skip updateOrientation.
   */
  private boolean updating;

  private JRadioButton portraitButton;

  private JRadioButton landscapeButton;

  private ExportPanel settings;

  /**
   * Creates a new {@link OrientationPanel}
   *
   * @param settings the settings
   */
  public OrientationPanel( ExportPanel settings ) {
    this.settings = settings;
    // The buttons must exist before loadOrientation selects one of them.
    buildLayout();
    loadOrientation();
    addListeners();
  }

  private void buildLayout() {
    GroupLayout layout = new GroupLayout( this );
    setLayout( layout );
    TitledBorder border = new TitledBorder( Msg.getMsg( "Export.printerDialog.areaOrientation.title" ) ) {
      @Override
      public Insets getBorderInsets( Component c, Insets insets ) {
        insets = super.getBorderInsets( c, insets );
        // Takes two pixels off the titled border's bottom inset, tightening the space below the
        // buttons.
        insets.bottom -= 2;
        return insets;
      }
    };
    border.setTitleColor( Color.black );
    setBorder( BorderFactory.createCompoundBorder( BorderFactory.createEmptyBorder( 2, 5, 5, 0 ), border ) );
    // Wraps the compound border once more to add 5 px below it, giving from outside in: a 2/5/5/0
    // margin, the titled frame, then 5 px of bottom padding.
    setBorder( BorderFactory.createCompoundBorder( getBorder(), BorderFactory.createEmptyBorder( 0, 0, 5, 0 ) ) );
    setOpaque( false );
    portraitButton = new JRadioButton( Msg.getMsg( "Export.exportPanel.exportType.pdf.portrait" ) );
    landscapeButton = new JRadioButton( Msg.getMsg( "Export.exportPanel.exportType.pdf.landscape" ) );
    // Landscape is only the initial state; loadOrientation sets the stored choice right after.
    landscapeButton.setSelected( true );
    ButtonGroup orientationGroup = new ButtonGroup();
    orientationGroup.add( portraitButton );
    orientationGroup.add( landscapeButton );
    layout.setHorizontalGroup( layout.createParallelGroup().addGroup( layout.createSequentialGroup()
                                                                          .addComponent( landscapeButton )
                                                                          .addComponent( portraitButton ) ) );
    layout.setVerticalGroup( layout.createSequentialGroup().addGroup( layout.createParallelGroup()
                                                                          .addComponent( landscapeButton )
                                                                          .addComponent( portraitButton ) ) );
  }

  private void saveOrientation() {
    // Stores "true" for landscape and "false" for portrait, the format loadOrientation parses
    // back.
    ProfileManager.getSettings().put( "EXPORT_ORIENTATION", Boolean.toString( landscapeButton.isSelected() ) );
    try {
      ProfileManager.saveSettings();
    } catch( IOException e ) {
      // A failed write is only logged; the selection and the attribute set keep the new value.
      Startup.LOGGER_GUI.warn( "Cann't store the gui properties" );
    }
  }

  private void loadOrientation() {
    // A missing key defaults to "true", so a fresh profile starts in landscape; any value other
    // than "true" (ignoring case) means portrait.
    boolean landscape = Boolean.parseBoolean( ProfileManager.getSettings().getProperty( "EXPORT_ORIENTATION", "true" ) );
    landscapeButton.setSelected( landscape );
    portraitButton.setSelected( !landscape );
    PrintRequestAttributeSet printSet = settings.getPrintAttributes();
    if( landscape ) {
      // Adding to an attribute set replaces any earlier OrientationRequested, because a set holds
      // one value per category.
      printSet.add( OrientationRequested.LANDSCAPE );
    } else {
      printSet.add( OrientationRequested.PORTRAIT );
    }
  }

  private void addListeners() {
    ItemListener l = event -> {
      // A toggle fires DESELECTED on one button and SELECTED on the other, so this saves twice,
      // but only the SELECTED event goes on to updateOrientation.
      saveOrientation();
      if( updating ) {
        return;
      }
      if( event.getStateChange() == ItemEvent.SELECTED ) {
        updateOrientation();
      }
    };
    landscapeButton.addItemListener( l );
    portraitButton.addItemListener( l );
  }

  /**
   * Updates the {@link PrintRequestAttributeSet} if the selected orientation was changed.
   */
  public void updateOrientation() {
    PrintRequestAttributeSet printSet = settings.getPrintAttributes();
    // Null when no orientation has been put into the set yet.
    OrientationRequested ori = (OrientationRequested)printSet.get( OrientationRequested.class );
    // PORTRAIT is written only when the current value is absent or a landscape variant, so
    // reselecting the current orientation adds nothing and fires no event; e.g. LANDSCAPE with
    // portrait selected becomes PORTRAIT and fires LANDSCAPE to PORTRAIT.
    if( ( ori == null || ori == OrientationRequested.LANDSCAPE || ori == OrientationRequested.REVERSE_LANDSCAPE ) && portraitButton.isSelected() ) {
      printSet.add( OrientationRequested.PORTRAIT );
      firePropertyChange( "orientationProperty", ori, OrientationRequested.PORTRAIT );
    }
    // The button group allows at most one selected button, so at most one of the two branches
    // runs.
    if( ( ori == null || ori == OrientationRequested.PORTRAIT || ori == OrientationRequested.REVERSE_PORTRAIT )
        && landscapeButton.isSelected() ) {
      printSet.add( OrientationRequested.LANDSCAPE );
      firePropertyChange( "orientationProperty", ori, OrientationRequested.LANDSCAPE );
    }
  }

  @Override
  public void setEnabled( boolean enabled ) {
    // Enabling the panel does not reach its child components, so each button is switched
    // explicitly.
    super.setEnabled( enabled );
    landscapeButton.setEnabled( enabled );
    portraitButton.setEnabled( enabled );
  }
}
