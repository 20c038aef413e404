package br.com.meldaria.ws.al;

/**
 * Exceção de erro de acesso a servico
 */
public class SlAuthException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public SlAuthException(String message) {
		super(message);
	}

	public SlAuthException(String message, Throwable cause) {
		super(message, cause);
	}

}
