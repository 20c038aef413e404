/*
 * Read-only view of the level, code and locale registered for a Throwable.
 */
package br.com.meldaria.util.troubleshooting;

public interface TSInfo {

  TSLevel getLevel();

  String getCode();

  String getLocale();

}
