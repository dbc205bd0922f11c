package com.inet.viewer.io;

import com.inet.viewer.ReportDocument;
import com.inet.viewer.ReportException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Read and write ArchiveRenderData.
 */
public class ArchiveFactory {
	/**
	 * Provide the version string of the archive format.
	 * 
	 * @return The archive version.
	 */
	static String getArchiveVersion() {
		// This string is stored in the info section and in the comment of every zip entry written
		// by ArchiveRenderData.writeArchive.
		return "1.0";
	}

	/**
	 * Read back saved render data from an InputStream and return it as a
	 * ReportDocument for rendering.
	 * 
	 * @param data
	 *            An InputStream to read from.
	 * @return The ReportDocument if the InputStream had a valid archive.
	 * @throws ReportException
	 *             If an error occurs or if the archive wasn't valid.
	 */
	public static ReportDocument readArchive(InputStream data) throws ReportException {
		try {
			return ArchiveRenderData.readArchive(data);
		} catch (IOException e) {
			// Callers only ever see ReportException. JAR files made by writeArchiveData also read
			// back here, because the reader follows their "data.jra" entry.
			throw ReportException.wrap(e);
		}
	}

	/**
	 * Write the archive out to an OutputStream.
	 * 
	 * @param output
	 *            An OutputStream to write to.
	 * @param documentData
	 *            A ReportDocument to write.
	 * @throws ReportException
	 *             If an error occurs during writing.
	 */
	public static void writeArchive(OutputStream output, ReportDocument documentData) throws ReportException {
		try {
			// Any other ReportDocument is first converted. That reads every page and throws
			// ReportException if a page carries an error or a prompt.
			if (documentData instanceof ArchiveRenderData) {
				ArchiveRenderData.writeArchive(output, (ArchiveRenderData) documentData);
			} else {
				ArchiveRenderData.writeArchive(output, new ArchiveRenderData(documentData));
			}
		} catch (IOException e) {
			throw ReportException.wrap(e);
		}
	}

	/**
	 * Write a JAR file to the given OutputStream which contains the entries of
	 * the library this class is loaded from, plus a "data.jra" entry containing
	 * the ReportDocument data.
	 * 
	 * @param output
	 *            An OutputStream to write the JAR file to.
	 * @param documentData
	 *            A ReportDocument to read data from.
	 * @throws ReportException
	 *             If an error occurs during data generation or writing.
	 */
	public static void writeArchiveData(OutputStream output, ReportDocument documentData) throws ReportException {
		try {
			if (documentData instanceof ArchiveRenderData) {
				writeJarWithData(output, (ArchiveRenderData) documentData);
			} else {
				writeJarWithData(output, new ArchiveRenderData(documentData));
			}
		} catch (IOException e) {
			throw ReportException.wrap(e);
		}
	}

	/**
	 * Create a jar file on the fly from the jar file we are running in. Also
	 * add the archive to the jar file.
	 * 
	 * @param outputStream
	 *            An OutputStream to write the JAR file to.
	 * @param documentData
	 *            A ReportDocument containing the report's data.
	 * @throws IOException
	 *             If an error occurs during writing.
	 */
	private static void writeJarWithData(OutputStream outputStream, ArchiveRenderData documentData) throws IOException {
		ArchiveRenderData archiveRenderData = documentData;

		// Locate the class file of this class
		URL url = ArchiveFactory.class.getResource("ArchiveFactory.class");

		if (url == null) {
			throw new IOException("Could not find class ArchiveFactory");
		}

		// This gives us the path + class file name in the jar
		String sURL = url.toString();

		// This gives us the jar file pathname in the classpath
		String jMarker = "jar:";
		// Works only when this class is loaded from a JAR. A class loaded from a directory gives a
		// URL without "jar:" and fails here.
		int pathStartIndex = sURL.indexOf(jMarker);
		if (pathStartIndex == -1) {
			// Can't get a jar file off the path
			throw new IOException("Could not find ReportViewer.jar library in classpath");
		}
		// For example, "jar:file:/lib/x.jar!/com/inet/viewer/io/ArchiveFactory.class" yields
		// "file:/lib/x.jar".
		String pathname = sURL.substring(pathStartIndex + jMarker.length(), sURL.indexOf('!', pathStartIndex));
		url = new URL(pathname);
		InputStream inputStream = url.openStream();

		ZipEntry entry;
		ZipInputStream zipInputStream = new ZipInputStream(inputStream);
		ZipOutputStream zipOutputStream = new ZipOutputStream(outputStream);
		while ((entry = zipInputStream.getNextEntry()) != null) {
			// Copy all the existing jar file stuff over first
			zipOutputStream.putNextEntry(new ZipEntry(entry));
			StreamCopier sc = new StreamCopier(zipInputStream, zipOutputStream);
			sc.copyAll();
			zipOutputStream.closeEntry();
		}

		// Add the data.jra entry
		zipOutputStream.putNextEntry(new ZipEntry("data.jra"));
		// writeArchive wraps this stream in a second ZipOutputStream and only finishes it, so this
		// entry is still open for closeEntry.
		writeArchive(zipOutputStream, archiveRenderData);
		zipOutputStream.closeEntry();

		// finish rather than close, so the caller's stream stays open.
		zipOutputStream.finish();
	}
}
