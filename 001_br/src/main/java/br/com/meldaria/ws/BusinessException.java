/*
 * Checked exception that carries a business error code, a severity level, a locale and a company
 * along with the usual message or cause, and implements TroubleShootInfo by returning them through
 * getters.
 */
package br.com.meldaria.ws;

public class BusinessException extends Exception implements TroubleShootInfo
{
	private static final long serialVersionUID = -5855229316410739573L;
	/**
	 * Code given by the constructors that take no explicit code.
	 */
	public static final String DEFAULT_CODE = "no.code";

	private String code;

	private Level level;
	private String locale;
	private String company;

	public BusinessException(String message, String code, Level level, String locale, String company)
	{
		super(message);
		this.level = level;
		this.code = code;
		this.locale = locale;
		this.company = company;
	}

	public BusinessException(Throwable initCause, String code, Level level, String locale, String company)
	{
		super(initCause);
		this.level = level;
		this.code = code;
		this.locale = locale;
		this.company = company;
	}

	/**
	 * These shorter constructors set level WARNING and code DEFAULT_CODE but leave locale and
	 * company null, so getLocale and getCompany may return null.
	 */
	public BusinessException(String message)
	{
		super(message);
		this.level = Level.WARNING;
		this.code = DEFAULT_CODE;
	}

	public BusinessException(String message, Throwable initCause)
	{
		super(message, initCause);
		this.level = Level.WARNING;
		this.code = DEFAULT_CODE;
	}

	public BusinessException(Throwable initCause)
	{
		super(initCause);
		this.level = Level.WARNING;
		this.code = DEFAULT_CODE;
	}

	public String getCode()
	{
		return code;
	}

	public Level getLevel()
	{
		return level;
	}

	public String getLocale()
	{
		return locale;
	}

	public String getCompany()
	{
		return company;
	}

}
