/*
 * Reports a conversion in two ways. doConv opens the url field in a browser through ACTION_VIEW,
 * and doConvNetwork sends a GET ping carrying the stored referrer, the UID.get value and the
 * client version. Both paths return early with no active network. With autoCheck true they do
 * nothing once a "connected" flag is set in private preferences, and they set that flag only after
 * the browser is launched or the ping gets a 200. The referrer is written into the default shared
 * preferences by setReferrerForPreference and read back just before the ping.
 */
package jp.draromex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * スマアド１エイソコンバージョンクラス
 *
 *
 */
public class AdvSmaad {

	/**
	 * SharedPreferenceへ登録する接続済みかどうかのプリファレンス名
	 */
	private static final String PREF_NAME = "smaadCnt";

	/**
	 * SharedPreferenceへ登録する接続済みかどうかのキー名
	 */
	private static final String PREF_VAL = "connected";

	/**
	 * スマアドトラッキングURL（クリックさせるときのURL）
	 */
	public String url;

	/**
	 * 自動チェックフラグ(true:有効行動 false:無効)
	 */
	private Boolean autoCheck;

	/**
	 * Context used for both preference stores, system services and starting the browser activity;
	 * it is held for the life of this object.
	 */
	private Context ct;

	/**
	 * ログタグ
	 */
	static final String TAG = "AdvSmaad";

	/**
	 * With autoCheck false, every doConv or doConvNetwork call repeats the conversion regardless
	 * of the stored flag.
	 */
	public AdvSmaad(Context context) {
		this.ct = context;

		// autoCheckの初期値はfalseとする
		this.autoCheck = false;
	}

	/**
	 * flag must not be null, because it is unboxed in doConv, doConvNetwork, doConnect and
	 * doConnectNetwork.
	 */
	public AdvSmaad(Context context, Boolean flag) {

		this.ct = context;

		this.autoCheck = flag;
	}

	/**
	 *
	 * 接続済みのフラグ
	 *
	 * @return true:以前に一度は接続済み　false:未接続（インストール情報も未送信）
	 */
	private Boolean checkCount() {

		// preferencesに接続済みのフラグがあるか調べる
		SharedPreferences pref = ct.getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);

		// A missing key defaults to false, so a fresh install reads as not yet connected.
		boolean isAlreadyRegistered = pref.getBoolean(PREF_VAL, false);

		if (Log.isLoggable(TAG, Log.INFO)) {
			Log.i(TAG, "first boot: " + !isAlreadyRegistered);
		}

