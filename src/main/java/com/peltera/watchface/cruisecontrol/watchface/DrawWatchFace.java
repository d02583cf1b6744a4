/*
 * Renders an analog and digital watch face into one square bitmap (palletBitmap) and hands it to
 * an ImageView, a live-wallpaper canvas or a framed widget bitmap. Setup runs in a fixed order.
 * setupEverything builds the prefs, fonts, canvas and every Paint. scaleAllImages derives the
 * layout and loads the scaled artwork from the screen size. setPaintTextSizes then sizes text from
 * the screen width. Each frame, drawing reads layout switches, ambient state and screen mode from
 * SharedPreferences, while colors are copied into Paints by setThemeOptions and
 * setAmbientScreenColors. onDraw layers the background, complications, hands and a shape mask;
 * outside widget mode a Handler repeats it every 20 or 80 ms until endWatchRefresh removes the
 * pending frame.
 */
package com.peltera.watchface.cruisecontrol.watchface;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.peltera.watchface.cruisecontrol.R;
import com.peltera.watchface.cruisecontrol.utils.DateFormatter;
import com.peltera.watchface.cruisecontrol.utils.PelteraData;
import com.peltera.watchface.cruisecontrol.utils.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.PutDataRequest;

import java.io.File;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Implements the GoogleApiClient connection callbacks. The only state they change is
 * stepsRequested, which onConnected clears; the suspend and failure callbacks just log.
 */
