package com.inet.pdfc.gui.export;

import com.inet.pdfc.Startup;
import com.inet.pdfc.gui.config.ProfileManager;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.ui.PDFCTiledBorder;

import info.clearthought.layout.TableLayout;

import java.io.IOException;

import javax.print.attribute.PrintRequestAttributeSet;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;

/**
 * PDF specific settings like paper, password and font embedding.
 */
public class PdfPasswordPanel extends PaperSizePanel {

    private JLabel passwordLabel;

    private JPasswordField passwordField;

    private JCheckBox fontEmbeddingBox;

    /**
     * Ctor of the PDF export panel (paper size model).
     *
     * @param printAttributes the print request attributes
     * @param model the model to load
     * @param exportPanel the export panel
     */
    public PdfPasswordPanel(PrintRequestAttributeSet printAttributes, PaperSizeModel model, ExportPanel exportPanel) {
        super(printAttributes, model);
        initControls();
    }

    private void initControls() {
        passwordLabel = new JLabel(Msg.getMsg("Export.exportPanel.exportType.pdf.password"));

        passwordField = new JPasswordField();
        passwordField.setToolTipText(Msg.getMsg("Export.exportPanel.exportType.pdf.password.tooltip"));

        // Row 0 holds the paper size from the base layout. Rows are inserted before they are
        // referenced, since the "col,row" constraints need existing rows.
        tableLayout.insertRow(1, TableLayout.PREFERRED);
        add(passwordLabel, "0,1");
        add(PDFCTiledBorder.wrap(passwordField), "1,1");

        fontEmbeddingBox = new JCheckBox(Msg.getMsg("Export.exportPanel.exportType.pdf.fontEmbedding"));
        String fontEmbeddingTooltip = Msg.getMsg("Export.exportPanel.exportType.pdf.fontEmbedding.tooltip");
        fontEmbeddingBox.setToolTipText(fontEmbeddingTooltip);

        tableLayout.insertRow(2, TableLayout.PREFERRED);
        add(fontEmbeddingBox, "1,2");
        // A missing property defaults to embedding on. Any stored value other than "true"
        // (ignoring case) reads as off.
        String replaceSystemFonts = ProfileManager.getSettings().getProperty("replaceSystemFonts");
        if (replaceSystemFonts != null) {
            fontEmbeddingBox.setSelected(Boolean.parseBoolean(replaceSystemFonts));
        } else {
            fontEmbeddingBox.setSelected(true);
        }
        // A ChangeListener fires on every button-model change (rollover, press, selection), so the
        // property is written and saved several times per click. It is added after the initial
        // setSelected, so loading does not save.
        fontEmbeddingBox.addChangeListener(changeEvent -> {
            ProfileManager.getSettings().setProperty("replaceSystemFonts", Boolean.toString(fontEmbeddingBox.isSelected()));
            try {
                ProfileManager.saveSettings();
            } catch (IOException e1) {
                // If saving fails, the error is logged and the new value stays only in memory.
                Startup.LOGGER_GUI.error(e1);
            }
        });
    }

    /**
     * Get the password the user has typed.
     *
     * @return A copy of the text contained in the <code>JPasswordField</code>.
     */
    public String getPassword() {
        // Builds a new String on each call from the field's char array.
        return new String(passwordField.getPassword());
    }

    /**
     * Check if the user wants to embed the fonts.
     *
     * @return true if the user activated the font embedding checkbox, false otherwise.
     */
    public boolean isEmbedFonts() {
        return fontEmbeddingBox.isSelected();
    }
}
