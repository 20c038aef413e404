/*
 * Stand-in for the cluster host's event to the other nodes (see ClusterFactory). On a single node
 * there is no other node, so post() delivers to nobody.
 */
package br.com.meldaria.cluster;

import java.util.HashMap;
import java.util.Map;

public class Event
{
	private String action;
	private final Map<String, Object> params = new HashMap<String, Object>();

	public static Event build()
	{
		return new Event();
	}

	public Event setAction(String action)
	{
		this.action = action;
		return this;
	}

	public Event putParam(String name, Object value)
	{
		params.put(name, value);
		return this;
	}

	public void post()
	{
	}
}
