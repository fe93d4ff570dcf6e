/*
 * Shows one app as a list row and drives its download, install, open and upgrade button.
 * setAppInfo fills in the name, icon, text lines and widgets for each mode, choosing content by
 * viewMode (0 to 4) and layoutStyle; refreshButton then turns appInfo.flag and the matching
 * DownloadManager record into a button label and progress. The row listens to DownloadManager for
 * progress and to AppManager for install and uninstall events; it adds the AppManager listeners on
 * attach and removes all of them on detach. A single onClick starts, pauses, resumes, installs or
 * opens the app, expands upgrade notes, ignores upgrades, toggles the checkbox or opens the detail
 * screen. setAppInfo reads viewMode, layoutStyle, inDetailPage and editMode when it binds, so
 * those setters take effect only on the next setAppInfo call or reattach.
 */
package com.zaltator.android.appstore.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zaltator.android.appstore.AppStoreApplication;
import com.zaltator.android.appstore.R;
import com.zaltator.android.appstore.behavior.BehaviorLogManager;
import com.zaltator.android.appstore.behavior.EventInfo;
import com.zaltator.android.appstore.datacollect.DataCollectHelper;
import com.zaltator.android.appstore.download.DownloadInfo;
import com.zaltator.android.appstore.download.DownloadManager;
import com.zaltator.android.appstore.manager.AppManager;
import com.zaltator.android.appstore.model.AppInfo;
import com.zaltator.android.appstore.model.AppInfoManager;
import com.zaltator.android.appstore.model.DataCollectionInfo;
import com.zaltator.android.appstore.utils.AppStoreUtils;
import com.zaltator.android.appstore.view.activity.AppDetailActivity;
import com.zaltator.android.appstore.view.widget.StrikeTagHandler;

import java.io.File;
import java.text.DecimalFormat;

/**
 * The row itself is the object that gets registered with, and later removed from, DownloadManager
 * and AppManager.
 */
