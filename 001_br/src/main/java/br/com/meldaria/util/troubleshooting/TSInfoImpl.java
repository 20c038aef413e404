/*
 * Holds the level and code given to the constructor, with no setters; getLocale returns the fixed
 * string "PT_BR" for every instance.
 */
package br.com.meldaria.util.troubleshooting;

public class TSInfoImpl implements TSInfo {

  private TSLevel level;
  private String code;

  public TSInfoImpl(TSLevel level, String code) {
    this.level = level;
    this.code = code;
  }

  public TSLevel getLevel() { return level; }

  public String getCode() { return code; }

  public String getLocale() { return "PT_BR"; }

}
