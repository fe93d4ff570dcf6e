/*
 * Fills the introduction page with the app's description, developer, category and version.
 * createContentView inflates the content and keeps its text views. onResume shows the content and
 * renders the fields on the first resume that finds a non-null description, while infoLoaded stops
 * later resumes from rendering again. setAppInfo must be called before the first onResume.
 */
package com.zaltator.android.appstore.view.fragment;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.zaltator.android.appstore.R;
import com.zaltator.android.appstore.model.AppInfo;

public class AppDetailIntroduceFragment extends BaseLoadingFrangment {

    private TextView contentText;
    private TextView developerText;
    private TextView categoryText;
    private TextView versionText;
    private AppInfo appInfo;
    /**
     * Set before rendering starts, so a failure inside the try block is not retried on a later
     * resume.
     */
    private boolean infoLoaded;

    @Override
    protected View createContentView() {
        View contentView = inflater.inflate(R.layout.app_introduce_layout, rootLayout, false);
        contentText = contentView.findViewById(R.id.content_textview);
        developerText = contentView.findViewById(R.id.developer_info);
        categoryText = contentView.findViewById(R.id.category_info);
        versionText = contentView.findViewById(R.id.version_info);
        return contentView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    public void setAppInfo(AppInfo appInfo) {
        this.appInfo = appInfo;
    }

    @Override
    public void onResume() {
        super.onResume();
        showContent();

        // A null description returns before infoLoaded is set, so every later resume checks again.
        if (appInfo.desc == null)
            return;
        if (!infoLoaded) {
            infoLoaded = true;
            try {
                String desc = new String(appInfo.desc);

                // Text is treated as plain unless it starts with "<" or ends with ">". Plain text
                // keeps its spaces and line breaks through Html.fromHtml: "a b\nc" becomes
                // "a&nbsp;b<br/>c".
                if (!desc.trim().startsWith("<")
                        && !desc.trim().endsWith(">")) {
                    desc = desc.replaceAll(" ", "&nbsp;");
                    desc = desc.replaceAll("\r\n", "<br/>");
                    desc = desc.replaceAll("\n", "<br/>");
                }
                contentText.setText(Html.fromHtml(desc));
                // Each info line is filled only when its value is non-empty; otherwise the
                // layout's own text stays.
                if (!TextUtils.isEmpty(appInfo.developer)) {
                    developerText.setText(String.format(getResources().getString(R.string.detail_developer_info), appInfo.developer));
                }
                if (!TextUtils.isEmpty(appInfo.category)) {
                    categoryText.setText(String.format(getResources().getString(R.string.detail_category_info), appInfo.category));
                }
                if (!TextUtils.isEmpty(appInfo.vername)) {
                    versionText.setText(String.format(getResources().getString(R.string.detail_version_info), appInfo.vername));
                }
            } catch (Exception e) {
                Log.e("AppDetailIntroduceFragment", "AppDetailIntroduceFragment", e);
            }
        }
    }
}
