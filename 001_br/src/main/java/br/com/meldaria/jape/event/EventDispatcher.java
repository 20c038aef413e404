/*
 * Routes persistence callbacks for one entity's DAO to listeners by reflection. Construction maps
 * integer when codes to Method objects. In transformer mode that is only the transform method of a
 * configured DataTransformer. Otherwise it is the ten PersistenceEventListener callbacks, filtered
 * by the entity's include or exclude list for its own listener, while an unfiltered copy serves an
 * optional global listener. dispatchEvent looks up the code, builds one PersistenceEvent and
 * invokes the entity listener, then the global one. Listeners implementing TransactionListener
 * share a per-entity TransactionContext, kept in the current session's transaction properties,
 * that collects keys of inserted, updated and deleted rows for a beforeCommit callback.
 */
package br.com.meldaria.jape.event;

import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.AbstractBMPEntity;
import br.com.meldaria.jape.core.Jape;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.DataTransformer;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.metadata.EventListener;
import br.com.meldaria.jape.util.TXManagerUtil;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import com.meldaria.util.ClasspathUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.transaction.Synchronization;

public class EventDispatcher {

    private EntityDAO targetDAO;
    private EntityMetaData entity;
    private ListenerHandler listenerHandler;
    private ListenerHandler globalListenerHandler;
    /**
     * Maps a when code to the callback to invoke; in transformer mode its only key is 4, for
     * transform.
     */
    private Map eventMethods;
    /**
     * Unfiltered copy of the listener callbacks for the global listener; it stays null in
     * transformer mode, so no global dispatch happens there.
     */
    private Map globalEventMethods;
    /**
     * Set only when a transformer class name is given; its presence makes dispatchEvent skip both
     * listener handlers.
     */
    private DataTransformer dataTransformer;

    public EventDispatcher(EntityDAO targetDAO, String dataTransformerName) {
        buildEventListener(targetDAO, dataTransformerName);
    }

    public EventDispatcher(EntityDAO targetDAO) {
        buildEventListener(targetDAO, null);
    }

    /**
     * Shared by both constructors; a null transformer name selects listener mode. Every failure
     * here, including the check for more than one listener, is caught below and handed to
     * PersistenceError.throwMe.
     */
    private void buildEventListener(EntityDAO targetDAO, String dataTransformerName) {
        this.targetDAO = targetDAO;
        this.entity = targetDAO.getEntity();
        this.eventMethods = new HashMap();

        try {

            Class[] args = {
                PersistenceEvent.class
            };

            if (dataTransformerName != null) {

                Class eventClass = DataTransformer.class;
                // In transformer mode code 4, the code that means beforeUpdate in listener mode,
                // is the only one that reaches the transformer.
                this.eventMethods.put(new Integer(4), eventClass.getMethod("transform", args));

                // The transformer is built once per dispatcher through its no-argument
                // constructor, loaded by the context class loader.
                this.dataTransformer = (DataTransformer)
                        ClasspathUtils.getClassFromContextClassLoader(dataTransformerName).newInstance();

            } else {

                Class eventClass = PersistenceEventListener.class;
                // Codes 0 to 9 run before and after insert, delete and update, then the load,
                // required, retrieve and transfer callbacks; dispatchEvent uses 1, 3 and 5 as
                // afterInsert, afterDelete and afterUpdate when recording keys.
                this.eventMethods.put(new Integer(0), eventClass.getMethod("beforeInsert", args));
                this.eventMethods.put(new Integer(1), eventClass.getMethod("afterInsert", args));
                this.eventMethods.put(new Integer(2), eventClass.getMethod("beforeDelete", args));
                this.eventMethods.put(new Integer(3), eventClass.getMethod("afterDelete", args));
                this.eventMethods.put(new Integer(4), eventClass.getMethod("beforeUpdate", args));
                this.eventMethods.put(new Integer(5), eventClass.getMethod("afterUpdate", args));
                this.eventMethods.put(new Integer(6), eventClass.getMethod("afterLoadValueObject", args));
                this.eventMethods.put(new Integer(7), eventClass.getMethod("updateRequired", args));
                this.eventMethods.put(new Integer(8), eventClass.getMethod("afterRetrieveValueObject", args));
                this.eventMethods.put(new Integer(9), eventClass.getMethod("transferData", args));
                // The entity's include/exclude lists filter only its own listener.
                this.globalEventMethods = new HashMap(this.eventMethods);

                // The global listener is only named here and instantiated on first dispatch, so a
                // bad class name surfaces then, not at construction.
                String globalEventListenerClassName = Jape.getSingleton().getParameter("global.event.listener.impl");
                if (globalEventListenerClassName != null) {
                    this.globalListenerHandler = new ListenerHandler(globalEventListenerClassName, true);
                }

                Collection listeners = this.entity.getEventListeners();

                if (listeners != null && !listeners.isEmpty()) {

                    // Only one listener per entity is allowed; this exception is caught below like
                    // any other construction failure.
                    if (listeners.size() > 1) {
                        throw new IllegalStateException("Foi definido mais de um event-listener para a entidade '" +
                                this.entity.getName() + "'.");
                    }

                    EventListener eventListener = (EventListener) listeners.iterator().next();

                    Map includeMethods = eventListener.getIncludeMethods();
                    Map excludeMethods = eventListener.getExcludeMethods();

                    // When both lists exist the include list wins and the exclude list is ignored.
                    // Matching is by method name against the map keys; for example, an include
                    // list holding only afterInsert leaves key 1 alone, so code 0 then reaches
                    // only the global listener.
                    if (includeMethods != null) {

                        Iterator ite = this.eventMethods.entrySet().iterator();
                        while (ite.hasNext()) {
                            Method eventMethod = (Method) ((Map.Entry) ite.next()).getValue();
                            if (!includeMethods.containsKey(eventMethod.getName())) {
                                ite.remove();
                            }
                        }

                    } else if (excludeMethods != null) {

                        Iterator ite = this.eventMethods.entrySet().iterator();
                        while (ite.hasNext()) {
                            Method eventMethod = (Method) ((Map.Entry) ite.next()).getValue();
                            if (excludeMethods.containsKey(eventMethod.getName())) {
                                ite.remove();
                            }
                        }

                    }
                    // The handler is created even when filtering removed every method; dispatch
                    // then simply finds no entity callback.
                    this.listenerHandler = new ListenerHandler(eventListener);
                }
            }

        } catch (Exception e) {
            PersistenceError.throwMe(e);
        }

    }

