/*
 * Keeps the "isSmallWidgetActive" preference in step with the small clock widget being placed or
 * removed, and drives the same refresh and weather services as the large widget. onEnabled sets
 * the flag, starts the refresh service, starts the weather service if the weather switch is on,
 * and redraws all widgets. onDisabled clears the flag and sends the refresh service an empty
 * action. It stops weather checks and cancels their alarm only if the face is not active. onUpdate
 * sets the flag again on each periodic update before redrawing. The static preferences and editor
 * are reassigned at the start of every callback.
 */
package com.peltera.watchface.cruisecontrol.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.peltera.watchface.cruisecontrol.utils.PelteraData;
import com.peltera.watchface.cruisecontrol.utils.Utils;

public class ClockWidgetSmall extends AppWidgetProvider {
	
	private final String TAG = "ClockWidgetSmall";
	private final String SHARED_PREF_NAME = "CruiseControl_Prefs";
	
	private static SharedPreferences sharedPrefs;
	private static SharedPreferences.Editor prefEditor;
	private PelteraData pelteraData; 

	static final String UPDATE_TIME = "com.peltera.watchface.cruisecontrol.WIDGET_UPDATE";
	
	@Override
	public void onEnabled(Context context){
		Log.d(TAG, "onEnabled()");
		super.onEnabled(context);
		sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		prefEditor = sharedPrefs.edit();
		// The flag is committed synchronously so the Utils calls that follow work with the updated
		// preferences.
		prefEditor.putBoolean("isSmallWidgetActive", true).commit();
		pelteraData = new PelteraData(context,"data", "YOUR_DATA_KEY");

		Utils.refreshServiceAction(context, "Start");

		// The weather switch defaults to false, so weather work is started only after it has been
		// turned on.
		if(sharedPrefs.getBoolean("isWeatherSwitch", false)) {
			Utils.weatherServiceAction(context, "Start", Utils.timeToCheck(pelteraData, "weatherLastChecked", Utils.WEATHER_INTERVAL));
		}

		Utils.updateWidgets(context, sharedPrefs);

	}
	
	@Override
	public void onDisabled(Context context){
		Log.d(TAG, "onDisabled()");
		super.onDisabled(context);
		sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		prefEditor = sharedPrefs.edit();
		prefEditor.putBoolean("isSmallWidgetActive", false).commit();
		pelteraData = new PelteraData(context,"data", "YOUR_DATA_KEY");

		Utils.refreshServiceAction(context.getApplicationContext(), "");

		// The weather alarm is cancelled only when isFaceActive returns false, so weather updates
		// go on while the face is in use.
		if(!Utils.isFaceActive(sharedPrefs)) {
			Utils.weatherServiceAction(context.getApplicationContext(), "Stop",
					Utils.timeToCheck(pelteraData, "weatherLastChecked", Utils.WEATHER_INTERVAL));
			Utils.cancelWeatherAlarm(context.getApplicationContext());
		}
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		Log.d(TAG, "onUpdate()");
		sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		prefEditor = sharedPrefs.edit();
		prefEditor.putBoolean("isSmallWidgetActive", true).commit();

		Utils.updateWidgets(context, sharedPrefs);
	}
	
}
