package com.pelnoren.suaraayamhutan;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it shows no ads. The screens call it where the banner was loaded into
 * their contentAdLayout and where it was refreshed; both calls do nothing here.
 */
public final class AdHelper {

	private AdHelper() {
	}

	/**
	 * Would load the banner into adLayout, which may be null.
	 */
	public static void loadAd(Activity activity, LinearLayout adLayout) {
	}

	/**
	 * Would refresh the banner when a screen comes back.
	 */
	public static void refresh() {
	}
}