public class ListAppItemView extends RelativeLayout implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener,
		DownloadManager.DownloadListener, AppManager.InstallStatusListener,
		AppManager.UninstallStatusListener {
	private AppInfo appInfo;
	private String from;
	private ImageView iconView;
	private TextView nameView;
    private FrameLayout itemNoArea;
    private TextView itemNoView;
	private TextView descView2;
	private TextView descView3;
	private ProgressButton progressButton;
	private View progressBtnWrapper;
	private LinearLayout tagContainer;
	private ListMainItemView.OnAppItemClickListener itemClickListener;
	/**
	 * Selects what setAppInfo and onClick do. Only 0 to 4 are handled, and the default is 0.
	 */
	private int viewMode;
	/**
	 * Set in onAttachedToWindow and cleared in onDetachedFromWindow. setAppInfo and the async text
	 * task check it before touching views.
	 */
	private boolean attached = false;
	/**
	 * Read in a field initializer, which runs after the RelativeLayout constructor, so
	 * getResources already works here.
	 */
	private Resources resources = getResources();
	/**
	 * Width of the rank area when no rank is shown. updateItemNo switches between this and
	 * itemNoWidth.
	 */
	private final int defaultNoWidth = resources.getDimensionPixelOffset(R.dimen.dp16);
	private final int itemNoWidth = resources.getDimensionPixelOffset(R.dimen.as_rank_num_width);
	/**
	 * Lets descView2 show spanned text while consuming every touch. Only a finger release turns
	 * into a click.
	 */
	private static class ScrollingLinkMovement extends ScrollingMovementMethod {
		static ScrollingLinkMovement instance;
		public static ScrollingLinkMovement getInstance() {
			if (instance == null) {
				instance = new ScrollingLinkMovement();
			}
			return instance;
		}

		@Override
		public boolean onTouchEvent(TextView widget, Spannable text,
				MotionEvent event) {
			// always consume this event.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				// performClick goes to descView2's click listener, which applyText sets to this
				// row, so the release ends up in onClick's descView2 branch.
				widget.performClick();
			}
			return true;
		}
	};

	public ListAppItemView(Context context) {
		this(context, null);
	}

	public ListAppItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ListAppItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        // Row-wide taps reach onClick through its view == this branch.
        setOnClickListener(this);
	}

	public void setDc(DataCollectionInfo dc) {
		dataCollector = dc;
	}

	public void setScrollStateGetter(Availability scrollStateGetter) {
		this.scrollStateGetter = scrollStateGetter;
	}

	private Availability scrollStateGetter;
	private DataCollectionInfo dataCollector;

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);

		// Exposure is reported only when a getter is set, it returns false, the window becomes
		// VISIBLE and an app is bound. Source "6-10" is always skipped.
		if (scrollStateGetter != null) {
			if (!scrollStateGetter.isAvailable()) {
				if (visibility == VISIBLE) {
					if (appInfo != null) {
						if (from != null && from.equals("6-10")) {
							// no exposure report for this source
						} else {
							// For a source with a foreground mismatch, the exposure is cached
							// instead of being reported at once.
							if (DataCollectHelper.isAppForegroundMismatch(from)) {
								DataCollectHelper.cacheExposure(from, appInfo, true);
							} else {
								DataCollectHelper.reportExplodeApp(appInfo, from, dataCollector);
							}
						}
					}
				}
			}
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// ignoreView, upgradeArrowView and checkBox are null-checked below, but modes 1 to 4 in
		// setAppInfo use them directly, so layouts used with those modes must contain them.
		this.iconView = findViewById(R.id.app_icon);
		this.nameView = findViewById(R.id.desc_tv1);
        this.itemNoArea = findViewById(R.id.item_no_area);
        this.itemNoView = findViewById(R.id.item_no);
		this.descView2 = findViewById(R.id.desc_tv2);
		this.descView3 = findViewById(R.id.desc_tv3);
		this.progressBtnWrapper = findViewById(R.id.progress_btn_wrapper);
		this.progressButton = findViewById(R.id.progress_btn);
		this.tagContainer = findViewById(R.id.tag_container);
		this.ignoreView = findViewById(R.id.ignore_tv);
		this.upgradeContainer = findViewById(R.id.upgrade_container);
		this.upgradeDescView = findViewById(R.id.upgrade_desc);
		this.upgradeArrowView = findViewById(R.id.upgrade_arrow);
		this.checkBox = findViewById(R.id.checkbox);

		if (ignoreView != null) {
			ignoreView.setOnClickListener(this);
		}
		if (upgradeArrowView != null) {
			upgradeArrowView.setOnClickListener(this);
		}
		if(checkBox != null){
			checkBox.setOnCheckedChangeListener(this);
		}
        
        // Set default icon
        AsyncTask.execute(() -> {
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.zkas_app_default_icon_small);
			AppStoreUtils.postToMainThread(() -> {
				iconView.setBackground(new BitmapDrawable(bitmap));
				if(checkBox != null){
                    checkBox.setBackgroundResource(R.drawable.as_widget_checkbox);
                }
			});
		});
	}

	/**
	 * 1 is the default. Styles 4 and 5 change only the bottom text, and styles 1 to 3 choose how
	 * descView3 and the tag row are shown.
	 */
	private int layoutStyle = 1;

	public void setTextViewLayoutStyle(int layoutStyle) {
		this.layoutStyle = layoutStyle;
	}

	private boolean inDetailPage = false;

	public void setInDetailPage(boolean inDetailPage) {
		this.inDetailPage = inDetailPage;
	}

	/**
	 * A null argument is ignored and keeps the previously bound app.
	 */
	public void setAppInfo(AppInfo appInfo) {
		if (appInfo == null) {
			return;
		}

		// Stored before the attach check so that onAttachedToWindow can bind it later.
		this.appInfo = appInfo;

		if (!isAttached() || this.appInfo == null) {
			return;
		}

		setAppName(this.appInfo.name);
		loadIcon();

		String bottomText = null;
		String sizeString = ListMainItemView.formatSize(appInfo.size);
		String downloadsString = formatDownloadCount(appInfo.downloads);
		if (viewMode == 0) {
			if (layoutStyle == 4 || layoutStyle == 5) {
				bottomText = appInfo.sdesc;
			} else {
				String format = "<html><font color=\"#757575\">%1$s</font>&nbsp;<font color=\"#757575\">%2$s</font>"; // 下载次数，文件大小
				// Downloads and size each get a grey font tag and a non-breaking space between
				// them. setAppInformation renders the result as HTML.
				bottomText = String.format(format, downloadsString, sizeString);
				if (appInfo.bindId != null && appInfo.bindId.length() > 0) {
					bottomText = String
							.format(format, downloadsString, sizeString);
				}
			}
		} else if (viewMode == 1) {
			// Mode 1 shows version-change text, mode 2 the version name, and mode 3 the size at
			// 12sp.
			bottomText = AppStoreUtils.getVersionChangeText(this.appInfo);
		} else if (viewMode == 2) {
			bottomText = this.appInfo.vername;
		} else if (viewMode == 3) {
			descView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			bottomText = sizeString;
		}

		// An empty bottom text leaves descView2's existing text as it is.
		if (!TextUtils.isEmpty(bottomText)) {
			setAppInformation(bottomText);
		}

		if (viewMode == 0) {
			if (layoutStyle == 2) {
				if (inDetailPage) {
					// Old tags are cleared first so that binding again does not pile up
					// duplicates.
					tagContainer.removeAllViews();
					if (appInfo.tags != null && appInfo.tags.size() > 0) {
						for (int i = 0; i < appInfo.tags.size(); i++) {
							AppInfo.AppTag tag = appInfo.tags.get(i);
							addTag(tag);
						}
					}
					tagContainer.setVisibility(View.VISIBLE);
					descView3.setVisibility(View.GONE);
				} else {
					descView3.setText(appInfo.sdesc);
					descView3.setVisibility(View.VISIBLE);
					tagContainer.setVisibility(View.GONE);
				}
			} else if (layoutStyle == 1) {
				// Falls back to upgrade_desc only when sdesc is null, not when it is empty.
				descView3.setText(appInfo.sdesc == null ? appInfo.upgrade_desc : appInfo.sdesc);
				descView3.setVisibility(View.VISIBLE);
				tagContainer.setVisibility(View.GONE);
			} else if (layoutStyle == 3) {
				descView3.setText(appInfo.sdesc);
				descView3.setVisibility(View.VISIBLE);
				descView2.setVisibility(View.VISIBLE);
				descView2.setText(" ");
				tagContainer.setVisibility(View.GONE);
			}
		} else if (viewMode == 1) {
			// Mode 1 shows the ignore link, and mode 2 hides it. Both hide the whole upgrade block
			// when upgrade_desc is empty.
			ignoreView.setVisibility(View.VISIBLE);
			upgradeContainer.setVisibility(View.VISIBLE);

			descView3.setText(sizeString);

			if (!TextUtils.isEmpty(appInfo.upgrade_desc)) {
				upgradeDescView.setText(Html.fromHtml(appInfo.upgrade_desc));
				// The expand arrow shows only when isTextTooLong judges the notes too wide.
				if (isTextTooLong(appInfo.upgrade_desc)) {
					upgradeArrowView.setVisibility(View.VISIBLE);
				} else {
					upgradeArrowView.setVisibility(View.GONE);
				}
			} else {
				upgradeContainer.setVisibility(View.GONE);
			}

			// Loads the icon by package name into the same iconView that loadIcon targeted above.
			AppStoreUtils.loadAppIcon(iconView, appInfo.pkg);
		} else if (viewMode == 2) {
			descView3.setText(sizeString);
			ignoreView.setVisibility(View.GONE);
			upgradeContainer.setVisibility(View.VISIBLE);

			if (!TextUtils.isEmpty(appInfo.upgrade_desc)) {
				upgradeDescView.setText(Html.fromHtml(appInfo.upgrade_desc));
				if (isTextTooLong(appInfo.upgrade_desc)) {
					upgradeArrowView.setVisibility(View.VISIBLE);
				} else {
					upgradeArrowView.setVisibility(View.GONE);
				}
			} else {
				upgradeContainer.setVisibility(View.GONE);
			}

			AppStoreUtils.loadAppIcon(iconView, appInfo.pkg);
		} else if (viewMode == 3) {
			// Mode 3 is a selection list: a checkbox replaces the progress button.
			checkBox.setVisibility(View.VISIBLE);
			progressButton.setVisibility(View.GONE);
			descView3.setVisibility(View.GONE);
			AppStoreUtils.loadAppIcon(iconView, appInfo.pkg);
		} else if (viewMode == 4) {
			// In mode 4, editMode decides whether the checkbox or the progress button is shown.
			descView2.setText(appInfo.installdate);
			descView3.setVisibility(View.GONE);
			if (editMode) {
				checkBox.setVisibility(View.VISIBLE);
				progressButton.setVisibility(View.GONE);
			} else {
				checkBox.setVisibility(View.GONE);
				progressButton.setVisibility(View.VISIBLE);
			}
		}

		// The button state is rebuilt on every bind from the flag and the current download record.
		resetProgress();
		refreshButton();
	};

	public void setViewMode(int mode) {
		this.viewMode = mode;
	}

    @Override
    public void onFirstLaunchApp(String packageName) {
        // Do nothing.
    }

    // 适配两种排名布局样式
    public void updateItemNo(boolean show, int itemNo) {
        // A rank below 1, or show set to false, clears the number and makes the area INVISIBLE, so
        // it still takes defaultNoWidth. For example, itemNo 0 is hidden and itemNo 7 shows "7" at
        // itemNoWidth.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) this.itemNoArea.getLayoutParams();
        if (!show || itemNo < 1) {
            this.itemNoView.setText("");
            this.itemNoArea.setVisibility(INVISIBLE);
            lp.width = defaultNoWidth;
        } else {
            this.itemNoView.setText(String.valueOf(itemNo));
            this.itemNoArea.setVisibility(VISIBLE);
            lp.width = itemNoWidth;
        }
        this.itemNoArea.setLayoutParams(lp);
    }

	private static DecimalFormat decimalFormat;

	/**
	 * A null or empty input gives "". Otherwise the count is scaled to the 万 or 亿 unit and the
	 * download-times suffix is appended.
	 */
	private String formatDownloadCount(String downloads) {
		String downloadTimeString = getResources().getString(R.string.as_download_times);
		if (downloads == null || "".equals(downloads)) {
			return "";
		}

		try {
			int downCount = Integer.valueOf(downloads).intValue();
			// Example: "9500" stays "9500" plus the suffix.
			if (downCount < 10000) {
				return downloads + downloadTimeString;
			} else if (downCount < 100000000) {
				// Rounds half up. For example, 25000 gives 2.5, plus 0.5 makes 3.0, which
				// truncates to 3万.
				float tenThousandUnit = ((float) downCount) / 10000;
				return ((int) (tenThousandUnit + 0.5f)) + "万" + downloadTimeString;
			} else if (downCount >= 100000000) {
				// Two decimals. For example, 123456789 gives 1.23456789, which formats as "1.23"
				// followed by 亿.
				float hundredMillionUnit = ((float) downCount) / 100000000f;
				if(decimalFormat == null) {
					decimalFormat = new DecimalFormat("#.00");
				}
				return decimalFormat.format(hundredMillionUnit) + "亿" + downloadTimeString;
			} else {
				return "";
			}
		} catch (Exception e) {
			// Non-numeric text, or a number beyond int range, comes back unchanged without the
			// suffix.
			return downloads;
		}
	}

	public AppInfo getAppInfo() {
		return this.appInfo;
	}

	/**
	 * Uses the application context, so the Glide request is not tied to any activity's lifecycle.
	 * appInfo must already be set.
	 */
	public void loadIcon() {
		Glide.with(AppStoreApplication.getInstance()).load(appInfo.icon_url).into(iconView);
	}

	public void setAppName(String name) {
		nameView.setText(name);
	}

	/**
	 * HTML parsing runs on a background AsyncTask, and the result is applied on the main thread.
	 */
	public void setAppInformation(final String strText) {
		if (TextUtils.isEmpty(strText)) {
			return;
		}

		new AsyncTask<Void, Void, Spanned>() {
			@Override
			protected Spanned doInBackground(Void... params) {
				// Skips parsing if the row has already detached.
				if (!isAttached()) {
					return null;
				}

				String html = strText;
				// Ad entries get the ad label as an extra anchor after two non-breaking spaces.
				if(appInfo != null && appInfo.isAd) {
					html = html + "&nbsp;&nbsp;<a>" + getResources().getString(R.string.as_ad_tag) + "</a>";
				}
				// The StrikeTagHandler is given to Html.fromHtml to handle tags that Html does not
				// support itself.
				return Html.fromHtml(html, null, new StrikeTagHandler());

			}

			// Runs on the main thread. applyText checks attachment again because the row may have
			// detached while the text was being parsed.
			protected void onPostExecute(Spanned result) {
				applyText(result);
			}

			protected void applyText(Spanned text) {
				if (!isAttached()) {
					return;
				}

				descView2.setText(text);
				descView2.setMovementMethod(ScrollingLinkMovement.getInstance());
				descView2.setOnClickListener(ListAppItemView.this);
			}
		}.execute();
	}

	public void addTag(AppInfo.AppTag tag) {
		if(tag == null){
			return;
		}
		// Each tag is a bordered chip in the tag's text color with a transparent fill.
		AppTagView textView = new AppTagView(this.getContext());
		textView.setText(tag.name);
		// mutate() gives this chip its own drawable state, so setting stroke and color does not
		// change other chips built from the same template.
		GradientDrawable background = (GradientDrawable) getResources().getDrawable(
				R.drawable.as_tag_bg_template).mutate();
		background.setStroke(2, tag.txtcolor);
		background.setColor(Color.TRANSPARENT);
		textView.setTextColor(tag.txtcolor);
		textView.setBackground(background);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		layoutParams.rightMargin = getResources().getDimensionPixelSize(
				R.dimen.zkas_list_item_app_tag_right_margin);
		// Inserts at index 0, so chips appear in reverse list order. For example, tags A, B, C
		// show as C, B, A.
		tagContainer.addView(textView, 0, layoutParams);
	}

	public void setProgressButtonString(final String text) {
		progressButton.setText(text);
	}

	public void setProgressButtonProgress(int progress) {
		progressButton.setProgress(progress);
	}

	public void setProgressButtonMax(int max) {
		progressButton.setMax(max);
	}

	/**
	 * When the wrapper exists it receives the clicks instead of the button itself. onClick accepts
	 * either one.
	 */
	public void setProgressButtonOnClickListener(OnClickListener l) {
		if(progressBtnWrapper != null) {
			progressBtnWrapper.setOnClickListener(l);
		}else{
			progressButton.setOnClickListener(l);
		}
	}

	public void resetProgress() {
		progressButton.reset();
	}

	/**
	 * Needs a cached AppInfo for the package; without one it does nothing. It installs the cached
	 * file, or starts over if the file is missing.
	 */
	private void installDownloaded() {
		AppInfo cache = AppInfoManager.getInstance()
				.getAppInfo(appInfo.pkg);
		if (cache == null) {
			return;
		}

		File apkFile = cache.file;
		if (apkFile != null && apkFile.exists()) {
			AppManager.getInstance().onDownloadFinished(appInfo, apkFile);
		} else {
			// this package has not been downloaded.
			startFreshDownload();
		}
	}

	private void startFreshDownload() {
		// Returns the app to flag 0 and clears its download record, the entries under "9998" and
		// "9999", and the database row, before the new download starts.
		appInfo.flag = 0;
		DownloadManager.getInstance().removeDownload(appInfo);
		AppInfoManager.getInstance().updateAppInfo(appInfo);
		AppInfoManager.getInstance().restoreToOnlineFlag(appInfo);
		AppInfoManager.getInstance()
				.removeAppInfo("9998", appInfo);
		AppInfoManager.getInstance()
				.removeAppInfo("9999", appInfo);
		// Uses the same "pkg_vercode" uid format as getRemoteId.
		DownloadManager.getInstance().dbProvider.removeByUid(appInfo.pkg + "_" + appInfo.vercode);
		// With flag 0, refreshButton reads the download state again and registers this row for
		// progress before startDownload runs.
		refreshButton();
		startDownload();
		// Asks list screens to reload their data through a local broadcast.
		LocalBroadcastManager.getInstance(
				getContext()).sendBroadcast(
				new Intent(
						"com.hmdglobal.appstore.receivier.action.EVEN_REFRESH_LIST_DATA"));
	}

	private void retryInstall() {
		// Tries to open the app first. A failed open installs the downloaded file only when flag
		// is 1.
		boolean opened = AppManager.getInstance().startOpenApp(appInfo);

		if (!opened) {
			if (appInfo.flag == 1) {
				installDownloaded();
			}
		}
	}

	public void setFrom(String from) {
		this.from = from;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		this.attached = true;

		// Install and uninstall listeners live only while the row is attached. The download
		// listener is added later by refreshButton.
		AppManager.getInstance().addInstallStatusListener(
				ListAppItemView.this);
		AppManager.getInstance().addUninstallStatusListener(
				ListAppItemView.this);

		// Rebinds the stored app because any setAppInfo made while detached returned early.
		if (this.appInfo != null) {
			setAppInfo(this.appInfo);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		this.attached = false;

		AppManager.getInstance().removeInstallStatusListener(
				ListAppItemView.this);
		AppManager.getInstance().removeUninstallStatusListener(
				ListAppItemView.this);
		// Also drops the download listener, so a detached row gets no progress callbacks.
		unregisterDownloadListener();
	}

	public boolean isAttached() {
		return this.attached;
	}

	/**
	 * Labels by flag: 0 and 3 follow the download record, 2 is open, 1 install, 4 installing, and
	 * any other value install.
	 */
	private void refreshButton() {
		resetProgress();
		setProgressButtonOnClickListener(this);
		if (appInfo.flag == 0) {
			DownloadInfo downloadInfo = getDownloadInfo();
			updateDownloadState(downloadInfo);
			// Progress updates are listened for only while the download is unfinished.
			if (!isDownloadComplete()) {
				registerDownloadListener();
			}
		} else if(appInfo.flag == 3) {
			DownloadInfo downloadInfo = getDownloadInfo();
			updateDownloadState(downloadInfo);
			if (!isDownloadComplete()) {
				registerDownloadListener();
			}
		} else if (appInfo.flag == 2) {
			setProgressButtonString(resources.getString(R.string.as_listitem_download_button_open));
		} else if (appInfo.flag == 1) {
			setProgressButtonString(resources.getString(R.string.as_listitem_download_button_install));
		} else if (appInfo.flag == 4) {
			setProgressButtonString(resources.getString(R.string.as_listitem_download_button_installing));
		} else {
			setProgressButtonString(resources.getString(R.string.as_listitem_download_button_install));
		}
	}

	private void updateDownloadState(DownloadInfo info) {
		if(appInfo == null) {
			return;
		}
		// A record for a different package is ignored, and the label then comes from flag alone.
		if (info != null && appInfo.pkg.equals(info.pkg)) {
			int progress = info.progress;
			final int status = info.downloadStatus;
			switch (status) {
			// Status 1 shows a percentage, 2 the resume label, 200 finishes the download, and 4
			// the waiting label.
			case 1:
				setProgressButtonMax(100);
				setProgressButtonProgress(progress);
				// never show 100% before the download has finished
				setProgressButtonString((progress >= 100 ? 99 : progress) + "%");
				break;
			case 2:
				setProgressButtonMax(100);
				setProgressButtonProgress(progress);
				setProgressButtonString(resources.getString(R.string.as_listitem_download_button_resume_short));
				break;
			case 200:
				onDownloadFinished();
				break;
			case 4:
				setProgressButtonMax(100);
				setProgressButtonProgress(0);
				setProgressButtonString(resources.getString(R.string.as_listitem_download_button_waiting_short));
				break;
			}

			// Runs after the switch, so a stopped status overrides the label with waiting and may
			// schedule a retry.
			if (DownloadInfo.isStopped(info.downloadStatus)) {
				setProgressButtonMax(100);
				setProgressButtonProgress(0);
				setProgressButtonString(resources.getString(R.string.as_listitem_download_button_waiting_short));
				// Locking on DownloadManager.class makes this read, increment and write of the
				// retry count one step against other code using the same lock.
				synchronized (DownloadManager.class) {
					int numRetry = DownloadManager.getInstance().getRetryCount(appInfo.pkg) + 1;
					// At most three automatic resumes per package, each after 300 ms. For example,
					// counts 1, 2 and 3 retry, and at 4 the row just shows waiting. onClick resets
					// the count to 0.
					if (numRetry <= 3) {
						DownloadManager.getInstance().setRetryCount(appInfo.pkg, numRetry);
						DownloadManager.getInstance().getHandler().postDelayed(new Runnable() {

							@Override
							public void run() {
								DownloadManager.getInstance().resumeDownload(info.uid);
							}
						}, 300);
					} else {
						setProgressButtonString(resources.getString(R.string.as_listitem_download_button_waiting_short));
					}
				}

			}
		} else if (appInfo.flag == 3) {
			setProgressButtonString(resources.getString(R.string.as_listitem_download_button_update));
		} else if (appInfo.flag == 0) {
			setProgressButtonString(resources.getString(R.string.as_listitem_download_button_install));
		}
	}

	@Override
	public void onClick(final View view) {
		// Fast repeated taps are dropped, except in mode 3, where they toggle the checkbox.
		if (AppStoreUtils.isRapidClick() && viewMode != 3) {
			return;
		}
		if (view == progressBtnWrapper || view == progressButton) {
			// For flags 0 and 3, resets retries and then starts, pauses or resumes the download
			// through startDownload.
			if (appInfo.flag == 0 || appInfo.flag == 3) {
				DownloadManager.getInstance().setRetryCount(appInfo.pkg, 0);
				setProgressButtonMax(100);
				startDownload();
			} else if (appInfo.flag == 1) {
				DataCollectHelper.reportDownload(mContext, appInfo, from, dataCollector);
				installDownloaded();
			} else if (appInfo.flag == 2) {
				retryInstall();
			}else if(appInfo.flag == 4){
				AppInfo cache = AppInfoManager.getInstance()
						.getAppInfo(appInfo.pkg);
				File apkFile = cache == null ? null : cache.file;
				if (apkFile == null || !apkFile.exists()) {
					startFreshDownload();
				} else {
					return;
				}
			}
		} else if(view == upgradeArrowView) {
			// The arrow bitmap is flipped 180 degrees on each tap to show the current state.
			int lines = upgradeDescView.getMaxLines();
			if (upgradeArrowView.getDrawable() != null && upgradeArrowView
					.getDrawable() instanceof BitmapDrawable) {
				BitmapDrawable drawable = (BitmapDrawable) upgradeArrowView.getDrawable();
				Bitmap bitmap = drawable.getBitmap();
				upgradeArrowView.setImageBitmap(AppStoreUtils.rotateBitmap(bitmap, 180));
			}

			// maxLines 2 counts as collapsed, and any other value collapses again. The notes must
			// start at 2 lines for the first tap to expand them.
			if(lines == 2) {
				// Expand
				upgradeDescView.setMaxLines(100);
			} else {
				// Collapse
				upgradeDescView.setMaxLines(2);
			}

			// Asks for a new layout so the changed height of the notes is measured again.
			requestLayout();
		} else if (view == ignoreView) {
			// Ignores the upgrade and cancels any download record for this package.
			AppManager.getInstance().ignoreAppUpgrade(appInfo.pkg);
			DownloadInfo downloadInfo = DownloadManager.getInstance().dbProvider.findByPackage(appInfo.pkg);
			Log.e("ListAppItemView", "cancelDownload, pkg = " + appInfo.pkg + ", downloadInfo = " + downloadInfo);
			if(downloadInfo != null) {
				DownloadManager.getInstance().cancelDownload(downloadInfo.uid);
			}
		} else if (view == this
				|| view == descView2) {
			if (appInfo == null) {
				return;
			}
			// && binds tighter than ||, so this means mode 3, or mode 4 in edit mode.
			if (viewMode == 3 || viewMode == 4
					&& editMode) {
				if(checkBox != null){
					// Toggling the checkbox fires onCheckedChanged, which forwards the change to
					// checkedChangeListener.
					checkBox.setChecked(!checkBox.isChecked());
				}
			} else if (viewMode == 0
					|| viewMode == 1
					|| viewMode == 4
					&& !editMode) {
				// Modes 0 and 1, and mode 4 outside edit mode, open the app. Mode 2 rows do
				// nothing on a row tap.
				if (itemClickListener != null) {
					itemClickListener.onAppItemClick(appInfo);
				} else {
					Log.e("ListAppItemView", "Didn't init AppItemClickListener, bindId : " + appInfo.bindId);
					// Without a click listener, opens the detail screen with app_id, the package
					// as id, and from_bind set when bindId is non-empty.
					Intent intent = new Intent(getContext(), AppDetailActivity.class);
					intent.putExtra("app_id", appInfo.id);
					intent.putExtra("id", appInfo.pkg);
					intent.putExtra("from_bind", !TextUtils.isEmpty(appInfo.bindId));
					getContext().startActivity(intent);
					try {
						// Logs behavior event 11 keyed as "pkg@from". A failure here is only
						// logged and does not undo the navigation.
						EventInfo mta = new EventInfo(11, appInfo.pkg + "@" + appInfo.from);
						BehaviorLogManager.getInstance().addEvent(mta);
					} catch (Exception e) {
						Log.e("ListAppItemView", "ListAppItemView", e);
					}
				}
			}
		}
	}

	@Override
	public void onDownloadInfoChanged(final DownloadInfo info) {
		// A record missing from the database leads to a full rebuild of the button instead of a
		// progress update.
		if (!DownloadManager.getInstance().dbProvider
				.contains2(info)) {
			// Updates are posted to the view's message queue so that button changes run on the
			// main thread.
			post(new Runnable() {

				@Override
				public void run() {
					resetProgress();
					refreshButton();
				}
			});
			return;
		}

		if (isMatchingDownload(info)) {
			post(new Runnable() {
				@Override
				public void run() {

					updateDownloadState(info);
				}
			});
		}
	};

	private boolean isMatchingDownload(final DownloadInfo info) {
		// Matches only "apk" records whose uid is this app's "pkg_vercode" or that AppStoreUtils
		// counts as the same package.
		return info != null && "apk".equals(info.type) && (info.uid
				.equals(getRemoteId()) || AppStoreUtils.isSamePackage(info.uid
				, this.appInfo));
	}

	private void registerDownloadListener() {
		DownloadManager.getInstance().addDownloadListener(this);
	}

	private void unregisterDownloadListener() {
		DownloadManager.getInstance().removeDownloadListener(this);
	}

	private DownloadInfo getDownloadInfo() {
		// Returns the first matching record from a full scan, or null when none matches.
		for (DownloadInfo info : DownloadManager.getInstance().dbProvider.getAll()) {
			if (info.uid.equals(getRemoteId()) || AppStoreUtils.isSamePackage(info.uid
					, this.appInfo)) {
				return info;
			}
		}
		return null;
	}

	private boolean isDownloadComplete() {
		DownloadInfo info = getDownloadInfo();
		if (info != null) {
			// Complete means status 200. Without a record, a flag of 1 also counts as complete.
			return info.downloadStatus == 200;
		}
		return (this.appInfo.flag == 1);
	}

	private void startDownload() {
		final DownloadInfo downloadInfo = getDownloadInfo();
		Log.e("ListAppItemView", "startDownloadApp : downloadInfo = " + downloadInfo);
		if (downloadInfo != null) {
			// A running download (status 1) is paused, so the button works as a pause/resume
			// toggle.
			if (downloadInfo.downloadStatus == 1) {
				setProgressButtonString(resources
						.getString(R.string.as_listitem_download_button_resume_short));
				DownloadManager.getInstance().pauseDownload(downloadInfo.uid);
			} else if (downloadInfo.downloadStatus == 4
					|| downloadInfo.downloadStatus == 2
					|| DownloadInfo.isStopped(downloadInfo.downloadStatus)) {
				resumeDownload(downloadInfo);
			} else { // download fresh
				startInstallFlow();
			}
		} else { // download fresh
			startInstallFlow();
		}
	}

	private void startInstallFlow() {
		// Records the source on the app before the download is requested.
		appInfo.setFrom(from);
		LargeInstallButton.InstallCallback installCallback = new LargeInstallButton.InstallCallback() {
			@Override
			public void onInstall() {
				DataCollectHelper.reportDownloadClick(appInfo, from, dataCollector);
				AppManager.getInstance()
						.startDownloadAppWithTrack(appInfo, from, appInfo.flag == 3 ?
								"m-upt" : "p", dataCollector);
			}

			@Override
			public void onReset() {
			}
		};
		// The download starts only when DownloadManager calls onInstall. onReset does nothing
		// here.
		DownloadManager.getInstance().requestInstall(installCallback);
	}

	private void resumeDownload(final DownloadInfo info) {
		LargeInstallButton.InstallCallback installCallback = new LargeInstallButton.InstallCallback() {
			@Override
			public void onInstall() {
				// Resumes by uid once DownloadManager grants the request.
				DownloadManager.getInstance().resumeDownload(info.uid); // resume download
			}

			@Override
			public void onReset() {
			}
		};
		DownloadManager.getInstance().requestInstall(installCallback);
	}

	private String getRemoteId() {
		// Example: package "a.b" with vercode 12 gives "a.b_12".
		return this.appInfo.pkg + "_" + this.appInfo.vercode;
	}

	private void onDownloadFinished() {
		if (appInfo == null) {
			return;
		}
		// Marks the app as downloaded, then picks up the cached AppInfo so the label reflects its
		// updated flag.
		AppInfoManager.getInstance()
				.setDownloadFlag(appInfo);
		AppInfo cache = AppInfoManager.getInstance()
				.getAppInfo(appInfo.pkg);
		if (cache != null) {
			appInfo = cache;
		}
		if (appInfo != null) {
			if (appInfo.flag == 4) {
				setProgressButtonString(resources
						.getString(R.string.as_listitem_download_button_installing));
			} else if (appInfo.flag == 2) {
				setProgressButtonString(resources
						.getString(R.string.as_listitem_download_button_open));
			} else if (appInfo.flag == 3) {
				setProgressButtonString(resources
						.getString(R.string.as_listitem_download_button_update));
			} else {
				setProgressButtonString(resources
						.getString(R.string.as_listitem_download_button_install));
			}
		}
	}

	public void setOnAppItemClickListener(ListMainItemView.OnAppItemClickListener listener) {
		this.itemClickListener = listener;
	}

	public void setDividerVisibility(boolean isLast) {
		// true shows the divider, and false makes it INVISIBLE while it keeps its space.
		findViewById(R.id.divider_line).setVisibility(isLast ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public void onStartInstallApp(String packageName) {
		if (this.appInfo == null || packageName == null) {
			return;
		}

		// Only events for this row's package change its state.
		if (packageName.equals(this.appInfo.pkg)) {
			resetProgress();
			setProgressButtonString(resources
					.getString(R.string.as_listitem_download_button_installing));
			// Flag 4 makes later taps on the button skip re-downloading while the APK exists.
			this.appInfo.flag = 4;
		}
	}

	@Override
	public void onEndInstallApp(String packageName, boolean success) {
		if (this.appInfo == null || packageName == null) {
			return;
		}

		if (packageName.equals(this.appInfo.pkg)) {
			AppInfo cache = AppInfoManager.getInstance()
					.getAppInfo(appInfo.pkg);
			if (cache != null) {
				// Swaps in the cached AppInfo so the row holds the updated flag.
				this.appInfo = cache;
			}
			setProgressButtonString(resources
					.getString(R.string.as_listitem_download_button_open));
			AppInfoManager.getInstance().setInstallFlag(this.appInfo);
			// Registers for uninstall again so the row can switch back to install if the app is
			// removed.
			AppManager.getInstance().addUninstallStatusListener(
					ListAppItemView.this);
			// An installed app needs no progress updates.
			unregisterDownloadListener();
		}
	}

	@Override
	public void onInstallAppFail(String packageName) {
		if (this.appInfo == null || packageName == null) {
			return;
		}

		if (packageName.equals(this.appInfo.pkg)) {
			setProgressButtonString(resources
					.getString(R.string.as_listitem_download_button_install));
			// Flag 1 lets the next tap try the install again.
			this.appInfo.flag = 1;
		}
	}

	@Override
	public void onEndUninstallApp(String packageName) {
		if (this.appInfo == null || packageName == null) {
			return;
		}

		if (packageName.equals(this.appInfo.pkg)) {
			AppInfo cache = AppInfoManager.getInstance()
					.getAppInfo(packageName);
			if (cache == null) {
				// Keeps the current AppInfo when the cache has no entry.
				cache = this.appInfo;
			}
			this.appInfo = cache;
			// Watches downloads again so a new download of the removed app shows progress.
			registerDownloadListener();
			setProgressButtonString(resources
					.getString(R.string.as_listitem_download_button_install));
			refreshButton();
			AppManager.getInstance().removeUninstallStatusListener(
					ListAppItemView.this);
		}
	}

	public void setChecked(boolean checked){
		if(checkBox != null){
			checkBox.setChecked(checked);
		}
	}

	private ImageView upgradeArrowView;
	private TextView upgradeDescView;
	private TextView ignoreView;
	private View upgradeContainer;
	private CheckBox checkBox;

	/**
	 * Estimates whether the upgrade notes need the expand arrow, using the screen width minus
	 * three dp16 margins and one dp40.
	 */
	private boolean isTextTooLong(String textString) {
		if(TextUtils.isEmpty(textString)) {
			return false;
		}
		// 计算最大容纳个数
		if(upgradeDescView != null) {
			Resources resources = getResources();
			DisplayMetrics dm = resources.getDisplayMetrics();
			int width = dm.widthPixels - resources.getDimensionPixelOffset(R.dimen.dp16) * 3
					- resources.getDimensionPixelOffset(R.dimen.dp40);
			int textWidth = (int)upgradeDescView.getPaint().measureText(textString);
			// Half the measured text width is compared with the available width. For example, with
			// dp16 at 48 px and dp40 at 120 px on a 1080 px screen, width is 816, and text
			// measuring 2000 px gives 1000, which is true.
			int ems = textWidth / 2;
			return ems > width;
		}
		return false;
	}

	/**
	 * Receives the row's AppInfo along with each checkbox change.
	 */
	private CheckPopularItemView.CheckListener checkedChangeListener;
	public void setOnCheckedChangeListener(CheckPopularItemView.CheckListener listener ){
		checkedChangeListener = listener;
	}
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if(checkedChangeListener !=null){
			checkedChangeListener.onCheckedChanged(buttonView, appInfo, isChecked);	
		}
		
	}
	
	/**
	 * Read only when setAppInfo and onClick run in mode 4.
	 */
	private boolean editMode = false;
	
	public void setEditMode(boolean boo){
		editMode = boo;
	}
	
	
}
