package br.com.meldaria.jape.event;

/**
 * A persistence event listener that is also told, once per transaction, before it commits.
 */
public interface TransactionListener {

   public void beforeCommit(TransactionContext context) throws Exception;
}
