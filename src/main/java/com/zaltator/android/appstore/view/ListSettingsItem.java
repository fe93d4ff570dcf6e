/*
 * Renders one settings-list row from a MenuConfig.MenuItem2: title, optional summary, icon,
 * switch, arrow and a numeric badge. onFinishInflate must run before anything else, since it looks
 * up the child views that every other method uses. The Switch is created on first need by
 * ensureSwitch and added to its container. setData fills the row; for id 1 it registers a download
 * listener that keeps the summary showing the active download count, and onDetachedFromWindow
 * removes it again. For id 9 it shows the account avatar and name, and switch toggles are written
 * to SettingsManager.
 */
package com.zaltator.android.appstore.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.request.RequestOptions;
import com.zaltator.android.appstore.AppStoreApplication;
import com.zaltator.android.appstore.R;
import com.zaltator.android.appstore.account.CloudAccountManager;
import com.zaltator.android.appstore.model.MenuConfig;
import com.zaltator.android.appstore.download.DownloadInfo;
import com.zaltator.android.appstore.download.DownloadManager;
import com.zaltator.android.appstore.manager.SettingsManager;
import com.zaltator.android.appstore.utils.BusRegistry;

public class ListSettingsItem extends FrameLayout implements CompoundButton.OnCheckedChangeListener {

    private LinearLayout textContainer;
    private ImageView iconView;
    private TextView nameView;
    private TextView summaryView;
    private FrameLayout switchContainer;
    private TextView textButton;
    private Switch switchView;
    /**
     * Value last read from SettingsManager under the title key in refreshSwitchState.
     */
    private boolean switchChecked = false;
    private View topShade;
    private ImageView arrowView;
    private MenuConfig.MenuItem2 data;
    private View promptContainer;
    private TextView promptText;
    /**
     * Created on the first setData with id 1 and then kept, so rebinding the same view does not
     * register a second listener.
     */
    private DownloadManager.DownloadListener downloadListener;
    /**
     * When non-null, onCheckedChanged stops writing under the title key; setSkipSetting also moves
     * toggles away from onCheckedChanged entirely.
     */
    private Runnable skipSettingAction;
    private OnSettingsItemClickListener onItemClickListener;

    public ListSettingsItem(Context context) {
        super(context);
    }

    public ListSettingsItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListSettingsItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The title is replaced only when non-empty, and an empty summary hides the summary view
     * although its text is still set. refreshSwitchState then creates the switch if needed and
     * syncs it with the setting stored under the title.
     */
    public void setTitleAndSummary(String title, String summary) {
        if (!TextUtils.isEmpty(title)) {
            this.nameView.setText(title);
        }
        if (TextUtils.isEmpty(summary)) {
            this.summaryView.setVisibility(View.GONE);
        }
        this.summaryView.setText(summary);

        this.refreshSwitchState(title);
        this.postInvalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Only id 1 rows have a listener; removing it stops DownloadManager from calling back into
        // this detached view.
        if (downloadListener != null) {
            DownloadManager.getInstance().removeDownloadListener(downloadListener);
        }
    }