		return isAlreadyRegistered;
	}

	/**
	 * 接続済のフラグを記録する
	 *
	 */
	private void setCount() {

		SharedPreferences pref = ct.getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		editor.putBoolean(PREF_VAL, true);
		// commit writes synchronously and returns whether the write succeeded; the result is only
		// logged, so a failed write leaves the flag unset and the next autoCheck run connects
		// again.
		boolean result = editor.commit();

		if (Log.isLoggable(TAG, Log.INFO)) {
			Log.i(TAG, "record first boot: " + (result ? "success" : "lose"));
		}
	}

	/**
	 * ネットワーク接続状態を取得する
	 *
	 * @return true:接続済み　false:未接続
	 */
	private boolean isNetworkConnected() {

		ConnectivityManager cm = (ConnectivityManager)ct.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when there is no default network, which is treated as
		// not connected.
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();

		if (networkInfo != null && networkInfo.isConnected()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * ブラウザへ接続する
	 *
	 */
	private void doConnect() {
		// ネットワーク接続の確認
		if (this.isNetworkConnected()) {
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(this.url));
			ct.startActivity(intent);

			// 自動起動フラグがONの場合、接続済本数をカウントする
			if (autoCheck) {
				// The flag is recorded only after the browser was started, so an offline call
				// leaves the conversion pending for a later call.
				this.setCount();
			}
		}
	}

	/**
	 * 自動チェックフラグを設定する
	 *
	 * @param flag
	 *            自動起動フラグ（true:有効 false:無効)
	 */
	public void setCheck(Boolean flag) {
		// 自動チェックフラグを設定する
		autoCheck = flag;
	}

	/**
	 *
	 * コンバージョン処理を行う
	 *
	 */
	public void doConv() {
		if (Log.isLoggable(TAG, Log.INFO)) {
			Log.i(TAG, "doConv: autoCheck " + this.autoCheck);
		}

		// doConv needs url assigned beforehand; null or empty makes the call a no-op, and the
		// stored flag is left untouched.
		if (this.url == null || this.url.equals("")) {
			return;
		}

		// With autoCheck on, the stored flag makes this a one-time action; with it off, each call
		// opens the browser again.
		if (this.autoCheck) {
			// 一度も接続してない場合
			if (!checkCount()) {
				doConnect();
			}
		} else {
			doConnect();
		}
	}

	//*********************************************
	// ここからネットワークコンバージョン対応
	//*********************************************

	/**
	 * スマアド配信用APIのurl
	 */
	private static final String DOWNLOAD_REPORT_API = "https://ad.tracker.example/ping/referrer";

	/**
	 * クライアントバージョン
	 */
	private static final String VERSION = "1.0.0";

	/**
	 * 接続済みかどうか判断してnetwork convを行う
	 *
	 *
	 */
	public void doConvNetwork() {

		// Unlike doConv there is no url check here, because the ping goes to the fixed
		// DOWNLOAD_REPORT_API address.
		if (Log.isLoggable(TAG, Log.INFO)) {
			Log.i(TAG, "doConvNetwork: autoCheck " + this.autoCheck);
		}
		// 自動起動フラグがtrueの場合は、
		if (autoCheck) {
			// 一度も接続してない場合
			if (!checkCount()) {
				doConnectNetwork();
			}
		} else {
			doConnectNetwork();
		}
	}

	/**
	 *
	 * サーバーへリファラーを含めてダウンロード報告を行う
	 */
	private void doConnectNetwork() {
		// ネットワーク接続の確認
		if (!this.isNetworkConnected()) {
			if (Log.isLoggable(TAG, Log.INFO)) {
				Log.i(TAG, "not connect network.");
			}

			return;
		}

		// リファラー情報を取得（SharedPreferenceから）
		String referrer = getReferrerFromPreference(ct);

		// A null referrer is only logged; the ping is still sent, with an empty affid value.
		if (referrer == null) {
			if (Log.isLoggable(TAG, Log.INFO)) {
				Log.i(TAG, "no referrer.");
			}
		}

		try {
			// 接続API呼び出し
			execConvNetwork(referrer);

			// 自動チェックがONの場合は接続済みとしてカウントする
			if (autoCheck) {
				// Reached only when execConvNetwork returned normally, which requires a 200
				// response.
				setCount();
			}
		} catch (IOException e) {
			// Connection failures and non-200 responses end up here and are swallowed; the flag
			// stays unset, so the next call retries.
			if (Log.isLoggable(TAG, Log.ERROR)) {
				Log.e(TAG, e.getMessage());
			}
		}
	}

	/**
	 *
	 * サーバーへ接続しpingを送信する
	 *
	 * @param referrer リファラー情報
	 * @throws IOException
	 */
	private void execConvNetwork(String referrer) throws IOException {
		// The query is built as API?affid=<referrer>&tmid=<uid>&v=1.0.0. Only the referrer is
		// URL-encoded, so a referrer "a b" becomes affid=a+b, while the UID value is appended as
		// is.
		StringBuffer buf = new StringBuffer(DOWNLOAD_REPORT_API);
		buf.append("?affid=");
		if (referrer != null) {
			buf.append(URLEncoder.encode(referrer, "UTF-8"));
		}

		buf.append("&tmid=");
		buf.append(UID.get(this.ct));

		buf.append("&v=");
		buf.append(VERSION);

		URL url = new URL(buf.toString());
		HttpURLConnection connection = (HttpURLConnection) url
				.openConnection();

		try {
			connection.setRequestMethod("GET");

			// getResponseCode sends the request. Any status other than 200 throws, including other
			// 2xx codes.
			int responseCode = connection.getResponseCode();

			if (Log.isLoggable(TAG, Log.INFO)) {
				Log.i(TAG, "responseCode: " + responseCode);
			}

			if (responseCode != HttpURLConnection.HTTP_OK) {

				// エラーとして処理＠＠＠
				throw new IOException("responseCode is not 200");
			}

			// ここまで来たらpingは成功
		} finally {
			// 成功・失敗にかかわらず接続を閉じる
			connection.disconnect();
		}
	}

	/**
	 * SharedPreferenceからリファラーを取得する
	 *
	 * @return リファラー文字列（キャンペーンID＠＠＠
	 */
	private static String getReferrerFromPreference(Context ctx) {
		// This reads the default shared preferences, not the PREF_NAME file, which is where
		// setReferrerForPreference writes.
		String referrer = PreferenceManager.getDefaultSharedPreferences(ctx)
				.getString(REFERRER_PREF_KEY, null);
		if (Log.isLoggable(TAG, Log.INFO)) {
			Log.i(TAG, "load referrer from Preference: " + referrer);
		}
		return referrer;
	}

	/**
	 * キャンペーンのリファラー情報をSharedPreferenceへ記録する
	 *
	 * @param ctx コンテキスト
	 * @param referrer リファラー（キャンペーンID＠＠＠
	 */
	static void setReferrerForPreference(Context ctx,
												   String referrer) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = pref.edit();

		// Overwrites any earlier referrer, so the latest broadcast wins.
		editor.putString(REFERRER_PREF_KEY, referrer);
		boolean result = editor.commit();

		if (Log.isLoggable(TAG, Log.INFO)) {
			Log.i(TAG, "record referrer: " + (result ? "success" : "lose"));
		}
	}

	/**
	 * Key shared by getReferrerFromPreference and setReferrerForPreference in the default
	 * preferences.
	 */
	private static final String REFERRER_PREF_KEY = "REFERRER_PREF_KEY";

}
