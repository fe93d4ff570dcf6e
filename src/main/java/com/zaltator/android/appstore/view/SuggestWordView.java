/*
 * Clickable row holding one suggestion word; a click on any part of the view passes the word's
 * current text to the registered OnWordClickListener. The text view is looked up after inflation,
 * so setText needs an inflated view.
 */
package com.zaltator.android.appstore.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaltator.android.appstore.R;

public class SuggestWordView extends RelativeLayout implements View.OnClickListener{
    private TextView wordView;
    private OnWordClickListener wordClickListener;

    public SuggestWordView(Context context) {
        super(context);
    }

    public SuggestWordView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SuggestWordView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SuggestWordView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        wordView = (TextView) findViewById(R.id.suggest_word);
        // The listener is set on the whole layout, not only on the text, so the full row is the
        // touch target.
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Without a listener the click is ignored.
        if(wordClickListener != null){
            // The word is read from the text view at click time, so it matches whatever setText
            // last showed.
            wordClickListener.onWordClick(wordView.getText().toString());
        }
    }

    public void setWordClickListener(OnWordClickListener listener){
        wordClickListener = listener;
    }

    public void setText(String word){
        wordView.setText(word);
    }

    public interface OnWordClickListener{
        void onWordClick(String word);
    }
}
