package com.peltera.watchface.cruisecontrol.weather.OpenWeather;

public class StringFormater {

    /**
     * Uppercases each word's first letter and lowercases the rest: "light RAIN" gives "Light
     * Rain". Empty input or a leading space returns "".
     */
    public static String capitalize(final String line) {
        String[] arrayOfString = line.split(" ");
        StringBuilder sb = new StringBuilder();
        if (arrayOfString[0].length() > 0) {
            sb.append(Character.toUpperCase(arrayOfString[0].charAt(0)))
                    .append(arrayOfString[0].subSequence(1, arrayOfString[0].length()).toString().toLowerCase());
            for (int i = 1;  i < arrayOfString.length; i++) {
                // Consecutive spaces produce an empty word, which keeps its space and has no
                // letter to capitalize.
                sb.append(" ");
                if (arrayOfString[i].length() > 0) {
                    sb.append(Character.toUpperCase(arrayOfString[i].charAt(0)))
                            .append(arrayOfString[i].subSequence(1, arrayOfString[i].length()).toString().toLowerCase());
                }
            }
        }
        return sb.toString();
    }

}
