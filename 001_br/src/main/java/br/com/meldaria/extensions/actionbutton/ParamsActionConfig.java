/*
 * Declares an empty interface, so implementing it requires no methods.
 */
package br.com.meldaria.extensions.actionbutton;

public interface ParamsActionConfig {
}
