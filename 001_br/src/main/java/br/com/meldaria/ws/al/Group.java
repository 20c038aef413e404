package br.com.meldaria.ws.al;

import java.util.ArrayList;
import java.util.Collection;

final class Group {
	private String name;
	
	private Collection<Resource> resources;
	private Collection<String> domains;
	
	Group(){
		resources = new ArrayList<Resource>();
		domains = new ArrayList<String>();
	}
	
	void setName(String n) { name = n ; }
	
	String getName() { return name; }
	
	void addResource(Resource r) { resources.add(r); }

	Collection<Resource> getResources() { return resources; }
	
	void addDomain(String d) { domains.add(d); }
	
	Collection<String> getDomains( ){ return domains; }

	@Override
	public String toString() {
		return String.format("grupo: %s, resourceSize: %d, domainsSize: %d", name, resources.size(), domains.size());
	}
}
