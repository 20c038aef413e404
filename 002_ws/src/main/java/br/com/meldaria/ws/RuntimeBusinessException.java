/*
 * Unchecked counterpart of BusinessException exposing the same TroubleShootInfo fields, so it can
 * be thrown without being declared. Both constructors take every field explicitly, with no
 * defaults, so code and level are null only when passed as null.
 */
package br.com.meldaria.ws;

public class RuntimeBusinessException extends RuntimeException implements TroubleShootInfo {

	private static final long serialVersionUID = 6406804865795412091L;

	private String code;
	private Level level;
	private String locale;
	private String company;

	public RuntimeBusinessException(String message, String code, Level level, String locale, String company) {
		super(message);
		this.level = level;
		this.code = code;
		this.locale = locale;
		this.company = company;
	}

	public RuntimeBusinessException(Throwable initCause, String code, Level level, String locale, String company) {
		super(initCause);

		this.level = level;
		this.code = code;
		this.locale = locale;
		this.company = company;
	}


	@Override
	public String getCode() {
		return code;
	}

	@Override
	public Level getLevel() {
		return level;
	}

	@Override
	public String getLocale() {
		return locale;
	}
	
	@Override
	public String getCompany() {
		return company;
	}
	
}
