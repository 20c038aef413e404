/*
 * Stand-in for the cluster host's client lock (see ClusterFactory): the called members only.
 */
package br.com.meldaria.cluster;

public interface ClusterClientLock
{
	ClusterLockResult lock(String resourceId, long timeout);

	void release(String resourceId);
}
