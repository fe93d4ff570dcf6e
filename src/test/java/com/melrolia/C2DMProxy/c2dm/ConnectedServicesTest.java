package com.melrolia.C2DMProxy.c2dm;

import static com.cylara.AccountProxy.AccountTestSupport.call;
import static com.cylara.AccountProxy.AccountTestSupport.idleUntil;
import static com.cylara.AccountProxy.AccountTestSupport.signedIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.evenwell.lunchbox.ILunchBox;
import com.evenwell.lunchbox.ILunchBoxCB;
import com.melrolia.C2DMProxy.R;
import com.qiyi.open.IQiyiCenterCallback;
import com.qiyi.open.IQiyiCenterService;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import stubserver.AccountServer;

/**
 * Connected services: the page reports to the LunchBox app, reads the link from the account
 * server and the video app's center service, and connects or disconnects through the video app.
 * The test plays the two other apps.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectedServicesTest {
  private static final String OPEN_ID = "qiyi-user-7";

  @BeforeClass
  public static void startServer() throws Exception {
    AccountServer.start();
  }

  @AfterClass
  public static void stopServer() {
    AccountServer.stop();
  }

  private final List<String> lunchBoxCalls = new ArrayList<>();

  /** The LunchBox app (still preparing its configuration) and the video app's center service. */
  private void installOtherApps(String vipCode) {
    ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    app.setComponentNameAndServiceForBindServiceForIntent(
        new Intent("com.evenwell.lunchbox.ILunchBox").setPackage("com.evenwell.lunchbox"),
        new ComponentName("com.evenwell.lunchbox", "LunchBoxService"), new ILunchBox.Stub() {
          @Override public void registerCallback(ILunchBoxCB cb) {
            lunchBoxCalls.add("register");
          }

          @Override public String runCommand(String command) {
            lunchBoxCalls.add(command);
            return "ok";
          }

          @Override public String getInformation(String type) {
            lunchBoxCalls.add(type);
            return "stage".equals(type) ? "not-ready" : "{}";
          }
        });
    ComponentName center = new ComponentName("com.qiyi.video", "com.qiyi.open.QiyiCenterService");
    app.setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(center), center,
        new IQiyiCenterService.Stub() {
          @Override public void sendRequstToService(IQiyiCenterCallback cb, int code, String a, String b)
              throws android.os.RemoteException {
            cb.sendRequstFromService(code, code == 14
                ? "{\"code\":\"" + vipCode + "\",\"uid\":\"" + OPEN_ID
                    + "\",\"create_time\":\"2026-01-01\",\"deadline\":\"2027-01-01\"}"
                : "{\"telephone\":\"138****0000\"}", "");
          }
        });
  }

  private static String rowStatus(Activity page) {
    ListView list = page.findViewById(R.id.connected_select_service_list);
    android.view.View row = list.getAdapter().getView(0, null, list);
    return ((TextView) row.findViewById(R.id.service_desc)).getText().toString();
  }

  /** The video app's part: it links or unlinks with the ticket it was handed and answers OK. */
  private static void videoAppAnswers(Activity page, String openId) throws Exception {
    idleUntil(() -> shadowOf(page).peekNextStartedActivityForResult() != null);
    Intent passbind = shadowOf(page).getNextStartedActivityForResult().intent;
    assertEquals("com.qiyi.fproject.intent.action.passbind", passbind.getAction());
    assertEquals("com.qiyi.video", passbind.getPackage());
    assertEquals("Ok", call("/api/AccountLink/Bind", "", "{\"Action\":\""
        + passbind.getStringExtra("Action") + "\",\"ChallengeToken\":\""
        + passbind.getStringExtra("ChallengeToken") + "\",\"Fingerprint\":\""
        + passbind.getStringExtra("Fingerprint") + "\",\"OpenId\":\"" + openId + "\"}")
        .getString("Status"));
    shadowOf(page).receiveResult(passbind, Activity.RESULT_OK,
        new Intent().putExtra("KEY_RESULT_IQIYI_UNAME", "viewer"));
  }

  /** The latest start of that activity, or null. */
  private static Intent startedActivity(Class<?> activity) {
    Intent found = null;
    for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication())
        .getNextStartedActivity()) != null; ) {
      if (started.getComponent() != null
          && activity.getName().equals(started.getComponent().getClassName())) {
        found = started;
      }
    }
    return found;
  }

  private ConnectedServiceSelectActivity openSelectPage() {
    return Robolectric.buildActivity(ConnectedServiceSelectActivity.class,
        new Intent("com.hmdglobal.appstore.lite.AccountProxy.action.service_setup")).setup().get();
  }

  @Test
  public void connectShowAndDisconnectTheVideoService() throws Exception {
    Account account = signedIn("86", "13700000301", "secret12");
    installOtherApps("A00000");
    String disconnected = RuntimeEnvironment.getApplication()
        .getString(R.string.other_service_connection_status_disconnected);
    String connected = RuntimeEnvironment.getApplication()
        .getString(R.string.other_service_connection_status_connected);

    ConnectedServiceSelectActivity page = openSelectPage();
    assertTrue(lunchBoxCalls.contains("register") && lunchBoxCalls.contains("start-config"));
    assertEquals(disconnected, rowStatus(page));
    ListView list = page.findViewById(R.id.connected_select_service_list);
    list.performItemClick(null, 0, 0);
    videoAppAnswers(page, OPEN_ID);
    assertTrue(page.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
    assertEquals(OPEN_ID, AccountServer.linkedOpenId("+8613700000301"));

    ConnectedServiceSelectActivity again = openSelectPage();
    idleUntil(() -> connected.equals(rowStatus(again)));
    // the detail page, as a connected row opens it outside the setup wizard
    Intent detailIntent = new Intent().putExtra("activated", 1).putExtra("service", "iQIYI")
        .putExtra("open_id", OPEN_ID).putExtra("VIP", true);
    ConnectedServiceDetailActivity detail =
        Robolectric.buildActivity(ConnectedServiceDetailActivity.class, detailIntent).setup().get();
    detail.findViewById(R.id.connected_btn).performClick();
    ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
        .performClick();
    videoAppAnswers(detail, "");
    assertTrue(detail.isFinishing());
    assertEquals(null, AccountServer.linkedOpenId("+8613700000301"));
  }

  @Test
  public void aRejectedTokenSendsTheUserToSignInAgain() throws Exception {
    Account account = signedIn("86", "13700000302", "secret12");
    AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
    am.setAuthToken(account, account.type, "expired-token");
    installOtherApps("A00000");

    ConnectedServiceSelectActivity page = openSelectPage();
    ListView list = page.findViewById(R.id.connected_select_service_list);
    list.performItemClick(null, 0, 0);
    idleUntil(() -> startedActivity(RefreshFIHAuthTokenActivity.class) != null);
  }

  @Test
  public void theSetupWizardStepEndsWithTheSelectionsResult() throws Exception {
    signedIn("86", "13700000303", "secret12");
    ConnectedServiceSetupActivity setup =
        Robolectric.buildActivity(ConnectedServiceSetupActivity.class).setup().get();
    setup.findViewById(R.id.connected_service_setup_add_account_btn).performClick();
    Intent select = shadowOf(setup).getNextStartedActivityForResult().intent;
    assertEquals("com.hmdglobal.appstore.lite.AccountProxy.action.service_setup", select.getAction());
    assertEquals(ConnectedServiceSelectActivity.class.getName(), select.getComponent().getClassName());

    shadowOf(setup).receiveResult(select, Activity.RESULT_OK, null);
    assertTrue(setup.isFinishing());
    assertEquals(301, shadowOf(setup).getResultCode());
  }

  @Test
  public void aRefreshedTokenGoesBackToTheCertification() throws Exception {
    Account account = signedIn("86", "13700000304", "secret12");
    String token = AccountManager.get(RuntimeEnvironment.getApplication()).peekAuthToken(account, account.type);
    RefreshFIHAuthTokenActivity refresh =
        Robolectric.buildActivity(RefreshFIHAuthTokenActivity.class).setup().get();
    idleUntil(refresh::isFinishing);
    Intent certification = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    assertEquals("com.melrolia.C2DMProxy.c2dm.AIDLService", certification.getComponent().getClassName());
    assertTrue(certification.getBooleanExtra("NEED_CERTIFICATION", false));
    assertEquals(token, certification.getStringExtra("GET_AUTHTOKEN"));
  }
}
