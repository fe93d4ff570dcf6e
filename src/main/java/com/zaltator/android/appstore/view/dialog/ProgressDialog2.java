package com.zaltator.android.appstore.view.dialog;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The spinner dialog shown while a report, an uninstall or a version check runs; it cannot be
 * cancelled by the user.
 */
public class ProgressDialog2 extends ProgressDialog {

    public ProgressDialog2(Context context) {
        super(context);
    }

    public static ProgressDialog2 show(Context context, CharSequence title, CharSequence message) {
        ProgressDialog2 dialog = new ProgressDialog2(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }
}
