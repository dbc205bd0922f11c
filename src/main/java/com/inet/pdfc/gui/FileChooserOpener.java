/*
 * Opens a file chooser that fills one or both document slots of a FileSelectionPanel. The chooser
 * starts in the folder of the slot's current file, or else at the last saved location. It gets one
 * filter per registered DocumentFactory plus a catch-all filter. One chosen file goes into the
 * requested slot, and two or more fill input and then output. The first file's filter name and
 * path are then saved to the profile settings for the next call.
 */
package com.inet.pdfc.gui;

import com.inet.pdfc.PDFCCorePlugin;
import com.inet.pdfc.Startup;
import com.inet.pdfc.error.PdfcException;
import com.inet.pdfc.gui.config.ProfileManager;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.model.Document;
import com.inet.pdfc.plugin.interfaces.DocumentFactory;
import com.inet.persistence.RandomAccessRead;
import com.inet.plugin.ServerPluginManager;
import com.inet.swing.LaF;
import com.inet.swing.factory.FileChooserDefintion;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

public class FileChooserOpener {
    private FileSelectionPanel owner;
    /**
     * Shared catch-all that only supplies a filter name and the '*' pattern.
     */
    private static final AllFilesDocumentFactory ALL_FILES_FACTORY = new AllFilesDocumentFactory();

    public FileChooserOpener(FileSelectionPanel owner) {
        this.owner = owner;
    }

    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "SwingGui - locale execution")
    public void openFileChooser(final boolean leftSide) {
        final FileChooserDefintion filechooserDefinition = new FileChooserDefintion(Msg.getMsg("FileChooser.Title"), this.owner.getComponent());
        File inputFile = leftSide ? this.owner.getInputFile() : this.owner.getOutputFile();
        // Without a current file, the last saved path is used, defaulting to '.'.
        File startDir = inputFile != null ? inputFile : new File(ProfileManager.getSettings().getProperty("filechooser.startdir", "."));
        // A path that no longer exists falls back to the working directory.
        if (!startDir.exists()) {
            startDir = new File(".");
        }
        // A path naming a file is replaced by its parent directory; for a bare relative name such
        // as 'a.pdf' the parent is null, and the file itself becomes the position below.
        if (!startDir.isDirectory()) {
            startDir = startDir.getParentFile();
        }
        List<DocumentFactory> documentFactories = ServerPluginManager.getInstance().get(DocumentFactory.class);
        // The catch-all comes after the plugin factories, so its filter is added last in the loop.
        documentFactories.add(ALL_FILES_FACTORY);
        final String extensionName = ProfileManager.getSettings().getProperty("filechooser.extension", "pdf");
        for (final DocumentFactory factory : documentFactories) {
            // Each extension becomes a glob: 'pdf' gives '*.pdf', and the catch-all's '*' gives
            // '*.*'.
            filechooserDefinition.addFileFilter(factory.getDocumentTypeName(Locale.getDefault()), Arrays.asList((String[]) factory.getSupportedFileExtensions().stream().map(e -> {
                return "*." + e;
            }).toArray(size -> {
                return new String[size];
            })));
        }
        filechooserDefinition.setPosition(startDir != null ? startDir : inputFile);
        filechooserDefinition.setFileAllowed(true);
        filechooserDefinition.setDirectoryAllowed(false);
        filechooserDefinition.setMultipleSelection(true);
        // Restores, by name, the filter saved after the last selection, defaulting to 'pdf'.
        filechooserDefinition.setSelectedFilterName(extensionName);
        filechooserDefinition.setNumOfSelectedDocument(2);
        LaF.FILECHOOSERFACTORY.openFileChooser(filechooserDefinition, selectedFiles -> {
            // A cancelled or empty selection changes nothing and saves nothing.
            if (selectedFiles.isEmpty()) {
                return;
            }
            if (selectedFiles.size() == 1) {
                if (leftSide) {
                    this.owner.setInputFile(selectedFiles.get(0));
                } else {
                    this.owner.setOutputFile(selectedFiles.get(0));
                }
            } else if (selectedFiles.size() > 1) {
                this.owner.setInputFile(selectedFiles.get(0));
                this.owner.setOutputFile(selectedFiles.get(1));
            }
            try {
                File file = selectedFiles.get(0);
                // 46 is '.'. The suffix keeps the dot, so 'report.pdf' gives '.pdf', which the
                // definition maps back to a filter name; names without a dot leave the saved
                // filter unchanged.
                int extensionIndex = file.getName().lastIndexOf(46);
                String selectedExtension = extensionIndex >= 0 ? filechooserDefinition.getNameForExtension(file.getName().substring(extensionIndex)) : null;
                if (selectedExtension != null) {
                    ProfileManager.getSettings().put("filechooser.extension", selectedExtension);
                }
                // Stores the file's own path; on the next call that path is not a directory, so
                // its parent folder becomes the start.
                ProfileManager.getSettings().setProperty("filechooser.startdir", file.getAbsolutePath());
                ProfileManager.saveSettings();
            } catch (IOException e2) {
                Startup.LOGGER_GUI.error(e2);
            }
        });
    }

    /**
     * Serves only as a chooser filter and reads nothing, returning false from every canRead and
     * null from readDocumentReduced.
     */
    private static class AllFilesDocumentFactory implements DocumentFactory {
        @Override
        public String getDocumentTypeName(Locale locale) {
            return PDFCCorePlugin.MSG.getMsg(locale, "documentreader.type.allfiles", new Object[0]);
        }

        @Override
        public Set<String> getSupportedFileExtensions() {
            return new HashSet(Arrays.asList("*"));
        }

        public boolean canRead(String userFileName, RandomAccessRead document) {
            return false;
        }

        @Override
        public boolean canRead(String userFileName, byte[] document) {
            return false;
        }

        @Override
        public boolean canRead(String userFileName, File document) {
            return false;
        }

        public Document readDocumentReduced(String userFileName, RandomAccessRead document, String password, DocumentFactory.FEATURE... requiredFeatures) throws DocumentFactory.PasswordException, PdfcException {
            return null;
        }
    }
}
