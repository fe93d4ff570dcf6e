/*
 * Shows a settings screen that lists the third-party sign-in services enabled in resource config,
 * each with its linked display ID, and lets the user link or unlink them. On resume it runs either
 * the bind command (306), when the sns_login flag in sns_login.prefs is set, or the detail-profile
 * fetch (402). Bind and unbind successes both re-fetch the profile, whose third-party accounts
 * fill the rows through the associateAccounts list that the activity and its inner adapter share.
 * Linking starts WeChat sign-in or QQLoginActivity, unlinking asks for confirmation, and any
 * request error ends in a dialog that closes the screen.
 */
package com.cylara.AccountProxy.ThirdAuthLogin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.melrolia.C2DMProxy.R;
import com.melrolia.C2DMProxy.Util.CommonUtils;
import com.melrolia.C2DMProxy.Util.LogTool;
import com.melrolia.C2DMProxy.WebAPI.Volley.Data.FihVolleyError;
import com.melrolia.C2DMProxy.WebAPI.Volley.Data.ReportStatusGetDetailProfile;
import com.melrolia.C2DMProxy.c2dm.QQLoginActivity;
import com.cylara.AccountProxy.wxapi.WeChatControlUtils;

import java.util.ArrayList;
import java.util.List;

public class LoginActivity3rd_setting_associate_accounts extends LoginActivity3rdBase {
    String TAG = this.getClass().getSimpleName();

    AssociateAccountListAdapter associateAccountListAdapter;
    /**
     * One list object is shared with the adapter; initAssociateAccounts clears and refills it in
     * place, so the adapter sees the new rows without getting a new reference.
     */
    List<AssociateAccountInfo> associateAccounts = new ArrayList<AssociateAccountInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initComponents();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogTool.d(TAG, "onResume");

        // The same prefs file and keys are written in onActivityResult after a QQ sign-in, so a
        // pending sign-in is picked up here when the screen comes back to the foreground.
        SharedPreferences mSharedPref = getSharedPreferences("sns_login.prefs", MODE_PRIVATE);
        boolean isProcessingSNSLogin = mSharedPref.getBoolean("sns_login", false);

        LogTool.d(TAG, "isProcessingSNSLogin=" + isProcessingSNSLogin);

        // With the flag set, the bind runs first and its success handler then issues 402;
        // otherwise the profile is fetched straight away to show the current links.
        if (isProcessingSNSLogin) {
            executeCommand(306);
        } else {
            executeCommand(402);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogTool.d(TAG, "onPause");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogTool.d(TAG, "onDestroy");
    }

    @Override
    void handleVolleySuccess(int type, Object response) {
        // The type is the same command number given to executeCommand; 306 and 307 are logged as
        // bind and unbind, 402 as the detail-profile fetch.
        switch (type) {
            case 306:
                LogTool.d(TAG, "handleVolleySuccess type: AUTH_3RD_BIND_ACCOUNT");
                // A bind or unbind changes the server-side links, so the profile is fetched again
                // to redraw the rows with fresh display IDs.
                executeCommand(402);
                break;
            case 307:
                LogTool.d(TAG, "handleVolleySuccess type: AUTH_3RD_UNBIND_ACCOUNT");
                executeCommand(402);
                break;
            case 402:
                LogTool.d(TAG, "handleVolleySuccess type: GET_DETAIL_PROFILE");
                ReportStatusGetDetailProfile profile = (ReportStatusGetDetailProfile)response;

                List<ReportStatusGetDetailProfile._3rdAccountsBean> accounts_3rd =
                        profile.get_$3rd_accounts();

                LogTool.d(TAG, "handleGetDetailProfileVolleySuccess: accounts_3rd.size=" + accounts_3rd.size());
                // Rows are rebuilt from config with empty display IDs before matching, so a
                // service missing from the response shows as not linked, which is how an unbind is
                // reflected.
                initAssociateAccounts();
                for(int i=0; i< accounts_3rd.size(); i++) {
                    LogTool.d(TAG, "getService_type=" + accounts_3rd.get(i).getService_type() +
                        ", getDisplay_id=" + accounts_3rd.get(i).getDisplay_id());
                    ReportStatusGetDetailProfile._3rdAccountsBean account_3rd = accounts_3rd.get(i);
                    for (int j=0; j<associateAccounts.size(); j++) {
                        // Matching ignores case: a service_type of "QQ" with display id "12345"
                        // fills the "qq" row, giving subtitle "12345" and the linked status icon.
                        // Service types with no enabled row are skipped.
                        if ( associateAccounts.get(j).sourceType.equalsIgnoreCase(account_3rd.getService_type()) ) {
                            LogTool.d(TAG, "handleGetDetailProfileVolleySuccess: update " 
                                + account_3rd.getService_type() + " ID ="
                                + account_3rd.getDisplay_id());
                            associateAccounts.get(j).displayId = account_3rd.getDisplay_id();
                        }
                    }
                }
                // setData gets the same list the adapter already holds; notifyDataSetChanged is
                // what makes the ListView call getView again with the updated IDs.
                associateAccountListAdapter.setData(associateAccounts);
                associateAccountListAdapter.notifyDataSetChanged();

                //Update ContentProvider
                CommonUtils.updateUserProfileCotentprovider(this.getApplicationContext(), profile);
                break;
        }
    }

