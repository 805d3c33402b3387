// Stand-in for the integration base (kd.isc.iscb): the tenant licence as the licence server reports it (nothing licensed).
package kd.isc.iscb.platform.core.license.n;

public class LicenseCache {
	public static Tenant getTenant() {
		return new Tenant();
	}

	public static Tenant refreshTenant2() {
		return new Tenant();
	}

	public static class Tenant {
		public AccountInfo getCurrentAccount() {
			return new AccountInfo();
		}
	}
}
