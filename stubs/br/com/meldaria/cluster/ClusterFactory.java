/*
 * Stand-in for the cluster host (br.com.meldaria.cluster): a single node, no cluster configured.
 * ResourceLock and InMemoryDataSet only lock and post across nodes when a cluster is configured,
 * so they run on their local locks and caches alone.
 */
package br.com.meldaria.cluster;

public class ClusterFactory
{
	public static boolean isClusterConfigured()
	{
		return false;
	}

	/** There is no other node to lock against. */
	public static ClusterClientLock getClientLock()
	{
		throw new IllegalStateException("No cluster configured: single node");
	}
}
