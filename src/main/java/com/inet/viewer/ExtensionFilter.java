package com.inet.viewer;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Filters files by extension.
 * This is a utility class. 
 *
 */
public class ExtensionFilter extends FileFilter implements java.io.FileFilter {

  private String[] extensions;
  private String description;

  /**
   * Create a new filter with the given extension and optional description
   *
   */
  public ExtensionFilter(String extension, String description) {
    this(new String[] {extension}, description);
  }

  /**
   * Create a new filter with given list of extensions and optional description
   *
   */
  public ExtensionFilter(String[] extensions, String description) {
    this.description = description;
    this.extensions = new String[extensions.length];
    for (int i = 0; i < extensions.length; i++) {
      // Extensions are lowercased once, so the suffix checks against lowercased names ignore case.
      this.extensions[i] = extensions[i].toLowerCase();
    }
  }

  /**
   * Adds an extension to a file if the file has none of the known extensions.
   * The first extension in the list is used as new extension.
   */
  public File appendExtension(File file) {
    String path = file.getAbsolutePath();
    String lcpath = path.toLowerCase();
    for (int i = 0; i < extensions.length; i++) {
      // Matching is done on the path suffix only, and any known extension leaves the file
      // unchanged.
      if (lcpath.endsWith(extensions[i])) {
        return file;
      }
    }
    // Requires at least one extension. The first one is used when none matches.
    String ext = extensions[0];
    // A dot is added when missing, so "pdf" turns "out" into "out.pdf", while ".pdf" is appended
    // as given.
    if (!ext.startsWith(".")) {
      path += ".";
    }
    return new File(path + ext);
  }

  /**
   * If the file is not found, returns the first existing file with one of
   * the known extensions appended, else the file itself.
   */
  public File resolveExisting(File file) {
    // An existing file wins. Otherwise extensions are tried in list order, and the first existing
    // match is returned.
    if (file.exists()) {
      return file;
    }
    String path = file.getAbsolutePath();
    for (int i = 0; i < extensions.length; i++) {
      String str = path;
      if (!extensions[i].startsWith(".")) {
        str += ".";
      }
      str += extensions[i];
      File f = new File(str);
      if (f.exists()) {
        return f;
      }
    }
    return file;
  }

  @Override
  public boolean accept(File file) {
    // A null file is rejected.
    if (file == null) {
      return false;
    }
    // Directories and other non-regular files are always accepted, so they stay listed.
    if (!file.isFile()) {
      return true;
    }
    String name = file.getName().toLowerCase();
    for (int i = 0; i < extensions.length; i++) {
      if (name.endsWith(extensions[i])) {
        return true;
      }
    }
    return false;
  }

  @Override
  public String getDescription() {
    return description;
  }
}
