package com.zendaren.expedition.syzg.apken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The start: runs clientapp under Robolectric as Android starts it and prints its log. Run with mvn test -Dtest=Start. */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() {
		ShadowLog.stream = System.out;
		Game.start();
	}
}
