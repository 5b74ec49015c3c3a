/*
 * Settings host: shows PreferencesFragment under an action bar with an up button, and
 * re-initialises the app's POS connection when it is destroyed.
 */
package pl.com.galnolix.android.gastrophone.ui;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import pl.com.galnolix.android.gastrophone.R;
import pl.com.galnolix.android.gastrophone.TAppGastroPhone;

public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // The action bar calls run only when getSupportActionBar() returns non-null.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        }

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, new PreferencesFragment())
                .commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs on every destroy, so each exit from settings calls initPosConnection after any
        // server list changes were saved.
        TAppGastroPhone.getInstance().initPosConnection();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up acts like back; the superclass call still runs, and its result is returned for every
        // item.
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }
}
