/*
 * Rewrites pattern errors on anonymous types into a message naming the field; any other pattern
 * error becomes empty.
 */
package com.meldaria.util.xsd.types;

import com.meldaria.util.xsd.ICvcValidation;
import com.meldaria.util.xsd.XsdUtils;

import java.util.Map;

import org.jdom.Element;

public class CvcPatternValid implements ICvcValidation
{
	@Override
	public String formatValidation(Element elementXml, String message)
	{
		try
		{
			// For "... for type '#AnonType_cbA'." the prefix and AnonType are removed, then every
			// non-alphanumeric character, leaving the type path cbA for findTagByType. If the
			// marker is absent, substring throws and the message is returned unchanged.
			String type = message.substring(message.indexOf("for type '")).replaceAll("for type '", "").replaceAll("AnonType", "").replaceAll("[^A-Za-z0-9]", "");

			if (message.contains("AnonType"))
			{

				Map<String, String> campo = XsdUtils.findTagByType(elementXml, type);
				if (campo != null)
				{

					for (String fieldName : campo.keySet())
					{
						StringBuilder newMessage = new StringBuilder();
						String description = campo.get(fieldName);

						newMessage.append("O valor do campo ").append(fieldName).append(" "); 
						newMessage.append("(").append(description).append(") ");
						newMessage.append("informado não é valido.");
						
						message = newMessage.toString();
					}
				}
			} else
			{
				message = "";
			}
		} catch (Exception e){}
		return message;
	}
}
