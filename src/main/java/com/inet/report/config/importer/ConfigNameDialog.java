package com.inet.report.config.importer;

import com.inet.config.ConfigHub;
import com.inet.config.Configuration;
import com.inet.lib.swing.TitlePanel;
import com.inet.lib.swing.UiUtils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import com.inet.report.config.license.LicenseMessages;

/**
 * Öffnet einen Dialog, um den Configurationsnamen einzugeben.
 */
public class ConfigNameDialog extends JDialog implements ActionListener, KeyListener {

  /**
   * SerialVersionUID
   */
  private static final long serialVersionUID = 1L;

  /**
   * Owner für den Dialog.
   */
  private Window owner;

  /**
   * Das Feld für den Namen der Configuration.
   */
  private JTextField nameField;

  /**
   * Das Feld für die Beschreibung der Configuration.
   */
  private JTextField descriptionField;

  /**
   * Das Ergebnis.
   */
  private int result = 0;

  /**
   * Die Auswahl des Scopes.
   */
  private JComboBox scopeCombo;

  /**
   * Scope für die neue Configuration.
   */
  private int scope;

  /**
   * Vorgeschlagener Name für die neue Configuration.
   */
  private String defaultName;

  /**
   * Konstante für abgebrochenen Dialog.
   */
  public static final int RESULT_CANCEL = 0;

  /**
   * Konstante für bestätigten Dialog.
   */
  public static final int RESULT_OK = 1;

  /**
   * Erzeugt einen Namedialog.
   * 
   * @param window Fenster, vor dem der Dialog dargestellt wird
   * @param scope Der Scope in den importiert wird
   * @param name der vorgeschlagene Namen für die neue Configuration.
   */
  public ConfigNameDialog( JFrame window , int scope , String name ) {
    // Both constructors do the same setup, and a null name becomes the base "new". buildUI must
    // run last because it reads scope and defaultName.
    super( window );
    owner = window;
    this.scope = scope;
    defaultName = ( name == null ? "new" : name );
    setTitle( LicenseMessages.getInstance().getMsg( "config_naming.dialogtitle" ) );
    // Being modal, setVisible(true) in showDialog blocks until a button or Escape hides the
    // dialog, so result is read only afterwards.
    setModal( true );
    buildUI();
  }

  /**
   * Erzeugt einen Namedialog.
   * 
   * @param window Fenster, vor dem der Dialog dargestellt wird
   * @param scope Der Scope in den importiert wird
   * @param name der vorgeschlagene Namen für die neue Configuration.
   */
  public ConfigNameDialog( JDialog window , int scope , String name ) {
    super( window );
    owner = window;
    this.scope = scope;
    defaultName = ( name == null ? "new" : name );
    setTitle( LicenseMessages.getInstance().getMsg( "config_naming.dialogtitle" ) );
    setModal( true );
    buildUI();
  }

  /**
   * Zeigt den Dialog an.
   * 
   * @return RESULT_OK bzw. RESULT_CANCEL;
   */
  public int showDialog() {
    // centerOnOwner packs first, so the real width and height are known before positioning.
    centerOnOwner();
    setName( "confignaming" );
    setVisible( true );
    // Closing the window by its frame control leaves result at RESULT_CANCEL, because only the
    // buttons and Escape change it.
    return result;
  }

