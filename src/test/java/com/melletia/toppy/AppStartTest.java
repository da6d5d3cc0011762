/*
 * Checks what happens when the app starts: the application object's setup work and where the
 * splash screen sends the user. The tests share the app instance and helpers from TestSupport.
 * launch() opens the splash activity from the manifest's launcher intent, then advances the main
 * looper so its delayed hand-off runs before the started activity is checked.
 */
package com.melletia.toppy;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.melletia.toppy.model.Plan;
import com.melletia.toppy.service.BackgroundService;
import com.melletia.toppy.util.SharedPrefUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;

import io.fabric.sdk.android.Fabric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AppStartTest extends TestSupport {

    @Test
    public void appStartSetsUpDatabaseCrashReportsAndHeartbeat() {
        // An empty plan table shows the database is ready before any login has filled it.
        assertEquals(0, Plan.listAll(Plan.class).size());
        assertTrue(Fabric.isInitialized());

        // The application must already have started the background service during start-up; the
        // test only picks up that intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundService.class.getName(), started.getComponent().getClassName());
        // Running the start command arms the heartbeat, which the alarm checks below depend on.
        Robolectric.buildService(BackgroundService.class, started).create().startCommand(0, 1);

        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
        assertNotNull(alarm);
        // The heartbeat repeats every fifteen minutes.
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm.getIntervalMs());
    }

    private SplashScreenActivity launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage("com.melletia.toppy");
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
        // The splash screen hands off after a delay, so 300 ms of looper time passes before the
        // test looks for the started activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return splash;
    }

    @Test
    public void splashOpensLoginWithoutUser() {
        assertStarted(launch(), LoginActivity.class);
    }

    @Test
    public void splashOpensHomeForStoredUser() {
        // A stored user id and token count as logged in, so the splash skips login and opens the
        // scanner home screen.
        SharedPrefUtils.instance(app).setUserDetails("7", "token");
        assertStarted(launch(), ScannerActivity.class);
    }
}
