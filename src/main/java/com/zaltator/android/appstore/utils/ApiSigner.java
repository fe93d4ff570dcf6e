/*
 * Builds the parameter list that authenticates API requests: device-info JSON encrypted under a
 * fresh AES-128 key, that key encrypted with an RSA public key read from the assets, a
 * time-and-UUID value, an MD5 signature over these, and a version entry. getSignParams decides
 * whether the encrypted pair must be regenerated and passes that decision to buildSignParams,
 * which otherwise reuses the Base64 strings kept in static fields. invalidate forces the next call
 * to regenerate. Parameter names come from string resources, switching to the official set when
 * the current server URL equals the official host.
 */
package com.zaltator.android.appstore.utils;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.zaltator.android.appstore.AppStoreApplication;
import com.zaltator.android.appstore.AppStoreWrapper;
import com.zaltator.android.appstore.R;
import com.zaltator.android.appstore.account.CloudAccountManager;
import com.zaltator.android.appstore.h5.ServerProtocol;
import com.zaltator.android.appstore.manager.TimerManager;

import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public final class ApiSigner
{
  /**
   * Device-info JSON used as the AES plaintext; refreshed only when a rebuild is needed.
   */
  private static String appKey = "";
  /**
   * Last list built; returned unchanged when building throws.
   */
  private static ArrayList<NameValuePair> cachedParams = null;
  private static String devInfo = "";
  /**
   * Base64 of the RSA-encrypted AES key, always paired with devInfo from the same rebuild.
   */
  private static String aesKeyEncrypted = "";
  /**
   * Key bytes read from the asset once and kept for the process.
   */
  private static byte[] publicKeyBytes = null;
  private static String cachedServerHost;
  private static boolean keyExpired = false;

  public static ArrayList<NameValuePair> getSignParams() {
    // The conditions short-circuit, so isCacheValid, which also records the current account, runs
    // only when every earlier check passes; a rebuild forced by keyExpired leaves the recorded
    // account unchanged.
    boolean needReConstructSignParam = keyExpired || cachedParams == null || TextUtils.isEmpty(devInfo) || TextUtils.isEmpty(aesKeyEncrypted) || !isCacheValid();
    if (needReConstructSignParam) {
      appKey = AppStoreWrapper.getInstance().getDeviceInfo().getInfoJson();
      keyExpired = false;
    }
    // If reading the asset fails the field stays null and the read is retried on the next call.
    if (publicKeyBytes == null) {
      try {
        InputStream in = AppStoreApplication.getInstance().getResources().getAssets().open("rsaPublicKey.pem");
        // A single read into a buffer sized by available() relies on the asset stream reporting
        // and delivering its whole length at once.
        byte[] buffer = new byte[in.available()];
        in.read(buffer);
        in.close();
        publicKeyBytes = buffer;
      } catch (Exception e) {
        Log.e("AESUtility", "AESUtility", e);
      }
    }
    try {
      // On any failure the error is logged and the previous list, or null on the first call, is
      // returned.
      cachedParams = buildSignParams(appKey, publicKeyBytes, needReConstructSignParam);
    } catch (Throwable e) {
      Log.e("AESUtility", "AESUtility", e);
    }
    return cachedParams;
  }

  /**
   * If getSignParams returns null the loop throws inside the try and the result is "{}".
   */
  public static String toJsonString() {
    List<NameValuePair> params = getSignParams();
    JSONObject json = new JSONObject();
    try {
        for (NameValuePair param : params)
        {
            json.put(param.getName(), param.getValue());
        }
    } catch (Exception e) {
    }
    return json.toString();
  }

  public static ArrayList<NameValuePair> buildSignParams(String dataStr, byte[] publicKeyBytes, boolean needReConstruct)
          throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
  {
    boolean isFormalServer = AppStoreApplication.getInstance().getResources().getString(R.string.appstore_url_host_official).equals(ServerProtocol.getInstance().getServerUrl2());
    Log.e("AESUtility", "isFormalServer : " + isFormalServer);
    ArrayList<NameValuePair> result = new ArrayList<NameValuePair>(2);
    // Regenerates when asked, and also when either stored string is empty even if the caller
    // passed false.
    if (needReConstruct || TextUtils.isEmpty(aesKeyEncrypted) || TextUtils.isEmpty(devInfo)) {
      KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
      keyGenerator.init(128);
      SecretKey secretKey = keyGenerator.generateKey();

      Cipher aesCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
      aesCipher.init(Cipher.ENCRYPT_MODE, secretKey);

      // Uses the platform default charset; with PKCS5 padding a 100-byte JSON becomes 112 bytes of
      // ciphertext, 152 Base64 characters.
      byte[] encryptedDataBytes = aesCipher.doFinal(dataStr.getBytes());
      devInfo = new String(Base64.encode(encryptedDataBytes, Base64.NO_WRAP));
      String devInfoParam = AppStoreApplication.getInstance().getResources().getString(R.string.dev_info_header);
      if (isFormalServer) {
          devInfoParam = AppStoreApplication.getInstance().getResources().getString(R.string.dev_info_header_official);
      }
      result.add(new BasicNameValuePair(devInfoParam, devInfo));

      KeyFactory keyFactory = KeyFactory.getInstance("RSA");
      // The asset bytes must be a DER X.509 public key, otherwise InvalidKeySpecException
      // propagates to getSignParams.
      RSAPublicKey publicKey = (RSAPublicKey) keyFactory.generatePublic(new X509EncodedKeySpec(publicKeyBytes));

      Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      rsaCipher.init(Cipher.ENCRYPT_MODE, publicKey);

      byte[] encodedKeyBytes = secretKey.getEncoded();
      // Only the 16 raw key bytes are encrypted; the output length equals the RSA modulus size,
      // e.g. 256 bytes for a 2048-bit key.
      byte[] encryptedKeyBytes = rsaCipher.doFinal(encodedKeyBytes);
      aesKeyEncrypted = new String(Base64.encode(encryptedKeyBytes, Base64.NO_WRAP));
      String aesKeyParam = AppStoreApplication.getInstance().getResources().getString(R.string.aes_key_header);
      if (isFormalServer) {
          aesKeyParam = AppStoreApplication.getInstance().getResources().getString(R.string.aes_key_header_official);
      }
      result.add(new BasicNameValuePair(aesKeyParam, aesKeyEncrypted));
    } else {
      String devInfoParam = AppStoreApplication.getInstance().getResources().getString(R.string.dev_info_header);
      if (isFormalServer) {
          devInfoParam = AppStoreApplication.getInstance().getResources().getString(R.string.dev_info_header_official);
      }
      result.add(new BasicNameValuePair(devInfoParam, devInfo));
      String aesKeyParam = AppStoreApplication.getInstance().getResources().getString(R.string.aes_key_header);
      if (isFormalServer) {
          aesKeyParam = AppStoreApplication.getInstance().getResources().getString(R.string.aes_key_header_official);
      }
      result.add(new BasicNameValuePair(aesKeyParam, aesKeyEncrypted));
    }

    UUID nonce = UUID.randomUUID();
    // The current time plus a random UUID makes each hash, and so each sign, differ even for
    // identical key material.
    String hash = TimerManager.getInstance().getCurrentTime() + ":" + nonce;
    // Fields joined with colons: hash, Base64 of the raw key bytes, devInfo, aesKeyEncrypted.
    String randomSign = hash + ":" + new String(Base64.encode(publicKeyBytes, Base64.NO_WRAP)) + ":" + devInfo + ":" + aesKeyEncrypted;

    MessageDigest messageDigest = MessageDigest.getInstance("MD5");
    messageDigest.update(randomSign.getBytes());
    // MD5 yields 16 bytes, so sign is 32 hex characters; bytesToHex already emits uppercase.
    String sign = bytesToHex(messageDigest.digest()).toUpperCase();
    result.add(new BasicNameValuePair(AppStoreApplication.getInstance().getResources().getString(R.string.api_sign_hash), hash));
    result.add(new BasicNameValuePair(AppStoreApplication.getInstance().getResources().getString(R.string.api_sign_sign), sign));
    result.add(new BasicNameValuePair(AppStoreApplication.getInstance().getResources().getString(R.string.api_sign_version), AppStoreApplication.getInstance().getResources().getString(R.string.api_sign_version_value)));
    return result;
  }

  /**
   * Hashes the UTF-8 bytes and returns uppercase hex, or null when anything throws, including for
   * a null argument.
   */
  public static String md5(String string) {
    try {
      byte[] hash = MessageDigest.getInstance("MD5").digest(string.getBytes("utf-8"));
      if (hash == null) {
          return null;
      }
      return bytesToHexString(hash);
    }
    catch (Exception e)
    {
    }
    return null;
  }

  public static String bytesToHexString(byte[] bytes)
  {
    if (bytes == null) {
        return null;
    }
    try {
      StringBuffer buffer = new StringBuffer();
      StringBuffer sb = buffer;

      for (int i = 0; i < bytes.length; i++) {
        // Masking with 0xFF maps a negative byte into 0–255, e.g. -1 gives "ff"; a single digit
        // such as "a" for 10 is padded to "0a" and uppercased to "0A".
        String hex = Integer.toHexString(bytes[i] & 0xFF);
        if (hex.length() == 1) {
            hex = '0' + hex;
        }
        sb.append(hex.toUpperCase());
      }
      return sb.toString();
    } catch (Exception e) {
    }
    return null;
  }

  private static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

  /**
   * Writes the high nibble then the low nibble of each byte, e.g. 0x3C becomes "3C"; a null array
   * throws.
   */
  public static String bytesToHex(byte[] bytes) {
    StringBuilder hex = new StringBuilder(2 * bytes.length);
    for (byte b : bytes) {
      hex.append(HEX_CHARS[((b & 0xF0) >> 4)]).append(HEX_CHARS[(b & 0xF)]);
    }
    return hex.toString();
  }

  /**
   * Reports stale when the account object differs from the one last recorded, recording the new
   * one; otherwise valid only while the device-info JSON is non-empty.
   */
  private static boolean isCacheValid() {
    if (cachedServerHost != CloudAccountManager.getInstance().getAccount())
    {
      cachedServerHost = CloudAccountManager.getInstance().getAccount();
      return false;
    }
    return !TextUtils.isEmpty(AppStoreWrapper.getInstance().getDeviceInfo().getInfoJson());
  }

  /**
   * Only sets a flag; the next getSignParams regenerates the key and ciphertext.
   */
  public static void invalidate() {
      keyExpired = true;
  }

  public static Map<String, String> extras = new HashMap<String, String>();
}
