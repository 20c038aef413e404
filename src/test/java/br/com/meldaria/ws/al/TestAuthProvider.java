package br.com.meldaria.ws.al;

import java.util.Collection;

/** Test authorization provider: refuses any resource named "res.denied". */
public class TestAuthProvider implements IAuthorizationProvider {

	public boolean isAuthorized(Collection<Resource> resources) {
		return !resources.contains(new Resource("res.denied", null, null));
	}

	public String translateToTable(String name) {
		return name;
	}

	public boolean isLicensedProduct(Collection<String> productList) {
		return false;
	}
}
