/*
 * Lets several threads share one JTA transaction. begin starts a native transaction, opens a
 * connection for the named data source, suspends the transaction and files a TransactionHandler
 * under a generated id in a shared map. A thread then calls bindTo with that id. When it later
 * calls begin on a manager wrapped by DistributedTransactionManagerProxy, the stored transaction
 * is resumed and a Distributed proxy is kept in a thread-local. That proxy's commit only runs its
 * registered synchronizations, while its rollback also reaches the native transaction; the real
 * commit is done through the handler. With the debug property on, commits are recorded with stack
 * traces in a buffer that a daemon thread appends to a daily log file and prunes.
 */
package br.com.meldaria.jape.core;

import br.com.meldaria.jape.dao.ConnectionProxy;
import br.com.meldaria.jape.dao.ReusedConnectionProxy;
import br.com.meldaria.jape.util.DataSourceWrapper;
import br.com.meldaria.jape.util.TXManagerUtil;
import br.com.meldaria.jape.util.ThreadUtils;

import com.meldaria.util.UIDGenerator;
import com.meldaria.util.message.Message;
import com.meldaria.util.message.MessageBroadcaster;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.sql.DataSource;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

public class DistributedTransaction {
	/**
	 * The static block reads this property once at class load; the other checks read it again on
	 * every call, so the debug wrappers can be switched at runtime but the log thread cannot.
	 */
	private static final String TRASANCTION_PROXY_ON = "jape.debug.trasanction.proxy.on";

	private static final long SLEEP_TIME_2MIN = (2 * 60 * 1000); // 2 Min
	/**
	 * A trace is kept for five minutes after its commit was registered; passes run every two
	 * minutes.
	 */
	private static final long CLEAR_TIME_5MIN = (5 * 60 * 1000); // 5 Min

	/**
	 * Plain HashMap keyed by the id text cut out by getTxId; every access synchronizes on the map
	 * itself.
	 */
	private static final Map<String, TransactionTraceRegister> TRANSACTION_STACK = new HashMap<>(); // Buffer de Logs de Trasancoes do sistema
	private static final Map<String, TransactionHandler> transactionsHandler = Collections.synchronizedMap(new HashMap<>());

	/**
	 * Set when this thread joins a shared transaction through the manager proxy's begin or resume,
	 * and cleared by its suspend.
	 */
	private static final ThreadLocal<Transaction> boundTransactionProxied = new ThreadLocal<Transaction>();
	/**
	 * Set by bindTo and removed by unbind; holds the key into transactionsHandler.
	 */
	private static final ThreadLocal<String> boundTransactionId = new ThreadLocal<String>();

	/**
	 * Defaults to true; doWithNonDistributedTransaction turns it off for one block so that begin
	 * starts an ordinary transaction even on a bound thread.
	 */
	private static final ThreadLocal<Boolean> useDistributedTransactionWhenPossible = new ThreadLocal<Boolean>() {
		@Override
		protected Boolean initialValue() {
			return true;
		}
	};

