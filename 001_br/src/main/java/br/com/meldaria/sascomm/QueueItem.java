package br.com.meldaria.sascomm;

/** A piece of work put on the licence client's queue, run once by execute(). */
public abstract class QueueItem {

	public abstract void execute();
}
