/*
 * Serializable callback whose doWork acts on a target and may throw any exception.
 */
package com.meldaria.util;

import java.io.Serializable;

public interface Worker extends Serializable {
	public void doWork(Object target) throws Exception;
}
