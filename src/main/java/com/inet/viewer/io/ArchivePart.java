package com.inet.viewer.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An ArchivePart is used to write and read sections of render data to/from
 * files. The name of the section cannot be null.
 */
public abstract class ArchivePart {
	/**
	 * The name is used both as the zip entry name and as the key in ArchiveRenderData's section
	 * map.
	 */
	private final String name;

	/** Default constructor for when the name is not known yet */
	private ArchivePart() {
		name = null;
	}

	/**
	 * Constructor for an ArchivePart which creates a new empty ArchivePart with
	 * a name so that writing and reading can occur.
	 * 
	 * @param name
	 *            The name of the ArchivePart. Cannot be null.
	 */
	protected ArchivePart(String name) {
		this.name = name;
	}

	/**
	 * Get the ArchivePart name.
	 * 
	 * @return The name of the archive part.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Write the data in the ArchivePart to an OutputStream.
	 * 
	 * @param output
	 *            The DataOutputStream to write to.
	 * @throws IOException
	 *             If the archive part could not be written.
	 */
	public abstract void write(DataOutputStream output) throws IOException;

	/**
	 * Read the data from the InputStream and populate the ArchivePart.
	 * 
	 * @param input
	 *            The DataInputStream to read from.
	 * @throws IOException
	 *             If the archive part could not be read.
	 */
	public abstract void read(DataInputStream input) throws IOException;

	/**
	 * Create a new section of the right implementation class and return it.
	 * 
	 * @param name
	 *            The section name to create.
	 * @return The created archive part or null if there was no associated
	 *         section.
	 */
	public static ArchivePart createSection(String name) {
		// These names must match each subclass's super(...) name, or written sections are skipped
		// on read. Any other name gives null, which readArchive ignores.
		if ("info".equals(name)) {
			return new InfoSection();
		} else if ("grouptree".equals(name)) {
			return new GroupTreeSection();
		} else if ("pages".equals(name)) {
			return new PageSection();
		} else if ("fonts".equals(name)) {
			return new FontSection();
		}

		return null;
	}
}
