/*
 * Builds the export sidebar of the compare view and turns its choices into exports. A format combo
 * picks one of four cards: PDF options, PNG size, report options or printer. The file formats
 * share one print-attribute set that holds paper size, orientation and page range. A persistence
 * observer installs a new PrintPainter when a comparison finishes and disables the panel on reset,
 * and refreshExport recomputes page size, page count and preview range after each change while the
 * panel is active. The export button either prints directly or opens a file chooser whose
 * selection is dispatched to the PDF, PNG or report writer.
 */
package com.inet.pdfc.gui.export;

import com.inet.pdfc.Startup;
import com.inet.pdfc.config.PdfSource;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.config.VisibilitySetting;
import com.inet.pdfc.error.ExceptionDataFactory;
import com.inet.pdfc.generator.message.ProgressState;
import com.inet.pdfc.gui.ComparePanel;
import com.inet.pdfc.gui.ErrorDialog;
import com.inet.pdfc.gui.PreviewPanel;
import com.inet.pdfc.gui.CollapsiblePanel.SubSettingsBackground;
import com.inet.pdfc.gui.config.ProfileManager;
import com.inet.pdfc.gui.settings.ProfileSettingsGrid;
import com.inet.pdfc.gui.settings.SettingsComponent;
import com.inet.pdfc.gui.settings.SettingsSidebar;
import com.inet.pdfc.gui.util.ConfirmDialog;
import com.inet.pdfc.gui.util.EventDispatchObserver;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.persistence.PersistenceObserver;
import com.inet.pdfc.presenter.ExportFilePresenter;
import com.inet.pdfc.presenter.PrintToPDFFactory;
import com.inet.pdfc.presenter.ReportPresenter;
import com.inet.pdfc.print.PrintPainter;
import com.inet.pdfc.print.PrintToPng;
import com.inet.pdfc.print.PrintToX;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.ui.PDFCButtonUI;
import com.inet.pdfc.ui.PDFCFileChooserFactory;
import com.inet.pdfc.ui.PDFCTiledBorder;
import com.inet.pdfc.util.FileNameUtil;
import com.inet.swing.LaF;
import com.inet.swing.factory.FileChooserDefintion;
import com.inet.usersandgroups.api.user.UserAccountScope;

import info.clearthought.layout.TableLayout;

import java.awt.Adjustable;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.print.PageFormat;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.attribute.standard.PageRanges;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * The panel with all the export setting UI.
 */
public class ExportPanel extends SettingsComponent implements ExportHost {

    /**
     * The selected ExportType decides which card is shown, the export button text, the file
     * extension and which writer exportToFile calls.
     */
    private JComboBox<ExportType> formatCombo;

    private ComparePanel viewer;

    /**
     * Mirrors the sidebar's open state; updateViewMode needs it to decide whether the report
     * preview may be shown.
     */
    private boolean previewEnabled = false;

    private JButton exportButton;

    /**
     * Save-dialog definition whose position remembers the last chosen directory and file name
     * between exports.
     */
    private FileChooserDefintion fileChooser;

    private OrientationPanel orientationPanel;

    private PageRangePanel pageRangePanel;

    private JComponent settingsComponent;

    private JPanel typePanel;

    private JPanel exportTypePanel;

    private JPanel cardPanel;

    /**
     * Passed to the PDF, PNG and printer cards; holds the Media, OrientationRequested and
     * PageRanges that refreshExport and the file writers read back. Printer types use the printer
     * card's own set instead, see getPrintAttributes.
     */
    private PrintRequestAttributeSet printAttributes = new HashPrintRequestAttributeSet();

    /**
     * Stays null until the first comparison finishes, so refreshExport and setPainterBackground
     * check it before use.
     */
    private PrintPainter painter;

    private ExportOptionsPanel sizePanel;

    /**
     * Last page count computed by refreshExport; startExport uses it for PNG when no page range is
     * set.
     */
    private int pageCount;

    /**
     * Set by startExport before createFileName reads it: 1 gives a .png name, anything else a .zip
     * name.
     */
    private int fileCount;

    private ReportPanel reportPanel;

    private PdfPasswordPanel pdfPanel;

    private PdfOrientationPanel imagePanel;

    private ExportPrinterPanel printOptionsPanel;

    private CardLayout cardLayout;

    private PrintToPDFFactory pdfFactory;

    private JScrollPane scrollPane;

    /**
     * Header/footer state saved when the panel becomes active and restored when it becomes
     * inactive.
     */
    private boolean headerFooterWasEnabled;

    private PaperSizeModel paperSizeCombo;

