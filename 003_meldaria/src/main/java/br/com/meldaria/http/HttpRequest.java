/*
 * Wraps an httpcore request for listeners behind the servlet-style adapter it extends. Parameters
 * and uploaded file items added by the handler are held in maps, and parameter lookups fall back
 * to the httpcore request params. Headers are read from the wrapped request, while the session and
 * body stream are set from outside before a listener runs.
 */
package br.com.meldaria.http;

import java.io.InputStream;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletInputStream;

import org.apache.commons.fileupload.FileItem;
import org.apache.http.Header;
import org.apache.http.params.HttpParams;

public class HttpRequest extends HttpServletRequestAdapter {
	
	/**
	 * Yields header names in message order, once per header, so a name sent twice appears twice;
	 * calling nextElement past the end throws ArrayIndexOutOfBoundsException.
	 */
	public static class EnumHeaders implements Enumeration<String> {

		private Header[] headers;

		private int pos;

		private int size;

		private EnumHeaders(Header[] headers) {
			if (headers == null) {
				throw new RuntimeException("Headers null");
			}
			this.headers = headers;
			this.pos = 0;
			this.size = headers.length;
		}

		public boolean hasMoreElements() {
			if (pos != this.size) {
				return true;
			} else {
				return false;
			}
		}

		public String nextElement() {
			return headers[pos++].getName();
		}

	}

	private Map params;
	
	private HttpParams httpParams;

	private org.apache.http.HttpRequest httpRequest;
	
	private Map fileItens;
	
	private HttpSession session;
	
	private ServletInputStream inputStream;
	
	public HttpRequest(org.apache.http.HttpRequest httpRequest) {
		this.httpRequest = httpRequest;
		this.httpParams = httpRequest.getParams();
		this.params = new HashMap();
		this.fileItens = new HashMap();
	}

	public String getParameter(String paramName) {
		// Values added through addParameter take precedence; only a missing name falls back to the
		// httpcore HttpParams, whose value is cast to String.
		String param = (String) this.params.get(paramName);
		if (param == null) {
			param = (String) httpParams.getParameter(paramName);
		}
		return param;
	}
	
	public FileItem getFileItem(String fieldName) {
		return (FileItem) fileItens.get(fieldName);
	}
	
	public void addFileItem(FileItem f) {
		// Keyed by form field name, so two files sent under one field keep only the last.
		this.fileItens.put(f.getFieldName(), f);
	}
	
	public org.apache.http.HttpRequest getHttpRequest() {
		return httpRequest;
	}
	
	public void addParameter(String name, String value) {
		this.params.put(name, value);
	}

	public HttpSession getSession() {
		if (session == null) {
			throw new IllegalStateException("Sessão não inicializada");
		}
		return session;
	}

	public void setSession(HttpSession session) {
		this.session = session;
	}
	
	/**
	 * Null unless setInputStream was called; the handler calls it only for non-multipart POST
	 * bodies, skipping form bodies without a positive length.
	 */
	public ServletInputStream getInputStream() {
		return inputStream;
	}
	
	public void setInputStream(InputStream inputStream) {
		this.inputStream = new ServletInputStreamImpl(inputStream);
	}
	
	/**
	 * @return Todos os itens de conteúdo postados
	 */
	public Collection getFiles() {
		
		return this.fileItens.values();
	}
	
	public String getHeader(String header) {
		Header[] headers = httpRequest.getHeaders(header);
		if (headers == null || headers.length == 0) {
			return null;
		} else {
			return headers[0].getValue();
		}
	}
	
	public int getContentLength () {
		// Uses the first Content-Length header; an absent header gives 0 and a non-numeric value
		// throws NumberFormatException.
		String content = getHeader("Content-Length");
		if (content != null) {
			return Integer.parseInt(content);
		}
		 return 0;
	} 

	public Enumeration getHeaderNames() {
		return new HttpRequest.EnumHeaders(httpRequest.getAllHeaders());
	}

}
