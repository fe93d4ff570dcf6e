/*
 * Collects free-text feedback and sends it through AppManager.sendFeedback, enabling the
 * activity's title-bar submit button only while the editor holds text. Creating the view inflates
 * the layout, wires the editor's watcher, opens the keyboard after a 400 ms delay and, for a
 * logged-out user, prompts login and finishes the activity. A tap on submit runs the login,
 * network, content and in-flight checks in that order. It then shows a progress dialog and sets
 * the submitting flag, which both feedback callbacks clear. Success finishes the activity after a
 * short delay, while failure leaves the screen open for another attempt.
 */
package com.zaltator.android.appstore.view.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltator.android.appstore.R;
import com.zaltator.android.appstore.account.CloudAccountManager;
import com.zaltator.android.appstore.manager.AppManager;
import com.zaltator.android.appstore.manager.NetworkMonitor;
import com.zaltator.android.appstore.manager.StatusCallback;
import com.zaltator.android.appstore.utils.AppStoreUtils;
import com.zaltator.android.appstore.view.dialog.ProgressDialog2;

public class SuggestFeedbackFragment extends BaseFragment implements View.OnClickListener {

    private EditText feedbackEditor;
    /**
     * True from the moment a request is sent until either feedback callback runs; while it is set,
     * further submit taps are ignored.
     */
    private boolean submitting;
    /**
     * Inflated once per onCreateView and the root for every findViewById made against this
     * fragment's own view.
     */
    private ViewGroup rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = (ViewGroup) inflater.inflate(R.layout.as_suggestion_faceback, container, false);
        setupEditor();
        // The editor is set up before this check, so the view is complete even on the path that
        // finishes the activity.
        if (!CloudAccountManager.getInstance().isLoggedIn()) {
            if (!isViewDetached()) {
                CloudAccountManager.getInstance().promptLogin();
                getActivity().finish();
            }
        }

        return rootView;
    }

    private void setupEditor() {
        feedbackEditor = (EditText) rootView.findViewById(R.id.feedback_editor);
        feedbackEditor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                //Do nothing here
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // logs the byte length of the text in the default charset
                String text = String.valueOf(charSequence);
                // With UTF-8, the default charset on Android, two ASCII letters plus one CJK
                // character log LEN = 5.
                Log.e("SuggestFeedbackFragment", "LEN = " + text.getBytes().length);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs after every edit, so the button state follows the text, including when the
                // text is cleared back to empty.
                updateSubmitButton();
            }
        });
        showKeyboardDelayed();
        // Sets the initial state, which is disabled for an empty editor, before the user types
        // anything.
        updateSubmitButton();
    }

    private void hideKeyboard() {
        Context context = getContext();
        // Null once the fragment is detached from its activity, when there is no input service to
        // ask.
        if (context == null)
            return;
        InputMethodManager inputManager = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // feedbackEditor supplies the window token, so it must exist; isActive skips the call when
        // the input method is serving no view.
        if (inputManager != null && inputManager.isActive() && feedbackEditor != null) {
            inputManager.hideSoftInputFromWindow(feedbackEditor.getWindowToken(), 0);
        }
    }

    private void showKeyboardDelayed() {
        // The Runnable runs 400 ms later, when the fragment may already be detached, so the
        // context is checked again inside it.
        AppStoreUtils.postToMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                Context context = getContext();
                if (context == null)
                    return;
                InputMethodManager inputManager = (InputMethodManager) context
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputManager != null && feedbackEditor != null) {
                    // Focus is requested first because showSoftInput acts on the view that
                    // currently has input focus.
                    feedbackEditor.requestFocus();
                    inputManager.showSoftInput(feedbackEditor, 0);
                }
            }
        }, 400);
    }

    private void updateSubmitButton() {
        // The button lives in the activity's layout, not under rootView, so it is looked up
        // through getActivity(); a layout without it leaves nothing to update.
        View submitButton = getActivity().findViewById(R.id.as_title_bar_subbmit_textview);
        if (submitButton != null) {
            // Raw length, not trimmed, so whitespace-only text enables the button; onClick then
            // rejects it with the hint toast.
            if (feedbackEditor.getText().length() > 0) {
                submitButton.setEnabled(true);
                ((TextView) submitButton).setTextColor(getResources().getColor(R.color.as_primary_blue));
            } else {
                submitButton.setEnabled(false);
                ((TextView) submitButton).setTextColor(getResources().getColor(R.color.alert_dialog_list_item_text_color_disabled));
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The editor reference is still held here, so its window token can close the keyboard as
        // the view goes away.
        hideKeyboard();
    }

    @Override
    public void onClick(View view) {
        // Login is rechecked on each tap because the account can change after the view was
        // created.
        if (!CloudAccountManager.getInstance().isLoggedIn()) {
            CloudAccountManager.getInstance().promptLogin();
            return;
        }
        if (!NetworkMonitor.getInstance().isNetworkConnected()) {
            Toast.makeText(getActivity(), R.string.network_is_unreachable, Toast.LENGTH_SHORT).show();
            return;
        }
        // Example: "  thanks  " is sent as "thanks", while "   " trims to empty and only shows the
        // hint toast.
        String feedbackContent = feedbackEditor.getText().toString().trim();
        if (TextUtils.isEmpty(feedbackContent)) {
            Toast.makeText(getActivity(), R.string.feedback_hint, Toast.LENGTH_SHORT).show();
            return;
        }
        // Checked after validation, so an invalid tap during a pending request still shows its
        // toast.
        if (submitting) {
            return;
        }
        final ProgressDialog2 progress = ProgressDialog2.show(getActivity(), null,
                getString(R.string.as_submitting));
        // Set after the dialog is shown and before the request starts, so any later tap returns
        // early until a callback runs.
        submitting = true;
        AppManager
                .getInstance()
                .sendFeedback(
                        feedbackContent,
                        new StatusCallback() {
                            @Override
                            public void reportStatus(String pkgName, String version, int versionCode, int code, boolean isUpdate) {

                                // Cleared before the detached check, so the flag is reset even
                                // when the view is already gone.
                                submitting = false;
                                if (isViewDetached())
                                    return;
                                // The dismissal, toast and finish are deferred by 400 ms, and the
                                // detached state is checked again inside because the view may go
                                // away during that delay.
                                AppStoreUtils.postToMainThreadDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isViewDetached())
                                            return;
                                        progress.dismiss();
                                        Toast.makeText(getContext(), getResources().getString(R.string.feedback_success), Toast.LENGTH_SHORT).show();
                                        getActivity().finish();
                                    }
                                }, 400);
                            }

                            @Override
                            public void reportFailure(String pkgName, String version, Throwable exception, int code, String message) {

                                // Unlike success, failure keeps the activity open so the user can
                                // edit the text and send it again.
                                submitting = false;
                                if (isViewDetached())
                                    return;
                                progress.dismiss();
                                Toast.makeText(getContext(), getResources().getString(R.string.feedback_failed), Toast.LENGTH_SHORT).show();
                            }
                        });
        // A separate guard closes the dialog after 5000 ms if no callback has done so. It does not
        // clear submitting, so taps stay ignored until a callback arrives.
        AppStoreUtils.postToMainThreadDelayed(new Runnable() {
            @Override
            public void run() {

                if (progress.isShowing()) {
                    progress.dismiss();
                }
            }
        }, 5000);
    }
}