    /**
     * Create the panel to export the current overlay.
     * 
     * @param sidebar the panel used as the sidebar for the compare panel
     * @param comparePanel the compare panel with the generated overlay
     */
    public ExportPanel(SettingsSidebar sidebar, ComparePanel comparePanel) {
        super(sidebar);
        viewer = comparePanel;

        // On PROGRESS with FINISHED a new painter is created and synced with the overlap and size
        // settings before the preview is refreshed. setPainter must run first, because the
        // following lines dereference getPrintPainter().
        sidebar.getPersistence().addObserver(new EventDispatchObserver() {
            @Override
            public <T> void onEvent(PersistenceObserver.EventType<T> event, T data, boolean fileLoaded) {
                if (event == PersistenceObserver.EventType.PROGRESS && ((ProgressState)data).getId() == com.inet.pdfc.generator.message.State.FINISHED) {
                    setPainter(comparePanel.createPrintPainter());
                    setEnabled(true);
                    getPrintPainter().setPaintOverlap(viewer.isOverlapState());
                    getSizePanel().applySettings(getPrintPainter());
                    refreshExport(true);
                }
                // A reset disables the controls and closes the sidebar, but only while this panel
                // is the active settings page.
                if (event == PersistenceObserver.EventType.COMPARISON_RESET) {
                    setEnabled(false);
                    if (isActive()) {
                        comparePanel.getSidebar().setOpen(false);
                    }
                }
            }
        });
        comparePanel.addPropertyChangeListener("prop_overlapstate", (evt) -> {
            if (getPrintPainter() != null) {
                getPrintPainter().setPaintOverlap((Boolean)evt.getNewValue());
                refreshExport(true);
            }
        });
        // The painter always takes the new alpha, but the preview is rebuilt only when the value
        // crosses fully transparent or fully opaque. For example, 0.5 to 0.6 only updates the
        // painter, while 0.5 to 1 also refreshes.
        comparePanel.addPropertyChangeListener("prop_overlapalpha", (evt) -> {
            if (getPrintPainter() != null) {
                float oldValue = (Float)evt.getOldValue();
                float newValue = (Float)evt.getNewValue();
                getPrintPainter().setOverlapAlpha(newValue);
                if (oldValue != newValue && (oldValue == 0 || oldValue == 1 || newValue == 0 || newValue == 1)) {
                    refreshExport(true);
                }
            }
        });

        // previewEnabled tracks the sidebar so the report preview is shown only while it is open.
        sidebar.addOpenListener((open) -> {
            previewEnabled = open;
            updateViewMode();
        });

        // If the plugin lookup fails, pdfFactory stays null and the failure is only logged.
        try {
            pdfFactory = (PrintToPDFFactory)PluginManager.getSingleInstance(PrintToPDFFactory.class);
        } catch (RuntimeException e) {
            Startup.LOGGER_GUI.info("PDF export is disabled since the reporting plugin is not activate/present");
        }
        // Builds every control before the file chooser definition is created.
        initComponents();
        fileChooser = new FileChooserDefintion(Msg.getMsg("Export.exportPanel.filechooser.title"), comparePanel);
        fileChooser.setButtonText(Msg.getMsg("FileChooser.Title.Save.Button"));
        fileChooser.setSaveDialog(true);
        fileChooser.setFileAllowed(true);
        fileChooser.setDirectoryAllowed(false);
    }

    /**
     * Builds the suggested file name for the selected format from the model's default export name
     * with "PDFC__" removed. A detailed report in xlsx becomes "PDFC_Detailed_Report_<name>.xlsx".
     * PNG takes its extension from fileCount, so a count of 3 gives "PDFC_Export_<name>.zip".
     */
    private String createFileName() {

        String name = FileNameUtil.getDefaultExportName("", painter.getModel(), null).replace("PDFC__", "");

        if (formatCombo.getSelectedItem() == ExportType.PDF) {
            return "PDFC_Export_" + name + ".pdf";
        } else if (formatCombo.getSelectedItem() == ExportType.REPORT) {
            String ending = reportPanel.getReportExtension();
            String prefix = reportPanel.isDetailed() ? "PDFC_Detailed_Report_" : "PDFC_Report_";
            return prefix + name + "." + ending;
        } else {
            return "PDFC_Export_" + name + "." + (fileCount==1 ? "png" : "zip");
        }
    }

    protected JComponent getScrollPane() {
        return scrollPane;
    }

    /**
     * Created once and cached. The property value 1 means the settings page was shown: the export
     * is refreshed and the print preview replaces the view. Any other value, while active,
     * restores the overlay panel if the overlap state is on, otherwise no preview.
     */
    @Override
    public final JComponent createComponent() {

        if (settingsComponent == null) {
            settingsComponent = getScrollPane();
            settingsComponent.addPropertyChangeListener("settingsPanelShown", (evt) -> {
                if (Long.valueOf(1).equals(evt.getNewValue())) {
                    // show
                    refreshExport(true);
                    viewer.setPreviewView(viewer.getPrintPreview());
                } else {
                    // close
                    if (isActive()) {
                        viewer.setPreviewView(viewer.isOverlapState() ? viewer.getOverlayPanel() : null);
                    }
                }
            });

        }
        return settingsComponent;
    }

