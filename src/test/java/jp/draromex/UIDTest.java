/*
 * Tests the order in which UID.get falls back: ANDROID_ID, then IMEI joined with IMSI, then the
 * Wi-Fi MAC address, then an empty string. fallbacks removes one source at a time through
 * Robolectric shadows and checks the next result.
 */
package jp.draromex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowWifiManager;

@RunWith(RobolectricTestRunner.class)
public class UIDTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * ANDROID_IDがあればそれを返す
	 */
	@Test
	public void androidId() {
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		assertEquals("a1b2c3", UID.get(app));
	}

	/**
	 * ANDROID_IDがなければIMEI+IMSI、IMEIがないか電話が拒否されればMACアドレス、何もなければ空文字
	 */
	@Test
	public void fallbacks() {
		// ANDROID_ID must be null for the later sources to be reached at all.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
		ShadowTelephonyManager tm = shadowOf(app.getSystemService(TelephonyManager.class));
		ShadowWifiManager wifi = shadowOf(app.getSystemService(WifiManager.class));
		// The MAC is set up front but is expected only once the phone identifiers fail.
		shadowOf(app.getSystemService(WifiManager.class).getConnectionInfo()).setMacAddress("0a:0b:0c:0d:0e:0f");
		tm.setDeviceId("356938035643809");
		tm.setSubscriberId("440101234567890");
		// The device ID and subscriber ID are expected to be concatenated with no separator.
		assertEquals("356938035643809440101234567890", UID.get(app));

		tm.setDeviceId(null);
		// The subscriber ID is still set here, yet the MAC comes back, so an IMSI without an IMEI
		// is never used.
		assertEquals("0a:0b:0c:0d:0e:0f", UID.get(app));

		tm.setDeviceId("356938035643809");
		tm.setReadPhoneStatePermission(false);
		// The IMEI is back, but the denied phone permission is expected to fall through to the MAC
		// instead of failing.
		assertEquals("0a:0b:0c:0d:0e:0f", UID.get(app));

		wifi.setAccessWifiStatePermission(false);
		// With both permissions denied, nothing is left and the result is the empty string.
		assertEquals("", UID.get(app));
	}
}
