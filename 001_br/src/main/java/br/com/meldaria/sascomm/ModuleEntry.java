package br.com.meldaria.sascomm;

import java.util.Objects;

/** One module a session has open on the licence server. */
public class ModuleEntry extends SASConnectionInfo {

	private String moduleName;

	public ModuleEntry(String resourceId, String sessionId, String userName, String hostName, String moduleName) {
		super(resourceId, sessionId, userName, hostName);
		this.moduleName = moduleName;
	}

	@Override
	public boolean equals(Object o) {
		return super.equals(o) && Objects.equals(moduleName, ((ModuleEntry) o).moduleName);
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + Objects.hashCode(moduleName);
	}
}
