/*
 * Stand-in for the cluster host's event to the other nodes (see ClusterFactory). On a single node
 * there is no other node, so nothing is kept and post() delivers to nobody.
 */
package br.com.meldaria.cluster;

public class Event
{
	public static Event build()
	{
		return new Event();
	}

	public Event setAction(String action)
	{
		return this;
	}

	public Event putParam(String name, Object value)
	{
		return this;
	}

	public void post()
	{
	}
}
