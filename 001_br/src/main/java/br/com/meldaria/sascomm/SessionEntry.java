package br.com.meldaria.sascomm;

import java.util.HashMap;
import java.util.Map;

/** The modules one session has open on the licence server, by module name. */
public class SessionEntry {

	Map<String, ModuleEntry> modules = new HashMap<String, ModuleEntry>();
}
