// Stand-in for the integration base (kd.isc.iscb): the current account's licence, which reports every connection unlicensed.
package kd.isc.iscb.platform.core.license.n;

public class AccountInfo {
	public ConnectionInfo getSystemConnection(long id) {
		return new ConnectionInfo();
	}
}
