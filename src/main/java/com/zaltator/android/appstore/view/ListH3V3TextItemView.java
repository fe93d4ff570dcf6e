/*
 * Lays out up to nine hot-word labels in three containers. setHotWords fills the labels in order,
 * hides the unused ones, and hides each container whose index is too high for the word count.
 * Click handling is passed down to the individual labels rather than the frame. The label and
 * container views are found in onFinishInflate, so setHotWords and setOnClickListener both depend
 * on inflation having finished.
 */
package com.zaltator.android.appstore.view;

import android.content.Context;
import android.graphics.Canvas;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zaltator.android.appstore.R;

import java.util.ArrayList;

public class ListH3V3TextItemView extends FrameLayout {

    protected TextView[] textViews = new TextView[9];
    protected ViewGroup[] containers = new ViewGroup[3];
    protected static final int[] textIds = new int[] {
            R.id.zkas_id_list_h3v3_text_item1,
            R.id.zkas_id_list_h3v3_text_item2,
            R.id.zkas_id_list_h3v3_text_item3,
            R.id.zkas_id_list_h3v3_text_item4,
            R.id.zkas_id_list_h3v3_text_item5,
            R.id.zkas_id_list_h3v3_text_item6,
            R.id.zkas_id_list_h3v3_text_item7,
            R.id.zkas_id_list_h3v3_text_item8,
            R.id.zkas_id_list_h3v3_text_item9,
    };
    protected static final int[] containerIds = new int[] {
            R.id.zkas_id_list_h3v3_text_container1,
            R.id.zkas_id_list_h3v3_text_container2,
            R.id.zkas_id_list_h3v3_text_container3,
    };

    public ListH3V3TextItemView(@NonNull Context context) {
        super(context);
    }

    public ListH3V3TextItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ListH3V3TextItemView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ListH3V3TextItemView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setHotWords(ArrayList<String> hotWords) {
        // Null or empty input returns early and leaves the previous words on screen.
        if (hotWords == null || hotWords.isEmpty()) {
            return;
        }

        int size = hotWords.size();

        int i = 0;
        // Words beyond the ninth are ignored.
        while(i < size && i < textViews.length) {

            String words = hotWords.get(i);
            textViews[i].setText(words);
            textViews[i].setVisibility(View.VISIBLE);
            i++;
        }

        // Unused labels become INVISIBLE, not GONE, so the grid keeps its shape.
        for (; i < textViews.length ; i++) {
            textViews[i].setVisibility(View.INVISIBLE);
        }

        for (i = 0; i < containers.length; i++) {
            // Container i is shown only when the word count exceeds 3i; with 4 words, containers 0
            // and 1 show and container 2 hides.
            containers[i].setVisibility(size > i * 3 ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        for (int i = 0; i < textIds.length; i++) {
            textViews[i] = (TextView) findViewById(textIds[i]);
        }

        for(int i = 0; i < containerIds.length; i++) {
            containers[i] = (ViewGroup) findViewById(containerIds[i]);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // Each label gets the same listener, so the handler must tell labels apart by the clicked
        // view; the frame itself never receives it. Before inflation the slots are null and the
        // listener is dropped.
        for (int i = 0; i < textViews.length; i++) {
            if (textViews[i] != null) {
                textViews[i].setOnClickListener(l);
            }
        }
    }
}
