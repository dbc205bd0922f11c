/*
 * Holds the printer settings behind the printer choice in the export dialog: one PrinterJob and
 * one PrintRequestAttributeSet that the properties and page layout dialogs edit and that
 * createPrintTask hands to the exporter. The constructor starts from the job's default paper,
 * turned landscape with no margins. Selecting a printer in the shared combo moves the job to that
 * PrintService, and choosing one in the print dialog selects the matching combo entry.
 * updatingPrinter keeps these two paths from feeding back into each other, and after each dialog
 * the host export panel refreshes its preview.
 */
package com.inet.pdfc.gui.export;

import com.inet.pdfc.config.Repository;
import com.inet.pdfc.gui.AnimatedFrame;
import com.inet.pdfc.gui.ErrorDialog;
import com.inet.pdfc.i18n.Messages;
import com.inet.pdfc.print.PrinterExporter;
import com.inet.pdfc.ui.PDFCButtonUI;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.print.PrintService;
import javax.print.attribute.Attribute;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.Size2DSyntax;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;
import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import sun.print.DialogOwner;

/**
 * Panel that handles print options. Used as panel in print dialog.
 */
public class PrintSetupPanel extends JPanel
{
    /**
     * Stays null when neither class can be loaded; the native dialog type is then not requested.
     */
    private static Attribute nativeDialogAttribute;
    static
    {
        // The DialogTypeSelection.NATIVE value, looked up by reflection with a fallback to the sun.print class.
        try
        {
            nativeDialogAttribute = (Attribute)Class.forName("javax.print.attribute.standard.DialogTypeSelection").getDeclaredField("NATIVE").get(null);
        }
        catch (Throwable e)
        {
            // ignore
            try
            {
                nativeDialogAttribute = (Attribute)Class.forName("sun.print.DialogTypeSelection").getDeclaredField("NATIVE").get(null);
            }
            catch (Throwable e2)
            {
                // ignore
            }
        }
    }

    /**
     * Replaced by resetPrinterJob, including after a cancelled print dialog.
     */
    private PrinterJob printerJob;

    private JComboBox<ExportType> printerCombo;

    /**
     * Read live by PrintablePages, so setPageCount takes effect without a new job.
     */
    private int pageCount;

    private JButton propertiesButton;

    private JButton pageLayoutButton;

    /**
     * The current print settings; the print dialog works on a copy and the page layout dialog on a
     * derived PageFormat, and both write their results back here.
     */
    private PrintRequestAttributeSet attributes;

    private ExportPanel exportPanel;

    /**
     * True only while showPrinterDialog selects the combo entry, so the combo listener does not
     * set the service a second time.
     */
    private boolean updatingPrinter;

