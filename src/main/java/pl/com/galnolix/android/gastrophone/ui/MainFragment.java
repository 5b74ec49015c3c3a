/*
 * Switch-driven activation of the app object, gated on call-related permissions. Turning the
 * switch on checks the phone-state and outgoing-call permissions, plus the call-log permission
 * from Android 9. If they are held it activates at once; otherwise it asks the user for them.
 * Turning the switch off deactivates. A denied request turns the switch back off, which in turn
 * runs the deactivate path. The screen also shows the Android release and the app's version name.
 */
package pl.com.galnolix.android.gastrophone.ui;

import android.Manifest;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import pl.com.galnolix.android.gastrophone.R;
import pl.com.galnolix.android.gastrophone.TAppGastroPhone;

public class MainFragment extends Fragment {

    private Switch permissionSwitch;
    /**
     * Tags the permission request so onRequestPermissionsResult can tell its own result apart from
     * others.
     */
    private final int requestCode = 2137;

    private void requestCallPermissions() {
        ArrayList<String> arr = new ArrayList<>();
        arr.add(Manifest.permission.READ_PHONE_STATE);
        arr.add(Manifest.permission.PROCESS_OUTGOING_CALLS);
        // READ_CALL_LOG is asked for only from Android 9 (API P); below that, the check further
        // down skips it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            arr.add(Manifest.permission.READ_CALL_LOG);
        if (ContextCompat.checkSelfPermission(TAppGastroPhone.getAppContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(TAppGastroPhone.getAppContext(), Manifest.permission.PROCESS_OUTGOING_CALLS) == PackageManager.PERMISSION_GRANTED &&
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || ContextCompat.checkSelfPermission(TAppGastroPhone.getAppContext(), Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED)) {
            // Permissions are granted
            TAppGastroPhone.getInstance().activate();
        } else {
            // Requests the whole list even when some entries are already held; activation then
            // happens in onRequestPermissionsResult.
            requestPermissions(arr.toArray(new String[0]), requestCode);
        }
    }

    /**
     * Reacts to the 'enabled switch': asks user for appropriate permissions when turned on, deactivates otherwise
     */
    private void onPermissionSwitchChanged(CompoundButton compoundButton, boolean b) {
        if (b) {
            requestCallPermissions();
        } else {
            TAppGastroPhone.getInstance().deactivate();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_main, container, false);

        // Kept in a field because onViewCreated and onRequestPermissionsResult use it after this
        // method returns.
        permissionSwitch = v.findViewById(R.id.switch1);

        return v;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == this.requestCode) {
            // Every entry of grantResults must be granted; an empty array counts as denied.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults)
                granted &= result == PackageManager.PERMISSION_GRANTED;
            // On denial, unchecking the switch fires the change listener with false, so deactivate
            // runs as well.
            if (granted) {
                // permission was granted
                TAppGastroPhone.getInstance().activate();
            } else {
                // permission denied
                permissionSwitch.setChecked(false);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The listener is attached before the initial setChecked, so restoring a running state on
        // an unchecked switch goes through requestCallPermissions just as a user tap would.
        permissionSwitch.setOnCheckedChangeListener((compoundButton, b)
                -> onPermissionSwitchChanged(compoundButton, b));
        permissionSwitch.setChecked(TAppGastroPhone.getInstance().isRunning());

        TextView tvAndroidVer = view.findViewById(R.id.main_tvAndroidVersion);
        tvAndroidVer.setText(String.format("%s %s", getString(R.string.fragment_main_androidVer), Build.VERSION.RELEASE));

        TextView tvAppVer = view.findViewById(R.id.main_tvAppVersion);
        // Any failure to read the package info leaves the version line blank instead of showing
        // only the label.
        try {
            PackageInfo pi = TAppGastroPhone.getInstance().getPackageManager().getPackageInfo(TAppGastroPhone.getInstance().getPackageName(), 0);
            tvAppVer.setText(String.format("%s %s", getString(R.string.fragment_main_appVersion), pi.versionName));
        } catch (Exception e) {
            tvAppVer.setText("");
        }
    }
}
