package com.pelnoren.suaraayamhutan;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme look-ups for the player controls: the toolbar theme an attribute names, a context in that theme,
 * and the colours the controls take from it.
 */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/**
	 * The resource id the attribute names in the context's theme, or 0 when it names none.
	 */
	public static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	public static Context getThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/**
	 * The primary text colour of the context's theme: the colour of active controls.
	 */
	public static int getTextColor(Context context) {
		return resolveColor(context, android.R.attr.textColorPrimary);
	}

	/**
	 * The secondary text colour of the context's theme: the colour of inactive controls, or color when
	 * the theme has none.
	 */
	public static int getSecondaryTextColor(Context context, int color) {
		return getColor(context, android.R.attr.textColorSecondary, color);
	}

	/**
	 * The colour the attribute gives in the context's theme, 0 when it gives none.
	 */
	public static int resolveColor(Context context, int attr) {
		return getColor(context, attr, 0);
	}

	private static int getColor(Context context, int attr, int defaultColor) {
		TypedArray values = context.obtainStyledAttributes(new int[]{attr});
		int color = values.getColor(0, defaultColor);
		values.recycle();
		return color;
	}
}
