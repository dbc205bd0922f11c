package com.inet.report.odf.util;

import com.inet.report.cache3.PageStore;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Modified ByteArrayOutputStream. Produces a stream of chunks of byte array data with size
 * of 64KB. The last chunk may be smaller than 64KB.  
 *
 */
public class ChunkedOutputStream extends OutputStream
{
	/**
	 * Every chunk passed to the sink is exactly this size, except the one produced by flush or
	 * close.
	 */
	private static final int BUFFER_SIZE = 65536;
	
	/**
	 * The buffer where data is stored.
	 */
	private final byte buf[];

	/**
	 * The number of valid bytes in the buffer.
	 */
	private int count;
	
	/**
	 * PageStore where all data will be written to.
	 */
	private final PageStore sink;
	
	/**
	 * Creates a new stream with a buffer of 64KB that passes its data to the given sink.
	 * @param sink is the PageStore that receives the chunks.
	 */
	public ChunkedOutputStream(PageStore sink)
	{
		this.sink = sink;
		buf = new byte[BUFFER_SIZE];
	}

	/**
	 * Writes the specified byte to this stream.
	 * @param b is the byte to be written.
	 */
	@Override
	public synchronized void write(int b)
	{
		// A full buffer is passed on only when the next byte arrives, so a flush right after
		// filling it sends the full 64KB and no empty chunk.
		if (count >= buf.length)
		{
			flushBuffer(buf.length);
		}
		buf[count++] = (byte) b; 
	}

	/**
	 * Writes <code>len</code> bytes from the specified byte array
	 * starting at offset <code>off</code> to this stream.
	 * @param b is the data.
	 * @param off is the start offset in the data.
	 * @param len is the number of bytes to write.
	 */
	@Override
	public synchronized void write(byte b[], int off, int len)
	{
		if ((off < 0) || (off > b.length) || (len < 0) ||
			((off + len) > b.length))
		{
			throw new IndexOutOfBoundsException();
		}
		if (len == 0)
		{
			return;
		}
		
		
		// Tops the buffer up to exactly BUFFER_SIZE before each handoff, so chunk boundaries do
		// not depend on how callers split their writes.
		while (count + len > buf.length)
		{
			int size = buf.length - count;
			System.arraycopy(b, off, buf, count, size);
			flushBuffer(buf.length);
			count = 0;
			len -= size;
			off += size;
		}
		
		System.arraycopy(b, off, buf, count, len);
		count += len;
	}

	/**
	 * Passes the buffered bytes to the sink.
	 */
	@Override
	public synchronized void flush() throws IOException
	{
		// Passes on whatever is buffered; with nothing buffered, the sink still receives an empty
		// array.
		flushBuffer(count);
	}

	@Override
	public synchronized void close() throws IOException
	{
		// Only flushes: the sink is left as is and the stream can keep being written.
		flush();
	}
	
	private void flushBuffer(int size)
	{
		// Copies the data so the sink gets its own array while buf is reused.
		byte[] array = new byte[size];
		System.arraycopy(buf, 0, array, 0, size);
		sink.setGroupTree2(array);
		count = 0;
	}
}
