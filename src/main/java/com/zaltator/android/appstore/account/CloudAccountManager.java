/*
 * Tracks whether a cloud account is signed in on the device and loads that account's profile for
 * the store. init runs on a worker thread: it reads account settings from a system service's
 * metadata, then binds the account app's AIDL service. Once connected, the code checks for an
 * account. It then either reuses an unexpired exchange token cached in preferences or asks the
 * service for a new one, and fetches the profile over HTTP with signed headers. The parsed
 * AccountInfo is stored in AppInfoManager under module id "20000". The login and loading flags are
 * shared state; each change to them is pushed to listeners on the main thread, and a
 * LOGIN_ACCOUNTS_CHANGED broadcast re-runs the account check.
 */
package com.zaltator.android.appstore.account;

import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.cylara.AccountProxy.IAccount;
import com.cylara.AccountProxy.IAccountCB;
import com.zaltator.android.appstore.AppStoreApplication;
import com.zaltator.android.appstore.AppStoreWrapper;
import com.zaltator.android.appstore.R;
import com.zaltator.android.appstore.http.EntityReader;
import com.zaltator.android.appstore.http.HttpClientHolder;
import com.zaltator.android.appstore.http.ProgressListener;
import com.zaltator.android.appstore.h5.ServerProtocol;
import com.zaltator.android.appstore.model.AppInfoManager;
import com.zaltator.android.appstore.model.BaseModule;
import com.zaltator.android.appstore.manager.TimerManager;
import com.zaltator.android.appstore.preferences.PreferencesCenter;
import com.zaltator.android.appstore.utils.AppStoreUtils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process-wide singleton; its fields are written from the worker threads this class starts and
 * read by callers on other threads.
 */
public class CloudAccountManager {
    private static String TAG = "AppStoreAccountManager";

    /**
     * Created on the first getInstance call, with the application object as its context.
     */
    private static CloudAccountManager sInstance;

    private Context mContext;
    private String mPackageName;

    /**
     * Listeners are notified on the main thread; a listener added twice is notified twice.
     */
    private ArrayList<AccountChangeListener> mListeners = new ArrayList<>();

    /**
     * Filled only by readAccountMetaData and null until then; bindAccountService and
     * getLoginIntent do nothing useful while these are empty.
     */
    private String mAccountType;
    private String mAccountPackage;

    private String mLaunchIntentAction;

    private String mAuthority;

    private String mAidlAction;

    /**
     * Cleared together with mLoading by setLoggedIn(false); read by promptLogin to skip the login
     * screen.
     */
    private boolean mLoggedIn;

    private boolean mLoading;

    /**
     * Token from the preference cache or from the service; set to null when no account exists.
     */
    private ExchangeToken mExchangeToken;

    private AccountInfo mAccountInfo;


    /**
     * Set on connect and cleared on disconnect; a null value makes handleAccountChanged rebind
     * instead of querying.
     */
    private IAccount mService = null;

