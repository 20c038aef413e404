package com.meldaria.util.xsd;

/** One formatted validation message. */
public class MessageDTO
{
	private String message;

	public MessageDTO(String message)
	{
		this.message = message;
	}

	public String getMessage()
	{
		return message;
	}
}
