/*
 * Builds and sends account, captcha, SMS, security-ticket and device-service requests to a server
 * whose base URL each caller passes in. Each request method creates an HttpCommand for one
 * endpoint path and fills named fields through setFields. It then runs the command with
 * executeSync, or with executeAsync and a caller-supplied callback in one case, and returns either
 * the whole CallbackData or just its m_szStatus. Requests that identify the device use getPSN for
 * the Resource or PSN field, and getServiceToken also sends getSignature's output.
 * GetCurrentWebAPIServerSite resolves the API domain and caches it in the shared static
 * HttpConst.WEB_API_DOMAIN, and three MD5 helpers turn strings into lowercase hex digests.
 */
package com.melrolia.C2DMProxy.WebAPI;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Base64;

import com.melrolia.C2DMProxy.R;
import com.melrolia.C2DMProxy.Util.FunctionUtils;
import com.melrolia.C2DMProxy.Util.LogTool;
import com.melrolia.C2DMProxy.Util.PhoneInfoUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.json.JSONObject;

/**
 * static utility class to generated predefined WebAPI commands by simple
 * interfaces
 */

public class HttpAPI {
  private static String TAG = "HttpAPI";

  /**
   * Sent as the Format field by SendCaptcha, VerifyCaptcha and CreateWithEmail; all three send
   * FORMAT_EMAIL whatever Type the caller passes.
   */
  public static final String FORMAT_EMAIL = "1";
  public static final String FORMAT_PHONE = "2";
  public static final String FORMAT_SOCIAL_NETWORK = "3";

  public static final String EVENT_REGISTER = "1";
  public static final String EVENT_CHANGE_PASSWORD = "2";

  /**
   * Signs in with account and password and returns the full CallbackData, so the caller can read
   * more than the status. Resource carries the device serial from getPSN, which is an empty string
   * on Android O and later when READ_PHONE_STATE is not granted.
   */
  public static HttpCommand.CallbackData SignInWithRawData(Context context, String account, String passwd,
      String accountType, String resourceType, String HTTP_API_BASE_URL) {
      LogTool.i("HttpCommand", "SignIn with accountType = " + accountType);
      HttpCommand c = new HttpCommand(HTTP_API_BASE_URL + "/api/v1/Account/SignIn", null);
      c.setFields("Account", account);
      c.setFields("Password", passwd);
      c.setFields("AccountType", accountType);
      c.setFields("Resource", getPSN(context));
      c.setFields("ResourceType", resourceType);
      return c.executeSync();
  }

  /**
   * Sends the same XSignIn fields as SignInWith3PartyRawData, but the command gets the caller's
   * callback and runs with executeAsync. Nothing is returned, and the outcome arrives only through
   * that callback.
   */
  public static final void SignInWith3PartyAsync(Context context, String accessToken,
          String LoginType, String accountType, String resourceType, HttpCommand.ICallback callback, String HTTP_API_BASE_URL) {
      LogTool.i("HttpCommand", "SignInWith3PartyAsync with accountType = " + accountType);
      HttpCommand c = new HttpCommand(HTTP_API_BASE_URL + "/api/v1/SnsAccounts/XSignIn", callback);
      c.setFields("AccessToken", accessToken);
      c.setFields("LoginType", LoginType);
      c.setFields("AccountType", accountType);
      c.setFields("Resource", getPSN(context));
      c.setFields("ResourceType", resourceType);
      c.executeAsync();
  }

  /**
   * Synchronous XSignIn: the LoginBy argument is sent under the field name LoginType, and no
   * callback is attached.
   */
  public static final HttpCommand.CallbackData SignInWith3PartyRawData(Context context, String accessToken,
          String LoginBy, String accountType, String resourceType, String HTTP_API_BASE_URL) {
      LogTool.i("HttpCommand", "SignInWith3PartyRawData with accountType = " + accountType);
      HttpCommand c = new HttpCommand(HTTP_API_BASE_URL + "/api/v1/SnsAccounts/XSignIn", null);
      c.setFields("AccessToken", accessToken);
      c.setFields("LoginType", LoginBy);
      c.setFields("AccountType", accountType);
      c.setFields("Resource", getPSN(context));
      c.setFields("ResourceType", resourceType);
      return c.executeSync();
  }

