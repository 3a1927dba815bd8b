/*
 * Robolectric tests check that the INSTALL_REFERRER receiver declared in the manifest stores the
 * referrer in default shared preferences under REFERRER_PREF_KEY.
 */
package jp.draromex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallReceiverTest {

	/**
	 * マニフェストで登録したレシーバーがリファラーを記録し、referrerのない配信は記録を残す
	 */
	@Test
	public void referrerBroadcastIsKept() {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "a=b"));
		// Idling between the two sends makes the receiver handle the first broadcast before the
		// second one arrives.
		shadowOf(Looper.getMainLooper()).idle();
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER"));
		shadowOf(Looper.getMainLooper()).idle();

		// The second broadcast had no referrer extra, and the test expects the earlier a=b to
		// remain rather than be replaced or cleared.
		assertEquals("a=b", PreferenceManager.getDefaultSharedPreferences(app)
				.getString("REFERRER_PREF_KEY", null));
	}
}
