/*
 * Plain record that the compound-document builder reads and patches. The constructor derives the
 * name length and the size from its arguments and leaves the tree links at -1.
 */
package com.inet.report;

import com.inet.report.biff.OutputBuffer;

/**
 * An entry of the directory of an OLE compound document that {@link OleDocumentBuilder} writes: the root storage
 * (type 5) or a stream (type 2) with its data, linked to the other entries of the red-black tree by index.
 */
class DirectoryEntry {

    String name;

    /** The length of the name in UTF-16 units including the terminating 0. */
    int nameLength;

    int type;

    /** Indexes of the left and right sibling and of the first child; -1 for none. */
    int previous = -1, next = -1, child = -1;

    /** The data of a stream, null after it is written. */
    OutputBuffer data;

    int size;

    /** Where the builder patches the start sector and the size into the directory. */
    int startOffset, sizeOffset;

    /**
     * @param name the name of the entry
     * @param type the type of the entry: 5 root, 1 storage, 2 stream
     * @param data the data of a stream, or null
     */
    DirectoryEntry( String name, int type, OutputBuffer data ) {
        this.name = name;
        // Counts the terminating 0 as well, so "Root Entry" (10 characters) gives 11.
        this.nameLength = name.length() + 1;
        this.type = type;
        this.data = data;
        // The size is taken once, here, so anything written to the buffer afterwards is not
        // counted.
        this.size = data == null ? 0 : data.size();
    }
}
