package com.peltera.watchface.cruisecontrol.watchface;

public class ConverterUtil {

    /**
     * Whole degrees Celsius, rounded: 50 °F gives 10 and 33 °F gives 1.
     */
    public static int convertFahrenheitToCelsius(int fahrenheit) {
        return Math.round((fahrenheit - 32) * 5 / 9f);
    }
}
