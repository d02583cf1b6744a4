package com.peltera.watchface.cruisecontrol.weather;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;

import com.peltera.watchface.cruisecontrol.Host;
import com.peltera.watchface.cruisecontrol.R;
import com.peltera.watchface.cruisecontrol.utils.PelteraData;
import com.peltera.watchface.cruisecontrol.utils.Utils;
import com.peltera.watchface.cruisecontrol.widgets.ClockWidgetLarge;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.nio.file.Paths;

import openweather.OpenWeatherStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WeatherServiceTest {

    private Application app;
    private SharedPreferences sharedPrefs;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the stub pick a free port, and the data path is resolved against the working
        // directory of the test run.
        server = OpenWeatherStub.start(0, Paths.get("stubs/openweather/observations.csv"));
        sharedPrefs = app.getSharedPreferences("CruiseControl_Prefs", Context.MODE_PRIVATE);
        sharedPrefs.edit().putBoolean("isWeatherSwitch", true)
                .putString("weatherUrl", "http://127.0.0.1:" + server.getAddress().getPort()).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void widgetStartFetchesWeatherForTheFace() throws Exception {
        setLocation(47.6, -122.3);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED)
                .setComponent(new ComponentName(app, ClockWidgetLarge.class)));
        Host.idle();
        shadowOf(AppWidgetManager.getInstance(app)).createWidget(ClockWidgetLarge.class, R.layout.widget_clock);

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        // 2700000 ms is 45 minutes between weather fetches.
        assertEquals(2700000L, alarm.getIntervalMs());
        assertEquals(WeatherService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        new Host().runStartedServices();
        PelteraData pelteraData = new PelteraData(app, "data", "YOUR_DATA_KEY");
        assertEquals(11, pelteraData.getInt("weatherCondition", -1));
        // currentTemp is stored in °F: 10 °C × 9/5 + 32 = 50. With the default setting the temp
        // preference shows the Celsius value, 10°.
        assertEquals(50, pelteraData.getInt("currentTemp", 0));
        assertTrue(pelteraData.getLong("weatherLastChecked", 0) > 0);
        assertEquals("10°", sharedPrefs.getString("temp", ""));

        // No new fetch runs here. updateWidgets rebuilds the temp text from the stored data once
        // Celsius is switched off.
        sharedPrefs.edit().putBoolean("isCelciusRadio", false).commit();
        Utils.updateWidgets(app, sharedPrefs);
        assertEquals("50°", sharedPrefs.getString("temp", ""));
    }

    @Test
    public void failedRequestsKeepTheStoredWeather() throws Exception {
        PelteraData pelteraData = new PelteraData(app, "data", "YOUR_DATA_KEY");
        pelteraData.putInt("weatherCondition", 32);
        pelteraData.putInt("currentTemp", 70);
        Host host = new Host();

        // No location yet
        Utils.weatherServiceAction(app, "Start", true);
        host.runStartedServices();

        // The server is down
        setLocation(47.6, -122.3);
        // The server is stopped before the second run, so its request fails.
        server.stop(0);
        Utils.weatherServiceAction(app, "Start", true);
        host.runStartedServices();

        assertEquals(32, pelteraData.getInt("weatherCondition", -1));
        assertEquals(70, pelteraData.getInt("currentTemp", 0));
        // weatherLastChecked stays 0, so only a successful fetch stamps it.
        assertEquals(0, pelteraData.getLong("weatherLastChecked", 0));
    }

    /**
     * Feeds a network-provider fix to Robolectric's shadow LocationManager, where the service can
     * read it as the last known location.
     */
    private void setLocation(double lat, double lon) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }
}
