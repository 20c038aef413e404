package br.com.meldaria.jape.ejbcontainer;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Background task that drops the entity instances held for threads that have ended.
 */
public class SessionManager {
   private static final long PERIOD = 60000;
   private static Timer timer;

   public static synchronized void startTasks() {
      if (timer != null) {
         return;
      }
      timer = new Timer("jape-session-manager", true);
      timer.schedule(new TimerTask() {
         @Override
         public void run() {
            for (EntityContainer container : EntityContainer.getContainers()) {
               container.removeDeadSessions();
            }
         }
      }, PERIOD, PERIOD);
   }

   public static synchronized void endTasks() {
      if (timer != null) {
         timer.cancel();
         timer = null;
      }
   }
}
