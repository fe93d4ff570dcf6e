package com.melrolia.C2DMProxy.c2dm;

import static com.cylara.AccountProxy.AccountTestSupport.call;
import static com.cylara.AccountProxy.AccountTestSupport.signedIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.util.Base64;
import android.widget.ListView;

import com.melrolia.C2DMProxy.R;
import com.melrolia.C2DMProxy.c2dm.SecurityQuestion.AnswerSecurityQuestionActivity;
import com.melrolia.C2DMProxy.c2dm.SecurityQuestion.ForgotAnswerActivity;
import com.melrolia.C2DMProxy.c2dm.SecurityQuestion.SetSecurityQuestionActivity;
import com.melrolia.C2DMProxy.c2dm.SecurityQuestion.SetSecurityQuestionPswActivity;
import com.melrolia.C2DMProxy.c2dm.SecurityQuestion.SetSecurityQuestionSelectActivity;
import com.melrolia.C2DMProxy.c2dm.forgot.ForgotPasswordActivity;
import com.melrolia.C2DMProxy.c2dm.rebind.AnswerPasswordActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.AccountServer;

/**
 * Forgotten password, change of password, security questions and change of phone number, each
 * from its first screen to its result on the account server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSecurityTest {

    @BeforeClass public static void startServer() throws Exception {
        AccountServer.start();
    }

    @AfterClass public static void stopServer() {
        AccountServer.stop();
    }

    /** Whether the server grants a token for this user name ("+86...") and password. */
    private static boolean signsIn(String username, String password) throws Exception {
        return call("/api/v1/Auth/GrantToken", "Basic " + Base64.encodeToString(
                "account-stub-client:account-stub-client-secret".getBytes(), Base64.NO_WRAP),
                "{\"username\":\"" + username + "\",\"password\":\"" + password + "\"}").has("access_token");
    }

    private static Activity typeAndClick(AccountHost host, int field, String text, int button) throws Exception {
        Activity activity = host.untilShown(field);
        AccountHost.type(activity, field, text);
        AccountHost.click(activity, button);
        return activity;
    }

    private static void untilError(AccountHost host, Activity activity, int view, int message) throws Exception {
        String expected = activity.getString(message);
        host.until(expected, () -> expected.equals(AccountHost.text(activity, view)));
    }

    @Test public void aForgottenPasswordIsResetAfterTheAnswerAndTheSmsCode() throws Exception {
        AccountServer.addAccount("86", "13900000001", "oldpass1");
        AccountServer.addQuestion("86", "13900000001", "Favourite colour?", "blue");
        AccountHost host = new AccountHost();
        host.start(new Intent(host.app, ForgotPasswordActivity.class));
        typeAndClick(host, R.id.activity_forgot_password_et_account, "+86 13900000001",
                R.id.activity_forgot_password_btn_confirm);

        Activity answer = typeAndClick(host, R.id.answer_security_question_et_answer, "red",
                R.id.answer_security_question_btn_confirm);
        assertEquals("Favourite colour?", AccountHost.text(answer, R.id.answer_security_question_description));
        untilError(host, answer, R.id.activity_set_security_question_password_error_msg,
                R.string.network_option_error_answerverifyfail);
        typeAndClick(host, R.id.answer_security_question_et_answer, "blue", R.id.answer_security_question_btn_confirm);

        host.untilShown(R.id.activity_forgot_phone_password_et_input);
        host.receiveSms("+10690000", "Account code " + host.awaitSmsCode("86-13900000001"));
        Activity confirm = host.untilShown(R.id.activity_forgot_phone_confirm_et_new);
        AccountHost.type(confirm, R.id.activity_forgot_phone_confirm_et_new, "newpass2");
        AccountHost.type(confirm, R.id.activity_forgot_phone_confirm_et_confirm, "newpass2");
        AccountHost.click(confirm, R.id.activity_forgot_phone_confirm_btn_ok);

        host.until("the reset", () -> shadowOf(confirm).getResultCode() == Activity.RESULT_OK);
        assertTrue(signsIn("+8613900000001", "newpass2"));
        assertFalse(signsIn("+8613900000001", "oldpass1"));
    }

    @Test public void thePasswordChangesOnlyWithTheRightOldPassword() throws Exception {
        Account account = signedIn("86", "13900000002", "oldpass1");
        AccountHost host = new AccountHost();
        Activity change = host.start(new Intent(host.app, ChangePasswordActivity.class));
        AccountHost.type(change, R.id.activity_changed_password_old_edittext, "wrong999");
        AccountHost.type(change, R.id.activity_changed_password_new_edittext, "newpass2");
        AccountHost.type(change, R.id.activity_changed_password_confirm_edittext, "newpass2");
        AccountHost.click(change, R.id.activity_changed_password_confirm_button);
        untilError(host, change, R.id.activity_change_password_tv_error, R.string.message_change_password_ok_old_password);

        AccountHost.type(change, R.id.activity_changed_password_old_edittext, "oldpass1");
        AccountHost.click(change, R.id.activity_changed_password_confirm_button);
        host.until("the new password", () -> "newpass2".equals(AccountManager.get(host.app).getPassword(account)));
        assertTrue(signsIn("+8613900000002", "newpass2"));
    }

    @Test public void aThirdPartyAccountIsToldItsPasswordCannotChangeHere() throws Exception {
        Account account = signedIn("86", "13900000007", "oldpass1");
        AccountManager.get(org.robolectric.RuntimeEnvironment.getApplication()).setUserData(account, "account_3rdparty", "true");
        AccountHost host = new AccountHost();
        Activity change = host.start(new Intent(host.app, ChangePasswordActivity.class));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(change.getString(R.string.message_change_password_3rd_party), shadowOf(dialog).getMessage().toString());
    }

    @Test public void aQuestionSetWithThePasswordIsAskedBack() throws Exception {
        signedIn("86", "13900000003", "secret12");
        AccountHost host = new AccountHost();
        host.start(new Intent(host.app, SetSecurityQuestionPswActivity.class));
        Activity password = typeAndClick(host, R.id.activity_set_security_question_et_password, "wrong999",
                R.id.activity_set_security_question_forgot_password_btn_confirm);
        untilError(host, password, R.id.activity_set_security_question_password_error_msg,
                R.string.network_option_error_accountverifyfail);
        typeAndClick(host, R.id.activity_set_security_question_et_password, "secret12",
                R.id.activity_set_security_question_forgot_password_btn_confirm);

        String question = chooseQuestionAndAnswer(host, "Turku");
        host.until("the question on the server", () -> question.equals(AccountServer.question("+8613900000003")));

        host.start(new Intent(host.app, AnswerSecurityQuestionActivity.class)
                .putExtra(AnswerSecurityQuestionActivity.INTENT_EXTRA_IS_UPDATE_QUESTION_BY_QUESTION, true));
        Activity answer = host.untilShown(R.id.answer_security_question_description);
        host.until("the question asked back",
                () -> question.equals(AccountHost.text(answer, R.id.answer_security_question_description)));
        typeAndClick(host, R.id.answer_security_question_et_answer, "Oulu", R.id.answer_security_question_btn_confirm);
        untilError(host, answer, R.id.activity_set_security_question_password_error_msg,
                R.string.network_option_error_answerverifyfail);
        typeAndClick(host, R.id.answer_security_question_et_answer, "Turku", R.id.answer_security_question_btn_confirm);
        host.until("the question to change", () -> host.top() instanceof SetSecurityQuestionActivity);
    }

    /** On the set-question screen: picks the second predefined question, answers it, saves. */
    private static String chooseQuestionAndAnswer(AccountHost host, String answerText) throws Exception {
        host.until("the set-question screen", () -> host.top() instanceof SetSecurityQuestionActivity);
        Activity set = host.top();
        AccountHost.click(set, R.id.question);
        host.until("the predefined questions", () -> host.top() instanceof SetSecurityQuestionSelectActivity
                && ((ListView) host.top().findViewById(R.id.question_lv)).getAdapter().getCount() == 3);
        ListView list = host.top().findViewById(R.id.question_lv);
        list.getAdapter().getView(1, null, list).findViewById(R.id.question_description).performClick();
        host.until("the chosen question", () -> host.top() == set && AccountHost.text(set, R.id.question).length() > 0);
        String question = AccountHost.text(set, R.id.question);
        AccountHost.type(set, R.id.answer, answerText);
        AccountHost.click(set, R.id.btn_confirm);
        return question;
    }

    @Test public void aForgottenAnswerIsReplacedAfterTheSmsCode() throws Exception {
        signedIn("86", "13900000004", "secret12");
        AccountServer.addQuestion("86", "13900000004", "Favourite colour?", "blue");
        AccountHost host = new AccountHost();
        host.start(new Intent(host.app, ForgotAnswerActivity.class));
        typeAndClick(host, R.id.activity_forgot_password_et_account, "+86 13900000004",
                R.id.activity_forgot_answer_btn_confirm);
        host.untilShown(R.id.activity_forgot_phone_password_et_input);
        host.receiveSms("+10690000", "Account code " + host.awaitSmsCode("86-13900000004"));

        String question = chooseQuestionAndAnswer(host, "Tampere");
        host.until("the new question on the server", () -> question.equals(AccountServer.question("+8613900000004")));
    }

    @Test public void theAccountMovesToANewPhoneNumberWithItsSmsCode() throws Exception {
        signedIn("86", "13900000005", "secret12");
        AccountHost host = new AccountHost();
        host.start(new Intent(host.app, AnswerPasswordActivity.class).putExtra("login_account", "86-13900000005"));
        typeAndClick(host, R.id.activity_change_phone_number_et_passsword, "secret12",
                R.id.activity_change_phone_number_btn_confirm);
        typeAndClick(host, R.id.activity_set_new_phone_et_account, "+86 13900000006",
                R.id.activity_set_new_phone_btn_confirm);

        Activity activate = host.untilShown(R.id.authenticator_activate_phone_et_input);
        String code = host.awaitSmsCode("86-13900000006");
        AccountHost.type(activate, R.id.authenticator_activate_phone_et_input, code.equals("000000") ? "111111" : "000000");
        AccountHost.click(activate, R.id.authenticator_activate_phone_btn_ok);
        untilError(host, activate, R.id.authenticator_activate_phone_tv_error, R.string.network_option_error_smsverifyfail);

        host.receiveSms("+10690000", "Account code " + code);
        host.until("the new number", () -> "86-13900000006".equals(AccountServer.phone("+8613900000006")));
        assertTrue(signsIn("+8613900000006", "secret12"));
        assertFalse(signsIn("+8613900000005", "secret12"));
    }
}
