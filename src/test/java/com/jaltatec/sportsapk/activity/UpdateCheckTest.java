/*
 * Runs the app's update check under Robolectric against an HTTP server on loopback port 47631,
 * which serves an XML reply (version, apk URL, description) and the apk bytes. The open helper
 * resets a static flag on MainActivity, then waits until the activity's handler holds a message
 * posted by the check's background thread, and only then runs the main looper and shows the
 * screen. The single test goes through four cases in order: the dialog is cancelled, the dialog is
 * accepted, the version is set to 1.0, and the server is stopped.
 */
package com.jaltatec.sportsapk.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.jaltatec.sportsapk.Band;
import com.jaltatec.sportsapk.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Job 10: the update check started by the main screen against an update server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
	/**
	 * These bytes are not a real package; the test compares them byte for byte with the downloaded
	 * file.
	 */
	private final byte[] apk = "not a signed package".getBytes();
	/**
	 * Volatile because the server's handler thread reads it while the test thread changes it
	 * before a later check.
	 */
	private volatile String version = "1.1";
	/**
	 * Counts requests for update.xml only; after the first check and its cancel it must still be
	 * 1.
	 */
	private final AtomicInteger requests = new AtomicInteger();
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		Band.phone();
		// The port must match the apk URL written into the XML reply, and create fails if the port
		// is already bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 47631), 0);
		server.createContext("/update.xml", ex -> {
			requests.incrementAndGet();
			reply(ex, ("<info><version>" + version
					+ "</version><url>http://127.0.0.1:47631/app.apk</url><description>News</description></info>").getBytes());
		});
		server.createContext("/app.apk", ex -> reply(ex, apk));
		server.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private static void reply(HttpExchange ex, byte[] body) throws java.io.IOException {
		// Sending the exact body length in the headers gives the client a fixed-length body, and
		// close ends the exchange.
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	/** Waits (deadline 10 s) until the activity's handler holds message what, then runs the main looper. */
	private static void await(MainActivity activity, int what) throws InterruptedException {
		// The private mHandler field is read by reflection; polling hasMessages lets the
		// background check finish while the message waits unhandled in the queue.
		Handler handler = ReflectionHelpers.getField(activity, "mHandler");
		long deadline = System.currentTimeMillis() + 10000;
		while (!handler.hasMessages(what)) {
			assertTrue("message " + what, System.currentTimeMillis() < deadline);
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Creates the first main screen of a new start of the app, awaits the check's message what
	 * before the looper runs, then shows the screen.
	 */
	private static MainActivity open(Intent intent, int what) throws InterruptedException {
		ReflectionHelpers.setStaticField(MainActivity.class, "versionChecked", false);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).create();
		// Only create has run, so the awaited message stays queued until await idles the looper;
		// start, resume and visible follow after that.
		await(controller.get(), what);
		return controller.start().resume().visible().get();
	}

	@Test
	public void newerVersionCancelsOrDownloadsAndRefusesForeignFile_sameVersionOrNoServerShowNothing() throws Exception {
		OpenActivity open = Robolectric.buildActivity(OpenActivity.class).setup().get();
		open.findViewById(R.id.open_ui).performClick();
		MainActivity main = open(shadowOf(open).getNextStartedActivity(), 11);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("News", shadowOf(dialog).getMessage().toString());
		// Cancel: the main screen that follows neither asks the server again nor shows a dialog.
		ShadowAlertDialog.reset();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// setup runs the whole lifecycle of the screen that the cancel started. The 500 ms sleep
		// gives any background request time to reach the server before the counter is read.
		Robolectric.buildActivity(MainActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(1, requests.get());

		main = open(null, 11);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		await(main, 14);
		// The downloaded file in the external cache directory must equal the served bytes exactly.
		assertArrayEquals(apk, Files.readAllBytes(new File(main.getExternalCacheDir(), "updata.apk").toPath()));
		assertEquals("\u6d93\u5b2d\u6d47\u93c2\u626e\u5897\u93c8\ue100\u3051\u7490\ufffd", ShadowToast.getTextOfLatestToast());
		// No activity may be started for the downloaded file.
		assertNull(shadowOf(main).getNextStartedActivity());

		ShadowAlertDialog.reset();
		// With version 1.0 the check must post message 10, and with the server stopped it must
		// post message 12; neither may leave a dialog.
		version = "1.0";
		open(null, 10);
		server.stop(0);
		open(null, 12);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
