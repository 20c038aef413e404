/*
 * Stand-in for the job scheduler's description of a scheduled job (outside host), with only the
 * member this project calls.
 */
package org.garravio.core;

public class JobMetadata {
	private final String description;

	public JobMetadata(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}
}
