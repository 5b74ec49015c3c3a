/*
 * Settings screen that, unless multiFragmentStyle is set, loads each preference resource id TApp
 * lists, and listens to TApp's shared preferences from onCreate until onDestroy, recording any
 * change in a static flag.
 */
package pl.com.galnolix.android.application;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

public class PreferencesActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
	protected boolean				multiFragmentStyle	= false;

	/**
	 * Static, so shared by all instances; the shown code only ever sets it to true.
	 */
	protected static boolean	prefsChanged;

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (!this.multiFragmentStyle)
		{
			int[] resources = TApp.getInstance().getPreferenceResources();

			for (int id : resources)
				addPreferencesFromResource(id);
		}
		TApp.getInstance().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onDestroy()
	{
		// Unregisters before super.onDestroy so the shared preferences stop notifying this
		// activity.
		TApp.getInstance().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		prefsChanged = true;
	}

	public boolean getIsPrefsChanged()
	{
		return prefsChanged;
	}

	public void setIsPrefsChanged()
	{
		prefsChanged = true;
	}
}
