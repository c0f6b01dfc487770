/*
 * Checks HPFilter: after the filter settles on a steady reading, that same reading comes out as
 * zero while a changed one passes through unchanged. getMax starts from 0 and skips values of five
 * or more, and getMin finds the smallest value.
 */
package com.belviza.smartglass.otg.sensor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.felhr.sensors.MadSensorEvent;

import org.junit.Test;

public class HPFilterTest {

    @Test
    public void processZeroesStillSampleAndKeepsMovingOne() {
        HPFilter filter = new HPFilter(0, 0, 1);
        // Sixty identical samples let the filter settle on (0, 0, 1) before the still sample is
        // checked.
        for (int i = 0; i < 60; i++) {
            filter.process(new MadSensorEvent(0, 0, 1));
        }
        MadSensorEvent still = new MadSensorEvent(0, 0, 1);
        filter.process(still);
        assertArrayEquals(new float[]{0, 0, 0}, still.values, 0f);

        MadSensorEvent moving = new MadSensorEvent(1, 2, 3);
        filter.process(moving);
        assertArrayEquals(new float[]{1, 2, 3}, moving.values, 0f);
    }

    @Test
    public void maxIgnoresValuesOfFiveOrMore() {
        // 5 and 9 are skipped, leaving 4.5. In the next case 7 is skipped and -2 is below the
        // starting 0, so the result is 0.
        assertEquals(4.5, HPFilter.getMax(new double[]{1, 4.5, 5, 9}), 0);
        assertEquals(0, HPFilter.getMax(new double[]{-2, 7}), 0);
        assertEquals(-2, HPFilter.getMin(new double[]{3, -2, 7}), 0);
    }
}
