package com.inet.viewer.io;

import com.inet.viewer.ReportDocument;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * ArchivePart for managing a list of pages.
 */
public final class PageSection extends ArchivePart {
	/**
	 * Stays null after the default constructor until read is called.
	 */
	private ArrayList pages;

	/** Default constructor */
	public PageSection() {
		super("pages");
	}

	/**
	 * Create a PageSection by reading the pages from a ReportDocument.
	 * 
	 * @param documentData
	 *            A ReportDocument to read pages from.
	 */
	public PageSection(ReportDocument documentData) {
		super("pages");
		pages = new ArrayList();
		// Document pages are numbered from 1 but stored from 0; getPageData subtracts 1.
		int pageCount = documentData.getPageCount();
		for (int i = 1; i <= pageCount; i++) {
			pages.add(documentData.getPageData(i));
		}
	}

	/**
	 * Get the number of pages available.
	 * 
	 * @return The number of pages available.
	 */
	public int getPageCount() {
		return pages.size();
	}

	/**
	 * Get the specified page data.
	 * 
	 * @param index
	 *            The 1-based index of the page to retrieve.
	 * @return The page data for the particular page.
	 */
	public byte[] getPageData(int index) {
		// Index 1 maps to element 0. Out of range throws IndexOutOfBoundsException, so
		// ArchiveRenderData checks the range first.
		return (byte[]) pages.get(index - 1);
	}

	/**
	 * Write the pages out to the DataOutputStream.
	 * 
	 * @param output
	 *            A DataOutputStream to write the data to.
	 * @throws IOException
	 *             Indicates unable to write to the output stream.
	 */
	public void write(DataOutputStream output) throws IOException {
		// Layout is an int count, then an int length and the bytes for each page; read expects the
		// same.
		output.writeInt(pages.size());
		for (int i = 0; i < pages.size(); i++) {
			byte[] data = (byte[]) pages.get(i);
			output.writeInt(data.length);
			output.write(data);
		}
		output.flush();
	}

	/**
	 * Read the pages from the DataInputStream.
	 * 
	 * @param input
	 *            The DataInputStream to read from.
	 * @throws IOException
	 *             Indicates unable to read from the input stream.
	 */
	public void read(DataInputStream input) throws IOException {
		pages = new ArrayList();
		pages.clear();
		byte[] data;
		int n = input.readInt();
		for (int i = 0; i < n; i++) {
			int size = input.readInt();
			// A negative size is rejected because copy(-1) would read to the end of the stream.
			if (size < 0) {
				throw new IOException("Invalid page data length: " + size);
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			StreamCopier sc = new StreamCopier(input, baos);
			sc.copy(size);
			data = baos.toByteArray();
			pages.add(data);
		}
	}
}
