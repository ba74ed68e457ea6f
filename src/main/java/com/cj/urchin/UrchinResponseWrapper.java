package com.cj.urchin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * <p>
 * The <b>UrchinResponseWrapper </b> captures the body written by the rest of
 * the filter chain, so that the <i>UrchinFilter </i> can rewrite it before it
 * reaches the client.
 * </p>
 */
public final class UrchinResponseWrapper extends HttpServletResponseWrapper {

	/**
	 * The captured body
	 */
	private final ByteArrayOutputStream output = new ByteArrayOutputStream();

	/**
	 * The writer handed to the chain, if it asked for one
	 */
	private PrintWriter writer = null;

	/**
	 * Wrap a response.
	 * 
	 * @param response
	 *            The servlet response we are wrapping
	 */
	public UrchinResponseWrapper(final HttpServletResponse response) {

		super(response);

	}

	/**
	 * Return a stream that writes into the captured body.
	 */
	public ServletOutputStream getOutputStream() {

		return new ServletOutputStream() {

			public void write(final int b) {
				UrchinResponseWrapper.this.output.write(b);
			}

			public void write(final byte[] b, final int off, final int len) {
				UrchinResponseWrapper.this.output.write(b, off, len);
			}

			public boolean isReady() {
				return true;
			}

			public void setWriteListener(final WriteListener listener) {
				// Writes never block, so there is nothing to notify.
			}
		};

	}

	/**
	 * Return a writer that writes into the captured body, encoded with the
	 * response's character encoding.
	 * 
	 * @throws IOException
	 *             if the character encoding is not supported
	 */
	public PrintWriter getWriter() throws IOException {

		if (this.writer == null) {
			this.writer = new PrintWriter(new OutputStreamWriter(this.output,
					getCharacterEncoding()));
		}
		return this.writer;

	}

	/**
	 * Return the captured body, or null if the chain wrote none.
	 */
	public byte[] getData() {

		// Characters still held by the writer are part of the body.
		if (this.writer != null) {
			this.writer.flush();
		}
		return (this.output.size() == 0) ? null : this.output.toByteArray();

	}

}
