package com.inet.pdfc.gui;

import com.inet.pdfc.config.Repository;
import com.inet.pdfc.work.WorkController;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.TransferHandler;

/**
 * This TransferHandler accepts files being dragged from the local file system.
 */
public abstract class FileDropHandler extends TransferHandler {

	//this can be extended to support a wide variety of other data flavors as well
	private DataFlavor fileFlavor = DataFlavor.javaFileListFlavor;

	@Override
	public boolean importData( TransferHandler.TransferSupport support ) {
		try {
			Object transferData = support.getTransferable().getTransferData( fileFlavor );
			// Anything other than a non-empty list is refused, so handleFiles never receives an
			// empty list.
			if( !( transferData instanceof List<?> ) || ( (List<?>)transferData ).isEmpty() ) {
				return false;
			} else {
				// javaFileListFlavor delivers a java.util.List of java.io.File, which is what
				// makes this unchecked cast hold.
				return handleFiles( (List<File>)transferData, support.getDropLocation().getDropPoint() );
			}
		} catch( UnsupportedFlavorException e ) {
			e.printStackTrace();
		} catch( IOException e ) {
			e.printStackTrace();
		}
		// Reached only after a flavor or I/O failure, which is reported to Swing as a failed
		// import.
		return false;
	}

	/**
	 * Process the dropped files.
	 * 
	 * @param files
	 *            the files dropped
	 * @param dropPoint
	 *            the drop location
	 * @return true if the files could be handled, else false
	 */
	protected abstract boolean handleFiles( List<File> files, Point dropPoint );

	@Override
	public boolean canImport( TransferHandler.TransferSupport support ) {
		if( !support.isDrop() || !support.getTransferable().isDataFlavorSupported( fileFlavor ) ) {
			return false;
		}
		// No drop is accepted while the work controller is running.
		WorkController controller = Repository.get( GuiConstants.workerKey );
		if( controller.isRunning() ) {
			return false;
		}
		return true;
	}
}
