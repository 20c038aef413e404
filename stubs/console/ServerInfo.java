/*
 * Stand-in for the licence server's status data (shared model of an outside host): the clients
 * connected to it and the summary of its licences.
 */
package console;

import java.util.List;

import license.LicenseResumeInfo;

public class ServerInfo {

	private List<ClientReferenceInfo> clients;
	private LicenseResumeInfo licenses;

	public List<ClientReferenceInfo> getClients() {
		return clients;
	}

	public void setClients(List<ClientReferenceInfo> clients) {
		this.clients = clients;
	}

	public LicenseResumeInfo getLicenses() {
		return licenses;
	}

	public void setLicenses(LicenseResumeInfo licenses) {
		this.licenses = licenses;
	}
}
