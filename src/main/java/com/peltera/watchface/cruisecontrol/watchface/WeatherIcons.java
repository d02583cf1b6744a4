package com.peltera.watchface.cruisecontrol.watchface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.peltera.watchface.cruisecontrol.R;

/**
 * One icon for each condition number that ConvertCondition returns. 3200, -1 (nothing stored
 * yet) and any other number give the "no data" icon.
 */
public class WeatherIcons {

    public static Bitmap getWeatherIcon(int condition, Context context) {
        return BitmapFactory.decodeResource(context.getResources(), getWeatherIconId(condition));
    }

    private static int getWeatherIconId(int condition) {
        switch (condition) {
            case 2:
                return R.drawable.weather_tornado;
            case 4:
                return R.drawable.weather_thunder;
            case 5:
                return R.drawable.weather_rain_snow;
            case 8:
                return R.drawable.weather_sleet;
            case 9:
                return R.drawable.weather_drizzle;
            case 10:
                return R.drawable.weather_freezing_rain;
            case 11:
                return R.drawable.weather_rain;
            case 12:
                return R.drawable.weather_heavy_rain;
            case 14:
                return R.drawable.weather_light_snow;
            case 15:
                return R.drawable.weather_mist;
            case 16:
                return R.drawable.weather_snow;
            case 17:
                return R.drawable.weather_hail;
            case 20:
                return R.drawable.weather_wind;
            case 24:
                return R.drawable.weather_windy;
            case 25:
                return R.drawable.weather_cold;
            case 32:
                return R.drawable.weather_clear;
            case 36:
                return R.drawable.weather_hot;
            case 37:
                return R.drawable.weather_thunderstorm;
            case 41:
                return R.drawable.weather_heavy_snow;
            case 44:
                return R.drawable.weather_cloudy;
            default:
                return R.drawable.weather_no_data;
        }
    }
}
