/*
 * Wraps a Gson JsonObject with property lookups. Each lookup either demands the property and
 * throws an IllegalArgumentException naming it when it is absent, or returns null when it is
 * missing.
 */
package br.com.meldaria.ws;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;

public class JsonParam {
	private JsonObject jsonObj;
	
	public JsonParam(JsonObject jsonObj) {
		this.jsonObj = jsonObj;
	}
	
	/**
	 * Descends into the child object prop of parent. A missing child raises
	 * IllegalArgumentException, and a child that is not an object fails inside Gson's
	 * getAsJsonObject.
	 */
	public JsonParam(JsonObject parent, String prop) {
		JsonElement jsonElem = parent.get(prop);
		if (jsonElem == null)
			throw new IllegalArgumentException("Não encontramos a propriedade filha: " + prop);
		this.jsonObj = jsonElem.getAsJsonObject();

	}
	
	public JsonObject getJsonObj() {
		return jsonObj;
	}
	
	public String getRequiredString(String prop) {
		return getRequired(prop).getAsString();
	}

	public BigDecimal getRequiredBigDecimal(String prop) {
		return getRequired(prop).getAsBigDecimal();
	}

	public JsonElement getRequired(String prop) {
		JsonElement elem = jsonObj.get(prop);
		if (elem == null) {
			StringBuilder err = new StringBuilder();
			err.append("Propriedade obrigatória '");
			err.append(prop);
			err.append("' não encontrada!");
			throw new IllegalArgumentException(err.toString());
		}

		return elem;
	}

	public JsonParam getRequiredJsonParam(String prop) {
        return new JsonParam(getRequired(prop).getAsJsonObject());
	}

	/**
	 * Both an absent property and an explicit JSON null give null here.
	 */
	public BigDecimal getAsBigDecimal(String prop) {
		JsonElement elem = jsonObj.get(prop);
		if (elem == null || elem.isJsonNull())
			return null;
		return elem.getAsBigDecimal();
	}

	/**
	 * Only an absent property gives null; unlike getAsBigDecimal, a present JSON null is passed on
	 * to Gson's getAsString.
	 */
	public String getAsString(String prop) {
		JsonElement elem = jsonObj.get(prop);
		if (elem == null)
			return null;
		return elem.getAsString();
	}
}