    /**
     * Fills the scroll pane with a one-column table of rows: export type, page range, orientation,
     * size options and button.
     */
    private void initComponents() {

        JPanel panel =  new JPanel(new BorderLayout());
        panel.setOpaque(false);
        scrollPane = new JScrollPane(panel);

        paperSizeCombo = new PaperSizeModel(viewer.getUserSettings());
        // Paper-size change: auto size enables the AUTOPAGESSIZE setting and disables orientation.
        // The chosen media is stored both in the print attributes and in the profile as its
        // integer value, then the preview is refreshed.
        paperSizeCombo.addSelectionListener(e -> {
            MediaSizeName mediaSize = (MediaSizeName)paperSizeCombo.getSelectedItem();
            boolean autoPage = mediaSize instanceof PaperSizeModel.AutoPaperSize;
            ((Settings)viewer.getUserSettings()).setEnabled(autoPage, new VisibilitySetting[] {Settings.EXPORT.AUTOPAGESSIZE});
            orientationPanel.setEnabled(!isReportSelected() && !autoPage);
            sizePanel.updateScalePageHeight(autoPage);
            viewer.applySettings();
            // A HashPrintRequestAttributeSet keeps one attribute per category, so this replaces
            // the previous paper size.
            printAttributes.add(mediaSize);
            ProfileManager.getSettings().put("EXPORT_PAPERFORMAT", Integer.toString(mediaSize.getValue()));
            try {
                ProfileManager.saveSettings();
            } catch (IOException ex1) {
                Startup.LOGGER_GUI.warn("Cann't store the gui properties");
            }
            refreshExport(true);
        });
        styleScrollPane(scrollPane);
        JPanel innerPanel = new ProfileSettingsGrid();
        // Starts with one preferred row; each add below is followed by insertRow, so the next
        // component always has a free row.
        TableLayout tableLayout = new TableLayout(new double[][] {{TableLayout.FILL}, {TableLayout.PREFERRED}});
        innerPanel.setLayout(tableLayout);
        innerPanel.setOpaque(false);

        typePanel = createExportTypePanel();
        int row = 0;
        innerPanel.add(typePanel, "0," + row++);
        tableLayout.insertRow(row, TableLayout.PREFERRED);

        pageRangePanel = new PageRangePanel(this);
        innerPanel.add(pageRangePanel, "0," + row++);
        tableLayout.insertRow(row, TableLayout.PREFERRED);

        orientationPanel = new OrientationPanel(this);
        MediaSizeName mediaSize = (MediaSizeName)paperSizeCombo.getSelectedItem();
        // Orientation makes no sense for reports or auto-sized pages, so it is disabled in both
        // cases.
        orientationPanel.setEnabled(!isReportSelected() && !(mediaSize instanceof PaperSizeModel.AutoPaperSize));
        innerPanel.add(orientationPanel, "0," + row++);
        tableLayout.insertRow(row, TableLayout.PREFERRED);

        sizePanel = new ExportOptionsPanel(this, viewer.getUserSettings());
        innerPanel.add(sizePanel, "0," + row++);
        tableLayout.insertRow(row, TableLayout.PREFERRED);

        innerPanel.add(createButtonPanel(), "0," + row++);
        tableLayout.insertRow(row, TableLayout.PREFERRED);

        // Types without a print service are file exports and get the export label, the others get
        // the print label.
        if (((ExportType)formatCombo.getSelectedItem()).getPrintService() == null) {
            getExportButton().setText(Msg.getMsg("Export.exportPanel.okButton"));
        } else {
            getExportButton().setText(Msg.getMsg("Export.exportPanel.printButton"));
        }
        // Controls stay disabled until a comparison has finished and the observer enables them.
        setEnabled(false);

        bindPanelListeners();

        // restore the format settings
        String formatSettings = ProfileManager.getSettings().getProperty("EXPORT_FORMAT", ExportType.PDF.getLabelKey());

        ExportType selectedItem = ExportType.PDF; // fall back if the stored format is not found
        for (int index = 0; index < formatCombo.getItemCount(); index++) {
            ExportType at = formatCombo.getItemAt(index);
            if (at.toString().equals(formatSettings)) {
                selectedItem = at;
                break;
            }
        }
        // The item listener is added only after this restore, so restoring the selection neither
        // saves the profile nor triggers a refresh.
        formatCombo.setSelectedItem(selectedItem);

        cardLayout.show(cardPanel, ((ExportType)formatCombo.getSelectedItem()).getLabelKey());

        panel.add(createLabel("Export.exportPanel.title"), BorderLayout.NORTH);
        panel.add(innerPanel, BorderLayout.CENTER);

        // Format change: switches the card, enables or disables the dependent panels, sets painter
        // background and button text, persists the format and refreshes the preview.
        formatCombo.addItemListener(e -> {
            // The printer card changes this combo itself while it rebuilds it, and those events
            // must not switch cards or persist a format.
            if (printOptionsPanel.isUpdatingCombo()) {
                // ignore while the print options panel is updating the selection
                return;
            }
            ExportType selectedExportType = (ExportType)formatCombo.getSelectedItem();
            cardLayout.show(cardPanel, selectedExportType.getLabelKey());
            pageRangePanel.setEnabled(!isReportSelected());
            orientationPanel.setEnabled(!isReportSelected() && !(paperSizeCombo.getSelectedItem() instanceof PaperSizeModel.AutoPaperSize));
            sizePanel.setEnabled(!isReportSelected());
            updateViewMode();
            if (selectedExportType == ExportType.PDF) {
                // PDF pages get a white background; the other types clear it to null.
                setPainterBackground(Color.white);
                getExportButton().setText(Msg.getMsg("Export.exportPanel.okButton"));
            } else if (selectedExportType == ExportType.PNG || selectedExportType == ExportType.REPORT) {
                setPainterBackground(null);
                getExportButton().setText(Msg.getMsg("Export.exportPanel.okButton"));
            } else {
                setPainterBackground(null);
                getExportButton().setText(Msg.getMsg("Export.exportPanel.printButton"));
            }
            ProfileManager.getSettings().put("EXPORT_FORMAT", formatCombo.getSelectedItem().toString());
            try {
                ProfileManager.saveSettings();
            } catch (IOException ex) {
                Startup.LOGGER_GUI.error("Cann't store the gui properties");
            }
            refreshExport(true);
        });
    }

    private void bindPanelListeners() {

        // Passes false so refreshExport does not push a page count back into pageRangePanel, the
        // panel that fired the change.
        pageRangePanel.addPropertyChangeListener("pageRangeProperty", (evt) -> refreshExport(false));
        orientationPanel.addPropertyChangeListener("orientationProperty", (evt) -> refreshExport(true));
    }

