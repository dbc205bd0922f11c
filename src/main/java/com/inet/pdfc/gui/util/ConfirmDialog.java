package com.inet.pdfc.gui.util;

import com.inet.pdfc.gui.ComparePanel;
import com.inet.pdfc.gui.GUIUtils;
import com.inet.pdfc.gui.ThemedDialog;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.ui.PDFCButtonUI;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.Dimension;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * A simple confirm dialog
 */
public class ConfirmDialog {

    /**
     * Shows a simple confirm dialog with "Yes" and "No" buttons
     *
     * @param parent  panel to create the dialog on
     * @param title   title of the dialog
     * @param message message to display
     * @return true, if dialog was confirmed
     */
    public static boolean confirm(ComparePanel parent, String title, String message) {
        return confirmCustom(parent, title, message, Msg.getMsg("Gui.dialog.yes"), Msg.getMsg("Gui.dialog.no"));
    }

    /**
     * Shows a simple confirm dialog with confirm and cancel button text
     *
     * @param parent      panel to create the dialog on
     * @param title       title of the dialog
     * @param message     message to display
     * @param confirmText text of the confirm button
     * @param cancelText  text of the cancel button
     * @return true, if dialog was confirmed
     */
    public static boolean confirmCustom(ComparePanel parent, String title, String message, String confirmText, String cancelText) {
        // False unless the confirm button is pressed, so closing the dialog any other way returns
        // false.
        AtomicBoolean buttonPressed = new AtomicBoolean(false);
        ThemedDialog dialog = new ThemedDialog(SwingUtilities.getWindowAncestor(parent), title, true);
        // TableLayout sizes: -2 is preferred size, -1 fills the remaining space; g and p are
        // pixels.
        double b = -2;
        double c = -1;
        double g = 20;
        double p = 10;
        // Columns: margin, button, 20 px gap, button, margin. Rows: margin, filling message row,
        // gap, button row, margin.
        JPanel contentPanel = new JPanel(new TableLayout(new double[]{p, b, g, b, p}, new double[]{p, c, g, b, p})); //$NON-NLS-1$
        contentPanel.setOpaque(false);

        JTextArea text = GUIUtils.createTextArea(false);
        text.setText(message);
        text.setPreferredSize(new Dimension(500, 80));
        text.setFont(text.getFont().deriveFont(14f));
        text.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        text.setForeground(Color.WHITE);
        text.setOpaque(false);

        JPanel textPanel = new JPanel();
        textPanel.setBackground(ThemedDialog.charcoal);
        textPanel.add(text);
        // The message spans columns 1 to 3 of row 1, above both buttons.
        contentPanel.add(textPanel, "1,1,3,1"); //$NON-NLS-1$

        JButton confirmButton = new JButton(confirmText);
        confirmButton.setUI(new PDFCButtonUI());

        confirmButton.addActionListener(e -> {
            buttonPressed.set(true);
            dialog.setVisible(false);
        });
        contentPanel.add(confirmButton, "1,3"); //$NON-NLS-1$

        JButton cancelButton = new JButton(cancelText);
        cancelButton.addActionListener(e -> {
            buttonPressed.set(false);
            dialog.setVisible(false);
        });
        cancelButton.setUI(new PDFCButtonUI());
        contentPanel.add(cancelButton, "3,3"); //$NON-NLS-1$

        dialog.addToContentArea(contentPanel);
        dialog.pack();
        dialog.setLocationRelativeTo(SwingUtilities.getWindowAncestor(parent));
        // The result is read right after this returns, so it only reflects a button when this call
        // blocks until a button hides the dialog.
        dialog.setVisible(true);

        return buttonPressed.get();
    }

}
