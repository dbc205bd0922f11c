/*
 * Carries the client version and archive format version of a rendered document as the "info"
 * archive part. write emits the magic identifier with its length prefix, then both versions as UTF
 * strings; read checks the identifier's length and bytes before reading the versions back in the
 * same order.
 */
package com.inet.viewer.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * ArchivePart for managing information about the rendered document.
 */
public final class InfoSection extends ArchivePart {
	/** Magic identifier written at the start of the section. */
	private final static byte[] MAGIC_ID = "JRA".getBytes();

	private String ccVersion;

	private String archiveVersion;

	public InfoSection() {
		super("info");
	}

	public InfoSection(String client, String archive) {
		super("info");
		ccVersion = client;
		archiveVersion = archive;
	}

	public String getCcVersion() {
		return ccVersion;
	}

	public String getArchiveVersion() {
		return archiveVersion;
	}

	public void write(DataOutputStream output) throws IOException {
		output.writeInt(MAGIC_ID.length);
		output.write(MAGIC_ID);
		// Both versions must be non-null here, since writeUTF rejects null.
		output.writeUTF(ccVersion);
		output.writeUTF(archiveVersion);
		output.flush();
	}

	public void read(DataInputStream input) throws IOException {
		int magicLength = input.readInt();
		// A wrong length rejects the section before any buffer is allocated for the identifier.
		if (magicLength != MAGIC_ID.length) {
			throw new IOException("Invalid magic ID");
		}
		byte[] magicId = new byte[magicLength];
		input.read(magicId);
		if (magicId[0] != MAGIC_ID[0] || magicId[1] != MAGIC_ID[1] || magicId[2] != MAGIC_ID[2]) {
			throw new IOException("Invalid magic ID");
		} else {
			ccVersion = input.readUTF();
			archiveVersion = input.readUTF();
		}
	}
}
