package com.melrolia.C2DMProxy.c2dm;

import static com.cylara.AccountProxy.AccountTestSupport.TYPE;
import static com.cylara.AccountProxy.AccountTestSupport.bearer;
import static com.cylara.AccountProxy.AccountTestSupport.call;
import static com.cylara.AccountProxy.AccountTestSupport.forgetFileProviderFolders;
import static com.cylara.AccountProxy.AccountTestSupport.idleUntil;
import static com.cylara.AccountProxy.AccountTestSupport.signedIn;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.melrolia.C2DMProxy.R;
import com.melrolia.C2DMProxy.Util.CommonUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.AccountServer;

/** The account settings screen, the profile and photo editor, and signing out. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {

  @BeforeClass
  public static void startServer() throws Exception {
    AccountServer.start();
  }

  @AfterClass
  public static void stopServer() {
    AccountServer.stop();
  }

  @Before
  public void freshPhotoFolders() throws Exception {
    forgetFileProviderFolders();
  }

  private static JSONObject profile(Account account) throws Exception {
    return call("/api/v1/User/GetDetailProfile", bearer(account), "{}");
  }

  /** The editor, once it shows the name the server holds. */
  private static ModifyAccountActivity openEditor(String shownName) {
    ModifyAccountActivity editor = Robolectric.buildActivity(ModifyAccountActivity.class).setup().get();
    EditText name = editor.findViewById(R.id.authenticator_modify_et_name);
    idleUntil(() -> shownName.contentEquals(name.getText()));
    return editor;
  }

  private static void chooseFromPhotoMenu(ModifyAccountActivity editor, int item) {
    editor.findViewById(R.id.authenticator_modify_image).performClick();
    AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    shadowOf(menu).clickOnItem(item);
  }

  @Test
  public void settingsShowTheServersProfileAndSigningOutRemovesTheAccount() throws Exception {
    Account account = signedIn("86", "13700000201", "secret12");
    call("/api/v1/User/UpdateProfile", bearer(account), "{\"display_name\":\"Alice\"}");

    SettingAccountProxy settings = Robolectric.buildActivity(SettingAccountProxy.class).setup().get();
    TextView name = settings.findViewById(R.id.activity_setting_accountproxy_name_tv);
    idleUntil(() -> "Alice".contentEquals(name.getText()));
    assertEquals("Alice", CommonUtils.getUserProfileCotentprovider(settings).getDisplay_name());

    settings.findViewById(R.id.btn_logout).performClick();
    ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
        .performClick();
    idleUntil(settings::isFinishing);
    assertEquals(0, AccountManager.get(settings).getAccountsByType(TYPE).length);
    assertNull(CommonUtils.getUserProfileCotentprovider(settings).getDisplay_name());
  }

  @Test
  public void editedProfileAndUploadedPhotoAreStoredThenThePhotoIsDeleted() throws Exception {
    Account account = signedIn("86", "13700000202", "secret12");
    call("/api/v1/User/UpdateProfile", bearer(account), "{\"display_name\":\"Alice\"}");
    ModifyAccountActivity editor = openEditor("Alice");

    // a photo picked from the gallery, then the new name
    File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
    Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.RED);
    try (FileOutputStream out = new FileOutputStream(picked)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    chooseFromPhotoMenu(editor, 1);
    Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_PICK, pick.getAction());
    shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
    ((EditText) editor.findViewById(R.id.authenticator_modify_et_name)).setText("Bob");
    editor.findViewById(R.id.authenticator_modify_btn_next).performClick();
    idleUntil(editor::isFinishing);

    JSONObject stored = profile(account);
    assertEquals("Bob", stored.getString("display_name"));
    File[] saved = editor.getFilesDir().listFiles((dir, file) -> file.endsWith(".png"));
    try (InputStream photo = new URL(stored.getString("picture_url")).openStream()) {
      assertArrayEquals(Files.readAllBytes(saved[0].toPath()), photo.readAllBytes());
    }

    // shown again by the settings screen, then removed from the editor
    SettingAccountProxy settings = Robolectric.buildActivity(SettingAccountProxy.class).setup().get();
    TextView name = settings.findViewById(R.id.activity_setting_accountproxy_name_tv);
    idleUntil(() -> "Bob".contentEquals(name.getText()));
    assertEquals(stored.getString("picture_url"),
        CommonUtils.getUserProfileCotentprovider(settings).getPicture_url());

    ModifyAccountActivity again = openEditor("Bob");
    chooseFromPhotoMenu(again, 2);
    again.findViewById(R.id.authenticator_modify_btn_next).performClick();
    idleUntil(again::isFinishing);
    assertFalse(profile(account).has("picture_url"));
  }

  @Test
  public void aWrongEmailIsRefusedBeforeAnythingIsSent() throws Exception {
    Account account = signedIn("86", "13700000203", "secret12");
    call("/api/v1/User/UpdateProfile", bearer(account), "{\"display_name\":\"Carol\"}");
    ModifyAccountActivity editor = openEditor("Carol");
    ((EditText) editor.findViewById(R.id.authenticator_modify_et_email)).setText("not-an-address");
    editor.findViewById(R.id.authenticator_modify_btn_next).performClick();

    assertEquals(editor.getString(R.string.settings_option_modify_profile_email_invalid),
        ((TextView) editor.findViewById(R.id.authenticator_modify_tv_error)).getText().toString());
    assertTrue(!editor.isFinishing());
    assertFalse(profile(account).has("email"));
  }
}
