package com.inet.viewer.io;

import com.inet.viewer.messages.Messages;
import com.inet.viewer.ReportDocument;
import com.inet.viewer.ReportException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Properties;
import java.util.Random;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Serialize and de-serialize a ReportDocument.
 * This version uses the Zip format.
 */
public class ArchiveRenderData implements ReportDocument {
	private static final Random random = new Random();

	/**
	 * Maps a section name to its ArchivePart. The keys "info", "grouptree", "pages" and "fonts"
	 * are also the zip entry names.
	 */
	private HashMap parts = new HashMap();

	private Properties properties = new Properties();

	private String reportTitle = null;

	/**
	 * Default constructor to create an archive for serialization.
	 */
	ArchiveRenderData() {
		// Every instance, including one built by readArchive, gets a fresh random value under the
		// "random" property.
		properties.put("random", (new Long(random.nextLong())).toString());
	}

	/**
	 * Constructor which reads data from an existing ReportDocument into an
	 * archive ready for serialization.
	 * 
	 * @param documentData
	 *            A ReportDocument used to build the archive.
	 * 
	 * @throws IOException
	 *             An error occurred when reading the document.
	 * @throws ReportException
	 *             A report exception been detected from the document.
	 */
	ArchiveRenderData(ReportDocument documentData) throws IOException, ReportException {
		this();

		String ccVersion = null;
		boolean needsPrompt = false;
		ReportException reportException = null;
		int maxWide = -1;

		// Pages are copied first, and the scan below reads them from this section rather than
		// asking documentData again.
		PageSection pageInformation = new PageSection(documentData);
		parts.put(pageInformation.getName(), pageInformation);

		// Read pages
		for (int i = 1; i <= pageInformation.getPageCount(); i++) {
			PageTokenReader pageTokenReader = new PageTokenReader(pageInformation.getPageData(i));
			pageTokenReader.parse();

			if (pageTokenReader.getVersion() != null) {
				ccVersion = pageTokenReader.getVersion();
			}

			if (pageTokenReader.getError() != null) {
				reportException = pageTokenReader.getError();
			}

			if (pageTokenReader.hasPrompts() == true) {
				needsPrompt = true;
			}

			// This keeps the largest width across pages with a visible object.
			// It becomes FontSection's font limit, and -1 means no fonts are stored.
			maxWide = Math.max(maxWide, pageTokenReader.getMaxWidth());
		}

		// If an exception was detected during parsing throw it
		if (reportException != null) {
			// Checked before prompts, so an error from the document takes precedence.
			throw reportException;
		}

		// We cannot create an archive if a prompt is detected.
		if (needsPrompt == true) {
			throw new ReportException(Messages.getMsg("ArchiveRenderData.needPrompts"));
		}

		InfoSection info = new InfoSection(ccVersion, ArchiveFactory.getArchiveVersion());
		parts.put(info.getName(), info);

		GroupTreeSection groupTree = new GroupTreeSection(documentData);
		parts.put(groupTree.getName(), groupTree);

		FontSection fontTree = new FontSection(documentData, maxWide);
		parts.put(fontTree.getName(), fontTree);
	}

	public byte[] getFontData(int index) {
		FontSection fontSection = (FontSection) parts.get("fonts");
		if (fontSection == null) {
			return null;
		}

		// Indexes are 1-based. Out of range gives null rather than an exception, which ends
		// FontSection.loadFonts when an archive is archived again.
		if (index < 1 || index > fontSection.getFontCount()) {
			return null;
		}

		return fontSection.getFontData(index);
	}

	public byte[] getGroupTree() throws ReportException {
		GroupTreeSection groupTreeSection = (GroupTreeSection) parts.get("grouptree");
		if (groupTreeSection == null) {
			return null;
		}

		return groupTreeSection.getGroupTree();
	}

	public int getPageCount() throws ReportException {
		PageSection pageSection = (PageSection) parts.get("pages");
		if (pageSection == null) {
			return 0;
		}

		return pageSection.getPageCount();
	}

	public boolean isPageLimitExceeded() {
		return false;
	}

	public byte[] getPageData(int pageNumber) throws ReportException {
		PageSection pageSection = (PageSection) parts.get("pages");
		if (pageSection == null) {
			return null;
		}

		// Page numbers are 1-based. Out of range gives null.
		if (pageNumber < 1 || pageNumber > pageSection.getPageCount()) {
			return null;
		}

		return pageSection.getPageData(pageNumber);
	}

	public ReportDocument getCopy() {
		return null;
	}

	public int getExportChunkCount(Properties options) {
		return 0;
	}

