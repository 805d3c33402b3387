// Stand-in for the integration base (kd.isc.iscb): a connection's licence state, always unlicensed.
package kd.isc.iscb.platform.core.license.n;

import kd.bos.dataentity.resource.ResManager;

public class ConnectionInfo {
	public String getStateString() {
		return ResManager.loadKDString("未授权", "ConnectionInfo_0", "isc-dbc-platform-plugin", new Object[0]);
	}

	public String getLicenseSN() {
		return null;
	}
}
