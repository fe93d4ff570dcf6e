/*
 * Screen for setting one security question and its answer. The question text comes back from a
 * selection activity, and the answer is typed. Two text watchers enable the confirm button only
 * while both are non-empty. On confirm, a progress dialog is shown and a worker thread sends an
 * UPDATE_QUESTION request through AccountVolley. The request carries the access task id from the
 * launching intent. A success hides the keyboard and closes the screen; an error shows its
 * description and leaves the screen open.
 */
package com.melrolia.C2DMProxy.c2dm.SecurityQuestion;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melrolia.C2DMProxy.R;
import com.melrolia.C2DMProxy.Util.LogTool;
import com.melrolia.C2DMProxy.WebAPI.Volley.AccountVolley;
import com.melrolia.C2DMProxy.WebAPI.Volley.Data.FihVolleyError;
import com.melrolia.C2DMProxy.WebAPI.Volley.Data.ReportStatusPredefinedQuestions;
import com.melrolia.C2DMProxy.WebAPI.Volley.WebServiceParams.API_Type;
import com.melrolia.C2DMProxy.WebAPI.Volley.WebServiceUtils;

import java.util.HashMap;
import java.util.Map;

public class SetSecurityQuestionActivity extends SecurityQuestionBaseActivity implements View.OnClickListener {
    /**
     * Shadows the base class's private TAG.
     */
    private String TAG = this.getClass().getSimpleName();

    private TextView m_question_tv;
    private EditText m_answer_et;
    private Button m_ok_btn;
    private TextView m_error_tv;

    private String m_access_task_id;
    private ProgressDialog m_progress_dialog;

    /**
     * One-element arrays act as mutable flags that both anonymous TextWatchers can read and write.
     */
    private boolean[] is_question_exist, is_answer_exist;