  /**
   * Reads the token, account type, login type, OpenId and resource type from the XSignIn object,
   * making this the only XSignIn call here that sends OpenId. A null xSignIn returns null before
   * any request is built, so callers must handle a null result as well as a failed one. The
   * callback is handed to the command, but the request still runs through executeSync and its data
   * is returned.
   */
  public static final HttpCommand.CallbackData doXSignIn(Context context, XSignIn xSignIn, HttpCommand.ICallback callback, String HTTP_API_BASE_URL) {
      if (xSignIn == null) {
        return null;
      }

      HttpCommand c = new HttpCommand(HTTP_API_BASE_URL + "/api/v1/SnsAccounts/XSignIn", callback);
      c.setFields("AccessToken", xSignIn.getToken());
      c.setFields("AccountType", xSignIn.getAccountType());
      c.setFields("LoginType", xSignIn.getmLoginBy());
      c.setFields("OpenId", xSignIn.getmOpenId());
      c.setFields("Resource", getPSN(context));
      c.setFields("ResourceType", xSignIn.getResourceType());
      return c.executeSync();
  }

  /**
   * The four password fields are always set, while each profile field is set only when it is
   * neither null nor empty, so passing "" leaves that field out of the request. Only the status
   * string of the response is returned.
   */
  public static final String Update(String accessToken, String oldPassword,
          String newPassword, String confirmPassword, String displayName,
          String phoneNumber, String gender, String birthday, String HTTP_API_BASE_URL) {
      LogTool.i("HttpCommand", "Update");
      HttpCommand c = new HttpCommand(HTTP_API_BASE_URL + "/api/v1/Account/Update", null);
      c.setFields("AccessToken", accessToken);
      c.setFields("OldPassword", oldPassword);
      c.setFields("NewPassword", newPassword);
      c.setFields("ConfirmPassword", confirmPassword);
  
      if (displayName != null && displayName.isEmpty() != true) {
        c.setFields("DisplayName", displayName);
      }
  
      if (phoneNumber != null && phoneNumber.isEmpty() != true) {
        c.setFields("PhoneNumber", phoneNumber);
      }
  
      if (gender != null && gender.isEmpty() != true) {
        c.setFields("Gender", gender);
      }
  
      if (birthday != null && birthday.isEmpty() != true) {
        c.setFields("Birthday", birthday);
      }
  
      HttpCommand.CallbackData d = c.executeSync();
      return d.m_szStatus;
  }

  /**
   * Sends only the access token and returns the full CallbackData.
   */
  public static final HttpCommand.CallbackData Describe(String accessToken, String HTTP_API_BASE_URL) {
      LogTool.i("HttpCommand", "Describe");
      HttpCommand c = new HttpCommand(HTTP_API_BASE_URL + "/api/v1/Account/Describe", null);
      c.setFields("AccessToken", accessToken);
      return c.executeSync();
  }

  /**
   * Returns only m_szStatus, and the rest of the response is dropped.
   */
  public static final String ResetPassword(String account, String accountType, String HTTP_API_BASE_URL) {
      LogTool.i("HttpCommand", "ResetPassword with accountType = " + accountType);
      HttpCommand c = new HttpCommand(HTTP_API_BASE_URL + "/api/v1/Account/ResetPassword", null);
      c.setFields("Account", account);
      c.setFields("AccountType", accountType);
      HttpCommand.CallbackData d = c.executeSync();
      return d.m_szStatus;
  }

  /**
   * ConfirmPassword is filled from the same passwd, so the two never differ on the client side.
   * Unlike Update and CreateWithEmail, this method sets DisplayName, Gender and Birthday even when
   * they are null or empty, and it returns only the status string.
   */
  public static final String Create(Context context, String account, String accountType, String passwd,
          String displayName, String gender, String birthday, String resourceType, String HTTP_API_BASE_URL) {
      HttpCommand c = new HttpCommand(HTTP_API_BASE_URL + "/api/v1/Account/Create", null);
      c.setFields("Account", account);
      c.setFields("AccountType", accountType);
      c.setFields("Password", passwd);
      c.setFields("ConfirmPassword", passwd);
      c.setFields("DisplayName", displayName);
      c.setFields("Gender", gender);
      c.setFields("Birthday", birthday);
  
      c.setFields("Resource", getPSN(context));
      c.setFields("ResourceType", resourceType);
      HttpCommand.CallbackData d = c.executeSync();
      return d.m_szStatus;
  }

