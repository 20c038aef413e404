/*
 * Stand-in for the cluster host's error (see ClusterFactory).
 */
package br.com.meldaria.cluster;

public class ClusterException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ClusterException(String message)
	{
		super(message);
	}
}
