package br.com.meldaria.jape.bsh;

import bsh.Interpreter;

/**
 * The BeanShell interpreter jape shares; init() makes it ready.
 */
public class BSHScriptlet {
   private static final BSHScriptlet SHARED = new BSHScriptlet();
   private Interpreter interpreter;

   public static BSHScriptlet getSharedInstance() {
      return SHARED;
   }

   public synchronized BSHScriptlet init() {
      if (interpreter == null) {
         interpreter = new Interpreter();
      }
      return this;
   }
}
