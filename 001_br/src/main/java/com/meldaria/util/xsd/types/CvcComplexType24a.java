/*
 * Rewrites an unexpected-element error into a message naming the field and its schema
 * documentation.
 */
package com.meldaria.util.xsd.types;

import com.meldaria.util.xsd.ICvcValidation;
import com.meldaria.util.xsd.XsdUtils;

import java.util.Map;

import org.jdom.Element;

public class CvcComplexType24a implements ICvcValidation
{
	@Override
	public String formatValidation(Element elementXml, String message)
	{
		try
		{
			String searchPrefix = "starting with element \'";
			String searchSufix = "\'. ";
			// Takes the text between the prefix and the first "'. ", so "...starting with element
			// 'foo'. One of..." gives foo. If either marker is missing, substring throws, the
			// empty catch swallows it, and the original message is returned.
			String name = message.substring(message.indexOf(searchPrefix), message.indexOf(searchSufix)).replaceAll(searchPrefix, "");

			Map<String, String> campo = XsdUtils.findTagByName(elementXml, name);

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
		} catch (Exception e){}
		return message;
	}
}
