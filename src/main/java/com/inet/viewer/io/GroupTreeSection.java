package com.inet.viewer.io;

import com.inet.viewer.ReportDocument;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * ArchivePart for managing the GroupTree information.
 */
public final class GroupTreeSection extends ArchivePart {
	private byte[] groupTree;

	/** Default constructor. */
	public GroupTreeSection() {
		super("grouptree");
	}

	/**
	 * Create a GroupTreeSection by reading the grouptree information from a
	 * ReportDocument.
	 * 
	 * @param documentData
	 *            A ReportDocument to read group tree data from.
	 */
	public GroupTreeSection(ReportDocument documentData) {
		super("grouptree");
		groupTree = documentData.getGroupTree();
	}

	/**
	 * Return the group tree data.
	 * 
	 * @return The group tree data.
	 */
	public byte[] getGroupTree() {
		return groupTree;
	}

	/**
	 * Write the group tree to an output stream.
	 * 
	 * @param output
	 *            A DataOutputStream to write to.
	 */
	public void write(DataOutputStream output) throws IOException {
		// No length prefix is written, so the tree must be the only content of its zip entry.
		output.write(groupTree);
	}

	/**
	 * Populate the group tree from the input stream.
	 * 
	 * @param input
	 *            A DataInputStream to read from.
	 * @throws IOException
	 *             Indicates unable to read from the input stream.
	 */
	public void read(DataInputStream input) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		StreamCopier sc = new StreamCopier(input, baos);
		// Reads to the end of the current zip entry, which is the whole tree.
		sc.copyAll();
		groupTree = baos.toByteArray();
	}
}
