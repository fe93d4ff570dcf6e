/*
 * Lists download tasks in an ExpandableListView with four groups: 0 holds active downloads, 2
 * finished ones, and 1 and 3 are empty spacer rows. The adapter reads the dbProvider collections
 * of DownloadManager afresh on every call. Because of this, refreshList only rebuilds the two
 * titles, notifies the adapter and re-expands the groups. Refreshes come from download callbacks
 * posted to the main thread, from the per-row delete button and from the clear button on the
 * finished header. expandStates holds one detail-toggle entry per active row, indexed by child
 * position; the fragment listens for downloads from onCreate until onDestroyView.
 */
package com.zaltator.android.appstore.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltator.android.appstore.AppStoreApplication;
import com.zaltator.android.appstore.R;
import com.zaltator.android.appstore.download.DownloadDbProvider;
import com.zaltator.android.appstore.download.DownloadInfo;
import com.zaltator.android.appstore.download.DownloadManager;
import com.zaltator.android.appstore.manager.ExtSearchEngine;
import com.zaltator.android.appstore.model.AppInfo;
import com.zaltator.android.appstore.model.AppInfoManager;
import com.zaltator.android.appstore.view.ListAppItemView;
import com.zaltator.android.appstore.view.ListMainItemView;
import com.zaltator.android.appstore.view.activity.AppDetailActivity;

import java.util.ArrayList;

public class DownloadTaskFragment extends BaseFragment implements DownloadManager.DownloadListener {
    private ExpandableListView downloadList;
    private DownloadAdapter adapter;
    private DownloadManager downloadManager;
    /**
     * Holds two titles, in progress and finished; the adapter maps them to groups 0 and 2.
     */
    private ArrayList<String> groupTitles = new ArrayList<String>();
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private ArrayList<ExpandState> expandStates = new ArrayList<>();
    /***
     * 下载来源标识
     */
    private String sourceTag="6-8";
    private View emptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // refreshList below needs emptyView, downloadList and the adapter, so it must stay after
        // these assignments.
        View view = inflater.inflate(R.layout.zkas_download_task_fragment, container, false);
        downloadList = (ExpandableListView) view.findViewById(R.id.downloadList);
        emptyView = view.findViewById(R.id.notask_nonetlayout);
        adapter = new DownloadAdapter();
        downloadList.setAdapter(adapter);
        refreshList();
        expandAllGroups();
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        groupTitles.add(AppStoreApplication.getInstance().getString(R.string.as_inprogress));
        groupTitles.add(AppStoreApplication.getInstance().getString(R.string.as_completedprogress));
        downloadManager = DownloadManager.getInstance();
        downloadManager.addDownloadListener(this);
        expandStates = new ArrayList<ExpandState>();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        downloadManager.removeDownloadListener(this);
        expandStates.clear();
        expandStates = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void refreshList() {
        // Titles are rebuilt from resources each time, so the list stays at exactly two entries
        // and getGroupCount at four.
        groupTitles.clear();
        groupTitles.add(AppStoreApplication.getInstance().getString(R.string.as_inprogress));
        groupTitles.add(AppStoreApplication.getInstance().getString(R.string.as_completedprogress));

        // The empty view is hidden here whether or not any task exists.
        emptyView.setVisibility(View.GONE);
        downloadList.setVisibility(View.VISIBLE);
        adapter.notifyDataSetChanged();
    	expandAllGroups();
    }

    /**
     * Per-row toggle for an active download's detail row; going by the click handler, true means
     * the detail row is hidden and the next tap opens it.
     */
    public class ExpandState {
        public boolean expanded = true;
        public String appId;
    }

