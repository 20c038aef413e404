package br.com.meldaria.jape.ejbcontainer;

import br.com.meldaria.jape.metadata.ContainerConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The entity instances one entity holds for the sessions using them, by thread and primary key.
 * EntityCacheResizer trims them by the container-config limits; SessionManager drops those of
 * finished threads.
 */
public class EntityContainer {
   private static final Set<EntityContainer> CONTAINERS = Collections.synchronizedSet(Collections
         .newSetFromMap(new WeakHashMap<EntityContainer, Boolean>()));

   private final String entityName;
   private final ContainerConfig config;
   private final Map<Thread, Map<Object, Entry>> sessions = new ConcurrentHashMap<Thread, Map<Object, Entry>>();

   /**
    * config may be null: no limits then.
    */
   public EntityContainer(String entityName, ContainerConfig config) {
      this.entityName = entityName;
      this.config = config;
      CONTAINERS.add(this);
   }

   static Collection<EntityContainer> getContainers() {
      synchronized (CONTAINERS) {
         return new ArrayList<EntityContainer>(CONTAINERS);
      }
   }

   /**
    * Drops every instance the current thread's session holds.
    */
   public void cleanSessionCache() {
      sessions.remove(Thread.currentThread());
   }

   /**
    * Drops instances idle longer than entity-cache-max-idle, then the oldest beyond
    * entity-cache-max-size in each session.
    */
   void resize(long now) {
      if (config == null) {
         return;
      }
      for (Map<Object, Entry> cache : sessions.values()) {
         synchronized (cache) {
            int excess = cache.size() - config.getEntityCacheMaxSize();
            for (Iterator<Entry> ite = cache.values().iterator(); ite.hasNext(); ) {
               Entry entry = ite.next();
               if (excess > 0 || (config.getEntityCacheMaxIdle() > 0 && now - entry.lastUse > config.getEntityCacheMaxIdle())) {
                  ite.remove();
                  excess--;
               }
            }
         }
      }
   }

   /**
    * Drops the sessions of threads that have ended.
    */
   void removeDeadSessions() {
      for (Iterator<Thread> ite = sessions.keySet().iterator(); ite.hasNext(); ) {
         if (!ite.next().isAlive()) {
            ite.remove();
         }
      }
   }

   /**
    * The instances held, by thread, with how long each has been held.
    */
   public LockDump generateLockDump() {
      long now = System.currentTimeMillis();
      long oldest = now;
      StringBuilder buf = new StringBuilder();
      for (Map.Entry<Thread, Map<Object, Entry>> session : sessions.entrySet()) {
         synchronized (session.getValue()) {
            for (Map.Entry<Object, Entry> held : session.getValue().entrySet()) {
               long openTime = held.getValue().openTime;
               oldest = Math.min(oldest, openTime);
               buf.append(entityName).append(' ').append(held.getKey()).append(" thread=")
                     .append(session.getKey().getName()).append(" held=").append(now - openTime).append(" ms\n");
            }
         }
      }
      return new LockDump(oldest, buf.toString());
   }

   public static class LockDump {
      private final long oldestOpenTime;
      private final String dump;

      LockDump(long oldestOpenTime, String dump) {
         this.oldestOpenTime = oldestOpenTime;
         this.dump = dump;
      }

      public long getOldestOpenTime() {
         return oldestOpenTime;
      }

      public String getDump() {
         return dump;
      }
   }

   private static class Entry {
      private final Object instance;
      private final long openTime = System.currentTimeMillis();
      private long lastUse = openTime;

      Entry(Object instance) {
         this.instance = instance;
      }
   }
}
