/*
 * Declares callbacks taking a transaction id before commit and after commit, the latter with a
 * status code.
 */
package br.com.meldaria.jape.core;

public interface ITransactionListener
{

    void beforeCommit( final String txId );


    void afterCommit( final String txId, final int status );

}