  /**
   * Baut die Oberfläche auf.
   */
  private void buildUI() {
    getContentPane().setLayout( new BorderLayout() );

    // Platz für Titel
    TitlePanel title = new TitlePanel();
    title.setTitle( LicenseMessages.getInstance().getMsg( "config_naming.title" ) );
    title.setDescription( LicenseMessages.getInstance().getMsg( "config_naming.subtitle" ) );
    title.setIcon( ConfigImporter.loadIcon( "ConfigName_32.png" ) );

    getContentPane().add( title, BorderLayout.NORTH );

    // Buttonpanel
    JPanel p = new JPanel();
    p.setBorder( UiUtils.createBorder( SwingConstants.TOP ) );
    p.setLayout( new FlowLayout( FlowLayout.RIGHT, 10, 10 ) );

    JButton button = new JButton( LicenseMessages.getInstance().getMsg( "accept" ) );
    button.setName( "ok" );
    button.addActionListener( this );
    button.addKeyListener( this );
    p.add( button );

    JButton cancelButton = new JButton( LicenseMessages.getInstance().getMsg( "cancel" ) );
    cancelButton.setName( "cancel" );
    cancelButton.addActionListener( this );
    cancelButton.addKeyListener( this );
    p.add( cancelButton );

    getContentPane().add( p, BorderLayout.SOUTH );

    // Hauptkomponenten
    p = new JPanel( new GridBagLayout() );
    p.setBorder( new EmptyBorder( 10, 10, 10, 10 ) );
    // 1. Name
    JLabel label = new JLabel( LicenseMessages.getInstance().getMsg( "global.name" ) );
    p.add( label, new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 10 ), 0, 0 ) );
    nameField = new JTextField( 20 );
    nameField.setName( "tfname" );
    nameField.addKeyListener( this );
    p.add( nameField, new GridBagConstraints( 1, 0, 1, 1, 1.0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

    // 2. Description
    label = new JLabel( LicenseMessages.getInstance().getMsg( "global.description" ) );
    p.add( label, new GridBagConstraints( 0, 1, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 10, 0, 0, 10 ), 0, 0 ) );
    descriptionField = new JTextField( 20 );
    descriptionField.setName( "tfdescription" );
    descriptionField.addKeyListener( this );
    p.add( descriptionField, new GridBagConstraints( 1, 1, 1, 1, 1.0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 10, 0, 0, 0 ), 0, 0 ) );

    // 3. Scope
    label = new JLabel( LicenseMessages.getInstance().getMsg( "global.scope" ) );
    p.add( label, new GridBagConstraints( 0, 2, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 10, 0, 0, 10 ), 0, 0 ) );
    scopeCombo = new JComboBox<>();
    scopeCombo.setName( "cmbscope" );

    // nur die Scopes anbieten, in die gespeichert werden darf
    if( ConfigHub.isScopeWritable( 1 ) ) {
      scopeCombo.addItem( new ScopeItem( LicenseMessages.getInstance().getMsg( "config_select.system" ), 1 ) );

    }

    if( ConfigHub.isScopeWritable( 2 ) ) {
      scopeCombo.addItem( new ScopeItem( LicenseMessages.getInstance().getMsg( "config_select.user" ) + " ("
          + System.getProperty( "user.name" ) + ")", 2 ) );
    }
    scopeCombo.addKeyListener( this );
    // ScopeItem compares by identity. A requested scope not present in this combo is not selected,
    // so the first added item stays selected.
    ScopeItem item = ScopeItem.getItemForNumber( scope );
    if( item != null ) {
      scopeCombo.setSelectedItem( item );
    }
    p.add( scopeCombo, new GridBagConstraints( 1, 2, 1, 1, 1.0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 10, 0, 0, 0 ), 0, 0 ) );

    // Ermittelt den vorgeschlagenen Namen
    nameField.setText( suggestName() );

    getContentPane().add( p, BorderLayout.CENTER );

    // Enter in any field triggers OK through the default button.
    getRootPane().setDefaultButton( button );

    // listen for Esc to hit cancel
    addKeyListener( this );
  }

  /**
   * Ermittelt den vorgeschlagenen Namen.
   * 
   * @return der vorgeschlagene Name
   */
  private String suggestName() {
    ConfigHub configHub = ConfigHub.getInstance();

    Configuration[] systemConfigs = configHub.getConfigurations( 1 );
    Configuration[] userConfigs = configHub.getConfigurations( 2 );
    Configuration[] globalConfigs = configHub.getConfigurations( 4 );
    Configuration[] configurations = null;

    String name = null;
    // The suggestion is based on the scope actually selected, which may differ from the one passed
    // in.
    scope = ( (ScopeItem)scopeCombo.getSelectedItem() ).getNumber();

    // A scope other than 1, 2 or 4 searches an empty list, so every name counts as free.
    configurations = new Configuration[0];
    switch( scope ) {
      case 1:
        configurations = systemConfigs;
        break;
      case 2:
        configurations = userConfigs;
        break;
      case 4:
        configurations = globalConfigs;
        break;
    }

    // .. der vorgeschlagene Name
    name = defaultName;

    // Wenn "Default" nicht existiert, wird dieser Name vorgeschlagen
    if( !nameExists( configurations, "Default" ) ) {
      name = "Default";
    }

    // Wenn der Name bereits existiert, wird er verworfen
    if( nameExists( configurations, name ) ) {
      name = null;
    }

    // Der letzte Versuch, der vorgeschlagene Name notfalls mit angehängter Zahl
    if( name == null ) {
      name = defaultName;
      int nr = 0;
      // The counter starts at 1, and the loop ends because the list is finite.
      while( nameExists( configurations, name ) ) {
        nr++;
        name = defaultName + nr;
      }
    }

    return name;
  }

  /**
   * Überprüft, ob der Name in der Configuration existiert
   * 
   * @param configurations die zu durchsuchenden Configurationen
   * @param name der vorgeschlagene Name
   * @return ob dieser Name bereits vergeben ist
   */
  private boolean nameExists( Configuration[] configurations, String name ) {
    // ist der Name vergeben?
    for( Configuration config : configurations ) {
      // The comparison is exact and case-sensitive, with no trimming.
      if( config.getName().equals( name ) ) {
        return true;
      }
    }
    return false;
  }

  /**
   * Zentriert den Dialog auf seinem Owner.
   */
  private void centerOnOwner() {
    pack();
    if( owner != null ) {
      // Owner at x=100 with width 800 and a dialog of width 300 gives x = 100 + 400 - 150 = 350.
      // Without an owner the location is left as is.
      setLocation( owner.getLocation().x + owner.getWidth() / 2 - getWidth() / 2,
          owner.getLocation().y + owner.getHeight() / 2 - getHeight() / 2 );
    }
  }

  /**
   * Liefert den eingegebenen Namen.
   * 
   * @return der eingegebene Name
   */
  public String getConfigurationName() {
    return nameField.getText();
  }

  /**
   * Liefert die eingegebene Beschreibung.
   * 
   * @return die eingegebene Beschreibung
   */
  public String getDescription() {
    return descriptionField.getText();
  }

  /**
   * Liefer den Verarbeitungsscope.
   * 
   * @return der Scope
   */
  public int getScopeNumber() {
    return ( (ScopeItem)scopeCombo.getSelectedItem() ).getNumber();
  }

  @Override
  public void actionPerformed( ActionEvent e ) {

    if( e.getSource() instanceof JButton ) {
      JButton b = (JButton)e.getSource();
      if( b.getName().equals( "cancel" ) ) {
        result = RESULT_CANCEL;
        setVisible( false );
      }
      if( b.getName().equals( "ok" ) ) {
        // Only the exact empty string is rejected here. The availability lookup below uses the
        // trimmed text, while getConfigurationName returns it untrimmed.
        if( nameField.getText().equals( "" ) ) {
          JOptionPane.showMessageDialog( ConfigNameDialog.this,
              LicenseMessages.getInstance().getMsg( "config_naming.error.noname.msg" ),
              LicenseMessages.getInstance().getMsg( "config_naming.error.noname.title" ),
              JOptionPane.ERROR_MESSAGE );
        } else {
          // On a taken name the dialog stays open for editing. result becomes RESULT_OK only on
          // success.
          if( isNameAvailable( nameField.getText().trim(), getScopeNumber() ) ) {
            result = RESULT_OK;
            setVisible( false );
          } else {
            JOptionPane.showMessageDialog( owner,
                LicenseMessages.getInstance().getMsg( "config_select.error.nameExists.msg" ),
                LicenseMessages.getInstance().getMsg( "config_select.error.nameExists.title" ),
                JOptionPane.ERROR_MESSAGE );
          }
        }
      }
    }
  }

  /**
   * Überprüft, ob ein bestimmter configName im Scope scopeNumber bereits vergeben ist.
   * 
   * @param configName der Name, der getestet wird
   * @param scopeNumber der Namespace
   * @return true - Der Name ist nicht vergeben, false - der Name ist schon vergeben
   */
  public static boolean isNameAvailable( String configName, int scopeNumber ) {
    // A name is available exactly when the hub has no configuration with that name in that scope.
    Configuration cfg = ConfigHub.getInstance().getConfiguration( scopeNumber, configName );
    if( cfg == null ) {
      return true;
    }
    return false;
  }

  @Override
  public void keyPressed( KeyEvent e ) {
  }

  @Override
  public void keyReleased( KeyEvent e ) {
    // The listener sits on the dialog, both buttons, the fields and the combo, so Escape cancels
    // wherever focus is. It reacts on release, not on press.
    if( e.getKeyCode() == KeyEvent.VK_ESCAPE ) {
      result = RESULT_CANCEL;
      setVisible( false );
    }
  }

  @Override
  public void keyTyped( KeyEvent e ) {
  }

}
