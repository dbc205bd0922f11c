/*
 * Copies the text currently selected in the comparison view to the system clipboard, with its
 * label taken from the message bundle; a null or empty selection leaves the clipboard unchanged.
 */
package com.inet.pdfc.gui.textselection;

import com.inet.pdfc.config.Repository;
import com.inet.pdfc.gui.ComparisonView;
import com.inet.pdfc.i18n.Messages;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Copy action for manually selected texts
 */
public class CopyAction extends AbstractAction implements ClipboardOwner {

  /**
   * Creates a new action
   */
  public CopyAction() {
    super(Messages.getMsg("Contextmenu.copy"));
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    ComparisonView viewer = Repository.get(ComparisonView.class);
    String selectedText = viewer.getTextSelection().getSelectedText();
    // getSelectedText returns null while no selection shape exists, and an empty string when no
    // piece holds selected text.
    if (selectedText != null && !selectedText.isEmpty()) {
      Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(selectedText), this);
    }
  }

  /**
   * Nothing needs releasing when the clipboard contents are replaced.
   */
  @Override
  public void lostOwnership(Clipboard clipboard, Transferable contents) { // needed for ClipboardOwner
  }
}