	static {
		// Thread para potencialmente limpar buffer a cada X secudos
		if (Boolean.getBoolean(TRASANCTION_PROXY_ON)) {
			// Each pass appends the unsaved traces to the current day's file in the server log
			// directory, or in user.dir when that property is absent.
			Thread txStackCleaaner = new Thread(new Runnable() {

				@Override
				public void run() {

					SimpleDateFormat timeFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS");

					while(true) {
						RandomAccessFile raf = null;
						try {
							// The map lock is held for the whole pass so commits registering
							// traces cannot change the map while it is iterated and pruned.
							synchronized (TRANSACTION_STACK) {

								String logFileName = new SimpleDateFormat("'distributedTx'_dd_MM_yyyy'.log'").format(System.currentTimeMillis());

								String logDir = System.getProperty("jboss.server.log.dir");
								if (logDir == null) { logDir = System.getProperty("user.dir"); }
								File txLogFile = new File(logDir, logFileName);

								raf = new RandomAccessFile(txLogFile, "rw");
								// Seeking to the current length appends to the file instead of
								// overwriting its start.
								raf.seek(txLogFile.length());

								long currentTimeMillis = System.currentTimeMillis();

								// Debugar e limpar dados do Hashmap
								System.out.println("Limpando TRANSACTION_STACK size: "+TRANSACTION_STACK.size());

								StringBuilder dump = new StringBuilder();
								Iterator<TransactionTraceRegister> ite = TRANSACTION_STACK.values().iterator();
								while (ite.hasNext()) {
									TransactionTraceRegister txReg = ite.next();

									// salvar logs
									if (!txReg.saved) {
										dump.append("\n\n TxId: ");
										dump.append(txReg.txId); // IMPRIMIR somentes os logs ainda nãeo colocadas no TXT
										dump.append(" | dtInc: ");
										dump.append(timeFormat.format(txReg.horaRegistroInMillis));
										dump.append("\n");
										dump.append(txReg.stackTrace);
										dump.append("\n################################################");

										txReg.saved = true;
									}

									// limpar
									if (txReg.horaRegistroInMillis + CLEAR_TIME_5MIN < currentTimeMillis) ite.remove();
								}

								// getBytes uses the platform default charset.
								raf.write(dump.toString().getBytes());

								System.out.println("Após limpeza do TRANSACTION_STACK size: "+TRANSACTION_STACK.size());
							}

							// The sleep is outside the lock, so commits can register traces in the
							// meantime.
							Thread.sleep(SLEEP_TIME_2MIN);
						} catch (Exception e) {
							e.printStackTrace();
							// Any failure, such as a file that cannot be opened, is printed and
							// the loop waits the same two minutes before it tries again.
							try { Thread.sleep(SLEEP_TIME_2MIN); } catch (InterruptedException ie) {}
						} finally {
							if (raf != null) try {raf.close();} catch (Exception e) {}
						}
					}
				}
			});
			txStackCleaaner.setDaemon(true);
			txStackCleaaner.start();
		}
	}

	/**
	 * The transaction is begun and suspended on the calling thread, so that thread ends with no
	 * transaction; it must finish with the handler's commit or rollBack. If the connection cannot
	 * be opened, the transaction is rolled back, the error is rethrown and nothing is registered.
	 */
	public static TransactionHandler begin(String dsName) throws Exception {
		TransactionManager tm = TXManagerUtil.getNativeTransactionManager();
		TransactionHandler hnd = new TransactionHandler();
		tm.begin();
		try {
			DataSource ds = new DataSourceWrapper(dsName);
			hnd.connectionPerDataSource.put(dsName, ds.getConnection());
		} catch (Exception e) {
			try { tm.rollback(); } catch (Exception re) {}
			throw e;
		}
		Transaction tx = tm.suspend();
		// This id is the key that bindTo and getGlobalConnection use to find the handler.
		hnd.id = UIDGenerator.getNextID();
		hnd.tx = tx;
		transactionsHandler.put(hnd.id, hnd);
		return hnd;
	}

	public static boolean canUseGlobalConnection() throws Exception {
		Transaction tx = TXManagerUtil.getNativeTransactionManager().getTransaction();
		// The shown code creates Distributed instances only in the manager proxy's begin path.
		return tx == null || tx instanceof Distributed;
	}

	public static boolean currentTransactionIsDistributed() {
		// True only once the thread has joined through the manager proxy; a bound id alone is not
		// enough.
		return boundTransactionProxied.get() != null;
	}

	/**
	 * The flag is set back to true in finally, even if r throws; a nested call also restores true
	 * when it ends, while the outer call is still running.
	 */
	public static void doWithNonDistributedTransaction(Runnable r) throws Exception {
		try {
			useDistributedTransactionWhenPossible.set(false);
			r.run();
		} finally {
			useDistributedTransactionWhenPossible.set(true);
		}
	}

