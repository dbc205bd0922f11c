package com.inet.pdfc.gui;

import com.inet.pdfc.Startup;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.TransferHandler;

/**
 * Transfer handler that accepts dropped file lists.
 */
public abstract class FileDropHandler extends TransferHandler {

    private DataFlavor fileListFlavor = DataFlavor.javaFileListFlavor;

    private MainWindow owner;

    /**
     * @param owner {@link MainWindow} which needs the handler.
     */
    public FileDropHandler(MainWindow owner) {
        this.owner = owner;
    }

    @Override
    public boolean importData(TransferHandler.TransferSupport support) {
        try {
            Transferable tr = support.getTransferable();
            Object fileData = tr.getTransferData(fileListFlavor);
            // Rejects anything that is not a list and rejects empty lists. The cast to List<File>
            // relies on the file list flavor delivering File elements.
            if (!(fileData instanceof List<?>) || ((List<?>)fileData).isEmpty()) { // one or more
                return false;
            }
            // getDropLocation is only valid for drops. canImport rejects everything else, so
            // importData only runs for drops.
            return importFiles((List<File>)fileData, support.getDropLocation().getDropPoint());
        } catch (UnsupportedFlavorException e) {
            Startup.LOGGER_GUI.error(e);
        } catch (IOException e) {
            Startup.LOGGER_GUI.error(e);
        }
        return false;
    }

    /**
     * Import the dragged files.
     *
     * @param files dragged files
     * @param dropPoint drop position on the main window
     * @return true if the local import is done
     */
    protected abstract boolean importFiles( List<File> files, Point dropPoint );

    @Override
    public boolean canImport(TransferHandler.TransferSupport support) {
        if (!support.isDrop() || !support.getTransferable().isDataFlavorSupported(fileListFlavor)) { // we only import dropped file lists
            return false;
        }
        // Drops are refused while the owner window is still busy.
        if (owner.isWorking()) { // already working, do not try again
            return false;
        }
        return true;
    }
}
