package com.peltera.watchface.cruisecontrol.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.RemoteViews;

import com.peltera.watchface.cruisecontrol.R;
import com.peltera.watchface.cruisecontrol.watchface.DrawWatchFace;
import com.peltera.watchface.cruisecontrol.weather.WeatherService;
import com.peltera.watchface.cruisecontrol.widgets.ClockWidgetLarge;
import com.peltera.watchface.cruisecontrol.widgets.ClockWidgetSmall;
import com.peltera.watchface.cruisecontrol.widgets.RefreshService;

public class Utils {

    // 2700000 ms is 45 minutes, the interval the widgets check the weather at.
    public static final long WEATHER_INTERVAL = 2700000L;
    private static final int LARGE_WIDGET_SIZE = 300;
    private static final int SMALL_WIDGET_SIZE = 160;

    /**
     * The art scaled to fit a size × size square, keeping its aspect ratio.
     */
    public static Bitmap getBitmapFromResource(Resources resources, int id, float size) {
        Bitmap bitmap = BitmapFactory.decodeResource(resources, id);
        float ratio = Math.min(size / bitmap.getWidth(), size / bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * ratio),
                Math.round(bitmap.getHeight() * ratio), true);
    }

    /**
     * "Start" starts the refresh service; any other action stops it once no widget is active.
     */
    public static void refreshServiceAction(Context context, String action) {
        context.startService(new Intent(context, RefreshService.class).setAction(action));
    }

    /**
     * "Start" sets the repeating weather alarm and, when due, starts the weather service at once.
     * "Stop" stops the service.
     */
    public static void weatherServiceAction(Context context, String action, boolean due) {
        Intent intent = new Intent(context, WeatherService.class);
        if (action.equals("Start")) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + WEATHER_INTERVAL,
                    WEATHER_INTERVAL, getWeatherPendingIntent(context));
            if (due) {
                context.startService(intent);
            }
        } else if (action.equals("Stop")) {
            context.stopService(intent);
        }
    }

    public static void cancelWeatherAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getWeatherPendingIntent(context));
    }

    private static PendingIntent getWeatherPendingIntent(Context context) {
        return PendingIntent.getService(context, 0, new Intent(context, WeatherService.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * True once interval ms have passed since the time stored under key, or when none is stored.
     */
    public static boolean timeToCheck(PelteraData pelteraData, String key, long interval) {
        return System.currentTimeMillis() - pelteraData.getLong(key, 0) >= interval;
    }

    /**
     * Draws the face into each active widget, each at its own size.
     */
    public static void updateWidgets(Context context, SharedPreferences sharedPrefs) {
        if (sharedPrefs.getBoolean("isLargeWidgetActive", false)) {
            updateWidget(context, ClockWidgetLarge.class, LARGE_WIDGET_SIZE);
        }
        if (sharedPrefs.getBoolean("isSmallWidgetActive", false)) {
            updateWidget(context, ClockWidgetSmall.class, SMALL_WIDGET_SIZE);
        }
    }

    private static void updateWidget(Context context, Class<?> provider, int size) {
        DrawWatchFace drawWatchFace = new DrawWatchFace(context, null, true, size);
        drawWatchFace.createWatchWidget();
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_clock);
        remoteViews.setImageViewBitmap(R.id.widget_image, drawWatchFace.getWidgetBitmap());
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.updateAppWidget(appWidgetManager.getAppWidgetIds(new ComponentName(context, provider)), remoteViews);
    }

    /**
     * True while a widget still shows the face.
     */
    public static boolean isFaceActive(SharedPreferences sharedPrefs) {
        return sharedPrefs.getBoolean("isLargeWidgetActive", false)
                || sharedPrefs.getBoolean("isSmallWidgetActive", false);
    }
}
