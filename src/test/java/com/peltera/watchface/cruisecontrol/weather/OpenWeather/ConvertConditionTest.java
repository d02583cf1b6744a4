/*
 * Checks ConvertCondition.ConvertConditionResult by sampling ids near the edges of its ranges, and
 * checks that ids outside every range give 3200.
 */
package com.peltera.watchface.cruisecontrol.weather.OpenWeather;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ConvertConditionTest {

    @Test
    public void eachRangeMapsToItsCondition() {
        assertEquals(4, ConvertCondition.ConvertConditionResult(211));
        assertEquals(9, ConvertCondition.ConvertConditionResult(300));
        assertEquals(9, ConvertCondition.ConvertConditionResult(321));
        // 500, 502 and 511 give three different results, so the 5xx ids are split into sub-ranges
        // rather than mapped as one group.
        assertEquals(11, ConvertCondition.ConvertConditionResult(500));
        assertEquals(12, ConvertCondition.ConvertConditionResult(502));
        assertEquals(10, ConvertCondition.ConvertConditionResult(511));
        assertEquals(16, ConvertCondition.ConvertConditionResult(601));
        assertEquals(8, ConvertCondition.ConvertConditionResult(611));
        assertEquals(15, ConvertCondition.ConvertConditionResult(741));
        assertEquals(2, ConvertCondition.ConvertConditionResult(781));
        assertEquals(32, ConvertCondition.ConvertConditionResult(800));
        assertEquals(44, ConvertCondition.ConvertConditionResult(804));
        assertEquals(36, ConvertCondition.ConvertConditionResult(904));
        assertEquals(20, ConvertCondition.ConvertConditionResult(953));
        assertEquals(2, ConvertCondition.ConvertConditionResult(962));
    }

    @Test
    public void unlistedCodesGiveNoData() {
        // 505 lies inside the 5xx block yet gives 3200, so gaps inside a group also fall through
        // to the default.
        assertEquals(3200, ConvertCondition.ConvertConditionResult(505));
        assertEquals(3200, ConvertCondition.ConvertConditionResult(400));
        assertEquals(3200, ConvertCondition.ConvertConditionResult(199));
        assertEquals(3200, ConvertCondition.ConvertConditionResult(1000));
    }
}
