/*
 * Shows a modal progress dialog while a PrintExporter runs. The constructor registers the dialog
 * as the exporter's page listener, so each onPage callback rewrites the label with the current and
 * total page counts. onFinish marks success and hides the dialog. Closing the dialog cancels the
 * export instead. Both paths unregister the listener, and callers read wasSuccessful afterwards,
 * which stays false unless onFinish ran.
 */
package com.inet.pdfc.gui.export;

import com.inet.pdfc.gui.GuiConstants;
import com.inet.pdfc.gui.ShapedDialog;
import com.inet.pdfc.gui.util.SpinnerPanel;
import com.inet.pdfc.i18n.Messages;
import com.inet.pdfc.print.PageListener;
import com.inet.pdfc.print.PrintExporter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class PrintProgressDialog extends ShapedDialog implements PageListener {

    private JLabel progressLabel;
    private PrintExporter printTask;
    private boolean success;
    /**
     * Widest preferred width the label has had so far. The dialog is repacked only when a new text
     * exceeds it, so it grows but never shrinks.
     */
    private double labelWidth;

    /**
     * Create a new Instance of this dialog.
     *
     * @param parent the parent window
     * @param pTask  the PrintTask
     */
    public PrintProgressDialog(Window parent, PrintExporter pTask) {
        super(parent, Messages.getMsg("Export.printerDialog.progress.title"), true);
        printTask = pTask;
        printTask.addListener(this);
        initContent();
        pack();
        // Centres the packed dialog over the parent by offsetting the parent's screen position by
        // half the size difference; for example, a 400-wide parent at x 100 and a 200-wide dialog
        // give x 200.
        setLocation(
                parent.getLocationOnScreen().x + (parent.getWidth() - getWidth()) / 2,
                parent.getLocationOnScreen().y + (parent.getHeight() - getHeight()) / 2
        );
        setResizable(false);
        // Measured after pack, so the baseline is the width of the initial message.
        labelWidth = progressLabel.getPreferredSize().getWidth();
    }

    private void initContent() {
        JPanel content = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        content.setBackground(GuiConstants.darkerGray);
        content.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        SpinnerPanel spinner = new SpinnerPanel();
        spinner.setSpinning(true);
        spinner.setPreferredSize(new Dimension(20, 20));
        content.add(spinner);

        progressLabel = new JLabel();
        progressLabel.setForeground(Color.white);
        progressLabel.setText(Messages.getMsg("Export.printerDialog.progress.msg0"));
        content.add(progressLabel);

        addContent(content);
    }

    @Override
    public void onPage(int page, int max, int width, int height) {
        // The label change is queued on the Swing event thread rather than made directly inside
        // the callback.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // page is shown plus one, so index 0 reads as page 1 of max.
                progressLabel.setText(Messages.getMsg("Export.printerDialog.progress.msg", page + 1, max));
                if (progressLabel.getPreferredSize().getWidth() > labelWidth) {
                    labelWidth = progressLabel.getPreferredSize().getWidth();
                    pack();
                }
            }
        });
    }

    /**
     * Indicates that the print process has finished.
     */
    public void onFinish() {
        // Only this path sets success; onClose leaves it false.
        success = true;
        printTask.removeListener(this);
        setVisible(false);
    }

    @Override
    protected void onClose(ActionEvent event) {
        super.onClose(event);
        // Closing the dialog cancels the running export, so wasSuccessful stays false.
        printTask.cancel();
        printTask.removeListener(this);
    }

    /**
     * Returns if the Export was successful.
     *
     * @return if the Export was successful.
     */
    public boolean wasSuccessful() {
        return success;
    }
}
