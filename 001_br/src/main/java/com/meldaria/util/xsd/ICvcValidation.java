/*
 * Rewrites one validation error line using the converted schema tree.
 */
package com.meldaria.util.xsd;

import org.jdom.Element;

public interface ICvcValidation
{
	public String formatValidation(Element elementXml, String message);
}
