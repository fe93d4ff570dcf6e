/*
 * Shows the permissions an app requests as rows of a name and a description. setAppInfo must be
 * called before the fragment resumes, because loadPermissions reads appInfo.permissions, which is
 * a comma-separated list. For ids that WdjSearchEngine.isWdjAppId accepts, the raw names become
 * the labels and the descriptions are left empty. For any other id, each name is resolved through
 * the PackageManager, and names that cannot be resolved or have no label or description are
 * dropped. Rows whose label repeats one already taken are also dropped.
 */
package com.zaltator.android.appstore.view.fragment;

import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltator.android.appstore.R;
import com.zaltator.android.appstore.manager.WdjSearchEngine;
import com.zaltator.android.appstore.model.AppInfo;

import java.util.ArrayList;

public class AppDetailPermissionFragment extends BaseLoadingFrangment {
    /**
     * Holds the text of one row: the label goes into permission_name and the description into
     * permission_introduce.
     */
    static class PermissionItem {
        CharSequence label;
        CharSequence description;
    }

    private LinearLayout permissionContainer;
    private ArrayList<PermissionItem> permissionItems;
    /**
     * Holds the labels already accepted, in the same order as permissionItems, and is checked
     * before each add so a repeated label produces only one row.
     */
    private ArrayList<CharSequence> permissionNames;
    private AppInfo appInfo;

    @Override
    protected View createContentView() {
        View contentView = this.inflater.inflate(R.layout.app_detail_permisson_layout, this.rootLayout, false);
        this.permissionContainer = (LinearLayout) contentView.findViewById(R.id.permission_container);
        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        showContent();
        // The list is rebuilt on every resume, not only the first one.
        loadPermissions();
    }

    private void loadPermissions() {
        // Clears the rows of a previous resume first; without this, each resume would add the
        // whole list again.
        this.permissionContainer.removeAllViews();
        // If the permission string is null or empty, the container stays empty and both lists keep
        // their old values.
        if (!TextUtils.isEmpty(this.appInfo.permissions)) {
            this.permissionItems = new ArrayList();
            this.permissionNames = new ArrayList();
            String[] split = this.appInfo.permissions.split(",");
            PackageManager packageManager = getContext().getPackageManager();
            PermissionItem permissionItem;
            if (WdjSearchEngine.isWdjAppId(this.appInfo.id)) {
                for (String permissionName : split) {
                    permissionItem = new PermissionItem();
                    permissionItem.label = permissionName;
                    permissionItem.description = "";
                    // Duplicates are found by exact label text. For example, "A,B,A" gives the two
                    // rows A and B.
                    if (!this.permissionNames.contains(permissionItem.label)) {
                        this.permissionNames.add(permissionItem.label);
                        this.permissionItems.add(permissionItem);
                    }
                }
            } else {
                for (String permissionName : split) {
                    try {
                        // getPermissionInfo throws for a name the device does not know. The empty
                        // catch skips only that name, so "android.permission.CAMERA,unknown" still
                        // yields the camera row.
                        PermissionInfo permissionInfo = packageManager.getPermissionInfo(permissionName, 0);
                        permissionItem = new PermissionItem();
                        permissionItem.label = permissionInfo.loadLabel(packageManager);
                        permissionItem.description = permissionInfo.loadDescription(packageManager);
                        // Both the label and the description must be non-empty, so a permission
                        // with no description is not shown.
                        if (!TextUtils.isEmpty(permissionItem.label) && !TextUtils.isEmpty(permissionItem.description) && !this.permissionNames.contains(permissionItem.label)) {
                            this.permissionNames.add(permissionItem.label);
                            this.permissionItems.add(permissionItem);
                        }
                    } catch (Exception e) {
                    }
                }
            }
            for (int i = 0; i < this.permissionItems.size(); i++) {
                View row = this.inflater.inflate(R.layout.app_permission_common, this.permissionContainer, false);
                ((TextView) row.findViewById(R.id.permission_name)).setText(this.permissionItems.get(i).label);
                ((TextView) row.findViewById(R.id.permission_introduce)).setText(this.permissionItems.get(i).description);
                this.permissionContainer.addView(row);
            }
        }
    }

    public void setAppInfo(AppInfo appInfo) {
        this.appInfo = appInfo;
    }
}
