/*
 * Adapts a plain InputStream to the servlet API by forwarding each single-byte read to it,
 * including -1 at end of stream.
 */
package br.com.meldaria.http;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletInputStream;

public class ServletInputStreamImpl extends ServletInputStream{

	private InputStream input;

	public ServletInputStreamImpl(InputStream input) {
		this.input = input;
	}

	@Override
	public int read() throws IOException {
		return this.input.read();
	}

}
