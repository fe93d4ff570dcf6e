package com.zaltator.android.appstore.view.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;

import com.zaltator.android.appstore.R;
import com.zaltator.android.appstore.preferences.PreferencesCenter;

/**
 * The store's alert dialogs. Button texts: negative first, then positive.
 */
public final class DialogHelper {

    private DialogHelper() {
    }

    /**
     * A two-button prompt that cannot be cancelled. With a checkbox title it shows a checkbox
     * (checked unless defaultChecked is false); accepting stores the checkbox state under prefKey
     * in the store's preferences, so that a checked accept is not asked again.
     */
    public static AlertDialog showPromptDialog(Activity activity, String negative, String positive, String title,
                                               String message, String checkboxTitle, final String prefKey,
                                               Boolean defaultChecked, final Runnable onPositive,
                                               final Runnable onNegative) {
        final CheckBox checkBox = checkboxTitle == null ? null : new CheckBox(activity);
        if (checkBox != null) {
            checkBox.setText(checkboxTitle);
            checkBox.setChecked(defaultChecked == null || defaultChecked);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setCancelable(false).setView(checkBox)
                .setPositiveButton(positive, (dialog, which) -> {
                    if (prefKey != null) {
                        PreferencesCenter.getInstance().getPreferences().edit()
                                .putBoolean(prefKey, checkBox == null || checkBox.isChecked()).apply();
                    }
                    if (onPositive != null) {
                        onPositive.run();
                    }
                })
                .setNegativeButton(negative, (dialog, which) -> {
                    if (onNegative != null) {
                        onNegative.run();
                    }
                });
        return builder.show();
    }

    public static AlertDialog showDialog(Activity activity, String negative, String positive, String title,
                                         String message, String checkboxTitle, String prefKey,
                                         Boolean defaultChecked, Runnable onPositive, Runnable onNegative) {
        return showPromptDialog(activity, negative, positive, title, message, checkboxTitle, prefKey,
                defaultChecked, onPositive, onNegative);
    }

    public static AlertDialog showDialog(Activity activity, String negative, String positive, String title,
                                         String message, boolean cancelable, Runnable onPositive) {
        AlertDialog dialog = showPromptDialog(activity, negative, positive, title, message, null, null,
                null, onPositive, null);
        dialog.setCancelable(cancelable);
        return dialog;
    }

    /**
     * OK and Cancel buttons, both reported to the listener with their DialogInterface.BUTTON_ value.
     */
    public static AlertDialog showConfirmDialog(Activity activity, String title, String message,
                                                DialogInterface.OnClickListener listener) {
        return new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton(R.string.as_ok, listener)
                .setNegativeButton(R.string.as_cancel, listener).show();
    }

    /**
     * Like showConfirmDialog but it cannot be cancelled, so the listener always learns the choice.
     */
    public static AlertDialog showMessageDialog(Activity activity, String title, String message,
                                                DialogInterface.OnClickListener listener) {
        return new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton(R.string.as_ok, listener)
                .setNegativeButton(R.string.as_cancel, listener).show();
    }
}
