/*
 * Integer codes 0 to 6 naming the kinds of value a parameter can hold.
 */
package br.com.meldaria.parameter.client;

import java.io.Serializable;

public interface ParameterType extends Serializable {

	int INTEGER = 0;
	int NUMBER = 1;
	int STRING = 2;
	int DATE = 3;
	int BOOLEAN = 4;
	int UNKNOWN = 5;
	int LIST = 6;

}
