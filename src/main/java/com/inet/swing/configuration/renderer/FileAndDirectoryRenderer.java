/*
 * Edits a file or directory path as text, with a "..." button that opens a file chooser starting
 * at the nearest existing folder of the typed path. The chosen path is written back into the text
 * box and confirmed at once. Whether directories or files are chosen, and which filters are
 * offered, come from the constructor arguments or from a FileConfigProperty.
 */
package com.inet.swing.configuration.renderer;

import com.inet.config.structure.model.FileConfigProperty;
import com.inet.swing.LaF;
import com.inet.swing.configuration.util.DataFactory;
import com.inet.swing.configuration.util.FormattedTextBox;
import com.inet.swing.factory.FileChooserDefintion;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;

/**
 * Render property to choose a file or directory
 *
 */
public class FileAndDirectoryRenderer extends AbstractInputBoxRenderer<String> implements ActionListener {

  /**
   * Assigned by createTextComponent during the superclass constructor; having no initializer keeps
   * that value from being reset once the superclass constructor returns.
   */
  private FormattedTextBox tb;

  private boolean isDirectory;

  private String[] filters;

  /**
   * Create an instance
   *
   * @param propertyKey {@link ConfigProperty}'s key
   * @param dataFactory {@link DataFactory}
   * @param fileConfigProperty the fileConfigProperty
   * @param noLabel if true, the label is not added to the panel
   */
  public FileAndDirectoryRenderer( String propertyKey, DataFactory dataFactory, FileConfigProperty fileConfigProperty, boolean noLabel ) {
    // Only the type "Directory" selects directory mode; any other type, such as "File", selects
    // files.
    this( propertyKey, dataFactory, "Directory".equals( fileConfigProperty.getType() ), noLabel );
    // Filters are set after the chained constructor, so they are only read later, when the button
    // is clicked.
    filters = fileConfigProperty.getFilter();
  }

  /**
   * Create an instance
   *
   * @param propertyKey {@link ConfigProperty}'s key
   * @param dataFactory {@link DataFactory}
   * @param isDirectory if true, a directory is selected
   * @param noLabel if true, the label is not added to the panel
   */
  public FileAndDirectoryRenderer( String propertyKey, DataFactory dataFactory, boolean isDirectory, boolean noLabel ) {
    super( propertyKey, dataFactory, noLabel );
    this.isDirectory = isDirectory;
    // tb already exists here because the superclass constructor created it.
    refreshValue();
  }

  /**
   * @see com.inet.swing.configuration.renderer.AbstractInputBoxRenderer#createTextComponent()
   */
  @Override
  protected FormattedTextBox createTextComponent() {
    tb = new FormattedTextBox( false );
    if( LaF.DIALOGFACTORY.getForegroundColor() != null ) {
      tb.setForeground( LaF.DIALOGFACTORY.getForegroundColor() );
    }
    return tb;
  }

  /**
   * @see com.inet.swing.configuration.renderer.AbstractInputBoxRenderer#getEnteredValue()
   */
  @Override
  protected String getEnteredValue() {
    return tb.getText();
  }

  /**
   * @see com.inet.swing.configuration.renderer.AbstractInputBoxRenderer#createButton()
   */
  @Override
  public Component createButton() {
    JButton button = LaF.BUTTONFACTORY.createPlainButton( "..." );
    button.addActionListener( this );
    if( isDirectory ) {
      button.setToolTipText( MSG_RENDERER.getMsg( "filechooser.set.directory" ) );
    } else {
      button.setToolTipText( MSG_RENDERER.getMsg( "filechooser.set.file" ) );
    }
    return button;
  }

  @Override
  public void actionPerformed( ActionEvent e ) {
    String title = ( isDirectory ) ? MSG_RENDERER.getMsg( "filechooser.set.directory" ) : MSG_RENDERER.getMsg( "filechooser.set.file" );
    File lastEnteredDir = new File( getEnteredValue() );
    // Walks up to the nearest existing ancestor. Example: "/data/old/report.pdf" with only "/data"
    // present starts the chooser in "/data". A path with no existing ancestor ends at its top-most
    // parent.
    while( !lastEnteredDir.exists() && lastEnteredDir.getParentFile() != null ) {
      lastEnteredDir = lastEnteredDir.getParentFile();
    }

    FileChooserDefintion fileChooserDefintion = new FileChooserDefintion( title, this );
    fileChooserDefintion.setDirectoryAllowed( isDirectory );
    fileChooserDefintion.setFileAllowed( !isDirectory );
    fileChooserDefintion.setPosition( lastEnteredDir );
    // Files use a save dialog, so a file that does not exist yet can be named.
    fileChooserDefintion.setSaveDialog( !isDirectory );
    fileChooserDefintion.setButtonText( MSG_RENDERER.getMsg( "filechooser.select" ) );
    if( filters != null ) {
      int index = 0;
      for( String filter : filters ) {
        // Filters are named "Typ", "Typ1", "Typ2" and so on, in array order.
        fileChooserDefintion.addFileFilter( "Typ" + ( index == 0 ? "" : index ), filter );
        index++;
      }
    }
    LaF.FILECHOOSERFACTORY.openFileChooser( fileChooserDefintion, ( files ) -> {
        if( !files.isEmpty() ) {
          File selectedFile = files.get( 0 );
          // Only the first selected file is used; a directory gets a trailing separator. The
          // setText update does not confirm on its own without focus, so the change is confirmed
          // explicitly.
          tb.setText( selectedFile.getPath() + ( selectedFile.isDirectory() ? File.separator : "" ) );
          valueChangedConfirmed();
        }
      } );
  }

  public boolean isDirectory() {
    return isDirectory;
  }

  @Override
  public void refreshValue() {
    // The property value is assumed to be a String; a different type fails this cast.
    tb.setText( (String)getProperty().getValue() );
  }
}
