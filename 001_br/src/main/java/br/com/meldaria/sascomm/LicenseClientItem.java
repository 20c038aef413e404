package br.com.meldaria.sascomm;

import console.ClientReferenceInfo;

/** A client connected to the licence server, as the session log shows it. */
public class LicenseClientItem {

	private String hostName;

	public LicenseClientItem(ClientReferenceInfo client) {
		this.hostName = client.getHostName();
	}

	public String getHostName() {
		return hostName;
	}
}
