package br.com.meldaria.http;

import java.util.Collections;
import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSessionContext;

/**
 * Empty implementation of javax.servlet.http.HttpSession: every member answers null, 0, false or
 * nothing. Subclasses override the members they serve.
 */
public class HttpSessionAdapter implements javax.servlet.http.HttpSession {

	public long getCreationTime() {
		return 0;
	}

	public String getId() {
		return null;
	}

	public long getLastAccessedTime() {
		return 0;
	}

	public ServletContext getServletContext() {
		return null;
	}

	public void setMaxInactiveInterval(int interval) {
	}

	public int getMaxInactiveInterval() {
		return 0;
	}

	public HttpSessionContext getSessionContext() {
		return null;
	}

	public Object getAttribute(String name) {
		return null;
	}

	public Object getValue(String name) {
		return null;
	}

	public Enumeration getAttributeNames() {
		return Collections.enumeration(Collections.emptyList());
	}

	public String[] getValueNames() {
		return new String[0];
	}

	public void setAttribute(String name, Object value) {
	}

	public void putValue(String name, Object value) {
	}

	public void removeAttribute(String name) {
	}

	public void removeValue(String name) {
	}

	public void invalidate() {
	}

	public boolean isNew() {
		return false;
	}
}
