// Stand-in for the integration base (kd.isc.iscb): text helpers.
package kd.isc.iscb.util.misc;

public class StringUtil {
	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static String trim(String s, int n) {
		return s == null || s.length() <= n ? s : s.substring(0, n);
	}

	public static String getMessage(Throwable e) {
		while (e.getMessage() == null && e.getCause() != null) {
			e = e.getCause();
		}
		return e.getMessage() == null ? e.getClass().getName() : e.getMessage();
	}
}
