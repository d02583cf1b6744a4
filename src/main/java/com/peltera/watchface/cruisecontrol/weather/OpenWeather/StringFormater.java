/*
 * Turns a space-separated line into title case, upper-casing each word's first letter and
 * lower-casing the rest, so "hEAVY rain" becomes "Heavy Rain".
 */
package com.peltera.watchface.cruisecontrol.weather.OpenWeather;

public class StringFormater {

    public static String capitalize(final String line) {
        String[] words = line.split(" ");
        StringBuilder sb = new StringBuilder();
        if (words[0].length() > 0) {
            sb.append(Character.toUpperCase(words[0].charAt(0)))
                    .append(words[0].subSequence(1, words[0].length()).toString().toLowerCase());
            // Every word after the first gets one space in front of it, which rebuilds the
            // original single-space layout.
            for (int i = 1;  i < words.length; i++) {
                // Consecutive spaces produce an empty word, which keeps its space and has no
                // letter to capitalize.
                sb.append(" ");
                if (words[i].length() > 0) {
                    sb.append(Character.toUpperCase(words[i].charAt(0)))
                            .append(words[i].subSequence(1, words[i].length()).toString().toLowerCase());
                }
            }
        }
        return sb.toString();
    }

}
