/*
 * Shows a legal-terms dialog as soon as the activity is created and closes the activity when the
 * user confirms or goes back. onCreate first builds a light dialog-themed context, then
 * show_legal_msg picks one of three text sources from boolean resources. The watermark flag wins,
 * then the legal-term flag, and otherwise a default title and message with a brand placeholder
 * filled in are used. The OK button, the back key on the dialog and the back key on the activity
 * all end in finish(). A second path starts a settings activity for result under request code
 * LEGALTERM, and onActivityResult finishes once that code comes back.
 */
package com.melrolia.C2DMProxy.c2dm.setupwizard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.melrolia.C2DMProxy.R;

public class TermOfServiceActivity extends Activity {

    private final String LOG_TAG = TermOfServiceActivity.class.getSimpleName();
    /**
     * Serves as the request code when starting the settings activity, and as the result code this
     * activity returns when back is pressed.
     */
    private final int LEGALTERM = 2010;
    /**
     * Flattened "package/class" form, which ComponentName.unflattenFromString splits at the slash
     * in showLegelTerm.
     */
    private final String LEGAL_TERM_IN_SETTINGS =
            "com.android.settings/com.android.settings.FihLegalSettings";
    /**
     * Set in onCreate; show_legal_msg reads its resources through it.
     */
    private Context mContext = null;

    private ContextThemeWrapper themedContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This theme is applied only to the AlertDialog builder, so the activity's own theme is
        // unchanged. It must be set before show_legal_msg, which builds the dialog from it.
        themedContext = new ContextThemeWrapper(this,
                android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth);

        mContext = this;
        setContentView(R.layout.handler_layout);
        show_legal_msg();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {

        super.onResume();
        // Re-applied on every resume so the status bar stays translucent after the activity
        // returns to the front.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    @Override
    public void onBackPressed() {
        // The caller receives 2010 as the result code, not RESULT_OK or RESULT_CANCELED.
        setResult(LEGALTERM);
        finish();
    }

    @SuppressWarnings("unused")
    private void showLegelTerm() {
        ComponentName componentName = ComponentName
                .unflattenFromString(LEGAL_TERM_IN_SETTINGS);
        Intent intent = new Intent();
        intent.setClassName(componentName.getPackageName(),
                componentName.getClassName());
        // The request code matches the check in onActivityResult, so this activity finishes when
        // the settings screen returns.
        startActivityForResult(intent, LEGALTERM);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(LOG_TAG, "onActivityResult(" + requestCode + ", " + resultCode + ")");
        // Results for any other request code are only logged.
        if (requestCode == LEGALTERM) {
            finish();
        }
    }

    @SuppressWarnings("unused")
    private void show_legal_msg() {
        AlertDialog.Builder dialog;

        dialog = new AlertDialog.Builder(themedContext);

        boolean isProxyLegalTerm = false;
        // This flag is only consulted when isWatermark is false, because the watermark branch is
        // tested first.
        isProxyLegalTerm = mContext.getResources().getBoolean(R.bool.isHmdLegalTerm);

        //isWatermark use the hmdlegal term
        if(mContext.getResources().getBoolean(R.bool.isWatermark)){
            // Starts from the same title, subtitle and message strings as the legal-term branch,
            // then rewrites them.
            String title = getString(R.string.hmd_legal_title);
            String subTitle = getString(R.string.hmd_legal_sub_title);
            String message = getString(R.string.hmd_legal_message);

            String brandName = getString(R.string.brand_name_watermark);;
            // Every keyword in replace_keyword is swapped for brandName in all three strings.
            // String.replace replaces all occurrences, so a keyword that appears twice in the
            // message is replaced in both places.
            for (int i = 0;i< getResources().getStringArray(R.array.replace_keyword).length;i++) {
                String replace_keyword = getResources().getStringArray(R.array.replace_keyword)[i];
                title = title.replace(replace_keyword,brandName);
                subTitle = subTitle.replace(replace_keyword,brandName);
                message = message.replace(replace_keyword,brandName);
            }
            // After the brand swap, one address keyword is replaced with fixed text, in the
            // message only.
            String AddressReplace = getResources().getString(R.string.replace_address_keyword);
            String AddressFix = getResources().getString(R.string.replace_address_fix);
            message = message.replace(AddressReplace,AddressFix);

            // A custom title view is used so that both a title and a subtitle can be shown, which
            // setTitle alone cannot do.
            View view = getLayoutInflater().inflate(R.layout.alert_title_view, null);
            ((TextView)view.findViewById(R.id.alertTitle)).setText(title);
            ((TextView)view.findViewById(R.id.alertSubTitle)).setText(subTitle);
            dialog.setCustomTitle(view);
            dialog.setMessage(message);
        }else if (isProxyLegalTerm) {
            String title = getString(R.string.hmd_legal_title);
            String subTitle = getString(R.string.hmd_legal_sub_title);
            String message = getString(R.string.hmd_legal_message);

            View view = getLayoutInflater().inflate(R.layout.alert_title_view, null);
            ((TextView)view.findViewById(R.id.alertTitle)).setText(title);
            ((TextView)view.findViewById(R.id.alertSubTitle)).setText(subTitle);
            dialog.setCustomTitle(view);
            dialog.setMessage(message);

        } else {
            // Only the literal token "[BRAND_NAME_PROXY]" is filled in, in both title and message.
            // This branch has no subtitle.
            String str_replace = mContext.getString(R.string.brand_name_proxy);
            String str_title = mContext.getString(R.string.fih_legal_title)
                    .replace("[BRAND_NAME_PROXY]", str_replace);
            String str_msg = mContext.getString(R.string.fih_legal_message)
                    .replace("[BRAND_NAME_PROXY]", str_replace);

            dialog.setTitle(str_title);
            dialog.setMessage(str_msg);
        }
        // Pressing OK closes the activity, not just the dialog.
        dialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        AlertDialog alert = dialog.create();
        // Touching outside the dialog does not cancel it, so OK and back are the only ways out.
        alert.setCanceledOnTouchOutside(false);
        alert.show();
        // The listener returns true for every key, so all keys are consumed. Only back has an
        // effect: it dismisses the dialog and finishes the activity.
        alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                    finish();
                }
                return true;
            }
        });
    }
}
