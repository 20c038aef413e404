/*
 * Lists date grouping choices, each pairing a display label with a function name string. toArray
 * and getDateGroupingByType each fill their cache on the first call from values(), so labels come
 * back in declaration order and lookup works by label.
 */
package br.com.meldaria.util.cube;

import java.util.HashMap;
import java.util.Map;

public enum DateGrouping {
	NONE("Nenhum", "nenhum"),
	/**
	 * Every function name except the one for NONE begins with a space.
	 */
	DIA("Dia", " onlydate"),
	SEMANA("Semana", " truncWeek"),
	MES("Mês", " truncMonth"),
	TRIMESTRE("Trimestre", " truncQarter"),
	ANO("Ano", " truncYear");
	
	private String groupingType = null;
	private String groupingFunction = null;
	
	private static Map<String, DateGrouping> groupingByType = null;
	
	private static String[] allValues = null;
	
	private DateGrouping(String groupingType, String groupingFunction) {
		this.groupingType = groupingType;
		this.groupingFunction = groupingFunction;
	}
	
	@Override
	public String toString() {
		return getType();
	}
	
	public String getType() {
		return groupingType;
	}
	
	public String getGroupingFunction() {
		return groupingFunction;
	}
	
	public static String[] toArray() {
		if (allValues == null) {
			DateGrouping[] dateGroupingTypes = DateGrouping.values();
			allValues = new String[dateGroupingTypes.length];
		
			for (int i=0; i<dateGroupingTypes.length; i++) {
				allValues[i] = dateGroupingTypes[i].getType();
			}
		}
		
		return allValues;
	}
	
	/**
	 * Lookup is by display label, such as "Mês", not by constant name; an unknown or null label
	 * returns null.
	 */
	public static DateGrouping getDateGroupingByType(String type) {
		if (groupingByType == null) {
			groupingByType = new HashMap<String, DateGrouping>();
			DateGrouping[] dateGroupingTypes = DateGrouping.values();
			
			for (int i=0; i<dateGroupingTypes.length; i++) {
				groupingByType.put(dateGroupingTypes[i].getType(), dateGroupingTypes[i]);
			}
		}
		
		return groupingByType.get(type);
	}
	
}