    public void dispatchEvent(int when, JdbcWrapper jdbcWrapper, EntityVO vo,
            AbstractBMPEntity sourceBmp, Map modifiedFields) throws PersistenceException {
        dispatchEvent(when, jdbcWrapper, vo, sourceBmp, modifiedFields, null);
    }

    public void dispatchEvent(int when, JdbcWrapper jdbcWrapper) throws PersistenceException {
        dispatchEvent(when, jdbcWrapper, null, null, null, null);
    }

    public void dispatchEvent(int when, JdbcWrapper jdbcWrapper, EntityVO vo) throws PersistenceException {
        dispatchEvent(when, jdbcWrapper, vo, null, null, null);
    }

    public void dispatchEvent(int when, JdbcWrapper jdbcWrapper, EntityVO vo, Map transferData) throws PersistenceException {
        dispatchEvent(when, jdbcWrapper, vo, null, null, transferData);
    }

    /**
     * A when code with no mapped method returns quietly. A callback the entity's listener excludes
     * still reaches the global listener.
     */
    public void dispatchEvent(int when, JdbcWrapper jdbcWrapper, EntityVO vo,
            AbstractBMPEntity sourceBmp, Map modifiedFields, Map transferData)
            throws PersistenceException {

        try {
            Method listenerMethod = (Method) this.eventMethods.get(new Integer(when));
            Method globalMethod = globalEventMethods == null ? null : (Method) globalEventMethods.get(new Integer(when));

            if (listenerMethod == null && globalMethod == null) {
                return;
            }

            // The same event instance is passed to the entity listener and then to the global
            // listener.
            Object[] eventParam = new Object[]{
                new PersistenceEvent(vo, when, jdbcWrapper, sourceBmp, modifiedFields, this.targetDAO, transferData)
            };

            if (this.dataTransformer != null) {

                // Only code 4 gets here: in transformer mode every other code finds no method in
                // either map and returns above.
                listenerMethod.invoke(this.dataTransformer, eventParam);

            } else {

                // Holds the context from whichever listener last asked for it; both ask with the
                // same per-entity key, so within one transaction they get the same object.
                TransactionContext txContext = null;
                
                if (listenerHandler != null && listenerMethod != null) {
                    PersistenceEventListener lstnr = listenerHandler.getListener();
                    if (lstnr instanceof TransactionListener) {
                        txContext = getTransactionContext((TransactionListener) lstnr);
                        ((PersistenceEvent) eventParam[0]).setTransactionContext(txContext);
                    }

                    listenerMethod.invoke(lstnr, eventParam);

                    br.com.meldaria.jape.core.Jape.debug(() -> String.format("Invoked event [when: %s, entity: %s, cls: %s, loader: %s]", listenerMethod.getName(), entity.getName(), lstnr.getClass(), lstnr.getClass().getClassLoader()));
                    
                }

                // The global listener always runs after the entity listener for the same event,
                // and is skipped only when it is unset or has no method for the code.
                if (globalListenerHandler != null && globalMethod != null) {
                    PersistenceEventListener lstnr = globalListenerHandler.getListener();
                    if (lstnr instanceof TransactionListener) {
                        txContext = getTransactionContext((TransactionListener) lstnr);
                        ((PersistenceEvent) eventParam[0]).setTransactionContext(txContext);
                    }

                    globalMethod.invoke(lstnr, eventParam);

                }

                // Keys are recorded only when a transactional listener obtained a context, which
                // needs an open session with a transaction. For example, when 1 with a BMP key K
                // adds K to the inserted set, while when 0 records nothing.
                if (txContext != null) {
                    // The source BMP's key is preferred; the VO's key is used only when there is
                    // no BMP or it has no key.
                    EntityPrimaryKey pk = (sourceBmp != null ? sourceBmp.getPrimaryKey() : null);
                    if (pk == null && vo != null) {
                        // This cast assumes the VO is a DynamicVO. Without a VO, no key is
                        // taken from it.
                        pk = (EntityPrimaryKey) ((DynamicVO) vo).getPrimaryKey();
                    } 

                    if (pk != null) {
                        if (when == 1) {
                            txContext.addInserted(pk);

                        } else if (when == 5) {
                            txContext.addUpdated(pk);

                        } else if (when == 3) {
                            txContext.addDeleted(pk);
                        }
                    }
                }
            }

        } catch (Throwable e1) {
            Throwable e2 = e1;
            // Reflection wraps a listener's own exception, so it is unwrapped to pass the
            // listener's original exception on instead of the wrapper.
            if (e2 instanceof InvocationTargetException) {
                e2 = e2.getCause();
            }
            PersistenceException.throwMe(e2);

        }
    }

