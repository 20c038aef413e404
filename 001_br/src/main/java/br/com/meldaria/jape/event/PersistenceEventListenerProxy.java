/*
 * Lets a listener built as a dynamic proxy report the class it delegates to, and getClazz resolves
 * the real listener class for both proxied and plain listeners.
 */
package br.com.meldaria.jape.event;

import java.io.Serializable;
import java.lang.reflect.Proxy;

public interface PersistenceEventListenerProxy extends Serializable {

    public Class getDelegatedClass();

    public static Class getClazz(PersistenceEventListener listener) {
        Class clazz = null;
        if (Proxy.isProxyClass(listener.getClass()) &&
                PersistenceEventListenerProxy.class.isAssignableFrom(listener.getClass())) {
            clazz = ((PersistenceEventListenerProxy) listener).getDelegatedClass();
        } else {
            clazz = listener.getClass();
        }
        return clazz;
    }
}
