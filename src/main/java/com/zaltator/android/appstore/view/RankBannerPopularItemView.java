/*
 * Shows a row of popular-app entries as a ranking banner, reordering the incoming apps so the
 * first one sits in the middle slot before handing them to the parent list view. After inflation
 * it hides each sub-item's label. setDisplayMode then picks one of two styles: a colored style
 * that gives each of the first three sub-items its own background, or a spacing style that sets
 * per-slot top alignment and spacing from dimension resources. A background image URL is kept in a
 * field so Glide can load it whenever the view is attached, and a loaded bitmap is applied only
 * while the view is still attached.
 */
package com.zaltator.android.appstore.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.zaltator.android.appstore.AppStoreApplication;
import com.zaltator.android.appstore.R;
import com.zaltator.android.appstore.model.AppInfo;
import com.zaltator.android.appstore.utils.BitmapLoadListener;

import java.util.ArrayList;
import java.util.List;

public class RankBannerPopularItemView extends ListPopularItemView {
    /**
     * Background for each slot, indexed like subItems; its length of three also caps how many
     * sub-items both style methods touch.
     */
    private static final int[] lightBgResIds = {
            R.drawable.as_rank_banner_item_orange, R.drawable.as_rank_banner_item_purple,
            R.drawable.as_rank_banner_item_blue};
    /**
     * Stronger variants of the same three colors, used for the state drawables of the matching
     * slot.
     */
    private static final int[] deepBgResIds = {
            R.drawable.as_rank_banner_item_deep_orange, R.drawable.as_rank_banner_item_deep_purple,
            R.drawable.as_rank_banner_item_deep_blue};
    private LinearLayout rankContainer;
    /**
     * Kept so onAttachedToWindow can start the load again if the URL was set while the view was
     * detached.
     */
    private String bgUrl;
    private int mode;
    /**
     * Spacing values per slot: three rows for the three sub-items, and four columns passed in
     * order to setItemSpacing. Only applyPaddingStyle fills it, and any cell it does not set stays
     * 0.
     */
    private final int paddingTable[][] = new int[3][4];

    public RankBannerPopularItemView(Context context) {
        this(context, null);
    }

    public RankBannerPopularItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RankBannerPopularItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        rankContainer = (LinearLayout) findViewById(R.id.rank_container);

        // The labels of all sub-items are hidden as soon as the banner is inflated.
        for (PopularItemView popularItemView : subItems) {
            popularItemView.label.setVisibility(View.GONE);
        }
    }

    @Override
    public void setAppInfos(List<AppInfo> appInfos) {
        if (appInfos == null) {
            return;
        }

        // The rotation works on a copy, so the caller's list keeps its order.
        List<AppInfo> rotatedList = new ArrayList<>();
        rotatedList.addAll(appInfos);
        rotateAppInfos(rotatedList);
        super.setAppInfos(rotatedList);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!TextUtils.isEmpty(bgUrl)) {
            // load bg after the view has attached.
            setBgUrl(bgUrl);
        }
    }

    /**
     * 第一项放到中间, magic number...通用性不强
     */
    public void rotateAppInfos(List<AppInfo> appInfos) {
        if (appInfos == null) {
            return;
        }

        if (appInfos.size() < 3) {
            return;
        }

        // Moves the first item one slot to the right: [A, B, C, D] becomes [B, A, C, D], which
        // places the top entry in the middle of the first three slots.
        appInfos.add(1, appInfos.remove(0));
    }

    public void applyColorStyle() {
        for (int i = 0; i < subItems.length && i < lightBgResIds.length; i++) {
            subItems[i].setBackgroundResource(lightBgResIds[i]);
            // Each slot gets a normal copy and a separately loaded copy set to alpha 102 of 255,
            // about 40 percent, which is passed as the third state drawable.
            Drawable deepDrawable = getContext().getDrawable(deepBgResIds[i]);
            Drawable pressedDrawable = getContext().getDrawable(deepBgResIds[i]);
            pressedDrawable.setAlpha(102);
            subItems[i].setStateDrawables(deepDrawable, deepDrawable, pressedDrawable);
        }
        setDividerVisible(true);
    }

    public void applyPaddingStyle() {
        Resources resources = getResources();
        paddingTable[0][0] = resources.getDimensionPixelOffset(R.dimen.as_rank_banner_padding_secondary);
        paddingTable[0][1] = resources.getDimensionPixelOffset(R.dimen.as_rank_banner_secondary_line_height);
        paddingTable[0][2] = resources.getDimensionPixelOffset(R.dimen.as_rank_banner_secondary_side_padding);
        paddingTable[1][0] = resources.getDimensionPixelOffset(R.dimen.as_rank_banner_padding_primary);
        paddingTable[1][1] = resources.getDimensionPixelOffset(R.dimen.as_rank_banner_primary_line_height);
        // Slot 2 copies slot 0's values, but its side padding goes into the fourth column where
        // slot 0's is in the third; the middle slot gets no side padding.
        paddingTable[2][0] = resources.getDimensionPixelOffset(R.dimen.as_rank_banner_padding_secondary);
        paddingTable[2][1] = resources.getDimensionPixelOffset(R.dimen.as_rank_banner_secondary_line_height);
        paddingTable[2][3] = resources.getDimensionPixelOffset(R.dimen.as_rank_banner_secondary_side_padding);

        // The container's own padding is cleared, so the spacing comes only from each sub-item.
        rankContainer.setPadding(0, 0, 0, 0);
        for (int i = 0; i < subItems.length && i < lightBgResIds.length; i++) {
            subItems[i].setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            subItems[i].setItemSpacing(paddingTable[i][0], paddingTable[i][1], paddingTable[i][2], paddingTable[i][3]);
            Drawable deepDrawable = getContext().getDrawable(deepBgResIds[i]);
            Drawable pressedDrawable = getContext().getDrawable(deepBgResIds[i]);
            pressedDrawable.setAlpha(102);
            subItems[i].setStateDrawables(deepDrawable, deepDrawable, pressedDrawable);
        }
        setDividerVisible(false);
    }

    public void setBgUrl(String url) {
        if (url == null) {
            return;
        }

        bgUrl = url;
        Glide.with(AppStoreApplication.getInstance())
                .load(bgUrl)
                .listener(new BitmapLoadListener() {
                    @Override
                    public void onBitmapReady(Bitmap bitmap, String source) {
                        // If the view was detached by the time the bitmap arrives, the bitmap is
                        // dropped, and onAttachedToWindow loads it again on the next attach.
                        if (!isAttachedToWindow()) {
                            return;
                        }
                        setBackground(new BitmapDrawable(bitmap));
                    }
                })
                .submit();
    }

    public void setDisplayMode(int mode) {
        this.mode = mode;
        // Mode 0 selects the colored style and mode 1 the spacing style; any other value is only
        // stored, and the current styling stays in place.
        if (mode == 0) {
            applyColorStyle();
        } else if (mode == 1) {
            applyPaddingStyle();
        }
    }
}
