package br.com.meldaria.sascomm;

import java.util.Objects;

/** One connection to the licence server: the resource and session it is for, who and where from. */
public class SASConnectionInfo {

	private String resourceId;
	private String sessionId;
	private String userName;
	private String hostName;

	public SASConnectionInfo(String resourceId, String sessionId, String userName, String hostName) {
		this.resourceId = resourceId;
		this.sessionId = sessionId;
		this.userName = userName;
		this.hostName = hostName;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		SASConnectionInfo other = (SASConnectionInfo) o;
		return Objects.equals(resourceId, other.resourceId) && Objects.equals(sessionId, other.sessionId)
				&& Objects.equals(userName, other.userName) && Objects.equals(hostName, other.hostName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(resourceId, sessionId, userName, hostName);
	}
}
