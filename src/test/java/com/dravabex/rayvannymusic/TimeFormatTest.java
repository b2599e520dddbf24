/*
 * Fixes how TimeFormat.format turns milliseconds into text: partial seconds are dropped (999 gives
 * 0:00), the form is m:ss below an hour and h:mm:ss from 3600000 on, so 36125000 is 10 h 2 min 5
 * s.
 */
package com.dravabex.rayvannymusic;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeFormatTest {

	@Test
	public void minutesAndSecondsBelowAnHourHoursFromOneHourOn() {
		assertEquals("0:00", TimeFormat.format(0));
		assertEquals("0:00", TimeFormat.format(999));
		assertEquals("1:05", TimeFormat.format(65000));
		assertEquals("59:59", TimeFormat.format(3599999));
		assertEquals("1:00:00", TimeFormat.format(3600000));
		assertEquals("10:02:05", TimeFormat.format(36125000));
	}
}
