/*
 * Splits accumulated validation errors into lines, passes each recognized line to its code's
 * formatter, and joins the non-empty results.
 */
package com.meldaria.util.xsd;

import com.meldaria.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class MessageFormatterXsd
{
	public String formatMessage(Element elementXml, StringBuilder errors)
	{
		boolean formatLine = true;
		List<MessageDTO> linhas = new ArrayList<MessageDTO>();
        for (String err : errors.toString().split("\n"))
        {
        	CVC_TYPE cvc = CVC_TYPE.findByText(err);
        	// A line is formatted only if its code is known, the line before was not an AnonType
        	// pattern error, and any pattern error names AnonType; every other line sets
        	// formatLine back to true.
        	if (cvc!=null && formatLine  && !(CVC_TYPE.CVC_PATTERN_VALID.equals(cvc) && !err.contains("AnonType")))
        	{
        		// a pattern error on an anonymous type already names the field, so the next validation line is skipped
        		if (CVC_TYPE.CVC_PATTERN_VALID.equals(cvc) && err.contains("AnonType"))
        		{
        			formatLine = false;
        		}
	        	err = cvc.getInstance().formatValidation(elementXml, err);
	        	if (StringUtils.isNotEmpty(err))
	        	{
	        		linhas.add(new MessageDTO(err));
	        	}
        	}
        	else
        	{
        		formatLine = true;
        	}
        }
		// Each kept message gets a trailing newline; with no kept messages the result is an empty
		// string.
		return linhas.stream().map(l -> l.getMessage().concat("\n")).reduce(new String(), String::concat);
	}
}
