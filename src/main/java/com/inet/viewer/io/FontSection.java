package com.inet.viewer.io;

import com.inet.viewer.ReportDocument;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.Adler32;

/**
 * ArchivePart for managing a list of font files.
 */
public final class FontSection extends ArchivePart {
	/**
	 * Stays null after the default constructor until read is called, so getFontCount needs read
	 * first.
	 */
	private ArrayList fonts;

	/**
	 * Default constructor.
	 */
	public FontSection() {
		super("fonts");
	}

	/**
	 * Create a FontSection by reading the available fonts form a
	 * ReportDocument.
	 * 
	 * @param documentData
	 *            A ReportDocument to read.
	 * @param maxFonts
	 *            The maximum number of fonts supported by this call.
	 */
	public FontSection(ReportDocument documentData, int maxFonts) {
		super("fonts");
		fonts = new ArrayList();
		loadFonts(documentData, maxFonts);
	}

	/**
	 * Load the fonts from the ReportDocument by checking the checksum, and
	 * storing it on the list.
	 * 
	 * @param documentData
	 *            A ReportDocument to read.
	 * @param maxFonts
	 *            The maximum number of fonts supported by this call.
	 */
	private void loadFonts(ReportDocument documentData, int maxFonts) {
		// With -1 the list stays empty but not null.
		if (maxFonts == -1) {
			// we do not have fonts!
			return;
		}

		long lastChecksum = -1;
		int index = 1;

		// Fetches fonts from 1 up to maxFonts and stops at the first null.
		while (index <= maxFonts) {
			byte[] data = documentData.getFontData(index++);
			if (data == null) {
				break;
			}

			Adler32 checkSummer = new Adler32();
			checkSummer.update(data);
			long currentChecksum = checkSummer.getValue();
			// A font whose Adler-32 checksum equals the one just before ends the list; only
			// neighbouring duplicates are caught. An Adler-32 value lies in 0..2^32-1 and is never
			// -1, so -1 is a safe "no previous" marker.
			if (lastChecksum != -1 && lastChecksum == currentChecksum) {
				break;
			} else {
				fonts.add(data);
				lastChecksum = currentChecksum;
			}
		}
	}

	/**
	 * Get the number of fonts available.
	 * 
	 * @return The number of fonts available.
	 */
	public int getFontCount() {
		return fonts.size();
	}

	/**
	 * Get the font data for the font of the specified index.
	 * 
	 * @param index
	 *            the 1-based position of the font.
	 * @return The font data.
	 */
	public byte[] getFontData(int index) {
		return (byte[]) fonts.get(index - 1);
	}

	/**
	 * Write the FontSection to the DataOutputStream.
	 * 
	 * @param output
	 *            A DataOutputStream to write to.
	 * @throws IOException
	 *             Indicates unable to write to the output stream.
	 */
	public void write(DataOutputStream output) throws IOException {
		// Layout is an int count, then an int length and the bytes for each font; read expects the
		// same.
		output.writeInt(fonts.size());
		for (int i = 0; i < fonts.size(); i++) {
			byte[] data = (byte[]) fonts.get(i);
			output.writeInt(data.length);
			output.write(data);
		}
		output.flush();
	}

	/**
	 * Read from the DataInputStream to fill the variable with FontData.
	 * 
	 * @param input
	 *            A DataInputStream to read from.
	 * @throws IOException
	 *             Indicates unable to read from the input stream.
	 */
	public void read(DataInputStream input) throws IOException {
		fonts = new ArrayList();
		byte[] data;
		int n = input.readInt();
		for (int i = 0; i < n; i++) {
			int size = input.readInt();
			// A negative size is rejected because copy(-1) would read to the end of the stream.
			if (size < 0) {
				throw new IOException("Invalid font data length: " + size);
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			StreamCopier sc = new StreamCopier(input, baos);
			sc.copy(size);
			data = baos.toByteArray();
			fonts.add(data);
		}
	}
}
