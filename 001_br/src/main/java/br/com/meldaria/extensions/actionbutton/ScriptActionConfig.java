/*
 * Describes a script action configuration whose root element name is script and whose getFields
 * exposes only actionID and masterEntityName. The public constructor sets just the root name, so
 * both fields start null. getFields returns a new map on every call.
 */
package br.com.meldaria.extensions.actionbutton;

import lombok.Data;

import java.util.HashMap;
import java.util.Map;

@Data
public class ScriptActionConfig extends ActionConfig {
	private String actionID;
	private String masterEntityName;

	public ScriptActionConfig() {
		this.setRootElemName("script");
	}

	public Map<String, Object> getFields() {
		Map<String, Object> fields = new HashMap<>();
		fields.put("actionID", this.getActionID());
		fields.put("masterEntityName", this.getMasterEntityName());
		return fields;
	}

	public String getActionID() {
		return this.actionID;
	}

	public String getMasterEntityName() {
		return this.masterEntityName;
	}

	public void setActionID(String actionID) {
		this.actionID = actionID;
	}

	public void setMasterEntityName(String masterEntityName) {
		this.masterEntityName = masterEntityName;
	}

}
