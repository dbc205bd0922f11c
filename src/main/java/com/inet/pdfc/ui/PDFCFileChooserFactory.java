/*
 * Opens JavaFX native file, save and directory choosers from Swing, and falls back to the
 * inherited Swing chooser when an Error occurs while starting JavaFX or scheduling the dialog. The
 * static block makes JavaFX packages loadable through the updateable class loader when a
 * DependencyClassLoader has loaded the chooser classes. The first call starts the FX runtime and
 * creates a JFXPanel. Each dialog then runs on the FX application thread, which is also where the
 * callback is invoked. While a file dialog is open, the optional owner window is disabled.
 */
package com.inet.pdfc.ui;

import com.inet.classloader.LoaderUtils;
import com.inet.pdfc.Startup;
import com.inet.pdfc.gui.FileChooser2;
import com.inet.pdfc.gui.FileChooserOpener;
import com.inet.pdfc.gui.MainWindow;
import com.inet.plugin.DependencyClassLoader;
import com.inet.swing.factory.DefaultFileChooserFactory;
import com.inet.swing.factory.FileChooserDefintion;
import com.sun.javafx.application.PlatformImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

import javax.swing.JFileChooser;

/**
 * Filechooser with opportunity to use javafx filechooser
 */
public class PDFCFileChooserFactory extends DefaultFileChooserFactory
{

    /**
     * Created on the first call together with the FX runtime start; while it is non-null the
     * startup is not repeated.
     */
    private JFXPanel fxPanel = null;

    /**
     * Set to false once startup fails. openFileChooser itself does not read it; it is only
     * reported through isFxAvailable.
     */
    private boolean fxAvailable = true;

    private MainWindow ownerFrame = null;

    static
    {
        // Both JavaFX package prefixes are routed to the updateable loader so that the javafx
        // imports of this class can be resolved.
        if( (Object)FileChooserOpener.class.getClassLoader() instanceof DependencyClassLoader )
        {
            DependencyClassLoader classLoader = (DependencyClassLoader)(Object)FileChooserOpener.class.getClassLoader();
            ClassLoader updateClassLoader = LoaderUtils.getUpdateableClassLoader();
            classLoader.addClassLoader( "com.sun.javafx", updateClassLoader );
            classLoader.addClassLoader( "javafx", updateClassLoader );
        }
    }

    /**
     * is fx filechooser implementation available?
     * 
     * @return if true, fx filechooser will be used
     */
    public boolean isFxAvailable()
    {
        return fxAvailable;
    }

    /**
     * Set the owner frame that is disabled while the fx filechooser is shown
     * 
     * @param frame the owner frame
     */
    public void setOwnerFrame( MainWindow frame )
    {
        this.ownerFrame = frame;
    }

    /**
     * Create the swing filechooser
     *
     * @return the filechooser
     */
    protected JFileChooser createFileChooser()
    {
        // Supplies a FileChooser2 as the Swing chooser implementation.
        return new FileChooser2();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void openFileChooser( FileChooserDefintion definition, Consumer<List<File>> filesCallback )
    {
        try
        {
            if( fxPanel == null )
            {
                PlatformImpl.startup( () -> {
                } );
                fxPanel = new JFXPanel();
            }
            // Everything below runs on the FX application thread, so the callback also runs there
            // and not on the Swing event thread.
            Platform.runLater( () -> {
                try
                {
                    List<File> files = new ArrayList<>();
                    // File mode supports open, save and multi-select; directory mode is handled in
                    // the else branch.
                    if( !definition.isDirectoryAllowed() )
                    {
                        FileChooser chooser = new FileChooser();
                        chooser.setTitle( definition.getTitle() );
                        if( definition.getPosition() != null )
                        {
                            if( definition.getPosition().isDirectory() )
                            {
                                chooser.setInitialDirectory( definition.getPosition() );
                            }
                            else
                            {
                                // For a file position only its name is preset; the initial
                                // directory is left unchanged in that case.
                                chooser.setInitialFileName( definition.getPosition().getName() );
                            }
                        }
                        chooser.getExtensionFilters().clear();
                        // Each map entry becomes one filter whose name is the key and whose
                        // patterns are the list values; the filter whose name equals
                        // getSelectedFilterName is preselected.
                        for( String filterName : (Set<String>)(Set<?>)definition.getFileFilters().keySet() )
                        {
                            FileChooser.ExtensionFilter filter =
                                new FileChooser.ExtensionFilter( filterName,
                                                                 ( (List<?>)definition.getFileFilters().get( filterName ) )
                                                                         .toArray( new String[0] ) );
                            chooser.getExtensionFilters().add( filter );
                            if( filterName.equals( definition.getSelectedFilterName() ) )
                            {
                                chooser.setSelectedExtensionFilter( filter );
                            }
                        }
                        if( ownerFrame != null )
                        {
                            // The owner window is disabled because the dialog is shown with a null
                            // owner and therefore cannot block it.
                            ownerFrame.setEnabled( false );
                        }
                        try
                        {
                            // Multiple selection always shows an open dialog, even if isSaveDialog
                            // is true.
                            if( definition.isMultipleSelection() )
                            {
                                List<File> selectedFiles = chooser.showOpenMultipleDialog( null );
                                if( selectedFiles == null )
                                {
                                    // Cancelling returns without calling the callback, so callers
                                    // receive nothing rather than an empty list.
                                    return;
                                }
                                files.addAll( selectedFiles );
                            }
                            else
                            {
                                File file = definition.isSaveDialog() ? chooser.showSaveDialog( null )
                                        : chooser.showOpenDialog( null );
                                if( file != null )
                                {
                                    files.add( file );
                                }
                                else
                                {
                                    return;
                                }
                            }
                        }
                        finally
                        {
                            // Runs on every path, including cancel and exceptions, so the owner
                            // window is always enabled again and focused.
                            if( ownerFrame != null )
                            {
                                ownerFrame.setEnabled( true );
                                ownerFrame.requestFocus();
                            }
                        }
                    }
                    else
                    {
                        DirectoryChooser chooser = new DirectoryChooser();
                        if( definition.getPosition() != null && definition.getPosition().isDirectory() )
                        {
                            chooser.setInitialDirectory( definition.getPosition() );
                        }
                        chooser.setTitle( definition.getTitle() );

                        // The directory dialog does not disable the owner window.
                        File directory = chooser.showDialog( null );
                        if( directory != null )
                        {
                            files.add( directory );
                        }
                        else
                        {
                            return;
                        }
                    }
                    filesCallback.accept( files );
                }
                catch( Throwable ex )
                {
                    // Failures inside the dialog are only logged; the callback is not called and
                    // no Swing fallback is tried.
                    Startup.LOGGER_GUI.warn( "An error has occurred for opening the java fx filechooser. Folder = "
                        + definition.getPosition() + "\n" + ex );
                }
            } );
        }
        catch( Error err )
        {
            // Only Errors raised while starting JavaFX or scheduling the dialog reach this block;
            // the request is then served by the Swing chooser.
            fxAvailable = false;
            Startup.LOGGER_GUI.warn( "An error has occurred. An alternative filechooser will be used. " + err );
            super.openFileChooser( definition, filesCallback );
        }
    }

}
