/*
 * Shows a row of four app cells. The stats collector, scroll-state getter, click listener and
 * source tag are forwarded to each cell. setAppInfos binds the first four apps of a list and hides
 * the unused cells. The cells are found in onFinishInflate, and the setters skip cells not yet
 * found without reapplying the values later, so they take effect only when called after inflation.
 */
package com.zaltator.android.appstore.view;

import android.content.Context;
import android.graphics.Canvas;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.zaltator.android.appstore.R;
import com.zaltator.android.appstore.model.AppInfo;
import com.zaltator.android.appstore.model.DataCollectionInfo;

import java.util.List;

public class ListH4ItemView extends LinearLayout {

    /**
     * Indexed in step with subItemIds; position i shows apps.get(i).
     */
    protected H4ItemView[] subItems = new H4ItemView[4];
    protected static final int[] subItemIds = new int[] {
            R.id.zkas_id_list_h4_fst_sub_item,
            R.id.zkas_id_list_h4_snd_sub_item,
            R.id.zkas_id_list_h4_trd_sub_item,
            R.id.zkas_id_list_h4_frth_sub_item,
    };
    private String from;
    private DataCollectionInfo statsCollector;
    private Availability scrollStateGetter;

    public void setDc(DataCollectionInfo statsCollector) {
        this.statsCollector = statsCollector;
        // The field is kept, but only cells that already exist receive it.
        for (int i = 0; i < subItems.length; i++) {
            if (subItems[i] != null) {
                subItems[i].setDc(this.statsCollector);
            }
        }
    }

    public void setScrollStateGetter(Availability getter) {
        this.scrollStateGetter = getter;
        for (int i = 0; i < subItems.length; i++) {
            if (subItems[i] != null) {
                subItems[i].setScrollStateGetter(scrollStateGetter);
            }
        }
    }


    public ListH4ItemView(Context context) {
        super(context);
    }

    public ListH4ItemView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ListH4ItemView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ListH4ItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        for (int i = 0; i < subItemIds.length; i++) {
            subItems[i] = (H4ItemView) findViewById(subItemIds[i]);
        }
    }

    public void setAppInfos(List<AppInfo> apps) {
        // Null or empty input returns early and leaves the cells as previously bound.
        if (apps == null || apps.size() == 0) {
            return;
        }
        
        int size = apps.size();
        int i = 0;
        // The bound of 4 matches the array size; apps past the fourth are ignored.
        while (i < size && i < 4) {

            AppInfo app = apps.get(i);
            subItems[i].setAppInfo(app);
            subItems[i].setVisibility(View.VISIBLE);
            i++;
        }

        // Remaining cells become INVISIBLE rather than GONE, so with three apps the fourth
        // position keeps its space. This loop needs every cell to have been found during
        // inflation.
        for (; i < 4; i++) {
            subItems[i].setVisibility(View.INVISIBLE);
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

    /**
     * Unlike the other setters, this one does not store the listener; only existing cells receive
     * it.
     */
    public void setOnAppItemClickListener(ListMainItemView.OnAppItemClickListener itemClickListener) {
        for (int i = 0; i < subItems.length; i++) {
            if (subItems[i] != null) {
                subItems[i].setOnAppItemClickListener(itemClickListener);
            }
        }
    }

    public void setFrom(String from) {
        this.from = from;
        for (int i = 0; i < subItems.length; i++) {
            if (subItems[i] != null) {
                subItems[i].setFrom(from);
            }
        }
    }
}
