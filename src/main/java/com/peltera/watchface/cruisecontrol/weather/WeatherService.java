package com.peltera.watchface.cruisecontrol.weather;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.peltera.watchface.cruisecontrol.R;
import com.peltera.watchface.cruisecontrol.utils.PelteraData;
import com.peltera.watchface.cruisecontrol.utils.Utils;
import com.peltera.watchface.cruisecontrol.weather.OpenWeather.ConvertCondition;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks OpenWeather's current-weather API for the weather at the device's last known location,
 * stores the condition and the temperature (whole °F) in PelteraData, then redraws the widgets.
 * onHandleIntent runs off the main thread, and the service stops when it returns.
 */
public class WeatherService extends IntentService {

    private final String TAG = "WeatherService";
    private final String SHARED_PREF_NAME = "CruiseControl_Prefs";
    private static final String DEFAULT_WEATHER_URL = "https://api.openweathermap.org";

    public WeatherService() {
        super("WeatherService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
        Location location = getLastKnownLocation();
        if (location == null) {
            Log.d(TAG, "no location");
            return;
        }

        try {
            URL url = new URL(sharedPrefs.getString("weatherUrl", DEFAULT_WEATHER_URL)
                    + "/data/2.5/weather?lat=" + location.getLatitude() + "&lon=" + location.getLongitude()
                    + "&units=imperial&appid=" + getString(R.string.openweather_app_id));
            JSONObject weather = new JSONObject(read(url));

            PelteraData pelteraData = new PelteraData(this, "data", "YOUR_DATA_KEY");
            pelteraData.putInt("weatherCondition", ConvertCondition.ConvertConditionResult(
                    weather.getJSONArray("weather").getJSONObject(0).getInt("id")));
            pelteraData.putInt("currentTemp", (int) Math.round(weather.getJSONObject("main").getDouble("temp")));
            pelteraData.putLong("weatherLastChecked", System.currentTimeMillis());
        } catch (Exception e) {
            Log.d(TAG, "weather request failed: " + e);
            return;
        }

        Utils.updateWidgets(this, sharedPrefs);
    }

    private Location getLastKnownLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            return locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException e) {
            Log.d(TAG, "no location permission");
            return null;
        }
    }

    private static String read(URL url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
