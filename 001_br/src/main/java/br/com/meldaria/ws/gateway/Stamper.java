/*
 * Carries the application key state of a request as a stack, together with an external-app flag
 * and a personalization id. A nested call can push its own key and then pop it to restore the
 * caller's key. getAppkey reads the top without removing it and falls back to the default key
 * string when the stack is empty. popAppkey returns null instead of throwing when the stack is
 * empty. The instance initializer creates the stack, so every new object starts with an empty one.
 */
package br.com.meldaria.ws.gateway;

import br.com.meldaria.util.LogUtils;

import java.io.Serializable;
import java.util.EmptyStackException;
import java.util.NoSuchElementException;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Stamper implements Serializable{
	/**
	 * Static, so the logger is not part of the serialized state.
	 */
	private static Logger LOGGER = LogUtils.getLogger("Carimbador", Stamper.class.getName());
	
	public void setExternalApp(Boolean externalApp) {
		this.externalApp = externalApp;
	}
	public Boolean isExternalApp() {
		return externalApp;
	}
	private static final long serialVersionUID = 1L;
	private Stack<String> appkeyStack;
	private Boolean externalApp;
	
	private String idPersonalizacao;

	{
		this.appkeyStack = new Stack<String>();
	}

	public void pushAppkey(String appkey) {
		// The message is built lazily, only when FINEST is enabled, and shows the key being pushed
		// next to the current top.
		LOGGER.log(Level.FINEST, () -> String.format("setUpStamper appkey: %s last appkey: %s", appkey,
				getAppkey()));
		this.appkeyStack.push(appkey);
	}
	
	public String popAppkey() {
		// Logs the top before removing it.
		LOGGER.log(Level.FINEST, () -> String.format("popAppkey  appkey %s", getAppkey()));
		try {
			return this.appkeyStack.pop();
		} catch (EmptyStackException e) { 
			return null;
		}
	}

	public String getAppkey() {
		try {
			// Stack extends Vector, so lastElement is the stack top. It throws
			// NoSuchElementException when the stack is empty, and that case maps to the default
			// key.
			return this.appkeyStack.lastElement();
		} catch (NoSuchElementException e) {
			return "app.key.meldaria.com.br";
		}
	}

	public Boolean hasAppkey() {
		return !this.appkeyStack.isEmpty();
	}

	@Override
	public String toString() {
		return "Stack [values =" + this.appkeyStack + "]";
	}
	
	public String getIdPersonalizacao() {
		return idPersonalizacao;
	}
	
	public void setIdPersonalizacao(String idPersonalizacao) {
		this.idPersonalizacao = idPersonalizacao;
	}
}
