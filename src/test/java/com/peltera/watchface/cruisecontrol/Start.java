package com.peltera.watchface.cruisecontrol;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.service.wallpaper.WallpaperService;
import android.widget.ImageView;

import com.peltera.watchface.cruisecontrol.wallpaper.LiveWallpaperService;
import com.peltera.watchface.cruisecontrol.widgets.ClockWidgetLarge;
import com.peltera.watchface.cruisecontrol.widgets.ClockWidgetSmall;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app under Robolectric, its host here. It writes the settings given in
 * -Dstart.settings ("key=value;key=value") into CruiseControl_Prefs, sets the device's location
 * (-Dstart.location=lat,lon) and battery (-Dstart.battery, percent), launches the launcher
 * screen, adds both widgets, attaches the wallpaper engine, lets them run, and saves what each
 * shows under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host host = new Host();
        writeSettings(app.getSharedPreferences("CruiseControl_Prefs", Context.MODE_PRIVATE));

        String location = System.getProperty("start.location", "");
        if (!location.isEmpty()) {
            Location here = new Location(LocationManager.NETWORK_PROVIDER);
            here.setLatitude(Double.parseDouble(location.split(",")[0]));
            here.setLongitude(Double.parseDouble(location.split(",")[1]));
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        }

        // The launcher screen
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        ImageView imageView = activity.get().findViewById(R.id.watch_image);
        Host.waitFor(() -> imageView.getDrawable() != null, 20000);
        Host.run(3000);
        save("launcher", ((BitmapDrawable) imageView.getDrawable()).getBitmap());

        // The widgets: Android enables each provider, then updates its new widget
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(app);
        int large = addWidget(app, ClockWidgetLarge.class);
        int small = addWidget(app, ClockWidgetSmall.class);
        host.runStartedServices();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, Integer.getInteger("start.battery", 85))
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        Host.idle();
        host.runStartedServices();
        save("widget_large", widgetBitmap(widgetManager, large));
        save("widget_small", widgetBitmap(widgetManager, small));

        // The wallpaper: the host hands the engine a surface and shows it
        WallpaperService wallpaper = Robolectric.buildService(LiveWallpaperService.class).create().get();
        WallpaperService.Engine engine = wallpaper.onCreateEngine();
        int width = app.getResources().getDisplayMetrics().widthPixels;
        int height = app.getResources().getDisplayMetrics().heightPixels;
        Host.BitmapSurfaceHolder surface = new Host.BitmapSurfaceHolder(width, height);
        engine.onCreate(surface);
        engine.onVisibilityChanged(true);
        Host.run(1000);
        save("wallpaper", surface.bitmap);
        engine.onVisibilityChanged(false);
        engine.onDestroy();

        activity.pause().stop().destroy();
    }

    private static void writeSettings(SharedPreferences sharedPrefs) {
        SharedPreferences.Editor editor = sharedPrefs.edit();
        for (String setting : System.getProperty("start.settings", "").split(";")) {
            if (!setting.contains("=")) {
                continue;
            }
            String key = setting.substring(0, setting.indexOf('=')).trim();
            String value = setting.substring(setting.indexOf('=') + 1).trim();
            if (value.equals("true") || value.equals("false")) {
                editor.putBoolean(key, Boolean.parseBoolean(value));
            } else if (value.matches("-?\\d+")) {
                editor.putInt(key, Integer.parseInt(value));
            } else if (value.matches("#[0-9A-Fa-f]{6,8}")) {
                editor.putInt(key, Color.parseColor(value));
            } else {
                editor.putString(key, value);
            }
        }
        editor.commit();
    }

    private static int addWidget(Application app, Class<? extends android.appwidget.AppWidgetProvider> provider) {
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(new ComponentName(app, provider)));
        Host.idle();
        return shadowOf(AppWidgetManager.getInstance(app)).createWidget(provider, R.layout.widget_clock);
    }

    private static Bitmap widgetBitmap(AppWidgetManager widgetManager, int widgetId) {
        ImageView view = shadowOf(widgetManager).getViewFor(widgetId).findViewById(R.id.widget_image);
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    private static void save(String name, Bitmap bitmap) throws IOException {
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file);
    }
}
