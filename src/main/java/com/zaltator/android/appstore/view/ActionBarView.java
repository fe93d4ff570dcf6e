package com.zaltator.android.appstore.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltator.android.appstore.R;
import com.zaltator.android.appstore.view.activity.SearchActivity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The title bar of the store's inner screens: back button, title, menu items, search button and
 * a submit text that the review, report and feedback pages show. Its children come from the
 * layout (as_action_bar_content).
 */
public class ActionBarView extends LinearLayout {

    public interface OnBackButtonClickListener {
        void onBackButtonClick(View view);
    }

    public interface ActionBarListener {
        void onActionItemSelected(ActionBarMenuItem item);
    }

    public interface ActionBarProvider {
        ActionBarView getActionBarView();
    }

    /**
     * A menu icon. Its onClick is run by the screen that hears of the click.
     */
    public static class ActionBarMenuItem {
        private final Drawable icon;
        private String title;

        public ActionBarMenuItem(Drawable icon) {
            this.icon = icon;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }

        public void onClick() {
        }
    }

    private ImageView backView;
    private TextView titleView;
    private LinearLayout menuContainer;
    private TextView submitView;
    private final Map<ActionBarMenuItem, ImageView> menuViews = new LinkedHashMap<>();
    private OnBackButtonClickListener backListener;
    private ActionBarListener topMenuListener;
    private String from;

    public ActionBarView(Context context) {
        this(context, null);
    }

    public ActionBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        backView = findViewById(R.id.as_actionbar_back_btn);
        titleView = findViewById(R.id.as_actionbar_title);
        menuContainer = findViewById(R.id.as_actionbar_menu_container);
        submitView = findViewById(R.id.as_title_bar_subbmit_textview);
        backView.setOnClickListener(v -> {
            if (backListener != null) {
                backListener.onBackButtonClick(v);
            } else if (getContext() instanceof Activity) {
                ((Activity) getContext()).finish();
            }
        });
        findViewById(R.id.as_actionbar_search_btn).setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), SearchActivity.class);
            intent.putExtra("from", from);
            getContext().startActivity(intent);
        });
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * The source tag the search button passes on.
     */
    public void setFrom(String from) {
        this.from = from;
    }

    public TextView getTitleView() {
        return titleView;
    }

    public TextView getSubmitView() {
        return submitView;
    }

    public ImageView getBackView() {
        return backView;
    }

    public void setOnBackButtonClickListener(OnBackButtonClickListener listener) {
        this.backListener = listener;
    }

    public void setOnTopMenuClickListener(ActionBarListener listener) {
        this.topMenuListener = listener;
    }

    public void addMenuItem(final ActionBarMenuItem item) {
        if (menuViews.containsKey(item)) {
            return;
        }
        ImageView view = new ImageView(getContext());
        view.setScaleType(ImageView.ScaleType.CENTER);
        view.setImageDrawable(item.icon);
        view.setContentDescription(item.title);
        view.setOnClickListener(v -> {
            if (topMenuListener != null) {
                topMenuListener.onActionItemSelected(item);
            } else {
                item.onClick();
            }
        });
        menuViews.put(item, view);
        menuContainer.addView(view, new LayoutParams(backView.getLayoutParams().width, LayoutParams.MATCH_PARENT));
    }

    public boolean hasMenuItem(ActionBarMenuItem item) {
        return menuViews.containsKey(item);
    }

    public void updateMenuItem(ActionBarMenuItem item, boolean visible) {
        ImageView view = menuViews.get(item);
        if (view != null) {
            view.setVisibility(visible ? VISIBLE : GONE);
        }
    }
}
