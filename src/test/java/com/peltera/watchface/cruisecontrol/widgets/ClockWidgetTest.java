/*
 * Drives the two clock widget providers through enable and disable broadcasts and Robolectric's
 * shadow AppWidgetManager. The tests then check the active flags kept in CruiseControl_Prefs, the
 * width of the face bitmap each widget shows, and the weather alarm and service. The large widget
 * draws at the shorter screen side and the small one at 224 pixels. Disabling the large widget
 * stops WeatherService and cancels its alarm, while removing the small one leaves both alone as
 * long as the large one is active. RefreshService is driven by hand to check battery storage, the
 * per-minute redraw and its self-stop.
 */
package com.peltera.watchface.cruisecontrol.widgets;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.peltera.watchface.cruisecontrol.Host;
import com.peltera.watchface.cruisecontrol.R;
import com.peltera.watchface.cruisecontrol.weather.WeatherService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ClockWidgetTest {

    private Application app;
    private SharedPreferences sharedPrefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        sharedPrefs = app.getSharedPreferences("CruiseControl_Prefs", Context.MODE_PRIVATE);
        // With weather switched on, enabling a widget schedules the repeating weather alarm that
        // these tests count.
        sharedPrefs.edit().putBoolean("isWeatherSwitch", true).commit();
    }

    @Test
    public void largeWidgetShowsTheFaceAndStopsWeatherWhenRemoved() {
        int widgetId = addWidget(ClockWidgetLarge.class);
        assertTrue(sharedPrefs.getBoolean("isLargeWidgetActive", false));
        // The large widget's bitmap is as wide as the shorter side of the display, for example 320
        // on a 320 × 470 screen.
        int displaySize = Math.min(app.getResources().getDisplayMetrics().widthPixels,
                app.getResources().getDisplayMetrics().heightPixels);
        assertEquals(displaySize, widgetBitmap(widgetId).getWidth());
        assertEquals(1, shadowOf(alarmManager()).getScheduledAlarms().size());

        // This sends only ACTION_APPWIDGET_DISABLED, the broadcast the system sends when a
        // provider's last instance goes; the widget itself stays in the shadow manager.
        removeLastWidget(ClockWidgetLarge.class);
        assertFalse(sharedPrefs.getBoolean("isLargeWidgetActive", true));
        assertEquals(WeatherService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(shadowOf(alarmManager()).getScheduledAlarms().isEmpty());
    }

    @Test
    public void smallWidgetShowsTheFaceAtItsSizeAndKeepsWeatherWhileTheLargeOneShows() {
        addWidget(ClockWidgetLarge.class);
        int widgetId = addWidget(ClockWidgetSmall.class);
        assertTrue(sharedPrefs.getBoolean("isSmallWidgetActive", false));
        assertEquals(224, widgetBitmap(widgetId).getWidth());

        removeLastWidget(ClockWidgetSmall.class);
        assertFalse(sharedPrefs.getBoolean("isSmallWidgetActive", true));
        // No service is stopped, because the large widget is still active and still needs weather.
        assertNull(shadowOf(app).getNextStoppedService());
        assertEquals(1, shadowOf(alarmManager()).getScheduledAlarms().size());
    }

    @Test
    public void refreshServiceStoresBatteryRedrawsEachMinuteAndStopsWithoutWidgets() {
        int widgetId = addWidget(ClockWidgetLarge.class);
        // Built with the "Start" action, then created and given its first start command, which
        // registers the receivers used below.
        RefreshService service = Robolectric.buildService(RefreshService.class,
                new Intent(app, RefreshService.class).setAction("Start")).create().startCommand(0, 1).get();

        // Sent as a sticky broadcast, so a receiver that registers for it still gets the current
        // value; level 42 on scale 100 is stored as "42%".
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 42).putExtra("scale", 100));
        Host.idle();
        assertEquals("42%", sharedPrefs.getString("phoneBattery", ""));

        Bitmap before = widgetBitmap(widgetId);
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        Host.idle();
        // Identity comparison: each minute tick must put a newly drawn Bitmap into the widget, not
        // the same object.
        assertFalse(before == widgetBitmap(widgetId));

        // A later start command with no action keeps the service running while a widget flag is
        // true. Once isLargeWidgetActive is false, the next start command makes it stop itself.
        service.onStartCommand(new Intent(app, RefreshService.class), 0, 2);
        assertFalse(shadowOf(service).isStoppedBySelf());
        sharedPrefs.edit().putBoolean("isLargeWidgetActive", false).commit();
        service.onStartCommand(new Intent(app, RefreshService.class), 0, 3);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /**
     * Enables the provider first, as the system would, then adds one widget instance and returns
     * its id.
     */
    private int addWidget(Class<? extends AppWidgetProvider> provider) {
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(new ComponentName(app, provider)));
        Host.idle();
        return shadowOf(AppWidgetManager.getInstance(app)).createWidget(provider, R.layout.widget_clock);
    }

    private void removeLastWidget(Class<? extends AppWidgetProvider> provider) {
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(new ComponentName(app, provider)));
        Host.idle();
    }

    /**
     * Reads the bitmap from the widget_image view of the layout the provider last pushed for that
     * widget id.
     */
    private Bitmap widgetBitmap(int widgetId) {
        ImageView view = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId).findViewById(R.id.widget_image);
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    private AlarmManager alarmManager() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }
}
