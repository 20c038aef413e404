/*
 * Checked exception of the parameter engine, with the four usual constructors for an optional
 * message and an optional cause.
 */
package br.com.meldaria.parameter.client;

public class ParameterEngineException extends Exception {

	public ParameterEngineException() {
   }

   public ParameterEngineException(final String message) {
      super(message);
   }

   public ParameterEngineException(final Throwable cause) {
      super(cause);
   }

   public ParameterEngineException(final String message, final Throwable cause) {
      super(message, cause);
   }

}
