// Stand-in for the integration base (kd.isc.iscb): value conversions used across the plug-ins.
package kd.isc.iscb.util.dt;

import java.sql.Timestamp;
import java.util.Date;

public class D {
	public static String s(Object o) {
		String s = o == null ? null : o.toString();
		return s == null || s.isBlank() ? null : s;
	}

	public static long l(Object o) {
		if (o instanceof Number) {
			return ((Number) o).longValue();
		}
		String s = s(o);
		return s == null ? 0 : (long) Double.parseDouble(s.trim());
	}

	public static int i(Object o) {
		return (int) l(o);
	}

	public static Timestamp t(Object o) {
		if (o instanceof Date) {
			return new Timestamp(((Date) o).getTime());
		} else if (o instanceof Number) {
			return new Timestamp(((Number) o).longValue());
		}
		String s = s(o);
		if (s == null) {
			return null;
		}
		s = s.trim().replace('T', ' ');
		return Timestamp.valueOf(s.length() == 10 ? s + " 00:00:00" : s.length() == 16 ? s + ":00" : s);
	}

	public static boolean x(Object o) {
		if (o instanceof Boolean) {
			return (Boolean) o;
		}
		String s = s(o);
		return "true".equalsIgnoreCase(s) || (s != null && s.matches("-?[1-9]\\d*"));
	}
}
