/*
 * Builds a read-only about screen. onCreate styles the action bar, then fills each row once from
 * the application singleton, the package manager and DeviceIdentity, and hides the serial and
 * demo-date rows for unserialized builds. onCreateOptionsMenu adds one licenses item whose id,
 * held in licensesMenuId, is matched in onOptionsItemSelected. The home arrow is handled there too
 * and acts as back.
 */
package pl.com.galnolix.android.commonui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import pl.com.galnolix.android.dialog.ActivityApplication;
import pl.com.galnolix.android.serial.DeviceIdentity;
import pl.com.galnolix.resources.R;
import pl.com.galnolix.datetime.CalendarDate;
import pl.com.galnolix.datetime.DateFactory;
import pl.com.galnolix.datetime.DateFormatException;

public class AboutAppActivity extends AppCompatActivity
{

    /**
     * A final int with a literal initializer is a compile-time constant, which lets
     * onOptionsItemSelected use it as a switch case label; it must not equal android.R.id.home or
     * any other item id.
     */
    private final int licensesMenuId = 453463;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_app);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(getString(R.string.activity_about_title));
            // The id from getThemeResId is resolved as a color resource, so it must name a color,
            // or getColor throws Resources.NotFoundException.
            final int color = getResources().getColor(ActivityApplication.getApp().getThemeResId());
            actionBar.setBackgroundDrawable(new ColorDrawable(color));
        }

        ConstraintLayout layout = findViewById(R.id.about_layout);
        // The background and the logo below take their drawable ids from getAppVersion and
        // getDataVersion, exactly as those return them.
        layout.setBackgroundResource(ActivityApplication.getApp().getAppVersion());

        ImageView imgLogoView = findViewById(R.id.about_imgLogo);
        imgLogoView.setImageResource(ActivityApplication.getApp().getDataVersion());

        TextView tv = findViewById(R.id.about_tvAndroidVersion);
        tv.setText(android.os.Build.VERSION.RELEASE);
        tv = findViewById(R.id.about_tvAppVersion);
        try
        {
            // Flag 0 requests only the basic package info; versionName is the value declared for
            // the installed package.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            tv.setText(version);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // On lookup failure the version row is cleared instead of letting the checked
            // exception escape onCreate.
            tv.setText("");
        }

        tv = findViewById(R.id.about_tvAppSerialNo);
        final String serial = ActivityApplication.getApp().getSerialNumber();
        // The literal NoSerial marks an unserialized build: both the serial row and the demo-date
        // row are hidden, and the serial view keeps its layout text.
        if (serial.equals("NoSerial"))
        {
            findViewById(R.id.rowAppSerialNo).setVisibility(View.GONE);
            findViewById(R.id.rowDemoDate).setVisibility(View.GONE);
        }
        else
        {
            tv.setText(serial);
        }

        CalendarDate api30threshold;
        try
        {
            // Built from the same arguments as the cutoff computeExpiryDate returns when no limit
            // applies, so that value compares equal and shows as a dash; if building fails,
            // DateFactory.create() with no arguments is used.
            api30threshold = DateFactory.create(2030, 12, 31, 23, 59, 59);
        }
        catch (DateFormatException e)
        {
            api30threshold = DateFactory.create();
        }
        tv = findViewById(R.id.about_tvAppDemoDate);
        final CalendarDate dateExp = ActivityApplication.getApp().getLicenseInfo();
        // A compareWith result of zero or more means the expiry is at or after the cutoff and is
        // shown as a dash; an earlier expiry is formatted to the minute.
        if (dateExp.compareWith(api30threshold) >= 0)
            tv.setText("-");
        else
            tv.setText(dateExp.format2("yyyy-MM-dd HH:mm"));


        tv = findViewById(R.id.about_tvAppInstallDate);
        // Stays 0 if the lookup fails, and that zero is still converted and shown as the install
        // date.
        long firstInstallTime = 0L;
        try {
            firstInstallTime = this.getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            // Failed to get install time!
        }
        CalendarDate installDate = DateFactory.fromMillis(firstInstallTime);
        tv.setText(installDate.format2("yyyy-MM-dd HH:mm"));

        tv = findViewById(R.id.about_tvDeviceID);
        // The same identifier getDeviceSerial picks for this device model, shown after an ID:
        // prefix.
        String devId = DeviceIdentity.getDeviceSerial(this);
        tv.setText("ID: " + devId);


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Group 0 and order 0; the title is a fixed English string, not a resource.
        MenuItem item = menu.add(0, licensesMenuId, 0, "Licenses");
        item.setIcon(R.drawable.ic_help_white_24dp);
        item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        // Returning true makes the menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // The up arrow set in onCreate behaves like the back button.
                onBackPressed();
                return true;
            case licensesMenuId:
                // The licenses item only hands this activity to attachActivity; nothing else is
                // started here.
                ActivityApplication.getApp().attachActivity(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
