/*
 * Declares authentication checks run against a ServiceContext: whether a call is authenticated or
 * external, setting up and clearing context, and validating tokens and expressions. Extending
 * Serializable lets implementations be written by Java serialization.
 */
package br.com.meldaria.ws;

import java.io.Serializable;

public interface ServiceAuthenticator extends Serializable {

  public boolean isAuthenticated(ServiceContext ctx);

  public void setupContext(ServiceContext ctx) throws Exception;

  public void clearContext();

  public boolean checkValidity(String token, String expression) throws Exception;

  public boolean isExternalRequest(ServiceContext ctx);

  public boolean hasGatewayFlag();

  public boolean validateGenericServicesSecurity(ServiceContext ctx) throws Exception;

  public boolean validateExpression(ServiceContext ctx) throws Exception;

  public boolean isAppMeldaria(ServiceContext ctx);


}
