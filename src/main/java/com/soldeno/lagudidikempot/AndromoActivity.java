package com.soldeno.lagudidikempot;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate sets the content through {@link #setContentLayout()} and
 * then the title from {@link #getActivityTitle()}, so a subclass finds its views right after
 * calling super.onCreate.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	/**
	 * A value worked out once: evaluated tells whether value holds the answer yet.
	 */
	public static class LazyFlag
	{
		public boolean evaluated;
		public boolean value;
	}

	protected abstract boolean isAdEnabled();

	/**
	 * Class names (without the package) of the app's screens, in the order of
	 * activity_000_classes.
	 */
	public abstract String[] getActivityClasses();

	protected abstract String getActivityTitle();

	protected abstract String getActivityType();

	/**
	 * Sets the screen's content view. Called by onCreate before anything else of the screen's.
	 */
	protected abstract void setContentLayout();

	protected abstract void onThemeColorsChanged(int originalColor, int accentColor);

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentLayout();
		setTitle(getActivityTitle());
	}

	/**
	 * Reloads the screen's ads. The app shows no ads, so there is nothing to do here; subclasses
	 * show their banner (AdManager) after calling this.
	 */
	public void reloadAds()
	{
	}

	/**
	 * Finishes onCreateOptionsMenu once the subclass has filled the menu.
	 *
	 * @return true, so the menu is shown
	 */
	protected boolean createOptionsMenu(MenuInflater menuInflater, Menu menu)
	{
		return true;
	}
}
