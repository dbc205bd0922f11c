/*
 * Limits a file chooser to directories, so the user can navigate, and to readable files whose name
 * ends in .xml in any letter case; the chooser shows *.xml as the description.
 */
package com.inet.pdfc.gui.settings;

import java.io.File;

import javax.swing.filechooser.FileFilter;

class XmlFileFilter extends FileFilter {

  final LoadConfigAction loadAction;

  XmlFileFilter( LoadConfigAction loadAction ) {
    this.loadAction = loadAction;
  }

  @Override
  public String getDescription() {
    return "*.xml"; //$NON-NLS-1$
  }

  @Override
  public boolean accept( File file ) {
    return file.isDirectory()
            || (file.canRead() && !file.isDirectory() && file.getName().toLowerCase().endsWith( ".xml" )); //$NON-NLS-1$
  }
}
