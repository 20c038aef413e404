package br.com.meldaria.ws.al;

import java.util.Objects;

public class Resource {
	
	String name;
	String require;
	private String requireService;
	
	public Resource(String name, String require, String requireService) {
		this.name = name;
		this.require = require;
		this.requireService = requireService;
		
	}
	
	public String getName() { return name ; }
	
	public String getRequire() { return require; }
	
	void setName(String name) { this.name = name; }
	
	void setRequire(String require) { this.require = require;}

	public String getRequireService() {
		return requireService;
	}

	public void setRequireService(String requireService) {
		this.requireService = requireService;
	}
	
	@Override
	public String toString() {
		return String.format("resource: %s, require: %s, requireService: %s", name, require, requireService);
	}
	
	@Override
	public boolean equals(Object o) {
	      if (this == o) return true;
	      if (o == null || getClass() != o.getClass()) return false;
	      Resource resource = (Resource) o;
	      return Objects.equals(name, resource.name);
	}


	@Override
	public int hashCode() {
	      return Objects.hashCode(name);
	}
}
