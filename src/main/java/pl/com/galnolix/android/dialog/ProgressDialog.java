/*
 * Full-screen progress dialog showing one white text line on a transparent background. The layout
 * is attached on the first show, onCreate then finds the text view, and setProgressText updates
 * it; before that first show setProgressText does nothing. On Next-family devices running KitKat
 * or later, each show also hides the system bars.
 */
package pl.com.galnolix.android.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import pl.com.galnolix.android.hardware.DeviceProfile;
import pl.com.galnolix.resources.R;

public class ProgressDialog extends Dialog {

    private int progressValue = 0;
    private TextView progressText;
    private boolean dismissed = false;
    private boolean contentSet = false;

    public ProgressDialog(Activity activity) {
        super(activity);
    }

    public void setProgressText(final String value) {
        if (progressText != null) {
            progressText.setText(value);
        }
    }

    @Override
    public void dismiss() {
        dismissed = true;

        super.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getWindow() != null) {
            // Runs during the first super.show(), after show has set progress_layout, so the text
            // view exists here.
            progressText = getWindow().findViewById(R.id.progressText);
            progressText.setTextColor(getContext().getResources().getColor(android.R.color.white));
        }
    }

    @Override
    public void show() {
        // requestWindowFeature must precede setContentView and fails once content is set, so this
        // block runs on the first show only.
        if (!contentSet) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            if (getWindow() != null) {
                getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }

            setContentView(R.layout.progress_layout);
            // Back presses and outside touches cannot close the dialog; only dismiss does.
            setCancelable(false);
            contentSet = true;
        }

        super.show();

        final DeviceProfile profile = BaseApplication.getInstance().getDeviceType();

        // IMMERSIVE_STICKY exists from KitKat on, hence the SDK check before setting the flags.
        if (profile.isNextFamily() && BaseApplication.getInstance().isSdkAtLeast(Build.VERSION_CODES.KITKAT)) {
            if (getWindow() != null) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
            }
        }
    }
}
