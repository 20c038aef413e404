/*
 * Lets Apache Commons FileUpload parse multipart bodies held in an Apache HttpCore HttpEntity
 * rather than a servlet request. Both entry points wrap the entity in a RequestContextImpl and
 * pass it to the inherited FileUpload parsing.
 */
package br.com.meldaria.http.fileupload;

import java.io.IOException;
import java.util.List;

import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.http.HttpEntity;

public class HttpcoreFileUpload extends FileUpload {

	public HttpcoreFileUpload() {
		super();
	}

	public HttpcoreFileUpload(FileItemFactory fileItemFactory) {
		super(fileItemFactory);
	}

	@SuppressWarnings("rawtypes")
	public List parseRequest(HttpEntity entity) throws FileUploadException {
		return super.parseRequest(new RequestContextImpl(entity));
	}

	/**
	 * Streaming variant: items are read from the entity's content stream as the iterator advances,
	 * so the entity must stay open until iteration ends.
	 */
	public FileItemIterator getItemIterator(HttpEntity entity) throws FileUploadException, IOException {
		return super.getItemIterator(new RequestContextImpl(entity));
	}

}
