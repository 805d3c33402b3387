// Stand-in for the integration base (kd.isc.iscb): an error's stack trace as text.
package kd.isc.iscb.formplugin.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ShowStackTraceUtil {
	public static String getErrorMsg(Throwable e) {
		StringWriter w = new StringWriter();
		e.printStackTrace(new PrintWriter(w));
		return w.toString();
	}
}
