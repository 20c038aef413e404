/*
 * Keeps the current request, response and servlet context in a per-thread map, so that code
 * without direct access to them, such as Facade, can reach the request and its session. A thread
 * sees only what set stored on that same thread.
 */
package br.com.meldaria.dwf.controller.util;

import com.meldaria.util.ThreadLocalsRemover;

import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ThreadLocalWrapper {
	private static final String THREAD_LOCAL_WRAPPER_KEY = "br.com.meldaria.mge.controlador.ThreadLocalWrapper";
	private static final String THREAD_LOCAL_WRAPPER_REQUEST_KEY = "br.com.meldaria.mge.controlador.ThreadLocalWrapper.Request";
	public static final String THREAD_LOCAL_WRAPPER_RESPONSE_KEY = "br.com.meldaria.mge.controlador.ThreadLocalWrapper.response";
	public static final String THREAD_LOCAL_WRAPPER_SERVLET_KEY = "br.com.meldaria.mge.controlador.ThreadLocalWrapper.servlet";
	/**
	 * Holds each thread's map; it is null until the first set on that thread.
	 */
	private static ThreadLocal threadObjs = new ThreadLocal();

	public static void setRequest(HttpServletRequest request) {
		set(THREAD_LOCAL_WRAPPER_REQUEST_KEY, request);
	}

	public static HttpServletRequest getRequest() {
		HttpServletRequest retorno = null;
		Object objReq = get(THREAD_LOCAL_WRAPPER_REQUEST_KEY);
		if (objReq != null)
			retorno = (HttpServletRequest) objReq;
		return retorno;
	}
	
	/**
	 * Throws NullPointerException if setRequest was not called on this thread. Otherwise it
	 * returns the request's session, which the Servlet API creates when none exists.
	 */
	public static HttpSession getSession() {
		return getRequest().getSession();
	}

	public static Object get(String nome) {
		HashMap objetos = getMap();
		Object objRet = objetos.get(nome);
		return objRet;
	}

	public static void set(String nome, Object obj) {
		HashMap objetos = getMap();
		objetos.put(nome, obj);
		threadObjs.set(objetos);
	}

	public static void setResponse(HttpServletResponse response) {
		set(THREAD_LOCAL_WRAPPER_RESPONSE_KEY, response);
	}

	public static HttpServletResponse getResponse() {
		return (HttpServletResponse) get(THREAD_LOCAL_WRAPPER_RESPONSE_KEY);
	}

	public static void setServletContext(ServletContext servlet) {
		set(THREAD_LOCAL_WRAPPER_SERVLET_KEY, servlet);
	}

	public static ServletContext getServlet() {
		return (ServletContext) get(THREAD_LOCAL_WRAPPER_SERVLET_KEY);
	}

	/**
	 * When there is no map, a new empty one is returned without being stored. As a result, get on
	 * an unset thread returns null, and only set attaches the map to the thread.
	 */
	private static HashMap getMap() {
		Object objMap = threadObjs.get();
		HashMap objRet = null;
		if (objMap == null) {
			objRet = new ThreadLocalsRemover.CleanableMap();
		} else {
			objRet = (HashMap) objMap;
		}
		return objRet;
	}
}
