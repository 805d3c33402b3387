// Stand-in for the integration base (kd.isc.iscb): a time of day (hours, minutes, seconds).
package kd.isc.iscb.util.script.feature.tool.date;

public class TimeSpan {
	private final int hours, minutes, seconds;

	public TimeSpan(int hours, int minutes, int seconds) {
		this.hours = hours;
		this.minutes = minutes;
		this.seconds = seconds;
	}

	public int getHours() {
		return hours;
	}

	public int getMinutes() {
		return minutes;
	}

	public int getSeconds() {
		return seconds;
	}
}
