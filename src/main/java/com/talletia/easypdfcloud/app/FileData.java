/*
 * Holds a downloaded file's name, byte stream, length and MIME type in final fields; whoever holds
 * it owns the stream and releases it through close.
 */
package com.talletia.easypdfcloud.app;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public class FileData implements Closeable {

	private final String name;

	private final InputStream stream;

	private final int contentLength;

	private final String contentType;

	public FileData(String name, InputStream stream, int contentLength, String contentType) {
		this.name = name;
		this.stream = stream;
		this.contentLength = contentLength;
		this.contentType = contentType;
	}

	/**
	 * Closes the wrapped stream; a null stream makes this throw NullPointerException.
	 */
	@Override
	public void close() throws IOException {
		stream.close();
	}

	public String getName() {
		return name;
	}

	public InputStream getStream() {
		return stream;
	}

	public int getContentLength() {
		return contentLength;
	}

	public String getContentType() {
		return contentType;
	}
}
