/*
 * Shows an about screen filled from the shared TApp instance, the package manager and device
 * settings. onCreate may switch the window to immersive mode before inflating the layout. It then
 * fills fixed view ids with the background, logo, Android release, app version, serial number,
 * serial validity, install time and device ID. For one app serial name it also reveals a table of
 * screen measurements computed by setScreenInfo.
 */
package pl.com.galnolix.android.commonui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import pl.com.galnolix.android.application.TApp;
import pl.com.galnolix.android.serialization.TAppSerialization;
import pl.com.galnolix.utilities.datetime.EInvalidDateTimeException;
import pl.com.galnolix.utilities.datetime.IDateTime;
import pl.com.galnolix.utilities.datetime.TDateTimeFactory;
import pl.com.galnolix.utilities.numbers.TNumbersFactory;
import pl.com.galnolix.utilitiesandroid.R;

@SuppressWarnings("deprecation")
@TargetApi(Build.VERSION_CODES.KITKAT)
public class AboutActivity extends Activity {

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The decor view flags are set before super.onCreate and setContentView. The window
		// therefore starts in sticky immersive full screen, with status and navigation bars
		// hidden. This happens only when TApp reports isK17 and checkApiVersion accepts KITKAT.
		if (TApp.getInstance().isK17() && TApp.getInstance().checkApiVersion(Build.VERSION_CODES.KITKAT)) {
			getWindow().getDecorView().setSystemUiVisibility(
		               View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
		               View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
		               View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
		               View.SYSTEM_UI_FLAG_FULLSCREEN | 
		               View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
		               View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);    
		}
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_about);
		RelativeLayout lt = (RelativeLayout) findViewById(R.id.about_Layout);
		lt.setBackgroundResource(TApp.getInstance().getAppBackgroundResource());
		ImageView img = (ImageView) findViewById(R.id.about_imgLogo);
		img.setImageResource(TApp.getInstance().getAppLogoResource());
		TextView tv = (TextView) findViewById(R.id.about_tvAndroidVersion);
		tv.setText(android.os.Build.VERSION.RELEASE);
		tv = (TextView) findViewById(R.id.about_tvAppVersion);
		// If the own package cannot be found, the version field is left blank instead of failing
		// the screen.
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			tv.setText(pInfo.versionName);
		} catch (NameNotFoundException e) {
			tv.setText("");
		}
		tv = (TextView) findViewById(R.id.about_tvAppSerialNo);
		tv.setText(TApp.getInstance().getSerialNo());
		IDateTime demo;
		// Fixed cutoff for the validity display. If the factory rejects these values, the
		// no-argument factory result is used instead.
		try {
			demo = TDateTimeFactory.createDateTime(2030, 12, 31, 23, 59, 59);
		} catch (EInvalidDateTimeException e) {
			demo = TDateTimeFactory.createDateTime();
		}
		tv = (TextView) findViewById(R.id.about_tvAppDemoDate);
		IDateTime demoValid = TApp.getInstance().getSerialValidDate();
		// The serial validity date is shown only when it is earlier than the cutoff. A date at or
		// past the cutoff appears as a dash.
		tv.setText(demoValid.compareTo( demo ) < 0 ? demoValid.toStringFormatted("yyyy-MM-dd HH:mm") : "-");
		tv = (TextView) findViewById(R.id.about_tvAppInstallDate);
		// firstInstallTime is in milliseconds since the epoch. If the lookup fails, ts stays 0, so
		// the label shows whatever date the factory makes from timestamp 0.
		long ts = 0;
		try {
		    PackageInfo packageInfo = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);
		    ts =  packageInfo.firstInstallTime;
		} catch (NameNotFoundException e) {
		}
		tv.setText(TDateTimeFactory.createDateTime(ts).toStringFormatted("yyyy-MM-dd HH:mm"));
		// DEVICE ID
		tv = (TextView) findViewById(R.id.about_tvDeviceID);
		tv.setText("ID: " + TAppSerialization.getDeviceID(this));
		// Screen info
		if ( TApp.getInstance().getAppSerialName().equals( "AndroPos" )) {
			// The screen info table stays in its layout default state unless the serial name
			// matches.
			setScreenInfo( this );
		}
	}
	
	/**
	 * Needs an activity whose layout contains about_ltScreenInfo and the lt_screeninfo text views,
	 * since every lookup is cast and used directly.
	 */
	public static void setScreenInfo( Activity a ) {
	    // Screen info
		(( TableLayout ) a.findViewById(R.id.about_ltScreenInfo)).setVisibility(View.VISIBLE);
		TextView tvDimPx =  (TextView) a.findViewById(R.id.lt_screeninfo_tvDimensionPx);
 		TextView tvDiag = (TextView) a.findViewById(R.id.lt_screeninfo_tvScreenWidthIn);
 		TextView tvDpi = (TextView) a.findViewById(R.id.lt_screeninfo_tvDensityDpi);
		TextView tvNavigation = (TextView) a.findViewById(R.id.lt_screeninfo_tvNavbarHeightPx);
		TextView tvDimPxApp = (TextView) a.findViewById(R.id.lt_screeninfo_tvDimensionForAppPx);
		Resources res = a.getResources();
		// Asks the platform resources for the navigation bar height. A zero id or zero size is
		// shown as "?".
		int resIdNav = res.getIdentifier( "navigation_bar_height", "dimen", "android");
		int resHeigth = 0;
		if( resIdNav > 0 ) {
			resHeigth = res.getDimensionPixelSize( resIdNav );
		}
		tvNavigation.setText( resHeigth == 0 ? "?" :String.valueOf(resHeigth));
 		int dpi = 0, xpx = 0, ypx = 0; 
		DisplayMetrics displaymetrics = new DisplayMetrics();
 	    a.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
 	    // Sorting the sides makes the output independent of orientation. ypx is always the long
 	    // side and xpx the short side of the app-usable area.
 	    xpx = Math.min(displaymetrics.heightPixels, displaymetrics.widthPixels);
   	    ypx = Math.max(displaymetrics.heightPixels, displaymetrics.widthPixels);
	    tvDimPxApp.setText(String.format("%dx%d",ypx,xpx));
	    if( resHeigth > 0 ) { 
	    	// The bar height is added to the short side to estimate the full panel. For example,
	    	// an app area of 1280x672 with a 48 px bar is shown as 1280x720.
	    	xpx += resHeigth;
	    	tvDimPx.setText(String.format("%dx%d",ypx,xpx));
	    } else {
	    	tvDimPx.setText(String.format("%d x (?)", ypx ));
	    }
		dpi = displaymetrics.densityDpi;  
		tvDpi.setText( String.valueOf( dpi ));
		// Long side in pixels divided by dots per inch gives that side in inches, using precision
		// argument 2. For example, 1280 / 160 gives 8.
		tvDiag.setText( TNumbersFactory.createNumber(ypx).
						   divideStd(TNumbersFactory.createNumber(dpi), 2 ).
						   toStringFormattedNoTrailingZeros(2));
	}
	
	/**
	 * The single View parameter is the signature Android requires for handlers named in a layout's
	 * onClick attribute.
	 */
	public void onExit(View v) {
		finish();
	}
}
