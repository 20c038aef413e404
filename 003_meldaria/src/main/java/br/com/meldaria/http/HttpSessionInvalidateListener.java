/*
 * Callback that HttpSession.invalidate() calls, passing the session itself.
 */
package br.com.meldaria.http;

public interface HttpSessionInvalidateListener {
	public void invalidate(HttpSession session);
}
