/*
 * Reboots the device when an alarm broadcast arrives. setAlarm schedules a repeating wake-up alarm
 * aimed back at this receiver, and onReceive calls SerialPort.rebootDevice when it fires. setAlarm
 * needs mContext, which only onReceive sets.
 */
package dk.mellatix.control.zuluu;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.serialport.SerialPort;

public class AlarmReceiver extends BroadcastReceiver {
	Context mContext;


	@Override
	public void onReceive(Context context, Intent intent) {
		SerialPort.rebootDevice();
		mContext = context;
	}

	public void setAlarm() {
		Intent alarmIntent = new Intent(mContext.getApplicationContext(), AlarmReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 1, alarmIntent, 0);
		AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		// 1000*60*7 = 420,000 ms, so the first alarm fires seven minutes from now and then repeats
		// daily.
		long interval = 1000*60*7; //millies*seconds*minutes
		interval += System.currentTimeMillis();
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, interval , AlarmManager.INTERVAL_DAY, pendingIntent); //  uses RTC
		// First wake up 7 minutes from now, then once every day
	}
}
