/*
 * Diagnostic fields implemented by BusinessException and RuntimeBusinessException.
 */
package br.com.meldaria.ws;

public interface TroubleShootInfo {
	public String getCode();

	public Level getLevel();

	public String getLocale();
	
	public String getCompany();
}
