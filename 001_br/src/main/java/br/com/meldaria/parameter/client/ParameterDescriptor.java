/*
 * Serializable pair of a parameter's XML element and its current value, both set once in the
 * constructor. With no setters, a descriptor is replaced rather than changed.
 */
package br.com.meldaria.parameter.client;

import br.com.meldaria.parameter.xml.ParameterElement;

import java.io.Serializable;

public class ParameterDescriptor implements Serializable {
   private Object currentValue;
   private ParameterElement parameterElement;

   public ParameterDescriptor(ParameterElement element, Object currentValue) {
      this.parameterElement = element;
      this.currentValue = currentValue;
   }

   public Object getCurrentValue() {
      return currentValue;
   }

   public ParameterElement getParameterElement() {
      return parameterElement;
   }

}