  /**
   * Sends only the account and account type and, like ResetPassword, returns just the status
   * string.
   */
  public static final String SendVerificationMail(String account, String accountType, String HTTP_API_BASE_URL) {
      LogTool.i("HttpCommand", "SendVerificationMail with accountType = " + accountType);
      HttpCommand c = new HttpCommand(HTTP_API_BASE_URL + "/api/v1/Account/SendVerificationMail", null);
      c.setFields("Account", account);
      c.setFields("AccountType", accountType);
      HttpCommand.CallbackData d = c.executeSync();
      return d.m_szStatus;
  }

  /**
   * Sends the same fields as SignInWithRawData, posted to the FAccount path instead of the v1
   * Account path.
   */
  public static HttpCommand.CallbackData SignInWithPhoneNumber(Context context, String account, String passwd,
          String accountType, String resourceType, String HTTP_API_BASE_URL) {
      LogTool.i("HttpCommand", "SignInWithPhoneNumber with accountType = " + accountType);
      HttpCommand c = new HttpCommand(HTTP_API_BASE_URL + "/api/FAccount/SignInWithPhoneNumber", null);
      c.setFields("Account", account);
      c.setFields("Password", passwd);
      c.setFields("AccountType", accountType);
      c.setFields("Resource", getPSN(context));
      c.setFields("ResourceType", resourceType);
      return c.executeSync();
  }

  /**
   * Requests a captcha for the account: Format is fixed to FORMAT_EMAIL, and Event is passed
   * through as given.
   */
  public static final HttpCommand.CallbackData SendCaptcha(String account, String type, String event,String HTTP_API_BASE_URL) {
      HttpCommand c = new HttpCommand(HTTP_API_BASE_URL + "/api/FAccount/SendCaptcha", null);
      c.setFields("Account", account);
      c.setFields("Type", type);
      c.setFields("Format", FORMAT_EMAIL);
      c.setFields("Event", event);

      // Joins the default locale's language and country with a hyphen, e.g. English in the United
      // States gives "en-US"; with no country set the result is "en-".
      String LocalLan = Locale.getDefault().getLanguage()+"-"+Locale.getDefault().getCountry();
      LogTool.d("SendCaptcha","With "+LocalLan+" while is executing "+event);
      c.setFields("LocalLan", LocalLan);
      return c.executeSync();
  }

  /**
   * Checks a captcha with the same Account, Type, Format and Event fields that SendCaptcha sends,
   * plus Captcha but without LocalLan.
   */
  public static final HttpCommand.CallbackData VerifyCaptcha(String account, String type, String captcha,
                                                               String event,String HTTP_API_BASE_URL) {
      HttpCommand c = new HttpCommand(HTTP_API_BASE_URL + "/api/FAccount/VerifyCaptcha", null);
      c.setFields("Account", account);
      c.setFields("Type", type);
      c.setFields("Format", FORMAT_EMAIL);
      c.setFields("Event", event);
      c.setFields("Captcha", captcha);
      return c.executeSync();
  }

  /**
   * Birthday is optional and is skipped when null or empty. The secureTicket JSON object is sent
   * as one nested field, and the whole CallbackData is returned.
   */
  public static final HttpCommand.CallbackData CreateWithEmail(Context context, String account, String accountType,
                                               String passwd, String displayName, String gender, String birthday,
                                               JSONObject secureTicket, String resourceType, String HTTP_API_BASE_URL) {
      HttpCommand c = new HttpCommand(HTTP_API_BASE_URL + "/api/FAccount/Create", null);
      c.setFields("Account", account);
      c.setFields("AccountType", accountType);
      c.setFields("Format", FORMAT_EMAIL);
      c.setFields("Password", passwd);
      c.setFields("ConfirmPassword", passwd);
      c.setFields("DisplayName", displayName);
      c.setFields("Gender", gender);

      if (birthday != null && birthday.isEmpty() != true) {
          c.setFields("Birthday", birthday);
      }

      c.setFields("SecureTicket", secureTicket);
      c.setFields("Resource", getPSN(context));
      c.setFields("ResourceType", resourceType);
      return c.executeSync();
  }

