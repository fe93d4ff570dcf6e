/*
 * Provides a one-tap "install all" button for a section of apps. setData labels the button with
 * the section's app count. A click builds an install callback and hands it to
 * DownloadManager.requestInstall; the downloads start only when that callback's onInstall runs. At
 * that point each app whose flag is neither 2 nor 4 is downloaded with the current source tag, a
 * fixed "p" argument and the stats collector. A toast then reports how many apps were submitted.
 */
package com.zaltator.android.appstore.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltator.android.appstore.R;
import com.zaltator.android.appstore.download.DownloadManager;
import com.zaltator.android.appstore.manager.AppManager;
import com.zaltator.android.appstore.model.AppInfo;
import com.zaltator.android.appstore.model.AppSection;
import com.zaltator.android.appstore.model.DataCollectionInfo;

public class ListBatchItemView extends LinearLayout {

    private TextView batchButton;

    private AppSection appBatch;

    /**
     * Source tag read when onInstall runs, not when the button is clicked, so a later setFrom
     * still affects a pending install.
     */
    private String from;
    private DataCollectionInfo statsCollector;

    public void setDc(DataCollectionInfo statsCollector) {
        this.statsCollector = statsCollector;
    }


    public ListBatchItemView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public ListBatchItemView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Must run before setData, which writes to this button.
        batchButton = (TextView) findViewById(R.id.batch_btn);
        batchButton.setOnClickListener(clickListener);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With no section or no app list the click does nothing, and no callback is created.
            if (appBatch != null && appBatch.apps != null) {
                LargeInstallButton.InstallCallback appList = new LargeInstallButton.InstallCallback() {
                    @Override
                    public void onInstall() {
                        int submitCount = 0;
                        StringBuilder pkgNameBuilder = new StringBuilder();
                        for (AppInfo app : appBatch.apps) {
                            // skip apps whose flag is 2 or 4
                            if (app.flag == 2
                                    || app.flag == 4) {
                                continue;
                            }
                            submitCount++;
                            AppManager.getInstance().startDownloadAppWithTrack(app, from, "p", statsCollector);
                            pkgNameBuilder.append(app.id).append(",");
                        }
                        // Each submitted app adds one trailing comma, so the last character is
                        // dropped only when at least one was added; for ids 7 and 9 the builder
                        // goes from "7,9," to "7,9". With zero submits the builder is empty and
                        // deleteCharAt would throw.
                        if (submitCount > 0) {
                            pkgNameBuilder.deleteCharAt(pkgNameBuilder.length() - 1);
                        }
                        // The tip shows the submitted count, which can be lower than the count on
                        // the button when some apps were skipped.
                        Toast.makeText(getContext(),
                                getResources().getString(R.string.onekey_install_submit_tip,
                                        submitCount),
                                Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onReset() {

                    }
                };

                DownloadManager.getInstance().requestInstall(appList);
            }
        }
    };

    public void setData(AppSection appSection) {
        this.appBatch = appSection;
        if (appSection != null && appSection.apps != null) {
            // The label counts every app in the section, including those onInstall will skip. A
            // null section or list leaves the previous label in place, while the click becomes a
            // no-op.
            String text = getResources().getString(R.string.onekey_install_apps,
                    appSection.apps.size());
            batchButton.setText(text);
        }
    }

    public void setFrom(String from) {
        this.from = from;
    }
}
