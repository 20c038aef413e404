/*
 * Wraps a target object in a dynamic proxy that implements the given interface. Each call is
 * forwarded to the target while holding a lock on that target. The handler stores the result of
 * the target's getHandle method. Because the target reference is transient, after deserialization
 * the handler gets the target again by calling getEJBObject on the handle at the next call.
 */
package com.meldaria.util;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class RemoteEJBProxy implements Serializable{
    public static Object build(Class delegateInterface, Object targetInstance){
        return Proxy.newProxyInstance(delegateInterface.getClassLoader(), 
                                      new Class[]{delegateInterface}, 
                                      new InvocationHandlerImpl(targetInstance)
        );
    }
    private static class InvocationHandlerImpl implements InvocationHandler,Serializable{
        private transient Object targetInstance;
        private Object handle;
        
        /**
         * A missing getHandle method, a null target or a failing call is rethrown as an
         * IllegalArgumentException carrying the cause.
         */
        public InvocationHandlerImpl(Object to){
            try {
                this.targetInstance = to;
                Method getHandleMethod = to.getClass().getMethod("getHandle", null);
                handle = getHandleMethod.invoke(to, null);
            } catch (Exception e) {
                java.lang.IllegalArgumentException iae = new java.lang.IllegalArgumentException();
                iae.initCause(e);
                throw iae;
            }
        }
        
        public Object invoke(Object proxy, Method method, Object[] args) throws java.lang.Throwable{
            return invokeSyncronized(method, args);
        }
        
        private Object invokeSyncronized(Method method, Object[] params) throws Throwable{
            // Null here after the handler has been deserialized, so the target is fetched once
            // through the handle and then kept.
            if (targetInstance==null){
                Method getEjbMethod = handle.getClass().getMethod("getEJBObject", null);
                targetInstance = getEjbMethod.invoke(handle, null);
            }
            
            
            // Locking on the target means that calls from every proxy sharing that target run one
            // at a time. notifyAll in the finally block wakes threads waiting on the target's
            // monitor after each call.
            synchronized(targetInstance){
                try{
                    return method.invoke(targetInstance, params);
                }catch (Exception e) {
                    // Unwraps the reflective wrapper so that callers see the target's own
                    // exception.
                    if (e instanceof InvocationTargetException)
                        throw e.getCause();
                    throw e;
                }finally{
                    targetInstance.notifyAll();
                }
            }
        }
    }
}
