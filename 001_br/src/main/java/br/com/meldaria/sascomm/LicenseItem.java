package br.com.meldaria.sascomm;

import console.LicenseInfo;

import java.util.HashMap;
import java.util.Map;

/** A licensed product as the session log shows it, with the clients using it by host name. */
public class LicenseItem {

	private String productDesc;
	private Map<String, LicenseClientItem> clients = new HashMap<String, LicenseClientItem>();

	public LicenseItem(LicenseInfo license) {
		this.productDesc = license.getProductDesc();
	}

	public String getProductDesc() {
		return productDesc;
	}

	public Map<String, LicenseClientItem> getClients() {
		return clients;
	}
}
