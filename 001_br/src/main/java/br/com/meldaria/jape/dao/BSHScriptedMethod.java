package br.com.meldaria.jape.dao;

import java.util.Map;

/**
 * A script compiled by DefaultScriptEvaluer; the variables come in the map.
 */
public interface BSHScriptedMethod {

   public Object execute(Map vars);

   public void executeVoid(Map vars);
}