  public static final HttpCommand.CallbackData SendRegisterAccount(String number,String accountType,String HTTP_API_BASE_URL) {
      HttpCommand c = new HttpCommand(HTTP_API_BASE_URL + "/api/SMS/SendRegisterAccount", null);
      // The number is expected as "+region-local": every plus sign is removed, then the text is
      // split on hyphens. For "+886-912345678", RegionCode is "886" and LocalCode is "912345678".
      // With a second hyphen, as in "+1-555-0100", LocalCode is only "555". A number with no
      // hyphen makes index 1 throw ArrayIndexOutOfBoundsException.
      String plainNumber = number.replace("+", "");
      c.setFields("RegionCode", plainNumber.split("-")[0]);
      c.setFields("LocalCode", plainNumber.split("-")[1]);
      c.setFields("AccountType", accountType);
      return c.executeSync();
  }

  public static final HttpCommand.CallbackData VerifyRegisterAccount(String number,String accountType,String captcha,String HTTP_API_BASE_URL) {
      HttpCommand c = new HttpCommand(HTTP_API_BASE_URL + "/api/SMS/VerifyRegisterAccount", null);
      // Parses the number exactly as SendRegisterAccount does, so one input yields the same
      // RegionCode and LocalCode in both calls.
      String plainNumber = number.replace("+", "");
      c.setFields("RegionCode", plainNumber.split("-")[0]);
      c.setFields("LocalCode", plainNumber.split("-")[1]);
      c.setFields("AccountType", accountType);
      c.setFields("Captcha", captcha);
      return c.executeSync();
  }

  /**
   * Builds the SecureTicket itself from the fingerprint and challenge token, instead of taking a
   * ready JSON object as CreateWithEmail does.
   */
  public static final HttpCommand.CallbackData CreateWithPhoneNumber(Context context, String account, String accountType,
                                                        String passwd, String displayName, String gender, String birthday,
                                                        String fingerprint,String challengeToken, String resourceType, String HTTP_API_BASE_URL) {
      HttpCommand c = new HttpCommand(HTTP_API_BASE_URL + "/api/FAccount/CreateWithPhoneNumber", null);
      c.setFields("Account", account);
      c.setFields("AccountType", accountType);
      c.setFields("Password", passwd);
      c.setFields("ConfirmPassword", passwd);
      c.setFields("DisplayName", displayName);
      c.setFields("Gender", gender);

      if (birthday != null && birthday.isEmpty() != true) {
          c.setFields("Birthday", birthday);
      }

      // If a put throws, the error is only logged, and the ticket is still sent with whatever keys
      // were added before the failure.
      JSONObject secureTicket = new JSONObject();
      try{
          secureTicket.put("Fingerprint", fingerprint);
          secureTicket.put("ChallengeToken",challengeToken);
      }catch(Exception e){
          LogTool.e(TAG, "createByPhoneNumber() Exception = "+e);
      }
      c.setFields("SecureTicket", secureTicket);

      c.setFields("Resource", getPSN(context));
      c.setFields("ResourceType", resourceType);
      return c.executeSync();
  }

  public static final HttpCommand.CallbackData SendChangePassword(String number,String accountType,String HTTP_API_BASE_URL) {
      HttpCommand c = new HttpCommand(HTTP_API_BASE_URL + "/api/SMS/SendChangePassword", null);
      // Uses the same plus removal and hyphen split as SendRegisterAccount, with the same failure
      // when there is no hyphen.
      String plainNumber = number.replace("+", "");
      c.setFields("RegionCode", plainNumber.split("-")[0]);
      c.setFields("LocalCode", plainNumber.split("-")[1]);
      c.setFields("AccountType", accountType);
      return c.executeSync();
  }

  public static final HttpCommand.CallbackData VerifyChangePassword(String number,String accountType,String captcha,String HTTP_API_BASE_URL) {
      HttpCommand c = new HttpCommand(HTTP_API_BASE_URL + "/api/SMS/VerifyChangePassword", null);
      String plainNumber = number.replace("+", "");
      c.setFields("RegionCode", plainNumber.split("-")[0]);
      c.setFields("LocalCode", plainNumber.split("-")[1]);
      c.setFields("AccountType", accountType);
      c.setFields("Captcha", captcha);
      return c.executeSync();
  }

