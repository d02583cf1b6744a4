package com.peltera.watchface.cruisecontrol;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Wearable;
import com.peltera.watchface.cruisecontrol.watchface.DrawWatchFace;

/**
 * The launcher screen: the animated face in an ImageView, as wide as the screen's shorter side.
 */
public class MainActivity extends Activity {

    private DrawWatchFace drawWatchFace;
    private GoogleApiClient googleApiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        drawWatchFace = new DrawWatchFace(this, (ImageView) findViewById(R.id.watch_image), false,
                Math.min(metrics.widthPixels, metrics.heightPixels));
        drawWatchFace.createWatch();

        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addConnectionCallbacks(drawWatchFace)
                .addOnConnectionFailedListener(drawWatchFace)
                .build();

        // The weather service reads the last known location.
        requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
    }

    @Override
    protected void onStart() {
        super.onStart();
        googleApiClient.connect();
    }

    @Override
    protected void onStop() {
        googleApiClient.disconnect();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        drawWatchFace.endWatchRefresh();
        drawWatchFace.onVisibilityChanged(false);
        super.onDestroy();
    }
}
