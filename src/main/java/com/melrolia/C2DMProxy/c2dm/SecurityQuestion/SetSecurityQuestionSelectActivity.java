/*
 * Shows the list of predefined security questions fetched from the GET_PREDEFINED_QUESTIONS web
 * service and returns the one the user taps. The caller's current question id and text arrive as
 * extras, and the entry with matching text is drawn in a highlight colour. The fetch runs on a
 * background thread and appends into the same list the adapter holds, then refreshes it. Tapping
 * an entry sets RESULT_OK with that question's id and text and closes the screen.
 */
package com.melrolia.C2DMProxy.c2dm.SecurityQuestion;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melrolia.C2DMProxy.R;
import com.melrolia.C2DMProxy.Util.LogTool;
import com.melrolia.C2DMProxy.WebAPI.Volley.AccountVolley;
import com.melrolia.C2DMProxy.WebAPI.Volley.Data.FihVolleyError;
import com.melrolia.C2DMProxy.WebAPI.Volley.Data.ReportStatusPredefinedQuestions;
import com.melrolia.C2DMProxy.WebAPI.Volley.WebServiceParams.API_Type;
import com.melrolia.C2DMProxy.WebAPI.Volley.WebServiceUtils;

import java.util.ArrayList;
import java.util.List;

public class SetSecurityQuestionSelectActivity extends SecurityQuestionBaseActivity {
    private String TAG = this.getClass().getSimpleName();
    private ProgressDialog m_progress_dialog;
    private ListView questions_lv;
    private MyAdapter question_adpater;
    private ArrayList<QuestionItem> m_questionItems;
    /**
     * Both stay null when the caller passes no current question, which turns off the highlighting
     * in getView.
     */
    String m_question_id;
    String m_question;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = this.getIntent();
        m_question_id = intent.getStringExtra("intent_extra_question_id");
        m_question    = intent.getStringExtra("intent_extra_question_des");
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_set_security_question_select);
        setTitle(R.string.title_selection_question);

        m_progress_dialog = new ProgressDialog(this);

        questions_lv = (ListView)findViewById(R.id.question_lv);
        // Must run before the adapter is built: it creates the list that the adapter keeps by
        // reference, and the response callback later fills that same object.
        getPredefinedQuestions();
        question_adpater = new MyAdapter(m_questionItems);
        questions_lv.setAdapter(question_adpater);
        // At this point the list is usually still empty; the rows appear when the response
        // listener adds items and notifies the adapter again.
        question_adpater.notifyDataSetChanged();
    }

    private void getPredefinedQuestions(){
        // A fresh list is created on each call, so a repeated fetch does not append to earlier
        // results, but only an adapter built after this call sees it.
        m_questionItems = new ArrayList<SetSecurityQuestionSelectActivity.QuestionItem>();
        showWaitingFIHAccountDialog();
        new Thread(new Runnable() {
            @Override
            public void run() {
                AccountVolley.getInstance(getApplicationContext()).requestWebService(
                        API_Type.GET_PREDEFINED_QUESTIONS,
                        "application/json; charset=utf-8",
                        WebServiceUtils.getAuthorization(getApplicationContext(), API_Type.GET_PREDEFINED_QUESTIONS),
                        null,
                        ReportStatusPredefinedQuestions.class,
                        new Response.Listener<ReportStatusPredefinedQuestions>() {
                            @Override
                            public void onResponse(ReportStatusPredefinedQuestions response) {
                                dismissWaitingFIHAccountDialog();
                                List<ReportStatusPredefinedQuestions.QuestionsBean> questions = response.getQuestions();
                                for(ReportStatusPredefinedQuestions.QuestionsBean item : questions){
                                    // The id is turned into a String by concatenation so it can be
                                    // returned later as an intent extra.
                                    m_questionItems.add(new QuestionItem(item.getQuestion_id()+"",item.getQuestion()));
                                    LogTool.d(TAG , "question_id="+item.getQuestion_id()+", question="+item.getQuestion());
                                }
                                question_adpater.notifyDataSetChanged();
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                                dismissWaitingFIHAccountDialog();
                                FihVolleyError error = new FihVolleyError(volleyError,getApplicationContext());
                                String error_description =  error.getError_description();
                                // On failure the server's description appears as a toast and the
                                // list stays empty.
                                Toast.makeText(getApplicationContext(), error_description, Toast.LENGTH_LONG).show();
                            }
                        },TAG
                );
            }
        }).start();

    }

    /**
     * Pairs one question id with its display text.
     */
    class QuestionItem{
        String m_question_id;
        String m_question;
        QuestionItem(String question_id,String question){
            m_question_id = question_id;
            m_question = question;
        }
    }
    /**
     * Lists questions from the shared list; the row position doubles as the item id.
     */
    class MyAdapter extends BaseAdapter{
        private ArrayList<QuestionItem> m_questionItems;
        MyAdapter(ArrayList<QuestionItem> questionItems){
            m_questionItems = questionItems;
        }
        @Override
        public int getCount() {
            return m_questionItems.size();
        }

        @Override
        public Object getItem(int position) {
            return m_questionItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.list_item_question_security, null);
            final TextView question_tv = (TextView)view.findViewById(R.id.question_description);
            String que_des;
            boolean bool = false;
            // Highlighting needs a current question id, but the match is by question text: a row
            // is highlighted only when its text equals the description passed in.
            if(m_question_id!=null){
                if(m_questionItems.get(position).m_question.equals(m_question)){
                    bool = true;
                }
            }
            if(bool){
                question_tv.setTextColor(getResources().getColor(R.color.security_question_text_color_highlighted));
            }else{
                question_tv.setTextColor(getResources().getColor(R.color.security_question_text_color_normal));
            }
            que_des=m_questionItems.get(position).m_question;
            question_tv.setText(que_des);
            question_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Returns the tapped question's id and text under the same extra keys this
                    // screen reads in onCreate.
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("intent_extra_question_id",m_questionItems.get(position).m_question_id);
                    resultIntent.putExtra("intent_extra_question_des",m_questionItems.get(position).m_question);
                    setResult(RESULT_OK, resultIntent);
                    finish();
                }
            });
            return view;
        }
    }
}