  /**
   * Sends the new password twice and a SecureTicket built from the fingerprint and challenge
   * token; no access token or account is among the fields. It differs from ChangePassword only in
   * its endpoint path.
   */
  public static final HttpCommand.CallbackData ChangeEmailPassword(String passwd,String fingerprint,String challengeToken, String HTTP_API_BASE_URL) {
      HttpCommand c = new HttpCommand(HTTP_API_BASE_URL +"/api/FAccount/ChangePassword", null);
      c.setFields("Password", passwd);
      c.setFields("ConfirmPassword", passwd);
      JSONObject secureTicket = new JSONObject();
      try{
          secureTicket.put("Fingerprint", fingerprint);
          secureTicket.put("ChallengeToken",challengeToken);
      }catch(Exception e){
          LogTool.e(TAG, "changePassword() Exception = "+e);
      }
      c.setFields("SecureTicket",secureTicket);
      return c.executeSync();
  }

  public static final HttpCommand.CallbackData ChangePassword(String passwd,String fingerprint,String challengeToken, String HTTP_API_BASE_URL) {
      HttpCommand c = new HttpCommand(HTTP_API_BASE_URL +"/api/FAccount/ChangePasswordUseTicket", null);
      c.setFields("Password", passwd);
      c.setFields("ConfirmPassword", passwd);
      JSONObject secureTicket = new JSONObject();
      try{
          secureTicket.put("Fingerprint", fingerprint);
          secureTicket.put("ChallengeToken",challengeToken);
      }catch(Exception e){
          LogTool.e(TAG, "changePassword() Exception = "+e);
      }
      c.setFields("SecureTicket",secureTicket);
      return c.executeSync();
  }

  /**
   * Sends only the refresh token and returns the full CallbackData.
   */
  public static final HttpCommand.CallbackData qqRefreshToken(String refreshToken, String HTTP_API_BASE_URL) {
    HttpCommand c = new HttpCommand(HTTP_API_BASE_URL + "/api/v1/SnsAccounts/QQRefreshToken",
            null);
    c.setFields("RefreshToken", refreshToken);

    return c.executeSync();
  }

  /**
   * Returns the API domain. The content provider is read only while HttpConst.WEB_API_DOMAIN is
   * empty or null; any other value is returned as is, so once it is set every later call reuses
   * the cached domain.
   */
  public static final String GetCurrentWebAPIServerSite(Context context) {
      LogTool.i(TAG, "GetCurrentWebAPIServerSite");
      String currentWebAPIServerSite = "";
      if ("".equals(HttpConst.WEB_API_DOMAIN) || HttpConst.WEB_API_DOMAIN == null) {
          Uri uri = Uri.parse("content://com.hmdglobal.appstore.lite.AccountProxy.providers.AccountProxyContentProvider/WebAPIDomainTable");
          Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
          if(cursor != null){
              cursor.moveToFirst();
              // Visits every row and overwrites the result with column 1 each time, so the last
              // row wins; an empty cursor leaves the empty string.
              while (!cursor.isAfterLast()) {
                  currentWebAPIServerSite = cursor.getString(1);
                  cursor.moveToNext();
              }
              cursor.close();
          }
          // With no provider value, the default domain is both returned and stored. A provider
          // value is stored as read, and if that value was null, the next call queries the
          // provider again.
          if ("".equals(currentWebAPIServerSite)) {
              currentWebAPIServerSite = HttpConst.getWebApiDomainDefault(context);
              HttpConst.WEB_API_DOMAIN = HttpConst.getWebApiDomainDefault(context);
          } else {
              HttpConst.WEB_API_DOMAIN = currentWebAPIServerSite;
          }
      } else {
          LogTool.i(TAG, "GetCurrentWebAPIServerSite return HttpConst.WEB_API_DOMAIN="+HttpConst.WEB_API_DOMAIN);
          return HttpConst.WEB_API_DOMAIN;
      }
      LogTool.d(TAG, "currentWebAPIServerSite="+currentWebAPIServerSite);
      return currentWebAPIServerSite;
  }

