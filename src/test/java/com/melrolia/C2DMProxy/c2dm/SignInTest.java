package com.melrolia.C2DMProxy.c2dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;

import com.melrolia.C2DMProxy.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.AccountServer;

/**
 * The sign-in screen from AccountManager.addAccount's intent: sign in, create an account with the
 * SMS code, and the errors the screens show.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @BeforeClass public static void startServer() throws Exception {
        AccountServer.start();
    }

    @AfterClass public static void stopServer() {
        AccountServer.stop();
    }

    private Account[] accounts(AccountHost host) {
        return AccountManager.get(host.app).getAccountsByType(AddAccountActivity.getAccountType(host.app));
    }

    private Activity firstPage(AccountHost host) throws Exception {
        host.start(host.addAccount());
        return host.untilShown(R.id.authenticator_first_et_input_phone_and_mail);
    }

    @Test public void aKnownUserSignsInAndTheAccountIsAddedForTheCaller() throws Exception {
        AccountServer.addAccount("86", "13800000001", "secret12");
        AccountHost host = new AccountHost();
        Activity first = firstPage(host);

        AccountHost.type(first, R.id.authenticator_first_et_input_phone_and_mail, "+86 13800000001");
        AccountHost.type(first, R.id.authenticator_first_et_input_password, "secret12");
        AccountHost.click(first, R.id.authenticator_sign_btn_login);

        Activity success = host.untilShown(R.id.authenticator_success_btn_complete);
        assertEquals(1, accounts(host).length);
        assertEquals("86-13800000001", accounts(host)[0].name);
        AccountHost.click(success, R.id.authenticator_success_btn_complete);

        host.until("the stack to unwind", () -> host.stack.isEmpty());
        assertNotNull("no result for the account manager's caller", host.accountManagerResult);
        assertEquals("86-13800000001", host.accountManagerResult.getString(AccountManager.KEY_ACCOUNT_NAME));
    }

    @Test public void aWrongPasswordShowsTheErrorOnTheFirstPage() throws Exception {
        AccountServer.addAccount("86", "13800000002", "secret12");
        AccountHost host = new AccountHost();
        Activity first = firstPage(host);

        AccountHost.type(first, R.id.authenticator_first_et_input_phone_and_mail, "+86 13800000002");
        AccountHost.type(first, R.id.authenticator_first_et_input_password, "wrong999");
        AccountHost.click(first, R.id.authenticator_sign_btn_login);

        host.until("the error", () -> host.top() == first
                && AccountHost.text(first, R.id.authenticator_first_tv_error).length() > 0);
        assertEquals(first.getString(R.string.network_option_error_accountverifyfail),
                AccountHost.text(first, R.id.authenticator_first_tv_error));
        assertEquals(0, accounts(host).length);
    }

    /** From the first page to the create-account form, filled in and sent. */
    private Activity createAccount(AccountHost host, String phone, String password) throws Exception {
        AccountHost.click(firstPage(host), R.id.authenticator_register);
        Activity input = host.untilShown(R.id.authenticator_input_account_et_phone_and_mail);
        AccountHost.type(input, R.id.authenticator_input_account_et_phone_and_mail, phone);
        AccountHost.type(input, R.id.authenticator_input_account_et_password, password);
        AccountHost.type(input, R.id.authenticator_input_account_et_again, password);
        ((android.widget.CheckBox) input.findViewById(R.id.authenticator_input_account_user_agreement_check_box))
                .setChecked(true);
        AccountHost.click(input, R.id.authenticator_input_account_btn_next);
        return input;
    }

    @Test public void aNewUserCreatesAnAccountWithTheSmsCodeAndIsSignedIn() throws Exception {
        AccountHost host = new AccountHost();
        createAccount(host, "+86 13800000003", "newpass1");

        Activity activate = host.untilShown(R.id.authenticator_activate_phone_et_input);
        host.receiveSms("+10690000", "Account verification code " + AccountHost.smsCode("86-13800000003"));

        host.until("the account", () -> accounts(host).length == 1);
        assertEquals("86-13800000003", accounts(host)[0].name);
        assertEquals("newpass1", AccountManager.get(host.app).getPassword(accounts(host)[0]));
        host.until("the profile step", () -> host.top() instanceof ModifyAccountActivity);
    }

    @Test public void aTooSimplePasswordIsRefusedBeforeAnythingIsSent() throws Exception {
        AccountHost host = new AccountHost();
        Activity input = createAccount(host, "+86 13800000004", "abcdefgh");

        assertEquals(input.getString(R.string.input_error_password_not_enough),
                AccountHost.text(input, R.id.authenticator_input_account_tv_error));
        host.step();
        assertTrue(host.top() == input);
    }

    @Test public void aWrongSmsCodeShowsTheErrorAndAddsNoAccount() throws Exception {
        AccountHost host = new AccountHost();
        createAccount(host, "+86 13800000005", "newpass1");
        Activity activate = host.untilShown(R.id.authenticator_activate_phone_et_input);
        String code = AccountHost.smsCode("86-13800000005");

        AccountHost.type(activate, R.id.authenticator_activate_phone_et_input, code.equals("000000") ? "111111" : "000000");
        AccountHost.click(activate, R.id.authenticator_activate_phone_btn_ok);

        host.until("the error", () -> AccountHost.text(activate, R.id.authenticator_activate_phone_tv_error).length() > 0);
        assertEquals(activate.getString(R.string.network_option_error_smsverifyfail),
                AccountHost.text(activate, R.id.authenticator_activate_phone_tv_error));
        assertEquals(0, accounts(host).length);
    }

    @Test public void theSameNumberGetsNoSecondCodeWithinAMinute() throws Exception {
        AccountHost host = new AccountHost();
        Activity input = createAccount(host, "+86 13800000006", "newpass1");
        Activity activate = host.untilShown(R.id.authenticator_activate_phone_et_input);
        AccountHost.click(activate, R.id.authenticator_activate_phone_btn_cancel);
        host.until("the create form again", () -> host.top() == input);

        AccountHost.click(input, R.id.authenticator_input_account_btn_next);
        assertEquals(input.getString(R.string.input_error_send_SMS_short_time),
                AccountHost.text(input, R.id.authenticator_input_account_tv_error));
        host.step();
        assertTrue(host.top() == input);
    }
}
