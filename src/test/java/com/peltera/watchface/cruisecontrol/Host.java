package com.peltera.watchface.cruisecontrol;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSurfaceView;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The parts of Android that Robolectric leaves to its caller, shared by the start and the tests:
 * running the services the app starts, waiting for background work, and a surface to draw on.
 */
public class Host {

    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    /** Runs every service the app has started, as Android would, until none is left to start. */
    @SuppressWarnings("unchecked")
    public void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
            Service service = controller.get();
            if (service instanceof IntentService) {
                waitFor(() -> shadowOf(service).isStoppedBySelf(), 20000);
            }
            if (shadowOf(service).isStoppedBySelf()) {
                controller.destroy();
                services.remove(name);
            }
            idle();
        }
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run for ms of its clock. */
    public static void run(long ms) {
        for (long t = 0; t < ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Waits, running the main looper, until the condition holds; fails after timeoutMs. */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.nanoTime() + timeoutMs * 1000000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            idle();
        }
    }

    /** A wallpaper's surface: its canvas draws into a bitmap. */
    public static class BitmapSurfaceHolder extends ShadowSurfaceView.FakeSurfaceHolder {
        public final Bitmap bitmap;

        public BitmapSurfaceHolder(int width, int height) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        @Override
        public Canvas lockCanvas() {
            return new Canvas(bitmap);
        }
    }
}
