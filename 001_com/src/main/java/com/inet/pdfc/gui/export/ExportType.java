/*
 * Defines the targets offered for export: two fixed file formats, PDF and PNG, plus one entry for
 * each print service found when the class loads. All of them are collected in ALL_TYPES in that
 * order. Printer entries carry their PrintService and show its name, while the file formats carry
 * a localized name and no service. getKey tells the two kinds apart by whether a service is
 * present, and getIcon by identity with the PDF and PNG constants.
 */
package com.inet.pdfc.gui.export;

import com.inet.pdfc.gui.GuiUtils;
import com.inet.pdfc.i18n.Messages;

import java.util.ArrayList;
import java.util.List;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.swing.Icon;

public class ExportType
{
    /**
     * Declared before PDF and PNG, so it is already non-null when the static block adds them.
     */
    public static final List<ExportType> ALL_TYPES = new ArrayList<ExportType>();

    public static final ExportType PDF = new ExportType(Messages.getMsg("Export.exportPanel.exportType.PDF")); //$NON-NLS-1$
    public static final ExportType PNG = new ExportType(Messages.getMsg("Export.exportPanel.exportType.PNG")); //$NON-NLS-1$

    public static final String PRINT_KEY = "Exporttype.print";

    private static final Icon PDF_ICON;
    private static final Icon PNG_ICON;
    private static final Icon ICON_PRINT;

    private String name;

    private PrintService printService;

    static
    {
        ALL_TYPES.add(PDF);
        ALL_TYPES.add(PNG);

        // Only services that accept Printable print data are listed; with no printers installed
        // the list holds just PDF and PNG.
        for (PrintService printService : PrintServiceLookup.lookupPrintServices(DocFlavor.SERVICE_FORMATTED.PRINTABLE, new HashPrintRequestAttributeSet()))
        {
            ALL_TYPES.add(new ExportType(printService));
        }

        PDF_ICON = GuiUtils.getImageIcon("pdf.png");
        PNG_ICON = GuiUtils.getImageIcon("picture.png");
        ICON_PRINT = GuiUtils.getImageIcon("printer.png");
    }

    private ExportType(PrintService printService)
    {
        this.printService = printService;
        this.name = printService.getName();
    }

    private ExportType(String name)
    {
        this.name = name;
    }

    public String toString()
    {
        return name;
    }

    public PrintService getPrintService()
    {
        return printService;
    }

    /**
     * All printer entries share PRINT_KEY, so the key names the kind of target, not which printer;
     * file formats use their localized name.
     */
    public String getKey()
    {
        if (printService != null)
        {
            return PRINT_KEY;
        }
        return name;
    }

    public Icon getIcon()
    {
        // Identity checks: every entry other than the two constants, that is every printer, gets
        // the printer icon.
        if (this == PDF)
        {
            return PDF_ICON;
        }
        else
            if (this == PNG)
            {
                return PNG_ICON;
            }
            else
            {
                return ICON_PRINT;
            }
    }
}
