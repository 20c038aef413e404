/*
 * Stand-in for the cluster host's lock answer (see ClusterFactory).
 */
package br.com.meldaria.cluster;

public enum ClusterLockResult
{
	CLUSTER_LOCK_OK, CLUSTER_LOCK_FAILED
}
