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
    private static String TAG = "WebServiceUtils";

    public static final String TEST_URL = "http://test-host.example/account-service";

    /**
     * This method help to get correspond web service URL
     */
    public static String getWebServiceUrl(Context context , int type) {
        String baseUrl = context.getResources().getString(R.string.WebServiceBaseUri);
        String webServiceUrl = "Invalid service type";
        switch (type) {
            // Registry
            case 101:
                webServiceUrl = baseUrl + "/api/v1/Registry/GrantAccountBySms";
                break;
            case 102:
                webServiceUrl = baseUrl + "/api/v1/Registry/VerifyAccessCode";
                break;
            case 103:
                webServiceUrl = baseUrl + "/api/v2/Registry/ActivateAccount";
                break;

            // Auth
            case 201:
                webServiceUrl = baseUrl + "/api/v1/Auth/GrantToken";
                break;
            case 202:
                webServiceUrl = baseUrl + "/api/v1/Auth/ExchangeToken";
                break;
            case 203:
                webServiceUrl = baseUrl + "/api/v1/Auth/RefreshToken";
                break;
            case 204:
                webServiceUrl = baseUrl + "/api/v1/Auth/ValidateToken";
                break;
            case 205:
                webServiceUrl = baseUrl + "/api/v1/Auth/Logout";
                break;

            // Third party auth
            case 301:
                webServiceUrl = baseUrl + "/api/v1/3rdAuth/GrantToken";
                break;
            case 302:
                webServiceUrl = baseUrl + "/api/v1/3rdAuth/GrantAccountBySms";
                break;
            case 303:
                webServiceUrl = baseUrl + "/api/v1/3rdAuth/VerifyAccessCode";
                break;
            case 304:
                webServiceUrl = baseUrl + "/api/v1/3rdAuth/BindAndGrantToken";
                break;
            case 305:
                webServiceUrl = baseUrl + "/api/v1/3rdAuth/ActivateAndGrantToken";
                break;
            case 306:
                webServiceUrl = baseUrl + "/api/v1/3rdAuth/BindAccount";
                break;
            case 307:
                webServiceUrl = baseUrl + "/api/v1/3rdAuth/UnbindAccount";
                break;

            // User profile
            case 401:
                webServiceUrl = baseUrl + "/api/v1/User/GetProfile";
                break;
            case 402:
                webServiceUrl = baseUrl + "/api/v1/User/GetDetailProfile";
                break;
            case 403:
                webServiceUrl = baseUrl + "/api/v1/User/UpdateProfile";
                break;
            case 404:
                webServiceUrl = baseUrl + "/api/v1/User/UploadPicture";
                break;
            case 405:
                webServiceUrl = baseUrl + "/api/v1/User/DeletePicture";
                break;

            // Security
            case 601:
                webServiceUrl = baseUrl + "/api/v1/Security/UpdatePassword";
                break;
            case 602:
                webServiceUrl = baseUrl + "/api/v1/Security/GrantSecurityBySms";
                break;
            case 603:
                webServiceUrl = baseUrl + "/api/v1/Security/VerifySecurityCode";
                break;
            case 604:
                webServiceUrl = baseUrl + "/api/v1/Security/GrantSecurityByQuestion";
                break;
            case 605:
                webServiceUrl = baseUrl + "/api/v1/Security/GrantSecurityBySecret";
                break;
            case 606:
                webServiceUrl = baseUrl + "/api/v1/Security/GrantPhoneBySms";
                break;

            case 607:
                webServiceUrl = baseUrl + "/api/v1/Security/BindPhone";
                break;
            case 608:
                webServiceUrl = baseUrl + "/api/v1/Security/RebindPhone";
                break;
            case 609:
                webServiceUrl = baseUrl + "/api/v1/Security/ModifyPhone";
                break;
            case 610:
                webServiceUrl = baseUrl + "/api/v1/Security/UnbindPhone";
                break;

            case 611:
                webServiceUrl = baseUrl + "/api/v1/Security/GrantQuestionByQuestion";
                break;
            case 612:
                webServiceUrl = baseUrl + "/api/v1/Security/GrantQuestionBySecret";
                break;
            case 613:
                webServiceUrl = baseUrl + "/api/v1/Security/GrantQuestionBySms";
                break;
            case 614:
                webServiceUrl = baseUrl + "/api/v1/Security/VerifyAccessCode";
                break;
            case 615:
                webServiceUrl = baseUrl + "/api/v1/Security/GetQuestion";
                break;
            case 616:
                webServiceUrl = baseUrl + "/api/v1/Security/GetPredefinedQuestions";
                break;
            case 617:
                webServiceUrl = baseUrl + "/api/v1/Security/UpdateQuestion";
                break;

            // Password reset
            case 701:
                webServiceUrl = baseUrl + "/api/v1/Reset/GetFactorByAccount";
                break;
            case 702:
                webServiceUrl = baseUrl + "/api/v1/Reset/GetFactorByQuestion";
                break;
            case 703:
                webServiceUrl = baseUrl + "/api/v1/Reset/GrantPasswordBySms";
                break;
            case 704:
                webServiceUrl = baseUrl + "/api/v1/Reset/VerifyAccessCode";
                break;
            case 705:
                webServiceUrl = baseUrl + "/api/v1/Reset/ResetPassword";
                break;
        }
        return webServiceUrl;
    }

    public static Map<String, String> getWebServiceHeaders(Context context, String contentType, String token){
        LogTool.d(TAG, "getWebServiceHeaders with authorization");
        Map<String, String> headers = getWebServiceHeaders(context, contentType);
        headers.put("Authorization", token);

        return headers;
    }

    public static Map<String, String> getWebServiceHeaders(Context context, Bundle header){
        LogTool.d(TAG, "getWebServiceHeaders with bundle header");
        Map<String, String> headers = getWebServiceHeaders(context, header.getString("Content-Type",""));
        headers.put("Authorization", header.getString("Authorization",""));
        headers.put("X-Request-Src", header.getString("X-Request-Src",""));
        headers.put("X-Request-ServiceType", header.getString("X-Request-ServiceType",""));

        return headers;
    }

    public static Map<String, String> getWebServiceHeaders(Context context, String contentType){
        LogTool.d(TAG, "getWebServiceHeaders");
        Map<String, String> headers = getWebServiceCommonObjectHeaders(context);
        headers.put("Content-Type", contentType);
        String acceptLanguage = context.getResources().getString(R.string.WebServiceAcceptLanguage);
        headers.put("Accept-Language", acceptLanguage);

        String uuid = UUID.randomUUID().toString();
        headers.put("X-Request-ID", uuid);

        boolean enableUserAgent = context.getResources().getBoolean(R.bool.enable_webapi_user_agent_header);

        LogTool.d(TAG, "getWebServiceHeaders: contentType=" + contentType +
                       " ,acceptLanguage=" + acceptLanguage +
                       ", uuid=" + uuid +
                       ", enableUserAgent=" + enableUserAgent);
        if(enableUserAgent)
        {
            headers.put("user-agent", getUserAgent(context));
        }

        return headers;
    }

    private static synchronized String getUserAgent(Context context) {
        PhoneInfo phInfo = new InfoCollector(context).getPhoneInfo();
        String pkg = context.getPackageName();
        String pvn;
        try {
            pvn = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            pvn = "9001050";
        }

        String bt = context.getResources().getString(R.string.brand_type);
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
        imei2 = "N/A".equals(imei2) ? "" : imei2;

        String authStoCodeSD = "" ;
        String uuid = UUID.randomUUID().toString() ;
        String dataScr = uuid + ":" + imei + ":" + imei2 + ":" + psn + ":" + meid;
        String expanded_dataScr = Encode(dataScr);
        String child_code = Decode(expanded_dataScr,Base64.NO_WRAP);

        boolean enablePrivacyLog = context.getResources().getBoolean(R.bool.enable_show_privacy_API_header_log);
        if(enablePrivacyLog) {
            LogTool.d(TAG,"pkg " +pkg+",pvn "+pvn+",bt "+bt+",sw "+sw+",lan "+lan);
            LogTool.d(TAG,"net "+net+",aal "+aal+",skuId "+skuId+",mcc "+mcc+",imei "+imei+",imei2 "+imei2);
            LogTool.d(TAG,"psn "+psn+",meid "+meid);
            LogTool.d(TAG,"beforecode = "+dataScr + "\n" +"enCode = "+expanded_dataScr+"\n"+"deCode = "+child_code);
        }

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
        if(enableSecretData) {
            authStoCodeSD += expanded_dataScr;
            user_agent = addArrayList("SD", authStoCodeSD, user_agent);
        }

        return getUserAgent(context, user_agent, pvn);
    }

    public static synchronized String getUserAgent(Context context, ArrayList<String> entries, String versionName) {
        String userAgentPrefix = context.getResources().getString(R.string.userAgentCode) + '/' + versionName;

        String information = getUserAgentInformation(entries);
        if (null != information) {
            return userAgentPrefix + information;
        }
        return userAgentPrefix;
    }

    public static synchronized String getUserAgentInformation(ArrayList<String> entries) {
        Iterator iterator = entries.iterator();
        String information;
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
        entries.add(key + ':' + value);
        return entries;
    }

    //rotate each byte right by two bits
    public static String Encode(String dataStr){
        byte[] decodedStr = dataStr.getBytes(StandardCharsets.UTF_8);
        for(int idx = 0; idx < decodedStr.length; idx++){
            decodedStr[idx] = (byte)((decodedStr[idx] >> 2) | (decodedStr[idx] << 6));
        }
        return Base64.encodeToString(decodedStr, Base64.NO_WRAP);
    }

    //rotate each byte left by two bits
    static String Decode(String dataStr, int flags) {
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
        AccountManager accountManager = AccountManager.get(context);
        Account account[] = getExistAccount(context);
        switch (type) {
            // Client credentials
            case 103:
            case 201:
            case 301:
            case 302:
            case 303:
            case 304:
            case 305:
                authorization = "Basic " + Base64.encodeToString((context.getString(R.string.WebServiceClientId) + ":" + context.getString(R.string.WebServiceSecret)).getBytes(), Base64.NO_WRAP);
                LogTool.d(TAG, "GRANT_TOKEN authorization created");
                break;

            // Token of the signed-in account
            case 202:
            case 306:
            case 307:
            case 402:
            case 403:
            case 404:
            case 405:
            case 601:
            case 604:
            case 605:
            case 606:
            case 608:
            case 609:
            case 611:
            case 612:
            case 613:
            case 614:
            case 615:
            case 616:
            case 617:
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
            default:
                LogTool.e(TAG, "getAuthorization type is not defined");
                break;
        }
        LogTool.d(TAG, "authorization type=" + type + ", empty=" + authorization.isEmpty());
        return authorization;
    }

    public static Account[] getExistAccount(Context context) {
        Account accountList[] = null;
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
            LogTool.e(TAG, "Do not permit GET_ACCOUNTS");
        } else {
            AccountManager accountManager = AccountManager.get(context);
            accountList = accountManager.getAccountsByType(AddAccountActivity.getAccountType(context));
        }
        return accountList;
    }

    private static Map<String, String> getWebServiceCommonObjectHeaders(Context context){
        LogTool.d(TAG, "getWebServiceCommonObjectHeaders");
        Map<String, String> headers = new HashMap<>();
        String version = "v1";
        headers.put("Version", version);

        String accessKeyId = context.getResources().getString(R.string.WebServiceAccessKeyId);
        headers.put("AccessKeyId", accessKeyId);

        String signatureMethod = "HMAC-SHA1";
        headers.put("SignatureMethod", signatureMethod);

        String time = System.currentTimeMillis() / 1000 + "";
        headers.put("Timestamp", time);

        String signatureVersion = "1.0";
        headers.put("SignatureVersion", signatureVersion);

        String religion = "3348";
        headers.put("SignatureNonce", religion);

        /* Get Signature */
        String signatureText = version + "\n" + accessKeyId + "\n" + signatureMethod + "\n"
        + time + "\n" + signatureVersion + "\n" + religion;

        String signature = "";
        String accessKeySecret = context.getResources().getString(R.string.WebServiceAccessKeySecret);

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
        SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(), "HmacSHA1");
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(signingKey);
        byte[] rawHmac = mac.doFinal(value.getBytes());
        return Base64.encodeToString(rawHmac, Base64.NO_WRAP);
    }
}
