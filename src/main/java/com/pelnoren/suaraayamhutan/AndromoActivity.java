package com.pelnoren.suaraayamhutan;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens. onCreate sets the screen's content view, so a screen can look up its views
 * right after super.onCreate, and shows Up when the screen's parent is reachable. Up opens the first
 * class that getParentClassNamesArray() names.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			// CLEAR_TOP with SINGLE_TOP returns to the parent already in the task instead of stacking a new one.
			Intent intent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Called by a screen's onCreateOptionsMenu after it has inflated its own items. Returns true, so the
	 * menu is shown.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean unused) {
		return true;
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/**
	 * Hook for an ad loaded after the screen. AdHelper shows no ads, so the base never calls it.
	 */
	public void onDelayedAdLoad() {
	}

	/**
	 * Hook for the colours of a toolbar image's swatch, -1 for none. No screen has such an image, so the
	 * base never calls it.
	 */
	protected void onToolbarSwatchReady(int swatchColor, int foregroundColor) {
	}

	/**
	 * Sets the screen's layout; called by onCreate.
	 */
	protected abstract void setContentView();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isDetailActivity();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	public static class ThemeHelper {

		/**
		 * A screen's parent is reachable when the screen names one; the style every screen passes
		 * ("material") does not change that.
		 */
		public boolean isReachable(Context context, String style) {
			return context instanceof AndromoActivity
					&& ((AndromoActivity) context).getParentClassNamesArray().length > 0;
		}
	}
}