    @Override
    void handleVolleyError(int type, VolleyError error) {
        switch (type) {
            case 306:
                LogTool.d(TAG, "handleVolleyError type: AUTH_3RD_BIND_ACCOUNT");
                break;
            case 307:
                LogTool.d(TAG, "handleVolleyError type: AUTH_3RD_UNBIND_ACCOUNT");
                break;
            case 402:
                LogTool.d(TAG, "handleVolleyError type: GET_DETAIL_PROFILE");
                break;
        }

        FihVolleyError fihError = new FihVolleyError(error, getApplicationContext());

        LogTool.d(TAG, "Status code = " + fihError.getStatusCode() + ",Error = " + fihError.getError()
                + ", Description = " + fihError.getError_description());

        // An invalid token logs the user out through the base class, and the dialog below still
        // shows, with the token-specific message.
        if (fihError.getError().equals("invalid_token")) {
            handleLogoutClick();
        }

        // A dialog must not be built on a finishing activity, so it is shown only while the screen
        // is alive.
        boolean activityIsAlive = !isFinishing();
        if (activityIsAlive) {
            AlertDialog dialog = new AlertDialog.Builder(this , android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Pressing OK closes this screen for every error type, including a failed
                        // profile fetch.
                        finish();
                    }
                })
                    .setCancelable(false)
                    .create();
            dialog.setCanceledOnTouchOutside(false);
            // The message is chosen by server error code: account_not_found and invalid_token have
            // their own strings, and every other code falls back to a generic network message.
            if (fihError.getError().equals("account_not_found")) {
                dialog.setMessage(getString(R.string.network_option_error_invalidaccount));
            } else if (fihError.getError().equals("invalid_token")) {
                dialog.setMessage(getString(R.string.network_option_error_invalid_token));
            } else {
                dialog.setMessage(getString(R.string.network_option_error_native));
            }
            dialog.show();
        }
    }

    private void initComponents() {
        setContentView(R.layout.activity_login_3rd_setting_associate_accounts);
        setTitle(R.string.login_activity_3rd_setting_associate_accounts);

       // The rows must exist before the adapter is built, because the adapter keeps a reference to
       // this same list.
       initAssociateAccounts();

        ListView associate_accounts_list = (ListView) findViewById(R.id.associate_accounts_list);
        associateAccountListAdapter = new AssociateAccountListAdapter(getApplicationContext(), associateAccounts);
        associate_accounts_list.setAdapter(associateAccountListAdapter);

        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Rebuilds the rows from boolean resources in a fixed order: wechat, qq, google, facebook.
     * config_Disable_all_3party_login acts as a master switch; when it is true no row is added at
     * all. Example: disable=false, wechat=true, qq=false, google=true, facebook=false gives
     * [wechat, google].
     */
    private void initAssociateAccounts() {
        associateAccounts.clear();

        boolean enable_all_3rd = !getApplicationContext().getResources().
                getBoolean(R.bool.config_Disable_all_3party_login);
        boolean enable_wechat =
                getApplicationContext().getResources().getBoolean(R.bool.config_wechat_login_enable);
        boolean enable_qq =
                getApplicationContext().getResources().getBoolean(R.bool.config_QQ_login_enable);
        boolean enable_google_button =
                getApplicationContext().getResources().getBoolean(R.bool.config_google_login_enable);
        boolean enable_facebook_button =
                getApplicationContext().getResources().getBoolean(R.bool.config_facebook_login_enable);

        LogTool.d(TAG, "initComponents: enable_all_3rd=" + enable_all_3rd +
                ", enable_wechat=" + enable_wechat +
                ", enable_qq=" + enable_qq +
                ", enable_google_button=" + enable_google_button +
                ", enable_facebook_button=" + enable_facebook_button);

        if (enable_wechat && enable_all_3rd)
            associateAccounts.add(new AssociateAccountInfo("wechat", ""));
        if (enable_qq && enable_all_3rd)
            associateAccounts.add(new AssociateAccountInfo("qq", ""));
        if (enable_google_button && enable_all_3rd)
            associateAccounts.add(new AssociateAccountInfo("google", ""));
        if (enable_facebook_button && enable_all_3rd)
            associateAccounts.add(new AssociateAccountInfo("facebook", ""));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 102: request code used when starting QQLoginActivity
        if(requestCode == 102){
            // A cancelled sign-in, or one that returns no data, stores nothing and starts no bind.
            if (resultCode == RESULT_OK) {
                if(data != null){
                    String openId = data.getStringExtra("openId");
                    String access_token = data.getStringExtra("access_token");
                    String refresh_token = data.getStringExtra("refresh_token");

                    SharedPreferences.Editor edit = getSharedPreferences("sns_login.prefs", MODE_PRIVATE).edit();
                    // Setting the flag together with the token data means a later onResume will
                    // also run the bind, not only the call below.
                    edit.putBoolean("sns_login", true);
                    edit.putString("sns_login_bundle_token", access_token);
                    edit.putString("sns_login_bundle_account_type", "QQ");
                    edit.putString("sns_login_bundle_token_open_id", openId);
                    edit.putString("sns_login_bundle_refresh_token", refresh_token);

                    // apply() writes the prefs asynchronously, but the in-memory values are
                    // updated at once, so reads that follow see them.
                    edit.apply();

                    executeCommand(306);
                }
            }
        }
    }

    /**
     * sourceType is the lowercase service key that the adapter's switch statements match;
     * displayId is the linked account's shown ID, empty when unlinked.
     */
    public class AssociateAccountInfo {
        String sourceType = null;
        String displayId = null;

        AssociateAccountInfo(String sourceType, String displayId) {
            this.sourceType = sourceType;
            this.displayId = displayId;
        }
    }

    public class AssociateAccountListAdapter extends BaseAdapter {

        /**
         * Replaced by setData and read on every getCount, getItem and getView call, so the list
         * must not be null.
         */
        private List<AssociateAccountInfo> associateAccounts;
        private final LayoutInflater mInflater;

        public AssociateAccountListAdapter(Context context,
                                        List<AssociateAccountInfo> associateAccounts) {
            this.associateAccounts = associateAccounts;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void setData(List<AssociateAccountInfo> associateAccounts) {
            this.associateAccounts = associateAccounts;
        }

        class ViewHolder {
            ImageView icon;
            TextView title;
            TextView subTitle;
            ImageView status_icon;
        }

        private ViewHolder viewHolder;

        @Override
        public int getCount() {
            return associateAccounts.size();
        }

        @Override
        public Object getItem(int position) {
            return associateAccounts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the ID; rows carry no stable identifier of their own.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Views are inflated only for new rows. Recycled rows reuse the ViewHolder stored in
            // their tag, which saves repeated findViewById lookups.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.activity_login_3rd_setting_associate_accounts_list_item, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.icon = (ImageView)
                        convertView.findViewById(R.id.associate_account_item_icon);
                viewHolder.title = (TextView)
                        convertView.findViewById(R.id.associate_account_item_title);
                viewHolder.subTitle = (TextView)
                        convertView.findViewById(R.id.associate_account_item_subTitle);
                viewHolder.status_icon = (ImageView)
                        convertView.findViewById(R.id.associate_account_item_status_icon);
                convertView.setTag(viewHolder);
            }
            viewHolder = (ViewHolder) convertView.getTag();

            // The final local binds the listener below to this row's item, and the listener is set
            // again on every call, so a recycled view never acts for its previous row.
            final AssociateAccountInfo associateAccountInfo = associateAccounts.get(position);
            viewHolder.icon.setImageResource(getIconResBySourceType(associateAccountInfo.sourceType));
            viewHolder.title.setText(getTitleResBySourceType(associateAccountInfo.sourceType));
            if (TextUtils.isEmpty(associateAccountInfo.displayId)) {
                viewHolder.subTitle.setText(R.string.login_activity_3rd_setting_associate_accounts_status_not_associate);
            } else {
                viewHolder.subTitle.setText(associateAccountInfo.displayId);
            }
            viewHolder.status_icon.setImageResource(getStatusIconResByDisplayId(associateAccountInfo.displayId));
            viewHolder.status_icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The same empty check that picks the icon picks the action: an unlinked row
                    // starts sign-in, and a linked row asks to unbind.
                    if (TextUtils.isEmpty(associateAccountInfo.displayId)) {
                        handleLinkAssociateAccount(associateAccountInfo.sourceType);
                    } else {
                        handleUnlinkAssociateAccount(associateAccountInfo.sourceType);
                    }
                }
            });

            return convertView;
        }

        private int getIconResBySourceType(String sourceType) {
            switch (sourceType) {
                case "wechat":
                    return R.drawable.wechat_logo;
                case "qq":
                    return R.drawable.qq_logo;
                case "facebook":
                    LogTool.d(TAG, "TBD: facebook");
                    return R.drawable.qq_logo;
                case "google":
                    LogTool.d(TAG, "TBD: google");
                    return R.drawable.qq_logo;
            }

            return R.drawable.qq_logo;
        }

        private int getTitleResBySourceType(String sourceType) {
            switch (sourceType) {
                case "wechat":
                    return R.string.login_activity_3rd_wechat_title;
                case "qq":
                    return R.string.login_activity_3rd_qq_title;
                case "facebook":
                    LogTool.d(TAG, "TBD: facebook");
                    return R.string.login_activity_3rd_qq_title;
                case "google":
                    LogTool.d(TAG, "TBD: google");
                    return R.string.login_activity_3rd_qq_title;
            }

            return R.drawable.qq_logo;
        }

        private int getStatusIconResByDisplayId(String displayId) {
            // TextUtils.isEmpty treats both null and "" as empty, so both show the link_off icon.
            if (TextUtils.isEmpty(displayId)) {
                return R.drawable.link_off;
            } else {
                return R.drawable.link;
            }
        }

        private void handleLinkAssociateAccount(String sourceType) {
            LogTool.d(TAG, "WeChatSignIn Start");
            switch (sourceType) {
                case "wechat":
                    // WeChat sign-in is handed to the shared WeChatControlUtils instance with this
                    // activity; this class has no result handling for it.
                    WeChatControlUtils.getInstance().login(LoginActivity3rd_setting_associate_accounts.this);
                    break;
                case "qq":
                    Intent qq = new Intent(getApplicationContext(), QQLoginActivity.class);
                    // Request code 102 is the one onActivityResult checks to store the QQ tokens
                    // and start the bind.
                    startActivityForResult(qq, 102);
                    break;
                case "facebook":
                    // facebook and google only log here, so tapping their rows starts no sign-in.
                    LogTool.d(TAG, "TBD: facebook");
                    break;
                case "google":
                    LogTool.d(TAG, "TBD: google");
                    break;
            }
        }

        private void handleUnlinkAssociateAccount(final String sourceType) {
            boolean activityIsAlive = !isFinishing();
            if (activityIsAlive) {
                new AlertDialog.Builder(LoginActivity3rd_setting_associate_accounts.this, android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth)
                    .setMessage(getString(R.string.login_activity_3rd_unbind_associate_account_dialog_des))
                    .setPositiveButton(R.string.login_activity_3rd_unbind_associate_account_dialog_btn_confirm,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The unbind request carries the service key; its success handler
                                // re-fetches the profile, which clears this row's display ID.
                                executeCommand(307, new VolleyRequestData_UnbindAccount(sourceType));
                            }
                        }
                    )
                    .setNegativeButton(R.string.login_activity_3rd_unbind_associate_account_dialog_btn_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        }
                     )
                     .setCancelable(false)
                     .show()
                     .setCanceledOnTouchOutside(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            LogTool.d(TAG, "Click home button.");
            finish();
        }
        // Returning true for every item marks each menu selection as handled, so none is passed to
        // the superclass.
        return true;
    }
}