    private JPanel createExportTypePanel() {

        exportTypePanel = new JPanel();
        exportTypePanel.setLayout(new BorderLayout());
        exportTypePanel.setOpaque(false);

        TitledBorder titleBorder = BorderFactory.createTitledBorder(Msg.getMsg("Export.exportPanel.exportType.title"));
        titleBorder.setTitleColor(Color.black);

        // The outer empty border gives a margin around the titled border, and the second compound
        // border adds 5 pixels of inner padding.
        exportTypePanel.setBorder(
                BorderFactory.createCompoundBorder(
                        BorderFactory.createEmptyBorder(2, 5, 5, 0),
                        titleBorder));
        exportTypePanel.setBorder(BorderFactory.createCompoundBorder(exportTypePanel.getBorder(), BorderFactory.createEmptyBorder(5, 5, 5, 5)));

        formatCombo = new JComboBox<>();

        for (ExportType elem: ExportType.exportTypes) {
            formatCombo.addItem(elem);
        }

        // Adds each type's icon and gives the popup list a horizontal scrollbar for long labels.
        formatCombo.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list,
                    Object value,
                    int index,
                    boolean isSelected,
                    boolean cellHasFocus) {
                JLabel c = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                ensureHorizontalScrollBar(list);
                c.setIcon(((ExportType)value).getIcon());
                return c;
            }

