package com.inet.report.config.importer;

import java.awt.Cursor;
import java.awt.Window;
import java.io.File;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import com.inet.report.config.license.LicenseMessages;

/**
 * Steuert den Importablauf.
 */
public class ConfigImporter {

  /**
   * Owner des importers
   */
  private Window owner;

  /**
   * Der Importzielscope
   */
  private int scope;

  /**
   * Erzeugt den Importhelfer.
   * 
   * @param owner Owner des importers
   * @param scope Der Importzielscope
   * @param filename die Datei, die gleich importiert werden soll oder null, um nach dem Dateinamen zu fragen.
   */
  public ConfigImporter( Window owner, int scope , String filename ) {
    this.owner = owner;
    this.scope = scope;
    // A filename only skips the chooser when it names an existing, readable regular file. Null, a
    // missing path or a directory falls back to the file chooser instead of failing.
    if( filename != null ) {
      File file = new File( filename );
      if( file.exists() && file.isFile() && file.canRead() ) {
        importFile( file );
      } else {
        chooseFile();
      }
    } else {
      chooseFile();
    }
  }

  /**
   * Lädt ein Icon und gibt dieses zurück
   * 
   * @param filename Dateiname des Icons
   * @return ImageIcon - das geladene Icon oder null
   */
  public static ImageIcon loadIcon( String filename ) {
    // Icons are classpath resources under a fixed package path. A missing resource yields null
    // rather than an exception, so callers must accept a null icon.
    URL url = ConfigImporter.class.getResource( "/com/inet/report/config/icons/" + filename );
    if( url != null ) {
      return new ImageIcon( url );
    }
    return null;
  }

  /**
   * Zeigt den FileChooser an und importiert die gewählte Datei.
   */
  private void chooseFile() {

    JFileChooser chooser = new JFileChooser();
    chooser.setDialogTitle( LicenseMessages.getInstance().getMsg( "filechooser.title.import" ) );
    chooser.setDialogType( JFileChooser.OPEN_DIALOG );
    chooser.setFileSelectionMode( JFileChooser.FILES_ONLY );
    chooser.setMultiSelectionEnabled( false );
    chooser.setAcceptAllFileFilterUsed( true );

    // Erzeugt einen neuen Filefilter für diesen Dateichooser:
    javax.swing.filechooser.FileFilter filter = new javax.swing.filechooser.FileFilter() {

      @Override
      public String getDescription() {
        return "Properties (*.properties)";
      }

      @Override
      public boolean accept( File f ) {
        // Directories must be accepted so the user can navigate. The suffix test is
        // case-sensitive, so other spellings of the suffix only show under the accept-all filter,
        // which stays enabled.
        if( f.isDirectory() || f.getName().endsWith( ".properties" ) ) {
          return true;
        }
        return false;
      }
    };

    chooser.setFileFilter( filter );

    
    int ret = chooser.showDialog( owner, LicenseMessages.getInstance().getMsg( "filechooser.button.import" ) );

    switch( ret ) {
      case JFileChooser.APPROVE_OPTION:
          File file = chooser.getSelectedFile();
          // A hand-typed name that does not exist shows an error instead of importing. Cancel and
          // error results close without a message.
          if( file != null && file.exists() ){
              importFile( file );
          } else {
              JOptionPane.showMessageDialog( owner, LicenseMessages.getInstance().getMsg( "configimport.import.error.noFile.msg" ), LicenseMessages.getInstance().getMsg( "configimport.import.error.noFile.title" ), JOptionPane.ERROR_MESSAGE );
          }
        break;
      
      case JFileChooser.CANCEL_OPTION:
        break;
        
      case JFileChooser.ERROR_OPTION:
        break;

      default:
        break;
    }
  }

  /**
   * Importiert die Configurationsdatei in das System
   * 
   * @param file Die zu importierende Datei
   */
  private void importFile( File file ) {
    String name = file.getName();
    // The name is cut at the first dot, not the last: "my.config.properties" becomes "my". A dot
    // at index 0 keeps the whole name, so ".properties" stays ".properties".
    if( name.indexOf( "." ) > 0 ) {
      name = name.substring( 0, name.indexOf( "." ) );
    }
    ConfigNameDialog nameDialog = null;
    // ConfigNameDialog only has JFrame and JDialog constructors. Any other Window, or null, gets
    // an ownerless dialog; the cast picks the JFrame constructor.
    if( owner instanceof JFrame ) {
      nameDialog = new ConfigNameDialog( (JFrame)owner, scope, name );
    }
    if( owner instanceof JDialog ) {
      nameDialog = new ConfigNameDialog( (JDialog)owner, scope, name );
    }
    if( nameDialog == null ) {
      nameDialog = new ConfigNameDialog( (JFrame)null, scope, name );
    }
    if(owner != null){
        // The wait cursor is set before the modal dialog blocks, and it is reset after both the OK
        // and the cancel path.
        owner.setCursor( new Cursor(Cursor.WAIT_CURSOR ) );
    }
    int result = nameDialog.showDialog();
    if( result == ConfigNameDialog.RESULT_OK ) {
      String configName = nameDialog.getConfigurationName();
      String description = nameDialog.getDescription();
      int s = nameDialog.getScopeNumber();

      // The import uses the scope chosen in the dialog, not the one given to this class. The
      // dialog is disposed only after the import call returns.
      new DataSourceImporter( owner, s, configName, description, file, true );

      nameDialog.dispose();
    } else {
      nameDialog.dispose();
    }
    if(owner != null){
        owner.setCursor( new Cursor(Cursor.DEFAULT_CURSOR ) );
    }
  }

}
