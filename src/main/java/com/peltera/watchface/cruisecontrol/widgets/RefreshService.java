package com.peltera.watchface.cruisecontrol.widgets;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.IBinder;
import android.util.Log;

import com.peltera.watchface.cruisecontrol.utils.Utils;

/**
 * Keeps the widgets current: redraws them on each minute tick and stores the phone's battery as
 * "phoneBattery" ("85%"), which the face's battery complication reads.
 */
public class RefreshService extends Service {

    private final String TAG = "RefreshService";
    private final String SHARED_PREF_NAME = "CruiseControl_Prefs";

    private SharedPreferences sharedPrefs;
    private boolean isListening;

    private final BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Utils.updateWidgets(context, sharedPrefs);
        }
    };

    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            if (level >= 0 && scale > 0) {
                sharedPrefs.edit().putString("phoneBattery", (level * 100 / scale) + "%").commit();
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand()");
        sharedPrefs = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);

        if (intent != null && "Start".equals(intent.getAction())) {
            if (!isListening) {
                registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
                registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                isListening = true;
            }
        } else if (!Utils.isFaceActive(sharedPrefs)) {
            stopSelf();
        }
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        if (isListening) {
            unregisterReceiver(timeTickReceiver);
            unregisterReceiver(batteryReceiver);
            isListening = false;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
