package br.com.meldaria.ws.al;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

final class Module {
	
	private String name;

	private Collection<String> productList;
	private String targetProviderClass;
	private Map<String, Service> serviceByName; 
	private String group;
	
	Module(){
		productList = new ArrayList<String>();
		serviceByName = new HashMap<>();
	}
	
	String getName() {
		return name;
	}

	void setName(String name) {
		this.name = name;
	}

	String getTargetProviderClass() {
		return targetProviderClass;
	}
	
	void setTargetProviderClass(String targetProviderClass) {
		this.targetProviderClass = targetProviderClass;
	}
	
	Collection<String> getProductList() {
		return productList;
	}

	void addProduct(String prod) {
		productList.add(prod);
	}

	void addService(Service service) {
		serviceByName.put(service.getName(), service);
	}
	
	Service getService(String name) {
		return serviceByName.get(name);
	}
	
	Map<String, Service> getServices() {
		return serviceByName;
	}

	public void setGroup(String group) {
		this.group=group;
	}
	
	public String getGroup() {
		return group;
	}

	@Override
	public String toString() {
		return String.format("Modulo name: %s, productSize: %d, targetClass: %s, servicesSize: %d, group: %s", name, productList.size(), targetProviderClass, serviceByName.size(), group);
	}
	
}