    /**
     * Registers for the system account-change broadcast. If the package lookup or the registration
     * throws, the error is only logged and mPackageName may stay null.
     */
    private CloudAccountManager(final Context context) {
        mContext = context;
        try {
            mPackageName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
            context.registerReceiver(mAccountReceiver, new IntentFilter(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
        } catch (Exception e) {
            Log.e(TAG, TAG, e);
        }
    }

    public static CloudAccountManager getInstance() {
        if (sInstance == null) {
            sInstance = new CloudAccountManager(AppStoreApplication.getInstance());
        }
        return sInstance;
    }

    /**
     * Does nothing unless prompting is enabled. Metadata must be read before binding, because
     * binding needs mAccountPackage and mAidlAction; both run in that order on one new thread.
     */
    public void init() {
        if (!AppStoreWrapper.getInstance().isPromptEnabled()) {
            return;
        }
        new Thread(() -> {
            readAccountMetaData();
            // bind aidl service
            bindAccountService();
        }).start();

    }

    /**
     * Chooses the default action when the account app passes the version check, and the alternate
     * action otherwise. Services from non-system apps are skipped; if several system services
     * carry metadata, each overwrites the fields, so the last one in the query result wins.
     */
    private void readAccountMetaData() {
        String SETTINGS_ACTION = "com.cust.settings.action.ACCOUNT";

        if (!isAccountAppSupported()) {
            SETTINGS_ACTION = "com.hmdglobal.appstore.lite.cust.settings.action.ACCOUNT";
        }

        Intent intent = new Intent(SETTINGS_ACTION);
        List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(intent,
                PackageManager.GET_META_DATA);
        for (int i = 0; i < services.size(); i++) {
            ResolveInfo item = services.get(i);
            if (item != null && item.serviceInfo != null) {
                if (!isSystemApp(item.serviceInfo.applicationInfo)) {
                    Log.e(TAG, "skip account metadata from " + item.serviceInfo.packageName);
                    continue;
                }
                if (item.serviceInfo.metaData != null) {
                    mAccountType = item.serviceInfo.metaData.getString("com.cust.settings.account.type");
                    mAccountPackage = item.serviceInfo.metaData.getString("com.cust.settings.account.package");
                    mLaunchIntentAction = item.serviceInfo.metaData.getString("com.cust.settings.account.action");
                    mAuthority = item.serviceInfo.metaData.getString("com.cust.settings.account.authority");
                    mAidlAction = item.serviceInfo.metaData.getString("com.cust.settings.account.aidl_action");
                    Log.e(TAG, "mAccountType=" + mAccountType +
                            ", mAccountPackage=" + mAccountPackage +
                            ", mCloudAccountLaunchIntentAction=" + mLaunchIntentAction +
                            ", mCloudAccountContentProviderAuthority=" + mAuthority +
                            ", mCloudAccountAidlServiceIntentAction=" + mAidlAction);
                }
            }
        }
    }

    /**
     * True for preinstalled apps and for updated system apps; a null info counts as not a system
     * app.
     */
    private static boolean isSystemApp(ApplicationInfo info) {
        return info != null
                && (info.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
    }

    /**
     * After a connect, the token fetch always starts on a new thread, because fetchExchangeToken
     * makes blocking binder calls; it returns early by itself if asInterface gave null.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.e(TAG, "onServiceConnected: className=" + className);
            mService = IAccount.Stub.asInterface(service);
            if (mService == null) {
                Log.e(TAG, "mService ==null");
            } else {
                Intent intent = new Intent("JORDAN_TEST");
                String acction = intent.getAction();
                if ("com.cylara.account.intent.LOGIN_ACCOUNTS_CHANGED".equals(acction)) {
                    Log.e(TAG, "LOGIN_ACCOUNTS_CHANGED");
                    handleAccountChanged();
                }
            }
            new Thread(() -> fetchExchangeToken()).start();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.e(TAG, "onServiceDisconnected: className=" + className);
            mService = null;
        }
    };

    /**
     * Needs both metadata values, and refuses to bind to a package that is not a system app. A
     * missing package makes getApplicationInfo throw, and that is caught and logged;
     * BIND_AUTO_CREATE starts the service if needed.
     */
    private void bindAccountService() {
        Log.e(TAG, "bindAccountProxyAIDLService, mAccountPackage = " + mAccountPackage + ", intent_action = " + mAidlAction);

        if (TextUtils.isEmpty(mAccountPackage) || TextUtils.isEmpty(mAidlAction)) {
            return;
        }
        try {
            ApplicationInfo accountAppInfo = mContext.getPackageManager().getApplicationInfo(mAccountPackage, 0);
            if (!isSystemApp(accountAppInfo)) {
                Log.e(TAG, "account package is not a system app: " + mAccountPackage);
                return;
            }
            Intent intent = new Intent();
            intent.setPackage(mAccountPackage);
            intent.setAction(mAidlAction);
            boolean result = mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
            Log.e(TAG, "bind result = " + result);
        } catch (Exception e) {
            Log.e(TAG, TAG, e);
        }
    }


    /**
     * Runs off the main thread and requires a bound service. If an account exists, it either
     * reuses a cached token or requests a new one; if no account exists, it wipes the token, the
     * profile, module "20000" and the cached token.
     */
    private void fetchExchangeToken() {
        Log.e(TAG, "getExchangeTokenFromAidlService");
        if (mService == null) {
            Log.e(TAG, "mService is null");
            return;
        }
        boolean logged = isCloudAccountExist();
        if (logged) {
            setLoggedIn(true);
            String tokenJson = PreferencesCenter.getInstance().getPreferences().getString("exchange_token", "");
            if (!TextUtils.isEmpty(tokenJson)) {
                ExchangeToken token = ExchangeToken.parse(tokenJson, true);
                // Cached expiry is an absolute time in milliseconds, for example an
                // expires_timestamp of 1700003600000 against a current 1700000000000 is reused
                // with no service call.
                if (token != null && token.getExpiresAt() > TimerManager.getInstance().getCurrentTime()) {
                    Log.e(TAG, "cache token isn't expired, use cache token");
                    mExchangeToken = token;
                    loadUserProfile();
                    return;
                }
                Log.e(TAG, "cache token expired!!! expires = " + token.getExpiresAt()
                        + ", current = " + TimerManager.getInstance().getCurrentTime());
            }
            try {
                // Loading is cleared by the finally block in fetchUserProfile, by
                // setLoggedIn(false) when the callback fails, or in the catch block when the call throws.
                setLoading(true);
                Log.e(TAG, "start invoke getExchangeToken to get Exchange Token");
                // The client id and secret are sent as a Basic credential; the same pair also
                // signs the web headers in getCommonHeaders.
                String authId = AppStoreApplication.getInstance().getResources().getString(R.string.appstore_account_auth_id);
                String authSecret = AppStoreApplication.getInstance().getResources().getString(R.string.appstore_account_auth_secret);
                mService.getExchangeToken(mPackageName, buildBasicAuth(authId, authSecret),
                        "public_profile,picture,email,phone,password,question,address", new IAccountCB.Stub() {

                            // Called on a binder thread; the success path ends in a profile load,
                            // which clears loading when it finishes.
                            @Override
                            public void onSuccess(String szJsonObject) {
                                Log.e(TAG, "end invoke getExchangeToken and get success");
                                handleExchangeTokenResult(true, szJsonObject);
                            }

                            @Override
                            public void onFail(String szJsonObject) {
                                Log.e(TAG, "AIDL service call back onFail: szJsonObject=" + szJsonObject);
                                handleExchangeTokenResult(false, szJsonObject);
                                // 获取token失败的情况下，可能认为是没有登录
                                setLoggedIn(false);
                            }
                        });
            } catch (Throwable t) {
                Log.e(TAG, TAG, t);
                setLoading(false);
            }

        } else {
            // Clearing the cached preference here stops a later sign-in from reusing the previous
            // account's token.
            mExchangeToken = null;
            mAccountInfo = null;
            setLoggedIn(false);
            AppInfoManager.getInstance().removeModuleData("20000");
            PreferencesCenter.getInstance().getPreferences().edit().remove("exchange_token").apply();
        }
    }

    /**
     * Parses with isFromCache false so expiresAt is computed from expires_in, then stores the JSON
     * with expires_timestamp, which the cache check in fetchExchangeToken reads back.
     */
    private void handleExchangeTokenResult(boolean success, String msg) {
        if (success) {
            ExchangeToken tokenObj = ExchangeToken.parse(msg, false);
            PreferencesCenter.getInstance().getPreferences().edit().putString("exchange_token", ExchangeToken.toJson(tokenObj)).apply();
            String token = tokenObj.getAccessToken();
            String refresh = tokenObj.getRefreshToken();
            setExchangeToken(tokenObj);
        } else {
            Log.e(TAG, "Fail get Exchange Token, msg : " + msg);
        }
    }

    /**
     * A null token is ignored; a non-null one replaces the current one and starts a profile load.
     */
    private void setExchangeToken(ExchangeToken tokenObj) {
        if (tokenObj != null) {
            mExchangeToken = tokenObj;
            loadUserProfile();
        }
    }

    /**
     * No-op without a token; the network request runs on its own thread.
     */
    public void loadUserProfile() {
        Log.e(TAG, "loadUserProfile");
        if (mExchangeToken != null) {
            new Thread(() -> {
                String profile = AppStoreApplication.getInstance().getResources().getString(R.string.appstore_account_detail_profile);
                fetchUserProfile(profile);
            }).start();
        }
    }

    /**
     * @return 云账号是否已登录
     */
    public boolean isCloudAccountExist() {
        boolean isExist = false;
        try {
            isExist = mService.checkIfAccountExist(mPackageName, mAccountType);
            if (!isExist) {
                Log.e(TAG, "checkIsCloudAccountExistFromAidlService: mAccountType=" + mAccountType + " is not login");
            } else {
                Log.e(TAG, "checkIsCloudAccountExistFromAidlService: mAccountType=" + mAccountType + " is login");
            }
        } catch (RemoteException e) {
            Log.e(TAG, TAG, e);
        }
        return isExist;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because mContext is the application, not an activity; a
     * missing activity is caught and logged.
     */
    public void launchLoginActivity() {
        Log.e(TAG, "launchLoginCloudAccountActivity, action = " + mLaunchIntentAction + ", pkg = " + mAccountPackage);
        try {
            Intent intent = new Intent(mLaunchIntentAction);
            intent.setPackage(mAccountPackage);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        } catch (Exception ex) {
            Log.e(TAG, TAG, ex);
        }
    }

    /**
     * Returns null until the metadata has supplied both the account package and the launch action.
     */
    public Intent getLoginIntent() {
        if (!TextUtils.isEmpty(mAccountPackage) && !TextUtils.isEmpty(mLaunchIntentAction)) {
            Intent intent = new Intent(mLaunchIntentAction);
            intent.setPackage(mAccountPackage);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return intent;
        }
        return null;
    }

    /**
     * Joins id and secret as "id:secret" and Base64-encodes it with no line breaks, so "a" and "b"
     * give "YTpi"; getBytes uses the platform default charset.
     */
    private String buildBasicAuth(String clientId, String clientSecret) {
        String source = clientId + ":" + clientSecret;
        return Base64.encodeToString(source.getBytes(), Base64.NO_WRAP);
    }


    /**
     * Adds content type, language and a fresh request id to the signed common headers; each call
     * therefore carries a new nonce and a new request id.
     */
    public static Map<String, String> getWebServiceHeaders(Context context, String contentType) {
        Log.e(TAG, "getWebServiceHeaders");
        Map<String, String> headers = getCommonHeaders(context);
        headers.put("Content-Type", contentType);
        headers.put("Accept-Language", "zh-CN,en");
        headers.put("X-Request-ID", UUID.randomUUID().toString());
        return headers;
    }

    /**
     * The authorization value is passed through as given; fetchUserProfile builds it as token
     * type, a space and the access token.
     */
    public static Map<String, String> getAuthorizedHeaders(Context context, String contentType, String authorization) {
        Log.e(TAG, "getWebServiceHeaders with authorization");
        Map<String, String> headers = getWebServiceHeaders(context, contentType);
        headers.put("Authorization", authorization);
        return headers;
    }


    /**
     * The signed string is the six header values in header order, joined by "\n" with no trailing
     * newline, then HMAC-SHA1 with the secret and Base64. For Timestamp 1700000000 it is
     * "v1\n<id>\nHMAC-SHA1\n1700000000\n1.0\n<nonce>", the nonce being fresh for each request.
     * Changing any of these header values means changing the signed string too. If signing
     * throws, Signature is sent as an empty string.
     */
    private static Map<String, String> getCommonHeaders(Context context) {
        String AccessKeyId = AppStoreApplication.getInstance().getResources().getString(R.string.appstore_account_auth_id);
        String AccessKeySecret = AppStoreApplication.getInstance().getResources().getString(R.string.appstore_account_auth_secret);
        Log.e(TAG, "getWebServiceCommonObjectHeaders");
        Map<String, String> headers = new HashMap<>();
        headers.put("Version", "v1");
        headers.put("AccessKeyId", AccessKeyId);
        headers.put("SignatureMethod", "HMAC-SHA1");
        // Milliseconds become whole seconds by truncation, so 1700000000999 becomes "1700000000".
        String time = (TimerManager.getInstance().getCurrentTime() / 1000L) + "";
        headers.put("Timestamp", time);
        headers.put("SignatureVersion", "1.0");
        String nonce = UUID.randomUUID().toString();
        headers.put("SignatureNonce", nonce);
        StringBuffer sb = new StringBuffer();
        sb.append("v1").append("\n");
        sb.append(AccessKeyId).append("\n");
        sb.append("HMAC-SHA1").append("\n");
        sb.append(time).append("\n");
        sb.append("1.0").append("\n");
        sb.append(nonce);
        String signDataStr = sb.toString();
        String encrybyte = "";
        try {
            encrybyte = computeHmacSha1(signDataStr, AccessKeySecret);
        } catch (InvalidKeyException e) {
            Log.e(TAG, TAG, e);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, TAG, e);
        }
        headers.put("Signature", encrybyte);
        return headers;
    }

    /**
     * Key and message are turned into bytes with the default charset; the same inputs always give
     * the same Base64 string, so the signature can be recomputed from the headers.
     */
    private static String computeHmacSha1(String value, String key)
            throws java.security.InvalidKeyException, NoSuchAlgorithmException {

        SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(), "HmacSHA1");

        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(signingKey);

        return Base64.encodeToString(mac.doFinal(value.getBytes()), Base64.NO_WRAP);

    }

    /**
     * Runs on the main thread from the broadcast receiver. Without a service it only rebinds, and
     * the connect callback then fetches the token; otherwise it checks the account and either
     * fetches a token on a new thread or clears all account state.
     */
    private void handleAccountChanged() {
        Log.e(TAG, "handleAccountChanged");
        if (mService == null) {
            bindAccountService();
        } else {
            boolean logged = isCloudAccountExist();
            if (logged) {
                Log.e(TAG, "USER LOGIN");
                setLoggedIn(true);
                new Thread(() -> fetchExchangeToken()).start();
            } else {
                Log.e(TAG, "USER LOGOUT");
                mExchangeToken = null;
                mAccountInfo = null;
                setLoggedIn(false);
                PreferencesCenter.getInstance().getPreferences().edit().remove("exchange_token").apply();
                AppInfoManager.getInstance().removeModuleData("20000");
            }
        }
    }

    /**
     * Sets loading for the whole request and clears it in finally, so listeners always see the end
     * even on failure. The body is read as UTF-8, parsed, and replaces module "20000"; on any
     * exception mAccountInfo keeps its old value.
     */
    private void fetchUserProfile(String urlPath) {
        String profile = mContext.getResources().getString(R.string.appstore_account_detail_profile);
        if (mExchangeToken == null) {
            return;
        }


        setLoading(true);

        // For a token type "Bearer" and token "abc" this gives "Bearer abc".
        String authorization = mExchangeToken.getTokenType() + " " + mExchangeToken.getAccessToken();

        Map headerValues = getAuthorizedHeaders(AppStoreApplication.getInstance(), "application/json; charset=utf-8", authorization);

        String charset = "UTF-8";

        HttpClient httpClient = HttpClientHolder.getInstance().getHttpClient();

        try {
            HttpRequestBase request = null;
            request = new HttpGet(profile);

            List headers = new ArrayList();
            Map.Entry header;
            for (Object o : headerValues.entrySet()) {
                header = (Map.Entry) o;
                headers.add(new BasicNameValuePair((String) header.getKey(), (String) header.getValue()));
                request.addHeader((String) header.getKey(), (String) header.getValue());
            }

            HttpResponse response = null;

            response = httpClient.execute(request);

            HttpEntity entity = response.getEntity();

            EntityReader reader = new EntityReader();
            String content = String.valueOf(reader.readEntity(entity, new ProgressListener() {
                @Override
                public void onProgress(long total, long transferred, boolean completedOrFailed) {

                }
            }, charset));

            // parseAccountInfo never returns null, so even an unparseable body stores an empty
            // AccountInfo.
            mAccountInfo = parseAccountInfo(content);
            AppInfoManager.getInstance().removeModuleData("20000");
            AppInfoManager.getInstance().addModule("20000", mAccountInfo);
            Log.e(TAG, "Hi jordan, get account info , add info to data pool");

        } catch (Exception e) {
            Log.e(TAG, TAG, e);
        } finally {
            setLoading(false);
        }
    }

    public AccountInfo getAccountInfo() {
        return mAccountInfo;
    }

    /**
     * These getters return null until a profile has been loaded, and again after a logout clears
     * it.
     */
    public String getAccount() {
        String account = null;
        if (mAccountInfo != null) {
            account = mAccountInfo.account;
        }
        return account;
    }

    public String getAccessToken() {
        return mExchangeToken != null ? mExchangeToken.getAccessToken() : null;
    }

    public String getAccountId() {
        String accountId = null;
        if (mAccountInfo != null) {
            accountId = mAccountInfo.accountId;
        }
        return accountId;
    }

    public String getPictureUrl() {
        String picture_url = null;
        if (mAccountInfo != null) {
            picture_url = mAccountInfo.picture_url;
        }
        return picture_url;
    }

    public String getDisplayName() {
        String display_name = null;
        if (mAccountInfo != null) {
            display_name = mAccountInfo.display_name;
        }
        return display_name;
    }

    public boolean isLoggedIn() {
        return mLoggedIn;
    }

    /**
     * Needs both id and account, so a profile without "account" counts as having no account info.
     */
    public boolean hasAccountInfo() {
        return mAccountInfo != null && mAccountInfo.accountId != null && mAccountInfo.account != null;
    }

    public boolean isReady() {
        return mLoggedIn && mLoading;
    }

    /**
     * Logging out also clears loading; listeners are notified even when the value did not change.
     */
    public void setLoggedIn(boolean logged) {
        mLoggedIn = logged;
        if (!mLoggedIn) {
            mLoading = false;
        }
        notifyListeners();
    }

    public void setLoading(boolean loading) {
        mLoading = loading;
        notifyListeners();
    }

    /**
     * Its id of "20000" matches the key that this manager removes and adds in AppInfoManager.
     */
    public static class AccountInfo extends BaseModule {
        public String accountId;
        public String account;
        public String display_name;
        public String picture_url;
        public String email;
        public String birthday;
        public String gender;
        public String phone;
        public String address;

        public AccountInfo() {
            id = "20000";
        }

        /**
         * org.json drops keys whose value is null, so unset fields are left out of the output.
         */
        public String toJson() {
            JSONObject obj = new JSONObject();
            try {
                obj.put("accountId", accountId);
                obj.put("account", account);
                obj.put("display_name", display_name);
                obj.put("picture_url", picture_url);
                obj.put("email", email);
                obj.put("birthday", birthday);
                obj.put("phone", phone);
                obj.put("address", address);
                obj.put("gender", gender);
            } catch (Exception e) {
                Log.e(TAG, TAG, e);
            }
            return obj.toString();
        }
    }

    /**
     * Maps "id" to accountId and takes the first entry of "phones"; for
     * {"id":"7","phones":["1","2"]} it gives accountId "7" and phone "1". A parse error stops at
     * that field, keeps the fields already set and is only logged.
     */
    public static AccountInfo parseAccountInfo(String json) {
        AccountInfo info = new AccountInfo();
        try {
            JSONObject obj = new JSONObject(json);
            if (ServerProtocol.hasKey(obj, "id")) {
                info.accountId = obj.getString("id");
            }
            if (ServerProtocol.hasKey(obj, "account")) {
                info.account = obj.getString("account");
            }
            if (ServerProtocol.hasKey(obj, "display_name")) {
                info.display_name = obj.getString("display_name");
            }
            if (ServerProtocol.hasKey(obj, "gender")) {
                info.gender = obj.getString("gender");
            }
            if (ServerProtocol.hasKey(obj, "birthday")) {
                info.birthday = obj.getString("birthday");
            }
            if (ServerProtocol.hasKey(obj, "picture_url")) {
                info.picture_url = obj.getString("picture_url");
            }
            if (ServerProtocol.hasKey(obj, "email")) {
                info.email = obj.getString("email");
            }
            if (ServerProtocol.hasKey(obj, "address")) {
                info.address = obj.getString("address");
            }
            if (ServerProtocol.hasKey(obj, "phones")) {
                JSONArray array = obj.getJSONArray("phones");
                if (array.length() > 0) {
                    info.phone = array.getString(0);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, TAG, e);
        }
        return info;
    }

    /**
     * Skipped when already signed in; the activity start and the Toast are posted to the main
     * thread.
     */
    public void promptLogin() {
        if (mLoggedIn) {
            return;
        }

        AppStoreUtils.postToMainThread(() -> {
            launchLoginActivity();
            Toast.makeText(AppStoreApplication.getInstance(), R.string.as_login_forward_tip, Toast.LENGTH_SHORT).show();
        });
    }

    public void addListener(AccountChangeListener listener) {
        if (listener != null) {
            mListeners.add(listener);
        }
    }

    public void removeListener(AccountChangeListener listener) {
        if (listener != null) {
            mListeners.remove(listener);
        }
    }

    /**
     * Flags are read when the posted task runs, not when it is posted, so listeners see the latest
     * values.
     */
    private void notifyListeners() {
        AppStoreUtils.postToMainThread(() -> {
            for (int i = 0; i < mListeners.size(); i++) {
                mListeners.get(i).onLoginStateChanged(mLoggedIn, mLoading);
            }
        });
    }

    public interface AccountChangeListener {
        void onLoginStateChanged(boolean login, boolean loading);
    }

    /**
     * Forwards account changes to the main thread, where handleAccountChanged runs.
     */
    private BroadcastReceiver mAccountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("android.accounts.LOGIN_ACCOUNTS_CHANGED")) {
                Log.e(TAG, "LOGIN_ACCOUNTS_CHANGED_ACTION SENDED");
                AppStoreUtils.postToMainThread(() -> handleAccountChanged());
            }
        }
    };

    /**
     * True only if the configured account package is installed and its versionCode is at least
     * 9001050; 9001049 gives false, and a lookup failure is logged and also gives false.
     */
    public boolean isAccountAppSupported() {
        boolean result = false;

        String accountPackage = AppStoreApplication.getInstance().getResources().getString(R.string.appstore_account_package);
        boolean isAccountAppInstalled = AppStoreUtils.isPackageInstalled(AppStoreApplication.getInstance(), accountPackage);

        if (isAccountAppInstalled) {
            ApplicationInfo applicationInfo = null;
            try {
                applicationInfo = AppStoreApplication.getInstance().getPackageManager().getApplicationInfo(accountPackage, PackageManager.GET_UNINSTALLED_PACKAGES);
                if (applicationInfo != null) {
                    if (applicationInfo.versionCode >= 9001050) {
                        result = true;
                    }
                }
            } catch (Exception e) {
                Log.d(CloudAccountManager.TAG, "not installed " + accountPackage);
            }
        }

        return result;
    }

    public boolean isAvailable() {
        return true;
    }
}
