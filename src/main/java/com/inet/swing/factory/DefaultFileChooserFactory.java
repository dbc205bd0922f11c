/*
 * Shows a modal Swing file chooser set up from a FileChooserDefintion and passes the chosen files
 * to a callback. openFileChooser copies the title, dialog type, multi-selection, selection mode,
 * start position and extension filters onto a new chooser. For open dialogs that accept files, it
 * keeps the approve button disabled until the selection fits the allowed kinds and count. After
 * the dialog closes, the consumer is called once, on the calling thread, with the result list.
 */
package com.inet.swing.factory;

import com.inet.annotations.InternalApi;
import com.inet.swing.LaF;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * Simple default JFileChooser implementation.
 */
@InternalApi
public class DefaultFileChooserFactory {

  protected JFileChooser createFileChooser() {
    return new JFileChooser();
  }

  public void openFileChooser(FileChooserDefintion defintion, Consumer<List<File>> consumer) {
    // The chooser comes from the factory registered in LaF, not from this instance, so an override
    // of createFileChooser takes effect only when that subclass is the registered one.
    final JFileChooser fc = LaF.FILECHOOSERFACTORY.createFileChooser();

    fc.setDialogTitle(defintion.getTitle());
    fc.setDialogType(defintion.isSaveDialog() ? JFileChooser.SAVE_DIALOG : JFileChooser.OPEN_DIALOG);

    fc.setMultiSelectionEnabled(defintion.isMultipleSelection());
    // set selection mode
    if (defintion.isFileAllowed() && !defintion.isDirectoryAllowed()) {
      fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
    } else if (!defintion.isFileAllowed() && defintion.isDirectoryAllowed()) {
      fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    } else {
      fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
    }

    // set start point
    if (defintion.getPosition() != null) {
      // A directory becomes the folder shown. A file path is preselected only when it exists or
      // when saving, since a save may name a file that does not exist yet.
      if (defintion.getPosition().isDirectory()) {
        fc.setCurrentDirectory(defintion.getPosition());
      } else if (defintion.isSaveDialog() || defintion.getPosition().exists()) {
        fc.setSelectedFile(defintion.getPosition());
      }
    }

    // The button check runs for open dialogs except directory-only ones; save dialogs and pure
    // folder pickers keep the chooser's own button behaviour.
    if (!defintion.isSaveDialog() && (!defintion.isDirectoryAllowed() || defintion.isFileAllowed())) {
      // Starting state: enabled only if the start position is an existing entry of an allowed
      // kind, and disabled when there is no position.
      boolean buttonEnabled = defintion.getPosition() != null
          && ((defintion.getPosition().isFile() && defintion.isFileAllowed())
              || (defintion.getPosition().isDirectory() && defintion.isDirectoryAllowed()));
      fc.getUI().getDefaultButton(fc).setEnabled(buttonEnabled);

      // Reacts to every property change, not only selection changes, and recounts the whole
      // selection each time.
      fc.addPropertyChangeListener((PropertyChangeEvent evt) -> {
        // selection change
        JButton fcjb = fc.getUI().getDefaultButton(fc);
        if (fcjb != null) {
          // Merging into a set keeps the single selected file from being counted twice when it
          // also appears in getSelectedFiles. Anything that is not a regular file, including a
          // path that does not exist, counts as a folder.
          Set<File> selectedFiles = new HashSet<>(Arrays.asList(fc.getSelectedFiles()));
          if (fc.getSelectedFile() != null) {
            selectedFiles.add(fc.getSelectedFile());
          }
          int selectedFileCount = 0;
          int selectedFolderCount = 0;
          int selectedCount = 0;
          for (File selectedFile : selectedFiles) {
            if (selectedFile.isFile()) {
              selectedFileCount++;
            } else {
              selectedFolderCount++;
            }

          }
          selectedCount += defintion.isFileAllowed() ? selectedFileCount : 0;
          selectedCount += defintion.isDirectoryAllowed() ? selectedFolderCount : 0;
          // A limit of -1 means no upper bound. Example: with a limit of 2 and three allowed files
          // selected, 3 > 2, so the button is disabled.
          boolean maxNumOfDoc = defintion.getNumOfSelectedDocument() == -1 ? true
              : selectedCount <= defintion.getNumOfSelectedDocument();

          // At least one entry of an allowed kind must be selected.
          fcjb.setEnabled(selectedCount > 0 && maxNumOfDoc);
        }
      });
    }

    // add filters
    if (!defintion.getFileFilters().isEmpty()) {
      for (FileFilter choosableFileFilter : fc.getChoosableFileFilters()) {
        fc.removeChoosableFileFilter(choosableFileFilter);
      }
      FileFilter selectedFilter = null;
      for (String name : defintion.getFileFilters().keySet()) {
        final String[] ext = defintion.getFileFilters().get(name).toArray(new String[0]);
        // Example: the name "Images" with ["png", "jpg"] gives "Images (png, jpg)"; a single
        // extension gives "Images (png)".
        final String filterName = name + " (" + (ext.length > 1 ? String.join(", ", ext) : ext[0]) + ")";
        FileFilter filter = new FileFilter() {

          @Override
          public boolean accept(File f) {
            for (String s : ext) {
              // A leading "*." is stripped, so "*.txt" and "txt" behave alike, and "*.*" becomes
              // "*", which accepts every file.
              s = s.startsWith("*.") ? s.substring(2) : s;
              if (s.equals("*")) {
                return true;
              } else if (f.getName().toLowerCase().endsWith("." + s)) {
                return true;
              }
            }
            // Directories always pass so the user can still navigate into them.
            return f.isDirectory();
          }

          @Override
          public String getDescription() {
            return filterName;
          }
        };
        fc.addChoosableFileFilter(filter);
        // Matches either the plain key or the full description; if several filters match, the last
        // one added wins.
        if (defintion.getSelectedFilterName() != null
            && (name.equals(defintion.getSelectedFilterName()) || filterName.equals(defintion.getSelectedFilterName()))) {
          selectedFilter = filter;
        }
      }
      if (selectedFilter != null) {
        fc.setFileFilter(selectedFilter);
      }
    }

    List<File> files = new ArrayList<>();

    int result;
    if (defintion.getButtonText() != null) {
      // Custom button text goes through showDialog, which replaces the dialog type set above.
      result = fc.showDialog(defintion.getParent(), defintion.getButtonText());
    } else if (defintion.isSaveDialog()) {
      result = fc.showSaveDialog(defintion.getParent());
    } else {
      result = fc.showOpenDialog(defintion.getParent());
    }

    // Cancel or error leaves the list empty, so the consumer receives an empty list rather than
    // null.
    switch (result) {
      case JFileChooser.APPROVE_OPTION:
        if (defintion.isMultipleSelection()) {
          File[] selectedFiles = fc.getSelectedFiles();
          files.addAll(Arrays.asList(selectedFiles));
        } else {
          File selectedFile = fc.getSelectedFile();
          files.add(selectedFile);
        }
    }
    consumer.accept(files);
  }

}
