/*
 * Builds the shared export options box: a sides selector with icons plus checkboxes for
 * header/footer, scaling to page height and comments. The starting states come from two stores:
 * the EXPORT_ONLYLEFT/EXPORT_ONLYRIGHT profile properties for the sides, and the UserSettings
 * export flags for the checkboxes. Every control change runs two listeners. One writes all current
 * states back to both stores and saves them. The other pushes the states into the host's
 * PrintPainter through applySettings and asks the host to refresh the export.
 * updateScalePageHeight and setEnabled let the surrounding panel lock or unlock the controls.
 */
package com.inet.pdfc.gui.export;

import com.inet.pdfc.Startup;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.config.UserSettings;
import com.inet.pdfc.gui.GUIUtils;
import com.inet.pdfc.gui.config.ProfileManager;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.print.PrintPainter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * Common Panel that shows export Options for all exports
 */
public class ExportOptionsPanel extends JPanel {

    /**
     * Shared by all instances and used by the sides renderer; stays null if loading fails in the
     * static block, and the entry then renders without an icon.
     */
    private static Icon searchLeftIcon;

    private static Icon searchRightIcon;

    private static Icon searchBothIcon;

    private JCheckBox addHeaderFooterBox;

    private JComboBox<String> sidesComboBox;

    /**
     * Supplies the PrintPainter that applySettings configures, and is asked to refresh the export
     * after each change.
     */
    private ExportHost host;

    private UserSettings userSettings;

    private JCheckBox scalePageHeightBox;

    private JCheckBox commentsBox;

    /**
     * Kept as a field so setEnabled can grey it out together with the combo box.
     */
    private JLabel sidesLabel;

    static {
        // A RuntimeException from the icon lookup is only logged, so the class still loads; icons
        // loaded before the failing lookup stay set and the rest stay null.
        try {
            searchLeftIcon = GUIUtils.getImageIcon("search_left.png");
            searchRightIcon = GUIUtils.getImageIcon("search_right.png");
            searchBothIcon = GUIUtils.getImageIcon("search_both.png");
        } catch (RuntimeException rte) {
            Startup.LOGGER_GUI.info("PDF export is disabled since the reporting plugin is not activate/present");
        }
    }

    /**
     * Constructor
     * 
     * @param host the host who handles the general fonctionallity of the panel
     * @param userSettings the current user settings which should be used
     */
    public ExportOptionsPanel(ExportHost host, UserSettings userSettings) {
        this.host = host;
        this.userSettings = userSettings;
        initLayout();
    }

    private void initLayout() {
        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);