    /**
     * Null data is ignored, leaving the previous binding in place. For id 9 the title set here
     * from data.title is overwritten later by setTitleAndSummary, so the order of these steps
     * matters.
     */
    public void setData(final MenuConfig.MenuItem2 data) {
        if (data == null) {
            return;
        }
        this.data = data;
        nameView.setText(this.data.title);
        if (!TextUtils.isEmpty(this.data.summary)) {
            summaryView.setText(this.data.summary);
            summaryView.setVisibility(View.VISIBLE);
        } else {
            summaryView.setVisibility(View.GONE);
        }

        boolean needLayoutIcon = false;
        // A digits-only icon string is taken as a drawable resource id, so "123" goes to
        // setImageResource. Anything else is handed to Glide to load as a URL or path.
        if (this.data.icon != null) {
            if (TextUtils.isDigitsOnly(this.data.icon)) {
                iconView.setImageResource(Integer.valueOf(this.data.icon));
            } else {
                AppStoreApplication application = AppStoreApplication.getInstance();
                Glide.with(application).load(this.data.icon).into(iconView);
            }
            needLayoutIcon = true;
        } else {
            // With no icon, the left padding is zeroed so the text starts at the row's edge.
            textContainer.setPadding(0, textContainer.getPaddingTop(), textContainer.getPaddingRight(),
                    textContainer.getPaddingBottom());
        }

        // setChecked notifies onCheckedChanged only when the state actually changes, and that
        // writes the value back to SettingsManager.
        if (this.data.checkbox) {
            ensureSwitch();
            switchContainer.setVisibility(View.VISIBLE);
            switchView.setChecked(SettingsManager.getInstance().isSettingEnabled(data.prefsKey));
        } else {
            switchContainer.setVisibility(View.GONE);
        }

        if (this.data.arrow) {
            arrowView.setVisibility(View.VISIBLE);
            arrowView.setImageResource(R.drawable.zkas_icon_arrow);
        } else {
            arrowView.setVisibility(View.GONE);
        }

        // A placeholder item only reserves the space under the action bar
        if ("placeholder".equals(this.data.title)) {
            setVisibility(INVISIBLE);
            // Height is the status bar height plus the action bar height. It writes into
            // getLayoutParams(), so the view must already have layout params when setData runs.
            getLayoutParams().height = BusRegistry.getInstance().getStatusBarHeight(getContext()) + getResources().getDimensionPixelOffset(R
                    .dimen.siui_actionbar_height);
        }

        // The badge is shown only for a positive dotNum.
        setPromptNumber(this.data.dotNum > 0, this.data.dotNum);
        if (data.id == 1) {
            if (downloadListener == null) {
                downloadListener = new DownloadManager.DownloadListener() {
                    @Override
                    public void onDownloadInfoChanged(DownloadInfo info) {
                        // On every change it re-counts active downloads from the provider and
                        // ignores the info passed in. A count of 0 picks settings_none_download;
                        // otherwise the count is formatted into settings_have_download.
                        final int downloadingCount = DownloadManager.getInstance().dbProvider.getActiveCount();
                        final String result;
                        if (downloadingCount == 0) {
                            result = getResources().getString(R.string.settings_none_download);
                        } else {
                            result = getResources().getString(R.string.settings_have_download, downloadingCount);
                        }

                        // Nothing is posted when the text would not change.
                        if (result.equals(summaryView.getText())) {
                            return;
                        }
                        // setText is posted to the main looper so the view is touched only from
                        // the UI thread, whichever thread invokes the listener.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                summaryView.setText(result);
                            }
                        });
                    }
                };
                DownloadManager.getInstance().addDownloadListener(downloadListener);
            }
        } else if (data.id == 9) {
            // Account row: the same 40dp centered icon and 56dp text indent that the
            // needLayoutIcon block applies below.
            ViewGroup.LayoutParams iconContainer_lp = iconView.getLayoutParams();
            iconContainer_lp.width = getResources().getDimensionPixelOffset(R.dimen.dp40);
            iconContainer_lp.height = getResources().getDimensionPixelOffset(R.dimen.dp40);
            iconView.setVisibility(View.VISIBLE);
            iconView.setLayoutParams(iconContainer_lp);
            iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            textContainer.setPadding(getResources().getDimensionPixelOffset(R.dimen.dp56), textContainer
                    .getPaddingTop(), textContainer.getPaddingRight(), textContainer.getPaddingBottom());

            CloudAccountManager.AccountInfo info = CloudAccountManager.getInstance().getAccountInfo();
            // With no account info the default login icon is shown. The title is
            // as_account_logining when isReady is true and as_account_login otherwise.
            if (info == null) {
                iconView.setImageResource(R.drawable.as_ic_user_login);
                if (CloudAccountManager.getInstance().isReady()) {
                    setTitleAndSummary(getResources().getString(R.string.as_account_logining), null);
                } else {
                    setTitleAndSummary(getResources().getString(R.string.as_account_login), null);
                }
            } else {
                RequestOptions options = new RequestOptions();
                options.placeholder(R.drawable.as_ic_user_login);
                options.error(R.drawable.as_ic_user_login);
                options.priority(Priority.IMMEDIATE);
                // The avatar loads at immediate priority, with the login icon as both placeholder
                // and error image. The name falls back to the account field when display_name is
                // empty.
                Glide.with(getContext()).applyDefaultRequestOptions(options).load(info.picture_url).into(iconView);
                String nickname = !TextUtils.isEmpty(info.display_name) ? info.display_name : info.account;
                setTitleAndSummary(nickname, null);
            }
            needLayoutIcon = true;
        }

        // Rows with an icon get a 40dp icon centered without scaling up, and the text block is
        // indented 56dp to clear it.
        if (needLayoutIcon) {
            ViewGroup.LayoutParams iconContainer_lp = iconView.getLayoutParams();
            iconContainer_lp.width = getResources().getDimensionPixelOffset(R.dimen.dp40);
            iconContainer_lp.height = getResources().getDimensionPixelOffset(R.dimen.dp40);
            iconView.setVisibility(View.VISIBLE);
            iconView.setLayoutParams(iconContainer_lp);
            iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            textContainer.setPadding(getResources().getDimensionPixelOffset(R.dimen.dp56), textContainer
                    .getPaddingTop(), textContainer.getPaddingRight(), textContainer.getPaddingBottom());
        }
    }

    /**
     * Numbers above 99 read "99+", so 120 shows "99+" while 7 shows "7". The background is set
     * only when the badge is visible.
     */
    public void setPromptNumber(boolean visible, int number) {
        promptContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        promptText.setText(number > 99 ? "99+" : "" + number);
        if (visible) {
            promptContainer.setBackgroundResource(R.drawable.zkas_prompt_number_bg);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // These lookups fill the fields that all other methods use, so those fields are null until
        // inflation finishes.
        textContainer = (LinearLayout) findViewById(R.id.settings_item_name_summary);
        iconView = (ImageView) findViewById(R.id.menu_icon);
        nameView = (TextView) findViewById(R.id.settings_item_name);
        summaryView = (TextView) findViewById(R.id.settings_item_summary);
        switchContainer = (FrameLayout) findViewById(R.id.check_switch_button_container);
        textButton = (TextView) findViewById(R.id.setting_item_textView);
        topShade = findViewById(R.id.zkas_item_top_shade);
        arrowView = (ImageView) findViewById(R.id.menu_arrow);
        promptContainer = findViewById(R.id.number_prompt_container);
        promptText = (TextView) findViewById(R.id.number_prompt_core);
    }

    public void setTextViewButtonOnclickListener(OnClickListener onClickListener) {
        this.textButton.setOnClickListener(onClickListener);
    }

    /**
     * An empty title leaves the switch untouched and does not create it.
     */
    private void refreshSwitchState(String title) {
        if (TextUtils.isEmpty(title)) {
            return;
        }
        switchChecked = SettingsManager.getInstance().isSettingEnabled(title);
        ensureSwitch();
        switchView.setChecked(switchChecked);
    }

    /**
     * It always writes under data.prefsKey, and also under the current title text unless a skip
     * action is set.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (skipSettingAction == null) {
            SettingsManager.getInstance().putSetting(nameView.getText().toString(), isChecked);
        }
        SettingsManager.getInstance().putSetting(data.prefsKey, isChecked);
    }

    /**
     * Replaces this view as the switch listener, so later toggles only run r and no setting is
     * written.
     */
    public void setSkipSetting(Runnable r) {
        this.skipSettingAction = r;
        ensureSwitch();
        this.switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                skipSettingAction.run();
            }
        });
    }

    /**
     * Creates at most one Switch, so repeated calls are harmless, and registers this view as its
     * listener.
     */
    private void ensureSwitch() {
        if (switchView == null) {
            switchView = new Switch(getContext());
            switchContainer.addView(switchView);
            switchView.setOnCheckedChangeListener(this);
        }
    }

    public interface OnSettingsItemClickListener {
        void onItemClick(MenuConfig.MenuItem2 item);
    }

    /**
     * The click passes along whatever data item is bound at click time, not the one bound when the
     * listener was set.
     */
    public void setOnSettingsItemClickListener(OnSettingsItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
        if (this.onItemClickListener != null) {
            this.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ListSettingsItem.this.onItemClickListener.onItemClick(data);
                }
            });
        }
    }
}
