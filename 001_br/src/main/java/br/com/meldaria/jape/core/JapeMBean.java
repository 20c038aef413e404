package br.com.meldaria.jape.core;

/**
 * Management interface of the Jape service in the JBoss deployer.
 */
public interface JapeMBean {

   void start();

   void stop();
}
