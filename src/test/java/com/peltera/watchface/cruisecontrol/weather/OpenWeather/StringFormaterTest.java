/*
 * Checks that StringFormater.capitalize upper-cases each word's first letter and lower-cases the
 * rest, leaves empty input empty and keeps runs of spaces.
 */
package com.peltera.watchface.cruisecontrol.weather.OpenWeather;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StringFormaterTest {

    @Test
    public void capitalizesEachWord() {
        assertEquals("Light Rain", StringFormater.capitalize("light RAIN"));
        assertEquals("", StringFormater.capitalize(""));
    }

    @Test
    public void keepsRepeatedSpaces() {
        assertEquals("Light  Rain", StringFormater.capitalize("light  rain"));
    }
}