    /**
     * Both stay null until the selector returns a choice.
     */
    private String m_question_id;
    private String m_question;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Sent as access_task_id; null if the launcher gave no such extra.
        m_access_task_id = intent.getStringExtra(INTENT_EXTRA_ACCESS_TASK_ID);
        LogTool.d(TAG, "onCreate: m_access_task_id="+ m_access_task_id);
        // Allocated after initViews has registered the watchers that read them, so no text change
        // may happen during initViews.
        is_question_exist = new boolean[1];
        is_answer_exist = new boolean[1];
    }

    @Override
    protected void initViews() {
        // Runs from the base onCreate, before this class's onCreate body.
        setContentView(R.layout.activity_set_security_question);
        setTitle(R.string.title_activity_pws_set_security_question);

        m_progress_dialog = new ProgressDialog(this);

        View arrow = findViewById(R.id.arrow_hint);
        arrow.setOnClickListener(this);

        m_question_tv = (TextView)findViewById(R.id.question);
        m_question_tv.setOnClickListener(this);
        // The question TextView changes only when onActivityResult sets a selection, and this
        // watcher turns its flag on.
        m_question_tv.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence charSequence, int arg1, int arg2, int arg3) {
                LogTool.d(TAG, "charSequence="+ charSequence.toString());
                // Enabled only when both flags are true. With a question chosen and the answer
                // empty, the button stays disabled; typing "a" enables it.
                is_question_exist[0] = (charSequence != null && charSequence.length() != 0);
                LogTool.d(TAG, "is_question_exis[0]="+ is_question_exist[0] + ", is_answer_exist[0]="+ is_answer_exist[0]);
                if (is_answer_exist[0] && is_question_exist[0]) {
                    m_ok_btn.setEnabled(true);
                } else {
                    m_ok_btn.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {

            }
        });

        m_answer_et = (EditText)findViewById(R.id.answer);
        // Returning false keeps the default touch handling (cursor, keyboard) after focus is
        // allowed.
        m_answer_et.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.setFocusable(true);
                v.setFocusableInTouchMode(true);
                return false;
            }
        });
        m_answer_et.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence charSequence, int arg1, int arg2, int arg3) {
                LogTool.d(TAG, "charSequence="+ charSequence.toString());
                is_answer_exist[0] = (charSequence != null && charSequence.length() != 0);
                LogTool.d(TAG, "is_question_exis[0]="+ is_question_exist[0] + ", is_answer_exist[0]="+ is_answer_exist[0]);
                if (is_answer_exist[0] && is_question_exist[0]) {
                    m_ok_btn.setEnabled(true);
                } else {
                    m_ok_btn.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {

            }
        });
        m_ok_btn = (Button)findViewById(R.id.btn_confirm);
        m_ok_btn.setOnClickListener(this);
        // Starts disabled, since both fields start empty.
        m_ok_btn.setEnabled(false);

        m_error_tv = (TextView)findViewById(R.id.error_msg);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.answer) {

        } else if (view.getId() == R.id.arrow_hint || view.getId() == R.id.question) {
            // Opens the selector by action name and passes the current id and text, which are null
            // before the first choice.
            Intent intent = new Intent("com.hmdglobal.appstore.lite.accountproxy.SetSecurityQuestionSelectActivity");
            intent.putExtra(INTENT_EXTRA_QUESTION_ID, m_question_id);
            intent.putExtra(INTENT_EXTRA_QUESTION_DES, m_question);
            startActivityForResult(intent, REQUEST_CODE_SELECT_QUESTION);
        } else if (view.getId() == R.id.btn_confirm) {
            updateQuestionSecurity();
        }
    }

    private void updateQuestionSecurity() {
        // Shown before the thread starts; both listeners below dismiss it.
        showWaitingFIHAccountDialog();
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                LogTool.d(TAG, "updateQuestionSecurity");
                Map<String, String> fnParams = new HashMap<String, String>();
                fnParams.put("access_task_id", m_access_task_id);
                //If question_id works on the server, question can be ignored.
                boolean id_work = getResources().getBoolean(R.bool.config_defined_question_id_work);
                if(id_work) {
                    fnParams.put("question1_id", m_question_id);
                    LogTool.d(TAG, "Only Set id = "+ m_question_id);
                } else {
                    fnParams.put("question1_id", "1");
                    fnParams.put("question1", m_question);
                    LogTool.d(TAG, "Set = "+ m_question_id + " Q" + m_question);
                }
                // The answer is sent exactly as typed, without trimming.
                fnParams.put("answer1", m_answer_et.getText().toString());
                // JSON content type, an authorization value from WebServiceUtils for
                // UPDATE_QUESTION, the params map, and a response parsed into
                // ReportStatusPredefinedQuestions; TAG is passed as the last argument.
                AccountVolley.getInstance(getApplicationContext()).requestWebService(API_Type.UPDATE_QUESTION,
                            "application/json; charset=utf-8",
                            WebServiceUtils.getAuthorization(getApplicationContext(), API_Type.UPDATE_QUESTION),
                            fnParams, ReportStatusPredefinedQuestions.class,
                            new Response.Listener<ReportStatusPredefinedQuestions>() {

                                @Override
                                public void onResponse(ReportStatusPredefinedQuestions response) {
                                    // The response content is not inspected; any success closes
                                    // the screen.
                                    dismissWaitingFIHAccountDialog();
                                    InputMethodManager imm;
                                    // Hides the keyboard from the focused view before the activity
                                    // finishes.
                                    View v = getCurrentFocus();
                                    if (v != null) {
                                        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                                    }
                                    finish();
                                }
                            }, new Response.ErrorListener() {

                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    dismissWaitingFIHAccountDialog();
                                    // The error is wrapped to get a readable description; the
                                    // screen stays open and the button stays enabled, so the user
                                    // can retry.
                                    FihVolleyError fihError = new FihVolleyError(error, getApplicationContext());
                                    String errMsg = fihError.getError_description();
                                    m_error_tv.setText(errMsg);
                                }
                            }, TAG);
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The base class has already handled its own request codes. A selection result with no
        // data leaves the current choice unchanged.
        if (requestCode == REQUEST_CODE_SELECT_QUESTION && null != data) {
            m_question_id = data.getStringExtra(INTENT_EXTRA_QUESTION_ID);
            m_question = data.getStringExtra(INTENT_EXTRA_QUESTION_DES);
            // Setting the text fires the question watcher, which re-evaluates the confirm button.
            m_question_tv.setText(m_question);
            m_question_tv.setTextColor(getColor(R.color.text));
        } 
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

}
