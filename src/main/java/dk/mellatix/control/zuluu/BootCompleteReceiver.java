/*
 * On any broadcast, stores the context and schedules AlarmReceiver to fire one day later and then
 * daily, using wall-clock time that wakes the device.
 */
package dk.mellatix.control.zuluu;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootCompleteReceiver  extends BroadcastReceiver{
    Context mContext;
    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        setAlarm();
    }
    public void setAlarm() {
        Intent alarmIntent = new Intent(mContext.getApplicationContext(), AlarmReceiver.class);
        // The target class and request code 1 match AlarmReceiver.setAlarm, so the PendingIntents
        // are equal and each scheduling replaces the other's alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 1, alarmIntent, 0);
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY, pendingIntent); //  uses RTC
        // Wake up once each 24 hours
    }
}
