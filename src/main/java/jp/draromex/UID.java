/*
 * Builds the device identifier sent as tmid. It uses ANDROID_ID first, falls back to IMEI plus
 * subscriber ID, then to the Wi-Fi MAC address, and returns an empty string rather than null.
 */
package jp.draromex;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * 一意ユーザ取得クラス
 *
 *
 */
final public class UID {
	public static String get(Context ct) {
		String uid = Settings.Secure.getString(ct.getContentResolver(),
				Settings.Secure.ANDROID_ID);

		// Fallback is taken when ANDROID_ID is null or, only on SDK levels 8 through 11, equals
		// the constant listed for that level.
		if (uid == null
				|| (Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO && uid.equals(EMULATOR_ANDROID_ID_8))
				|| (Build.VERSION.SDK_INT == Build.VERSION_CODES.GINGERBREAD && uid.equals(EMULATOR_ANDROID_ID_9))
				|| (Build.VERSION.SDK_INT == Build.VERSION_CODES.GINGERBREAD_MR1 && uid.equals(EMULATOR_ANDROID_ID_10))
				|| (Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB && uid.equals(EMULATOR_ANDROID_ID_11)) ) {
			try {
				TelephonyManager tm = (TelephonyManager) ct
						.getSystemService(Context.TELEPHONY_SERVICE);
				String imei = tm.getDeviceId();
				String subid = tm.getSubscriberId();

				// String concatenation turns a null part into the text "null", so a null
				// subscriber ID appends "null" after the IMEI.
				uid = imei + subid;

				// IMEIが取得できない場合はMACアドレスを使う
				if (imei == null || imei.equals("000000000000000")) {
					try {
						WifiManager wimanager = (WifiManager) ct
								.getSystemService(Context.WIFI_SERVICE);

						WifiInfo wiInfo = wimanager.getConnectionInfo();

						uid = wiInfo.getMacAddress();
					} catch (SecurityException se) {
						uid = null;
					}
				}

			} catch (SecurityException se) {
				try {
					WifiManager wimanager = (WifiManager) ct
							.getSystemService(Context.WIFI_SERVICE);

					WifiInfo wiInfo = wimanager.getConnectionInfo();

					uid = wiInfo.getMacAddress();
				} catch (SecurityException se2) {
					uid = null;
				}
			}
		}
		// A null from any step becomes "", so callers never receive null.
		if (uid == null) {
			uid = "";
		}
		return uid;
	}

	/**
	 * エミュレータのAndroidバージョン２．２用のANDROID_ID
	 */
	public static final String EMULATOR_ANDROID_ID_8 = "9774d56d682e549c";

	/**
	 * エミュレータのAndroidバージョン２．３用のANDROID_ID
	 */
	public static final String EMULATOR_ANDROID_ID_9 = "c77cf6d661a8080e";

	/**
	 * エミュレータのAndroidバージョン２．３用のANDROID_ID
	 */
	public static final String EMULATOR_ANDROID_ID_10 = "8432796b7be7bd7c";

	/**
	 * エミュレータのAndroidバージョン３．０用のANDROID_ID
	 */
	public static final String EMULATOR_ANDROID_ID_11 = "de36860dc021280e";

	/**
	 * ログタグ
	 */
	static final String TAG = "UID";
}
