package com.soldetro.thepolicemp3songs;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the subclass's layout, titles the action bar and colours the
 * subclass's controls once the action bar's colour is known.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/** True when the status bar takes the action bar's colour. */
	protected abstract boolean getHandleCustomWindowColor();

	/** The class names, relative to the package, of the screens that lead to this one. */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/** Sets the subclass's layout; called from onCreate. */
	protected abstract void setContentView();

	/** Called once the action bar's colour is known; -1 stands for no colour. */
	protected abstract void onToolbarSwatchReady(int toolbarColor, int buttonsColor);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView();
		ActionBar actionBar = this.getSupportActionBar();
		if (actionBar != null) {
			if (!this.isToolbarEnabled()) {
				actionBar.hide();
			}
			// Only a detail screen, or one whose parent screen is reachable, offers the up button.
			actionBar.setDisplayHomeAsUpEnabled(this.isDetailActivity() || this.isParentReachable());
		}
	}

	/** Runs after the subclass's onCreate, so its views are all in place. */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		int toolbarColor = ThemeAttrs.getAttrColor(this, R.attr.colorPrimary);
		if (this.getHandleCustomWindowColor()) {
			this.getWindow().setStatusBarColor(toolbarColor);
		}
		this.onToolbarSwatchReady(toolbarColor, -1);
	}

	void setToolbarTitle(int resId) {
		this.setTitle(resId);
	}

	/**
	 * Finishes a menu the subclass inflated. With menuComplete false the framework's own menu
	 * creation runs as well.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean menuComplete) {
		return menuComplete || super.onCreateOptionsMenu(menu);
	}

	/**
	 * Tells whether a screen's parent screen can be reached. Only the material navigation style
	 * has an up button, and it needs a parent screen other than the screen itself.
	 */
	static class ReachabilityChecker {
		boolean isReachable(AndromoActivity activity, String navigationStyle) {
			if (!"material".equals(navigationStyle)) {
				return false;
			}
			String ownName = activity.getClass().getName();
			for (String className : activity.getParentClassNamesArray()) {
				if (!ownName.equals(activity.getPackageName() + "." + className)) {
					return true;
				}
			}
			return false;
		}
	}
}