	public byte[] getNextExportChunk() {
		return null;
	}

	public Properties getProperties() {
		return properties;
	}

	public String getReportLocation() {
		return "";
	}

	public String getReportProperty(String key) {
		return properties.getProperty(key);
	}

	public String getReportTitle() {
		return reportTitle;
	}

	public boolean isPromptOnRefresh() {
		return false;
	}

	public byte[] refreshPageData(int pageNumber) throws ReportException {
		return null;
	}

	public byte[] search(String string, int pageStart, int maxPages) {
		return new com.inet.viewer.search.text.DocumentSearch(this).search(string, pageStart, maxPages);
	}

	public void setPromptOnRefresh(boolean prompt) {
		// Does nothing
	}

	public void setReportLocation(String location) {
		// Does nothing
	}

	public void setReportProperty(String key, String value) {
		// A null value removes the key, because Properties rejects null values.
		if (value == null) {
			properties.remove(key);
		} else {
			properties.put(key, value);
		}
	}

	public void setReportTitle(String title) {
		reportTitle = title;
	}

	public void stop() {
		// For archives, stop does nothing
	}

	public void resetServerCacheTimeout() {
	    throw new ReportException("resetting does not work for ArchiveRenderData. You should not see this error.");
	}

	/**
	 * Read the archive from the InputStream. Returns a ReportDocument that is
	 * suitable for viewing with the report engine.
	 * 
	 * @param inputStream
	 *            An InputStream to read.
	 * @return An ArchiveRenderData document.
	 * @throws IOException
	 *             If a problem occurs during parsing.
	 */
	static ReportDocument readArchive(InputStream inputStream) throws IOException {
		ArchiveRenderData result = new ArchiveRenderData();
		ZipInputStream zipInputStream = new ZipInputStream(inputStream);
		ZipEntry zipEntry;
		ArchivePart part;

		// Entries with names unknown to createSection are skipped. A part read later under the
		// same name replaces the earlier one.
		while ((zipEntry = zipInputStream.getNextEntry()) != null) {
			part = ArchivePart.createSection(zipEntry.getName());
			if (part != null) {
				part.read(new DataInputStream(zipInputStream));
				result.parts.put(part.getName(), part);
			} else if (zipEntry.getName().equals("data.jra") == true) {
				// If the archive part is "data.jra", we just change the
				// ZipInputStream to point to the data.jra inner file.
				return readArchive(zipInputStream);
			}
		}

		// Check for minimum requirements.
		if (result.parts.get("pages") == null) {
			// Only "pages" is required. Without the other sections their getters return null or 0.
			throw new ReportException(Messages.getMsg("ArchiveRenderData.noData"));
		}

		return result;
	}

	/**
	 * Write the archive sections into the OutputStream.
	 * 
	 * @param outputStream
	 *            The OutputStream to write the data.
	 * @param documentData
	 *            An ArchiveRenderData document to save.
	 * @throws IOException
	 *             If a problem occurs during writing.
	 */
	static void writeArchive(OutputStream outputStream, ArchiveRenderData documentData) throws IOException {
		// documentData must contain an info section; it is only built by the converting
		// constructor or read from an archive.
		InfoSection infoSection = (InfoSection) documentData.parts.get("info");
		StringBuffer commentBuffer = new StringBuffer();
		commentBuffer.append("CCVersion=");
		commentBuffer.append(infoSection.getCcVersion());
		commentBuffer.append(';');
		commentBuffer.append("ArchiveVersion=");
		commentBuffer.append(infoSection.getArchiveVersion());
		String comment = commentBuffer.toString();

		ZipOutputStream zipOutputStream = new ZipOutputStream(outputStream);
		zipOutputStream.setMethod(ZipOutputStream.DEFLATED);
		zipOutputStream.setLevel(Deflater.BEST_COMPRESSION);

		// Write all the different sections to the archive.
		String[] saTypes = (String[]) documentData.parts.keySet().toArray(new String[documentData.parts.size()]);
		for (int i = 0; i < saTypes.length; i++) {
			ArchivePart part = (ArchivePart) documentData.parts.get(saTypes[i]);
			ZipEntry zipEntry = new ZipEntry(part.getName());
			// Every entry has the same comment, e.g. "CCVersion=x;ArchiveVersion=1.0".
			zipEntry.setComment(comment);
			zipOutputStream.putNextEntry(zipEntry);
			part.write(new DataOutputStream(zipOutputStream));
			zipOutputStream.closeEntry();
		}

		// finish rather than close, so an enclosing stream such as a JAR entry stays open.
		zipOutputStream.finish();
	}
}
