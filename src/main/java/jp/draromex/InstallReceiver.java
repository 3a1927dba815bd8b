/*
 * Takes the "referrer" extra from an incoming broadcast and stores it through
 * AdvSmaad.setReferrerForPreference for later network pings; without the extra the stored value is
 * left unchanged.
 */
package jp.draromex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class InstallReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// リファラーを取得
		String referrer = intent.getStringExtra("referrer");

		// ログ確認用
		Log.i(AdvSmaad.TAG, "Referrer is: " + referrer);

		if (referrer == null) {
			return;
		}

		// リファラーをSharedPreferencesに格納
		AdvSmaad.setReferrerForPreference(context, referrer);
	}
}
