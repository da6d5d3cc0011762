/*
 * Tests the periodic heartbeat: the test expects each alarm fire to check the account with the
 * server and lock the device once the account's device id has changed. Battery broadcasts stop and
 * restart the alarm. Alarms are fired by sending the scheduled PendingIntent directly, then idling
 * so the receiver's work completes before the checks.
 */
package com.melletia.toppy;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.melletia.toppy.receiver.PeriodicTaskReceiver;
import com.melletia.toppy.util.Constants;
import com.melletia.toppy.util.SharedPrefUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HeartbeatTest extends TestSupport {

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void imeiChangedOnServerLocksDevice() throws Exception {
        String phone = newPhone();
        JSONObject user = signUpOnBackend(phone, "secret");
        loggedIn(user, 0, true);
        // Arms the alarm directly rather than through BackgroundService.
        new PeriodicTaskReceiver().restartPeriodicTaskHeartBeat(app, (ToppyApplication) app);

        // The first beat, with the device id unchanged, must leave the device unlocked.
        alarms().peekNextScheduledAlarm().operation.send();
        idle();
        assertFalse(SharedPrefUtils.instance(app).isDeviceLocked());

        // Moves the account to another device id on the server, which the next beat has to notice.
        post("api/v1/imei", new JSONObject().put("phone_number", international(phone))
                .put("password", "secret").put("imei", "990000862471854"));
        alarms().peekNextScheduledAlarm().operation.send();
        idle();
        assertTrue(SharedPrefUtils.instance(app).isDeviceLocked());

        ScannerActivity home = Robolectric.setupActivity(ScannerActivity.class);
        // A locked device shows the lock message as soon as the home screen opens.
        assertEquals(home.getString(R.string.device_lock_message), dialogText());
    }

    @Test
    public void batteryLowStopsHeartbeatAndOkayRestartsIt() {
        new PeriodicTaskReceiver().restartPeriodicTaskHeartBeat(app, (ToppyApplication) app);

        // Low battery must cancel the alarm and write false under the battery-control key; okay
        // battery re-arms it at fifteen minutes and writes true.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        idle();
        assertNull(alarms().peekNextScheduledAlarm());
        // The getBoolean default is the opposite of the expected value, so the assertion also
        // fails if the key was never written.
        assertFalse(app.getSharedPreferences("AndroidExamplePref", 0)
                .getBoolean(Constants.BACKGROUND_SERVICE_BATTERY_CONTROL, true));

        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_OKAY));
        idle();
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarms().peekNextScheduledAlarm().getIntervalMs());
        assertTrue(app.getSharedPreferences("AndroidExamplePref", 0)
                .getBoolean(Constants.BACKGROUND_SERVICE_BATTERY_CONTROL, false));
    }
}
