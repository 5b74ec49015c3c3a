/*
 * Settings screen built from the preferences XML, where the POS instances entry opens the server
 * list editor.
 */
package pl.com.galnolix.android.gastrophone.ui;

import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import pl.com.galnolix.android.gastrophone.R;

public class PreferencesFragment extends PreferenceFragmentCompat {

    private boolean onInstancesClicked(Preference preference) {
        assert getActivity() != null;
        // Added to the back stack, so the editor's save and cancel, which call onBackPressed,
        // return to these preferences; the same fades play on enter and on pop.
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.fadein, R.anim.fadeout, R.anim.fadein, R.anim.fadeout)
                .replace(R.id.content_frame, new PosInstancesFragment())
                .addToBackStack(PosInstancesFragment.class.getName())
                .commit();
        // Returning false reports the click as not handled.
        return false;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);

        findPreference("posconnection.instances")
                .setOnPreferenceClickListener(this::onInstancesClicked);
    }

}
