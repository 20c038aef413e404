/*
 * Checked exception carrying the TroubleShootInfo fields (an error code, a Level, a locale and a
 * company). The five-argument constructors store each field as given, and the getters return them
 * unchanged.
 */
package br.com.meldaria.ws;

public class BusinessException extends Exception implements TroubleShootInfo {
    private static final long serialVersionUID = -5855229316410739573L;
    /**
     * Marks an exception that was built without a specific code.
     */
    public static final String DEFAULT_CODE = "no.code";

    private String code;
    private Level level;
    private String locale;
    private String company;

    public BusinessException(String message, String code, Level level, String locale, String company) {
        super(message);
        this.level = level;
        this.code = code;
        this.locale = locale;
        this.company = company;
    }

    public BusinessException(Throwable initCause, String code, Level level, String locale, String company) {
        super(initCause);

        this.level = level;
        this.code = code;
        this.locale = locale;
        this.company = company;
    }

    /**
     * The two short constructors set level to WARNING and code to DEFAULT_CODE and leave locale
     * and company null, so callers of getLocale and getCompany must handle null.
     */
    public BusinessException(String message) {
        super(message);
        this.level = Level.WARNING;
        this.code = DEFAULT_CODE;
    }

    public BusinessException(Throwable initCause) {
        super(initCause);
        this.level = Level.WARNING;
        this.code = DEFAULT_CODE;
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