            /**
             * Ensures that the list has a horizontal scrollbar which is shown as needed.
             *
             * @param fileList the list whose scroll pane is adjusted
             */
            private void ensureHorizontalScrollBar(JList<?> fileList) {
                JScrollPane scrollPane = (JScrollPane)SwingUtilities.getAncestorOfClass(JScrollPane.class, fileList);

                // A new scrollbar is installed only when none exists or the policy differs, so
                // later renders leave it unchanged.
                if (scrollPane.getHorizontalScrollBar() == null || scrollPane.getHorizontalScrollBarPolicy() != JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED) {
                    scrollPane.setHorizontalScrollBar(new JScrollBar(Adjustable.HORIZONTAL));
                    scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
                }
            }
        });
        // A preferred width of 1 lets the layout, not the longest item, decide the combo width.
        formatCombo.setPreferredSize(new Dimension(1, (int)formatCombo.getPreferredSize().getHeight()));

        cardLayout = new CardLayout();

        cardPanel = new JPanel(cardLayout);
        cardPanel.setOpaque(false);

        // create single cards

        // PDF
        if (PluginManager.isPluginLoaded("reporting")) {
            try {
                pdfPanel = new PdfPasswordPanel(printAttributes, paperSizeCombo, this);
                cardPanel.add(pdfPanel, ExportType.PDF.getLabelKey());
            } catch (IllegalStateException e) {
                Startup.LOGGER_GUI.warn(e);
            }
        }

        // PNG
        imagePanel = new PdfOrientationPanel(printAttributes, paperSizeCombo, this);
        cardPanel.add(imagePanel, ExportType.PNG.getLabelKey());

        reportPanel = new ReportPanel();
        cardPanel.add(reportPanel, ExportType.REPORT.getLabelKey());

        // PRINT
        printOptionsPanel = new ExportPrinterPanel(this.printAttributes, this, this.formatCombo);
        // Each card is registered under the key that cardLayout.show later receives for the
        // selected type.
        cardPanel.add(printOptionsPanel, "Exporttype.print");

        SubSettingsBackground settingsBackground = new SubSettingsBackground();

        JPanel settingsUpperPanel = new JPanel(new BorderLayout());
        settingsUpperPanel.setOpaque(false);
        settingsUpperPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        settingsUpperPanel.add(settingsBackground, BorderLayout.CENTER);
        exportTypePanel.add(formatCombo, BorderLayout.NORTH);
        exportTypePanel.add(settingsUpperPanel, BorderLayout.CENTER);
        exportTypePanel.add(cardPanel, BorderLayout.SOUTH);

        return exportTypePanel;
    }

    /**
     * Ignored while no painter exists yet.
     */
    private void setPainterBackground(Color color) {
        if (painter != null) {
            painter.setBackgroundColor(color);
        }
    }

    /**
     * Update the view windows. This is called after the user change a setting that affects the pdf export.
     *
     * @param userAction must be true if user change a setting otherwise false
     */
    @Override
    public void refreshExport(boolean userAction) {

        // No-op while inactive; setActive(true) calls this again, so nothing is lost.
        if (!isActive()) {
            return;
        }

        // Reads the Media stored by the paper-size listener, which may be the auto-size entry.
        MediaSizeName mediaSize = (MediaSizeName)printAttributes.get(Media.class);

        PreviewPanel printView = viewer.getPrintPreview();
        PrintPainter previewPainter = printView.getPrintPainter();

        viewer.getUserSettings().setEnabled(mediaSize instanceof PaperSizeModel.AutoPaperSize, new VisibilitySetting[] {Settings.EXPORT.AUTOPAGESSIZE});
        sizePanel.applySettings(previewPainter);
        previewPainter.setPaintOverlap(viewer.isOverlapState());

        printView.applyViewSize(printView.getPageSize());

        ExportType exportType = (ExportType)formatCombo.getSelectedItem();
        printView.setEnabled(!isReportSelected());
        if (exportType == ExportType.PDF) {
            // Converts the paper size to 96-dpi pixels. A4 (8.27 x 11.69 in) becomes 793 x 1122,
            // and landscape swaps them to 1122 x 793. Pages are counted on an area 20 pixels
            // smaller in each dimension, the same as two 10-pixel margins.
            MediaSize media = MediaSize.getMediaSizeForName(mediaSize);
            if (media == null) {
                Startup.LOGGER_GUI.warn("MediaSize is null, it will be used a fallback A4");
                media = MediaSize.ISO.A4;
            }
            double width = media.getX(MediaSize.INCH);
            double height = media.getY(MediaSize.INCH);

            OrientationRequested orientationRequested = (OrientationRequested)printAttributes.get(OrientationRequested.class);
            if (orientationRequested == OrientationRequested.LANDSCAPE || orientationRequested == OrientationRequested.REVERSE_LANDSCAPE) {
                double help = width;
                width = height;
                height = help;
            }

            // inches to pixels at 96 dpi
            height *= 96.0;
            width *= 96.0;
            if (painter != null) {
                pageCount = painter.calculatePages(((int)width) - 20, ((int)height) - 20);
            }
            printView.applyViewSize(new Dimension((int)width, (int)height));

        } else if (exportType == ExportType.PNG) {

            // PNG pages use the pixel size entered in the image card directly.
            int width = imagePanel.getPageWidth();
            int height = imagePanel.getPageHeight();

            if (painter != null) {
                pageCount = painter.calculatePages(width, height);
            }
            printView.applyViewSize(new Dimension(width, height));
        } else if (exportType == ExportType.REPORT) {
            // nothing to do here
        } else { // print
            // For printing, the imageable area of the printer's page format sets both the preview
            // size and the page count. The painter's count overwrites the preview's count when a
            // painter exists.
            PageFormat pageFormat = printOptionsPanel.createPageFormat();
            int formatWidth = (int)pageFormat.getImageableWidth();
            int formatHeight = (int)pageFormat.getImageableHeight();
            pageCount = printView.applyViewSize(new Dimension(formatWidth, formatHeight));

            if (painter != null) {
                pageCount = painter.calculatePages(formatWidth, formatHeight);
            }
            printOptionsPanel.setPageCount(pageCount);
        }

        // Only the first and last pages of the range are used. For a range of 3-5, next(-1) gives
        // 3, the loop then sees 4 and 5 and stops at -1, so the preview shows pages 3 to 5. (-1,
        // -1) means no range.
        PageRanges pageRanges = (PageRanges)getPrintAttributes().get(PageRanges.class);
        if (pageRanges != null) {
            int next = pageRanges.next(-1);
            int end = next;
            int start = end;
            while ((next = pageRanges.next(next)) != -1) {
                end = next;
            }
            printView.setPageRange(start, end);
        } else {
            printView.setPageRange(-1, -1);
        }
        printView.repaint();
        // Only user-driven refreshes update the page-range panel's maximum.
        if (userAction) {
            pageRangePanel.setPageCount(pageCount);
        }
    }

    /**
     * Returns the print painter to generate the pdf.
     *
     * @return The PrintPainter.
     */
    @Override
    public PrintPainter getPrintPainter() {
        return painter;
    }

    /**
     * Sets the painter for the export and moves the file chooser position to the default file name.
     *
     * @param painter the painter for the export
     */
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "SwingGui - User output directory.")
    protected void setPainter(PrintPainter painter) {
        // Moves the chooser to the default file name inside the current directory. If the position
        // is a file, its parent directory is used, and a file without a parent leaves the position
        // unchanged. When no position exists yet, showFileChooser sets one later.
        this.painter = painter;
        File currentFile = fileChooser.getPosition();

        if (currentFile != null) {
            if (currentFile.isFile()) {
                if (currentFile.getParentFile() == null) {
                    return;
                }
                currentFile = currentFile.getParentFile();
            }
            fileChooser.setPosition(new File(currentFile, getDefaultFile().getName()));
        }
    }

    /**
     * Compute default directory and filename.
     *
     * @return the default export file
     */
    public File getDefaultFile() {

        // The result is read right after execute returns, so it is filled only if the consumer has
        // already run by then.
        AtomicReference<File> defaultFileRef = new AtomicReference<>();
        viewer.getPersistence().execute(new Consumer() {
            @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "SwingGui - User output directory.")
            public void computeDefaultFile(ResultModel resultModel) {
                // The directory is the parent of the first compared file, or "." when that source
                // has no path.
                PdfSource pdfFile1 = resultModel.getComparisonParameters().getFirstFile();

                File selectedFile = new File(".");
                if (pdfFile1.getPath() != null) {
                    selectedFile = new File(pdfFile1.getPath()).getParentFile();
                }
                String prefix = "";
                String suffix = "pdf";

                // The prefix is "Export" for PDF, "Report" or "Detailed_Report" for reports and
                // empty for other types. The suffix is "pdf" unless PNG is selected.
                if (formatCombo.getSelectedItem() == ExportType.PDF) {
                    prefix = "Export";
                } else if (formatCombo.getSelectedItem() == ExportType.REPORT) {
                    prefix = reportPanel.isDetailed() ? "Detailed_Report" : "Report";
                }

                if (formatCombo.getSelectedItem() == ExportType.PNG) {
                    suffix = "png";
                }

                String name = FileNameUtil.getDefaultExportName(prefix, resultModel, null);
                defaultFileRef.set(new File(selectedFile, name + "." + suffix));
            }

            @Override
            @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "SwingGui - User output directory.")
            public void accept(Object t) {
                computeDefaultFile((ResultModel)t);
            }
        }, false);
        return defaultFileRef.get();
    }

    /**
     * The export button, combo and format cards follow the flag, but the superclass is enabled
     * only when the reporting plugin is also loaded. Page range, orientation and size depend only
     * on whether a report is selected.
     */
    @Override
    protected void setEnabled(boolean enabled) {
        exportButton.setEnabled(enabled);
        super.setEnabled(PluginManager.isPluginLoaded("reporting") && enabled);
        formatCombo.setEnabled(enabled);
        if (PluginManager.isPluginLoaded("reporting") && pdfPanel != null) {
            pdfPanel.setEnabled(enabled);
        }
        imagePanel.setEnabled(enabled);
        printOptionsPanel.setEnabled(enabled);

        pageRangePanel.setEnabled(!isReportSelected());
        orientationPanel.setEnabled(!isReportSelected());
        sizePanel.setEnabled(!isReportSelected());
        exportTypePanel.setEnabled(enabled);
    }

    private boolean isReportSelected() {
        return formatCombo.getSelectedItem() == ExportType.REPORT;
    }

    /**
     * Update the view mode of the compare panel that the preview can be shown if available.
     */
    private void updateViewMode() {
        // REPORTPREVIEW requires a selected report, an open sidebar and an active panel at the
        // same time; otherwise the view goes back to NORMAL.
        viewer.setViewMode(isReportSelected() && previewEnabled && isActive() ? ComparePanel.ViewMode.REPORTPREVIEW : ComparePanel.ViewMode.NORMAL);
    }

    @Override
    public void setActive(boolean active) {
        // The early return stops a second activation from saving the already-disabled
        // header/footer state as the one to restore.
        if (active == isActive()) {
            return;
        }
        super.setActive(active);
        Settings settings = viewer.getSettings();
        if (active) {
            // Header and footer are switched off while exporting, and their earlier state is
            // restored on deactivation.
            headerFooterWasEnabled = settings.isEnabled(Settings.OPTION.HEADERFOOTER);
            settings.setEnabled(false, new VisibilitySetting[] {Settings.OPTION.HEADERFOOTER});
            boolean autoPage = (paperSizeCombo.getSelectedItem() instanceof PaperSizeModel.AutoPaperSize);
            settings.setEnabled(autoPage, new VisibilitySetting[] {Settings.EXPORT.AUTOPAGESSIZE});
            orientationPanel.setEnabled(!isReportSelected() && !autoPage);
            sizePanel.updateScalePageHeight(autoPage);
            refreshExport(true);
        } else {
            settings.setEnabled(headerFooterWasEnabled, new VisibilitySetting[] {Settings.OPTION.HEADERFOOTER});
        }
        updateViewMode();
    }

    /**
     * Returns the size panel to determine sizes of the components.
     *
     * @return The size panel.
     */
    protected ExportOptionsPanel getSizePanel() {
        return sizePanel;
    }

    protected JPanel createButtonPanel() {
        JPanel panel = new JPanel();
        panel.setOpaque(false);

        // The label starts empty; initComponents and the format listener set its text.
        this.exportButton = new JButton(new AbstractAction("") {
            @Override
            public void actionPerformed(ActionEvent e) {
                startExport();
            }
        });
        exportButton.setUI(new PDFCButtonUI());
        panel.add(exportButton);
        return panel;
    }

    /**
     * @return the button that starts the export
     */
    protected JButton getExportButton() {
        return exportButton;
    }

    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "SwingGui - paths come from filechooser ")
    protected void startExport() {
        File currentFile = fileChooser.getPosition();
        String ending = null;
        ExportType selectedItem = (ExportType)formatCombo.getSelectedItem();

        if (selectedItem == ExportType.PDF) {
            ending = "pdf";
        } else if (selectedItem == ExportType.REPORT) {
            ending = reportPanel.getReportExtension();
        } else if (selectedItem == ExportType.PNG) {
            // With no range, PNG writes one file per page: 1 page gives png, more give zip. With a
            // range of 2-4, fileCount is 3 and the result is a zip; 2-2 gives a single png.
            PageRanges pageRanges = (PageRanges)printAttributes.get(PageRanges.class);
            if (pageRanges == null) {
                if (pageCount == 1) {
                    ending = "png";
                } else {
                    ending = "zip";
                }
                fileCount = pageCount;
            } else {
                int next = pageRanges.next(-1);
                int end = next;
                int start = end;
                while ((next = pageRanges.next(next)) != -1) {
                    end = next;
                }
                if (start == end) {
                    fileCount = 1;
                    ending = "png";
                } else {
                    fileCount = Math.abs(start - end) + 1;
                    ending = "zip";
                }
            }
        }
        if (ending != null) {
            HashMap<String, String> fileMap = new HashMap<>();
            // Clears all filters and then adds a single filter for the chosen extension.
            fileChooser.setFileFilters(fileMap);
            fileChooser.addFileFilter("Export", "*." + ending);
            if (currentFile != null) {
                // createFileName relies on the fileCount set above, so this must follow the PNG
                // branch.
                fileChooser.setPosition(new File(currentFile.getParentFile(), createFileName()));
            }
            showFileChooser();
        } else {
            runExport(printOptionsPanel.createPrinter());
            printOptionsPanel.resetPrinterJob();
        }

    }

    /**
     * Run the export to a file. It will be shown a dialog which will be start
     * the export.
     * 
     * @param print The export task to generate the file.
     * @return true if result was ok otherwise false.
     */
    protected boolean runExport(PrintToX print) {
        // Copies the current overlap alpha into the painter so the output matches the view.
        getPrintPainter().setOverlapAlpha(viewer.getOverlapAlpha());
        PrintProgressDialog dialog = new PrintProgressDialog(SwingUtilities.getWindowAncestor(viewer), print);

        // The export runs through the persistence executor. Any throwable is logged and then shown
        // on the event thread in an error dialog owned by the progress dialog, which is disposed
        // afterwards.
        viewer.getPersistence().execute(new Consumer<ResultModel>() {
            @Override
            public void accept(ResultModel model) {
                try {
                    print.export();
                } catch (Throwable e) {
                    Startup.LOGGER_GUI.error(e);
                    SwingUtilities.invokeLater(() -> {
                        final String title = "Error";
                        final String message = e.getMessage();
                        ErrorDialog dlg = new ErrorDialog(dialog, title, message, ExceptionDataFactory.createExceptionData(e), 0);
                        dlg.setVisible(true);
                        dialog.dispose();
                    });
                }//end try catch
            }
        }, true);

        dialog.setVisible(true);
        // Returns the dialog's finished flag after setVisible returns; exportImage and exportPdf
        // use it to decide whether to open the file.
        return dialog.isFinished();

    }

    /**
     * Shows the file chooser to select the new file.
     */
    public void showFileChooser() {
        // On first use the chooser starts at the default file computed from the comparison.
        if (fileChooser.getPosition() == null) {
            fileChooser.setPosition(getDefaultFile());
        }

        LaF.FILECHOOSERFACTORY.openFileChooser(fileChooser, (selectedFiles) -> {
            // The chosen files are handled on a new thread. The overwrite question is asked only
            // when the FX chooser is not available, and declining it ends the thread.
            new Thread(() -> {
                for (File selectedFile: selectedFiles) {
                    // ask before overwriting an existing file
                    if (selectedFile.exists()) {
                        if (!((PDFCFileChooserFactory)LaF.FILECHOOSERFACTORY).isFxAvailable()) {
                            String title = Msg.getMsg("Export.OverwriteTitle");
                            boolean overwrite = ConfirmDialog.confirmCustom(viewer, title, Msg.getMsg("Export.OverwriteText", selectedFile.getName()),
                                    Msg.getMsg("Export.OverwriteOK"), Msg.getMsg("Export.OverwriteCancel"));
                            if (!overwrite) {
                                return;
                            }
                        }
                    }
                    exportToFile(selectedFile);
                }
            }).start();
        });

    }

    /**
     * Export the pdf to the given file using the options of current ui.
     *
     * @param selectedFile the file where the pdf should be created.
     */

    private void exportToFile(File selectedFile) {
        // Dispatches on the format that is selected when the file is written, not when the chooser
        // was opened.
        ExportType selectedExportType = (ExportType)formatCombo.getSelectedItem();
        if (selectedExportType == ExportType.PDF) {
            exportPdf(selectedFile);
        } else if (selectedExportType == ExportType.PNG) {
            exportImage(selectedFile);
        } else if (selectedExportType == ExportType.REPORT) {
            exportReport(selectedFile);
        } else {
            // printing is started outside
            ((ExportPanel)null).toString();
        }
    }

    private void exportReport(final File file) {
        // Runs on its own thread. The report is generated inside a privileged user-account scope,
        // and failures are shown in an unparented error dialog.
        new Thread() {
            @Override
            public void run() {
                try {
                    ReportPresenter presenter =
                            new ReportPresenter(reportPanel.isDetailed(), false, reportPanel.getReportFormat(), file, false);
                    presenter.setPassword(reportPanel.getPassword());
                    try (UserAccountScope p = UserAccountScope.createPrivileged()) {
                        presenter.executeImmediately(painter.getModel());
                    }
                } catch (Exception e) {
                    final String errorMessage = Msg.getMsg("Gui.export.report.error");
                    new ErrorDialog(null, "Error", errorMessage, ExceptionDataFactory.createExceptionData(e), 0).setVisible(true);
                }
            }
        }.start();
    }

    /**
     * Each image is written to the chosen file. The page range is 1-based but the writer's range
     * is 0-based, so 2-4 becomes setPrintRange(1, 3). On success the file is opened with the
     * desktop handler, and failures to open are ignored.
     */
    private void exportImage(final File file) {
        final PrintToPng printToPng = new PrintToPng(painter) {
            @Override
            protected OutputStream getOutputStream() throws FileNotFoundException {
                return new FileOutputStream(file);
            }
        };
        PageRanges pageRanges = (PageRanges)printAttributes.get(PageRanges.class);
        if (pageRanges != null) {
            int next = pageRanges.next(-1);
            int end = next;
            int start = end;
            while ((next = pageRanges.next(next)) != -1) {
                end = next;
            }
            printToPng.setPrintRange(start - 1, end - 1);
        }

        printToPng.setSize(imagePanel.getPageWidth(), imagePanel.getPageHeight());

        if (runExport(printToPng)) {
            try {
                Desktop.getDesktop().open(file);
            } catch (Throwable t) {
                // ignore
            }
        }
    }

    /**
     * Computes the page size as refreshExport does and falls back to A4 when the media has no
     * size. The margin is 10 pixels on each side, or 0 for a one-sided export.
     */
    private void exportPdf(final File destFile) {

        MediaSize mediaSize = MediaSize.getMediaSizeForName((MediaSizeName)printAttributes.get(Media.class));
        if (mediaSize == null) {
            Startup.LOGGER_GUI.error("Invalid State, Export is not available");
            mediaSize = MediaSize.ISO.A4;
        }

        double width = mediaSize.getX(MediaSize.INCH);
        double height = mediaSize.getY(MediaSize.INCH);

        OrientationRequested orientationRequested = (OrientationRequested)printAttributes.get(OrientationRequested.class);
        if (orientationRequested == OrientationRequested.LANDSCAPE || orientationRequested == OrientationRequested.REVERSE_LANDSCAPE) {
            double help = width;
            width = height;
            height = help;
        }
        // inches to pixels at 96 dpi
        height *= 96.0;
        width *= 96.0;

        int marginX = getPrintPainter().isOneSideExport() ? 0 : 10;

        // Uses pdfFactory and pdfPanel, which both exist only when the reporting plugin is
        // present, the only case in which the PDF card is available.
        PrintToX pdfExporter = pdfFactory.createPrinter(
                (int)width,
                (int)height,
                marginX,
                marginX,
                marginX,
                marginX,
                painter,
                () -> new FileOutputStream(destFile),
                pdfPanel.getPassword(),
                pdfPanel.isEmbedFonts());

        // Converts the 1-based page range to the 0-based range of the exporter, as in exportImage.
        PageRanges pageRanges = (PageRanges)printAttributes.get(PageRanges.class);
        if (pageRanges != null) {
            int next = pageRanges.next(-1);
            int end = next;
            int start = end;
            while ((next = pageRanges.next(next)) != -1) {
                end = next;
            }
            ((ExportFilePresenter.HasPrintRange)pdfExporter).setPrintRange(start - 1, end - 1);
        }

        if (runExport(pdfExporter)) {
            try {
                Desktop.getDesktop().open(destFile);
            } catch (Throwable t) {
                // ignore
            }
        }

    }

    /**
     * Get the print attributes
     *
     * @return print attributes
     */
    public PrintRequestAttributeSet getPrintAttributes() {
        // Types with a print service use the printer card's attribute set; file exports use the
        // shared set.
        if (((ExportType)formatCombo.getSelectedItem()).getPrintService() != null) {
            return printOptionsPanel.getAttributes();
        }
        return printAttributes;
    }

    /**
     * Report options card. The combo shows localized names in the same order as formats, so the
     * selected index maps straight back to a format: index 2 gives "xlsx".
     */
    private class ReportPanel extends JPanel {

        private final JCheckBox detailedCheckBox;

        private final JComboBox<String> formatCombo;

        private final JTextField passwordField;

        private final List<String> formats = Arrays.asList("pdf", "xls", "xlsx", "ods", "rtf");

        boolean isDetailed() {
            return detailedCheckBox.isSelected();
        }

        String getReportFormat() {

            return formats.get(formatCombo.getSelectedIndex());
        }

        String getReportExtension() {
            return formats.get(formatCombo.getSelectedIndex());
        }

        String getPassword() {
            return passwordField.getText();
        }

        ReportPanel() {
            TableLayout layout = new TableLayout(new double[][] {{TableLayout.PREFERRED, TableLayout.FILL}, {TableLayout.PREFERRED}});
            layout.setVGap(5);
            layout.setHGap(5);
            setLayout(layout);
            setOpaque(false);
            // The HTML label breaks the line before an opening parenthesis in the message.
            detailedCheckBox = new JCheckBox("<html>" + Msg.getMsg("Export.exportPanel.exportType.report.checkbox").replace("(", "<br>(") + "<html>");
            detailedCheckBox.setToolTipText(Msg.getMsg("Export.exportPanel.exportType.report.tooltip"));
            // Each toggle of the detailed checkbox is saved to the profile at once, and save
            // errors are ignored.
            detailedCheckBox.addActionListener(e -> {
                ProfileManager.getSettings().put("EXPORT_REPORTDETAILED", Boolean.toString(detailedCheckBox.isSelected()));
                try {
                    ProfileManager.saveSettings();
                } catch (IOException ex) {
                    // ignore
                }
            });
            detailedCheckBox.setSelected("true".equalsIgnoreCase(ProfileManager.getSettings().getProperty("EXPORT_REPORTDETAILED", "false")));

            String[] nameKeys = formats.stream().map(format -> Msg.getMsg("Export.exportPanel.exportType.report." + format))
                    .collect(Collectors.toList()).toArray(new String[0]);
            formatCombo = new JComboBox<String>(nameKeys);
            // The stored format is lowercased before it is looked up in formats.
            String settingsFormat = ProfileManager.getSettings().getProperty("EXPORT_REPORTFORMAT", "pdf").toLowerCase();
            formatCombo.setSelectedIndex(formats.indexOf(settingsFormat));
            JLabel passwordLabel = new JLabel(Msg.getMsg("Export.exportPanel.exportType.pdf.password"));
            passwordField = new JPasswordField();
            passwordField.setToolTipText(Msg.getMsg("Export.exportPanel.exportType.pdf.password.tooltip"));

            formatCombo.addActionListener(e -> {
                ProfileManager.getSettings().put("EXPORT_REPORTFORMAT", formats.get(formatCombo.getSelectedIndex()));
                try {
                    ProfileManager.saveSettings();
                } catch (IOException ex) {
                    // ignore
                }
            });
            // The password controls are enabled only when the selected label text contains "pdf".
            formatCombo.addItemListener(e -> {
                boolean visible = formatCombo.getSelectedItem().toString().toLowerCase().contains("pdf");
                passwordLabel.setEnabled(visible);
                passwordField.setEnabled(visible);
            });

            // Two columns by two rows: checkbox with format combo, then password label with
            // password field.
            add(detailedCheckBox, "0,0");
            add(formatCombo, "1,0");
            layout.insertRow(1, TableLayout.PREFERRED);
            add(passwordLabel, "0,1");
            add(PDFCTiledBorder.wrap(passwordField), "1,1");

        }

    }

}
