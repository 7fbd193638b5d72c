package com.pelnoren.suaraayamhutan;

import android.content.Context;

/**
 * The app's name, which share texts use when a track gives none.
 */
public final class AppInfo {

	private AppInfo() {
	}

	/**
	 * The string id of the app's label (android:label in the manifest).
	 */
	public static int getAppNameId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	public static String getAppName(Context context, int appNameId) {
		return context.getString(appNameId);
	}
}
