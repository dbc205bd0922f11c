/*
 * Opens file and directory choosers as JavaFX dialogs instead of Swing ones, turning a
 * FileChooserDefintion into a JavaFX FileChooser or DirectoryChooser and passing the chosen files
 * to a consumer. The JavaFX toolkit is started on the first call, and each dialog is then built
 * and shown on the JavaFX application thread, so the consumer runs there after openFileChooser has
 * returned. If starting or scheduling JavaFX throws an Error, the factory marks JavaFX as disabled
 * and falls back to the superclass's Swing chooser. An optional modal parent is disabled while a
 * file dialog is open.
 */
package com.inet.pdfc.ui;

import com.inet.classloader.LoaderUtils;
import com.inet.pdfc.Startup;
import com.inet.pdfc.gui.GuiClassAnchor;
import com.inet.pdfc.gui.ModalParentComponent;
import com.inet.pdfc.gui.PDFCJFileChooser;
import com.inet.plugin.DependencyClassLoader;
import com.inet.swing.factory.DefaultFileChooserFactory;
import com.inet.swing.factory.FileChooserDefintion;
import com.sun.javafx.application.PlatformImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

import javax.swing.JFileChooser;

/**
 * JavaFX filechooser factory
 */
public class PDFCFileChooserFactory extends DefaultFileChooserFactory {

    static {
        // let the JavaFX packages be loaded by the updateable class loader
        if (GuiClassAnchor.class.getClassLoader() instanceof DependencyClassLoader) {
            // Both package prefixes are routed to the updateable loader, so the JavaFX classes
            // used below resolve through it rather than through the anchor's own loader.
            DependencyClassLoader loader = (DependencyClassLoader)GuiClassAnchor.class.getClassLoader();
            ClassLoader updateableClassLoader = LoaderUtils.getUpdateableClassLoader();
            loader.addClassLoader("com.sun.javafx", updateableClassLoader);
            loader.addClassLoader("javafx", updateableClassLoader);
        }
    }

    /**
     * Stays null until the first openFileChooser call, and while it is null the next call starts
     * the JavaFX toolkit.
     */
    private JFXPanel fxPanel = null;

    /**
     * Set to false only when JavaFX throws an Error, and never set back to true here.
     */
    private boolean javaFxEnabled = true;

    /**
     * May stay null, and then no component is disabled around file dialogs.
     */
    private ModalParentComponent modalParent = null;

    /**
     * @return true, if no error has occurred
     */
    public boolean isJavaFxEnabled() {
        return javaFxEnabled;
    }

    /**
     * @param modalParentComponent the top container
     */
    public void setModalParent(ModalParentComponent modalParentComponent) {
        modalParent = modalParentComponent;
    }

    @Override
    protected JFileChooser createFileChooser() {
        // The superclass fallback path uses this, so the Swing chooser is the PDFC variant.
        return new PDFCJFileChooser();
    }


    @Override
    public void openFileChooser(final FileChooserDefintion fileChooserDefintion, final Consumer<List<File>> consumer) {
        // Only Errors thrown on the calling thread reach the fallback below, while failures inside
        // the scheduled dialog code are logged instead.
        try {
            if (fxPanel == null) {
                PlatformImpl.startup(() -> {
                });
                // the panel is kept in a field so that the JavaFX toolkit stays initialized
                fxPanel = new JFXPanel();
            }
            // The dialog is created and shown asynchronously on the JavaFX thread, so this method
            // returns before the user makes a choice.
            Platform.runLater(() -> {
                try {
                    final List<File> selectedFiles = new ArrayList<>();

                    // Directory mode uses a DirectoryChooser, which does not apply the file
                    // filters, multiple selection or the save flag.
                    if (!fileChooserDefintion.isDirectoryAllowed()) {
                        FileChooser fileChooser = new FileChooser();
                        fileChooser.setTitle(fileChooserDefintion.getTitle());
                        if (fileChooserDefintion.getPosition() != null) {
                            // A position naming a file only pre-fills the file name and does not
                            // set an initial directory.
                            if (fileChooserDefintion.getPosition().isDirectory()) {
                                fileChooser.setInitialDirectory(fileChooserDefintion.getPosition());
                            } else {
                                fileChooser.setInitialFileName(fileChooserDefintion.getPosition().getName());
                            }
                        }
                        fileChooser.getExtensionFilters().clear();
                        // Each map entry becomes one extension filter, so a key "PDF" mapped to
                        // ["*.pdf"] gives a filter labelled PDF matching *.pdf. The entry whose
                        // key equals the selected filter name is preselected.
                        for (String name : fileChooserDefintion.getFileFilters().keySet()) {
                            javafx.stage.FileChooser.ExtensionFilter extensionFilter =
                                    new javafx.stage.FileChooser.ExtensionFilter(name, fileChooserDefintion
                                            .getFileFilters().get(name).toArray(new String[0]));
                            fileChooser.getExtensionFilters().add(extensionFilter);
                            if (name.equals(fileChooserDefintion.getSelectedFilterName())) {
                                fileChooser.setSelectedExtensionFilter(extensionFilter);
                            }
                        }
                        // The parent is disabled so the Swing window can't be used while the
                        // dialog is open. The finally block re-enables it and returns focus, even
                        // on cancel or failure.
                        if (modalParent != null) {
                            modalParent.setEnabled(false);
                        }
                        try {
                            if (fileChooserDefintion.isMultipleSelection()) {
                                List<File> pdfFiles = fileChooser.showOpenMultipleDialog(null);
                                // Null means the user cancelled, and returning here skips the
                                // consumer, so a cancel gives no callback rather than an empty
                                // list.
                                if (pdfFiles == null) {
                                    return;
                                }
                                selectedFiles.addAll(pdfFiles);
                            } else {
                                File loadFile;
                                if (fileChooserDefintion.isSaveDialog()) {
                                    loadFile = fileChooser.showSaveDialog(null);
                                } else {
                                    loadFile = fileChooser.showOpenDialog(null);
                                }
                                if (loadFile != null) {
                                    selectedFiles.add(loadFile);
                                } else {
                                    return;
                                }
                            }
                        } finally {
                            if (modalParent != null) {
                                modalParent.setEnabled(true);
                                modalParent.requestFocus();
                            }
                        }

                    } else {
                        DirectoryChooser pdfcOutputFolder = new DirectoryChooser();
                        // A position that is not a directory is ignored for directory selection.
                        if (fileChooserDefintion.getPosition() != null && fileChooserDefintion.getPosition().isDirectory()) {
                            pdfcOutputFolder.setInitialDirectory(fileChooserDefintion.getPosition());
                        }
                        pdfcOutputFolder.setTitle(fileChooserDefintion.getTitle());
                        final File selectedDirectory = pdfcOutputFolder.showDialog(null);
                        if (selectedDirectory != null) {
                            selectedFiles.add(selectedDirectory);
                        } else {
                            return;
                        }
                    }

                    consumer.accept(selectedFiles);
                } catch (Throwable th) {
                    Startup.LOGGER_GUI.warn(
                                            "An error has occurred for opening the java fx filechooser. Folder = "
                                                    + fileChooserDefintion.getPosition() + "\n" + th);
                }
            });
        } catch (Error e) {
            // Nothing in this class reads the flag, so later calls still try JavaFX first; it only
            // reports the failure to callers of isJavaFxEnabled.
            javaFxEnabled = false;
            Startup.LOGGER_GUI.warn("An error has occurred. An alternative filechooser will be used. " + e);
            super.openFileChooser(fileChooserDefintion, consumer);
        }
    }

}
