/*
 * Started service whose only work is to arm the periodic heartbeat alarm again on every start
 * command.
 */
package com.melletia.toppy.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.melletia.toppy.ToppyApplication;
import com.melletia.toppy.receiver.PeriodicTaskReceiver;

public class BackgroundService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // arm the device-lock heartbeat
        new PeriodicTaskReceiver().restartPeriodicTaskHeartBeat(this, (ToppyApplication) getApplication());
        // START_STICKY asks the system to recreate the service after it is killed, so the
        // heartbeat gets armed again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so clients can only start it.
        return null;
    }
}
