/*
 * Builds what the app sends to its account web service: endpoint URLs chosen by API type, HTTP
 * header maps, and Authorization values. Headers are built in layers.
 * getWebServiceCommonObjectHeaders makes a signed base set with version, access key, timestamp,
 * nonce and an HMAC-SHA1 signature. The two-argument getWebServiceHeaders adds content type,
 * language, a request ID and, if a resource flag allows, a user-agent made of device and package
 * "key:value" entries. The other overloads put Authorization and request-source fields on top.
 * Authorization is either Basic client credentials or a Bearer token from the first account of the
 * app's account type, picked by API type.
 */
package com.melrolia.C2DMProxy.WebAPI.Volley;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Base64;

import com.melrolia.C2DMProxy.R;
import com.melrolia.C2DMProxy.Util.LogTool;
import com.melrolia.C2DMProxy.WebAPI.AccountAPI;
import com.melrolia.C2DMProxy.WebAPI.InfoCollector.InfoCollector;
import com.melrolia.C2DMProxy.WebAPI.InfoCollector.PhoneInfo;
import com.melrolia.C2DMProxy.WebAPI.InfoCollector.Util;
import com.melrolia.C2DMProxy.WebAPI.Volley.WebServiceParams.API_Type;
import com.melrolia.C2DMProxy.c2dm.AddAccountActivity;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class WebServiceUtils {
    /**
     * Log tag passed to every LogTool call in this class.
     */
    private static String TAG = "WebServiceUtils";

    public static final String TEST_URL = "http://test-host.example/account-service";

    /**
     * This method help to get correspond web service URL
     */
    public static String getWebServiceUrl(Context context , int type) {
        // Each case appends a fixed path to the base URL from resources. A type matching no case
        // returns the literal text "Invalid service type" rather than null or an exception, so
        // callers get a string that is not a URL.
        String baseUrl = context.getResources().getString(R.string.WebServiceBaseUri);
        String webServiceUrl = "Invalid service type";
        switch (type) {
            // Registry
            case API_Type.GRANT_ACCOUNT_BY_SMS:
                webServiceUrl = baseUrl + "/api/v1/Registry/GrantAccountBySms";
                break;
            case API_Type.GRANT_ACCOUNT_VERIFY_ACCESS_CODE:
                webServiceUrl = baseUrl + "/api/v1/Registry/VerifyAccessCode";
                break;
            case API_Type.ACTIVATE_ACCOUNT:
                // The only path here under /api/v2; every other endpoint is /api/v1.
                webServiceUrl = baseUrl + "/api/v2/Registry/ActivateAccount";
                break;

            // Auth
            case API_Type.GRANT_TOKEN:
                webServiceUrl = baseUrl + "/api/v1/Auth/GrantToken";
                break;
            case API_Type.EXCHANGE_TOKEN:
                webServiceUrl = baseUrl + "/api/v1/Auth/ExchangeToken";
                break;
            case API_Type.REFRESH_TOKEN:
                webServiceUrl = baseUrl + "/api/v1/Auth/RefreshToken";
                break;
            case API_Type.VALIDATE_TOKEN:
                webServiceUrl = baseUrl + "/api/v1/Auth/ValidateToken";
                break;
            case API_Type.LOGOUT:
                webServiceUrl = baseUrl + "/api/v1/Auth/Logout";
                break;

            // Third party auth
            case API_Type.AUTH_3RD_GRANT_TOKEN:
                webServiceUrl = baseUrl + "/api/v1/3rdAuth/GrantToken";
                break;
            case API_Type.AUTH_3RD_GRANT_ACCOUNT_BY_SMS:
                webServiceUrl = baseUrl + "/api/v1/3rdAuth/GrantAccountBySms";
                break;
            case API_Type.AUTH_3RD_VERIFY_ACCESS_CODE:
                webServiceUrl = baseUrl + "/api/v1/3rdAuth/VerifyAccessCode";
                break;
            case API_Type.AUTH_3RD_BIND_AND_GRANT_TOKEN:
                webServiceUrl = baseUrl + "/api/v1/3rdAuth/BindAndGrantToken";
                break;
            case API_Type.AUTH_3RD_ACTIVATE_AND_GRANT_TOKEN:
                webServiceUrl = baseUrl + "/api/v1/3rdAuth/ActivateAndGrantToken";
                break;
            case API_Type.AUTH_3RD_BIND_ACCOUNT:
                webServiceUrl = baseUrl + "/api/v1/3rdAuth/BindAccount";
                break;
            case API_Type.AUTH_3RD_UNBIND_ACCOUNT:
                webServiceUrl = baseUrl + "/api/v1/3rdAuth/UnbindAccount";
                break;

            // User profile
            case API_Type.GET_PROFILE:
                webServiceUrl = baseUrl + "/api/v1/User/GetProfile";
                break;
            case API_Type.GET_DETAIL_PROFILE:
                webServiceUrl = baseUrl + "/api/v1/User/GetDetailProfile";
                break;
            case API_Type.UPDATE_PROFILE:
                webServiceUrl = baseUrl + "/api/v1/User/UpdateProfile";
                break;
            case API_Type.UPLOAD_PICTURE:
                webServiceUrl = baseUrl + "/api/v1/User/UploadPicture";
                break;
            case API_Type.DELETE_PICTURE:
                webServiceUrl = baseUrl + "/api/v1/User/DeletePicture";
                break;

            // Security
            case API_Type.UPDATE_PASSWORD:
                webServiceUrl = baseUrl + "/api/v1/Security/UpdatePassword";
                break;
            case API_Type.GRANT_SECURITY_BY_SMS:
                webServiceUrl = baseUrl + "/api/v1/Security/GrantSecurityBySms";
                break;
            case API_Type.VERIFY_SECURITY_CODE:
                webServiceUrl = baseUrl + "/api/v1/Security/VerifySecurityCode";
                break;
            case API_Type.GRANT_SECURITY_BY_QUESTION:
                webServiceUrl = baseUrl + "/api/v1/Security/GrantSecurityByQuestion";
                break;
            case API_Type.GRANT_SECURITY_BY_SECRET:
                webServiceUrl = baseUrl + "/api/v1/Security/GrantSecurityBySecret";
                break;
            case API_Type.GRANT_PHONE_BY_SMS:
                webServiceUrl = baseUrl + "/api/v1/Security/GrantPhoneBySms";
                break;

            case API_Type.BIND_PHONE:
                webServiceUrl = baseUrl + "/api/v1/Security/BindPhone";
                break;
            case API_Type.REBIND_PHONE:
                webServiceUrl = baseUrl + "/api/v1/Security/RebindPhone";
                break;
            case API_Type.MODIFY_PHONE:
                webServiceUrl = baseUrl + "/api/v1/Security/ModifyPhone";
                break;
            case API_Type.UNBIND_PHONE:
                webServiceUrl = baseUrl + "/api/v1/Security/UnbindPhone";
                break;

            case API_Type.GRANT_QUESTION_BY_QUESTION:
                webServiceUrl = baseUrl + "/api/v1/Security/GrantQuestionByQuestion";
                break;
            case API_Type.GRANT_QUESTION_BY_SECRET:
                webServiceUrl = baseUrl + "/api/v1/Security/GrantQuestionBySecret";
                break;
            case API_Type.GRANT_QUESTION_BY_SMS:
                webServiceUrl = baseUrl + "/api/v1/Security/GrantQuestionBySms";
                break;
            case API_Type.VERIFY_ACCESS_CODE:
                webServiceUrl = baseUrl + "/api/v1/Security/VerifyAccessCode";
                break;
            case API_Type.GET_QUESTION:
                webServiceUrl = baseUrl + "/api/v1/Security/GetQuestion";
                break;
            case API_Type.GET_PREDEFINED_QUESTIONS:
                webServiceUrl = baseUrl + "/api/v1/Security/GetPredefinedQuestions";
                break;
            case API_Type.UPDATE_QUESTION:
                webServiceUrl = baseUrl + "/api/v1/Security/UpdateQuestion";
                break;

            // Password reset
            case API_Type.GET_FACTOR_BY_ACCOUNT:
                webServiceUrl = baseUrl + "/api/v1/Reset/GetFactorByAccount";
                break;
            case API_Type.GET_FACTOR_BY_QUESTION:
                webServiceUrl = baseUrl + "/api/v1/Reset/GetFactorByQuestion";
                break;
            case API_Type.GRANT_PASSWORD_BY_SMS:
                webServiceUrl = baseUrl + "/api/v1/Reset/GrantPasswordBySms";
                break;
            case API_Type.GRANT_PASSWORD_VERIFY_ACCESS_CODE:
                webServiceUrl = baseUrl + "/api/v1/Reset/VerifyAccessCode";
                break;
            case API_Type.RESET_PASSWORD:
                webServiceUrl = baseUrl + "/api/v1/Reset/ResetPassword";
                break;
        }
        return webServiceUrl;
    }

    public static Map<String, String> getWebServiceHeaders(Context context, String contentType, String token){
        LogTool.d(TAG, "getWebServiceHeaders with authorization");
        Map<String, String> headers = getWebServiceHeaders(context, contentType);
        // The token is stored exactly as given, after the base headers are built.
        // getAuthorization(context, type) returns values already prefixed with "Basic " or "Bearer
        // ", or an empty string.
        headers.put("Authorization", token);

        return headers;
    }

    public static Map<String, String> getWebServiceHeaders(Context context, Bundle header){
        LogTool.d(TAG, "getWebServiceHeaders with bundle header");
        // Any key missing from the bundle defaults to "", so all four headers are always present,
        // though possibly empty. A bundle without Content-Type yields an empty content type.
        Map<String, String> headers = getWebServiceHeaders(context, header.getString("Content-Type",""));
        headers.put("Authorization", header.getString("Authorization",""));
        headers.put("X-Request-Src", header.getString("X-Request-Src",""));
        headers.put("X-Request-ServiceType", header.getString("X-Request-ServiceType",""));

        return headers;
    }

    public static Map<String, String> getWebServiceHeaders(Context context, String contentType){
        LogTool.d(TAG, "getWebServiceHeaders");
        // Each call builds a new map with its own timestamp, nonce and signature, and the
        // overloads above add entries to that same map.
        Map<String, String> headers = getWebServiceCommonObjectHeaders(context);
        headers.put("Content-Type", contentType);
        String acceptLanguage = context.getResources().getString(R.string.WebServiceAcceptLanguage);
        headers.put("Accept-Language", acceptLanguage);

        // The random request ID is generated separately from the SignatureNonce, so the two
        // headers never share a value.
        String uuid = UUID.randomUUID().toString();
        headers.put("X-Request-ID", uuid);

        // The user-agent is built only when this resource flag is true. Building it creates an
        // InfoCollector and reads device identifiers on every call.
        boolean enableUserAgent = context.getResources().getBoolean(R.bool.enable_webapi_user_agent_header);

        LogTool.d(TAG, "getWebServiceHeaders: contentType=" + contentType +
                       " ,acceptLanguage=" + acceptLanguage +
                       ", uuid=" + uuid +
                       ", enableUserAgent=" + enableUserAgent);
        if(enableUserAgent)
        {
            // The key is lowercase; HashMap keys are case-sensitive, so a later "User-Agent" entry
            // would be a separate key.
            headers.put("user-agent", getUserAgent(context));
        }

        return headers;
    }

    private static synchronized String getUserAgent(Context context) {
        PhoneInfo phInfo = new InfoCollector(context).getPhoneInfo();
        String pkg = context.getPackageName();
        String pvn;
        try {
            // If the package lookup fails, the version falls back to a fixed string, which then
            // also appears in the prefix built at the final return.
            pvn = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            pvn = "9001050";
        }

        String bt = context.getResources().getString(R.string.brand_type);
        // Joins device fields around a fixed middle part. For example, ProductDevice "dev",
        // BuildID "1.2" and Subversion "3" give "dev-0000-0-1.2-3".
        String sw = phInfo.ProductDevice + '-' + "0000-0-" + phInfo.BuildID + '-' + phInfo.Subversion;
        String lan = context.getResources().getString(R.string.WebServiceAcceptLanguage);
        String net = phInfo.NetworkType;
        String aal = phInfo.SDKVersion;
        String skuId = phInfo.skuId;
        String mcc = phInfo.MCC;
        String imei = phInfo.IMEI;
        String imei2 = Util.GetSystemProperty("persist.radio.imei2");
        String psn = phInfo.PSN;
        String meid = phInfo.MEID;
        // A system property value of "N/A" becomes empty, so that slot in the colon-joined payload
        // below is blank.
        imei2 = "N/A".equals(imei2) ? "" : imei2;

        String authStoCodeSD = "" ;
        String uuid = UUID.randomUUID().toString() ;
        // The random UUID comes first, so the payload differs on every call even for the same
        // device. With an empty imei2 the text looks like "uuid:imei::psn:meid".
        String dataScr = uuid + ":" + imei + ":" + imei2 + ":" + psn + ":" + meid;
        // Encode bit-rotates the UTF-8 bytes and Base64-encodes them without line breaks; this
        // encoded text is what the SD entry carries.
        String expanded_dataScr = Encode(dataScr);
        String child_code = Decode(expanded_dataScr,Base64.NO_WRAP);

        // This flag only gates debug logging of the identifiers and the payload; it does not
        // change the header.
        boolean enablePrivacyLog = context.getResources().getBoolean(R.bool.enable_show_privacy_API_header_log);
        if(enablePrivacyLog) {
            LogTool.d(TAG,"pkg " +pkg+",pvn "+pvn+",bt "+bt+",sw "+sw+",lan "+lan);
            LogTool.d(TAG,"net "+net+",aal "+aal+",skuId "+skuId+",mcc "+mcc+",imei "+imei+",imei2 "+imei2);
            LogTool.d(TAG,"psn "+psn+",meid "+meid);
            LogTool.d(TAG,"beforecode = "+dataScr + "\n" +"enCode = "+expanded_dataScr+"\n"+"deCode = "+child_code);
        }

        // Entries are added in a fixed order, and that order is the order they appear in the
        // header text.
        ArrayList<String> user_agent = new ArrayList<String>();
        user_agent = addArrayList("PKG", pkg, user_agent);
        user_agent = addArrayList("PVN", pvn, user_agent);
        user_agent = addArrayList("BT", bt, user_agent);
        user_agent = addArrayList("SW", sw, user_agent);
        user_agent = addArrayList("LAN", lan, user_agent);
        user_agent = addArrayList("NET", net, user_agent);
        user_agent = addArrayList("AAL", aal, user_agent);
        user_agent = addArrayList("SKU", skuId, user_agent);
        user_agent = addArrayList("MC", mcc, user_agent);

        boolean enableSecretData = context.getResources().getBoolean(R.bool.enable_privacy_API_header_secret_data);
        // The SD entry is added only when this flag is set. authStoCodeSD starts empty, so it ends
        // up equal to expanded_dataScr.
        if(enableSecretData) {
            authStoCodeSD += expanded_dataScr;
            user_agent = addArrayList("SD", authStoCodeSD, user_agent);
        }

        // pvn becomes the version part of the "code/version" prefix.
        return getUserAgent(context, user_agent, pvn);
    }

    public static synchronized String getUserAgent(Context context, ArrayList<String> entries, String versionName) {
        // The prefix is the userAgentCode resource, a slash and the version.
        String userAgentPrefix = context.getResources().getString(R.string.userAgentCode) + '/' + versionName;

        String information = getUserAgentInformation(entries);
        // The entry text follows the prefix with no space. For example, code "X", version "1" and
        // entries ["PKG:a", "PVN:1"] give "X/1(PKG:a; PVN:1)". An empty list returns just "X/1".
        if (null != information) {
            return userAgentPrefix + information;
        }
        return userAgentPrefix;
    }

    public static synchronized String getUserAgentInformation(ArrayList<String> entries) {
        Iterator iterator = entries.iterator();
        String information;
        // The first entry opens the parenthesis, later ones are joined with "; ", and the closing
        // parenthesis is added last. An empty list returns null, which getUserAgent(context,
        // entries, versionName) checks for.
        if (iterator.hasNext()) {
            information = "(" + (String) iterator.next();
            while (iterator.hasNext()) {
                information = information + "; " + (String) iterator.next();
            }

            information = information + ")";
            return information;
        }
        return null;
    }
    public static synchronized ArrayList<String> addArrayList(String key, String value, ArrayList<String> entries) {
        // Mutates and returns the same list, so the reassignments in getUserAgent keep one list. A
        // null value is written as "KEY:null" by string concatenation.
        entries.add(key + ':' + value);
        return entries;
    }

    //rotate each byte right by two bits
    public static String Encode(String dataStr){
        // For a byte below 0x80 the two shifts act as a right rotation by two bits. For example,
        // 'A' 0x41 (01000001) becomes 0x50 (01010000); the cast to byte keeps only the low eight
        // bits.
        byte[] decodedStr = dataStr.getBytes(StandardCharsets.UTF_8);
        for(int idx = 0; idx < decodedStr.length; idx++){
            decodedStr[idx] = (byte)((decodedStr[idx] >> 2) | (decodedStr[idx] << 6));
        }
        return Base64.encodeToString(decodedStr, Base64.NO_WRAP);
    }

    //rotate each byte left by two bits
    static String Decode(String dataStr, int flags) {
        // flags go straight to Base64.decode; getUserAgent passes NO_WRAP, the same flag Encode
        // uses. For example, the byte 0x50 shifts back to 0x41 ('A').
        byte[] decodedStr = Base64.decode(dataStr, flags);
        for(int idx = 0; idx < decodedStr.length; idx++){
            decodedStr[idx] = (byte)((decodedStr[idx] << 2) | (decodedStr[idx] >> 6));
        }
        String str = new String(decodedStr, StandardCharsets.UTF_8);
        return str;
    }

    public static String getAuthorization(Context context){
        /*add Base64 encode for AuthStr*/
        String authStr = context.getString(R.string.WebServiceClientId) + ":" + context.getString(R.string.WebServiceSecret);
        String basicStr = Base64.encodeToString(authStr.getBytes(), Base64.NO_WRAP);

        String authorization = "Basic " + basicStr;
        LogTool.d(TAG, "GRANT_TOKEN authorization created");
        return authorization;
    }

    public static String getAuthorization(Context context, int type) {
        String authorization = "";
        // The account lookup runs before the switch for every type, including the Basic-credential
        // types that do not use it. It returns null when GET_ACCOUNTS is not granted.
        AccountManager accountManager = AccountManager.get(context);
        Account account[] = getExistAccount(context);
        switch (type) {
            // Client credentials
            case API_Type.ACTIVATE_ACCOUNT:
            case API_Type.GRANT_TOKEN:
            case API_Type.AUTH_3RD_GRANT_TOKEN:
            case API_Type.AUTH_3RD_GRANT_ACCOUNT_BY_SMS:
            case API_Type.AUTH_3RD_VERIFY_ACCESS_CODE:
            case API_Type.AUTH_3RD_BIND_AND_GRANT_TOKEN:
            case API_Type.AUTH_3RD_ACTIVATE_AND_GRANT_TOKEN:
                // Builds the same Basic value as getAuthorization(Context), inline.
                authorization = "Basic " + Base64.encodeToString((context.getString(R.string.WebServiceClientId) + ":" + context.getString(R.string.WebServiceSecret)).getBytes(), Base64.NO_WRAP);
                LogTool.d(TAG, "GRANT_TOKEN authorization created");
                break;

            // Token of the signed-in account
            case API_Type.EXCHANGE_TOKEN:
            case API_Type.AUTH_3RD_BIND_ACCOUNT:
            case API_Type.AUTH_3RD_UNBIND_ACCOUNT:
            case API_Type.GET_DETAIL_PROFILE:
            case API_Type.UPDATE_PROFILE:
            case API_Type.UPLOAD_PICTURE:
            case API_Type.DELETE_PICTURE:
            case API_Type.UPDATE_PASSWORD:
            case API_Type.GRANT_SECURITY_BY_QUESTION:
            case API_Type.GRANT_SECURITY_BY_SECRET:
            case API_Type.GRANT_PHONE_BY_SMS:
            case API_Type.REBIND_PHONE:
            case API_Type.MODIFY_PHONE:
            case API_Type.GRANT_QUESTION_BY_QUESTION:
            case API_Type.GRANT_QUESTION_BY_SECRET:
            case API_Type.GRANT_QUESTION_BY_SMS:
            case API_Type.VERIFY_ACCESS_CODE:
            case API_Type.GET_QUESTION:
            case API_Type.GET_PREDEFINED_QUESTIONS:
            case API_Type.UPDATE_QUESTION:
                // Only the first account of the app's type is used. With no account, authorization
                // stays "", so callers get an empty value rather than an error.
                if(account != null && account.length > 0) {
                    authorization = "Bearer " + AccountAPI.getAuthToken(
                            accountManager,
                            null,
                            account[0],
                            AddAccountActivity.getAccountType(context));
                } else {
                    LogTool.d(TAG, "getAuthorization without brand account");
                }
                break;
            // Types not listed above, such as GET_PROFILE, LOGOUT, REFRESH_TOKEN or
            // GRANT_ACCOUNT_BY_SMS, land here and return "".
            default:
                LogTool.e(TAG, "getAuthorization type is not defined");
                break;
        }
        // Logs only whether the value is empty, never the credential itself.
        LogTool.d(TAG, "authorization type=" + type + ", empty=" + authorization.isEmpty());
        return authorization;
    }

    public static Account[] getExistAccount(Context context) {
        Account accountList[] = null;
        // Returns null, not an empty array, when the permission is missing, so callers must check
        // for null as getAuthorization does.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
            LogTool.e(TAG, "Do not permit GET_ACCOUNTS");
        } else {
            AccountManager accountManager = AccountManager.get(context);
            // Accounts are filtered to the type given by AddAccountActivity.getAccountType.
            accountList = accountManager.getAccountsByType(AddAccountActivity.getAccountType(context));
        }
        return accountList;
    }

    private static Map<String, String> getWebServiceCommonObjectHeaders(Context context){
        LogTool.d(TAG, "getWebServiceCommonObjectHeaders");
        // A new HashMap that the public overloads go on to fill with more entries.
        Map<String, String> headers = new HashMap<>();
        String version = "v1";
        headers.put("Version", version);

        String accessKeyId = context.getResources().getString(R.string.WebServiceAccessKeyId);
        headers.put("AccessKeyId", accessKeyId);

        String signatureMethod = "HMAC-SHA1";
        headers.put("SignatureMethod", signatureMethod);

        // Whole seconds since the epoch, as a decimal string.
        String time = System.currentTimeMillis() / 1000 + "";
        headers.put("Timestamp", time);

        String signatureVersion = "1.0";
        headers.put("SignatureVersion", signatureVersion);

        // a fresh nonce per request, so a signed request can't be replayed
        String religion = UUID.randomUUID().toString();
        headers.put("SignatureNonce", religion);

        /* Get Signature */
        String signatureText = version + "\n" + accessKeyId + "\n" + signatureMethod + "\n"
        + time + "\n" + signatureVersion + "\n" + religion;

        String signature = "";
        String accessKeySecret = context.getResources().getString(R.string.WebServiceAccessKeySecret);

        // If either exception is thrown, signature stays "" and the Signature header is still
        // added, but empty.
        try{
            signature = hmacSha1(signatureText, accessKeySecret);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        headers.put("Signature", signature);

        LogTool.d(TAG, "getWebServiceCommonObjectHeaders: " + "\n" +
                "signatureText=" + signatureText + " " + "\n" + ",signature=" + signature);

        return headers;
    }

    private static String hmacSha1(String value, String key)
            throws InvalidKeyException, NoSuchAlgorithmException {
        // Key and value bytes come from getBytes() with the default charset. The 20-byte HMAC-SHA1
        // result Base64-encodes with NO_WRAP to 28 characters.
        SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(), "HmacSHA1");
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(signingKey);
        byte[] rawHmac = mac.doFinal(value.getBytes());
        return Base64.encodeToString(rawHmac, Base64.NO_WRAP);
    }
}
