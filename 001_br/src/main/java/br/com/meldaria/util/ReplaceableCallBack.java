/*
 * Keeps one dynamic proxy per id within a named domain, so a registration made once can be pointed
 * at new delegates later. addOrUpdate builds the proxy on first use, hands it to addFnc and stores
 * it; later calls only swap the delegate behind it. Each domain's semaphore lets proxy calls share
 * it one permit at a time, while willUpdate takes every permit, waiting for running calls, then
 * clears all delegates; updated gives the permits back. A broadcast remove message for the domain
 * runs delFnc on each proxy registered with one and drops it.
 */
package br.com.meldaria.util;

import com.meldaria.util.message.Message;
import com.meldaria.util.message.MessageBroadcaster;
import com.meldaria.util.message.MessageReceiver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class ReplaceableCallBack
{
  public static final String DOMAIN_REPLECEABLECALLBACK = "meldaria.util.replaceablecallback";
  private static ConcurrentMap<String, Domain> domains = new ConcurrentHashMap();

  public static <T> void addOrUpdate(String id, String domainName, T delegator, Class<T> type, Consumer<T> addFnc, Consumer<T> delFnc)
  {
    Domain d = getDomain(domainName);

    // Creation and replacement share the domain's monitor with the removal receiver, so two
    // concurrent first calls for one id create only one proxy.
    synchronized (d) {
      T proxy = (T)d.proxies.get(id);
      if (proxy == null) {
        ReplaceableCallBack.CallBack<T> cb = new ReplaceableCallBack.CallBack<T>();
        cb.delegator = delegator;
        cb.domainName = domainName;
        // The proxy implements only type and is defined through the calling thread's context class
        // loader.
        T ref = (T)Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[] { type }, cb);

        // addFnc receives the proxy, not the delegator, so whatever holds it keeps working across
        // later delegate swaps.
        addFnc.accept(ref);
        d.proxies.put(id, ref);

        if (delFnc != null) {
          MessageReceiver mr = new MessageReceiver()
          {
            public void receive(Message msg) {
              synchronized (d) {
                delFnc.accept(ref);
                // Besides running delFnc, the receiver unregisters itself and the id; removing the
                // last id also drops the domain from the map.
                d.delReceivers.remove(this);
                d.proxies.remove(id);
                if (d.proxies.isEmpty())
                  ReplaceableCallBack.domains.remove(domainName);
              }
            } } ;
          d.delReceivers.add(mr);
          // Every receiver of a domain listens on the same remove subject, so one message removes
          // all ids that were given a delFnc.
          MessageBroadcaster.getSingleton().addReceiver("meldaria.util.replaceablecallback", "remove:" + domainName, mr);
        }
      }
      else {
        // Only the delegate changes here; type, addFnc and delFnc from this call are ignored.
        ReplaceableCallBack.CallBack<T> cb = (ReplaceableCallBack.CallBack)Proxy.getInvocationHandler(proxy);
        cb.delegator = delegator;
      }
    }
  }

  public static <T> void addOrUpdate(String id, String domainName, T delegator, Class<T> type, Consumer<T> addFnc)
  {
    addOrUpdate(id, domainName, delegator, type, addFnc, null);
  }

  /**
   * putIfAbsent keeps one Domain per name under concurrent calls; the freshly built one is
   * discarded when another already exists.
   */
  private static Domain getDomain(String domainName) {
    Domain d = new Domain();
    Domain old = domains.putIfAbsent(domainName, d);
    if (old == null) old = d;
    return old;
  }

  public static <T> void willUpdate(String domainName)
    throws Exception
  {
    Domain d = getDomain(domainName);
    // Waits up to two minutes for all permits, that is for every running proxy call to finish; new
    // calls then wait as well.
    if (!d.writeLock()) throw new IllegalStateException("Timeout acquiring write lock for domain '" + domainName + "'");
    // Delegates are cleared so that, after updated, a proxy given no replacement returns null
    // instead of reaching its old delegate.
    d.clean();
  }

  /**
   * Must follow a successful willUpdate, since it returns every permit at once.
   */
  public static void updated(String domainName) throws Exception
  {
    Domain d = getDomain(domainName);
    d.releaseWrite();
  }

  private static class Domain
  {
    Map<String, Object> proxies = new HashMap();
    List<MessageReceiver> delReceivers = new ArrayList();
    // Readers take one permit, the writer takes all of them
    Semaphore lock = new Semaphore(Integer.MAX_VALUE, true);

    boolean readLock() throws Exception {
      return this.lock.tryAcquire(1, 2L, TimeUnit.MINUTES);
    }

    void releaseRead() {
      this.lock.release();
    }

    boolean writeLock() throws Exception {
      return this.lock.tryAcquire(Integer.MAX_VALUE, 2L, TimeUnit.MINUTES);
    }

    void releaseWrite() {
      this.lock.release(Integer.MAX_VALUE);
    }

    void clean() {
      for (Object proxy : this.proxies.values()) {
        ReplaceableCallBack.CallBack cb = (ReplaceableCallBack.CallBack)Proxy.getInvocationHandler(proxy);
        cb.delegator = null;
      }
    }
  }

  private static class CallBack<T>
    implements InvocationHandler
  {
    T delegator;
    String domainName;

    public Object invoke(Object proxy, Method method, Object[] args)
      throws Throwable
    {
      ReplaceableCallBack.Domain d = ReplaceableCallBack.getDomain(this.domainName);
      if (!d.readLock()) throw new IllegalStateException("Timeout acquiring read lock for domain '" + this.domainName + "'");
      try {
        Object result = null;
        try {
          // While a delegate is cleared, every call other than hashCode and equals returns null;
          // a primitive return type will then fail.
          // hashCode and equals use proxy identity, so the proxy stays stable as a map key
          // across delegate swaps.
          if (method.getName().equals("hashCode"))
            result = Integer.valueOf(System.identityHashCode(proxy));
          else if (method.getName().equals("equals"))
            result = Boolean.valueOf(proxy == args[0]);
          else if (this.delegator != null) {
            result = method.invoke(this.delegator, args);
          }
        } catch (Exception e) {
          // Method.invoke wraps a delegate's exception, so the cause is rethrown to keep the
          // delegate's original exception type.
          throw e.getCause();
        }
        return result;
      } finally {
        d.releaseRead();
      }
    }
  }
}
