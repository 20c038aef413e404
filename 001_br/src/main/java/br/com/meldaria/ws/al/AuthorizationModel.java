package br.com.meldaria.ws.al;

import java.util.HashMap;
import java.util.Map;

public class AuthorizationModel {

	private Map<String, Module> moduleByName;
	private Map<String, Group> groupByName;

	AuthorizationModel() {
		moduleByName = new HashMap<String, Module>();
		groupByName = new HashMap<String, Group>();
	}

	void addModule(Module m) {
		moduleByName.put(m.getName(), m);
	}

	Module getModule(String name) {
		return moduleByName.get(name);
	}

	Map<String, Module> getModules() {
		return moduleByName;
	}

	void addGroup(Group g) {
		groupByName.put(g.getName(), g);
	}

	Map<String, Group> getGroups() {
		return groupByName;
	}

	Group getGroup(String name) {
		return groupByName.get(name);
	}

	@Override
	public String toString() {
		return String.format("AuthorizationModel [moduleByName=%s, groupByName=%s]", moduleByName, groupByName);
	}

}
