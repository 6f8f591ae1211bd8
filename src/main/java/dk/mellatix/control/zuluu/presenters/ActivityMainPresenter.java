/*
 * Turns system clock and ActivityManager figures into values for the debug overlay, reaching a
 * Context through the view it is given. Each memory method queries the ActivityManager afresh, so
 * the used and total figures from two calls may come from different moments.
 */
package dk.mellatix.control.zuluu.presenters;

import android.app.ActivityManager;
import android.content.Context;
import android.os.SystemClock;

import dk.mellatix.control.zuluu.interfaces.ActivityMainView;

import java.util.concurrent.TimeUnit;

/**
 * Device figures for the main screen's debug overlay.
 */
public class ActivityMainPresenter {
	private static final long MB = 1024L * 1024L;
	private final ActivityMainView view;

	public ActivityMainPresenter(ActivityMainView view) {
		this.view = view;
	}

	/**
	 * Time since boot as HH:MM:SS.
	 */
	public String getUpTimes() {
		long uptimeMillis = SystemClock.uptimeMillis();
		// SystemClock.uptimeMillis leaves out deep sleep. Example: 3,725,000 ms gives hours 1,
		// minutes 62 - 60 = 2 and seconds 3725 - 62 * 60 = 5, so "01:02:05". Hours are not wrapped
		// at 24.
		long hours = TimeUnit.MILLISECONDS.toHours(uptimeMillis);
		long minutes = TimeUnit.MILLISECONDS.toMinutes(uptimeMillis) - TimeUnit.HOURS.toMinutes(hours);
		long seconds = TimeUnit.MILLISECONDS.toSeconds(uptimeMillis) - TimeUnit.MILLISECONDS.toMinutes(uptimeMillis) * 60;
		return String.format("%02d:%02d:%02d", hours, minutes, seconds);
	}

	/**
	 * Memory in use on the device, in MB.
	 */
	public long getAvailMemUsed() {
		ActivityManager.MemoryInfo info = getMemoryInfo();
		// Integer division drops any part of a MB. For example, 2048 MB total with 512 MB
		// available gives 1536.
		return (info.totalMem - info.availMem) / MB;
	}

	/**
	 * Total memory of the device, in MB.
	 */
	public long getTotalMemUsed() {
		return getMemoryInfo().totalMem / MB;
	}

	private ActivityManager.MemoryInfo getMemoryInfo() {
		ActivityManager activityManager = (ActivityManager) view.getContext().getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(info);
		return info;
	}
}