  /**
   * Posts the access token, event name and items JSON to the ticket-issue endpoint and returns the
   * full CallbackData.
   */
  public static final  HttpCommand.CallbackData getSecurityTicket(String accessToken, String event, JSONObject items,String HTTP_API_BASE_URL) {
      HttpCommand httpCommand = new HttpCommand(HTTP_API_BASE_URL+"/api/SecureTicket/Issue",
          null);
      httpCommand.setFields("AccessToken", accessToken);
      httpCommand.setFields("Event", event);
      httpCommand.setFields("Items", items);

      return httpCommand.executeSync();
  }

  public static final HttpCommand.CallbackData Refresh(String accessToken, String type, String HTTP_API_BASE_URL) {
      LogTool.i("HttpCommand", "Refresh");
      HttpCommand c = new HttpCommand(HTTP_API_BASE_URL + "/api/AccountLink/Refresh", null);
      c.setFields("AccessToken", accessToken);
      c.setFields("Type", type);
      return c.executeSync();
  }

  /**
   * Identifies the device by the device_type string resource and the getPSN serial, and passes the
   * caller's JSON as ServiceFilter.
   */
  public static final HttpCommand.CallbackData listServiceRights(Context context, JSONObject serviceFilter, String HTTP_API_BASE_URL) {
      HttpCommand c = new HttpCommand(HTTP_API_BASE_URL + "/api/Device/ListServiceRights", null);
      c.setFields("Type", context.getResources().getString(R.string.device_type));
      c.setFields("PSN", getPSN(context));
      c.setFields("ServiceFilter", serviceFilter);
      return c.executeSync();
  }

  public static final HttpCommand.CallbackData getServiceToken(Context context, String accessToken,
          JSONObject jsonArray, String HTTP_API_BASE_URL) {
      // Sends the access token plus a device description: type and serial as in listServiceRights,
      // getSignature's value, identifiers from PhoneInfoUtils, and the app's package name and
      // versions.
      HttpCommand c = new HttpCommand(HTTP_API_BASE_URL + "/api/Device/GetServiceToken", null);
      c.setFields("AccessToken", accessToken);
      c.setFields("Type", context.getResources().getString(R.string.device_type));
      c.setFields("PSN", getPSN(context));
      c.setFields("Signature", getSignature(context));
      c.setFields("ServiceFilter", jsonArray);
      c.setFields("IMEI", PhoneInfoUtils.getIMEI());
      c.setFields("InternalModel", PhoneInfoUtils.getInternalModel());
      c.setFields("ImageID", PhoneInfoUtils.getImageID());
      c.setFields("Version", PhoneInfoUtils.getVersion());
      c.setFields("SubVersion", PhoneInfoUtils.getSubVersion());
      c.setFields("SKUID", PhoneInfoUtils.getSKUID());
      c.setFields("PackageName", PhoneInfoUtils.getPackageName(context));
      c.setFields("PackageVersionCode", PhoneInfoUtils.getVersionCode(context));
      c.setFields("PackageVersionName", PhoneInfoUtils.getVersionName(context));
      // MAC is always sent as an empty string.
      c.setFields("MAC", "");
      return c.executeSync();
  }

  /**
   * Returns the Base64 form of the service serial key. When the key is null, zero-length, or
   * encodes to an empty string, it falls back to the getPSN serial followed by ":null"; for serial
   * "ABC123" that fallback is "ABC123:null", and with no serial it is ":null".
   */
  private static String getSignature(Context context) {
    byte[] serviceSerialKey = FunctionUtils.getServiceSerialKey(context);
    if (serviceSerialKey == null) {
      return getPSN(context) + ":" + "null";
    }
    if (serviceSerialKey != null && serviceSerialKey.length == 0) {
      LogTool.i(TAG, "We can't find signature with length == 0");
      return getPSN(context) + ":" + "null";
    }
    // Base64.DEFAULT wraps output at 76 characters and ends it with a newline, so the returned
    // signature contains line breaks.
    String strServiceSerialKey = Base64.encodeToString(serviceSerialKey, Base64.DEFAULT);
    if (TextUtils.isEmpty(strServiceSerialKey)) {
      LogTool.i(TAG, "After we encoded it, we still get empty string");
      return getPSN(context) + ":" + "null";
    }
    return strServiceSerialKey;
  }

