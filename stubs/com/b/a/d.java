// Stand-in for the licences dialog library (served by no registry here): a builder that shows the
// title, a header line and one line per library entry in a plain AlertDialog with one button.
package com.b.a;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;

public final class d {
    private final Activity activity;
    private final List<a_2> entries = new ArrayList<>();
    private CharSequence title = "";
    private String header = "";
    private int buttonText;
    private DialogInterface.OnClickListener buttonListener;

    public d(Activity activity) {
        this.activity = activity;
    }

    public d a(CharSequence title) {
        this.title = title;
        return this;
    }

    public d b(String header) {
        this.header = header;
        return this;
    }

    public d b(a_2 entry) {
        entries.add(entry);
        return this;
    }

    public d a(int buttonText, DialogInterface.OnClickListener listener) {
        this.buttonText = buttonText;
        this.buttonListener = listener;
        return this;
    }

    public AlertDialog b() {
        StringBuilder text = new StringBuilder(header);
        for (a_2 entry : entries) {
            text.append("\n\n").append(entry.name).append("\n").append(entry.url).append("\n").append(entry.license.name);
        }
        AlertDialog dialog = new AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(text)
            .setPositiveButton(buttonText, buttonListener)
            .create();
        dialog.show();
        return dialog;
    }
}
