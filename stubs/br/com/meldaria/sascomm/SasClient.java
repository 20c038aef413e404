/*
 * Stand-in for the v4 client of the licence server (an outside host). It always refuses: every
 * question throws NotLicensedException and saving an id answers FALSE.
 */
package br.com.meldaria.sascomm;

import br.com.meldaria.sasserver.RefusingSasServerComm;

public class SasClient {

	private final String executionPathId;

	public SasClient(String executionPathId) throws Exception {
		this.executionPathId = executionPathId;
	}

	public String getId() throws NotLicensedException {
		throw new NotLicensedException(executionPathId);
	}

	public SASComm.PatternInfo getPatternInfo() throws NotLicensedException {
		throw new NotLicensedException(executionPathId);
	}

	public String getLicensedCnpjCpf() throws NotLicensedException {
		throw new NotLicensedException(executionPathId);
	}

	public String getLicensedProducts() throws NotLicensedException {
		throw new NotLicensedException(executionPathId);
	}

	public SASComm.Result<Boolean, String> saveID(String id) {
		return new RefusingSasServerComm().saveId(id);
	}
}