        TitledBorder border = BorderFactory.createTitledBorder(Msg.getMsg("Export.options.panel.title"));
        border.setTitleColor(Color.black);
        // Adds an outer empty margin around the titled frame; the next line wraps that again with
        // 5 pixels of inner padding between the frame and the controls.
        setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2, 5, 5, 0), border));
        setBorder(BorderFactory.createCompoundBorder(getBorder(), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        setOpaque(false);

        Properties settings = ProfileManager.getSettings();

        String bothSidesText = Msg.getMsg("Export.options.both");
        String onlyLeftText = Msg.getMsg("Export.options.onlyLeft");
        String onlyRightText = Msg.getMsg("Export.options.onlyRight");

        // Entry order matters: index 0 is both sides, 1 only left and 2 only right, and the
        // renderer, the saver and applySettings all rely on these indices.
        sidesComboBox = new JComboBox<>(new String[]{ bothSidesText, onlyLeftText, onlyRightText });
        String sidesTooltip = Msg.getMsg("Export.options.sides.tooltip");
        sidesComboBox.setToolTipText(sidesTooltip);
        sidesLabel = new JLabel(Msg.getMsg("Export.options.sides"));
        sidesLabel.setToolTipText(sidesTooltip);

        JPanel printPanel = new JPanel(new BorderLayout(5, 5));
        printPanel.add(sidesLabel, BorderLayout.WEST);
        printPanel.add(sidesComboBox, BorderLayout.CENTER);

        printPanel.setOpaque(false);

        // add custom renderer
        sidesComboBox.setRenderer(new DefaultListCellRenderer() {

            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                                                          boolean cellHasFocus) {
                // Copies the combo's enabled state so the text and icon grey out when setEnabled
                // disables the panel.
                JLabel comp = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                comp.setEnabled(sidesComboBox.isEnabled());
                // Index -1 is passed when painting the closed combo's current value, so the list's
                // selected index picks the icon instead.
                index = index < 0 ? list.getSelectedIndex() : index;
                switch (index) {
                    case 1:
                        comp.setIcon(searchLeftIcon);
                        break;
                    case 2:
                        comp.setIcon(searchRightIcon);
                        break;
                    default:
                        comp.setIcon(searchBothIcon);
                }

                return comp;
            }
        });

        boolean onlyLeft = settings.getProperty("EXPORT_ONLYLEFT", "false").equalsIgnoreCase("true");

        // if both flags are the same, use the default mode
        // otherwise choose one of the two modes to set
        if ((onlyLeft == (settings.getProperty("EXPORT_ONLYRIGHT", "false").equalsIgnoreCase("true")))) {
            sidesComboBox.setSelectedIndex(0);
        } else {
            sidesComboBox.setSelectedIndex(onlyLeft ? 1 : 2);
        }

        // Header and footer share one checkbox, ticked when either flag is enabled; changing it
        // sets both flags together.
        addHeaderFooterBox = createOptionCheckBox("Export.options.addHeaderFooter", (userSettings.isEnabled(Settings.EXPORT.HEADER)
                                                                                     || userSettings.isEnabled(Settings.EXPORT.FOOTER)));
        scalePageHeightBox = createOptionCheckBox("Export.options.scalePageHeight", userSettings.isEnabled(Settings.EXPORT.SCALETOPAGEHEIGHT));
        commentsBox = createOptionCheckBox("Export.options.comments", userSettings.isEnabled(Settings.EXPORT.COMMENTS));
        layout.setHorizontalGroup(layout.createSequentialGroup()
                                        .addGroup(layout.createParallelGroup()
                                                        .addComponent(printPanel)
                                                        .addComponent(scalePageHeightBox)
                                                        .addComponent(addHeaderFooterBox)
                                                        .addComponent(commentsBox)));
        layout.setVerticalGroup(layout.createParallelGroup()
                                      .addGroup(layout.createSequentialGroup()
                                                      .addComponent(printPanel)
                                                      .addComponent(scalePageHeightBox)
                                                      .addComponent(addHeaderFooterBox)
                                                      .addComponent(commentsBox)));

        // Writes every control's state, not just the one that changed, so both stores stay
        // consistent. A combo change fires item events for both the deselected and the newly
        // selected entry, so this can run twice per change, each time reading the current
        // selection.
        ItemListener saver = e -> {
            userSettings.setEnabled(addHeaderFooterBox.isSelected(), Settings.EXPORT.HEADER, Settings.EXPORT.FOOTER);

            int selectedIndex = sidesComboBox.getSelectedIndex();
            ProfileManager.getSettings().put("EXPORT_ONLYLEFT", Boolean.toString(selectedIndex == 1));
            ProfileManager.getSettings().put("EXPORT_ONLYRIGHT", Boolean.toString(selectedIndex == 2));
            userSettings.setEnabled(scalePageHeightBox.isSelected(), Settings.EXPORT.SCALETOPAGEHEIGHT);
            userSettings.setEnabled(commentsBox.isSelected(), Settings.EXPORT.COMMENTS);

            // A failed save is ignored, so the changes then live only in memory.
            try {
                userSettings.save();
                ProfileManager.saveSettings();
            } catch (IOException ex) {
                // do nothing
            }
        };

        sidesComboBox.addItemListener(saver);
        addHeaderFooterBox.addItemListener(saver);
        scalePageHeightBox.addItemListener(saver);
        commentsBox.addItemListener(saver);
        // Besides saving, a sides change reconfigures the painter and refreshes the export, as the
        // checkboxes do through createOptionCheckBox.
        sidesComboBox.addItemListener(e -> {
            applySettings(host.getPrintPainter());
            host.refreshExport(true);
        });
    }

    /**
     * Builds a checkbox with its text from msgKey and its tooltip from msgKey plus ".tooltip". Its
     * own listener applies the settings to the host's painter and refreshes the export; the caller
     * registers the saver separately.
     */
    private JCheckBox createOptionCheckBox(String msgKey, boolean isSelected) {
        JCheckBox checkBox = new JCheckBox(Msg.getMsg(msgKey));
        checkBox.setToolTipText(Msg.getMsg(msgKey + ".tooltip"));
        checkBox.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 10));
        checkBox.setSelected(isSelected);
        checkBox.setOpaque(false);
        checkBox.addItemListener(e -> {
            applySettings(host.getPrintPainter());
            host.refreshExport(true);
        });
        return checkBox;
    }

    /**
     * Update the scale to page height checkbox. If {@code enable = true} the checkbox will be selected and disabled to avoid user
     * interaction or changes of the checkbox state. Otherwise the checkbox will be enabled again and the saved settings for the checkbox
     * will be applied.
     * 
     * @param enable if true the checkbox will be selected and disabled, otherwise it will be enabled
     */
    public void updateScalePageHeight(boolean enable) {
        // setSelected fires the item listeners only when the state actually changes, so forcing or
        // restoring the tick applies, saves and refreshes just like a user click.
        if (enable) {
            scalePageHeightBox.setEnabled(false);
            scalePageHeightBox.setSelected(true);
        } else {
            scalePageHeightBox.setSelected(userSettings.isEnabled(Settings.EXPORT.SCALETOPAGEHEIGHT));
            scalePageHeightBox.setEnabled(true);
        }
    }

    /**
     * Copies the checkbox states into userSettings, hands them to the painter, then maps the sides
     * selection to the painter's paint-sides value: index 1 gives 1, index 2 gives 2, and index 0
     * or any other index gives 3.
     */
    void applySettings(PrintPainter printPainter) {
        userSettings.setEnabled(addHeaderFooterBox.isSelected(), Settings.EXPORT.HEADER, Settings.EXPORT.FOOTER);
        // With automatic page size, scaling to page height is always enabled
        if (!userSettings.isEnabled(Settings.EXPORT.AUTOPAGESSIZE)) {
            userSettings.setEnabled(scalePageHeightBox.isSelected(), Settings.EXPORT.SCALETOPAGEHEIGHT);
        } else {
            userSettings.setEnabled(true, Settings.EXPORT.SCALETOPAGEHEIGHT);
        }
        userSettings.setEnabled(commentsBox.isSelected(), Settings.EXPORT.COMMENTS);
        // The settings go to the painter only after all three flags are updated, so it sees the
        // final combination.
        printPainter.setSettings(userSettings);
        switch (sidesComboBox.getSelectedIndex()) {
            case 1:
                printPainter.setPaintSides((byte) 1);
                break;
            case 2:
                printPainter.setPaintSides((byte) 2);
                break;
            default:
                printPainter.setPaintSides((byte) 3);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Passes the state on to each child control, because disabling a JPanel alone leaves its
        // children active; the sides renderer picks up the combo's state on its next paint.
        super.setEnabled(enabled);
        addHeaderFooterBox.setEnabled(enabled);
        sidesComboBox.setEnabled(enabled);
        scalePageHeightBox.setEnabled(enabled);
        commentsBox.setEnabled(enabled);
        sidesLabel.setEnabled(enabled);
    }
}
