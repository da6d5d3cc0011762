/*
 * Listens for three broadcasts: low battery, battery okay, and its own heartbeat action. Low
 * battery stores false under the battery-control key in the "AndroidExamplePref" preferences file
 * and cancels the repeating alarm. Battery okay stores true and reschedules the alarm. Each
 * heartbeat starts a CheckRegistrationDetails task. The stored flag is the state shared between
 * onReceive and restartPeriodicTaskHeartBeat, which schedules only while that flag is true.
 */
package com.melletia.toppy.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;

import com.melletia.toppy.ToppyApplication;
import com.melletia.toppy.util.CheckRegistrationDetails;
import com.melletia.toppy.util.Constants;

public class PeriodicTaskReceiver extends BroadcastReceiver {

    final String TAG = PeriodicTaskReceiver.class.getSimpleName();
    /**
     * Identifies heartbeat alarms. restart and stop both build the same intent from this action,
     * this class and request code 0, so their PendingIntents match; changing any one of these in
     * only one place would let stop miss a scheduled alarm.
     */
    final String INTENT_ACTION = "com.melletia.toppy.PERIODIC_TASK_HEART_BEAT";
    int PRIVATE_MODE = 0;
    final String PREFER_NAME = "AndroidExamplePref";

    @Override
    public void onReceive(Context context, Intent intent) {

        // Broadcasts with no action are ignored, which also keeps the equals calls below from
        // running on a null action.
        if(!TextUtils.isEmpty(intent.getAction())) {

            ToppyApplication application = (ToppyApplication) context.getApplicationContext();
            // The battery flag lives in its own preferences file, apart from the "ToppyPref" file
            // used by SharedPrefUtils.
            SharedPreferences sharedPreferences = application.
                    getSharedPreferences(PREFER_NAME, PRIVATE_MODE);

            if (intent.getAction().equals(Intent.ACTION_BATTERY_LOW)) {

                //stop monitoring device non-compliance
                sharedPreferences.edit()
                        .putBoolean(Constants.BACKGROUND_SERVICE_BATTERY_CONTROL, false)
                        .apply();

                stopPeriodicTaskHeartBeat(context);

            } else if (intent.getAction().equals(Intent.ACTION_BATTERY_OKAY)) {

                //start monitoring device non-compliance
                sharedPreferences.edit()
                        .putBoolean(Constants.BACKGROUND_SERVICE_BATTERY_CONTROL, true)
                        .apply();

                restartPeriodicTaskHeartBeat(context, application);

            } else if (intent.getAction().equals(INTENT_ACTION)) {

                doPeriodicTask(context, application);

            }
        }
    }

    private void doPeriodicTask(Context context, ToppyApplication myApplication){

        CheckRegistrationDetails checkRegistrationDetails = new CheckRegistrationDetails(context);
        checkRegistrationDetails.execute();

    }

    public void restartPeriodicTaskHeartBeat(Context context, ToppyApplication myApplication){

        // Defaults to true, so the alarm can be scheduled before any battery broadcast has ever
        // been received.
        boolean isBatteryOk =  myApplication.getSharedPreferences(PREFER_NAME,
                PRIVATE_MODE)
                .getBoolean(Constants.BACKGROUND_SERVICE_BATTERY_CONTROL, true);

        Intent intent = new Intent(context, PeriodicTaskReceiver.class);
        intent.setAction(INTENT_ACTION);
        // FLAG_NO_CREATE returns null instead of creating anything, so this only tests whether a
        // matching heartbeat PendingIntent already exists; if it does, the current schedule is
        // left as it is.
        boolean alarmExists = (PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_NO_CREATE) != null);

        if(isBatteryOk && !alarmExists) {

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            PendingIntent pendingIntent = PendingIntent.
                    getBroadcast(context, 0, intent, 0);

            //call API every 15 minutes(interval)
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime(),
                    AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                    pendingIntent);
        }
    }

    public void stopPeriodicTaskHeartBeat(Context context) {

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, PeriodicTaskReceiver.class);
        intent.setAction(INTENT_ACTION);
        // Cancelling the PendingIntent as well as the alarm makes the FLAG_NO_CREATE check in
        // restartPeriodicTaskHeartBeat return null afterwards, so a later battery-okay broadcast
        // schedules the alarm again.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();

    }
}
