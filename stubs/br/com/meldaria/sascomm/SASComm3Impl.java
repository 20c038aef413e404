/*
 * Stand-in for the v3 client of the licence server (an outside host; its wire protocol is not in
 * this project). It asks the resolver for the server addresses, keeps the first as its current
 * address and connects to nothing: every answer is the refusal of RefusingSasServerComm.
 */
package br.com.meldaria.sascomm;

import br.com.meldaria.sasserver.RefusingSasServerComm;

import java.util.Collection;

public class SASComm3Impl extends RefusingSasServerComm {

	private String currentAddress = "";

	@Override
	public void init(SASComm.SASAddressesResolver resolver) throws Exception {
		Collection<SASComm.SASAddress> addresses = resolver.resolve();
		if (addresses != null && !addresses.isEmpty()) {
			SASComm.SASAddress address = addresses.iterator().next();
			currentAddress = address.getIp() + ":" + address.getPort();
		}
	}

	@Override
	public String getCurrentAddress() {
		return currentAddress;
	}
}
