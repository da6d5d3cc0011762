/*
 * Starts process-wide services when the app launches: Sugar ORM's database context, Crashlytics
 * and Answers reporting through Fabric, and BackgroundService. The Sugar context is released again
 * in onTerminate.
 */
package com.melletia.toppy;

import android.app.Application;
import android.content.Intent;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.orm.SugarContext;
import com.melletia.toppy.service.BackgroundService;

import io.fabric.sdk.android.Fabric;

public class ToppyApplication extends Application {

    public void onCreate() {
        super.onCreate();

        SugarContext.init(this);

        Fabric.with(getApplicationContext(), new Crashlytics(), new Answers());
        Intent i = new Intent(getApplicationContext(), BackgroundService.class);
        startService(i);
    }

    public void onTerminate() {
        super.onTerminate();
        SugarContext.terminate();
    }
}