    /**
     * @param exportPanel the host
     * 
     * @param printerCombo the combo box that is part of the printer dialog to
     *            fill with the printer list
     */
    public PrintSetupPanel(final ExportPanel exportPanel, JComboBox<ExportType> printerCombo)
    {
        this.exportPanel = exportPanel;
        this.printerCombo = printerCombo;
        // printerCombo must already be assigned because resetPrinterJob reads its selection.
        resetPrinterJob();
        attributes = new HashPrintRequestAttributeSet();
        if (nativeDialogAttribute != null)
        {
            attributes.add(nativeDialogAttribute);
        }
        try
        {
            attributes.add(new DialogOwner(Repository.get(AnimatedFrame.class)));
        }
        catch (Throwable th)
        {
            // ignore
        }

        PageFormat pageFormat = printerJob.getPageFormat(attributes);
        Paper paper = pageFormat.getPaper();
        // A new Paper of the same size whose imageable area is the whole sheet, that is, no
        // margins.
        Paper fitPaper = new Paper();
        fitPaper.setSize(paper.getWidth(), paper.getHeight());
        fitPaper.setImageableArea(0, 0, fitPaper.getWidth(), fitPaper.getHeight());
        pageFormat.setPaper(fitPaper);
        // The orientation is set to landscape; the Paper keeps its width and height unchanged.
        pageFormat.setOrientation(PageFormat.LANDSCAPE);
        applyPageFormat(pageFormat);

        createButtons();

        printerCombo.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                if (updatingPrinter)
                {
                    return;
                }

                // PDF and PNG entries have no PrintService, so picking them leaves the job's
                // printer as it was.
                PrintService printService = ((ExportType)PrintSetupPanel.this.printerCombo.getSelectedItem()).getPrintService();
                if (printService != null)
                {
                    setPrintService(printService);
                }
            }
        });
    }

    private void createButtons()
    {
        propertiesButton = new JButton(new AbstractAction(Messages.getMsg("Export.printerDialog.buttonProperties"))
        {
            public void actionPerformed(ActionEvent e)
            {
                showPrinterDialog();
            }
        });
        propertiesButton.setUI(new PDFCButtonUI());
        pageLayoutButton = new JButton(new AbstractAction(Messages.getMsg("Export.printerDialog.buttonPageLayout"))
        {
            public void actionPerformed(ActionEvent e)
            {
                showPageLayoutDialog();
            }
        });
        pageLayoutButton.setUI(new PDFCButtonUI());
        setLayout(new GridBagLayout());
        setOpaque(false);
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 1;
        constraints.insets = new Insets(0, 0, 0, 5);
        add(propertiesButton, constraints);
        constraints.gridx = 1;
        constraints.gridy = 0;
        constraints.insets = new Insets(0, 5, 0, 0);
        add(pageLayoutButton, constraints);
    }

    private void applyPageFormat(PageFormat pageFormat)
    {
        // Paper values are in points, 72 per inch, so an imageable width of 612 points becomes 8.5
        // inches. Adding an attribute replaces any other of the same category in the set.
        float x = (float)(pageFormat.getPaper().getImageableX() / (72.0));
        float y = (float)(pageFormat.getPaper().getImageableY() / (72.0));
        float width = (float)(pageFormat.getPaper().getImageableWidth() / (72.0));
        float heigth = (float)(pageFormat.getPaper().getImageableHeight() / (72.0));
        MediaPrintableArea printableArea = new MediaPrintableArea(x, y, width, heigth, MediaPrintableArea.INCH);
        attributes.add(printableArea);

        switch (pageFormat.getOrientation())
        {
            case PageFormat.LANDSCAPE:
                attributes.add(OrientationRequested.LANDSCAPE);
                break;
            case PageFormat.PORTRAIT:
                attributes.add(OrientationRequested.PORTRAIT);
                break;
            case PageFormat.REVERSE_LANDSCAPE:
                attributes.add(OrientationRequested.REVERSE_LANDSCAPE);
                break;
            // Any other orientation value is stored as portrait.
            default:
                attributes.add(OrientationRequested.PORTRAIT);
                break;
        }

        // The media name is looked up from the full paper size; when findMedia returns null, any
        // earlier media attribute stays in the set.
        MediaSizeName mediaSizeName = MediaSize.findMedia((float)(pageFormat.getPaper().getWidth() / (72.0)), (float)(pageFormat.getPaper().getHeight() / (72.0)), Size2DSyntax.INCH);
        if (mediaSizeName != null)
        {
            attributes.add(mediaSizeName);
        }
    }

    private void showPrinterDialog()
    {
        // The dialog works on a copy, so cancelling leaves attributes untouched.
        PrintRequestAttributeSet attributeSet = new HashPrintRequestAttributeSet(attributes);
        if (printerJob.printDialog(attributeSet))
        {
            // select printer in combo
            updatingPrinter = true;
            // Finds the combo entry whose service equals the one chosen in the dialog; file format
            // entries have a null service and never match, and with no match the selection stays
            // as it was.
            for (int i = 0; i < printerCombo.getItemCount(); ++i)
            {
                ExportType type = printerCombo.getItemAt(i);
                if (printerJob.getPrintService().equals(type.getPrintService()))
                {
                    printerCombo.setSelectedIndex(i);
                    break;
                }
            }
            updatingPrinter = false;
            // After OK, the dialog's settings replace the stored set completely.
            attributes.clear();
            attributes.addAll(attributeSet);
            exportPanel.refreshPreview(true);
        }
        else
        {
            // On cancel a fresh job is created for the printer still selected in the combo,
            // dropping any service the dialog set on the old job.
            resetPrinterJob();
        }
    }

    private void showPageLayoutDialog()
    {
        PageFormat pageFormat = getPageFormat2();
        PageFormat newFormat = printerJob.validatePage(pageFormat);
        // pageDialog returns the given format unchanged when cancelled, so applying it then
        // rewrites the same values.
        pageFormat = printerJob.pageDialog(newFormat);
        applyPageFormat(pageFormat);
        exportPanel.refreshPreview(true);
    }

    /**
     * Returns the page format from the print attributes.
     * 
     * @return the page format from the print attributes
     */
    public PageFormat getPageFormat2()
    {
        // Rebuilds a PageFormat from the attributes, the reverse of applyPageFormat. Without a
        // printable area, the job's own format for these attributes is returned. Paper size comes
        // from the media attribute if it names a size, else from the service's default media, else
        // ISO A4. Inch values are multiplied by 72, so a 0.5 inch margin becomes 36 points.
        // Without an orientation attribute, the new PageFormat keeps its default portrait.
        PageFormat pageFormat = new PageFormat();

        MediaPrintableArea printable = (MediaPrintableArea)attributes.get(MediaPrintableArea.class);
        if (printable == null)
        {
            return printerJob.getPageFormat(attributes);
        }
        int scale = MediaPrintableArea.INCH;
        Paper paper = new Paper();
        Media media = (Media)attributes.get(Media.class);
        if (media instanceof MediaSizeName)
        {
            MediaSize mediaSize = MediaSize.getMediaSizeForName((MediaSizeName)media);
            paper.setSize(mediaSize.getX(scale) * 72f, mediaSize.getY(scale) * 72f);
        }
        else
        {
            MediaSize mediaSize = null;
            // With no media size in the attributes, the current job's service supplies its default
            // media.
            Media media2 = (Media)printerJob.getPrintService().getDefaultAttributeValue(Media.class);
            if (media2 instanceof MediaSizeName)
            {
                mediaSize = MediaSize.getMediaSizeForName((MediaSizeName)media2);
            }
            else
            {
                mediaSize = MediaSize.getMediaSizeForName(MediaSizeName.ISO_A4);
            }
            paper.setSize(mediaSize.getX(scale) * 72f, mediaSize.getY(scale) * 72f);
        }
        paper.setImageableArea(printable.getX(scale) * 72f, printable.getY(scale) * 72f, printable.getWidth(scale) * 72f, printable.getHeight(scale) * 72f);
        pageFormat.setPaper(paper);
        OrientationRequested requested = (OrientationRequested)attributes.get(OrientationRequested.class);
        if (requested == OrientationRequested.LANDSCAPE)
        {
            pageFormat.setOrientation(PageFormat.LANDSCAPE);
        }
        else
            if (requested == OrientationRequested.PORTRAIT)
            {
                pageFormat.setOrientation(PageFormat.PORTRAIT);
            }
            else
                if (requested == OrientationRequested.REVERSE_LANDSCAPE)
                {
                    pageFormat.setOrientation(PageFormat.REVERSE_LANDSCAPE);
                }
                else
                    if (requested == OrientationRequested.REVERSE_PORTRAIT)
                    {
                        // PageFormat has no value for this, so take PORTRAIT
                        pageFormat.setOrientation(PageFormat.PORTRAIT);
                    }
        return pageFormat;
    }

    /**
     * Returns a new PrinterExporter for the current painter, printerJob and
     * print attributes.
     * 
     * @return the new PrinterExporter
     */
    public PrinterExporter createPrintTask()
    {
        // Built from the painter, job and attribute set current at the time of the call.
        return new PrinterExporter(exportPanel.getPrintPainter(), printerJob, attributes);
    }

    /**
     * replaces the currently used printerJob by a new printerJob instance.
     */
    public void resetPrinterJob()
    {
        // A new job each time; the Pageable makes it report pageCount pages.
        printerJob = PrinterJob.getPrinterJob();
        printerJob.setPageable(new PrintablePages());
        // select printer
        Object type = printerCombo.getSelectedItem();
        // Reselects the combo's printer on the new job; with no selection or a file format entry,
        // the job keeps PrinterJob's default service.
        if (type != null)
        {
            PrintService printService = ((ExportType)type).getPrintService();
            if (printService != null)
            {
                setPrintService(printService);
            }
        }
    }

    /**
     * Sets the given PrintService on the printer job and shows an error
     * dialog if that fails.
     */
    private void setPrintService(PrintService newService)
    {
        try
        {
            printerJob.setPrintService(newService);
        }
        catch (PrinterException e)
        {
            // When the job refuses the service, the error is shown and the job keeps its previous
            // service.
            new ErrorDialog(Repository.get(AnimatedFrame.class), "Error", e.getMessage(), e, 0).setVisible(true);
        }
    }

    private class PrintablePages implements Pageable
    {

        public int getNumberOfPages()
        {
            return pageCount;
        }

        public PageFormat getPageFormat(int pageIndex) throws IndexOutOfBoundsException
        {
            // Every page index gets the job's default page format.
            return printerJob.defaultPage();
        }

        public Printable getPrintable(int pageIndex) throws IndexOutOfBoundsException
        {
            // ignore, not used;
            return null;
        }
    }

    /**
     * @param pageCount the pageCount to set
     */
    public void setPageCount(int pageCount)
    {
        this.pageCount = pageCount;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        // The two dialog buttons follow the panel's enabled state.
        propertiesButton.setEnabled(enabled);
        pageLayoutButton.setEnabled(enabled);
    }

    /**
     * @return if the update on the printer type combo cause from the properties
     *         dialog.
     */
    public boolean isUpdatingPrinter()
    {
        // Lets other listeners on the same combo tell a selection made by the print dialog from
        // one made by the user.
        return updatingPrinter;
    }

    /**
     * @return the attributes
     */
    public PrintRequestAttributeSet getAttributes()
    {
        return attributes;
    }
}
