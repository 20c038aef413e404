/*
 * Stand-in for the licence server's licence summary (shared model of an outside host): the
 * licensed companies and the licensed products.
 */
package license;

import java.util.List;

import console.LicenseInfo;

public class LicenseResumeInfo {

	private List<?> empresas;
	private List<LicenseInfo> licenses;

	public void setEmpresas(List<?> empresas) {
		this.empresas = empresas;
	}

	public List<LicenseInfo> getLicenses() {
		return licenses;
	}

	public void setLicenses(List<LicenseInfo> licenses) {
		this.licenses = licenses;
	}
}