  /**
   * Hashes the password with MD5 and returns 32 lowercase hex characters, or an empty string if
   * MD5 is unavailable.
   */
  public static final String md55(String password) {
    MessageDigest digest;
    try {
      // 使用加密模块工具类
      digest = MessageDigest.getInstance("MD5");
    } catch (Exception e) {
      e.printStackTrace();
      return "";
    }

    // 把字符串转化位数组
    char[] charArray = password.toCharArray();
    byte[] byteArray = new byte[charArray.length];
    for (int i = 0; i < charArray.length; i++) {
      // Each char keeps only its low 8 bits, so '中' (U+4E2D) becomes byte 0x2D. For any char above
      // U+007F the digest therefore differs from md5, whose getBytes uses UTF-8 on Android.
      byteArray[i] = (byte) charArray[i];
    }
    // 将1,要加密的数组传进去
    byte[] md5Byte = digest.digest(byteArray);
    // 2,将加密好的数组 变成32位字符串
    StringBuffer hexValue = new StringBuffer();
    for (int i = 0; i < md5Byte.length; i++) {
      // 转化位16进制
      int val = ((int) md5Byte[i]) & 0xff;
      // A value below 16 would print as one hex digit, so a 0 is prepended; byte 0x0A becomes
      // "0a".
      if (val < 16) {
        hexValue.append("0");
      }
      hexValue.append(Integer.toHexString(val));
    }
    return hexValue.toString();
  }

  /**
   * Gives the same digest as md555 for non-empty input, using String.getBytes with the platform
   * default charset, and returns an empty string if MD5 is unavailable.
   */
  public static final String md5(String string) {  
    try {
      // 生成一个MD5加密计算摘要
      MessageDigest md = MessageDigest.getInstance("MD5");
      // 计算md5函数
      md.update(string.getBytes());
      byte[] b = md.digest();
      StringBuilder result = new StringBuilder();
      int i;
      for (byte aB : b) {
        // Java bytes are signed, so -1 is raised to 255 before formatting, which gives "ff".
        i = aB;
        if (i < 0) {
          // 负数转换成正数
          i += 256;
        }
        String hexStr = Integer.toHexString(i);
        while (hexStr.length() < 2) {
          // 少于两个字符，则前面补0
          hexStr = "0" + hexStr;
        }
        result.append(hexStr);
      }
      return result.toString();
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
    return "";  
  }

  /**
   * Returns an empty string for null or empty input instead of hashing it; otherwise it builds the
   * hex digest by string concatenation.
   */
  public static String md555(String info) {  
      if (TextUtils.isEmpty(info)) {
          return "";
      }
      // 指定加密算法
      MessageDigest digest;
      String result = "";  
      try {
          digest = MessageDigest.getInstance("MD5");
          byte[] text = digest.digest(info.getBytes());// 将需要加密的内容以byte数组的形式传入
          for (byte b : text) {
              // b & 0xff maps a signed byte such as -16 to 240, giving "f0"; a single-digit result
              // gets a leading 0 on the next line.
              String hex = Integer.toHexString(b & 0xff);// 转换成16进制
              if (hex.length() == 1) {// 位数不够补0
                  hex = "0" + hex;
              }
              result += hex;
          }
          return result;
      } catch (NoSuchAlgorithmException e) {
          e.printStackTrace();
      }
      return "";  
    } 

  /**
   * Returns the device serial that the request methods above send as Resource or PSN.
   */
  public static String getPSN(Context context) {
     String serialNumber = "";
     // From Android O on, Build.getSerial needs READ_PHONE_STATE, so without that permission the
     // empty string is returned. Older versions read the static Build.SERIAL field directly.
     if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
       if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
        LogTool.e(TAG,
          "getPSN in Android O or newer version without READ_PHONE_STATE permission, return empty string");
        return serialNumber;
       }
       serialNumber = Build.getSerial();
     } else {
       serialNumber = Build.SERIAL;
     }
    LogTool.d(TAG, "getPSN ="+ serialNumber);
    return serialNumber;
  }
}
