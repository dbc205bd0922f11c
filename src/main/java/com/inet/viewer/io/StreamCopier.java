package com.inet.viewer.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A utility class to copy data from one stream to another.
 */
public class StreamCopier {
	private InputStream in = null;

	private OutputStream out = null;

	/**
	 * Constructor for the copier.
	 * 
	 * @param input
	 *            An InputStream to read from.
	 * @param output
	 *            An OutputStream to write to.
	 */
	public StreamCopier(InputStream input, OutputStream output) {
		this.in = input;
		this.out = output;

		if (this.in == null || this.out == null) {
			throw new IllegalArgumentException("The passed InputStream/OutputStream was null");
		}
	}

	/**
	 * Copy the complete InputStream instance to the OutputStream instance
	 * 
	 * @throws IOException
	 *             If an IOException is thrown while reading from the
	 *             InputStream or writing to the OutputStream
	 */
	public void copyAll() throws IOException {
		copy(-1);
	}

	/**
	 * Copy the requested number of bytes from the InputStream to the
	 * OutputStream. The copy is done with a 3k buffer.
	 * 
	 * @param bytesToCopy
	 *            The number of bytes requested to be copied or -1 if the
	 *            complete stream is to be copied.
	 * @throws IOException
	 *             If an IOException is thrown while reading from the
	 *             InputStream or writing to the OutputStream
	 */
	public void copy(long bytesToCopy) throws IOException {
		// Allows 10 empty reads with a 10 ms sleep each, about 100 ms in total. The count is never
		// reset, so it covers the whole copy.
		int ioTimeout = 10;
		final int bufferSize = 3072;

		// -1 means copy until EOF, with Long.MAX_VALUE acting as unlimited.
		long bytesLeft = Long.MAX_VALUE;
		if (bytesToCopy != -1) {
			bytesLeft = bytesToCopy;
		}

		byte[] cbuf = new byte[bufferSize];
		do {
			// The last buffer shrinks so no byte past the requested count is read from a shared
			// stream. For example, 5000 bytes are read as 3072 and then 1928.
			if (bytesLeft < bufferSize) {
				cbuf = new byte[(int) bytesLeft];
			}
			int read = in.read(cbuf);
			switch (read) {
			case -1: // EOF
				// EOF ends the copy without an error, so the caller may get fewer bytes than
				// requested.
				bytesLeft = 0;
				break;
			case 0: // Nothing to read this time
				if (ioTimeout == 0) {
					bytesLeft = 0;
					break;
				} else {
					// Sleep for a short interval and try again
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
					}
					ioTimeout--;
				}
				break;
			default:
				out.write(cbuf, 0, read);
				bytesLeft -= read;
				break;
			}
		} while (bytesLeft != 0);
	}
}
