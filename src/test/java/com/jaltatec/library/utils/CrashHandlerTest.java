/*
 * Checks that launching OpenActivity installs the CrashHandler singleton as the default
 * uncaught-exception handler, and that this handler forwards a crash to the handler installed
 * before it. The default handler in place when the test class is built is restored after each
 * test, so the replacement does not leak into other tests.
 */
package com.jaltatec.library.utils;

import static org.junit.Assert.assertSame;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.jaltatec.sportsapk.activity.OpenActivity;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

	private final Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();

	@After
	public void tearDown() {
		Thread.setDefaultUncaughtExceptionHandler(saved);
	}

	@Test
	public void screenInstallsHandlerThatHandsCrashOnToThePreviousOne() {
		// An array so the anonymous handler can record the throwable it receives.
		final Throwable[] received = new Throwable[1];
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				received[0] = ex;
			}
		});

		Robolectric.buildActivity(OpenActivity.class).setup();
		Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
		assertSame(CrashHandler.getInstance(), installed);

		RuntimeException crash = new RuntimeException("crash");
		installed.uncaughtException(Thread.currentThread(), crash);
		assertSame(crash, received[0]);
	}
}
