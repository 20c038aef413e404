/*
 * Holds the description of one service: its name, access requirement, domain name, XPath and JSON
 * path expressions for the domain key, a domain resource URI, a group, the resources attached to
 * it and a list of product strings. Fields are filled through package-private setters and add
 * methods. The two collections start empty, have no setter and are only appended to. getResources
 * and getProductList return the live lists, so changes made by callers show up in this object.
 */
package br.com.meldaria.ws.al;

import java.util.ArrayList;
import java.util.Collection;

final class Service {
	private String name;
	private String requireAccess;
	private String domainName;
	private String domainKeyXpath;
	private String domainKeyJsonPath;
	private String domainResourceUri;
	/**
	 * Starts empty; being a list, it keeps duplicates and insertion order.
	 */
	private Collection<Resource> resources = new ArrayList<Resource>();
	private String group;
	private Collection<String> productList = new ArrayList<String>();
	
	String getName() {
		return name;
	}
	
	void setName(String name) {
		this.name = name;
	}
	
	String getRequireAccess() {
		return requireAccess;
	}
	
	void setRequireAccess(String requireAccess) {
		this.requireAccess = requireAccess;
	}
	
	String getDomainName() {
		return domainName;
	}
	
	void setDomainName(String domainName) {
		this.domainName = domainName;
	}
	
	String getDomainKeyXpath() {
		return domainKeyXpath;
	}
	
	void setDomainKeyXpath(String domainKeyXpath) {
		this.domainKeyXpath = domainKeyXpath;
	}
	
	String getDomainKeyJsonPath() {
		return domainKeyJsonPath;
	}
	
	void setDomainKeyJsonPath(String domainKeyJsonPath) {
		this.domainKeyJsonPath = domainKeyJsonPath;
	}
	
	String getDomainResourceUri() {
		return domainResourceUri;
	}
	
	void setDomainResourceUri(String domainResourceUri) {
		this.domainResourceUri = domainResourceUri;
	}
	
	void addResourceId(Resource res) {
		resources.add(res);
	}
	
	/**
	 * Appends every element of the given collection and skips an empty one; a null collection
	 * throws NullPointerException at isEmpty.
	 */
	void addResourceId(Collection<Resource> res) {
		if(!res.isEmpty()) {
			resources.addAll(res);
		}
	}
	
	Collection<Resource> getResources() {
		return resources;
	}
	
	void setGroup(String g) {
		group = g;
	}
	
	String getGroup() {
		return group;
	}
	
	Collection<String> getProductList(){
		return productList;
	}
	
	void addProduct(String prod){
		productList.add(prod);
	}
	
	@Override
	public String toString() {
		// Only non-null fields are printed, each followed by ", ", and productList comes last with
		// no separator. With only name set to x, the result is "Service [name=x, resources=[],
		// productList=[]]".
		StringBuilder builder = new StringBuilder();
		builder.append("Service [");
		if (name != null) {
			builder.append("name=");
			builder.append(name);
			builder.append(", ");
		}
		if (requireAccess != null) {
			builder.append("requireAccess=");
			builder.append(requireAccess);
			builder.append(", ");
		}
		if (domainName != null) {
			builder.append("domainName=");
			builder.append(domainName);
			builder.append(", ");
		}
		if (domainKeyXpath != null) {
			builder.append("domainKeyXpath=");
			builder.append(domainKeyXpath);
			builder.append(", ");
		}
		if (domainKeyJsonPath != null) {
			builder.append("domainKeyJsonPath=");
			builder.append(domainKeyJsonPath);
			builder.append(", ");
		}
		if (domainResourceUri != null) {
			builder.append("domainResourceUri=");
			builder.append(domainResourceUri);
			builder.append(", ");
		}
		if (resources != null) {
			builder.append("resources=");
			builder.append(resources);
			builder.append(", ");
		}
		if (group != null) {
			builder.append("group=");
			builder.append(group);
			builder.append(", ");
		}
		if(productList != null) {
			builder.append("productList=");
			builder.append(productList);
		}
		builder.append("]");
		return builder.toString();
	}}
