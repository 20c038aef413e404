package br.com.meldaria.jape.ejbcontainer;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Background task that trims the entity containers to their container-config limits.
 */
public class EntityCacheResizer {
   private static final long PERIOD = 30000;
   private static Timer timer;

   public static synchronized void startTask() {
      if (timer != null) {
         return;
      }
      timer = new Timer("jape-entity-cache-resizer", true);
      timer.schedule(new TimerTask() {
         @Override
         public void run() {
            long now = System.currentTimeMillis();
            for (EntityContainer container : EntityContainer.getContainers()) {
               container.resize(now);
            }
         }
      }, PERIOD, PERIOD);
   }

   public static synchronized void endTask() {
      if (timer != null) {
         timer.cancel();
         timer = null;
      }
   }
}
