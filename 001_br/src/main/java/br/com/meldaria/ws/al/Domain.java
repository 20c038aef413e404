package br.com.meldaria.ws.al;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A data domain read from data-domains.xml: the tables it covers and the resources that guard them.
 */
final class Domain {
	private String name;

	private Collection<String> tables;
	private Collection<Resource> resources;

	Domain() {
		tables = new ArrayList<String>();
		resources = new ArrayList<Resource>();
	}

	void setName(String n) { name = n; }

	String getName() { return name; }

	void addTable(String t) { tables.add(t); }

	Collection<String> getTables() { return tables; }

	void addResource(Resource r) { resources.add(r); }

	Collection<Resource> getResources() { return resources; }

	@Override
	public String toString() {
		return String.format("dominio: %s, tablesSize: %d, resourcesSize: %d", name, tables.size(), resources.size());
	}
}
