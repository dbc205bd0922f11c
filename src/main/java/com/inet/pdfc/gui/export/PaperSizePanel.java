/*
 * Shows a labelled combo box of paper sizes backed by the given PaperSizeModel, translating
 * entries through the viewer's print language resources. Construction checks that these resources
 * exist and fails with an IllegalStateException if they do not. After layout, the selected size is
 * added to the shared print attribute set. Subclasses add rows to the table layout and read the
 * same attribute set.
 */
package com.inet.pdfc.gui.export;

import com.inet.classloader.I18nMessages;
import com.inet.pdfc.Startup;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.presenter.Preview;
import com.inet.plugin.ServerPluginManager;

import info.clearthought.layout.TableLayout;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;

import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.MediaSizeName;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

/**
 * Initializes a panel with a label and a combo box with all paper sizes as option.
 */
public class PaperSizePanel extends JPanel {

    private JComboBox<MediaSizeName> paperSizeBox;

    /**
     * Lookup for the viewer's print resources, used both for the availability probe and for
     * translating size names in the renderer.
     */
    private I18nMessages messages;

    private JLabel paperLabel;

    /**
     * Package-private so subclasses can read requested attributes such as the orientation.
     */
    PrintRequestAttributeSet printAttributes;

    /**
     * Protected so subclasses can insert further rows below the paper size row.
     */
    protected TableLayout tableLayout;

    protected List<Object> items = new ArrayList<>();

    private PaperSizeModel model;

    /**
     * Ctor of the paper size panel.
     *
     * @param printAttributes the print request attributes
     * @param model the used paper size model
     */
    public PaperSizePanel(PrintRequestAttributeSet printAttributes, PaperSizeModel model) {
        this.printAttributes = printAttributes;
        this.model = model;
        initLayout();
        // initLayout must run first because it creates paperSizeBox; the model's current selection
        // becomes the initial MediaSizeName request.
        printAttributes.add((MediaSizeName)paperSizeBox.getSelectedItem());

    }

    /**
     * Initialize the layout of the panel. Can be subclassed to add more functionality.
     */
    void initLayout() {
        // Two columns (the label at preferred width, the combo filling the rest) and a single row
        // at index 0.
        tableLayout = new TableLayout(new double[][]{ { TableLayout.PREFERRED, TableLayout.FILL },
                                                      { TableLayout.PREFERRED } });
        tableLayout.setVGap(5);
        tableLayout.setHGap(5);
        setLayout(tableLayout);
        setOpaque(false);
        paperLabel = new JLabel(Msg.getMsg("Export.exportPanel.exportType.pdf.paper"));
        paperLabel.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 3));
        Object viewer = ServerPluginManager.getInstance().getOptionalInstance(Preview.class);
        messages = new I18nMessages("com.inet.viewer.print.LanguageResources", viewer);
        try {
            // This resource is only available if the viewer plugin is installed
            messages.getMsg("iso-a4");
        } catch (MissingResourceException mre) {
            Startup.LOGGER_GUI.warn("Cannot initialize PDF export");
            Startup.LOGGER_GUI.debug(mre);
            // Aborts construction, so callers must cope with the panel being unavailable when the
            // resources are missing.
            throw new IllegalStateException("Missing viewer resources");
        }
        paperSizeBox = new JComboBox<>(model);
        paperSizeBox.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                                                          boolean cellHasFocus) {
                JLabel comp = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                try {
                    // Uses each MediaSizeName's toString as the resource key; a name without a
                    // translation is shown as it is.
                    comp.setText(messages.getBundle().getString(value.toString()));
                } catch (MissingResourceException mre) {
                    comp.setText(value.toString());
                }
                return comp;
            }
        });
        add(paperLabel, "0,0");
        add(paperSizeBox, "1,0");
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Passes the state on to the label and the combo, which a disabled JPanel would otherwise
        // leave enabled.
        super.setEnabled(enabled);
        paperSizeBox.setEnabled(enabled);
        paperLabel.setEnabled(enabled);
    }

}
