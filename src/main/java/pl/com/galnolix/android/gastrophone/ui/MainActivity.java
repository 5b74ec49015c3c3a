/*
 * Main screen: it applies the app theme, installs the toolbar as the action bar, shows
 * MainFragment in the content frame, and opens the settings or about screen from the options menu.
 */
package pl.com.galnolix.android.gastrophone.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import pl.com.galnolix.android.commonui.AboutAppActivity;
import pl.com.galnolix.android.gastrophone.R;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so that the inflated layout is
        // built with it.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar tbToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(tbToolbar);

        // From API 21 the separate toolbar shadow view is hidden; older versions keep it visible.
        if (Build.VERSION.SDK_INT >= 21) {
            findViewById(R.id.toolbar_shadow).setVisibility(View.GONE);
        }

        // Replace rather than add, so only one MainFragment sits in the content frame.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, new MainFragment())
                .commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final Intent intent;
        // Menu ids not handled here fall through to the superclass, whose result is returned
        // instead of starting an activity.
        switch (item.getItemId()) {
            case R.id.action_settings:
                intent = new Intent(MainActivity.this, SettingsActivity.class);
                break;
            case R.id.action_about:
                intent = new Intent(MainActivity.this, AboutAppActivity.class);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }
}
