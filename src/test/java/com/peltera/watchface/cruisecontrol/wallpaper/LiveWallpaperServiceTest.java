package com.peltera.watchface.cruisecontrol.wallpaper;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.service.wallpaper.WallpaperService;

import com.peltera.watchface.cruisecontrol.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveWallpaperServiceTest {

    @Test
    public void drawsTheFaceAtThePlacementsHeight() {
        Application app = RuntimeEnvironment.getApplication();
        int width = app.getResources().getDisplayMetrics().widthPixels;
        int height = app.getResources().getDisplayMetrics().heightPixels;

        // Top (2): the face and frame fill the upper part of the screen.
        Bitmap top = drawWallpaper(app, 2, width, height);
        assertNotEquals(Color.BLACK, top.getPixel(width / 2, height / 10));
        assertEquals(Color.BLACK, top.getPixel(width / 2, height * 8 / 10));

        // Bottom (1): the lower part.
        Bitmap bottom = drawWallpaper(app, 1, width, height);
        assertEquals(Color.BLACK, bottom.getPixel(width / 2, height / 10));
        assertNotEquals(Color.BLACK, bottom.getPixel(width / 2, height * 8 / 10));
    }

    private static Bitmap drawWallpaper(Application app, int placement, int width, int height) {
        app.getSharedPreferences("CruiseControl_Prefs", Context.MODE_PRIVATE).edit()
                .putInt("wallpaperPlacement", placement).commit();
        WallpaperService.Engine engine = Robolectric.buildService(LiveWallpaperService.class).create().get().onCreateEngine();
        Host.BitmapSurfaceHolder surface = new Host.BitmapSurfaceHolder(width, height);
        engine.onCreate(surface);
        engine.onVisibilityChanged(true);
        Host.run(100);
        engine.onVisibilityChanged(false);
        engine.onDestroy();
        return surface.bitmap;
    }
}
