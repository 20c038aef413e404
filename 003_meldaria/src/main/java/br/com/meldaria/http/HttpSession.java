/*
 * Keeps one client's state in memory: an attribute map, a generated ID, and an expiry 30 minutes
 * after creation or after the last updateExpireTime call. It counts as new until the first update.
 * invalidate() hands the session to its listener and does not clear anything itself.
 */
package br.com.meldaria.http;

import com.meldaria.util.UIDGenerator;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class HttpSession extends HttpSessionAdapter implements Serializable {

	private long creationTime;
	private long expireTime;
	private Map attributes = new HashMap();
	private String id;
	private HttpSessionInvalidateListener invalidateListener;
	private boolean newSession;

	public HttpSession(HttpSessionInvalidateListener invalidateListener) {
		creationTime = System.currentTimeMillis();
		// 30 minutos
		expireTime = creationTime + 1800000L;
		id = UIDGenerator.getNextID();
		this.invalidateListener = invalidateListener;
		this.newSession = true;
	}
	
	/**
	 * Slides the expiry to now plus 1800000 ms; for example, a call at t=1000 gives 1801000. It
	 * also ends the "new" state.
	 */
	public void updateExpireTime(){
		expireTime = System.currentTimeMillis() + 1800000L;
		setNewSession(false);
	}

	@Override
	public void setAttribute(String nome, Object att) {
		attributes.put(nome, att);
	}

	/**
	 * Both spellings read the same map; a missing key gives null.
	 */
	public Object getAtribute(String nome) {
		return attributes.get(nome);
	}

	@Override
	public Object getAttribute(String nome) {
		return getAtribute(nome);
	}

	public long getCreationTime() {
		return creationTime;
	}

	public long getExpireTime() {
		return expireTime;
	}

	public void setCreationTime(long creationTime) {
		this.creationTime = creationTime;
	}

	public void setExpireTime(long expireTime) {
		this.expireTime = expireTime;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public void removeAttribute(String key) {
		attributes.remove(key);
	}

	public void invalidate() {
		invalidateListener.invalidate(this);		
	}

	public boolean isNewSession() {
		return newSession;
	}

	public void setNewSession(boolean newSession) {
		this.newSession = newSession;
	}
}
