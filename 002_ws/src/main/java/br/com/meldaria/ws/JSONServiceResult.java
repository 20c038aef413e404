/*
 * ServiceResult whose writeXMLTo writes the wrapped Gson object's JSON text in the given charset;
 * omitDeclaration is not used.
 */
package br.com.meldaria.ws;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.OutputStream;

public class JSONServiceResult implements ServiceResult {
	JsonObject json;
	
	public JSONServiceResult(JsonObject json) {
		this.json = json;
	}

	@Override
	public void writeXMLTo(OutputStream out, String encoding, boolean omitDeclaration) throws IOException {
		out.write(json.toString().getBytes(encoding));
	}
	
}
