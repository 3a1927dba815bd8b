/*
 * Robolectric tests run AdvSmaad's doConv and doConvNetwork against a test activity and a separate
 * Tracker process. startTracker launches Tracker as a child JVM on a free port and waits for its
 * first output line. It then points the HTTPS proxy host and trust store at that process. Each
 * ping Tracker receives arrives as one line on pings, and the tests read those lines to check what
 * was sent. All tests share the process and the reader, so a line left unread would be taken by a
 * later check.
 */
package jp.draromex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdvSmaadTest {

	/**
	 * This is only compared with the data of the started Intent, because Robolectric records
	 * started activities instead of opening them.
	 */
	private static final String URL = "https://ad.tracker.example/click";

	/**
	 * JUnit creates a new test instance for each method, so each test gets a fresh activity with
	 * an empty queue of started intents.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * トラッカーのスタンドイン（stubs/Tracker.java）とその出力
	 */
	private static Process tracker;
	/**
	 * The first line, Tracker's listening message, is read in startTracker. After that, each line
	 * is the path and query of one received ping.
	 */
	private static BufferedReader pings;
	private static int port;

	@BeforeClass
	public static void startTracker() throws IOException {
		// Binding port 0 lets the OS pick a port, which is released again and then passed to
		// Tracker as its only argument.
		port = freePort();
		// This uses the java launcher's single-source mode from the running JVM. The relative
		// paths require the project root as the working directory, and Tracker's errors appear in
		// the test output.
		tracker = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/Tracker.java",
				String.valueOf(port)).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		pings = new BufferedReader(new InputStreamReader(tracker.getInputStream(), "UTF-8"));
		// 起動を待つ
		assertNotNull(pings.readLine());
		// Only the host is set here. Each test sets https.proxyPort itself, so failedPingIsRetried
		// can first aim at a port where nothing listens.
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("javax.net.ssl.trustStore", "stubs/tracker.p12");
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
	}

	@AfterClass
	public static void stopTracker() {
		tracker.destroy();
	}

	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * This removes and returns the oldest recorded start, or null when none is left, so repeated
	 * calls count how many activities were started.
	 */
	private Intent nextStarted() {
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * The value defaults to false until AdvSmaad writes it, so a true value shows that a
	 * conversion was recorded.
	 */
	private boolean connected() {
		return activity.getSharedPreferences("smaadCnt", Context.MODE_PRIVATE).getBoolean("connected", false);
	}

	/**
	 * ネットワーク接続中だけurlをACTION_VIEWで開く。空のurlでは何も開かない
	 */
	@Test
	public void doConvOpensUrl() {
		AdvSmaad adv = new AdvSmaad(activity);
		adv.doConv();
		adv.url = "";
		adv.doConv();
		// This one check covers both earlier calls, with url unset and with url empty, because any
		// queued start would be returned first.
		assertNull(nextStarted());

		adv.url = URL;
		adv.doConv();
		Intent intent = nextStarted();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(URL, intent.getDataString());

		// A null active network means no connection, so doConv is expected to start nothing even
		// with a valid url.
		shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		adv.doConv();
		assertNull(nextStarted());
	}

	/**
	 * 自動チェックONでは最初の成功の後は開かず、OFFでは毎回開く
	 */
	@Test
	public void autoCheckOpensOnce() {
		AdvSmaad adv = new AdvSmaad(activity, true);
		adv.url = URL;
		adv.doConv();
		adv.doConv();
		assertNotNull(nextStarted());
		// Two calls with the check on queue only one start, so the second pop is null.
		assertNull(nextStarted());
		assertTrue(connected());

		adv.setCheck(false);
		adv.doConv();
		adv.doConv();
		assertNotNull(nextStarted());
		assertNotNull(nextStarted());
	}

	/**
	 * 受けたリファラーとANDROID_IDとバージョンをpingし、自動チェックONでは二度目は送らない
	 */
	@Test
	public void doConvNetworkPingsOnce() throws IOException {
		// idle() runs the referrer receiver on the main looper, so the referrer is stored before
		// AdvSmaad reads it.
		activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "a=b&c=d"));
		shadowOf(Looper.getMainLooper()).idle();
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		System.setProperty("https.proxyPort", String.valueOf(port));

		AdvSmaad adv = new AdvSmaad(activity, true);
		adv.doConvNetwork();
		// readLine blocks until Tracker prints. The referrer a=b&c=d arrives URL-encoded as affid,
		// and the fixed ANDROID_ID arrives as tmid.
		assertEquals("/ping/referrer?affid=a%3Db%26c%3Dd&tmid=a1b2c3&v=1.0.0", pings.readLine());
		assertTrue(connected());

		adv.doConvNetwork();
		// ready() does not wait. Tracker prints each ping before replying, so a ping sent and
		// answered during this call would already be readable.
		assertFalse(pings.ready());
	}

	/**
	 * 届かないときは何も記録せず、後の呼び出しでもう一度送る
	 */
	@Test
	public void failedPingIsRetried() throws IOException {
		AdvSmaad adv = new AdvSmaad(activity, true);
		// The port is free and nothing listens on it, so the proxy connection fails and connected
		// must stay false.
		System.setProperty("https.proxyPort", String.valueOf(freePort()));
		adv.doConvNetwork();
		assertFalse(connected());

		System.setProperty("https.proxyPort", String.valueOf(port));
		adv.doConvNetwork();
		assertTrue(pings.ready());
		// Reading the retried ping keeps the line from reaching checks in later tests.
		pings.readLine();
		assertTrue(connected());
	}
}
