package com.inet.viewer;

import java.io.File;
import java.io.FileOutputStream;

import com.inet.viewer.io.ArchiveFactory;

/**
 * Background task that writes the viewer's current report document to a file. Status codes used
 * here are 2 finished, 3 canceled and 4 error.
 */
public class ReportSaveTask extends Progress {

	private final File file;
	private final ViewerContainer reportContext;

	/**
	 * @param viewer The viewer instance.
	 * @param file The file.
	 */
	public ReportSaveTask( ReportViewer2 viewer, File file ) {
		super( viewer, TYPE_TERTIARY );
		this.file = file;
		reportContext = viewer.getDocumentManager();
	}

	@Override
	public void cancel() {
		setStatus( STATUS_CANCELED );
	}

	@Override
	public String getName() {
		return "JRA load progress";
	}

	@Override
	public void run() {
		try {
			FileOutputStream out = new FileOutputStream( file );
			// Only the file extension picks the format, compared case-insensitively, so ".JAR"
			// also takes the first branch.
			if( file.getName().toLowerCase().endsWith( ".jar" ) ) {
				Log2.debug( "JRA save with viewer" );
				ArchiveFactory.writeArchiveData( out, getContext().getReportDocument() );
			} else {
				Log2.debug( "JRA save without viewer" );
				ArchiveFactory.writeArchive( out, getContext().getReportDocument() );
			}
			out.close();
			setStatus( STATUS_FINISHED );
		} catch( Throwable t ){
			// A failure after cancel() has set STATUS_CANCELED is only logged, so no error is reported
			// for a canceled save.
			if( getStatus() != STATUS_CANCELED ) {
				reportContext.getViewerEventListener().onError( t, reportContext );
				setErrorMessage( t.getMessage());
				setStatus( STATUS_FAILED );
			} else {
			    Log2.log("JRA Save: Operation canceled by user");
			}
		} finally {
			cleanUp();
		}
	}
}
