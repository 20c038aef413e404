package br.com.meldaria.jape.metadata;

import java.io.Serializable;

/**
 * Cache settings of the entity container; times in milliseconds.
 */
public interface ContainerConfig extends Serializable {

   int getCommitTypeDRefreshRate();

   int getEntityCacheMaxIdle();

   int getEntityCacheMaxSize();

   int getInstanceCacheMaxSize();
}
