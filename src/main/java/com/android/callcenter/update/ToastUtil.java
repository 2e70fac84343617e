/*
 * Static helpers that a caller can use from any Context without holding state. Each call looks up
 * the system service or package data afresh, so results reflect the moment of the call.
 */
package com.android.callcenter.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

/**
 * Small helpers for toasts, the app's own version and the network and SIM state.
 */
public class ToastUtil {

	/**
	 * Looks up the app's own package with no extra flags; on NameNotFoundException it logs and
	 * returns null, which the two version getters turn into defaults.
	 */
	private static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("ToastUtil", "getPackageInfo() " + e.getMessage());
			return null;
		}
	}

	public static int getVersionCode(Context context) {
		PackageInfo info = getPackageInfo(context);
		// A failed lookup yields 0, below any real version code.
		return info == null ? 0 : info.versionCode;
	}

	public static String getVersionName(Context context) {
		PackageInfo info = getPackageInfo(context);
		// A failed lookup yields an empty name rather than null.
		return info == null ? "" : info.versionName;
	}

	public static void showToast(String text, Context context) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// No active network gives null here, which counts as unavailable.
		return info != null && info.isConnected();
	}

	public static boolean isSimInserted(Context context) {
		// Every state except ABSENT counts as inserted, UNKNOWN included; use isSimStateKnown to
		// tell an unknown state apart.
		return getSimState(context) != TelephonyManager.SIM_STATE_ABSENT;
	}

	public static boolean isSimStateKnown(Context context) {
		return getSimState(context) != TelephonyManager.SIM_STATE_UNKNOWN;
	}

	private static int getSimState(Context context) {
		TelephonyManager manager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return manager.getSimState();
	}
}
