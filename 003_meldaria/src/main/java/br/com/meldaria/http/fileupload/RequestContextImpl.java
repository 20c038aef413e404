/*
 * Presents an HttpEntity's headers, length and body through the RequestContext interface that
 * FileUpload queries while parsing.
 */
package br.com.meldaria.http.fileupload;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.fileupload.RequestContext;
import org.apache.http.HttpEntity;

public class RequestContextImpl implements RequestContext {

	private HttpEntity httpEntity;
	
	public RequestContextImpl(HttpEntity entity) {
		this.httpEntity = entity;
	}
	
	@Override
	public String getCharacterEncoding() {
		// The Content-Encoding header value is reported as the character encoding; without that
		// header, null is returned.
		if (httpEntity.getContentEncoding() != null) {
			return httpEntity.getContentEncoding().getValue();
		}
		return null;
	}

	@Override
	public int getContentLength() {
		// An entity of unknown length reports -1, which this cast keeps as -1.
		return (int)httpEntity.getContentLength();
	}

	@Override
	public String getContentType() {
		return httpEntity.getContentType().getValue();
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return httpEntity.getContent();
	}

}
