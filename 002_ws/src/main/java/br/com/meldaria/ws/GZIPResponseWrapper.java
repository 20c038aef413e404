package br.com.meldaria.ws;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Holds the body written by the chain; finishResponse sends it gzip-encoded when it reached
 * minimumSize bytes, and as written otherwise.
 */
public class GZIPResponseWrapper extends HttpServletResponseWrapper {
	private boolean debug;
	private int minimumSize;
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	private ServletOutputStream stream;
	private PrintWriter writer;

	public GZIPResponseWrapper(HttpServletResponse response, boolean debug, int minimumSize) {
		super(response);
		this.debug = debug;
		this.minimumSize = minimumSize;
	}

	public ServletOutputStream getOutputStream() throws IOException {
		if (stream == null) {
			stream = new ServletOutputStream() {
				public void write(int b) throws IOException {
					buffer.write(b);
				}

				public void write(byte[] b, int off, int len) throws IOException {
					buffer.write(b, off, len);
				}
			};
		}
		return stream;
	}

	public PrintWriter getWriter() throws IOException {
		if (writer == null) {
			writer = new PrintWriter(new OutputStreamWriter(getOutputStream(), getCharacterEncoding()));
		}
		return writer;
	}

	/** The length of the plain body does not hold once it is compressed. */
	public void setContentLength(int len) {
	}

	public void flushBuffer() throws IOException {
		if (writer != null) {
			writer.flush();
		}
	}

	public void finishResponse() throws IOException {
		flushBuffer();
		HttpServletResponse response = (HttpServletResponse) getResponse();
		OutputStream out = response.getOutputStream();
		if (buffer.size() >= minimumSize) {
			if (debug) {
				System.out.println("gzip: " + buffer.size() + " bytes compressed");
			}
			response.addHeader("Content-Encoding", "gzip");
			GZIPOutputStream gzip = new GZIPOutputStream(out);
			buffer.writeTo(gzip);
			gzip.finish();
		} else {
			response.setContentLength(buffer.size());
			buffer.writeTo(out);
		}
		out.flush();
	}

	public void clean() {
		buffer = null;
		stream = null;
		writer = null;
	}
}
