package br.com.meldaria.sascomm.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Reads the answers of the v4 licence client, which come as JSON text. */
public class StringUtils {

	private static final Gson GSON = new Gson();

	/** A JSON array of tax ids (numbers or digit strings); null or blank gives an empty set. */
	public static Set<BigDecimal> convertStringToSetBigDecimal(String value) {
		if (value == null || value.trim().isEmpty()) {
			return new HashSet<BigDecimal>();
		}
		return GSON.fromJson(value, new TypeToken<HashSet<BigDecimal>>() {}.getType());
	}

	/** A JSON object; null or blank gives an empty map. */
	public static Map<String, Object> convertStringToMap(String value) {
		if (value == null || value.trim().isEmpty()) {
			return new HashMap<String, Object>();
		}
		return GSON.fromJson(value, new TypeToken<HashMap<String, Object>>() {}.getType());
	}
}