public class DrawWatchFace implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private final String TAG = "DrawWatchFace";
    // region VARIABLES
    private Context context;
    /**
     * True when frames go to a wallpaper canvas through setLiveWallpaper(Canvas, float). onDraw
     * then stops pushing palletBitmap into the ImageView; the wallpaper code copies the last frame
     * itself.
     */
    private boolean isLiveWallpaper = false;
    private ComponentName thisWidget;
    /**
     * Values of the "screenMode" pref. The pref stores these numbers, so they must not change.
     */
    private final int OUTLINE_MODE = 0;
    private final int FULL_COLOR_MODE = 1;
    private final int GRAYSCALE_MODE = 2;
    private final int GLOW_MODE = 3;
    /**
     * Target for frames outside widget and wallpaper mode. It may be null, and then onDraw only
     * renders into palletBitmap.
     */
    private ImageView imageView;
    /**
     * Selects the one-shot widget path. In it, onDraw refreshes weather, frame art, colors and
     * time zones on every call, composes widgetBitmap, and leaves out the second hand and digital
     * seconds. SetupTask builds no refresh loop for it.
     */
    private boolean isWidget;
    /**
     * Written nowhere here; the code reads the screenMode pref directly each time instead.
     */
    private int screenMode;
    private int tempInCelcius;
    private int tempInFahrenheit;
    /**
     * Theme colors that setThemeColors loads from the *ColorPicker prefs, with resource colors as
     * defaults. They change nothing visible until setThemeOptions or setThemeOptionsGlow passes
     * them to setupOptions, which is what tints the paints.
     */
    private int hoursColor;
    private int minutesColor;
    private int secondsColor;
    private int backgroundColor;
    private int background1Color;
    private int background2Color;
    private int highlightColor;
    private int highlight1Color;
    private int highlight2Color;
    private int led1Color;
    private int led2Color;
    private int glowColor;
    private int glow1Color;
    private int glow2Color;
    private int numbersColor;
    private int textColor;
    private int text1Color;
    private int text2Color;
    private int ambientColor;
    private int wallpaperTintColor;
    /**
     * Changed only by setBackgroundRotateDegree, which walks it downward and wraps it to 0 at
     * -360.
     */
    private int backgroundRotateDegree;
    private int weatherCondition;
    private int messageIncrement = 0;
    private String steps;
    private boolean isRound;
    private boolean drawAmbient;
    private Date date;
    /**
     * Text drawn under the weather icon. setTemp rebuilds it from the stored temperature as a
     * number followed by a degree sign.
     */
    private String currentTemp = "-°";
    /**
     * Updated by digitalTimeReceiver when the device time zone changes.
     */
    protected Time time;
    /**
     * The hands and the digital text use separate calendars, so setTimeZones can give each its own
     * zone pref. The date formats are bound to digitalCalendar.
     */
    private Calendar analogCalendar, digitalCalendar;
    /**
     * screenSize comes from the constructor, and scaleAllImages copies it into both screenWidth
     * and screenHeight, so the face is always square. Until scaleAllImages runs, screenWidth is 0,
     * and resetTextPaint would set every text size to 0.
     */
    private int screenWidth;
    private int screenHeight;
    private int screenSize;
    /**
     * Both stay null for widgets. start and updateSeconds do nothing until SetupTask.onPostExecute
     * creates them on the main thread.
     */
    private Handler mHandler;
    private Runnable refreshWatchRunnable;
    /**
     * Artwork layers decoded in scaleAllImages, each multiplied by the same scale. Most are
     * screen-sized and drawn centred on the canvas; recycleAllBitmaps frees them.
     */
    private Bitmap backgroundBitmap, background2Bitmap, backgroundAmbientBitmap,
            backgroundTopBitmap, stepPlateColorBitmap, canvasMaskBitmap, hourHandShadowBitmap,
            minuteHandShadowBitmap, secondHandShadowBitmap, hourHandAmbientBitmap,
            minuteHandAmbientBitmap, smallMarkersBackBitmap, largeMarkersColorBitmap,
            largeMarkersBitmap, largeMarkersGlowBitmap, numbersBitmap, numbersColorBitmap,
            numbersColorGlowBitmap, digitalPlateBitmap, datePlateBitmap, datePlateColorBitmap,
            stepPlateBitmap, weatherPlateBitmap, handCenterBitmap, handCenterAmbientBitmap,
            batteryTopBitmap, batteryBackPlateBitmap, batteryPercentBitmap,
            batteryPercentTopBitmap, watchPercentBitmap, watchPercentTopBitmap,
            hourHandGlowBitmap, minuteHandGlowBitmap, secondHandGlowBitmap, datePlateAmbientBitmap,
            hourHandBitmap, minuteHandBitmap, secondHandBitmap;
    /**
     * Created once in setupEverything. Themes change their color, color filter and mask filter in
     * place rather than replacing them, so a later theme overwrites what an earlier one set; only
     * resetHandsFilter swaps in a new clockHandBitmapPaint.
     */
    private Paint ambientColorTintPaint, ambientCircleCenterPaint, backgroundColorTintPaint,
            background1ColorTintPaint, background2ColorTintPaint, colorHighlightTintBitmapPaint,
            colorHighlight1TintBitmapPaint, colorHighlight2TintBitmapPaint,
            colorLed1TintBitmapPaint, colorLed2TintBitmapPaint, colorLed3TintBitmapPaint,
            colorLed4TintBitmapPaint, colorLed5TintBitmapPaint, colorLed6TintBitmapPaint,
            colorGlowTintBitmapPaint, colorGlow1TintBitmapPaint, colorGlow2TintBitmapPaint,
            colorHoursTintBitmapPaint, colorMinutesTintBitmapPaint, colorSecondsTintBitmapPaint,
            secondsOutterTintBitmapPaint, backgroundBitmapPaint, numbersBitmapPaint,
            canvasMaskPaint, backgroundPaint, watchBitmapPaint, digitalBitmapPaint,
            phoneBitmapPaint, weatherBitmapPaint, shortcutPaint, shortcutBWPaint,
            date1Paint, date2Paint, digitalHourPaint, digitalAmPmPaint, digitalSecondsPaint,
            watchBatteryTextPaint,
            phoneBatteryTextPaint, stepTextPaint, weatherTextPaint, handCenterBitmapPaint,
            clockHandBitmapPaint, clockHandTintBitmapPaint, tickPaint, complication1TextPaint,
            complication2TextPaint, batteryPercentPaint;
    /**
     * Reused every frame to rotate each hand bitmap about its pivot and move that pivot onto the
     * face centre. Each is reset before use so transforms from the previous frame do not stack.
     */
    private Matrix handHourMatrix = new Matrix(), handMinuteMatrix = new Matrix(),
            handSecondMatrix = new Matrix(), handHourMatrixShadow = new Matrix(),
            handMinuteMatrixShadow = new Matrix(), handSecondMatrixShadow = new Matrix(),
            handSecondAnimationMatrix = new Matrix();
    /**
     * Face centre, half of screenSize on each axis, set in scaleAllImages.
     */
    private float mCenterX, mCenterY;
    /**
     * AM and PM labels drawn under the digital time in 12-hour mode.
     */
    private String digital_mAmString, digital_mPmString;
    /**
     * Ratio of the screen width to the width of the mask drawable, set by setImageScale. Every
     * artwork bitmap and every hand-shadow offset is multiplied by it.
     */
    private float scale;
    private boolean digitalMute;
    private boolean digital_mLowBitAmbient;
    private PelteraData pelteraData;
    /**
     * Only onConnected writes it, setting it to false.
     */
    private boolean stepsRequested;
    private PutDataRequest requestToSend;
    /**
     * The last strings whose text size was fitted. drawComplications refits a paint only when its
     * string changes, and resetEverything clears these to force a refit.
     */
    private String tempDate1 = "", tempDate2 = "", tempStep = "";
    private Typeface NORMAL_TYPEFACE, DATE_WEATHER_LED_TYPEFACE, DIGITAL_LED_TYPEFACE;
    /**
     * palletBitmap is the square frame every draw call targets. emptyWatch is the frame art laid
     * over it for widgets and wallpapers. widgetBitmap is rebuilt by each widget-mode onDraw.
     */
    private Bitmap palletBitmap, emptyWatch, widgetBitmap, watchIconBitmap, phoneIconBitmap,
            weatherIconBitmap, stepCounterBitmap;
    /**
     * Wraps palletBitmap; onDraw passes it to every drawing helper.
     */
    private Canvas canvas;
    /**
     * Complication ids, used as SparseArray keys for positions, sizes and paints.
     */
    public static final int COMPLICATION_DIGITAL = 0;
    public static final int COMPLICATION_DATE = 1;
    public static final int COMPLICATION_WATCH = 2;
    public static final int COMPLICATION_PHONE = 3;
    public static final int COMPLICATION_WEATHER = 4;
    public static final int COMPLICATION_STEP = 5;
    /**
     * COMPLICATION_PHONE is not listed, so setupEverything and scaleAllImages build no paint or
     * geometry for id 3. The phone battery is drawn inside the WATCH complication, and the PHONE
     * cases draw nothing.
     */
    public static final int[] COMPLICATION_IDS = {COMPLICATION_DIGITAL, COMPLICATION_DATE,
            COMPLICATION_WATCH, COMPLICATION_WEATHER, COMPLICATION_STEP};
    /**
     * Centre, width and height of each complication in pixels, filled in scaleAllImages as
     * fractions of the screen side.
     */
    SparseArray<Float> compXCenterArray, compYCenterArray, compWidthArray, compHeightArray;
    /**
     * Maps loop index to complication id: 0→0, 1→1, 2→2, 3→4, 4→5. Loops over
     * COMPLICATION_IDS.length therefore reach every listed id even though id 3 is skipped.
     */
    SparseArray<Integer> compIdArray;
    public static final int ROTATION_HOUR = 0;
    public static final int ROTATION_MINUTE = 1;
    public static final int ROTATION_SECOND = 2;
    public static final int[] ROTATION_IDS = {ROTATION_HOUR, ROTATION_MINUTE, ROTATION_SECOND};
    /**
     * rotationArray holds the angle each hand is drawn at in this frame. startRotationArray is
     * true while that hand is still sweeping in from its start angle.
     */
    SparseArray<Float> rotationArray;
    SparseArray<Boolean> startRotationArray;
    int animationLines = 43;
    int animationLinesCenter = 22;
    int lineCapacity = 22;
    SparseArray<Float> lineHeightArray;
    SparseArray<Float> linePlacement1Array;
    SparseArray<Float> linePlacement2Array;
    /**
     * For each complication, all three of these arrays hold the same Paint object. Resizing or
     * tinting it through one array changes the other two as well.
     */
    SparseArray<Paint> linePaintArray, compRangePaintArray, compLongTextPaintArray,
            compShortTextPaintArray;
    /**
     * Paints for ranged-value arcs. The first draws the full grey track; the second draws the
     * filled part and takes the seconds color.
     */
    private Paint compRangedValue1Paint, compRangedValue2Paint;
    private int animationCounter = 0, pulseCounter = 0, delayCounter = 0;
    private boolean pulse;
    private boolean drawClock;
    /**
     * Target angles in degrees, set by setTime; setRotation moves rotationArray toward them.
     */
    private float hourRotation, minuteRotation, secondRotation;
    /**
     * Offsets of the hand shadows in pixels. Hour, minute and second shadows sit 10, 15 and 20
     * reference units down and right, multiplied by scale in scaleAllImages.
     */
    private float hourShadowX, hourShadowY, minuteShadowX, minuteShadowY, secondShadowX, secondShadowY;
    /**
     * Option codes accepted by setupOptions; each one selects which paints a color is applied to.
     * setupOptions only compares them for equality, so the gaps and ordering of the numbers have
     * no effect.
     */
    public static final int NUMBER_COLOR = 10;
    public static final int HOURS_COLOR = 17;
    public static final int MINUTES_COLOR = 16;
    public static final int SECONDS_COLOR = 15;
    public static final int BACKGROUND_COLOR = 0;
    public static final int BACKGROUND1_COLOR = 1;
    public static final int BACKGROUND2_COLOR = 2;
    public static final int HIGHLIGHT_COLOR = 3;
    public static final int HIGHLIGHT1_COLOR = 4;
    public static final int HIGHLIGHT2_COLOR = 5;
    public static final int GLOW_COLOR = 6;
    public static final int GLOW1_COLOR = 7;
    public static final int GLOW2_COLOR = 8;
    public static final int LED1_COLOR = 21;
    public static final int LED2_COLOR = 22;
    public static final int LED3_COLOR = 23;
    public static final int LED4_COLOR = 24;
    public static final int LED5_COLOR = 25;
    public static final int LED6_COLOR = 26;
    public static final int AMBIENT_COLOR = 9;
    public static final int WALLPAPER_TINT_COLOR = 14;
    public static final int TEXT_COLOR = 11;
    public static final int TEXT1_COLOR = 12;
    public static final int TEXT2_COLOR = 13;
    public static final int GRAYSCALE_GLOW_COLOR = 18;
    /**
     * Passed to DateFormatter by setDateStrings, together with the dateFormat pref.
     */
    private boolean isAbrev = false;
    private int dateLines = 2;
    /**
     * Set true by onVisibilityChanged. onDraw skips the background until then.
     */
    private boolean isWatchfaceReady;
    /**
     * Makes register and unregister each happen once. Unregistering a receiver that is not
     * registered throws IllegalArgumentException.
     */
    private boolean isReceiverRegistered;
    private static final int MSG_UPDATE_TIME = 0;
    private static final long DIGITAL_NORMAL_UPDATE_RATE_MS = 1000;
    private long digital_mInteractiveUpdateRateMs = DIGITAL_NORMAL_UPDATE_RATE_MS;
    final static String DIGITAL_COLON_STRING = ":";
    private float digital_mLineHeight;
    final static int DIGITAL_NORMAL_ALPHA = 255, DIGITAL_MUTE_ALPHA = 255;
    /**
     * Opened in setupEverything. Every method that reads prefs needs setupEverything to have run
     * first.
     */
    private SharedPreferences sharedPrefs;
    private SharedPreferences.Editor prefEditor;
    private RemoteViews remoteViews;
    private AppWidgetManager appWidgetManager;
    /**
     * Name of the SharedPreferences file. getIcon also uses the part before its first underscore
     * as the prefix of icon file names.
     */
    private final String SHARED_PREF_NAME = "CruiseControl_Prefs";
    private int stepsTotal = 0;

    // endregion VARIABLES

    public DrawWatchFace(Context context, ImageView imageView,
                         boolean isWidget, int screenSize) {
        // Only stores the arguments; nothing is built until createWatch or createWatchWidget runs.
        // screenSize fixes the side length of every bitmap built later.
        this.context = context;
        this.imageView = imageView;
        this.isWidget = isWidget;
        this.screenSize = screenSize;
    }

    /**
     * Builds and draws the face synchronously on the calling thread. The order matters:
     * setupEverything creates the prefs and paints that scaleAllImages tints, and
     * setPaintTextSizes needs the screenWidth that scaleAllImages sets. onVisibilityChanged(true)
     * marks the face ready and builds the date formats before the first onDraw.
     */
    public synchronized void createWatchWidget() {

        setupEverything();
        scaleAllImages();
        setPaintTextSizes();
        onVisibilityChanged(true);

        // Calls Utils.refreshServiceAction with "Start" when the stored phone battery text is
        // "100%". That is also the value read back when nothing has been stored yet.
        if (sharedPrefs.getString("phoneBattery", "100%").equals("100%")) {
            Utils.refreshServiceAction(context, "Start");
        }
        // commit writes synchronously, so readers of drawWatchfaceSetup see true only after setup
        // has finished. setupEverything set it to false at its start.
        prefEditor.putBoolean("drawWatchfaceSetup", true).commit();
        onDraw();
    }

    /**
     * Runs the same setup off the main thread, on the AsyncTask thread pool.
     * SetupTask.onPostExecute then marks the face ready and starts drawing on the main thread.
     */
    public synchronized void createWatch() {
        new SetupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Schedules the next frame: 80 ms apart (about 12 frames a second) on a 300-pixel face, 20 ms
     * apart (50 a second) otherwise. Each run of refreshWatchRunnable calls this again, so one
     * post keeps the loop going until endWatchRefresh removes the callback.
     */
    public void start() {

        if (mHandler != null) {
            if (screenWidth == 300) {
                mHandler.postDelayed(refreshWatchRunnable, 80);
            } else {
                mHandler.postDelayed(refreshWatchRunnable, 20);
            }
        }

    }

    /**
     * Errors during setup, including OutOfMemoryError, are logged and cancel the task, so
     * onPostExecute does not start drawing a half-built face.
     */
    private class SetupTask extends AsyncTask<Void, Void, Void> {

        /**
         * The heavy work happens here, off the main thread: loading fonts and decoding and scaling
         * bitmaps. It must not touch views.
         */
        @Override
        protected Void doInBackground(Void... params) {

            try {
                setupEverything();
                scaleAllImages();
                setPaintTextSizes();
            } catch (OutOfMemoryError e) {
                Log.d(TAG, "OutOfMemoryError");
                e.printStackTrace();
                cancel(false);
            } catch (Exception e) {
                Log.d(TAG, "Exception");
                e.printStackTrace();
                cancel(false);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the main thread. The Handler created here is therefore bound to the main
            // looper, and onDraw may set the ImageView bitmap.
            onVisibilityChanged(true);
            prefEditor.putBoolean("drawWatchfaceSetup", true).commit();

            if (!isWidget) {
                mHandler = new Handler();

                refreshWatchRunnable = new Runnable() {
                    @Override
                    public void run() {
                        onDraw();
                        start();
                    }
                };
            }

            // Applies the time-zone prefs to both calendars before the first frame.
            setTimeZones();
            onDraw();
            // Runs one frame, and that frame's run posts the next, which starts the loop. A widget
            // has no loop: the frame above is its only one.
            if (!isWidget) {
                refreshWatchRunnable.run();
            }
        }
    }

    public void registerReceiver() {
        if (!isReceiverRegistered) {
            isReceiverRegistered = true;
            // Listens only for ACTION_TIMEZONE_CHANGED. digitalTimeReceiver then moves any
            // calendar left on "default" to the new device zone.
            context.registerReceiver(digitalTimeReceiver, new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED));
        }
    }

    public void unregisterReceiver() {
        if (isReceiverRegistered) {
            isReceiverRegistered = false;
            context.unregisterReceiver(digitalTimeReceiver);
        }
    }

    public void setNumbers() {
    }

    /**
     * Creates every object the later steps use: prefs and editor, the data store, fonts from
     * assets, palletBitmap with its canvas, and all paints, with stroke widths scaled to
     * screenSize. Text paints start white with no filter; the real colors arrive later, when
     * scaleAllImages calls setThemeOptions and setAmbientScreenColors.
     */
    private void setupEverything() {

        Resources resources = context.getResources();

        sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();
        pelteraData = new PelteraData(context, "data", "DATA_KEY_PLACEHOLDER");
        // Cleared here and set back to true only when setup completes in createWatchWidget or
        // onPostExecute, so a setup that throws leaves it false.
        prefEditor.putBoolean("drawWatchfaceSetup", false).commit();
        time = new Time();

        NORMAL_TYPEFACE = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");

        DATE_WEATHER_LED_TYPEFACE = Typeface.createFromAsset(context.getAssets(), "fonts/Open_24_Display_St.ttf");

        DIGITAL_LED_TYPEFACE = Typeface.createFromAsset(context.getAssets(), "fonts/carbon_phyber.ttf");

        // The frame bitmap is square, screenSize on each side. ARGB_8888 keeps alpha, so the mask
        // in onDraw can cut the face to shape.
        palletBitmap = Bitmap.createBitmap(screenSize, screenSize, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(palletBitmap);

        backgroundBitmapPaint = new Paint();
        backgroundBitmapPaint.setColor(Color.BLACK);
        backgroundBitmapPaint.setFilterBitmap(true);

        backgroundColorTintPaint = new Paint();
        backgroundColorTintPaint.setColor(context.getResources().getColor(R.color.white));
        backgroundColorTintPaint.setAntiAlias(true);
        backgroundColorTintPaint.setStyle(Paint.Style.FILL);
        backgroundColorTintPaint.setTextAlign(Paint.Align.CENTER);

        background1ColorTintPaint = new Paint();
        background1ColorTintPaint.setColor(context.getResources().getColor(R.color.white));
        background1ColorTintPaint.setAntiAlias(true);
        background1ColorTintPaint.setStyle(Paint.Style.FILL);
        background1ColorTintPaint.setTextAlign(Paint.Align.CENTER);

        background2ColorTintPaint = new Paint();
        background2ColorTintPaint.setColor(context.getResources().getColor(R.color.white));
        background2ColorTintPaint.setAntiAlias(true);
        background2ColorTintPaint.setStyle(Paint.Style.FILL);
        background2ColorTintPaint.setTextAlign(Paint.Align.CENTER);

        ambientColorTintPaint = new Paint();
        ambientColorTintPaint.setColor(context.getResources().getColor(R.color.white));
        ambientColorTintPaint.setAlpha(255);
        ambientColorTintPaint.setAntiAlias(true);
        ambientColorTintPaint.setStyle(Paint.Style.STROKE);
        setStrokeThickness(ambientColorTintPaint, 3.0f);
        ambientColorTintPaint.setTextAlign(Paint.Align.CENTER);

        ambientCircleCenterPaint = new Paint();
        ambientCircleCenterPaint.setColor(context.getResources().getColor(R.color.white));
        ambientCircleCenterPaint.setAlpha(255);
        ambientCircleCenterPaint.setAntiAlias(true);
        ambientCircleCenterPaint.setStyle(Paint.Style.STROKE);
        setStrokeThickness(ambientCircleCenterPaint, 3.0f);
        ambientCircleCenterPaint.setTextAlign(Paint.Align.CENTER);

        tickPaint = new Paint();
        tickPaint.setColor(context.getResources().getColor(R.color.white));
        setStrokeThickness(tickPaint, 2.0f);
        tickPaint.setAntiAlias(true);
        tickPaint.setStyle(Paint.Style.STROKE);

        analogCalendar = Calendar.getInstance();
        digital_mLineHeight = resources.getDimension(R.dimen.digital_line_height);
        digital_mAmString = "AM";
        digital_mPmString = "PM";
        backgroundPaint = new Paint();
        backgroundPaint.setColor(resources.getColor(R.color.black));
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setFilterBitmap(true);
        date1Paint = createTextPaint(resources.getColor(R.color.white), DATE_WEATHER_LED_TYPEFACE);
        date1Paint.setTextAlign(Paint.Align.CENTER);
        date2Paint = createTextPaint(resources.getColor(R.color.white), DATE_WEATHER_LED_TYPEFACE);
        date2Paint.setTextAlign(Paint.Align.CENTER);
        digitalHourPaint = createTextPaint(resources.getColor(R.color.white), DIGITAL_LED_TYPEFACE);
        digitalHourPaint.setTextAlign(Paint.Align.CENTER);
        digitalAmPmPaint = createTextPaint(resources.getColor(R.color.white), DIGITAL_LED_TYPEFACE);
        digitalAmPmPaint.setTextAlign(Paint.Align.CENTER);
        digitalSecondsPaint = createTextPaint(resources.getColor(R.color.white), DIGITAL_LED_TYPEFACE);
        digitalSecondsPaint.setTextAlign(Paint.Align.CENTER);
        watchBatteryTextPaint = createTextPaint(resources.getColor(R.color.white));
        watchBatteryTextPaint.setColor(resources.getColor(R.color.white));
        watchBatteryTextPaint.setTextAlign(Paint.Align.CENTER);
        watchBitmapPaint = new Paint();
        watchBitmapPaint.setColor(resources.getColor(R.color.white));
        watchBitmapPaint.setFilterBitmap(true);
        watchBitmapPaint.setTextAlign(Paint.Align.CENTER);
        // SRC_ATOP with white paints every opaque pixel of an icon white and keeps its alpha. The
        // watch, digital, phone and weather icon paints share this one filter until the TEXT
        // options give each its own color.
        PorterDuffColorFilter watchFilter = new PorterDuffColorFilter(resources.getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        watchBitmapPaint.setColorFilter(watchFilter);
        digitalBitmapPaint = new Paint();
        digitalBitmapPaint.setColor(resources.getColor(R.color.white));
        digitalBitmapPaint.setFilterBitmap(true);
        digitalBitmapPaint.setTextAlign(Paint.Align.CENTER);
        digitalBitmapPaint.setColorFilter(watchFilter);
        stepTextPaint = createTextPaint(resources.getColor(R.color.white));
        stepTextPaint.setTextAlign(Paint.Align.CENTER);
        phoneBatteryTextPaint = createTextPaint(resources.getColor(R.color.white));
        phoneBatteryTextPaint.setColor(resources.getColor(R.color.white));
        phoneBatteryTextPaint.setTextAlign(Paint.Align.CENTER);
        phoneBitmapPaint = new Paint();
        phoneBitmapPaint.setColor(resources.getColor(R.color.white));
        phoneBitmapPaint.setFilterBitmap(true);
        phoneBitmapPaint.setTextAlign(Paint.Align.CENTER);
        phoneBitmapPaint.setColorFilter(watchFilter);
        weatherTextPaint = createTextPaint(resources.getColor(R.color.white), DATE_WEATHER_LED_TYPEFACE);
        weatherTextPaint.setTextAlign(Paint.Align.CENTER);
        weatherBitmapPaint = new Paint();
        weatherBitmapPaint.setColor(resources.getColor(R.color.white));
        weatherBitmapPaint.setFilterBitmap(true);
        weatherBitmapPaint.setTextAlign(Paint.Align.CENTER);
        weatherBitmapPaint.setColorFilter(watchFilter);
        clockHandBitmapPaint = new Paint();
        clockHandBitmapPaint.setColor(resources.getColor(R.color.white));
        clockHandBitmapPaint.setFilterBitmap(true);
        clockHandTintBitmapPaint = new Paint();
        clockHandTintBitmapPaint.setColor(resources.getColor(R.color.white));
        clockHandTintBitmapPaint.setFilterBitmap(true);
        colorSecondsTintBitmapPaint = new Paint();
        colorSecondsTintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorSecondsTintBitmapPaint.setFilterBitmap(true);
        // This blur radius of 10 is in raw pixels, not scaled to the screen. setGlowPaints, which
        // every theme runs, replaces it: with a SOLID blur in the glow theme, and with none
        // otherwise.
        colorSecondsTintBitmapPaint.setMaskFilter(new BlurMaskFilter(10, BlurMaskFilter.Blur.NORMAL));
        secondsOutterTintBitmapPaint = new Paint();
        secondsOutterTintBitmapPaint.setColor(resources.getColor(R.color.white));
        secondsOutterTintBitmapPaint.setFilterBitmap(true);
        secondsOutterTintBitmapPaint.setStyle(Paint.Style.STROKE);
        setStrokeThickness(secondsOutterTintBitmapPaint, 17f);
        secondsOutterTintBitmapPaint.setMaskFilter(new BlurMaskFilter(3, BlurMaskFilter.Blur.NORMAL));
        colorMinutesTintBitmapPaint = new Paint();
        colorMinutesTintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorMinutesTintBitmapPaint.setFilterBitmap(true);
        colorHoursTintBitmapPaint = new Paint();
        colorHoursTintBitmapPaint.setTextAlign(Paint.Align.CENTER);
        colorHoursTintBitmapPaint.setFilterBitmap(true);
        colorHighlightTintBitmapPaint = new Paint();
        colorHighlightTintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorHighlightTintBitmapPaint.setAntiAlias(true);
        colorHighlightTintBitmapPaint.setFilterBitmap(true);
        colorHighlight1TintBitmapPaint = new Paint();
        colorHighlight1TintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorHighlight1TintBitmapPaint.setAntiAlias(true);
        colorHighlight1TintBitmapPaint.setFilterBitmap(true);
        setStrokeThickness(colorHighlight1TintBitmapPaint, 8f);
        colorHighlight1TintBitmapPaint.setStyle(Paint.Style.STROKE);
        colorHighlight2TintBitmapPaint = new Paint();
        colorHighlight2TintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorHighlight2TintBitmapPaint.setAntiAlias(true);
        colorHighlight2TintBitmapPaint.setFilterBitmap(true);
        setStrokeThickness(colorHighlight2TintBitmapPaint, 8f);
        colorHighlight2TintBitmapPaint.setStyle(Paint.Style.STROKE);
        colorLed1TintBitmapPaint = new Paint();
        colorLed1TintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorLed1TintBitmapPaint.setAntiAlias(true);
        colorLed1TintBitmapPaint.setFilterBitmap(true);
        setStrokeThickness(colorLed1TintBitmapPaint, 7f);
        colorLed1TintBitmapPaint.setStyle(Paint.Style.STROKE);
        colorLed2TintBitmapPaint = new Paint();
        colorLed2TintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorLed2TintBitmapPaint.setAntiAlias(true);
        colorLed2TintBitmapPaint.setFilterBitmap(true);
        setStrokeThickness(colorLed2TintBitmapPaint, 7f);
        colorLed2TintBitmapPaint.setStyle(Paint.Style.STROKE);
        colorLed3TintBitmapPaint = new Paint();
        colorLed3TintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorLed3TintBitmapPaint.setAntiAlias(true);
        colorLed3TintBitmapPaint.setFilterBitmap(true);
        setStrokeThickness(colorLed3TintBitmapPaint, 7f);
        colorLed3TintBitmapPaint.setStyle(Paint.Style.STROKE);
        colorLed4TintBitmapPaint = new Paint();
        colorLed4TintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorLed4TintBitmapPaint.setAntiAlias(true);
        colorLed4TintBitmapPaint.setFilterBitmap(true);
        setStrokeThickness(colorLed4TintBitmapPaint, 7f);
        colorLed4TintBitmapPaint.setStyle(Paint.Style.STROKE);
        colorLed5TintBitmapPaint = new Paint();
        colorLed5TintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorLed5TintBitmapPaint.setAntiAlias(true);
        colorLed5TintBitmapPaint.setFilterBitmap(true);
        setStrokeThickness(colorLed5TintBitmapPaint, 7f);
        colorLed5TintBitmapPaint.setStyle(Paint.Style.STROKE);
        colorLed6TintBitmapPaint = new Paint();
        colorLed6TintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorLed6TintBitmapPaint.setAntiAlias(true);
        colorLed6TintBitmapPaint.setFilterBitmap(true);
        setStrokeThickness(colorLed6TintBitmapPaint, 7f);
        colorLed6TintBitmapPaint.setStyle(Paint.Style.STROKE);
        colorGlowTintBitmapPaint = new Paint();
        colorGlowTintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorGlowTintBitmapPaint.setAntiAlias(true);
        colorGlowTintBitmapPaint.setFilterBitmap(true);
        colorGlowTintBitmapPaint.setStyle(Paint.Style.FILL);
        colorGlow1TintBitmapPaint = new Paint();
        colorGlow1TintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorGlow1TintBitmapPaint.setStyle(Paint.Style.STROKE);
        colorGlow1TintBitmapPaint.setFilterBitmap(true);
        setStrokeThickness(colorGlow1TintBitmapPaint, 8f);
        // Alpha 175 of 255, about 69 percent, leaves the battery arcs partly see-through.
        colorGlow1TintBitmapPaint.setAlpha(175);
        colorGlow2TintBitmapPaint = new Paint();
        colorGlow2TintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorGlow2TintBitmapPaint.setStyle(Paint.Style.STROKE);
        colorGlow2TintBitmapPaint.setFilterBitmap(true);
        setStrokeThickness(colorGlow2TintBitmapPaint, 7.7f);
        colorGlow2TintBitmapPaint.setAlpha(175);
        batteryPercentPaint = new Paint();
        batteryPercentPaint.setColor(resources.getColor(R.color.white));
        batteryPercentPaint.setStyle(Paint.Style.STROKE);
        batteryPercentPaint.setFilterBitmap(true);
        setStrokeThickness(batteryPercentPaint, 7.0f);
        // Dashes of 2 and gaps of 3 reference units; on a 450-pixel face these become 3 and 4.5
        // pixels.
        setDashedStroke(batteryPercentPaint, 2.0f, 3.0f);
        numbersBitmapPaint = new Paint();
        numbersBitmapPaint.setStyle(Paint.Style.FILL);
        numbersBitmapPaint.setColor(resources.getColor(R.color.white));
        numbersBitmapPaint.setFilterBitmap(true);
        canvasMaskPaint = new Paint();
        canvasMaskPaint.setColor(Color.BLACK);
        canvasMaskPaint.setFilterBitmap(true);
        // DST_IN keeps what is already drawn only where this paint's bitmap is opaque, scaling the
        // destination alpha by the mask alpha. onDraw uses it with canvasMaskBitmap.
        canvasMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        shortcutPaint = new Paint();
        shortcutPaint.setFilterBitmap(true);
        shortcutBWPaint = new Paint();
        shortcutBWPaint.setFilterBitmap(true);
        // Saturation 0 turns drawn images gray. drawThirdPartyComp uses this paint for small
        // images in ambient drawing and in always-on grayscale.
        ColorMatrix filter = new ColorMatrix();
        filter.setSaturation(0);
        shortcutBWPaint.setColorFilter(new ColorMatrixColorFilter(filter));

        handCenterBitmapPaint = new Paint();
        handCenterBitmapPaint.setTextAlign(Paint.Align.CENTER);
        handCenterBitmapPaint.setFilterBitmap(true);

        complication1TextPaint = createTextPaint(resources.getColor(R.color.white));
        complication1TextPaint.setTextAlign(Paint.Align.CENTER);
        complication2TextPaint = createTextPaint(resources.getColor(R.color.white));
        complication2TextPaint.setTextAlign(Paint.Align.CENTER);

        compRangedValue1Paint = createTextPaint(resources.getColor(R.color.mediumgrey));
        compRangedValue1Paint.setStyle(Paint.Style.STROKE);
        compRangedValue1Paint.setStrokeCap(Paint.Cap.ROUND);
        compRangedValue1Paint.setAntiAlias(true);
        setStrokeThickness(compRangedValue1Paint, 4.0f);
        compRangedValue2Paint = createTextPaint(resources.getColor(R.color.white));
        compRangedValue2Paint.setStyle(Paint.Style.STROKE);
        compRangedValue2Paint.setStrokeCap(Paint.Cap.ROUND);
        compRangedValue2Paint.setAntiAlias(true);
        setStrokeThickness(compRangedValue2Paint, 4.0f);
        // compIdArray maps a loop position to a complication id, because COMPLICATION_IDS skips id
        // 3.
        compIdArray = new SparseArray<>(COMPLICATION_IDS.length);
        compRangePaintArray = new SparseArray<>(COMPLICATION_IDS.length);
        compLongTextPaintArray = new SparseArray<>(COMPLICATION_IDS.length);
        compShortTextPaintArray = new SparseArray<>(COMPLICATION_IDS.length);
        for (int i = 0; i < COMPLICATION_IDS.length; i++) {
            compIdArray.put(i, COMPLICATION_IDS[i]);
        }
        // Builds one Paint per complication according to its kind: the digital LED font for
        // DIGITAL, the date and weather LED font for DATE and WEATHER, and the normal typeface for
        // WATCH and STEP. The same object is then stored in all three paint arrays.
        for (int i = 0; i < COMPLICATION_IDS.length; i++) {
            Paint tempPaint = new Paint();
            if (compIdArray.get(i) == COMPLICATION_DIGITAL) {
                tempPaint = createTextPaint(getResources().getColor(R.color.white), DIGITAL_LED_TYPEFACE);
                tempPaint.setTextAlign(Paint.Align.CENTER);
            }
            if (compIdArray.get(i) == COMPLICATION_DATE || compIdArray.get(i) == COMPLICATION_WEATHER) {
                tempPaint = createTextPaint(getResources().getColor(R.color.white), DATE_WEATHER_LED_TYPEFACE);
                tempPaint.setTextAlign(Paint.Align.CENTER);
            }
            if (compIdArray.get(i) == COMPLICATION_WATCH || compIdArray.get(i) == COMPLICATION_STEP) {
                tempPaint = createTextPaint(getResources().getColor(R.color.white));
                tempPaint.setTextAlign(Paint.Align.CENTER);
            }
            tempPaint.setFilterBitmap(true);
            compRangePaintArray.put(compIdArray.get(i), tempPaint);
            compShortTextPaintArray.put(compIdArray.get(i), tempPaint);
            compLongTextPaintArray.put(compIdArray.get(i), tempPaint);
        }

        setThemeColors();
        digitalCalendar = Calendar.getInstance();
        date = new Date();
        // Reads -1 when the data store holds no condition.
        weatherCondition = pelteraData.getInt("weatherCondition", -1);
        // scaleAllImages later calls setWeather, which replaces this text through setTemp.
        currentTemp = "13°";
    }

    private Resources getResources() {
        return context.getResources();
    }

    /**
     * Sets the stroke width of paint, scaled from a 300px reference screen
     *
     * @param paint     is an object of type Paint that you are editing
     * @param thickness the desired thickness in float
     */
    private void setStrokeThickness(Paint paint, float thickness) {
        // Example: a thickness of 3 on a 450-pixel screen gives 450 / 300 × 3 = 4.5 pixels.
        float t = (screenSize / 300f) * thickness;
        paint.setStrokeWidth(t);
    }

    private void setDashedStroke(Paint paint, float dash, float space) {
        // Both intervals are scaled like stroke widths, so the dash pattern keeps its proportions
        // on any screen size; a phase of 0 starts with a dash.
        float[] intervals = {(screenSize / 300f) * dash, (screenSize / 300f) * space};
        paint.setPathEffect(new DashPathEffect(intervals, 0));
    }

    /**
     * Sets a normal blur on paint, scaled from a 300px reference screen; removes it when not positive
     *
     * @param paint     is an object of type Paint that you are editing
     * @param thickness the desired blur radius in float
     */
    private void setPaintBlur(Paint paint, float thickness) {
        // Example: 3 on a 400-pixel screen gives a radius of 4. Passing 0 or less removes any mask
        // filter, including the fixed blurs set in setupEverything.
        if (thickness > 0) {
            float t = (screenSize / 300f) * thickness;
            paint.setMaskFilter(new BlurMaskFilter(t, BlurMaskFilter.Blur.NORMAL));
        } else {
            paint.setMaskFilter(null);
        }
    }

    /*
    Just like setPaintBlur, but with BlurMaskFilter.Blur.SOLID
     */
    private void setPaintGlow(Paint paint, float thickness) {
        // SOLID keeps the shape at full strength and adds a blurred halo outside it, where NORMAL
        // blurs the shape itself. setGlowPaints adds and removes the glow through this method.
        if (thickness > 0) {
            float t = (screenSize / 300f) * thickness;
            paint.setMaskFilter(new BlurMaskFilter(t, BlurMaskFilter.Blur.SOLID));
        } else {
            paint.setMaskFilter(null);
        }
    }

    private void setThemeColors() {

        // Only loads values into fields. Nothing draws differently until the fields are passed to
        // setupOptions.
        backgroundColor = sharedPrefs.getInt("backgroundColorPicker", getResources().getColor(R.color.background));
        background1Color = sharedPrefs.getInt("background1ColorPicker", getResources().getColor(R.color.background1));
        background2Color = sharedPrefs.getInt("background2ColorPicker", getResources().getColor(R.color.background2));
        highlightColor = sharedPrefs.getInt("highlightColorPicker", getResources().getColor(R.color.highlight));
        highlight1Color = sharedPrefs.getInt("highlight1ColorPicker", getResources().getColor(R.color.highlight1));
        highlight2Color = sharedPrefs.getInt("highlight2ColorPicker", getResources().getColor(R.color.highlight2));
        led1Color = sharedPrefs.getInt("led1ColorPicker", getResources().getColor(R.color.led1));
        led2Color = sharedPrefs.getInt("led2ColorPicker", getResources().getColor(R.color.led2));
        glowColor = sharedPrefs.getInt("glowColorPicker", getResources().getColor(R.color.glow));
        glow1Color = sharedPrefs.getInt("glow1ColorPicker", getResources().getColor(R.color.glow1));
        glow2Color = sharedPrefs.getInt("glow2ColorPicker", getResources().getColor(R.color.glow2));
        numbersColor = sharedPrefs.getInt("numberColorPicker", getResources().getColor(R.color.numbers));
        secondsColor = sharedPrefs.getInt("secondsColorPicker", getResources().getColor(R.color.seconds));
        minutesColor = sharedPrefs.getInt("minutesColorPicker", getResources().getColor(R.color.minutes));
        hoursColor = sharedPrefs.getInt("hoursColorPicker", getResources().getColor(R.color.hours));
        textColor = sharedPrefs.getInt("textColorPicker", getResources().getColor(R.color.text));
        text1Color = sharedPrefs.getInt("text1ColorPicker", getResources().getColor(R.color.text1));
        text2Color = sharedPrefs.getInt("text2ColorPicker", getResources().getColor(R.color.text2));
        ambientColor = sharedPrefs.getInt("ambientColorPicker", getResources().getColor(R.color.ambient));
    }

    /**
     * Applies one color to the paints tied to optionCode; a code not listed here changes nothing.
     * Art bitmaps are white or grey and take a MULTIPLY filter, so each output pixel is color ×
     * pixel: white becomes the color and greys become darker shades of it. Text and icon paints
     * get setColor plus an SRC_ATOP filter, which fills every opaque icon pixel with the color.
     */
    public void setupOptions(int optionCode, int color) {

        // Tints the outline art, battery arcs, tick marks and ambient hands with one color.
        // resetHandsFilter later drops the hand filter when another mode is chosen.
        if (optionCode == AMBIENT_COLOR) {
            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            ambientColorTintPaint.setColorFilter(filter);
            ambientCircleCenterPaint.setColorFilter(filter);
            colorGlow1TintBitmapPaint.setColorFilter(filter);
            colorGlow2TintBitmapPaint.setColorFilter(filter);
            tickPaint.setColor(color);
            filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            clockHandBitmapPaint.setColorFilter(filter);
        }
        if (optionCode == BACKGROUND_COLOR) {
            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            backgroundColorTintPaint.setColorFilter(filter);
            backgroundColorTintPaint.setColor(color);
            // Alpha 65 of 255, about a quarter, makes the optional tint circle in
            // backgroundNonAmbient a translucent wash over the background art.
            backgroundColorTintPaint.setAlpha(65);
        }
        if (optionCode == BACKGROUND1_COLOR) {
            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            background1ColorTintPaint.setColorFilter(filter);
        }
        if (optionCode == BACKGROUND2_COLOR) {
            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            background2ColorTintPaint.setColorFilter(filter);
        }
        if (optionCode == HIGHLIGHT_COLOR) {
            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            colorHighlightTintBitmapPaint.setColorFilter(filter);
        }
        if (optionCode == HIGHLIGHT1_COLOR) {
            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            colorHighlight1TintBitmapPaint.setColorFilter(filter);
        }
        if (optionCode == HIGHLIGHT2_COLOR) {
            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            colorHighlight2TintBitmapPaint.setColorFilter(filter);
        }
        if (optionCode == LED1_COLOR) {
            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            colorLed1TintBitmapPaint.setColorFilter(filter);
        }
        if (optionCode == LED2_COLOR) {
            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            colorLed2TintBitmapPaint.setColorFilter(filter);
            // LED2 also colors the digital seconds text.
            digitalSecondsPaint.setColor(color);
        }
        // LED3 to LED6 change only the paint color and set no filter.
        if (optionCode == LED3_COLOR) {
            colorLed3TintBitmapPaint.setColor(color);
        }
        if (optionCode == LED4_COLOR) {
            colorLed4TintBitmapPaint.setColor(color);
        }
        if (optionCode == LED5_COLOR) {
            colorLed5TintBitmapPaint.setColor(color);
        }
        if (optionCode == LED6_COLOR) {
            colorLed6TintBitmapPaint.setColor(color);
        }
        if (optionCode == GLOW_COLOR) {
            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            colorGlowTintBitmapPaint.setColorFilter(filter);
        }
        if (optionCode == GLOW1_COLOR) {
            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            colorGlow1TintBitmapPaint.setColorFilter(filter);
        }
        if (optionCode == GLOW2_COLOR) {
            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            colorGlow2TintBitmapPaint.setColorFilter(filter);
        }
        if (optionCode == NUMBER_COLOR) {
            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            numbersBitmapPaint.setColorFilter(filter);
        }
        // Besides the second hand and its ring, this also fills the ranged-value complication arcs
        // with the seconds color.
        if (optionCode == SECONDS_COLOR) {
            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);

            colorSecondsTintBitmapPaint.setColorFilter(filter);
            compRangedValue2Paint.setColor(color);

            secondsOutterTintBitmapPaint.setColorFilter(filter);
        }
        if (optionCode == MINUTES_COLOR) {
            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            colorMinutesTintBitmapPaint.setColorFilter(filter);
        }
        if (optionCode == HOURS_COLOR) {
            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            colorHoursTintBitmapPaint.setColorFilter(filter);
        }
        // Colors the digital clock and the DIGITAL complication. The three complication arrays
        // share one Paint, so each pair of setColor and setColorFilter calls below lands on the
        // same object.
        if (optionCode == TEXT_COLOR) {
            digitalHourPaint.setColor(color);
            digitalAmPmPaint.setColor(color);
            complication2TextPaint.setColor(color);
            compRangePaintArray.get(COMPLICATION_DIGITAL).setColor(color);
            compLongTextPaintArray.get(COMPLICATION_DIGITAL).setColor(color);
            compShortTextPaintArray.get(COMPLICATION_DIGITAL).setColor(color);
            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            digitalBitmapPaint.setColorFilter(filter);
            compRangePaintArray.get(COMPLICATION_DIGITAL).setColorFilter(filter);
            compLongTextPaintArray.get(COMPLICATION_DIGITAL).setColorFilter(filter);
            compShortTextPaintArray.get(COMPLICATION_DIGITAL).setColorFilter(filter);
        }
        // Colors the battery and step text and icons, along with the WATCH and STEP complication
        // paints.
        if (optionCode == TEXT1_COLOR) {
            stepTextPaint.setColor(color);
            watchBatteryTextPaint.setColor(color);
            phoneBatteryTextPaint.setColor(color);
            batteryPercentPaint.setColor(color);
            complication1TextPaint.setColor(color);
            compRangePaintArray.get(COMPLICATION_STEP).setColor(color);
            compRangePaintArray.get(COMPLICATION_WATCH).setColor(color);
            compLongTextPaintArray.get(COMPLICATION_STEP).setColor(color);
            compLongTextPaintArray.get(COMPLICATION_WATCH).setColor(color);
            compShortTextPaintArray.get(COMPLICATION_STEP).setColor(color);
            compShortTextPaintArray.get(COMPLICATION_WATCH).setColor(color);
            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            watchBitmapPaint.setColorFilter(filter);
            phoneBitmapPaint.setColorFilter(filter);
            compRangePaintArray.get(COMPLICATION_STEP).setColorFilter(filter);
            compRangePaintArray.get(COMPLICATION_WATCH).setColorFilter(filter);
            compLongTextPaintArray.get(COMPLICATION_STEP).setColorFilter(filter);
            compLongTextPaintArray.get(COMPLICATION_WATCH).setColorFilter(filter);
            compShortTextPaintArray.get(COMPLICATION_STEP).setColorFilter(filter);
            compShortTextPaintArray.get(COMPLICATION_WATCH).setColorFilter(filter);
        }
        // Colors the date and weather text and the weather icon, along with the DATE and WEATHER
        // complication paints.
        if (optionCode == TEXT2_COLOR) {
            weatherTextPaint.setColor(color);
            date1Paint.setColor(color);
            date2Paint.setColor(color);
            compRangePaintArray.get(COMPLICATION_DATE).setColor(color);
            compRangePaintArray.get(COMPLICATION_WEATHER).setColor(color);
            compLongTextPaintArray.get(COMPLICATION_DATE).setColor(color);
            compLongTextPaintArray.get(COMPLICATION_WEATHER).setColor(color);
            compShortTextPaintArray.get(COMPLICATION_DATE).setColor(color);
            compShortTextPaintArray.get(COMPLICATION_WEATHER).setColor(color);
            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            weatherBitmapPaint.setColorFilter(filter);
            compRangePaintArray.get(COMPLICATION_DATE).setColorFilter(filter);
            compRangePaintArray.get(COMPLICATION_WEATHER).setColorFilter(filter);
            compLongTextPaintArray.get(COMPLICATION_DATE).setColorFilter(filter);
            compLongTextPaintArray.get(COMPLICATION_WEATHER).setColorFilter(filter);
            compShortTextPaintArray.get(COMPLICATION_DATE).setColorFilter(filter);
            compShortTextPaintArray.get(COMPLICATION_WEATHER).setColorFilter(filter);
        }
        if (optionCode == WALLPAPER_TINT_COLOR) {
            PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            clockHandTintBitmapPaint.setColorFilter(filter);
        }
        // Multiplies backgroundBitmapPaint, which draws most plain art layers and the hour and
        // minute shadows. White leaves them unchanged; the glow theme's medium grey darkens them.
        if (optionCode == GRAYSCALE_GLOW_COLOR) {
            PorterDuffColorFilter filter1 = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            backgroundBitmapPaint.setColorFilter(filter1);
        }
    }

    /**
     * Replaces clockHandBitmapPaint with a fresh white paint. This drops the AMBIENT_COLOR
     * multiply filter that outline mode puts on the ambient hands and the second-hand shadow.
     */
    private void resetHandsFilter() {

        clockHandBitmapPaint.reset();
        clockHandBitmapPaint = new Paint();
        clockHandBitmapPaint.setColor(Color.WHITE);
        clockHandBitmapPaint.setFilterBitmap(true);

    }

    /**
     * Full-color theme. It re-reads the saved colors, pushes them through setupOptions, sets the
     * backgroundBitmapPaint multiply to white (no change), and removes all glow.
     */
    public void setThemeOptions() {

        setThemeColors();
        setupOptions(BACKGROUND_COLOR, backgroundColor);
        setupOptions(BACKGROUND1_COLOR, background1Color);
        setupOptions(BACKGROUND2_COLOR, background2Color);
        setupOptions(HIGHLIGHT_COLOR, highlightColor);
        setupOptions(HIGHLIGHT1_COLOR, highlight1Color);
        setupOptions(HIGHLIGHT2_COLOR, highlight2Color);
        setupOptions(LED1_COLOR, led1Color);
        setupOptions(LED2_COLOR, led2Color);
        setupOptions(GLOW1_COLOR, glow1Color);
        setupOptions(GLOW2_COLOR, glow2Color);
        setupOptions(NUMBER_COLOR, numbersColor);
        setupOptions(SECONDS_COLOR, secondsColor);
        setupOptions(MINUTES_COLOR, minutesColor);
        setupOptions(HOURS_COLOR, hoursColor);
        setupOptions(TEXT_COLOR, textColor);
        setupOptions(TEXT1_COLOR, text1Color);
        setupOptions(TEXT2_COLOR, text2Color);
        setupOptions(GRAYSCALE_GLOW_COLOR, Color.WHITE);

        setGlowPaints(false);

    }

    /**
     * Fixed grey palette that ignores the saved colors. It does not re-read prefs, so the theme
     * fields keep their last loaded values.
     */
    private void setThemeOptionsGrey() {

        setupOptions(BACKGROUND_COLOR, getResources().getColor(R.color.darkgrey));
        setupOptions(BACKGROUND1_COLOR, getResources().getColor(R.color.darkgrey));
        setupOptions(BACKGROUND2_COLOR, getResources().getColor(R.color.darkgrey));
        setupOptions(HIGHLIGHT_COLOR, Color.WHITE);
        setupOptions(HIGHLIGHT1_COLOR, Color.LTGRAY);
        setupOptions(HIGHLIGHT2_COLOR, Color.WHITE);
        setupOptions(LED1_COLOR, getResources().getColor(R.color.lightgrey));
        setupOptions(LED2_COLOR, getResources().getColor(R.color.mediumgrey));
        setupOptions(GLOW1_COLOR, Color.LTGRAY);
        setupOptions(GLOW2_COLOR, Color.DKGRAY);
        setupOptions(NUMBER_COLOR, getResources().getColor(R.color.mediumgrey));
        setupOptions(SECONDS_COLOR, Color.WHITE);
        setupOptions(MINUTES_COLOR, Color.LTGRAY);
        setupOptions(HOURS_COLOR, Color.LTGRAY);
        setupOptions(TEXT_COLOR, Color.WHITE);
        setupOptions(TEXT1_COLOR,  Color.WHITE);
        setupOptions(TEXT2_COLOR, getResources().getColor(R.color.lightgrey));
        setupOptions(GRAYSCALE_GLOW_COLOR, Color.WHITE);

        setGlowPaints(false);

    }

    /**
     * Glow theme: dark greys for plates and LEDs, the saved ambient color for lines, hands,
     * numbers and text, then SOLID blurs from setGlowPaints. setThemeColors runs first so that
     * ambientColor holds the current pref.
     */
    private void setThemeOptionsGlow() {

        setThemeColors();
        setupOptions(BACKGROUND_COLOR, getResources().getColor(R.color.darkergrey));
        setupOptions(BACKGROUND1_COLOR, getResources().getColor(R.color.darkergrey));
        setupOptions(BACKGROUND2_COLOR, getResources().getColor(R.color.darkergrey));
        setupOptions(LED1_COLOR, getResources().getColor(R.color.darkergrey));
        setupOptions(LED2_COLOR, getResources().getColor(R.color.darkergrey));
        setupOptions(GLOW1_COLOR, ambientColor);
        setupOptions(GLOW2_COLOR, ambientColor);
        setupOptions(HIGHLIGHT_COLOR, getResources().getColor(R.color.mediumgrey));
        setupOptions(HIGHLIGHT1_COLOR, ambientColor);
        setupOptions(HIGHLIGHT2_COLOR, ambientColor);
        setupOptions(NUMBER_COLOR, ambientColor);
        setupOptions(SECONDS_COLOR, ambientColor);
        setupOptions(MINUTES_COLOR, ambientColor);
        setupOptions(HOURS_COLOR, ambientColor);
        setupOptions(TEXT_COLOR, ambientColor);
        setupOptions(TEXT1_COLOR, getResources().getColor(R.color.light_grey));
        setupOptions(TEXT2_COLOR, ambientColor);
        setupOptions(GRAYSCALE_GLOW_COLOR, getResources().getColor(R.color.mediumgrey));

        setGlowPaints(true);

    }

    /**
     * Adds a SOLID glow of 3 reference units to a fixed list of paints, or removes it, so
     * switching themes always undoes the glow. With glow off, this also removes the fixed
     * second-hand blur from setupEverything.
     */
    private void setGlowPaints(boolean glow) {

        if (glow) {

            setPaintGlow(colorGlowTintBitmapPaint, 3f);
            setPaintGlow(colorGlow1TintBitmapPaint, 3f);
            setPaintGlow(colorGlow2TintBitmapPaint, 3f);
            setPaintGlow(colorHighlight1TintBitmapPaint, 3f);
            setPaintGlow(colorHighlight2TintBitmapPaint, 3f);
            setPaintGlow(numbersBitmapPaint, 3f);
            setPaintGlow(colorSecondsTintBitmapPaint, 3f);
            setPaintGlow(colorMinutesTintBitmapPaint, 3f);
            setPaintGlow(colorHoursTintBitmapPaint, 3f);
            setPaintGlow(digitalHourPaint, 3f);
            setPaintGlow(digitalAmPmPaint, 3f);
            setPaintGlow(digitalSecondsPaint, 3f);
            setPaintGlow(digitalBitmapPaint, 3f);
            setPaintGlow(date1Paint, 3f);
            setPaintGlow(date2Paint, 3f);
            setPaintGlow(weatherTextPaint, 3f);
            setPaintGlow(compLongTextPaintArray.get(COMPLICATION_DIGITAL), 3f);
            setPaintGlow(compShortTextPaintArray.get(COMPLICATION_DIGITAL), 3f);

        } else {

            setPaintGlow(colorGlowTintBitmapPaint, 0);
            setPaintGlow(colorGlow1TintBitmapPaint, 0);
            setPaintGlow(colorGlow2TintBitmapPaint, 0);
            setPaintGlow(colorHighlight1TintBitmapPaint, 0);
            setPaintGlow(colorHighlight2TintBitmapPaint, 0);
            setPaintGlow(numbersBitmapPaint, 0);
            setPaintGlow(colorSecondsTintBitmapPaint, 0);
            setPaintGlow(colorMinutesTintBitmapPaint, 0);
            setPaintGlow(colorHoursTintBitmapPaint, 0);
            setPaintGlow(digitalHourPaint, 0);
            setPaintGlow(digitalAmPmPaint, 0);
            setPaintGlow(digitalSecondsPaint, 0);
            setPaintGlow(digitalBitmapPaint, 0);
            setPaintGlow(date1Paint, 0);
            setPaintGlow(date2Paint, 0);
            setPaintGlow(weatherTextPaint, 0);
            setPaintGlow(compLongTextPaintArray.get(COMPLICATION_DIGITAL), 0);
            setPaintGlow(compShortTextPaintArray.get(COMPLICATION_DIGITAL), 0);

        }

    }

    /**
     * Chooses a color set from three prefs: inAmbientMode first, then isAlwaysAmbient, then
     * screenMode. In either ambient state, outline mode (0) paints all text, icons and outlines in
     * the ambient color; grayscale (2) and glow (3) load their own themes; any other mode, such as
     * full color (1), loads the saved colors. Outside ambient it always loads the saved colors.
     * Every branch except outline first resets the hands paint, so an ambient tint does not carry
     * into color modes.
     */
    public void setAmbientScreenColors() {

        if (sharedPrefs.getBoolean("inAmbientMode", false)) {
            if (sharedPrefs.getInt("screenMode", 0) == OUTLINE_MODE) {
                // Outline mode keeps the current hands paint. The AMBIENT_COLOR call below puts
                // the ambient multiply filter on it.
                setColor(sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(SECONDS_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(TEXT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(TEXT1_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(TEXT2_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(AMBIENT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(GLOW1_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(GLOW2_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
            } else if (sharedPrefs.getInt("screenMode", 0) == GRAYSCALE_MODE) {
                resetHandsFilter();
                setThemeOptionsGrey();
            } else if (sharedPrefs.getInt("screenMode", 0) == GLOW_MODE) {
                resetHandsFilter();
                setThemeOptionsGlow();
            } else {
                resetHandsFilter();
                setThemeOptions();
            }
        } else if (sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
            if (sharedPrefs.getInt("screenMode", 0) == OUTLINE_MODE) {
                setColor(sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(SECONDS_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(TEXT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(TEXT1_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(TEXT2_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(AMBIENT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(GLOW1_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(GLOW2_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
            } else if (sharedPrefs.getInt("screenMode", 0) == GRAYSCALE_MODE) {
                resetHandsFilter();
                setThemeOptionsGrey();
            } else if (sharedPrefs.getInt("screenMode", 0) == GLOW_MODE) {
                resetHandsFilter();
                setThemeOptionsGlow();
            } else {
                resetHandsFilter();
                setThemeOptions();
            }
        } else {
            resetHandsFilter();
            setThemeOptions();
        }
    }

    /**
     * Uses NORMAL_TYPEFACE, so it must be called after setupEverything has loaded the fonts.
     */
    private Paint createTextPaint(int mainTextColor) {
        return createTextPaint(mainTextColor, NORMAL_TYPEFACE);
    }

    protected Paint createTextPaint(int textColor, Typeface typeFace) {
        Paint paint = new Paint();
        paint.setColor(textColor);
        paint.setTypeface(typeFace);
        paint.setAntiAlias(true);

        return paint;
    }

    /**
     * Sizes are in 300-pixel reference units and scaled by resetTextPaint, so 26 becomes 39 pixels
     * on a 450-pixel face. This must run after scaleAllImages; before that screenWidth is 0 and
     * every size would be 0.
     */
    public void setPaintTextSizes() {

        int textSize;

        // Forced to true, so the branch below always runs.
        isRound = true;

        if (isRound) {
            // Set round specific stuff here
            textSize = 15;
            resetTextPaint(date1Paint, textSize);
            textSize = 13;
            resetTextPaint(date2Paint, textSize);

        }

        textSize = 26;
        resetTextPaint(digitalHourPaint, textSize);

        textSize = 18;
        resetTextPaint(digitalAmPmPaint, textSize);

        textSize = 21;
        resetTextPaint(digitalSecondsPaint, textSize);

        textSize = 8;
        resetTextPaint(watchBatteryTextPaint, textSize);

        textSize = 8;
        resetTextPaint(phoneBatteryTextPaint, textSize);

        textSize = 17;
        resetTextPaint(weatherTextPaint, textSize);

        textSize = 16;
        resetTextPaint(stepTextPaint, textSize);

    }

    /**
     * Example: size 15 at a screenWidth of 360 gives 18 pixels. Callers use it to restore a base
     * size before resizePaintTextSize shrinks the text to fit.
     */
    private synchronized void resetTextPaint(Paint textPaint, int textSize) {

        textPaint.setTextSize(textSize * (screenWidth / 300f));

    }

    /**
     * Outline-mode helper that gives one color to every text paint, every icon filter and every
     * complication paint. Icon paints get SRC_ATOP, so each icon becomes a flat silhouette in that
     * color.
     */
    public void setColor(int color) {

        digitalHourPaint.setColor(color);
        digitalAmPmPaint.setColor(color);
        digitalSecondsPaint.setColor(color);
        date1Paint.setColor(color);
        date2Paint.setColor(color);
        batteryPercentPaint.setColor(color);
        watchBatteryTextPaint.setColor(color);
        phoneBatteryTextPaint.setColor(color);
        weatherTextPaint.setColor(color);
        stepTextPaint.setColor(color);

        complication1TextPaint.setColor(color);
        complication2TextPaint.setColor(color);

        PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);

        digitalBitmapPaint.setColorFilter(filter);
        watchBitmapPaint.setColorFilter(filter);
        phoneBitmapPaint.setColorFilter(filter);
        weatherBitmapPaint.setColorFilter(filter);

        for (int i = 0; i < COMPLICATION_IDS.length; i++) {

            // compIdArray turns the loop index into an id. Because one Paint sits in all three
            // arrays, each paint receives the same color and filter three times.
            compRangePaintArray.get(compIdArray.get(i)).setColor(color);
            compRangePaintArray.get(compIdArray.get(i)).setColorFilter(filter);
            compShortTextPaintArray.get(compIdArray.get(i)).setColor(color);
            compShortTextPaintArray.get(compIdArray.get(i)).setColorFilter(filter);
            compLongTextPaintArray.get(compIdArray.get(i)).setColor(color);
            compLongTextPaintArray.get(compIdArray.get(i)).setColorFilter(filter);

        }
    }

    /**
     * Zero-pads to two digits, so 7 becomes "07". Values of 100 or more keep all their digits.
     */
    private String formatTwoDigitNumber(int hour) {
        return String.format("%02d", hour);
    }

    /**
     * Maps the Calendar.AM_PM field to a label; any value other than Calendar.AM gives PM.
     */
    private String getAmPmString(int amPm) {
        return amPm == Calendar.AM ? digital_mAmString : digital_mPmString;
    }

    /**
     * Second setup step. drawClock is false while it runs, so onDraw draws only a placeholder
     * circle. It sets the square size and centre, derives scale from the mask art, applies colors,
     * lays out the complications as fractions of the screen, decodes and scales every artwork
     * layer, and loads the widget frame, icons and weather. Colors only touch paints, so they can
     * be applied before any bitmap is decoded.
     */
    public void scaleAllImages() {

        drawClock = false;

        // Width and height both equal screenSize, so every fraction below is taken of the same
        // side.
        screenWidth = screenSize;
        screenHeight = screenSize;
        mCenterX = screenSize / 2f;
        mCenterY = screenSize / 2f;

        // Must run before any scaleImage call, since scaleImage multiplies by scale.
        setImageScale(context.getResources(), R.drawable.watch_bg_mask);

        setThemeOptions();
        // Overrides the full-color theme set on the line above when a pref puts the face in an
        // ambient state.
        setAmbientScreenColors();

        compXCenterArray = new SparseArray<>(COMPLICATION_IDS.length);
        compYCenterArray = new SparseArray<>(COMPLICATION_IDS.length);
        compWidthArray = new SparseArray<>(COMPLICATION_IDS.length);
        compHeightArray = new SparseArray<>(COMPLICATION_IDS.length);

        rotationArray = new SparseArray<>(ROTATION_IDS.length);
        startRotationArray = new SparseArray<>(ROTATION_IDS.length);
        lineHeightArray = new SparseArray<>(animationLines);
        linePlacement1Array = new SparseArray<>(lineCapacity);
        linePlacement2Array = new SparseArray<>(lineCapacity);
        linePaintArray = new SparseArray<>(6);

        // The hands start at 0 with their sweep flag on, so an animated face swings them in from
        // 12 o'clock over its first frames.
        for (int i : ROTATION_IDS) {
            rotationArray.put(i, 0f);
        }
        for (int i : ROTATION_IDS) {
            startRotationArray.put(i, true);
        }

        // Positions and sizes are fractions of the screen side, so the layout scales with
        // screenSize. For example, on a 400-pixel face the DIGITAL centre is at x = 293.7, y =
        // 200.
        compXCenterArray.put(COMPLICATION_DIGITAL, screenWidth * 0.7342579f);
        compXCenterArray.put(COMPLICATION_DATE, screenWidth * 0.30997002f);
        compXCenterArray.put(COMPLICATION_WATCH, screenWidth * 0.44752625f);
        compXCenterArray.put(COMPLICATION_WEATHER, screenWidth * 0.5524738f);
        compXCenterArray.put(COMPLICATION_STEP, screenWidth * 0.3515517f);

        compYCenterArray.put(COMPLICATION_DIGITAL, screenHeight * 0.5f);
        compYCenterArray.put(COMPLICATION_DATE, screenHeight * 0.5f);
        compYCenterArray.put(COMPLICATION_WATCH, screenHeight * 0.35832083f);
        compYCenterArray.put(COMPLICATION_WEATHER, screenHeight * 0.74287856f);
        compYCenterArray.put(COMPLICATION_STEP, screenHeight * 0.6471589f);

        compWidthArray.put(COMPLICATION_DIGITAL, screenWidth * 0.19265367f);
        compWidthArray.put(COMPLICATION_DATE, screenWidth * 0.15142429f);
        compWidthArray.put(COMPLICATION_WATCH, screenWidth * 0.19265367f);
        compWidthArray.put(COMPLICATION_WEATHER, screenWidth * 0.1221889f);
        compWidthArray.put(COMPLICATION_STEP, screenWidth * 0.1694153f);

        compHeightArray.put(COMPLICATION_DIGITAL, screenHeight * 0.07796102f);
        compHeightArray.put(COMPLICATION_DATE, screenHeight * 0.04f);
        compHeightArray.put(COMPLICATION_WATCH, screenHeight * 0.07796102f);
        compHeightArray.put(COMPLICATION_WEATHER, screenHeight * 0.05397301f);
        compHeightArray.put(COMPLICATION_STEP, screenHeight * 0.062f);

        // Each layer is decoded at resource size and then multiplied by scale with filtering. With
        // avoidSmall false, every bitmap is resized, even one already at the right size.
        backgroundBitmap = scaleImage(BitmapFactory.decodeResource(
                getResources(), R.drawable.watch_bg_background), screenWidth, false);
        background2Bitmap = scaleImage(BitmapFactory.decodeResource(
                getResources(), R.drawable.watch_bg_background2), screenWidth, false);
        backgroundAmbientBitmap = scaleImage(BitmapFactory.decodeResource(
                getResources(), R.drawable.watch_bg_background_ambient), screenWidth, false);
        backgroundTopBitmap = scaleImage(BitmapFactory.decodeResource(
                getResources(), R.drawable.watch_bg_background_top), screenWidth, false);

        largeMarkersBitmap = scaleImage(BitmapFactory.decodeResource(
                getResources(), R.drawable.watch_bg_large_markers), screenWidth, false);
        largeMarkersColorBitmap = scaleImage(BitmapFactory.decodeResource(
                getResources(), R.drawable.watch_bg_large_markers_color), screenWidth, false);
        largeMarkersGlowBitmap = scaleImage(BitmapFactory.decodeResource(
                getResources(), R.drawable.watch_bg_large_markers_glow), screenWidth, false);
        smallMarkersBackBitmap = scaleImage(BitmapFactory.decodeResource(
                getResources(), R.drawable.watch_bg_small_markers_bg), screenWidth, false);
        numbersBitmap = scaleImage(BitmapFactory.decodeResource(
                getResources(), R.drawable.watch_bg_numbers), screenWidth, false);
        numbersColorBitmap = scaleImage(BitmapFactory.decodeResource(
                getResources(), R.drawable.watch_bg_numbers_color), screenWidth, false);
        numbersColorGlowBitmap = scaleImage(BitmapFactory.decodeResource(
                getResources(), R.drawable.watch_bg_numbers_color_glow), screenWidth, false);

        digitalPlateBitmap = scaleImage(BitmapFactory.decodeResource(
                getResources(), R.drawable.watch_comp_digital), screenWidth, false);
        datePlateBitmap = scaleImage(BitmapFactory.decodeResource(
                getResources(), R.drawable.watch_comp_date), screenWidth, false);
        datePlateColorBitmap = scaleImage(BitmapFactory.decodeResource(
                getResources(), R.drawable.watch_comp_date_color), screenWidth, false);
        datePlateAmbientBitmap = scaleImage(BitmapFactory.decodeResource(
                getResources(), R.drawable.watch_comp_date_ambient), screenWidth, false);
        batteryBackPlateBitmap = scaleImage(BitmapFactory.decodeResource(
                getResources(), R.drawable.watch_comp_battery_back), screenWidth, false);
        batteryTopBitmap = scaleImage(BitmapFactory.decodeResource(
                getResources(), R.drawable.watch_comp_battery_top), screenWidth, false);
        batteryPercentBitmap = scaleImage(BitmapFactory.decodeResource(
                getResources(), R.drawable.watch_comp_battery_both), screenWidth, false);
        batteryPercentTopBitmap = scaleImage(BitmapFactory.decodeResource(
                getResources(), R.drawable.watch_comp_battery_both_top), screenWidth, false);
        watchPercentBitmap = scaleImage(BitmapFactory.decodeResource(
                getResources(), R.drawable.watch_comp_battery_single), screenWidth, false);
        watchPercentTopBitmap = scaleImage(BitmapFactory.decodeResource(
                getResources(), R.drawable.watch_comp_battery_single_top), screenWidth, false);
        weatherPlateBitmap = scaleImage(BitmapFactory.decodeResource(
                getResources(), R.drawable.watch_comp_weather), screenWidth, false);
        stepPlateBitmap = scaleImage(BitmapFactory.decodeResource(
                getResources(), R.drawable.watch_comp_step), screenWidth, false);
        stepPlateColorBitmap = scaleImage(BitmapFactory.decodeResource(
                getResources(), R.drawable.watch_comp_step_color), screenWidth, false);

        hourHandBitmap = scaleImage(BitmapFactory.decodeResource(
                getResources(), R.drawable.watch_hand_hour), screenWidth, false);
        hourHandGlowBitmap = scaleImage(BitmapFactory.decodeResource(
                getResources(), R.drawable.watch_hand_hour_glow), screenWidth, false);

        minuteHandBitmap = scaleImage(BitmapFactory.decodeResource(
                getResources(), R.drawable.watch_hand_minute), screenWidth, false);
        minuteHandGlowBitmap = scaleImage(BitmapFactory.decodeResource(
                getResources(), R.drawable.watch_hand_minute_glow), screenWidth, false);

        secondHandBitmap = scaleImage(BitmapFactory.decodeResource(
                getResources(), R.drawable.watch_hand_second), screenWidth, false);
        secondHandGlowBitmap = scaleImage(BitmapFactory.decodeResource(
                getResources(), R.drawable.watch_hand_second_glow), screenWidth, false);

        hourHandAmbientBitmap = scaleImage(BitmapFactory.decodeResource(
                getResources(), R.drawable.watch_hand_hour_ambient), screenWidth, false);

        minuteHandAmbientBitmap = scaleImage(BitmapFactory.decodeResource(
                getResources(), R.drawable.watch_hand_minute_ambient), screenWidth, false);

        hourHandShadowBitmap = scaleImage(BitmapFactory.decodeResource(
                getResources(), R.drawable.watch_hand_hour_shadow), screenWidth, false);

        minuteHandShadowBitmap = scaleImage(BitmapFactory.decodeResource(
                getResources(), R.drawable.watch_hand_minute_shadow), screenWidth, false);

        secondHandShadowBitmap = scaleImage(BitmapFactory.decodeResource(
                getResources(), R.drawable.watch_hand_second_shadow), screenWidth, false);

        handCenterBitmap = scaleImage(BitmapFactory.decodeResource(
                getResources(), R.drawable.watch_hand_center), screenWidth, false);

        handCenterAmbientBitmap = scaleImage(BitmapFactory.decodeResource(
                getResources(), R.drawable.watch_hand_center_ambient), screenWidth, false);

        // Frame art for widget mode, chosen by the widgetImage pref.
        if (isWidget) {
            setupWidgetImage(sharedPrefs.getInt("widgetImage", 0));
        }

        // Icons are fitted inside a square: the watch and phone icons at 40 percent of the WATCH
        // complication height, the step icon at the full STEP height.
        watchIconBitmap = scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.watch_ic_watch),
                compHeightArray.get(COMPLICATION_WATCH) * 0.4f, true);
        phoneIconBitmap = scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.watch_ic_phone),
                compHeightArray.get(COMPLICATION_WATCH) * 0.4f, true);
        stepCounterBitmap = scaleBitmap(BitmapFactory.decodeResource(
                        context.getResources(), R.drawable.watch_ic_step_counter),
                compHeightArray.get(COMPLICATION_STEP), true);
        // Needs compHeightArray for the icon size, so it must stay after the layout above. It also
        // sets drawClock back to true on its way out.
        setWeather();

        // The mask that onDraw applies with DST_IN on every frame.
        canvasMaskBitmap = scaleImage(
                BitmapFactory.decodeResource(
                        context.getResources(), R.drawable.watch_bg_mask), screenWidth, false);

        // The offsets grow from the hour hand to the second hand, so each shadow falls further
        // down and to the right.
        hourShadowX = 10 * scale;
        hourShadowY = 10 * scale;
        minuteShadowX = 15 * scale;
        minuteShadowY = 15 * scale;
        secondShadowX = 20 * scale;
        secondShadowY = 20 * scale;

        // Drawing resumes only after every bitmap above exists.
        drawClock = true;
    }

    /**
     * Decodes the mask only to measure it. scale = screenWidth / mask width, for example 450 / 600
     * = 0.75, and the decoded mask is then recycled. backgroundBitmap serves as a temporary here
     * and is replaced later in scaleAllImages.
     */
    private void setImageScale(Resources resources, int id) {

        Log.d(TAG, "setImageScale()");

        backgroundBitmap = BitmapFactory.decodeResource(resources, id);
        scale = screenWidth / (float) backgroundBitmap.getWidth();
        recycleBitmap(backgroundBitmap);

    }

    /**
     * Multiplies both sides by scale and truncates to int, so every layer keeps its position
     * relative to the mask art. With avoidSmall true, a bitmap no wider than size + 1 is returned
     * unchanged; size plays no other part. Example: a 600 × 600 layer at scale 0.75 becomes 450 ×
     * 450.
     */
    private Bitmap scaleImage(Bitmap bitmap, int size, boolean avoidSmall) {

        if (avoidSmall) {

            if (bitmap.getWidth() > size + 1) {
                bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale),
                        (int) (bitmap.getHeight() * scale), true);

                return bitmap;
            } else {
                return bitmap;
            }
        } else {
            bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale),
                    (int) (bitmap.getHeight() * scale), true);

            return bitmap;
        }
    }


    /**
     * Frees every bitmap, then rebuilds through the widget path so that emptyWatch is loaded, and
     * leaves the object in live-wallpaper mode. Clearing the cached strings forces the date and
     * step text to be refitted to the new paints.
     */
    public void resetEverything() {

        recycleAllBitmaps();

        setWidget(true);
        createWatchWidget();
        setWidget(false);
        setLiveWallpaper(true);

        tempDate1 = "";
        tempDate2 = "";
        tempStep = "";

    }

    /**
     * Draws the last rendered frame and its frame art onto a wallpaper canvas; it does not render
     * a new frame. A wallpaperSize of 0 keeps the caller's x, and any other value centres the
     * watch horizontally. For a 2000-pixel-tall canvas and a 600-pixel frame, y is 50 + 300 = 350
     * for placement 2, 1320 − 300 = 1020 for placement 3, and 1720 − 300 = 1420 otherwise.
     */
    public void setLiveWallpaper(Canvas canvas, float x) {

        if (canvas != null) {

            try {

                if (sharedPrefs.getInt("wallpaperSize", 1) != 0) {
                    x = canvas.getWidth() / 2;
                }

                float y = 0;
                if (sharedPrefs.getInt("wallpaperPlacement", 2) == 2) { // top
                    y += canvas.getHeight() * 0.025f; // padding from top
                    y += emptyWatch.getHeight() / 2; // center math
                } else if (sharedPrefs.getInt("wallpaperPlacement", 2) == 3) { // middle
                    y = canvas.getHeight() * 0.66f;
                    y -= emptyWatch.getHeight() / 2; // center math
                } else { // bottom
                    y = canvas.getHeight() - (canvas.getHeight() * 0.14f); // padding from bottom
                    y -= emptyWatch.getHeight() / 2; // center math
                }

                // The face is drawn first so the frame art lands on top; both are centred on (x,
                // y).
                canvas.drawBitmap(palletBitmap, x - palletBitmap.getWidth() / 2,
                        y - palletBitmap.getHeight() / 2, backgroundPaint);
                canvas.drawBitmap(emptyWatch, x - emptyWatch.getWidth() / 2,
                        y - emptyWatch.getHeight() / 2, backgroundPaint);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                recycleAllBitmaps();
                setWidget(true);
                createWatchWidget();
                setWidget(false);
                setLiveWallpaper(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fits widgetBitmap to the display. When the shorter display side is larger than the bitmap,
     * the bitmap is returned as it is; otherwise it is scaled to a square of that side. Example: a
     * 1080 × 1920 display and a 1120-pixel bitmap give a 1080 × 1080 copy. Returns null if scaling
     * fails. It needs a widget-mode onDraw to have run first, because that is the only place
     * widgetBitmap is created.
     */
    public Bitmap getWidgetBitmap() {

        WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display d = w.getDefaultDisplay();
        Point size = new Point();
        d.getSize(size);
        int width = size.x;
        int height = size.y;

        if (smaller(width, height) > widgetBitmap.getWidth()) {
            return widgetBitmap;
        } else {
            try {
                return Bitmap.createScaledBitmap(widgetBitmap,
                        smaller(width, height), smaller(width, height), true);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Loads one of eight frame images, numbered 0 to 7, asking Utils for a size of 1.48 ×
     * screenSize so the frame surrounds the face. Any other number leaves emptyWatch unchanged.
     */
    public void setupWidgetImage(int whichWidget) {

        switch (whichWidget) {
            case 0:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_huawei, screenSize * 1.48f);
                break;
            case 1:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_diesel, screenSize * 1.48f);
                break;
            case 2:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_armani_2, screenSize * 1.48f);
                break;
            case 3:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_armani_1, screenSize * 1.48f);
                break;
            case 4:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_grayson, screenSize * 1.48f);
                break;
            case 5:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_sophie, screenSize * 1.48f);
                break;
            case 6:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_mavado, screenSize * 1.48f);
                break;
            case 7:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_huawei_2, screenSize * 1.48f);
                break;
        }

    }

    /**
     * Scales to an exact width and height without keeping the aspect ratio. Returns null if
     * scaling throws.
     */
    private Bitmap resizeBitmap(Bitmap bitmap, int newWidth, int newHeight) {

        try {
            bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
            return bitmap;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void drawTicks(Canvas canvas) {
        final float tickRotDegrees = (float) (2.0f * Math.PI / 12);
        final float tickOuterRadius = screenSize > 300 ? mCenterX : mCenterX;
        final float tickInnerRadius = screenSize > 300 ? mCenterX - 50 : mCenterX - 10;
        for (int tickIndex = 0; tickIndex < 12; tickIndex++) {
            float tickRot = tickRotDegrees * tickIndex;
            float innerX = (float) Math.sin(tickRot) * tickInnerRadius;
            float innerY = (float) -Math.cos(tickRot) * tickInnerRadius;
            float outerX = (float) Math.sin(tickRot) * tickOuterRadius;
            float outerY = (float) -Math.cos(tickRot) * tickOuterRadius;
            canvas.drawLine(mCenterX + innerX, mCenterY + innerY, mCenterX + outerX, mCenterY + outerY, tickPaint);
        }
    }

    /**
     * Renders one frame into palletBitmap. In widget mode it refreshes weather, frame art, colors
     * and time zones on every call, since widgets have no loop to pick up changes. The layers go
     * background (with most complications), date complication, hands, then the shape mask. The
     * result is then composed into widgetBitmap or shown in the ImageView.
     */
    public void onDraw() {

        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "onDraw");
        }

        if (isWidget) {
            setWeather();
            setupWidgetImage(sharedPrefs.getInt("widgetImage", 0));
            setAmbientScreenColors();
            setTimeZones();
        }

        if (drawClock) {

            // Updates the target angles and the animated angles in rotationArray before anything
            // reads them.
            setTime();

            if (isWatchfaceReady) {
                // Also sets drawAmbient, which drawCompBackground reads, so it has to run before
                // any complication is drawn in the frame.
                drawBackground(canvas);
            }
            // The date is drawn here, after the whole background. In the non-ambient background it
            // therefore sits above the background2, marker and top layers that cover the other
            // complications, and below the hands.
            if (drawComps()) {
                drawComplications(COMPLICATION_DATE, canvas);
            }
            drawAnalog(canvas);
        } else {
            // Draw a background circle while background is transparent
            canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, (canvas.getWidth() / 2) * 1, backgroundPaint);
        }

        // Mask the drawn watch to shape
        try {
            // Keeps only the pixels where the mask is opaque, cutting the square frame to the
            // face's shape. Exceptions are only logged, which leaves the frame unmasked.
            canvas.drawBitmap(canvasMaskBitmap, 0, 0, canvasMaskPaint);
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (isWidget) {
            // A new canvas of 1.4 × screenSize is made on every call. The extra room around the
            // face holds the frame art, which is drawn centred on top.
            widgetBitmap = Bitmap.createBitmap((int) (screenSize * 1.4),
                    (int) (screenSize * 1.4), Bitmap.Config.ARGB_8888);

            Canvas widgetCanvas = new Canvas(widgetBitmap);
            widgetCanvas.drawBitmap(palletBitmap, widgetCanvas.getWidth() / 2 - palletBitmap.getWidth() / 2,
                    widgetCanvas.getHeight() / 2 - palletBitmap.getHeight() / 2, backgroundPaint);
            widgetCanvas.drawBitmap(emptyWatch, widgetCanvas.getWidth() / 2 - emptyWatch.getWidth() / 2,
                    widgetCanvas.getHeight() / 2 - emptyWatch.getHeight() / 2, backgroundPaint);

        } else {

            if (!isLiveWallpaper) {
                if (imageView != null) {
                    imageView.setImageBitmap(palletBitmap);
                }
            }
        }

    }

    /**
     * In either ambient state, outline mode (0) takes the sparse ambient background and sets
     * drawAmbient. Every other case, glow and grayscale included, draws the full background.
     */
    private void drawBackground(Canvas canvas) {

        if (sharedPrefs.getBoolean("inAmbientMode", false)) {
            if (sharedPrefs.getInt("screenMode", 0) == OUTLINE_MODE) {
                drawAmbient = true;
                backgroundAmbient(canvas);
            } else {
                drawAmbient = false;
                backgroundNonAmbient(canvas);
            }
        } else if (sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
            if (sharedPrefs.getInt("screenMode", 0) == OUTLINE_MODE) {
                drawAmbient = true;
                backgroundAmbient(canvas);
            } else {
                drawAmbient = false;
                backgroundNonAmbient(canvas);
            }
        } else {
            drawAmbient = false;
            backgroundNonAmbient(canvas);
        }
    }

    /**
     * A black circle, then the complications other than the date in outline style, then the
     * outline art on top.
     */
    private void backgroundAmbient(Canvas canvas) {

        canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, (canvas.getWidth() / 2) * 1, backgroundPaint);

        if (drawComps()) {
            drawComps(canvas);
        }

        canvas.drawBitmap(backgroundAmbientBitmap, canvas.getWidth() / 2 - backgroundAmbientBitmap.getWidth() / 2,
                canvas.getHeight() / 2 - backgroundAmbientBitmap.getHeight() / 2, ambientColorTintPaint);

    }

    /**
     * Layers from bottom to top: base background, the optional translucent tint circle
     * (isBackground1Switch), complications, background2, small markers, top layer, large markers
     * with their color layer, then numbers. Everything drawn after drawComps covers the
     * complications wherever those layers are opaque.
     */
    private void backgroundNonAmbient(Canvas canvas) {

        canvas.drawBitmap(backgroundBitmap, canvas.getWidth() / 2 - backgroundBitmap.getWidth() / 2,
                canvas.getHeight() / 2 - backgroundBitmap.getHeight() / 2, backgroundBitmapPaint);

        if (sharedPrefs.getBoolean("isBackground1Switch", false)) {
            canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, (canvas.getWidth() / 2) * 1,
                    backgroundColorTintPaint);
        }

        if (drawComps()) {
            drawComps(canvas);
        }

        canvas.drawBitmap(background2Bitmap, canvas.getWidth() / 2 - background2Bitmap.getWidth() / 2,
                canvas.getHeight() / 2 - background2Bitmap.getHeight() / 2, backgroundBitmapPaint);

        canvas.drawBitmap(smallMarkersBackBitmap, canvas.getWidth() / 2 - smallMarkersBackBitmap.getWidth() / 2,
                canvas.getHeight() / 2 - smallMarkersBackBitmap.getHeight() / 2, colorHighlight2TintBitmapPaint);

        canvas.drawBitmap(backgroundTopBitmap, canvas.getWidth() / 2 - backgroundTopBitmap.getWidth() / 2,
                canvas.getHeight() / 2 - backgroundTopBitmap.getHeight() / 2, backgroundBitmapPaint);

        canvas.drawBitmap(largeMarkersBitmap, canvas.getWidth() / 2 - largeMarkersBitmap.getWidth() / 2,
                canvas.getHeight() / 2 - largeMarkersBitmap.getHeight() / 2, backgroundBitmapPaint);

        // The glow marker art is used only in glow mode while inAmbientMode is set; always-on
        // ambient keeps the color layer.
        if (sharedPrefs.getInt("screenMode", 0) == GLOW_MODE && sharedPrefs.getBoolean("inAmbientMode", false)) {
            canvas.drawBitmap(largeMarkersGlowBitmap, canvas.getWidth() / 2 - largeMarkersGlowBitmap.getWidth() / 2,
                    canvas.getHeight() / 2 - largeMarkersGlowBitmap.getHeight() / 2, colorHighlight1TintBitmapPaint);
        } else {
            canvas.drawBitmap(largeMarkersColorBitmap, canvas.getWidth() / 2 - largeMarkersColorBitmap.getWidth() / 2,
                    canvas.getHeight() / 2 - largeMarkersColorBitmap.getHeight() / 2, colorHighlight1TintBitmapPaint);
        }

        drawNumbers(canvas);

    }

    /**
     * Loads a complication's icon PNG from the app's data directory, in the folder
     * data/<package>/icons/. The file name is the part of SHARED_PREF_NAME before its first
     * underscore, followed by "_COMPLICATION_<NAME>_icon.png". BitmapFactory.decodeFile returns
     * null for a missing or unreadable file. An unknown id leaves the file null, so the catch logs
     * the error and null is returned.
     */
    private Bitmap getIcon(int complication) {

        File dir = new File(Environment.getDataDirectory() + "/data/" + context.getPackageName() + "/icons/");
        String[] compName = SHARED_PREF_NAME.split("_");
        File complicationIcon = null;
        Bitmap bitmap = null;

        switch (complication) {
            case COMPLICATION_DIGITAL:
                complicationIcon = new File(dir + "/" + compName[0] + "_COMPLICATION_DIGITAL_icon.png");
                break;
            case COMPLICATION_DATE:
                complicationIcon = new File(dir + "/" + compName[0] + "_COMPLICATION_DATE_icon.png");
                break;
            case COMPLICATION_WATCH:
                complicationIcon = new File(dir + "/" + compName[0] + "_COMPLICATION_WATCH_icon.png");
                break;
            case COMPLICATION_PHONE:
                complicationIcon = new File(dir + "/" + compName[0] + "_COMPLICATION_PHONE_icon.png");
                break;
            case COMPLICATION_WEATHER:
                complicationIcon = new File(dir + "/" + compName[0] + "_COMPLICATION_WEATHER_icon.png");
                break;
            case COMPLICATION_STEP:
                complicationIcon = new File(dir + "/" + compName[0] + "_COMPLICATION_STEP_icon.png");
                break;
        }

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bitmap = BitmapFactory.decodeFile(complicationIcon.getAbsolutePath(), options);
        } catch (Exception e) {

            e.printStackTrace();

        }

        return bitmap;
    }

    /**
     * Fits the bitmap inside a square of maxImageSize, keeping its aspect ratio; small bitmaps are
     * enlarged too. Example: 200 × 100 with a maximum of 50 gives a ratio of 0.25 and a 50 × 25
     * result. For a null bitmap the exception is logged and null is returned.
     */
    public Bitmap scaleBitmap(Bitmap bitmap, float maxImageSize, boolean filter) {
        try {
            float ratio = Math.min(
                    maxImageSize / bitmap.getWidth(),
                    maxImageSize / bitmap.getHeight());
            int width = Math.round(ratio * bitmap.getWidth());
            int height = Math.round(ratio * bitmap.getHeight());

            return Bitmap.createScaledBitmap(
                    bitmap, width,
                    height, filter);
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;

    }

    /**
     * Returns a window of at most charMax characters starting at startChar; text that already fits
     * is returned whole. Example: "ABCDEFGHIJ" with start 3 and max 4 gives "DEFG". A start past
     * the end throws, and the full text is returned.
     */
    private String getTickerText(String tempText, int startChar, int charMax) {

        if (tempText.length() > charMax) {
            try {
                tempText = tempText.substring(startChar, ((tempText.length() >= startChar + charMax ? startChar + charMax : tempText.length())));
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            } catch (StringIndexOutOfBoundsException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return tempText;
    }

    /**
     * When increment is 0, moves the ticker start forward by one, wrapping to 0 once it reaches
     * the last index; any other increment leaves it where it is. Example: for a length of 5, start
     * 3 becomes 4 and start 4 becomes 0.
     */
    private int setStartCharacter(String stringText, int startChar, int increment) {

        if (increment == 0) {
            if (startChar < stringText.length() - 1) {
                return startChar + 1;
            } else {
                return 0;
            }
        } else {
            return startChar;
        }
    }

    /**
     * Never enlarges the text, and leaves the paint at the fitted size, so callers call
     * resetTextPaint first to restore a base size. Example: 30-pixel text 130 pixels wide in a
     * 100-pixel box ends near 23, since text width scales with size. The return value is the final
     * size.
     */
    private float resizePaintTextSize(String text, float widthOfTextBox, Paint textPaint){

        float largestTextSize = textPaint.getTextSize();
        boolean done = false;

        // Shrink the text one step at a time until it fits the box
        while(!done){
            if ((textPaint.measureText(text) > widthOfTextBox)){
                largestTextSize = largestTextSize-1;
                textPaint.setTextSize(largestTextSize);
            } else {
                done = true;
            }
        }

        return largestTextSize;
    }

    /**
     * Draws the plate under a complication, centred on its stored centre. In ambient it draws thin
     * outline circles, or the date outline art, in the ambient tint; otherwise it draws the plate
     * art and its color layer. DIGITAL has no ambient plate, and PHONE draws nothing.
     */
    private void drawCompBackground(int complicationId, Canvas canvas, float X, float Y) {

        switch (complicationId) {
            case COMPLICATION_DIGITAL:
                if (!drawAmbient) {

                    canvas.drawBitmap(digitalPlateBitmap,
                            compXCenterArray.get(complicationId) - digitalPlateBitmap.getWidth() / 2,
                            compYCenterArray.get(complicationId) - digitalPlateBitmap.getHeight() / 2, background1ColorTintPaint);

                }

                break;
            case COMPLICATION_DATE:

                if (drawAmbient) {
                    canvas.drawBitmap(datePlateAmbientBitmap,
                            compXCenterArray.get(complicationId) - datePlateAmbientBitmap.getWidth() / 2,
                            compYCenterArray.get(complicationId) - datePlateAmbientBitmap.getHeight() / 2,
                            ambientColorTintPaint);
                } else {
                    canvas.drawBitmap(datePlateBitmap,
                            compXCenterArray.get(complicationId) - datePlateBitmap.getWidth() / 2,
                            compYCenterArray.get(complicationId) - datePlateBitmap.getHeight() / 2,
                            backgroundBitmapPaint);
                    canvas.drawBitmap(datePlateColorBitmap,
                            compXCenterArray.get(complicationId) - datePlateColorBitmap.getWidth() / 2,
                            compYCenterArray.get(complicationId) - datePlateColorBitmap.getHeight() / 2,
                            background2ColorTintPaint);
                }
                break;
            case COMPLICATION_WATCH:

                if (drawAmbient) {
                    // The circle radius is 40 percent of the battery art width; the step outline
                    // below uses 60 percent of its plate width.
                    canvas.drawCircle(compXCenterArray.get(complicationId), compYCenterArray.get(complicationId),
                            batteryTopBitmap.getWidth() * 0.4f, ambientColorTintPaint);
                } else {
                    canvas.drawBitmap(batteryBackPlateBitmap,
                            compXCenterArray.get(complicationId) - batteryBackPlateBitmap.getWidth() / 2,
                            compYCenterArray.get(complicationId) - batteryBackPlateBitmap.getHeight() / 2, colorHighlightTintBitmapPaint);
                    canvas.drawBitmap(batteryTopBitmap,
                            compXCenterArray.get(complicationId) - batteryTopBitmap.getWidth() / 2,
                            compYCenterArray.get(complicationId) - batteryTopBitmap.getHeight() / 2, backgroundBitmapPaint);
                }
                break;
            case COMPLICATION_PHONE:
                //Do nothing...
                break;
            case COMPLICATION_WEATHER:
                if (drawAmbient) {
                    canvas.drawCircle(compXCenterArray.get(complicationId), compYCenterArray.get(complicationId),
                            weatherPlateBitmap.getWidth() * 0.4f, ambientColorTintPaint);
                } else {
                    canvas.drawBitmap(weatherPlateBitmap,
                            compXCenterArray.get(complicationId) - weatherPlateBitmap.getWidth() / 2,
                            compYCenterArray.get(complicationId) - weatherPlateBitmap.getHeight() / 2, background2ColorTintPaint);
                }
                break;
            case COMPLICATION_STEP:
                if (drawAmbient) {
                    canvas.drawCircle(compXCenterArray.get(complicationId), compYCenterArray.get(complicationId),
                            stepPlateBitmap.getWidth() * 0.6f, ambientColorTintPaint);
                } else {
                    canvas.drawBitmap(stepPlateBitmap,
                            compXCenterArray.get(complicationId) - stepPlateBitmap.getWidth() / 2,
                            compYCenterArray.get(complicationId) - stepPlateBitmap.getHeight() / 2, backgroundBitmapPaint);
                    canvas.drawBitmap(stepPlateColorBitmap,
                            compXCenterArray.get(complicationId) - stepPlateColorBitmap.getWidth() / 2,
                            compYCenterArray.get(complicationId) - stepPlateColorBitmap.getHeight() / 2, colorLed1TintBitmapPaint);
                }
                break;
        }
    }

    /**
     * Draws one built-in complication. When its isThirdPartyComp* pref is set, it hands off to
     * drawThirdPartyComp instead, passing that complication's *_DATA pref split on underscores.
     * Each built-in complication has its own on/off switch: DIGITAL and DATE default to on, the
     * others to off.
     */
    private void drawComplications(int complicationId, Canvas canvas) {

        float compWidth = compWidthArray.get(complicationId);
        float compHeight = compHeightArray.get(complicationId);
        float compX = compXCenterArray.get(complicationId);
        float compY = compYCenterArray.get(complicationId);

        switch (complicationId) {
            case COMPLICATION_DIGITAL:
                if (!sharedPrefs.getBoolean("isThirdPartyCompDigital", false)) {
                    if (sharedPrefs.getBoolean("isDigitalSwitch", true)) {

                        drawCompBackground(complicationId, canvas, compX, compY);

                        // Reads the clock once and uses that reading for every field, so the
                        // seconds, minutes and hours in one frame come from the same instant.
                        long now = System.currentTimeMillis();
                        digitalCalendar.setTimeInMillis(now);
                        date.setTime(now);

                        String seconds = formatTwoDigitNumber(digitalCalendar.get(Calendar.SECOND));
                        String minutes = formatTwoDigitNumber(digitalCalendar.get(Calendar.MINUTE));
                        String hours;

                        if (sharedPrefs.getBoolean("isArmyTimeSwitch", false)) {
                            hours = formatTwoDigitNumber(digitalCalendar.get(Calendar.HOUR_OF_DAY));
                        } else {
                            // Calendar.HOUR is 0 at noon and midnight, which is shown as 12. A
                            // one-digit hour gets a leading space, so 9:05 is drawn as " 9:05" and
                            // keeps the same width.
                            int rawHour = digitalCalendar.get(Calendar.HOUR);
                            int hour = (rawHour == 0) ? 12 : rawHour;
                            hours = String.valueOf(hour);

                            if (hours.length() == 1) {
                                hours = " " + hours;
                            }
                        }

                        // The hours and minutes sit slightly left of and below the centre; the
                        // seconds go above it and AM/PM below.
                        canvas.drawText(hours + DIGITAL_COLON_STRING + minutes,
                                compX - (screenWidth * 0.0067466265f), compY + (screenHeight * 0.032233883f), digitalHourPaint);

                        // Seconds are drawn only outside ambient and never in widget mode.
                        if (!sharedPrefs.getBoolean("inAmbientMode", false) && !isWidget) {
                            canvas.drawText(seconds, compX, compY - (screenHeight * 0.06071964f), digitalSecondsPaint);

                        }

                        if (!sharedPrefs.getBoolean("isArmyTimeSwitch", false)) {
                            String amPmString = getAmPmString(digitalCalendar.get(Calendar.AM_PM));
                            canvas.drawText(amPmString, compX, compY + (screenHeight * 0.10194903f), digitalAmPmPaint);
                        }
                    }
                    break;
                } else {
                    drawThirdPartyComp(canvas, complicationId, sharedPrefs.getString("COMPLICATION_DIGITAL_DATA", "").split("_"));
                    break;
                }

            case COMPLICATION_DATE:
                if (!sharedPrefs.getBoolean("isThirdPartyCompDate", false)) {
                    if (sharedPrefs.getBoolean("isDateSwitch", true)) {

                        drawCompBackground(complicationId, canvas, compX, compY);
                        setDateStrings();

                        // Refits only when a string changes: reset to the base size (12, or 11 for
                        // the second line), then shrink to the complication width. Text sizes
                        // persist between frames, so an unchanged string keeps its fitted size.
                        if (!dateString1.equals(tempDate1)) {
                            resetTextPaint(date1Paint, 12);
                            resizePaintTextSize(dateString1, compWidth, date1Paint);
                            tempDate1 = dateString1;
                        }

                        if (!dateString2.equals(tempDate2)) {
                            resetTextPaint(date2Paint, 11);
                            resizePaintTextSize(dateString2, compWidth, date2Paint);
                            tempDate2 = dateString2;
                        }

                        canvas.drawText(dateString1, compX, compY, date1Paint);
                        canvas.drawText(dateString2, compX, compY + (screenHeight * 0.03f), date2Paint);
                    }

                    break;
                } else {
                    drawThirdPartyComp(canvas, complicationId, sharedPrefs.getString("COMPLICATION_DATE_DATA", "").split("_"));
                    break;
                }

            case COMPLICATION_WATCH:
                if (!sharedPrefs.getBoolean("isThirdPartyCompWatch", false)) {

                    // Three layouts. With both batteries on one dial, each arc covers at most 86
                    // to 86.5°; a single battery fills up to 187°. Example at 50 percent: the
                    // phone sweeps 43.25° from 161°, the watch 43° from −99°, and a watch shown
                    // alone sweeps 93.5° from 160°. With neither switch on, nothing is drawn.
                    if (sharedPrefs.getBoolean("isWatchSwitch", false) &&
                            sharedPrefs.getBoolean("isPhoneSwitch", false)) {

                        // Battery text that cannot be parsed counts as 100, through
                        // getBatteryPercent.
                        int watchBattery = getBatteryPercent(sharedPrefs.getString("watchBattery", "100%"));
                        int phoneBattery = getBatteryPercent(sharedPrefs.getString("phoneBattery", "100%"));

                        drawCompBackground(complicationId, canvas, compX, compY);

                        // Both branches draw the same layers and differ only in the paint used for
                        // the art: the ambient tint or backgroundBitmapPaint. The arcs go between
                        // the back art and the top art, so the top art frames them.
                        if (drawAmbient) {
                            canvas.drawBitmap(batteryPercentBitmap, compX - batteryPercentBitmap.getWidth() / 2,
                                    compY - batteryPercentBitmap.getHeight() / 2, ambientColorTintPaint);
                            canvas.drawArc(
                                    new RectF(compX - (screenWidth * 0.08953523f), compY - (screenHeight * 0.08953523f),
                                            compX + (screenWidth * 0.08953523f), compY + (screenHeight * 0.08953523f)),
                                    161, phoneBattery * 0.865f, false, colorGlow2TintBitmapPaint);
                            canvas.drawArc(
                                    new RectF(compX - (screenWidth * 0.08953523f), compY - (screenHeight * 0.08953523f),
                                            compX + (screenWidth * 0.08953523f), compY + (screenHeight * 0.08953523f)),
                                    -99, watchBattery * 0.86f, false, colorGlow1TintBitmapPaint);
                            canvas.drawBitmap(batteryPercentTopBitmap, compX - batteryPercentTopBitmap.getWidth() / 2,
                                    compY - batteryPercentTopBitmap.getHeight() / 2, ambientColorTintPaint);
                        } else {
                            canvas.drawBitmap(batteryPercentBitmap, compX - batteryPercentBitmap.getWidth() / 2,
                                    compY - batteryPercentBitmap.getHeight() / 2, backgroundBitmapPaint);
                            canvas.drawArc(
                                    new RectF(compX - (screenWidth * 0.08953523f), compY - (screenHeight * 0.08953523f),
                                            compX + (screenWidth * 0.08953523f), compY + (screenHeight * 0.08953523f)),
                                    161, phoneBattery * 0.865f, false, colorGlow2TintBitmapPaint);
                            canvas.drawArc(
                                    new RectF(compX - (screenWidth * 0.08953523f), compY - (screenHeight * 0.08953523f),
                                            compX + (screenWidth * 0.08953523f), compY + (screenHeight * 0.08953523f)),
                                    -99, watchBattery * 0.86f, false, colorGlow1TintBitmapPaint);
                            canvas.drawBitmap(batteryPercentTopBitmap, compX - batteryPercentTopBitmap.getWidth() / 2,
                                    compY - batteryPercentTopBitmap.getHeight() / 2, backgroundBitmapPaint);
                        }

                        // Each label is drawn on a canvas rotated about its anchor so it follows
                        // the dial, and save/restore keeps the rotation from reaching later
                        // drawing. When a percentage is shown, the icon moves left by half the
                        // text width and the number sits to the right of the anchor.
                        if (sharedPrefs.getBoolean("isPhonePercent", false)) {
                            canvas.save();
                            canvas.rotate(-67f, compX - (screenWidth * 0.045749623f),
                                    compY - (screenHeight * 0.020164918f));
                            canvas.drawText(String.valueOf(phoneBattery), compX - (screenWidth * 0.045749623f) + (phoneIconBitmap.getWidth() * 0.6f),
                                    compY - (screenHeight * 0.020164918f) + (phoneBatteryTextPaint.getTextSize() * 0.4f), phoneBatteryTextPaint);
                            canvas.drawBitmap(
                                    phoneIconBitmap,
                                    compX - (screenWidth * 0.045749623f) - (phoneIconBitmap.getWidth() / 2) - (phoneBatteryTextPaint.measureText(String.valueOf(phoneBattery)) / 2),
                                    compY - (screenHeight * 0.020164918f) - (phoneIconBitmap.getHeight() / 2),
                                    phoneBitmapPaint);
                            canvas.restore();
                        } else {
                            canvas.save();
                            canvas.rotate(-61.74f, compX - (screenWidth * 0.033733133f),
                                    compY - (screenHeight * 0.014617691f));
                            canvas.drawBitmap(
                                    phoneIconBitmap,
                                    compX - (screenWidth * 0.033733133f) - (phoneIconBitmap.getWidth() / 2),
                                    compY - (screenHeight * 0.014617691f) - (phoneIconBitmap.getHeight() / 2),
                                    phoneBitmapPaint);
                            canvas.restore();
                        }

                        if (sharedPrefs.getBoolean("isWatchPercent", false)) {

                            canvas.save();
                            canvas.rotate(30f, compX + (screenWidth * 0.027293853f),
                                    compY - (screenHeight * 0.0446027f));
                            canvas.drawText(String.valueOf(watchBattery), compX + (screenWidth * 0.027293853f) + (watchIconBitmap.getWidth() * 0.6f),
                                    compY - (screenHeight * 0.0446027f) + (watchBatteryTextPaint.getTextSize() * 0.4f), watchBatteryTextPaint);
                            canvas.drawBitmap(
                                    watchIconBitmap,
                                    compX + (screenWidth * 0.027293853f) - (watchIconBitmap.getWidth() / 2) - (watchBatteryTextPaint.measureText(String.valueOf(watchBattery)) / 2),
                                    compY - (screenHeight * 0.0446027f) - (watchIconBitmap.getHeight() / 2),
                                    watchBitmapPaint);
                            canvas.restore();
                        } else {
                            canvas.save();
                            canvas.rotate(29.21f, compX + (screenWidth * 0.022113943f),
                                    compY - (screenHeight * 0.032608695f));
                            canvas.drawBitmap(
                                    watchIconBitmap,
                                    compX + (screenWidth * 0.022113943f) - (watchIconBitmap.getWidth() / 2),
                                    compY - (screenHeight * 0.032608695f) - (watchIconBitmap.getHeight() / 2),
                                    watchBitmapPaint);
                            canvas.restore();
                        }

                    } else if (sharedPrefs.getBoolean("isWatchSwitch", false) &&
                            !sharedPrefs.getBoolean("isPhoneSwitch", false)) {

                        // Watch battery alone: the single-battery art with one longer arc, and the
                        // label rotated −14° about its anchor.
                        int watchBattery = getBatteryPercent(sharedPrefs.getString("watchBattery", "100%"));

                        drawCompBackground(complicationId, canvas, compX, compY);

                        if (drawAmbient) {
                            canvas.drawBitmap(watchPercentBitmap, compX - watchPercentBitmap.getWidth() / 2,
                                    compY - watchPercentBitmap.getHeight() / 2, ambientColorTintPaint);
                            canvas.drawArc(
                                    new RectF(compX - (screenWidth * 0.08953523f), compY - (screenHeight * 0.08953523f),
                                            compX + (screenWidth * 0.08953523f), compY + (screenHeight * 0.08953523f)),
                                    160, watchBattery * 1.87f, false, colorGlow1TintBitmapPaint);
                            canvas.drawBitmap(watchPercentTopBitmap, compX - watchPercentTopBitmap.getWidth() / 2,
                                    compY - watchPercentTopBitmap.getHeight() / 2, ambientColorTintPaint);
                        } else {
                            canvas.drawBitmap(watchPercentBitmap, compX - watchPercentBitmap.getWidth() / 2,
                                    compY - watchPercentBitmap.getHeight() / 2, backgroundBitmapPaint);
                            canvas.drawArc(
                                    new RectF(compX - (screenWidth * 0.08953523f), compY - (screenHeight * 0.08953523f),
                                            compX + (screenWidth * 0.08953523f), compY + (screenHeight * 0.08953523f)),
                                    160, watchBattery * 1.87f, false, colorGlow1TintBitmapPaint);
                            canvas.drawBitmap(watchPercentTopBitmap, compX - watchPercentTopBitmap.getWidth() / 2,
                                    compY - watchPercentTopBitmap.getHeight() / 2, backgroundBitmapPaint);
                        }

                        if (sharedPrefs.getBoolean("isWatchPercent", false)) {

                            canvas.save();
                            canvas.rotate(-14f, compX - (screenWidth * 0.008995502f),
                                    compY - (screenHeight * 0.027503747f));
                            canvas.drawText(String.valueOf(watchBattery), compX - (screenWidth * 0.008995502f) + (watchIconBitmap.getWidth() * 0.7f),
                                    compY - (screenHeight * 0.027503747f) + (watchBatteryTextPaint.getTextSize() * 0.4f), watchBatteryTextPaint);
                            canvas.drawBitmap(
                                    watchIconBitmap,
                                    compX - (screenWidth * 0.008995502f) - (watchIconBitmap.getWidth() * 0.7f) - (watchBatteryTextPaint.measureText(String.valueOf(watchBattery)) / 2),
                                    compY - (screenHeight * 0.027503747f) - (watchIconBitmap.getHeight() / 2),
                                    watchBitmapPaint);
                            canvas.restore();
                        } else {
                            canvas.save();
                            canvas.rotate(-14f, compX - (screenWidth * 0.008995502f),
                                    compY - (screenHeight * 0.027503747f));
                            canvas.drawBitmap(
                                    watchIconBitmap,
                                    compX - (screenWidth * 0.008995502f) - (watchIconBitmap.getWidth() / 2),
                                    compY - (screenHeight * 0.027503747f) - (watchIconBitmap.getHeight() / 2),
                                    watchBitmapPaint);
                            canvas.restore();
                        }

                    } else if (!sharedPrefs.getBoolean("isWatchSwitch", false) &&
                            sharedPrefs.getBoolean("isPhoneSwitch", false)) {

                        // Phone battery alone: the same layout as the watch-only case, using the
                        // phone value, the glow2 paint and the phone icon.
                        int phoneBattery = getBatteryPercent(sharedPrefs.getString("phoneBattery", "100%"));

                        drawCompBackground(complicationId, canvas, compX, compY);

                        if (drawAmbient) {

                            canvas.drawBitmap(watchPercentBitmap, compX - watchPercentBitmap.getWidth() / 2,
                                    compY - watchPercentBitmap.getHeight() / 2, ambientColorTintPaint);
                            canvas.drawArc(
                                    new RectF(compX - (screenWidth * 0.08953523f), compY - (screenHeight * 0.08953523f),
                                            compX + (screenWidth * 0.08953523f), compY + (screenHeight * 0.08953523f)),
                                    160, phoneBattery * 1.87f, false, colorGlow2TintBitmapPaint);
                            canvas.drawBitmap(watchPercentTopBitmap, compX - watchPercentTopBitmap.getWidth() / 2,
                                    compY - watchPercentTopBitmap.getHeight() / 2, ambientColorTintPaint);
                        } else {
                            canvas.drawBitmap(watchPercentBitmap, compX - watchPercentBitmap.getWidth() / 2,
                                    compY - watchPercentBitmap.getHeight() / 2, backgroundBitmapPaint);
                            canvas.drawArc(
                                    new RectF(compX - (screenWidth * 0.08953523f), compY - (screenHeight * 0.08953523f),
                                            compX + (screenWidth * 0.08953523f), compY + (screenHeight * 0.08953523f)),
                                    160, phoneBattery * 1.87f, false, colorGlow2TintBitmapPaint);
                            canvas.drawBitmap(watchPercentTopBitmap, compX - watchPercentTopBitmap.getWidth() / 2,
                                    compY - watchPercentTopBitmap.getHeight() / 2, backgroundBitmapPaint);
                        }

                        if (sharedPrefs.getBoolean("isPhonePercent", false)) {
                            canvas.save();
                            canvas.rotate(-14f, compX - (screenWidth * 0.008995502f),
                                    compY - (screenHeight * 0.027503747f));
                            canvas.drawText(String.valueOf(phoneBattery), compX - (screenWidth * 0.008995502f) + (phoneIconBitmap.getWidth() * 0.7f),
                                    compY - (screenHeight * 0.027503747f) + (phoneBatteryTextPaint.getTextSize() * 0.4f), phoneBatteryTextPaint);
                            canvas.drawBitmap(
                                    phoneIconBitmap,
                                    compX - (screenWidth * 0.008995502f) - (phoneIconBitmap.getWidth() * 0.7f) - (phoneBatteryTextPaint.measureText(String.valueOf(phoneBattery)) / 2),
                                    compY - (screenHeight * 0.027503747f) - (phoneIconBitmap.getHeight() / 2),
                                    phoneBitmapPaint);
                            canvas.restore();
                        } else {
                            canvas.save();
                            canvas.rotate(-14f, compX - (screenWidth * 0.008995502f),
                                    compY - (screenHeight * 0.027503747f));
                            canvas.drawBitmap(
                                    phoneIconBitmap,
                                    compX - (screenWidth * 0.008995502f) - (phoneIconBitmap.getWidth() / 2),
                                    compY - (screenHeight * 0.027503747f) - (phoneIconBitmap.getHeight() / 2),
                                    phoneBitmapPaint);
                            canvas.restore();
                        }
                    }
                    break;
                } else {

                    drawThirdPartyComp(canvas, complicationId, sharedPrefs.getString("COMPLICATION_WATCH_DATA", "").split("_"));
                    break;
                }

            case COMPLICATION_PHONE:
                // Just an empty case for phone, using WATCH
                break;

            case COMPLICATION_WEATHER:
                if (!sharedPrefs.getBoolean("isThirdPartyCompWeather", false)) {
                    if (sharedPrefs.getBoolean("isWeatherSwitch", false)) {

                        drawCompBackground(complicationId, canvas, compX, compY);

                        // The icon sits above the centre, with its bottom 10 percent of its height
                        // below it; the temperature is drawn underneath.
                        canvas.drawBitmap(weatherIconBitmap, compX - weatherIconBitmap.getWidth() / 2,
                                compY - weatherIconBitmap.getHeight() * 0.9f, weatherBitmapPaint);

                        canvas.drawText(currentTemp, compX, compY + (weatherTextPaint.getTextSize() * 0.9f), weatherTextPaint);
                    }

                    break;
                } else {
                    drawThirdPartyComp(canvas, complicationId, sharedPrefs.getString("COMPLICATION_WEATHER_DATA", "").split("_"));
                    break;
                }
            case COMPLICATION_STEP:
                if (!sharedPrefs.getBoolean("isThirdPartyCompStep", false)) {
                    if (sharedPrefs.getBoolean("isStepSwitch", false)) {

                        drawCompBackground(complicationId, canvas, compX, compY);
                        // The step count comes from the stepsTotal pref and is formatted with the
                        // locale's digit grouping, for example 12345 as "12,345" in English.
                        // Refitting runs only when that text changes.
                        stepsTotal = sharedPrefs.getInt("stepsTotal", 0);

                        String stepTotalString = NumberFormat.getNumberInstance(Locale.getDefault()).format(stepsTotal);

                        if (!stepTotalString.equals(tempStep)) {
                            resetTextPaint(stepTextPaint, 16);
                            resizePaintTextSize(stepTotalString, compWidth, stepTextPaint);
                            tempStep = stepTotalString;
                        }

                        canvas.drawBitmap(stepCounterBitmap, compX - stepCounterBitmap.getWidth() / 2,
                                compY - stepCounterBitmap.getHeight() * 0.9f, watchBitmapPaint);

                        // The count is drawn 1.2 text heights below the centre, clear of the icon
                        // drawn above it.
                        canvas.drawText(stepTotalString, compX, compY + (stepTextPaint.getTextSize() * 1.2f), stepTextPaint);
                    }

                    break;

                } else {

                    drawThirdPartyComp(canvas, complicationId, sharedPrefs.getString("COMPLICATION_STEP_DATA", "").split("_"));
                    break;

                }
        }
    }

    /**
     * propertyValues come from an underscore-separated pref in this order: hasIcon, top text,
     * bottom text, range value, range offset, range max, long-text flag. With fewer than 7 fields
     * the defaults hold, and nothing is drawn. An empty pref splits into one empty field, so it
     * also draws nothing. The last five fields are counted from the end, so underscores inside
     * the texts, which split them apart, are joined back into the top text.
     */
    private void drawThirdPartyComp(Canvas canvas, int complicationId, String[] propertyValues) {

        float compWidth = compWidthArray.get(complicationId);
        float compHeight = compHeightArray.get(complicationId);
        float compX = compXCenterArray.get(complicationId);
        float compY = compYCenterArray.get(complicationId);

        boolean hasIcon = false;
        boolean isLongText = false;
        String topText = "";
        String bottomText = "";
        float rangeValue = -1;
        float rangeOffset;
        float rangeMax = -1;

        // Example: "true_Battery_low_85%_50_-1_100_false" splits into 8 fields, so last = 7.
        // hasIcon is true, fields 1 and 2 rejoin as the top text "Battery_low", the bottom text is
        // "85%", the value 50, the offset −1, the maximum 100, and long text is off.
        if (propertyValues.length >= 7) {
            int last = propertyValues.length - 1;
            hasIcon = Boolean.parseBoolean(propertyValues[0]);

            isLongText = Boolean.parseBoolean(propertyValues[last]);
            topText = TextUtils.join("_", Arrays.copyOfRange(propertyValues, 1, last - 4));
            bottomText = propertyValues[last - 4];
            rangeValue = Float.parseFloat(propertyValues[last - 3]);
            rangeOffset = Float.parseFloat(propertyValues[last - 2]);
            rangeMax = Float.parseFloat(propertyValues[last - 1]);

            // An offset other than −1 shifts the range so it starts at 0: a negative offset adds
            // its size to rangeMax, and a positive one subtracts it. Example: an offset of −20 and
            // a maximum of 80 give 100. A negative value plus its own negation is 0, so such a
            // value draws an empty arc.
            if (rangeOffset != -1) {
                if (rangeOffset < 0) {
                    rangeMax = rangeMax + (rangeOffset * -1);
                } else {
                    rangeMax = rangeMax - rangeOffset;
                }
                if (rangeValue < 0) {
                    rangeValue = rangeValue + (rangeValue * -1);
                }
            }

        }
        Bitmap bitmap = null;
        if (hasIcon) {
            bitmap = getIcon(complicationId);
        }

        // The branches are tried in order: icon only, small image, long text, ranged value, then
        // short text. The first match draws and the rest are skipped. The two image types need a
        // loaded icon, so without one they fall through to the later branches.
        if (topText.equals("TYPE-ICON") && bitmap != null) {

            drawCompBackground(complicationId, canvas, compX, compY);

            if (bitmap != null) {

                bitmap = scaleBitmap(bitmap, compHeight * 1.75f, true);

                canvas.drawBitmap(
                        bitmap,
                        compX - (bitmap.getWidth() / 2),
                        compY - (bitmap.getHeight() / 2),
                        compShortTextPaintArray.get(complicationId));
            }
        } else if (topText.equals("TYPE-SMALL-IMAGE") && bitmap != null) {

            drawCompBackground(complicationId, canvas, compX, compY);

            if (bitmap != null) {

                float iconWidth = 0;

                // A small image is sized per complication as a fraction of the screen width, then
                // cut to 75 percent of that unless the bottom text is "1".
                switch (complicationId) {
                    case COMPLICATION_DIGITAL:
                        iconWidth = screenWidth * 0.18965517f;
                        break;
                    case COMPLICATION_DATE:
                        iconWidth = screenWidth * 0.06821589f;
                        break;
                    case COMPLICATION_WATCH:
                        iconWidth = screenWidth * 0.2383808f;
                        break;
                    case COMPLICATION_WEATHER:
                        iconWidth = screenWidth * 0.13643178f;
                        break;
                    case COMPLICATION_STEP:
                        iconWidth = screenWidth * 0.18965517f;
                        break;
                }

                if (bottomText.equals("1")) {
                    bitmap = scaleBitmap(bitmap, iconWidth, true);
                } else {
                    bitmap = scaleBitmap(bitmap, iconWidth * 0.75f, true);

                }

                // The color paint is used only when drawAmbient is false and the face is not in
                // always-on grayscale; otherwise the image is drawn desaturated.
                if (!drawAmbient && !(sharedPrefs.getInt("screenMode", 0) == GRAYSCALE_MODE && sharedPrefs.getBoolean("isAlwaysAmbient", false))) {
                    canvas.drawBitmap(bitmap, compX - (bitmap.getWidth() / 2), compY - (bitmap.getHeight() / 2), shortcutPaint);
                } else {
                    canvas.drawBitmap(bitmap, compX - (bitmap.getWidth() / 2), compY - (bitmap.getHeight() / 2), shortcutBWPaint);
                }

            }
        } else if (isLongText) {
            drawCompBackground(complicationId, canvas, compX, compY);
            if (topText.length() >= 1) {
                // setLongText wraps the top text into three lines of about 9 characters; when an
                // icon is present, only two lines fit below it. Each resize call starts from the
                // size the previous one left, so the paint ends at the smallest size any line
                // needed, and every line draws at that size.
                ArrayList<String> text = setLongText(topText, 9);
                if (bitmap != null) {
                    bitmap = scaleBitmap(bitmap, compHeight, true);
                    canvas.drawBitmap(bitmap, compX - (bitmap.getWidth() / 2),
                            compY - (bitmap.getHeight() * 1.2f), compLongTextPaintArray.get(complicationId));
                    if (text.get(1) != "") {
                        resetTextPaint(compLongTextPaintArray.get(complicationId), 15);
                        resizePaintTextSize(text.get(0), compWidth, compLongTextPaintArray.get(complicationId));
                        resizePaintTextSize(text.get(1), compWidth, compLongTextPaintArray.get(complicationId));
                        // The two lines sit 0.4 and 1.4 text heights below the centre, under the
                        // icon drawn above it.
                        canvas.drawText(text.get(0), compX, compY + compLongTextPaintArray.get(complicationId).getTextSize() * 0.4f, compLongTextPaintArray.get(complicationId));
                        canvas.drawText(text.get(1), compX, compY + compLongTextPaintArray.get(complicationId).getTextSize() * 1.4f, compLongTextPaintArray.get(complicationId));
                    } else {
                        resetTextPaint(compLongTextPaintArray.get(complicationId), 15);
                        resizePaintTextSize(text.get(0), compWidth, compLongTextPaintArray.get(complicationId));
                        canvas.drawText(text.get(0), compX, compY + compLongTextPaintArray.get(complicationId).getTextSize() * 0.3f, compLongTextPaintArray.get(complicationId));
                    }
                } else {
                    if (text.get(2) != "") {
                        resetTextPaint(compLongTextPaintArray.get(complicationId), 15);
                        resizePaintTextSize(text.get(0), compWidth, compLongTextPaintArray.get(complicationId));
                        resizePaintTextSize(text.get(1), compWidth, compLongTextPaintArray.get(complicationId));
                        resizePaintTextSize(text.get(2), compWidth, compLongTextPaintArray.get(complicationId));
                        // Three lines centred vertically: the first half a text height above the
                        // centre, the others 0.3 and 1.3 heights below it.
                        canvas.drawText(text.get(0), compX, compY - compLongTextPaintArray.get(complicationId).getTextSize() * 0.5f, compLongTextPaintArray.get(complicationId));
                        canvas.drawText(text.get(1), compX, compY + compLongTextPaintArray.get(complicationId).getTextSize() * 0.3f, compLongTextPaintArray.get(complicationId));
                        canvas.drawText(text.get(2), compX, compY + compLongTextPaintArray.get(complicationId).getTextSize() * 1.3f, compLongTextPaintArray.get(complicationId));
                    } else if (text.get(1) != "") {
                        resetTextPaint(compLongTextPaintArray.get(complicationId), 15);
                        resizePaintTextSize(text.get(0), compWidth, compLongTextPaintArray.get(complicationId));
                        resizePaintTextSize(text.get(1), compWidth, compLongTextPaintArray.get(complicationId));
                        canvas.drawText(text.get(0), compX, compY - compLongTextPaintArray.get(complicationId).getTextSize() * 0.2f, compLongTextPaintArray.get(complicationId));
                        canvas.drawText(text.get(1), compX, compY + compLongTextPaintArray.get(complicationId).getTextSize() * 0.9f, compLongTextPaintArray.get(complicationId));
                    } else {
                        resetTextPaint(compLongTextPaintArray.get(complicationId), 15);
                        resizePaintTextSize(text.get(0), compWidth, compLongTextPaintArray.get(complicationId));
                        canvas.drawText(text.get(0), compX, compY + compLongTextPaintArray.get(complicationId).getTextSize() * 0.3f, compLongTextPaintArray.get(complicationId));
                    }
                }


            }
        } else if (rangeValue != -1) {

            drawCompBackground(complicationId, canvas, compX, compY);

            if (Build.VERSION.SDK_INT >= 21) {
                // The arc spans 340° from −80°, leaving a 20° gap centred on 12 o'clock; sweep is
                // the value's share of that span. Example: a value of 25 out of 100 gives 85°. The
                // drawArc overload that takes four floats needs API 21, so older devices show only
                // the text.
                float sweep = (340.0f / rangeMax) * rangeValue;
                float radius = compWidth * 0.45f;

                if (!drawAmbient) {
                    canvas.drawArc(compX - radius, compY - radius, compX + radius,
                            compY + radius, -80,
                            340, false, compRangedValue1Paint);
                }

                canvas.drawArc(compX - radius, compY - radius, compX + radius,
                        compY + radius, -80,
                        sweep, false, compRangedValue2Paint);
            }

            if (hasIcon) {
                bitmap = getIcon(complicationId);
            }

            // With an icon, the top text goes below the icon. Without one, the top and bottom
            // texts sit above and below the centre, each fitted to 60 percent of the width.
            if (bitmap != null) {
                bitmap = scaleBitmap(bitmap, compHeight * 0.8f, true);
                resetTextPaint(compRangePaintArray.get(complicationId), 15);
                resizePaintTextSize(topText, compWidth * 0.6f, compRangePaintArray.get(complicationId));
                canvas.drawBitmap(bitmap, compX - (bitmap.getWidth() / 2),
                        compY - (bitmap.getHeight() * 1.0f), compRangePaintArray.get(complicationId));
                canvas.drawText(topText, compX, compY + compRangePaintArray.get(complicationId).getTextSize() * 1.0f, compRangePaintArray.get(complicationId));

            } else {
                resetTextPaint(compRangePaintArray.get(complicationId), 15);
                resizePaintTextSize(topText, compWidth * 0.6f, compRangePaintArray.get(complicationId));
                canvas.drawText(topText, compX, compY - compRangePaintArray.get(complicationId).getTextSize() * 0.3f, compRangePaintArray.get(complicationId));
                resetTextPaint(compRangePaintArray.get(complicationId), 15);
                resizePaintTextSize(bottomText, compWidth * 0.6f, compRangePaintArray.get(complicationId));
                canvas.drawText(bottomText, compX, compY + compRangePaintArray.get(complicationId).getTextSize() * 0.9f, compRangePaintArray.get(complicationId));
            }

        } else if (topText.length() >= 1) {

            // Short text uses the same layout as the ranged case without the arc, fitted to the
            // full width.
            drawCompBackground(complicationId, canvas, compX, compY);

            if (hasIcon) {
                bitmap = getIcon(complicationId);
            }
            if (bitmap != null) {
                bitmap = scaleBitmap(bitmap, compHeight, true);
                resetTextPaint(compShortTextPaintArray.get(complicationId), 15);
                resizePaintTextSize(topText, compWidth, compShortTextPaintArray.get(complicationId));
                canvas.drawBitmap(bitmap, compX - (bitmap.getWidth() / 2),
                        compY - (bitmap.getHeight() * 1.0f), compShortTextPaintArray.get(complicationId));
                canvas.drawText(topText, compX, compY + compShortTextPaintArray.get(complicationId).getTextSize() * 1.0f, compShortTextPaintArray.get(complicationId));
            } else {
                resetTextPaint(compShortTextPaintArray.get(complicationId), 15);
                resizePaintTextSize(topText, compWidth, compShortTextPaintArray.get(complicationId));
                resizePaintTextSize(bottomText, compWidth, compShortTextPaintArray.get(complicationId));
                canvas.drawText(topText, compX, compY - compShortTextPaintArray.get(complicationId).getTextSize() * 0.3f, compShortTextPaintArray.get(complicationId));
                canvas.drawText(bottomText, compX, compY + compShortTextPaintArray.get(complicationId).getTextSize() * 0.9f, compShortTextPaintArray.get(complicationId));
            }
        }
    }

    /**
     * Greedy word wrap. Non-empty text gives exactly three lines, with missing lines as ""; empty
     * text gives an empty list. A word fits if the line length plus the word length is within
     * charMax; the joining space is not counted, so a line can reach charMax + 1. A word longer
     * than charMax still takes a line of its own, and words left after the third line are dropped.
     * With 9, "Heavy rain later today" gives "Heavy rain", "later", "today".
     */
    private ArrayList<String> setLongText(String tempText, int charMax) {

        ArrayList<String> line = new ArrayList<>();
        ArrayList<String> words = new ArrayList<>(Arrays.asList(tempText.split(" ")));

        if (tempText.length() >= 1) {

            for (int count = 0; count < 3; count++) {

                StringBuilder lineText = new StringBuilder();
                ArrayList<Integer> indices = new ArrayList<>();
                boolean wordsFit = true;

                if (words.size() >= 1) {

                    for (int i = 0; i < words.size(); i++) {

                        if (lineText.length() == 0 && wordsFit) {
                            lineText.append(words.get(i));
                            indices.add(i);
                        } else if (lineText.length() + words.get(i).length() <= charMax && wordsFit) {
                            lineText.append(" ").append(words.get(i));
                            indices.add(i);
                        } else {
                            // Once one word fails to fit, wordsFit stays false for the rest of this
                            // line. Later short words are not pulled forward, so word order is
                            // kept.
                            wordsFit = false;
                        }
                    }
                    if (indices.size() >= 1) {
                        Collections.reverse(indices);
                        for (Integer value : indices) {
                            // Removes from the end so the earlier indices stay valid. The int cast
                            // selects remove(int index) rather than remove(Object).
                            words.remove((int) value);
                        }
                    }
                }
                if (lineText.length() >= 1) {
                    line.add(lineText.toString());
                } else {
                    line.add("");
                }
            }
        }
        return line;
    }

    /**
     * Outside ambient, complications are always drawn. In ambient they are drawn only when
     * isDrawCompsSwitch, which defaults to true, allows it.
     */
    private boolean drawComps() {
        return !sharedPrefs.getBoolean("inAmbientMode", false)
                || sharedPrefs.getBoolean("isDrawCompsSwitch", true);
    }

    /**
     * Draws every complication except DATE, which onDraw draws later, above the background layers.
     */
    private void drawComps(Canvas canvas) {

        drawComplications(COMPLICATION_DIGITAL, canvas);
        drawComplications(COMPLICATION_WATCH, canvas);
        drawComplications(COMPLICATION_WEATHER, canvas);
        drawComplications(COMPLICATION_STEP, canvas);
    }

    /**
     * Turns the analog calendar's time into degrees clockwise from 12. The hour hand moves 30° per
     * hour plus 0.5° per minute, cast to int; the minute hand 6° per whole minute; the second hand
     * 6° per second, counting milliseconds only when isSmoothSwitch is on. Example at 3:45:12.5:
     * hour (int)(90 + 22.5) = 112, minute 270, second 75 when smooth or 72 when stepped.
     */
    private void setTime() {

        analogCalendar.setTimeInMillis(System.currentTimeMillis());

        int hours = analogCalendar.get(Calendar.HOUR);
        int minutes = analogCalendar.get(Calendar.MINUTE);
        float seconds = analogCalendar.get(Calendar.SECOND) + analogCalendar.get(Calendar.MILLISECOND) / 1000f;

        hourRotation = (int) ((hours * 30) + (minutes * 0.5f));

        minuteRotation = minutes * 6;

        if (sharedPrefs.getBoolean("isSmoothSwitch", false)) {
            secondRotation = seconds * 6f;
        } else {
            secondRotation = (analogCalendar.get(Calendar.SECOND)) * 6f;
        }

        for (int i : ROTATION_IDS) {
            setRotation(i);
        }
    }

    /**
     * In interactive mode, zeroes the hands and restarts their sweep. In ambient, puts the hands
     * straight at the current targets.
     */
    private void resetAnimations() {

        if (!sharedPrefs.getBoolean("inAmbientMode", false)) {
            for (int i : ROTATION_IDS) {
                rotationArray.put(i, 0f);
            }
            for (int i : ROTATION_IDS) {
                startRotationArray.put(i, true);
            }
        } else {
            rotationArray.put(ROTATION_HOUR, hourRotation);
            rotationArray.put(ROTATION_MINUTE, minuteRotation);
            rotationArray.put(ROTATION_SECOND, secondRotation);
        }
    }

    /**
     * Moves one hand toward its target. The hand jumps straight to the target once its sweep has
     * ended, when animation is off, in widget mode, or in always-on ambient. Otherwise it advances
     * by getSpeed each frame and ends the sweep when the next step would reach or pass the target.
     * Example for a target of 95: 0 → 20 → 30 → 39, with smaller steps as it nears. The sweep only
     * moves upward, so a target below the current angle ends it at once.
     */
    private void setRotation(int rotationId) {

        switch (rotationId) {
            case ROTATION_HOUR:
                if (!startRotationArray.get(rotationId) ||
                        !sharedPrefs.getBoolean("isAnalogAnimated", false) ||
                        isWidget ||
                        sharedPrefs.getBoolean("isAlwaysAmbient", false)) {

                    rotationArray.put(rotationId, hourRotation);

                } else if (rotationArray.get(rotationId) +
                        getSpeed(rotationArray.get(rotationId), hourRotation) < hourRotation) {

                    rotationArray.put(rotationId, rotationArray.get(rotationId) +
                            getSpeed(rotationArray.get(rotationId), hourRotation));
                } else {

                    startRotationArray.put(rotationId, false);
                    rotationArray.put(rotationId, hourRotation);
                }
                break;
            case ROTATION_MINUTE:

                if (!startRotationArray.get(rotationId) ||
                        !sharedPrefs.getBoolean("isAnalogAnimated", false) ||
                        isWidget ||
                        sharedPrefs.getBoolean("isAlwaysAmbient", false)) {

                    rotationArray.put(rotationId, minuteRotation);

                } else if (rotationArray.get(rotationId) +
                        getSpeed(rotationArray.get(rotationId), minuteRotation) < minuteRotation) {

                    rotationArray.put(rotationId, rotationArray.get(rotationId) +
                            getSpeed(rotationArray.get(rotationId), minuteRotation));

                } else {

                    startRotationArray.put(rotationId, false);
                    rotationArray.put(rotationId, minuteRotation);
                }
                break;
            case ROTATION_SECOND:

                if (!startRotationArray.get(rotationId) ||
                        !sharedPrefs.getBoolean("isAnalogAnimated", false) ||
                        isWidget ||
                        sharedPrefs.getBoolean("isAlwaysAmbient", false)) {

                    rotationArray.put(rotationId, secondRotation);
                } else if (rotationArray.get(rotationId) +
                        getSpeed(rotationArray.get(rotationId), secondRotation) < secondRotation) {

                    rotationArray.put(rotationId, rotationArray.get(rotationId) +
                            getSpeed(rotationArray.get(rotationId), secondRotation));
                } else {

                    startRotationArray.put(rotationId, false);
                    rotationArray.put(rotationId, secondRotation);
                }
                break;
        }
    }

    /**
     * Makes the same state choice as drawBackground. Outline mode in either ambient state draws
     * only hour and minute outlines; every other case draws the full hands.
     */
    private void drawAnalog(Canvas canvas) {

        if (sharedPrefs.getBoolean("isAnalogSwitch", true)) {
            if (sharedPrefs.getBoolean("inAmbientMode", false)) {
                if (sharedPrefs.getInt("screenMode", 0) == OUTLINE_MODE) {
                    analogAmbient(canvas, rotationArray.get(ROTATION_HOUR), rotationArray.get(ROTATION_MINUTE));
                } else {
                    analogNonAmbient(canvas, rotationArray.get(ROTATION_HOUR), rotationArray.get(ROTATION_MINUTE), rotationArray.get(ROTATION_SECOND));
                }
            } else if (sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
                if (sharedPrefs.getInt("screenMode", 0) == OUTLINE_MODE) {
                    analogAmbient(canvas, rotationArray.get(ROTATION_HOUR), rotationArray.get(ROTATION_MINUTE));
                } else {
                    analogNonAmbient(canvas, rotationArray.get(ROTATION_HOUR), rotationArray.get(ROTATION_MINUTE), rotationArray.get(ROTATION_SECOND));
                }
            } else {
                analogNonAmbient(canvas, rotationArray.get(ROTATION_HOUR), rotationArray.get(ROTATION_MINUTE), rotationArray.get(ROTATION_SECOND));
            }
        }
    }

    /**
     * Each hand rotates about a pivot at its horizontal middle and 90.68 percent of its height,
     * and the pivot is then moved onto the face centre, so the hand turns around the centre. The
     * matrix takes the colored hand's size while drawing the ambient bitmap, so the two must have
     * the same dimensions.
     */
    private void analogAmbient(Canvas canvas, float hourRotation, float minuteRotation) {

        handHourMatrix.reset();
        handHourMatrix.setRotate(hourRotation, hourHandBitmap.getWidth() / 2, hourHandBitmap.getHeight() * 0.9068323F);
        handHourMatrix.postTranslate(mCenterX - hourHandBitmap.getWidth() / 2, mCenterY - hourHandBitmap.getHeight() * 0.9068323F);
        canvas.drawBitmap(hourHandAmbientBitmap, handHourMatrix, clockHandBitmapPaint);

        handMinuteMatrix.reset();
        handMinuteMatrix.setRotate(minuteRotation, minuteHandBitmap.getWidth() / 2, minuteHandBitmap.getHeight() * 0.9068323F);
        handMinuteMatrix.postTranslate(mCenterX - minuteHandBitmap.getWidth() / 2, mCenterY - minuteHandBitmap.getHeight() * 0.9068323F);
        canvas.drawBitmap(minuteHandAmbientBitmap, handMinuteMatrix, clockHandBitmapPaint);

        canvas.drawBitmap(handCenterAmbientBitmap, canvas.getWidth() / 2 - handCenterAmbientBitmap.getWidth() / 2,
                canvas.getHeight() / 2 - handCenterAmbientBitmap.getHeight() / 2, ambientColorTintPaint);

    }

    /**
     * For each hand the shadow is drawn first, offset down and right, and then the hand, so the
     * hand covers its shadow. The order is hour, minute, centre cap, then the second hand, which
     * lands above the cap and is left out in ambient and widget mode. Glow bitmaps replace the
     * hands only in glow mode while inAmbientMode is set.
     */
    private void analogNonAmbient(Canvas canvas, float hourRotation, float minuteRotation, float secondRotation) {

        handHourMatrixShadow.reset();
        handHourMatrix.reset();
        handHourMatrixShadow.setRotate(hourRotation, hourHandShadowBitmap.getWidth() / 2, hourHandShadowBitmap.getHeight() * 0.9068323F);
        handHourMatrix.setRotate(hourRotation, hourHandBitmap.getWidth() / 2, hourHandBitmap.getHeight() * 0.9068323F);
        handHourMatrixShadow.postTranslate(mCenterX - hourHandShadowBitmap.getWidth() / 2 + hourShadowX, mCenterY - hourHandShadowBitmap.getHeight() * 0.9068323F + hourShadowY);
        handHourMatrix.postTranslate(mCenterX - hourHandBitmap.getWidth() / 2, mCenterY - hourHandBitmap.getHeight() * 0.9068323F);
        canvas.drawBitmap(hourHandShadowBitmap, handHourMatrixShadow, backgroundBitmapPaint);
        if (sharedPrefs.getInt("screenMode", 0) == GLOW_MODE && sharedPrefs.getBoolean("inAmbientMode", false)) {
            canvas.drawBitmap(hourHandGlowBitmap, handHourMatrix, colorHoursTintBitmapPaint);
        } else {
            canvas.drawBitmap(hourHandBitmap, handHourMatrix, colorHoursTintBitmapPaint);
        }

        handMinuteMatrixShadow.reset();
        handMinuteMatrix.reset();
        handMinuteMatrixShadow.setRotate(minuteRotation, minuteHandShadowBitmap.getWidth() / 2, minuteHandShadowBitmap.getHeight() * 0.9068323F);
        handMinuteMatrix.setRotate(minuteRotation, minuteHandBitmap.getWidth() / 2, minuteHandBitmap.getHeight() * 0.9068323F);
        handMinuteMatrixShadow.postTranslate(mCenterX - minuteHandShadowBitmap.getWidth() / 2 + minuteShadowX, mCenterY - minuteHandShadowBitmap.getHeight() * 0.9068323F + minuteShadowY);
        handMinuteMatrix.postTranslate(mCenterX - minuteHandBitmap.getWidth() / 2, mCenterY - minuteHandBitmap.getHeight() * 0.9068323F);
        canvas.drawBitmap(minuteHandShadowBitmap, handMinuteMatrixShadow, backgroundBitmapPaint);
        if (sharedPrefs.getInt("screenMode", 0) == GLOW_MODE && sharedPrefs.getBoolean("inAmbientMode", false)) {
            canvas.drawBitmap(minuteHandGlowBitmap, handMinuteMatrix, colorMinutesTintBitmapPaint);
        } else {
            canvas.drawBitmap(minuteHandBitmap, handMinuteMatrix, colorMinutesTintBitmapPaint);
        }

        // The centre cap covers the hour and minute pivots but lies under the second hand.
        canvas.drawBitmap(handCenterBitmap, canvas.getWidth() / 2 - handCenterBitmap.getWidth() / 2, canvas.getHeight() / 2 - handCenterBitmap.getHeight() / 2, backgroundBitmapPaint);

        if (!sharedPrefs.getBoolean("inAmbientMode", false) && !isWidget) {
            handSecondMatrixShadow.reset();
            handSecondMatrix.reset();
            handSecondMatrixShadow.setRotate(secondRotation, secondHandShadowBitmap.getWidth() / 2, secondHandShadowBitmap.getHeight() * 0.9068323F);
            handSecondMatrix.setRotate(secondRotation, secondHandBitmap.getWidth() / 2, secondHandBitmap.getHeight() * 0.9068323F);
            handSecondMatrixShadow.postTranslate(mCenterX - secondHandShadowBitmap.getWidth() / 2 + secondShadowX, mCenterY - secondHandBitmap.getHeight() * 0.9068323F + secondShadowY);
            handSecondMatrix.postTranslate(mCenterX - secondHandShadowBitmap.getWidth() / 2, mCenterY - secondHandBitmap.getHeight() * 0.9068323F);
            canvas.drawBitmap(secondHandShadowBitmap, handSecondMatrixShadow, clockHandBitmapPaint);
            if (sharedPrefs.getInt("screenMode", 0) == GLOW_MODE && sharedPrefs.getBoolean("inAmbientMode", false)) {
                canvas.drawBitmap(secondHandGlowBitmap, handSecondMatrix, colorSecondsTintBitmapPaint);
            } else {
                canvas.drawBitmap(secondHandBitmap, handSecondMatrix, colorSecondsTintBitmapPaint);
            }
        }
    }

    /**
     * Numbers are left out in ambient outline mode; otherwise the isNumbersSwitch pref decides.
     * The plain layer goes down first, with the tinted color or glow layer over it.
     */
    private void drawNumbers(Canvas canvas) {

        if (sharedPrefs.getBoolean("inAmbientMode", false)) {
            if (sharedPrefs.getInt("screenMode", 0) != OUTLINE_MODE) {
                if (sharedPrefs.getBoolean("isNumbersSwitch", true)) {
                    canvas.drawBitmap(numbersBitmap, canvas.getWidth() / 2 - numbersBitmap.getWidth() / 2,
                            canvas.getHeight() / 2 - numbersBitmap.getHeight() / 2, backgroundBitmapPaint);
                    if (sharedPrefs.getInt("screenMode", 0) == GLOW_MODE && sharedPrefs.getBoolean("inAmbientMode", false)) {
                        canvas.drawBitmap(numbersColorGlowBitmap, canvas.getWidth() / 2 - numbersColorGlowBitmap.getWidth() / 2,
                                canvas.getHeight() / 2 - numbersColorGlowBitmap.getHeight() / 2, numbersBitmapPaint);
                    } else {
                        canvas.drawBitmap(numbersColorBitmap, canvas.getWidth() / 2 - numbersColorBitmap.getWidth() / 2,
                                canvas.getHeight() / 2 - numbersColorBitmap.getHeight() / 2, numbersBitmapPaint);
                    }
                }
            }
        } else {
            if (sharedPrefs.getBoolean("isNumbersSwitch", true)) {
                canvas.drawBitmap(numbersBitmap, canvas.getWidth() / 2 - numbersBitmap.getWidth() / 2,
                        canvas.getHeight() / 2 - numbersBitmap.getHeight() / 2, backgroundBitmapPaint);
                if (sharedPrefs.getInt("screenMode", 0) == GLOW_MODE && sharedPrefs.getBoolean("inAmbientMode", false)) {
                    canvas.drawBitmap(numbersColorGlowBitmap, canvas.getWidth() / 2 - numbersColorGlowBitmap.getWidth() / 2,
                            canvas.getHeight() / 2 - numbersColorGlowBitmap.getHeight() / 2, numbersBitmapPaint);
                } else {
                    canvas.drawBitmap(numbersColorBitmap, canvas.getWidth() / 2 - numbersColorBitmap.getWidth() / 2,
                            canvas.getHeight() / 2 - numbersColorBitmap.getHeight() / 2, numbersBitmapPaint);
                }
            }
        }
    }

    /**
     * In widget mode no receiver is registered, since there is no loop to refresh. The formats are
     * rebuilt on becoming visible so they pick up the current default locale. The face is marked
     * ready either way.
     */
    public void onVisibilityChanged(boolean visible) {

        if (visible) {
            if (!isWidget) {
                registerReceiver();
            }
            initFormats();
        } else {

            if (!isWidget) {
                unregisterReceiver();
            }
        }

        isWatchfaceReady = true;
    }

    /**
     * Binding both formats to digitalCalendar makes them format in its time zone, so this needs
     * digitalCalendar from setupEverything. The first format gives the full weekday name; the
     * second gives the short month name, a comma and the day.
     */
    private void initFormats() {
        dayOfWeekFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
        dayOfWeekFormat.setCalendar(digitalCalendar);
        dateFormat = new SimpleDateFormat("MMM, d", Locale.getDefault());
        dateFormat.setCalendar(digitalCalendar);
    }

    /**
     * Filled by initFormats and setDateStrings. dateString1 and dateString2 stay null until
     * setDateStrings runs.
     */
    private SimpleDateFormat dayOfWeekFormat;
    private DateFormat dateFormat;
    private String dateString1, dateString2;

    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "connected GoogleAPI");
        stepsRequested = false;
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.e(TAG, "suspended GoogleAPI");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e(TAG, "connectionFailed GoogleAPI");
    }

    public boolean isWatchfaceReady() {
        return isWatchfaceReady;
    }

    /**
     * Subtracts the step and wraps to 0 at −360 or below. Example: from −355, a step of 5 gives
     * −360, which resets to 0; from −358 it gives −363, which also resets to 0.
     */
    private void setBackgroundRotateDegree(int newBackGroundRotateDegree) {

        backgroundRotateDegree = backgroundRotateDegree - newBackGroundRotateDegree;
        if (backgroundRotateDegree <= -360) {
            backgroundRotateDegree = 0;
        }
    }

    /**
     * Picks Celsius or Fahrenheit text using isCelciusRadio, which defaults to Celsius, and saves
     * it to the "temp" pref. commit writes synchronously on the calling thread.
     */
    public void setTemp() {

        if (sharedPrefs.getBoolean("isCelciusRadio", true)) {
            currentTemp = tempInCelcius + "°";
            prefEditor.putString("temp", currentTemp).commit();
        } else {
            currentTemp = tempInFahrenheit + "°";
            prefEditor.putString("temp", currentTemp).commit();

        }
    }

    /**
     * Strips every % and parses what remains, so "85%" gives 85. Text that is not a number gives
     * 100. A null string throws, since replace is called on it.
     */
    private int getBatteryPercent(String str) {

        try {

            return Integer.parseInt(str.replace("%", ""));
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return 100;
        }
    }

    /**
     * Builds the date lines with DateFormatter, using dateLines, the dateFormat pref (default 2)
     * and isAbrev. A null entry keeps the previous string.
     */
    public void setDateStrings() {
        DateFormatter formatter = new DateFormatter(dateLines, sharedPrefs.getInt("dateFormat", 2), isAbrev);
        String[] dateArray = formatter.getDateStringArray();

        if (dateArray[0] != null) {
            dateString1 = dateArray[0];
        }

        if (dateArray[1] != null) {
            dateString2 = dateArray[1];
        }
    }

    /**
     * Reloads the stored temperature and the condition icon. The stored value is used as
     * Fahrenheit, and Celsius is converted from it. drawClock is false during the update, so an
     * onDraw in that window draws the placeholder. It needs compHeightArray from scaleAllImages to
     * size the icon.
     */
    public void setWeather() {

        Log.d(TAG, "setWeather: ");
        drawClock = false;
        tempInCelcius = ConverterUtil.convertFahrenheitToCelsius(pelteraData.getInt("currentTemp", 0));
        tempInFahrenheit = pelteraData.getInt("currentTemp", 0);
        setTemp();
        weatherIconBitmap = scaleBitmap(WeatherIcons.getWeatherIcon(
                        pelteraData.getInt("weatherCondition", -1), context),
                compHeightArray.get(COMPLICATION_WEATHER), true);
        drawClock = true;
    }

    /**
     * Schedules frames exactly as start does.
     */
    public void updateSeconds() {

        if (mHandler != null) {
            if (screenWidth == 300) {
                mHandler.postDelayed(refreshWatchRunnable, 80);
            } else {
                mHandler.postDelayed(refreshWatchRunnable, 20);
            }
        }

    }

    /**
     * The value "default" means following the device zone; any other string is treated as a zone
     * id. TimeZone.getTimeZone returns GMT for an id it does not recognise.
     */
    public void setTimeZones() {
        if (!sharedPrefs.getString("analogTimeZoneSelectedId", "default").equals("default")) {
            TimeZone timeZone = TimeZone.getTimeZone(sharedPrefs.getString("analogTimeZoneSelectedId", "default"));
            analogCalendar.setTimeZone(timeZone);
        } else {
            analogCalendar.setTimeZone(TimeZone.getDefault());
        }

        if (!sharedPrefs.getString("digitalTimeZoneSelectedId", "default").equals("default")) {
            TimeZone timeZone = TimeZone.getTimeZone(sharedPrefs.getString("digitalTimeZoneSelectedId", "default"));
            digitalCalendar.setTimeZone(timeZone);
        } else {
            digitalCalendar.setTimeZone(TimeZone.getDefault());
        }
    }

    /**
     * Removes any pending frame. Each frame posts the next one, so this stops the loop.
     */
    public void endWatchRefresh() {

        if (mHandler != null) {
            mHandler.removeCallbacks(refreshWatchRunnable);
        }

    }

    public boolean isWidget() {
        return isWidget;
    }

    /**
     * Switching it changes which branches onDraw and scaleAllImages take. resetEverything turns it
     * on only around createWatchWidget.
     */
    public void setWidget(boolean widget) {
        isWidget = widget;
    }

    public boolean isLiveWallpaper() {
        return isLiveWallpaper;
    }

    public void setLiveWallpaper(boolean isLiveWallpaper) {
        this.isLiveWallpaper = isLiveWallpaper;
    }

    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            bitmap.recycle();
        }
    }

    /**
     * Frees the artwork, frame and icon bitmaps. Drawing any of them afterwards throws until
     * scaleAllImages decodes them again. palletBitmap and canvasMaskBitmap are not freed here.
     */
    public void recycleAllBitmaps() {

        Log.d(TAG, "recycleAllBitmaps()");

        recycleBitmap(backgroundBitmap);
        recycleBitmap(background2Bitmap);
        recycleBitmap(backgroundTopBitmap);
        recycleBitmap(backgroundAmbientBitmap);

        recycleBitmap(largeMarkersBitmap);
        recycleBitmap(largeMarkersColorBitmap);
        recycleBitmap(largeMarkersGlowBitmap);
        recycleBitmap(smallMarkersBackBitmap);
        recycleBitmap(numbersBitmap);
        recycleBitmap(numbersColorBitmap);
        recycleBitmap(numbersColorGlowBitmap);

        recycleBitmap(digitalPlateBitmap);
        recycleBitmap(datePlateBitmap);
        recycleBitmap(datePlateAmbientBitmap);
        recycleBitmap(batteryTopBitmap);
        recycleBitmap(batteryBackPlateBitmap);
        recycleBitmap(batteryPercentBitmap);
        recycleBitmap(batteryPercentTopBitmap);
        recycleBitmap(watchPercentBitmap);
        recycleBitmap(watchPercentTopBitmap);
        recycleBitmap(weatherPlateBitmap);
        recycleBitmap(stepPlateBitmap);
        recycleBitmap(stepPlateColorBitmap);

        recycleBitmap(hourHandBitmap);
        recycleBitmap(hourHandGlowBitmap);
        recycleBitmap(hourHandAmbientBitmap);
        recycleBitmap(hourHandShadowBitmap);

        recycleBitmap(minuteHandBitmap);
        recycleBitmap(minuteHandGlowBitmap);
        recycleBitmap(minuteHandShadowBitmap);

        recycleBitmap(secondHandBitmap);
        recycleBitmap(secondHandGlowBitmap);
        recycleBitmap(secondHandShadowBitmap);
        recycleBitmap(handCenterBitmap);
        recycleBitmap(handCenterAmbientBitmap);

        recycleBitmap(emptyWatch);
        recycleBitmap(watchIconBitmap);
        recycleBitmap(phoneIconBitmap);
        recycleBitmap(weatherIconBitmap);
        recycleBitmap(stepCounterBitmap);

    }

    /**
     * Returns the step size in degrees from the remaining distance: 2 within 10°, rising in bands
     * through 3 to 10 up to 75°, and 20 beyond that. Example: 90° left gives 20, and 12° gives 3.
     * A negative distance also gives 2.
     */
    private float getSpeed(float currentDegree, float destinationDegree) {

        float degree = destinationDegree - currentDegree;

        if (degree <= 10) {
            return 2f;
        } else if (degree <= 15) {
            return 3f;
        } else if (degree <= 20) {
            return 4f;
        } else if (degree <= 25) {
            return 5f;
        } else if (degree <= 35) {
            return 6f;
        } else if (degree <= 45) {
            return 7f;
        } else if (degree <= 55) {
            return 8f;
        } else if (degree <= 65) {
            return 9f;
        } else if (degree <= 75) {
            return 10f;
        } else return 20f;

    }

    /**
     * Returns the smaller of the two values, or height when they are equal.
     */
    private int smaller(int width, int height) {
        return width > height ? height : width;
    }

    /**
     * Counts 0, 1, 2, 3, 4 and then wraps back to 0.
     */
    private int updateLongTextRefresh(int longTextRefreshInt) {

        if (longTextRefreshInt <= 3) {
            return longTextRefreshInt + 1;
        } else {
            return 0;
        }
    }

    /**
     * Handles time-zone broadcasts. Calendars on "default" move to the new device zone, while
     * calendars pinned by a pref keep their zone. time is cleared to the broadcast zone and then
     * set to now, and the date formats are rebuilt.
     */
    final BroadcastReceiver digitalTimeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (sharedPrefs.getString("digitalTimeZoneSelectedId", "default").equals("default")) {
                digitalCalendar.setTimeZone(TimeZone.getDefault());
            }

            if (sharedPrefs.getString("analogTimeZoneSelectedId", "default").equals("default")) {
                analogCalendar.setTimeZone(TimeZone.getDefault());
            }

            if (intent.getStringExtra("time-zone") != null) {
                time.clear(intent.getStringExtra("time-zone"));
            }

            time.setToNow();
            initFormats();
        }
    };

}
