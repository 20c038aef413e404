package br.com.meldaria.ws.al;

import java.util.Collection;

public interface IAuthorizationProvider {
	
	boolean isAuthorized (Collection<Resource> resources)  throws Exception;
	
	String translateToTable (String name) throws Exception;
	
	boolean isLicensedProduct(Collection<String> productList);
}