    @Override
    public void onDownloadInfoChanged(final DownloadInfo info) {
        if (isViewDetached()) {
            return;
        }
        // Updates with status 1 are ignored; any other status triggers a refresh, posted so it
        // runs on the main thread whichever thread reports the change.
        if (info.downloadStatus != 1) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    refreshList();
                }
            });
        }
    }

    private void expandAllGroups() {
        // Posted to the list so the groups open after pending layout work; indexes 0 to 3 match
        // the four groups from getGroupCount.
        downloadList.post(new Runnable() {
            @Override
            public void run() {
                downloadList.expandGroup(0);
                downloadList.expandGroup(1);
                downloadList.expandGroup(2);
                downloadList.expandGroup(3);
            }
        });
    }

    public class DownloadAdapter extends BaseExpandableListAdapter {
        @Override
        public Object getChild(int groupPos, int childPos) {
            // Spacer groups have no children.
            if (groupPos == 1 || groupPos == 3) {
                return null;
            }

            ArrayList<DownloadInfo> list = new ArrayList<>();

            // 进行中
            if (groupPos == 0) {
                if (DownloadManager.getInstance().dbProvider.activeDownloads.size() == 0) {
                    return null;
                }
                // The collection is turned into a list on every call, so childPos indexes its
                // current order.
                list = DownloadDbProvider.toList(DownloadManager.getInstance().dbProvider.activeDownloads);
                return list.get(childPos);
            } else if (groupPos == 2) { // 已完成
                if (DownloadManager.getInstance().dbProvider.finishedDownloads.size() == 0) {
                    return null;
                }
                list = DownloadDbProvider.toList(DownloadManager.getInstance().dbProvider.finishedDownloads);
                return list.get(childPos);
            }

            return null;
        }

        @Override
        public long getChildId(int groupPos, int childPos) {
            return childPos;
        }

        @Override
        public int getChildrenCount(int groupPos) {
            if (groupPos == 1 || groupPos == 3) {
                return 0;
            }
            if (groupPos == 0) {
                return downloadManager.dbProvider.activeDownloads.size();
            } else if (groupPos == 2) {
                return downloadManager.dbProvider.finishedDownloads.size();
            }
            return 0;
        }

        @Override
        public Object getGroup(int groupPos) {
            if (groupPos == 1 || groupPos == 3) {
                return null;
            }

            if (groupPos == 0 && groupTitles != null && groupTitles.size() != 0) {
                return groupTitles.get(0);
            } else if (groupPos == 2 && groupTitles != null && groupTitles.size() != 0) {
                return groupTitles.get(1);
            }
            return null;
        }

        @Override
        public long getGroupId(int groupPos) {
            return groupPos;
        }

        @Override
        public int getGroupCount() {
            if (groupTitles == null || groupTitles.size() == 0){
                return 0;
            }
            // Two titles plus two spacer groups give four groups; no titles means no groups.
            return groupTitles.size() + 2;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
                                 View convertView, ViewGroup parent) {
        	final ChildViewHolder viewHolder;
            // New rows are inflated and their subviews cached in a ChildViewHolder; recycled rows
            // take the holder from their tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.zkas_download_row, parent, false);
                viewHolder = new ChildViewHolder();
                viewHolder.appView = (ListAppItemView) convertView.findViewById(R.id.zkas_id_list_item_app_container);
                viewHolder.appView.setFrom(sourceTag);
                viewHolder.appView.setDividerVisibility(false);
                viewHolder.detailRow = convertView.findViewById(R.id.downloadrow_ex);
                viewHolder.deleteButton = convertView.findViewById(R.id.deletedownload);
                viewHolder.divider = (ImageView) convertView.findViewById(R.id.zkas_id_main_item_btm_divider);
                viewHolder.divider.setVisibility(View.GONE);
                viewHolder.expandButton = (ImageView) convertView.findViewById(R.id.expandbutton);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ChildViewHolder) convertView.getTag();
            }

            // 取得下载中或已完成的任务列表
            ArrayList<DownloadInfo> list = new ArrayList<DownloadInfo>();
            // Only groups 0 and 2 load tasks; for any other group the list stays empty and the
            // size check returns the row unfilled.
            if (groupPosition == 0) {
                list = DownloadDbProvider.toList(downloadManager.dbProvider.activeDownloads);
            } else if (groupPosition == 2) {
                list = DownloadDbProvider.toList(downloadManager.dbProvider.finishedDownloads);
            }
            if (list == null){
                return convertView;
            }

            if (childPosition >= list.size()){
                return convertView;
            }
            
            final DownloadInfo info = list.get(childPosition);
			final String uid = list.get(childPosition).uid;
			// uid and name must each contain an underscore; the part before the last one is the
			// app id or fallback name, e.g. uid "1024_7" gives "1024" and name "Notes_2.1" gives
			// "Notes".
			final String strId = uid.substring(0, uid.lastIndexOf("_"));
			final String infoName = list.get(childPosition).name;
			final String infoVersionName = infoName.substring(0,
					infoName.lastIndexOf("_"));
            // The current AppInfo from AppInfoManager is preferred over the copy stored with the
            // download and is written back into it; an empty name is filled from the download
            // name.
            final AppInfo newAppInfo = AppInfoManager.getInstance().getAppInfo(strId);

            if (newAppInfo != null) {
                if (TextUtils.isEmpty(newAppInfo.name)) {
                    newAppInfo.name = infoVersionName;
                }
            }

            AppInfo dbppInfo = info.getAppInfo();
            final AppInfo appInfo;
            if (newAppInfo == null){
                appInfo = dbppInfo;
            }else{
                appInfo = newAppInfo;
                info.setAppInfo(appInfo);
            }
	            
            if (appInfo != null) {
                viewHolder.appView.setAppInfo(appInfo);
                // 下载中的任务默认展开
                if (groupPosition == 0) {
                    // Each bind of an active row stores a fresh state, detail hidden, at its child
                    // position, so the toggle resets whenever the row is redrawn.
                    ExpandState state = new ExpandState();
                    state.appId = appInfo.id;
                    state.expanded = true;
                    if (childPosition < expandStates.size()) {
                        expandStates.set(childPosition, state);
                    } else {
                        expandStates.add(childPosition, state);
                    }
                }
            }
            

            final DownloadInfo current = list.get(childPosition);
            viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A task with status 200 only has its record removed; any other status is
                    // cancelled first, then removed.
                    if (current.downloadStatus == 200) {
                        downloadManager.dbProvider.removeByUid(current.uid);
                    } else {
                        downloadManager.cancelDownload(current.uid);
                        downloadManager.dbProvider.removeByUid(current.uid);
                    }
                    // Every state goes back to hidden detail, and the one whose appId matches the
                    // deleted task's app id, split the same way, is dropped.
                    for (int i = 0; i < expandStates.size(); i++) {
                        expandStates.get(i).expanded = true;
                        final String uid = current.uid;
                        final String strId = uid.substring(0,
                                uid.lastIndexOf("_"));
                        if (strId.equals(expandStates.get(i).appId)) {
                            expandStates.remove(i);
                        }
                    }
                    refreshList();
                }
            });

            
            // Finished rows get no detail row or expand button, while active rows show the button.
            if (groupTitles == null || groupTitles.size() == 0) {
            } else {
                if (groupPosition == 2) {
                    viewHolder.detailRow.setVisibility(View.GONE);
                    viewHolder.expandButton.setVisibility(View.GONE);
                }
            }

            if (groupTitles == null || groupTitles.size() == 0) {
            } else {
                if (groupPosition == 0) {
                    viewHolder.expandButton.setVisibility(View.VISIBLE);
                }
            }

            // Every bind starts with the detail hidden and the expand icon, matching the fresh
            // state stored above.
            viewHolder.detailRow.setVisibility(View.GONE);
           
            viewHolder.expandButton.setImageDrawable(getResources().getDrawable(R.drawable.zkas_expand_bg));
            viewHolder.expandButton.setScaleType(ImageView.ScaleType.CENTER);
            
            //监听app的点击
			viewHolder.appView.setOnAppItemClickListener(new ListMainItemView.OnAppItemClickListener() {
						@Override
						public void onAppItemClick(AppInfo clickedInfo) {
							if (appInfo == null)
								return;
							Intent intent = new Intent(getContext(),AppDetailActivity.class);
							intent.putExtra("app_id",
									appInfo.id);
							intent.putExtra("id",appInfo.pkg);

							// from_bind is true when the app has a bindId or ExtSearchEngine knows
							// its id.
							intent.putExtra(
									"from_bind",
									!TextUtils.isEmpty(appInfo.bindId)
											|| (!TextUtils.isEmpty(appInfo.id) && ExtSearchEngine
													.containsId(appInfo.id)));

							getContext().startActivity(intent);
						}
					});
			

			final ChildViewHolder holder = viewHolder;
            //展开按钮
            viewHolder.expandButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Looks up the state by child position, so it relies on the entry stored when
                    // this active row was bound.
                    final ExpandState expandState = expandStates.get(childPosition);
                    if (expandState.expanded == true) {
                        holder.expandButton.setImageDrawable(getResources().getDrawable(R.drawable.zkas_retract_bg));
                        holder.expandButton.setScaleType(ImageView.ScaleType.CENTER);
                        holder.detailRow.setVisibility(View.VISIBLE);
                        expandState.expanded = false;
                    } else if (expandState.expanded == false) {
                        holder.expandButton.setImageDrawable(getResources().getDrawable(R.drawable.zkas_expand_bg));
                        holder.expandButton.setScaleType(ImageView.ScaleType.CENTER);
                        holder.detailRow.setVisibility(View.GONE);
                        expandState.expanded = true;
                    }
                }
                
            });
            
            return convertView;
        }



        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // Spacer groups get a freshly inflated interval row.
            if (groupPosition == 1 || groupPosition == 3) {
                return LayoutInflater.from(getContext()).inflate(R.layout.zkas_list_item_interval, parent, false);
            }

            // Headers are inflated anew on every call instead of reusing convertView.
            convertView = LayoutInflater.from(getActivity()).inflate(R.layout.zkas_download_generic, parent, false);
            TextView textView = (TextView) convertView.findViewById(R.id.generic_textview);
            TextView clearButton = (TextView) convertView.findViewById(R.id.cleanbutton);

            if (groupPosition == 0) {
                // The title carries the live count, e.g. three active tasks append "(3)" to the
                // first title.
                textView.setText(groupTitles.get(0) + "(" + downloadManager.dbProvider.activeDownloads.size() + ")");
                clearButton.setVisibility(View.GONE);
            }
            if (groupPosition == 2) {
                final int size = downloadManager.dbProvider.finishedDownloads.size();
                textView.setText(groupTitles.get(1) + "(" + size + ")");
                // Clear is offered only on the finished header and only when it has entries.
                if (size == 0){
                    clearButton.setVisibility(View.GONE);
                }else{
                    clearButton.setVisibility(View.VISIBLE);
                }
            }

            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	downloadManager.dbProvider.clearFinished();
                	refreshList();
                }
            });

            // The empty listener makes the header clickable so it takes the tap itself, which
            // keeps a header tap from collapsing the group.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            return convertView;
        }

        /**
         * Holds a row's subviews so recycled rows skip findViewById.
         */
        public class ChildViewHolder {
            ListAppItemView appView;
            ImageView expandButton;
            ImageView divider;
            View detailRow;
            View deleteButton;
        }

    }


}
