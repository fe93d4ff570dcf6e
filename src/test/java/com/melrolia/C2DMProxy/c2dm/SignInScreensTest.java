package com.melrolia.C2DMProxy.c2dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.melrolia.C2DMProxy.R;
import com.melrolia.C2DMProxy.c2dm.setupwizard.TermOfServiceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The sign-in screen's setup-wizard entry, terms of service, country list and "not complete" page. */
@RunWith(RobolectricTestRunner.class)
public class SignInScreensTest {

    @Test public void theSetupWizardEntryOpensTheFirstPageAndPassesItsNextAndBackCodesOn() throws Exception {
        for (int button : new int[] {R.id.next_btn, R.id.back_btn}) {
            AccountHost host = new AccountHost();
            Activity intro = host.start(new Intent(host.app, InfocusAccountIntro.class));
            Activity first = host.untilShown(R.id.authenticator_first_foot_bar_sharp);
            assertTrue(first instanceof MelroliaAccountAuthenticatorActivity);
            assertEquals(android.view.View.VISIBLE, first.findViewById(R.id.authenticator_first_foot_bar_sharp).getVisibility());

            AccountHost.click(first, button);
            host.until("the wizard's result", () -> host.stack.isEmpty());
            assertEquals(button == R.id.next_btn ? 301 : 306, shadowOf(intro).getResultCode());
        }
    }

    @Test public void theTermsOfUseShowTheLegalTextUntilOk() throws Exception {
        AccountHost host = new AccountHost();
        host.start(host.addAccount());
        Activity first = host.untilShown(R.id.authenticator_first_privacy_text);
        AccountHost.click(first, R.id.authenticator_first_privacy_text);
        host.until("the terms", () -> host.top() instanceof TermOfServiceActivity);

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(first.getString(R.string.hmd_legal_message), shadowOf(dialog).getMessage().toString());
        assertEquals(first.getString(R.string.hmd_legal_title),
                ((TextView) shadowOf(dialog).getCustomTitleView().findViewById(R.id.alertTitle)).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.until("the first page again", () -> host.top() == first);
    }

    @Test public void aCountryPickedFromTheListFillsTheCreateForm() throws Exception {
        AccountHost host = new AccountHost();
        host.start(host.addAccount());
        AccountHost.click(host.untilShown(R.id.authenticator_register), R.id.authenticator_register);
        Activity input = host.untilShown(R.id.authenticator_input_account_et_phone_and_mail);

        AccountHost.click(input, R.id.authenticator_country_name);
        host.until("the country list", () -> host.top() instanceof ChooseCountryActivity);
        ListView list = host.top().findViewById(R.id.listview);
        int france = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().contains("France")
                    || ((CountryItem) list.getAdapter().getItem(i)).getCountry().equals("France")) {
                france = i;
            }
        }
        list.performItemClick(null, france, france);

        host.until("the create form again", () -> host.top() == input);
        assertEquals("France", AccountHost.text(input, R.id.authenticator_country_name));
        assertEquals("33", AccountHost.text(input, R.id.authenticator_country_code));
    }

    @Test public void aSignInInterruptedByTheSystemShowsNotCompleteAndCancelsTheRequest() throws Exception {
        AccountHost host = new AccountHost();
        host.start(host.addAccount());
        // the system ends and restores the screen while the sign-in is open
        host.stack.get(0).controller.recreate();
        host.until("the not-complete page", () -> notComplete(host) != null);

        AccountHost.click(notComplete(host), R.id.authenticator_not_complete_btn_ok);
        host.until("the request to end", () -> host.accountManagerError != 0);
        assertEquals(AccountManager.ERROR_CODE_CANCELED, host.accountManagerError);
    }

    private static Activity notComplete(AccountHost host) {
        for (AccountHost.Screen screen : host.stack) {
            if (screen.controller.get() instanceof NotCompleteActivity) {
                return screen.controller.get();
            }
        }
        return null;
    }
}
