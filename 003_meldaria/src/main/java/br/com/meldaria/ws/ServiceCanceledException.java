/*
 * Unchecked exception carrying one flag, normalResult, which stays false unless the boolean
 * constructor sets it.
 */
package br.com.meldaria.ws;

public class ServiceCanceledException extends RuntimeException {
    private boolean normalResult = false;

    public ServiceCanceledException() {
    }

    public ServiceCanceledException(boolean normalResult) {
        this.normalResult = normalResult;
    }

    public boolean isNormalResult() {
        return normalResult;
    }
}
