package br.com.meldaria.jape.util;

import br.com.meldaria.jape.core.DistributedTransaction;

import java.lang.reflect.Proxy;

import javax.naming.InitialContext;
import javax.transaction.TransactionManager;

/**
 * Finds the host's JTA TransactionManager by JNDI (java:/TransactionManager, as JBoss binds it,
 * or java:comp/TransactionManager).
 */
public class TXManagerUtil {
	private static final String[] JNDI_NAMES = {"java:/TransactionManager", "java:comp/TransactionManager"};

	private TXManagerUtil() {
	}

	public static TransactionManager getNativeTransactionManager() throws Exception {
		Exception last = null;
		for (String name : JNDI_NAMES) {
			try {
				return (TransactionManager) InitialContext.doLookup(name);
			} catch (Exception e) {
				last = e;
			}
		}
		throw last;
	}

	/**
	 * The transaction manager seen through DistributedTransaction, so a thread bound to a
	 * distributed transaction joins it on begin().
	 */
	public static TransactionManager lookup() throws Exception {
		return (TransactionManager) Proxy.newProxyInstance(TXManagerUtil.class.getClassLoader(), new Class[]{TransactionManager.class},
				DistributedTransaction.DistributedTransactionManagerProxy.build(getNativeTransactionManager()));
	}
}
