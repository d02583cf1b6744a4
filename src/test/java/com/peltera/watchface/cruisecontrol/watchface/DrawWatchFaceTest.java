/*
 * Each test writes settings into the CruiseControl_Prefs preferences, renders a face with draw()
 * and counts the pixels that match one colour predicate with count(). draw() builds a new
 * DrawWatchFace on every call, so each render reads whatever the preferences hold at that moment.
 * A test therefore changes one key between two draws and compares the counts. The counts are
 * checked against margins, such as more than 1000 or at least 200 more, rather than exact totals.
 * The native graphics mode is what lets Robolectric rasterise real pixels into the bitmaps.
 */
package com.peltera.watchface.cruisecontrol.watchface;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.peltera.watchface.cruisecontrol.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.function.IntPredicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The face as a widget draws it (Utils.updateWidgets): settings in, pixels of the placeholder
 * art's own colours counted out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawWatchFaceTest {

    /**
     * An opaque pure green, stored as ambientColorPicker so that strokes drawn in the ambient
     * colour fall inside the GREEN predicate below.
     */
    private static final int AMBIENT_GREEN = 0xFF00FF00;
    /**
     * Each of these two predicates matches a single exact opaque ARGB value, so antialiased or
     * blended edges of that art are not counted.
     */
    private static final IntPredicate BACKGROUND_ART = pixel -> pixel == 0xFF263238;
    private static final IntPredicate SOPHIE_FRAME_ART = pixel -> pixel == 0xFFF48FB1;
    /**
     * Ranges rather than one value, so that blended and antialiased pixels of the ambient colour
     * still count; for example 0xFF10C020 has red 16, green 192 and blue 32, and it matches.
     */
    private static final IntPredicate GREEN = pixel -> Color.green(pixel) > 150 && Color.red(pixel) < 100 && Color.blue(pixel) < 100;
    // glow2 at alpha 175 over the battery plate
    private static final IntPredicate PHONE_ARC = pixel -> Color.red(pixel) > 150 && Color.green(pixel) > 80
            && Color.green(pixel) < 140 && Color.blue(pixel) < 60;

    /**
     * Robolectric gives every test a fresh application, so values committed here in one test do
     * not carry into the next.
     */
    private SharedPreferences sharedPrefs;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        sharedPrefs = app.getSharedPreferences("CruiseControl_Prefs", Context.MODE_PRIVATE);
    }

    @Test
    public void outlineAmbientDropsTheBackgroundAndOtherModesKeepIt() {
        assertTrue(count(draw(), BACKGROUND_ART) > 1000);
        sharedPrefs.edit().putInt("screenMode", 0).putBoolean("inAmbientMode", true).commit();
        assertEquals(0, count(draw(), BACKGROUND_ART));
        // inAmbientMode is off again, but isAlwaysAmbient alone still drops the background while
        // screenMode is 0.
        sharedPrefs.edit().putBoolean("inAmbientMode", false).putBoolean("isAlwaysAmbient", true).commit();
        assertEquals(0, count(draw(), BACKGROUND_ART));
        // isAlwaysAmbient is still true, so the background returns only because screenMode is now
        // 2.
        sharedPrefs.edit().putInt("screenMode", 2).commit();
        assertTrue(count(draw(), BACKGROUND_ART) > 1000);
    }

    @Test
    public void ambientUsesTheAmbientColourAndHidesComplicationsWhenAsked() {
        sharedPrefs.edit().putBoolean("inAmbientMode", true).putInt("ambientColorPicker", AMBIENT_GREEN).commit();
        // Both counts are taken in ambient mode with the green ambient colour. The gap of more
        // than 200 pixels is what the complications add, and a non-zero count without them shows
        // that the rest of the face still uses the ambient colour.
        int withComplications = count(draw(), GREEN);
        sharedPrefs.edit().putBoolean("isDrawCompsSwitch", false).commit();
        int withoutComplications = count(draw(), GREEN);
        assertTrue(withoutComplications > 0);
        assertTrue(withComplications > withoutComplications + 200);
    }

    @Test
    public void widgetImagePicksTheFrame() {
        // Under the default widgetImage none of this frame's colour appears; the value 5 selects
        // it.
        assertEquals(0, count(draw(), SOPHIE_FRAME_ART));
        sharedPrefs.edit().putInt("widgetImage", 5).commit();
        assertTrue(count(draw(), SOPHIE_FRAME_ART) > 1000);
    }

    @Test
    public void phoneBatteryArcFollowsTheStoredLevel() {
        sharedPrefs.edit().putBoolean("isPhoneSwitch", true).putString("phoneBattery", "10%").commit();
        // The arc grows with the stored level. At 85% against 10%, a length proportional to the
        // level would be 8.5 times as long, and the test asks only for more than four times.
        int low = count(draw(), PHONE_ARC);
        sharedPrefs.edit().putString("phoneBattery", "85%").commit();
        int high = count(draw(), PHONE_ARC);
        assertTrue(low > 0);
        assertTrue(high > low * 4);

        // A level that does not parse counts as full.
        sharedPrefs.edit().putString("phoneBattery", "100%").commit();
        int full = count(draw(), PHONE_ARC);
        sharedPrefs.edit().putString("phoneBattery", "unknown").commit();
        assertEquals(full, count(draw(), PHONE_ARC));
    }

    @Test
    public void thirdPartyTextWithUnderscoresKeepsTheRangeFields() {
        // The two weather strings differ only in the field after km, 0 and then 100. More green
        // pixels at 100 show that this field is still read as the range value, although Light_rain
        // adds an underscore of its own to the text.
        sharedPrefs.edit().putBoolean("inAmbientMode", true).putInt("ambientColorPicker", AMBIENT_GREEN)
                .putBoolean("isThirdPartyCompWeather", true)
                .putString("COMPLICATION_WEATHER_DATA", "false_Light_rain_km_0_-1_100_false").commit();
        int empty = count(draw(), GREEN);
        sharedPrefs.edit().putString("COMPLICATION_WEATHER_DATA", "false_Light_rain_km_100_-1_100_false").commit();
        assertTrue(count(draw(), GREEN) > empty + 150);
    }

    @Test
    public void setupOffTheMainThreadDrawsAWidgetOnce() throws Exception {
        // Unlike draw() below, createWatch does its setup off the calling thread. The test
        // therefore polls, with 20000 as the limit, until the drawWatchfaceSetup preference turns
        // true before it reads the widget bitmap.
        DrawWatchFace drawWatchFace = new DrawWatchFace(RuntimeEnvironment.getApplication(), null, true, 300);
        drawWatchFace.createWatch();
        Host.waitFor(() -> sharedPrefs.getBoolean("drawWatchfaceSetup", false), 20000);
        assertTrue(count(drawWatchFace.getWidgetBitmap(), BACKGROUND_ART) > 1000);
    }

    /**
     * The result is used right after createWatchWidget returns, with no wait, so this path draws
     * the widget bitmap before it returns.
     */
    private Bitmap draw() {
        DrawWatchFace drawWatchFace = new DrawWatchFace(RuntimeEnvironment.getApplication(), null, true, 300);
        drawWatchFace.createWatchWidget();
        return drawWatchFace.getWidgetBitmap();
    }

    /**
     * Copies the whole bitmap into one array row by row, with the stride equal to the width, then
     * counts the pixels the predicate accepts.
     */
    private static int count(Bitmap bitmap, IntPredicate matches) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        int count = 0;
        for (int pixel : pixels) {
            if (matches.test(pixel)) {
                count++;
            }
        }
        return count;
    }
}