    /**
     * Returns null outside a session with a transaction. The context key uses the entity's full
     * name, so one context per entity per transaction; the synchronization key adds the listener
     * class, so each listener class is registered at most once per transaction however many events
     * are dispatched.
     */
    private TransactionContext getTransactionContext(TransactionListener lstnr) throws Exception {
        TransactionContext t = null;

        if (JapeSession.hasCurrentSession() && JapeSession.getCurrentSession().hasTransaction()) {
            String txCtxKey = TransactionContext.class.getName() + "@" + this.targetDAO.getEntity().getFullName();
            t = (TransactionContext) JapeSession.getCurrentSession().getTxProperty(txCtxKey);
            if (t == null) {
                t = new TransactionContext(targetDAO);
                JapeSession.getCurrentSession().addTxProperty(txCtxKey, t);
            }

            String txLstKey = txCtxKey + "@" + lstnr.getClass().getName();
            TXListener txl = (TXListener) JapeSession.getCurrentSession().getTxProperty(txLstKey);

            if (txl == null) {
                txl = new TXListener(lstnr, t);
                // Registration happens before the property is stored, so if it throws nothing is
                // stored and the next dispatch tries again.
                TXManagerUtil.lookup().getTransaction().registerSynchronization(txl);
                JapeSession.getCurrentSession().addTxProperty(txLstKey, txl);
            }
        }

        return t;
    }

    /**
     * Keeps one listener per handler, building it on first use when none was supplied.
     */
    private class ListenerHandler {

        private PersistenceEventListener listener;
        private String className;
        private boolean isGlobal;

        public ListenerHandler(String className, boolean isGlobal) {
            this.className = className;
            this.isGlobal = isGlobal;
        }

        /**
         * isGlobal stays false, so instantiation errors name the entity. If the EventListener
         * supplies no instance, getListener builds one from the class name.
         */
        public ListenerHandler(EventListener eventListener) {
            this.listener = eventListener.getListenerInstance();
            this.className = eventListener.getClassName();
        }

        public PersistenceEventListener getListener() {
            try {
                if (this.listener == null) {
                    // start is called only for instances created here, and once per handler since
                    // the instance is then kept.
                    this.listener = (PersistenceEventListener)
                            ClasspathUtils.getClassFromContextClassLoader(this.className).newInstance();
                    this.listener.start();
                    Jape.debug(() -> {
                        return String.format("New listener instance created. [entity: %s, cls: %s, loader: %s]", 
                                EventDispatcher.this.entity.getName(), 
                                listener.getClass().getName(),
                                listener.getClass().getClassLoader());
                    });
                }

            } catch (Exception e) {
                // Any failure, including a class that does not implement PersistenceEventListener,
                // becomes a PersistenceError built from this message.
                String msgError;

                if (isGlobal) {
                    msgError = "Erro ao instanciar EventListener Global: " + this.className;
                } else {
                    msgError = "Erro ao instanciar EventListener para a entidade '" + EventDispatcher.this.entity.getName() + "' :" + this.className;
                }

                throw new PersistenceError(msgError);

            }

            return this.listener;
        }
    }

    /**
     * Bridges a TransactionListener to the transaction: before completion it hands the listener
     * the context that collected the inserted, updated and deleted keys.
     */
    private static class TXListener implements Synchronization {

        private TransactionListener lstnr;
        private TransactionContext ctx;

        public TXListener(TransactionListener lstnr, TransactionContext ctx) {
            this.lstnr = lstnr;
            this.ctx = ctx;
        }

        @Override
        public void afterCompletion(int status) {
        }

        @Override
        public void beforeCompletion() {
            try {
                // beforeCompletion declares no checked exceptions, so any failure from the
                // listener is rethrown wrapped in IllegalStateException.
                this.lstnr.beforeCommit(ctx);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }

        }
    }
}
