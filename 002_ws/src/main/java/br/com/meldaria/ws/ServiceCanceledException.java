/*
 * Unchecked exception signalling a canceled service call. isNormalResult is true only when the
 * boolean constructor was given true.
 */
package br.com.meldaria.ws;

public class ServiceCanceledException extends RuntimeException {
	
	private boolean normalResult = false;
    
    public ServiceCanceledException() {
        super();
    }
    
    public ServiceCanceledException(boolean normalResult) {
        super();
        this.normalResult = normalResult;
    }
    
    public ServiceCanceledException(String msg) {
        super(msg);
    }
    
    public boolean isNormalResult() {
		return normalResult;
	}

}
