// Stand-in for the integration base (kd.isc.iscb): the licence server, which always refuses.
package kd.isc.iscb.platform.core.license;

public class IscLicenseUtil {
	public static boolean hasLicense(long linkId) {
		return false;
	}

	public static Info getTenantLicenseInfo() {
		return new Info();
	}

	public static class Info {
		public boolean isExpired() {
			return true;
		}
	}
}
