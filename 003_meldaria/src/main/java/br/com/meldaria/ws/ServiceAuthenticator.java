/*
 * Serializable authenticator contract: checks credentials, tells whether a ServiceContext is
 * authenticated, and sets up or clears context.
 */
package br.com.meldaria.ws;

import java.io.Serializable;

public interface ServiceAuthenticator extends Serializable {
    
    boolean isAuthenticated(ServiceContext ctx);
    public boolean checkValidity(String username, String password) throws Exception;
    void setupContext(ServiceContext ctx) throws Exception;
    void clearContext();
}
