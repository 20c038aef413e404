/*
 * Drops enumeration errors by returning an empty message, which MessageFormatterXsd then omits.
 */
package com.meldaria.util.xsd.types;

import com.meldaria.util.xsd.ICvcValidation;

import org.jdom.Element;

public class CvcEnumerationValid implements ICvcValidation
{
	@Override
	public String formatValidation(Element elementXml, String message)
	{
		return "";
	}
}
