package pl.com.galnolix.android.application;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import pl.com.galnolix.stela.tools.TTools;
import pl.com.galnolix.utilitiesandroid.R;

// class TProgressDialog - Okno informacji o stanie pracy
@TargetApi(Build.VERSION_CODES.KITKAT)
public class TProgressDialog extends ProgressDialog{
 /**
  * Set by dismiss() and never reset. Once the dialog is dismissed, a delayed showImmersive on this
  * instance no longer shows it, though a call with delay 0 still does.
  */
 private boolean isReleased;
 private int delay;


    // Konstruktor
    public TProgressDialog(Context aContext) {
        super(aContext);
        isReleased=false;
        delay=0;
    }


    // Wysłanie informacji o stanie pracy do wyświetlenia
    public void show() {
        super.show();
        // This runs after super.show() so the flags go to the window that is now showing. The
        // value is applied only when both checks pass.
        if (TApp.getInstance().isK17()&&TApp.getInstance().checkApiVersion(Build.VERSION_CODES.KITKAT))
            getWindow()
                    .getDecorView().setSystemUiVisibility(0x1706);
    }

    // Wysłanie informacji o stanie pracy (z opcjonalnym opóźnieniem)
    public void showImmersive(final Activity _parentActivity) {


        // With delay 0 the dialog is shown at once on the caller's thread. Otherwise a background
        // thread waits with TTools.sleep and posts the show to the activity's UI thread.
        if (delay==0)
            showProgressInImmersiveMode(_parentActivity);
        else
            new Thread(new Runnable() {
                @Override
                public void run() {
                    TTools.sleep(delay); //czekaj w zadanym czasie
                    if (!isReleased) //sprawdź czy okno nie zostało zamknięte
                        _parentActivity.runOnUiThread(new Runnable() {   //Wstaw do kolejki zdaczenie uruchomienia nowego obiektu
                            public void run() {
                                // dismiss() may run after the task is posted and before it runs,
                                // so the flag is tested again on the UI thread.
                                if (!isReleased) //wykonaj jeszcze raz sprawdzenie
                                    showProgressInImmersiveMode(_parentActivity);
                            }
                        });
                }
            }).start();

    }

    private void showProgressInImmersiveMode(Activity _parentActivity) {
        // The window is shown non-focusable so it can copy the activity's system UI flags before
        // it gets focus. The flag is cleared once those flags are set.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        super.show();

        //Robimy pełny ekran
        getWindow()
                .getDecorView().setSystemUiVisibility(_parentActivity.getWindow().getDecorView().getSystemUiVisibility());

        // pokaż okno modalne
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        WindowManager wm = (WindowManager) _parentActivity.getSystemService(Context.WINDOW_SERVICE);
        // Pushes the changed attributes to the window, which is already attached.
        wm.updateViewLayout(getWindow().getDecorView(), getWindow().getAttributes());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (TApp.getInstance().isK17()) {
            // getIdentifier returns 0 when the platform has no such id, and findViewById then
            // finds nothing, which is why the result is checked for null.
            View titleDivider = findViewById(getContext().getResources().getIdentifier("titleDivider", "id", "android"));
            if (titleDivider != null)
                titleDivider.setBackgroundColor(TApp.getInstance().getResources().getColor(R.color.k17_col_darkgray));
        }
    }

    // Ustawienie opóźnienia uruchomienia informacji o wykonywanym procesie pracy
    public void setDelay(int delay) {
        this.delay = delay;
    }

    @Override
    public void dismiss() {
        isReleased=true;           //Wyłączamy uruchamianie dialogu na wypadek czekania na jego otowrcie
        super.dismiss();
    }
}
