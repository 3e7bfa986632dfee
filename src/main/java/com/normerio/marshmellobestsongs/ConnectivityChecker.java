package com.normerio.marshmellobestsongs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from the active network. App hands it the application context once, in onCreate.
 */
public final class ConnectivityChecker {
	private static ConnectivityManager connectivityManager;

	static void init(Context context) {
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	static boolean isConnected() {
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		return (info != null) && info.isConnected();
	}

	// Downloads may use any connected network.
	static boolean isDownloadAllowed() {
		return isConnected();
	}
}
