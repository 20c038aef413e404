/*
 * Stand-in for the licence server's record of one connected client (shared model of an outside
 * host): its host name and the modules it has open.
 */
package console;

import java.util.List;

public class ClientReferenceInfo {

	private String hostName;
	private List<ModuleInfo> modules;

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public List<ModuleInfo> getModules() {
		return modules;
	}

	public void setModules(List<ModuleInfo> modules) {
		this.modules = modules;
	}
}
