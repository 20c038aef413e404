/*
 * Buffers a listener's output in memory and hands it to the wrapped httpcore response. Both write
 * methods and getOutputStream fill one byte buffer, and flushBytes turns a non-empty buffer into
 * the response entity with the chosen content type. Status and headers pass straight through to
 * the wrapped response.
 */
package br.com.meldaria.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.message.BasicHeader;

public class HttpResponse {

	private ByteArrayOutputStream byteOutputStream;

	private org.apache.http.HttpResponse httpResponse;

	private String contentType;

	public HttpResponse(org.apache.http.HttpResponse httpResponse) {
		this.httpResponse = httpResponse;
		this.byteOutputStream = new ByteArrayOutputStream();
	}

	public void write(String s) throws IOException {
		// Encoded with the platform default charset.
		byteOutputStream.write(s.getBytes());
	}
	
	public void write(byte[] b) throws IOException {
		byteOutputStream.write(b);
	}
	
	public void setStatusCode(int statusCode) throws IllegalStateException {
		httpResponse.setStatusCode(statusCode);
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public void setEntity(HttpEntity httpEntity) {
		// Refused while buffered bytes exist, so a direct entity and written output cannot be
		// mixed. An entity set before writing is still replaced if flushBytes later finds bytes.
		if (byteOutputStream.size() > 0) {
			throw new IllegalStateException("Existem bytes no buffer de gravação.");
		} else {
			httpResponse.setEntity(httpEntity);
		}
	}

	/**
	 * Libera os bytes acumulados no buffer para o response.
	 */
	public void flushBytes() {

		// An empty buffer leaves any entity already set untouched. The producer copies the buffer
		// when the entity is written, so bytes added after this call are sent too, while the
		// content type is fixed now.
		if (byteOutputStream.size() > 0) {
			EntityTemplate body = new EntityTemplate(new ContentProducer() {
				public void writeTo(OutputStream outstream) throws IOException {
					outstream.write(byteOutputStream.toByteArray());
					outstream.flush();
				}
			});

			body.setContentType(contentType);
			httpResponse.setEntity(body);
		}
	}

	public void setHeader(Header header) {
		httpResponse.setHeader(header);
	}

	public void setHeader(String name, String value) {
		httpResponse.setHeader(new BasicHeader(name, value));
	}
	
	public void addHeader(String name, String value) {
		httpResponse.addHeader(new BasicHeader(name, value));
	}

	/**
	 * @return O buffer de saida
	 */
	public OutputStream getOutputStream() {
		return byteOutputStream;
	}

}
