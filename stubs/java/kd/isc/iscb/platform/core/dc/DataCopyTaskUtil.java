// Stand-in for the integration base (kd.isc.iscb): the timer schedule of a table copy.
package kd.isc.iscb.platform.core.dc;

import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;

import kd.isc.iscb.util.script.feature.tool.date.TimeSpan;

public class DataCopyTaskUtil {
	public static TimeSpan getTimeSpan(long ms) {
		LocalTime t = LocalTime.ofInstant(Instant.ofEpochMilli(ms), ZoneId.systemDefault());
		return new TimeSpan(t.getHour(), t.getMinute(), t.getSecond());
	}

	public static String buildCron(String interval, TimeSpan span) {
		int n = Integer.parseInt(interval), s = span.getSeconds(), m = span.getMinutes(), h = span.getHours();
		if (n < 60) {
			return s + " " + m % n + "/" + n + " * * * ?";
		}
		return n < 1440 ? s + " " + m + " " + h % (n / 60) + "/" + n / 60 + " * * ?" : s + " " + m + " " + h + " * * ?";
	}
}
