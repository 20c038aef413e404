/*
 * Attaches a level and code to Throwable objects in a per-thread map. initContext opens the map,
 * registry records entries, getInfo searches a cause chain for one, and release discards the map.
 */
package br.com.meldaria.util.troubleshooting;

import com.meldaria.util.ExceptionIterator;

import java.util.HashMap;
import java.util.Map;

public class SKError {

  /**
   * Each thread starts with no map, so registry and getInfo do nothing until initContext runs on
   * that thread.
   */
  private static ThreadLocal<Map<Integer, TSInfo>> tsRef = new ThreadLocal<Map<Integer, TSInfo>>() {
    public Map<Integer, TSInfo> initialValue() {
      return null;
    };
  };

  public static void initContext() {
    tsRef.set(new HashMap<Integer, TSInfo>());
  }

  /**
   * Keys come from System.identityHashCode, so only the same object matches, not an equal one; t
   * is returned unchanged so the call can sit inside a throw statement.
   */
  public static Throwable registry(TSLevel level, String codigo, Throwable t) {
    Map<Integer, TSInfo> ctx = tsRef.get();
    if (ctx != null) {
      TSInfoImpl info = new TSInfoImpl(level, codigo);
      ctx.put(System.identityHashCode(t), info);
    }
    return t;
  }

  public static void release() { tsRef.remove(); }

  public static TSInfo getInfo(Throwable t) {
    final TSInfo[] info = new TSInfo[1];
    // The callback stores a found entry in the one-element array because an anonymous class cannot
    // assign the enclosing local; null comes back when nothing was stored.
    ExceptionIterator.iterate(t, new ExceptionIterator.CauseIterator() {

      @Override
      public boolean onNextCause(Throwable cause) {
        Map<Integer, TSInfo> ctx = tsRef.get();
        if (ctx != null) {
          TSInfo current = ctx.get(System.identityHashCode(cause));
          if (current != null) {
            info[0] = current;
            return true;
          }
        }
        return false;
      }

    });
    return info[0];
  }

  /**
   * Demo that registers two exceptions, makes e2 the cause of e, and prints each trace with the
   * code getInfo finds.
   */
  public static void main(String[] args) {
    initContext();

    Exception e = new Exception("Primeira exception");
    registry(TSLevel.ERROR, "0001", e);

    Exception e2 = new Exception("SEgunda exception");
    registry(TSLevel.ERROR, "0002", e2);

    e2.initCause(new Exception("Essa não vai"));
    e.initCause(e2);

    e.printStackTrace();
    System.out.println(getInfo(e).getCode());
    e2.printStackTrace();
    System.out.println(getInfo(e2).getCode());
  }

}