	/**
	 * Returns null when no id is bound or the id is unknown. Otherwise it reuses the handler's
	 * connection for dsName, opening and caching one from ds on first use, and wraps it in new
	 * proxies on every call. For example, dsName "ds1" with bound id "42" gives the unique id
	 * "ds1@42".
	 */
	public static Connection getGlobalConnection(DataSource ds, String dsName) throws Exception {
		TransactionHandler hnd = transactionsHandler.get(boundTransactionId.get());
		if (hnd == null) return null;
		Connection c = hnd.connectionPerDataSource.get(dsName);
		if (c == null) hnd.connectionPerDataSource.put(dsName, c = ds.getConnection());
		String uniqueID = dsName+"@"+boundTransactionId.get();
		c = ConnectionProxy.wrapConnection(c, null, uniqueID);
		c = ReusedConnectionProxy.wrapProxy(c);
		return c;
	}

	/**
	 * Only checks that the id exists and records it on this thread; nothing is resumed until begin
	 * is called through the manager proxy. An unknown id ends in an IllegalStateException wrapping
	 * another.
	 */
	public static void bindTo(String txId) {
		try {
			TransactionHandler thnd = transactionsHandler.get(txId);
			if (thnd == null) throw new IllegalStateException("Não existe uma transação distribuida com ID '"+txId+"'");
			boundTransactionId.set(txId);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Suspends whatever transaction is active on this thread, discarding it, and clears the bound
	 * id; an unknown id throws and leaves the id bound.
	 */
	public static void unbind(String txId) {
		try {
			TransactionHandler thnd = transactionsHandler.get(txId);
			if (thnd == null) throw new IllegalStateException("Não existe uma transação distribuida com ID '"+txId+"'");
			TransactionManager tm = TXManagerUtil.getNativeTransactionManager();
			Transaction txBound = tm.getTransaction();
			if (txBound != null) tm.suspend();
			boundTransactionId.remove();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Handler for a TransactionManager dynamic proxy. It intercepts begin, getTransaction, resume
	 * and suspend by method name and forwards every other call to the delegate.
	 */
	public static class DistributedTransactionManagerProxy implements InvocationHandler {
		private TransactionManager delegate;

		public static DistributedTransactionManagerProxy build(TransactionManager txm) {
			return new DistributedTransactionManagerProxy(txm);
		}

		private DistributedTransactionManagerProxy(TransactionManager txm) {
			delegate = txm;
		}

		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			if (method.getName().equals("begin")) {
				// The thread joins the shared transaction only when it is bound and joining is not
				// disabled, and it must have no active transaction yet.
				if (boundTransactionId.get() != null && useDistributedTransactionWhenPossible.get()) {
					if (delegate.getTransaction() != null) throw new IllegalStateException("Não é possível participar de uma TX distribuida, pois já existe uma TX ativa nesta thread");
					Transaction nativeDistTx = transactionsHandler.get(boundTransactionId.get()).tx;
					delegate.resume(nativeDistTx);
					// The proxy implements both Transaction and Distributed, so later commit and
					// rollback calls from this thread reach DistributedTransactionProxy instead of
					// the native transaction.
					Transaction proxiedTx = (Transaction)Proxy.newProxyInstance(
							Thread.currentThread().getContextClassLoader(),
							new Class<?>[]{Transaction.class, Distributed.class},
							new DistributedTransactionProxy(nativeDistTx));
					boundTransactionProxied.set(proxiedTx);
				} else {
					delegate.begin();

					// Debug: detecta inicio de uma transacao ja commitada
					if (Boolean.getBoolean(TRASANCTION_PROXY_ON)) {
						Transaction tx = delegate.getTransaction();
						// A transaction that reports STATUS_COMMITTED right after begin is looked
						// up by its id text in the commit trace buffer, and that commit's stack is
						// printed next to the current one.
						if (tx != null && tx.getStatus() == Status.STATUS_COMMITTED) {
							String txId = getTxId(tx.toString());

							TransactionTraceRegister txtTraceReg = null;

							// Notificar thread
							synchronized (TRANSACTION_STACK) {
								txtTraceReg = TRANSACTION_STACK.get(txId);
								TRANSACTION_STACK.notify();
							}

							// Trator o erro e debugar o retorno.
							System.out.println("[DistributedTransaction] Iniciando uma transação já commitada -----");
							System.out.println(ThreadUtils.getCurretStackTrace(Thread.currentThread()));
							System.out.println(" transactionID: "+tx.toString());
							System.out.println("stackTrace do commit: -["+txtTraceReg.stackTrace+"]-");
							System.out.println("--------------------------------------------------------------------");
						}
					}
				}
				return null;
			}

			// Returns null when no transaction is active. A bound Distributed proxy takes
			// precedence and replaces the will-commit wrapper; otherwise, in debug mode, the
			// result is wrapped once more in TransactionProxy, on top of the will-commit wrapper
			// when that feature is on.
			if (method.getName().equals("getTransaction")) {
				Transaction curTx = delegate.getTransaction();
				if (curTx == null) return null;
				curTx = wrapWillCommitProxy(curTx);

				if (boundTransactionProxied.get() != null) {
					curTx = boundTransactionProxied.get();
				} else if (Boolean.getBoolean(TRASANCTION_PROXY_ON)) {
					curTx = (Transaction)Proxy.newProxyInstance(
							Thread.currentThread().getContextClassLoader(), 
							new Class<?>[]{Transaction.class, TransactionWrapper.class},
							new TransactionProxy(curTx));
				}

				return curTx;
			}
			// Layers are peeled in the order Distributed, TransactionWrapper, WillCommitWrapper,
			// which matches the nesting getTransaction builds, so a transaction handed out by
			// getTransaction reaches the delegate as the native object. Resuming a Distributed
			// proxy also marks this thread as joined again.
			if (method.getName().equals("resume")) {
				Transaction resumingTx = (Transaction)args[0];
				if (resumingTx instanceof Distributed) {
					boundTransactionProxied.set(resumingTx);
					resumingTx = ((Distributed)resumingTx).getNativeTransaction(); //verificar se é subistusito
				}
				if (Boolean.getBoolean(TRASANCTION_PROXY_ON) && resumingTx instanceof TransactionWrapper) {
					resumingTx = ((TransactionWrapper)resumingTx).getNativeTransaction(); // verificar se é tranzaction
				}
				if (resumingTx instanceof WillCommitWrapper) {
					resumingTx = ((WillCommitWrapper)resumingTx).getNativeTransaction(); // verificar se é WillCommitWrapper
				}
				delegate.resume(resumingTx);
				return null;
			}
			// For a joined thread it returns the Distributed proxy rather than the native
			// transaction and clears the thread-local, so passing the result to resume later
			// restores both.
			if (method.getName().equals("suspend")) {
				Transaction tx = delegate.suspend();
				if (boundTransactionProxied.get() != null) {
					tx = boundTransactionProxied.get();
					boundTransactionProxied.remove();
				}
				return tx;
			}
			return method.invoke(delegate, args);
		}

		/**
		 * Active only when the system property jape.feature.transaction.will.commit is true; a new
		 * wrapper is built on each getTransaction call.
		 */
		private Transaction wrapWillCommitProxy(final Transaction nativeTx) throws Exception {
			if (!Boolean.getBoolean("jape.feature.transaction.will.commit")) return nativeTx;
			return (Transaction)Proxy.newProxyInstance(
					Thread.currentThread().getContextClassLoader(),
					new Class<?>[]{Transaction.class, WillCommitWrapper.class},
					new WillCommitHandler(nativeTx));
		}
	}

	/**
	 * resume uses this interface to unwrap the debug proxy.
	 */
	public interface TransactionWrapper {
		Transaction getNativeTransaction();
	}

	private interface WillCommitWrapper extends TransactionWrapper {}

	/**
	 * Holds a suspended native transaction together with the connections opened for it, keyed by
	 * data source name.
	 */
	public static class TransactionHandler {
		private String id;
		private Transaction tx;
		private Map<String, Connection> connectionPerDataSource = new HashMap<String, Connection>();

		public String getId() { return id; }

		/**
		 * Close errors are ignored so that every connection is closed and the commit or rollback
		 * still runs.
		 */
		private void closeConnections() {
			for (Connection c : connectionPerDataSource.values()) try {
				c.close();
			} catch (Exception e) {
			}
		}

		/**
		 * Connections are closed first, then the transaction object is completed directly, so no
		 * thread needs to have it resumed.
		 */
		public void commit() throws Exception {
			closeConnections();
			tx.commit();
		}

		public void rollBack() throws Exception {
			closeConnections();
			tx.rollback();
		}

		/**
		 * Resumes the transaction on the current thread for r and suspends it in finally, even if
		 * r throws. Under JTA, resume fails if the thread is already associated with another
		 * transaction.
		 */
		public void execOnTransaction(Runnable r) throws Exception {
			TransactionManager tm = TXManagerUtil.getNativeTransactionManager();
			try {
				tm.resume(tx);
				r.run();
			} finally {
				tm.suspend();
			}
		}

		/**
		 * Never opens a connection; it finds only the one opened in begin or ones added later by
		 * getGlobalConnection.
		 */
		public Connection getConnectionByDs(String dsName) throws Exception {
			Connection conn = connectionPerDataSource.get(dsName);
			if (conn == null) throw new Exception("[TransactionHandler] Não foi encontrada uma connection para o DS: "+dsName);
			return conn;
		}
	}

	private static class TransactionTraceRegister {
		public TransactionTraceRegister(String txId) {
			this.txId = txId;
		}

		private String txId;
		private String stackTrace;
		private long horaRegistroInMillis;
		private boolean saved;
	}

	/**
	 * Debug wrapper: it records the committing thread's stack before forwarding commit, and it
	 * answers hashCode with the wrapped transaction's identity hash.
	 */
	public static class TransactionProxy implements InvocationHandler, TransactionWrapper {
		private Transaction delegate;

		TransactionProxy(Transaction t) {
			delegate = t;
		}

		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			// The trace is stored before the real commit runs, so it is recorded even if the
			// commit then fails; a later commit with the same id text replaces it.
			if (method.getName().equals("commit")) {
				// Registra o commit da TX no buffer
				synchronized (TRANSACTION_STACK) {
					String txId = getTxId(delegate.toString());

					TransactionTraceRegister txTraceReg = new TransactionTraceRegister(txId);
					txTraceReg.stackTrace = ThreadUtils.getCurretStackTrace(Thread.currentThread());
					txTraceReg.horaRegistroInMillis = System.currentTimeMillis();

					TRANSACTION_STACK.put(txId, txTraceReg);
					TRANSACTION_STACK.notify();
				}
			} else if (method.getName().equals("hashCode")) return System.identityHashCode(delegate);
			else if (method.getName().equals("getNativeTransaction")) return delegate;

			return method.invoke(delegate, args);
		}

		public Transaction getNativeTransaction() { return delegate; }
	}

	/**
	 * Gathers the synchronizations registered through the wrapper into a per-thread list and
	 * registers one combined Synchronization on the native transaction. The combined
	 * beforeCompletion runs them all and then broadcasts "transaction.will.commit" on "jape" when
	 * a receiver exists.
	 */
	private static class WillCommitHandler implements InvocationHandler {
		private Transaction nativeTx;

		/**
		 * The list is per thread, not per transaction; it lives until the combined afterCompletion
		 * removes it.
		 */
		private static final ThreadLocal<Collection<Synchronization>> currentTXSynchronizations = new ThreadLocal<Collection<Synchronization>>() {
			@Override
			protected Collection<Synchronization> initialValue() {
				return new ArrayList<Synchronization>();
			}
		};

		private WillCommitHandler(Transaction nativeTx) {
			this.nativeTx = nativeTx;
		}

		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			if (method.getName().equals("getNativeTransaction")) return nativeTx;
			if (method.getName().equals("registerSynchronization")) {
				if (args.length > 0 && args[0] != null && args[0] instanceof Synchronization) {
					Collection<Synchronization> c = currentTXSynchronizations.get();
					// An empty list marks the first registration since the last completion, so
					// three registrations give one native synchronization and three entries in c.
					if (c.isEmpty()) {
						nativeTx.registerSynchronization(new Synchronization() {
							public void beforeCompletion() {
								try {
									for (Synchronization s : c) s.beforeCompletion();
									if (MessageBroadcaster.getSingleton().hasReceivers("jape", "transaction.will.commit")) {
										// The message's source is the combined Synchronization,
										// not the transaction.
										Message msg = new Message("jape", "transaction.will.commit", null, this);
										MessageBroadcaster.getSingleton().sendMessage(msg);
									}
								} catch (Exception e) {
									// Wrapping lets checked exceptions escape beforeCompletion,
									// which declares none.
									throw new IllegalStateException(e);
								}
							}
							public void afterCompletion(int status) {
								try {
									Exception error = null;
									// Every synchronization gets afterCompletion even after one
									// throws; only the first error is rethrown.
									for (Synchronization s : c) {
										try {
											s.afterCompletion(status);
										} catch (Exception e) {
											if (error == null) error = e;
										}
									}
									if (error != null) throw new IllegalStateException(error);
								} finally {
									// Removing the list lets the next registration on this thread
									// start a new list and register a new native synchronization.
									currentTXSynchronizations.remove();
								}
							}});
					}
					c.add((Synchronization)args[0]);
					return null;
				}
				// A missing, null or non-Synchronization argument is rejected here.
				throw new IllegalStateException("Transaction.registerSynchronization() com argumento inválido");
			}
			return method.invoke(nativeTx, args);
		}
	}

	/**
	 * Handler behind the Distributed proxy. Its own list of synchronizations runs when the joined
	 * thread commits or rolls back through the proxy, not when the native transaction completes.
	 */
	private static class DistributedTransactionProxy implements InvocationHandler, Distributed {
		Transaction delegate;
		Collection<Synchronization> syncronizations = new ArrayList<Synchronization>();

		DistributedTransactionProxy(Transaction d) {
			delegate = d;
		}

		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			// getNativeTransaction is invoked on this handler itself.
			if (method.getDeclaringClass().equals(Distributed.class)) return method.invoke(this, args);
			// Commit runs beforeCompletion and then afterCompletion with STATUS_COMMITTED, and is
			// not forwarded; the native commit is left to TransactionHandler.commit.
			if (method.getName().equals("commit")) {
				callBeforeCompletionOnSynchronizations();
				callAfterCompletionOnSynchronizations(Status.STATUS_COMMITTED);
				syncronizations.clear();
				return null;
			}
			if (method.getName().equals("rollback")) {
				// No return follows, so after the synchronizations see STATUS_ROLLEDBACK, the
				// rollback is forwarded and reaches the shared native transaction.
				callAfterCompletionOnSynchronizations(Status.STATUS_ROLLEDBACK);
				syncronizations.clear();
			} else if (method.getName().equals("registerSynchronization") && args.length > 0 && args[0] != null && args[0] instanceof Synchronization) {
				syncronizations.add((Synchronization)args[0]);
				return null;
			}
			return method.invoke(delegate, args);
		}

		private void callBeforeCompletionOnSynchronizations() {
			for (Synchronization s : syncronizations) s.beforeCompletion();
		}

		private void callAfterCompletionOnSynchronizations(int status) {
			for (Synchronization s : syncronizations) s.afterCompletion(status);
		}

		public Transaction getNativeTransaction() {
			return delegate;
		}
	}

	/**
	 * Marks the proxies handed to joined threads; getNativeTransaction returns the shared
	 * transaction.
	 */
	public interface Distributed {
		Transaction getNativeTransaction();
	}

	// Pegar somente o número da TX
	private static String getTxId(String tx) {

		String sPosIni = "BasicAction:";
		String sPosFin = "status:";

		// Takes the text between "BasicAction:" and "status:". For "abc BasicAction:123 status:1",
		// posIni is 4+12=16 and posFin is 20, giving "123 ", trailing space included.
		int posIni = tx.indexOf(sPosIni)+sPosIni.length();
		int posFin = tx.indexOf(sPosFin);
		int txLen = tx.length();

		// Tentar impedir StringIndexOutOfBoundsException
		if (posIni <= txLen && posIni >= 0 && posFin <= txLen && posFin >= 0) {
			return tx.substring(posIni, posFin);
		} else {
			return tx;
		}
	}
}
