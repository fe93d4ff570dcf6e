/*
 * Shows up to three PopularItemView children, found by fixed ids during inflation, as one row of a
 * popular-apps list. setAppInfos fills the children in order from a list and hides the unused
 * ones, labelling each with the section title if setAppGroup was called first. The data-collection
 * object, scroll-state getter, click listener and source tag are passed to every child that
 * exists, and brief mode is pushed to all three. After the children draw, a divider is painted
 * along the bottom edge unless brief mode is on or the divider is turned off.
 */
package com.zaltator.android.appstore.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.zaltator.android.appstore.R;
import com.zaltator.android.appstore.model.AppInfo;
import com.zaltator.android.appstore.model.AppSection;
import com.zaltator.android.appstore.model.DataCollectionInfo;

import java.util.List;

public class ListPopularItemView extends FrameLayout {
    /**
     * The order here decides which child shows which list entry; its length must not exceed the
     * three slots of subItems.
     */
    protected static final int[] subItemIds = {
            R.id.zkas_id_list_popular_fst_sub_item, R.id.zkas_id_list_popular_snd_sub_item,
            R.id.zkas_id_list_popular_trd_sub_item,

    };

    private Availability scrollStateGetter;

    protected PopularItemView[] subItems;
    protected boolean briefMode;
    private AppSection appGroup;

    protected boolean dividerVisible;
    protected Drawable divider;

    private DataCollectionInfo dataCenter;

    public ListPopularItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Slots stay null until onFinishInflate fills them, which is why the forwarding setters
        // check for null.
        subItems = new PopularItemView[3];

        divider = getResources().getDrawable(R.drawable.zkas_list_divider);

        // The empty listener makes the row clickable without giving it any action of its own.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    public void setDc(DataCollectionInfo dataCenter) {
        this.dataCenter = dataCenter;
        for (int i = 0; i < subItems.length; i++) {
            if (subItems[i] != null) {
                subItems[i].setDc(this.dataCenter);
            }
        }
    }

    public void setScrollStateGetter(Availability scrollStateGetter) {
        this.scrollStateGetter = scrollStateGetter;
        for (int i = 0; i < subItems.length; i++) {
            if (subItems[i] != null) {
                subItems[i].setScrollStateGetter(this.scrollStateGetter);
            }
        }
    }

    public ListPopularItemView(Context context) {
        this(context, null);
    }

    public ListPopularItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < subItemIds.length; i++) {
            subItems[i] = (PopularItemView) findViewById(subItemIds[i]);
            // Applies whatever briefMode was set before inflation, which is false by default.
            subItems[i].setBriefMode(briefMode);
        }
    }

    public void setAppGroup(AppSection appGroup) {
        this.appGroup = appGroup;
    }

    public void setAppInfos(List<AppInfo> infos) {
        // A null or empty list returns early and leaves the children showing their previous data.
        if (null == infos || infos.size() == 0) {
            return;
        }

        int length = infos.size();
        int u = 0;
        for (; u < length; u++) {
            // Entries past the third are ignored; with five apps, only indices 0 to 2 are shown.
            if (u >= 3) {
                break;
            }

            AppInfo info = infos.get(u);
            subItems[u].setAppInfo(info);
            subItems[u].setVisibility(View.VISIBLE);
            // Set appGroup before this call; without it the titles keep their earlier value.
            if (appGroup != null) {
                subItems[u].setGroupTitle(appGroup.title);
            }

        }
        // Continues from where filling stopped; for a one-item list, slots 1 and 2 become
        // INVISIBLE but still keep their space.
        for (; u < 3; u++) {
            subItems[u].setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after the children, so the divider sits on top of them.
        super.dispatchDraw(canvas);
        if (!briefMode && dividerVisible) {
            int height = divider.getIntrinsicHeight();
            // Fills the bottom strip; with a 2 px divider in a 100 px tall view, the bounds span y
            // 98 to 100.
            divider.setBounds(0, getHeight() - height, getWidth(), getHeight());
            divider.draw(canvas);
        }
    }

    public void setOnAppItemClickListener(ListMainItemView.OnAppItemClickListener l) {
        for (int i = 0; i < subItems.length; i++) {
            if (subItems[i] != null) {
                subItems[i].setOnAppItemClickListener(l);
            }
        }
    }

    public void setFrom(String from) {
        for (int i = 0; i < subItems.length; i++) {
            if (subItems[i] != null) {
                subItems[i].setFrom(from);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    public void setBriefMode(boolean briefMode) {
        this.briefMode = briefMode;
        // Unlike the other setters there is no null check, so this needs the children to be
        // inflated first.
        for (int i = 0; i < subItemIds.length; i++) {
            subItems[i].setBriefMode(this.briefMode);
        }

    }

    public void setDividerVisible(boolean dividerVisible) {
        // Does not invalidate, so the change shows only at the next redraw.
        this.dividerVisible = dividerVisible;
    }

}
