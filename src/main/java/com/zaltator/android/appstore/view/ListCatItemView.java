/*
 * Shows one category card with an icon, a title, and up to six subcategory labels arranged three
 * per row with dividers between them. setCatInfos fills the labels from the category and stores
 * each label's CategoryInfo as its view tag. The click listeners from setOnCatItemClickListener
 * read that tag at click time, so the two calls can happen in either order. The sixth label
 * doubles as a "more" entry for game categories with over six subcategories. Views are looked up
 * once in onFinishInflate, which must run before either call.
 */
package com.zaltator.android.appstore.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zaltator.android.appstore.AppStoreApplication;
import com.zaltator.android.appstore.R;
import com.zaltator.android.appstore.model.Category;
import com.zaltator.android.appstore.view.widget.RoundImageView;

public class ListCatItemView extends LinearLayout {

    private RoundImageView iconView;
    private TextView titleView;
    /**
     * Sized to match titleIds; the last slot is also used as moreView.
     */
    private TextView titleViews[] = new TextView[6];
    private View dividerViews[] = new View[4];
    private ViewGroup firstRow;
    private ViewGroup secondRow;
    private TextView moreView;
    private OnCatItemClickListener clickListener;

    private static final int[] titleIds = new int[] {
            R.id.cat_title_first,
            R.id.cat_title_second,
            R.id.cat_title_third,
            R.id.cat_title_forth,
            R.id.cat_title_fifth,
            R.id.cat_title_more,
    };

    private static final int[] dividerIds = new int[] {
            R.id.cat_divider_top_first,
            R.id.cat_divider_top_second,
            R.id.cat_divider_bottom_first,
            R.id.cat_divider_bottom_second,
    };

    /**
     * Maps each label slot to the divider beside it. Slots 0 and 3 open a row and have none (-1),
     * so slot 1 uses divider 0, slot 2 uses 1, slot 4 uses 2 and slot 5 uses 3.
     */
    private static final int[] dividerIndexes = new int[] {
            -1, 0, 1, -1, 2, 3
    };

    public ListCatItemView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    public ListCatItemView(Context context) {
        this(context, null);
    }

    public ListCatItemView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        iconView = (RoundImageView) findViewById(R.id.category_icon);
        titleView = (TextView) findViewById(R.id.category_title);
        for (int i = 0; i < titleIds.length; i++) {
            titleViews[i] = (TextView) findViewById(titleIds[i]);
        }
        moreView = titleViews[titleIds.length - 1];
        firstRow = (ViewGroup) findViewById(R.id.cat_row_first);
        secondRow = (ViewGroup) findViewById(R.id.cat_row_second);

        for (int i = 0; i < dividerIds.length; i++) {
            dividerViews[i] = findViewById(dividerIds[i]);
        }
    }

    public void setCatInfos(final Category category) {
        // Null or empty input returns early and leaves the card showing its previous content.
        if (category == null || category.mCatInfos == null || category.mCatInfos.size() == 0) {
           return;
        }
        Log.e("ListCatItemView", "setCatInfos: NAME = " + category.title);
        titleView.setText(category.title);
        // The placeholder is set first so a reused card does not show the previous category's icon
        // while Glide loads the new one.
        iconView.setImageResource(R.drawable.zkas_app_default_icon_small);
        Glide.with(AppStoreApplication.getInstance())
                .load(category.iconUrl)
                .into(iconView);
        int catCount = category.mCatInfos.size();
        // The second row appears only for four or more subcategories.
        secondRow.setVisibility(catCount > 3 ? View.VISIBLE : View.GONE);

        for (int i = 0; i < titleViews.length; i++) {
            titleViews[i].setVisibility(View.VISIBLE);
            // Slots past the list become INVISIBLE rather than GONE, keeping their space. For 4
            // subcategories, slots 0-3 show and slots 4-5 hide, and so do dividers 2 and 3 tied to
            // them.
            if (i < catCount) {
				Category.CategoryInfo catInfo = category.mCatInfos.get(i);
                titleViews[i].setText(catInfo.title);
                titleViews[i].setTag(catInfo);
            } else {
                titleViews[i].setVisibility(View.INVISIBLE);
            }

            if (dividerIndexes[i] != -1) {
                dividerViews[dividerIndexes[i]].setVisibility(i < catCount ? View.VISIBLE : View.INVISIBLE);
            }
        }

        // The normal color is restored on every bind, since a reused card may still carry the
        // highlight color from an earlier "more" label.
        moreView.setTextColor(getResources().getColor(R.color.as_common_text_color));
        // The sixth label becomes "more" only with more than six subcategories, a non-empty title
        // and a game category. Its text and tag then replace those of the sixth subcategory set in
        // the loop above.
        if (category.mCatInfos.size() > 6 && !TextUtils.isEmpty(category.title) && category.isGameCategory()) {
            moreView.setText(R.string.as_list_more);
            moreView.setTextColor(getResources().getColor(R.color.as_primary_text_color));
			// The synthetic entry carries the parent category's id and a link back to it, so the
			// click handler receives it like any other CategoryInfo.
			Category.CategoryInfo catInfo = new Category.CategoryInfo();
            catInfo.id = category.id;
            catInfo.title = "More";
			catInfo.parent = category;
            moreView.setTag(catInfo);
        }
    }

    public void setOnCatItemClickListener(OnCatItemClickListener listener) {
        this.clickListener = listener;
        for (int i = 0; i < titleViews.length; i++) {
            titleViews[i].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
					// Untagged labels are ignored. The clickListener field is read on each click,
					// so the latest listener passed here is the one called.
					Category.CategoryInfo catInfo = (Category.CategoryInfo) v.getTag();
                    if (catInfo != null) {
                        clickListener.onCatItemClick(catInfo);
                    }
                }
            });
        }
    }

    public interface OnCatItemClickListener {
        public void onCatItemClick(Category.CategoryInfo categoryInfo);
    }
}
