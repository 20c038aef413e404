/*
 * Single-method contract mapping a string key to text, allowed to throw.
 */
package br.com.meldaria.util;

public abstract interface ToolTipProcessor
{
  public abstract String getToolTip(String key)
    throws Exception;
}
