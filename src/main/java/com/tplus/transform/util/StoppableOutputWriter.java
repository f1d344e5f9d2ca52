package com.tplus.transform.util;

import java.io.IOException;
import java.io.Writer;

/**
 * Writer over another writer; after stop() whatever is written to it is dropped.
 */
public class StoppableOutputWriter extends Writer {
	private Writer out;
	private volatile boolean stopped;

	public StoppableOutputWriter(Writer out) {
		this.out = out;
	}

	public void stop() {
		stopped = true;
	}

	public void write(char[] cbuf, int off, int len) throws IOException {
		if (!stopped) {
			out.write(cbuf, off, len);
		}
	}

	public void flush() throws IOException {
		out.flush();
	}

	public void close() throws IOException {
		out.flush();
	}
}
