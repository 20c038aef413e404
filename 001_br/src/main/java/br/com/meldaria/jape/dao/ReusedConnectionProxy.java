package br.com.meldaria.jape.dao;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;

/**
 * A connection shared by several users: close() does nothing, so the shared connection stays open
 * for its owner, who closes the wrapped one.
 */
public class ReusedConnectionProxy implements InvocationHandler {
    private final Connection delegate;

    private ReusedConnectionProxy(Connection delegate) {
        this.delegate = delegate;
    }

    public static Connection wrapProxy(Connection c) {
        // Keeps every interface of the wrapped object (ReusableConnection, ConnectionInfoProvider).
        return (Connection) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(),
                c.getClass().getInterfaces(), new ReusedConnectionProxy(c));
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if ("close".equals(method.getName()) && (args == null || args.length == 0)) return null;
        try {
            return method.invoke(delegate, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
