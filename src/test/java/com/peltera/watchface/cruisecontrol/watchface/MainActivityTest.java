/*
 * Starts MainActivity through Robolectric and checks, in one test, several things. The face image
 * appears. Redraws keep coming while the activity lives and stop after it is destroyed. A
 * time-zone broadcast reaches the face. The Play services connection failure is logged. Frames are
 * counted from "onDraw" messages logged under the DrawWatchFace tag.
 */
package com.peltera.watchface.cruisecontrol.watchface;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.widget.ImageView;

import com.peltera.watchface.cruisecontrol.Host;
import com.peltera.watchface.cruisecontrol.MainActivity;
import com.peltera.watchface.cruisecontrol.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void showsTheFaceAndFollowsTimeZones() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowLog.setLoggable("DrawWatchFace", Log.VERBOSE);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ImageView imageView = controller.get().findViewById(R.id.watch_image);
        Host.waitFor(() -> imageView.getDrawable() != null, 20000);

        assertTrue(((BitmapDrawable) imageView.getDrawable()).getBitmap().getWidth() > 0);

        // The loop keeps redrawing, a frame every 20 ms, until the screen goes away.
        long frames = countFrames();
        // 200 at 20 ms a frame gives about ten frames; asking for 8 leaves room at both ends of
        // the interval.
        Host.run(200);
        assertTrue(countFrames() >= frames + 8);

        // The time-zone receiver is registered once, and a time-zone change reaches it.
        Intent timeZoneChanged = new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", "Asia/Tokyo");
        // Exactly one receiver: a second registration of the time-zone receiver would make this 2.
        assertEquals(1, shadowOf(app).getReceiversForIntent(timeZoneChanged).size());
        app.sendBroadcast(timeZoneChanged);
        Host.idle();
        // The face is reached through the private field drawWatchFace by reflection, so renaming
        // that field breaks this test.
        Field field = MainActivity.class.getDeclaredField("drawWatchFace");
        field.setAccessible(true);
        assertEquals("Asia/Tokyo", ((DrawWatchFace) field.get(controller.get())).time.timezone);

        // Play services is absent here: the connection failure reaches the DrawWatchFace.
        Host.waitFor(() -> ShadowLog.getLogsForTag("DrawWatchFace").stream()
                .anyMatch(log -> log.msg.equals("connectionFailed GoogleAPI")), 20000);

        // Tearing the activity down must unregister the receiver and end the redraw loop; the
        // frame count is then taken again and must not move over the next 200.
        controller.pause().stop().destroy();
        assertFalse(shadowOf(app).hasReceiverForIntent(timeZoneChanged));
        frames = countFrames();
        Host.run(200);
        assertEquals(frames, countFrames());
    }

    private static long countFrames() {
        return ShadowLog.getLogsForTag("DrawWatchFace").stream().filter(log -> log.msg.equals("onDraw")).count();
    }
}
