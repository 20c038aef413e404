/*
 * Rewrites an incomplete-content error into a message naming the element and its schema
 * documentation.
 */
package com.meldaria.util.xsd.types;

import com.meldaria.util.xsd.ICvcValidation;
import com.meldaria.util.xsd.XsdUtils;

import java.util.Map;

import org.jdom.Element;

public class CvcComplexType24b implements ICvcValidation
{
	@Override
	public String formatValidation(Element elementXml, String message)
	{
		try
		{
			String searchPrefix = "content of element \'";
			String searchSufix = "\' is not complete";
			// From "The content of element 'foo' is not complete" this extracts foo; a missing
			// marker throws into the empty catch and the message comes back unchanged.
			String name = message.substring(message.indexOf(searchPrefix), message.indexOf(searchSufix)).replaceAll(searchPrefix, "");

			Map<String, String> campo = XsdUtils.findTagByName(elementXml, name);

			if (campo != null)
			{
				// findTagByName returns at most one entry, so this loop builds the message at most
				// once.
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
		} catch (Exception e){}
		return message;
	}
}
