/*
 * Lets the user pick one or more problems with an app from a fixed string array, shown as a
 * three-column grid, and submit them as a report. Tapping a problem toggles it in
 * selectedProblems, and the title bar's submit view is enabled only while at least one problem is
 * selected. onClick turns the selection into 1-based codes by position in problemOptions and sends
 * them through AppManager.reportAppProblem. A progress dialog appears only if the request is still
 * running after 400 ms. On success the user sees a toast and the hosting activity finishes; on
 * failure the user sees a toast and can submit again. setAppInfo must be called before a submit,
 * because onClick reads appInfo.id.
 */
package com.zaltator.android.appstore.view.fragment;

import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.zaltator.android.appstore.R;
import com.zaltator.android.appstore.account.CloudAccountManager;
import com.zaltator.android.appstore.manager.AppManager;
import com.zaltator.android.appstore.manager.NetworkMonitor;
import com.zaltator.android.appstore.manager.StatusCallback;
import com.zaltator.android.appstore.model.AppInfo;
import com.zaltator.android.appstore.utils.AppStoreUtils;
import com.zaltator.android.appstore.view.WaitingView;
import com.zaltator.android.appstore.view.dialog.ProgressDialog2;
import com.zaltator.android.appstore.view.widget.ReportTextView;

import java.util.ArrayList;

public class AppDetailReportFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Static, so every instance shares it. The report codes are positions in this list, so its
     * order must match the resource array.
     */
    private static final ArrayList<String> problemOptions = new ArrayList();
    private RecyclerAdapter adapter;
    private AppInfo appInfo;
    private OnProblemClickListener problemClickListener;
    private RecyclerView recyclerView;
    /**
     * Keeps the selection in tap order, and the codes are sent in that order.
     */
    private ArrayList<String> selectedProblems = new ArrayList();
    /**
     * Blocks a second submit while one is running. The delayed dialog task also reads it to decide
     * whether to show the dialog.
     */
    private boolean submitting;
    private ProgressDialog2 loadingDialog;
    private ViewGroup rootView;
    private WaitingView waitingView;

    public interface OnProblemClickListener {
        void onProblemClick(String problem);
    }

    /**
     * Adds half the spacing on every side of each cell, so two neighbouring cells are a full
     * spacing apart and the outer edges get half. For example, a 20 px dimension gives 10 px per
     * side.
     */
    private class SpaceItemDecoration extends RecyclerView.ItemDecoration {
        private final int halfSpacing;

        public SpaceItemDecoration(Resources resources, int spacingResId) {
            // Integer division rounds down, so an odd size such as 15 px gives 7 px per side.
            this.halfSpacing = resources.getDimensionPixelSize(spacingResId) / 2;
        }

        @Override
        public void getItemOffsets(Rect rect, View view, RecyclerView recyclerView, RecyclerView.State state) {
            rect.set(this.halfSpacing, this.halfSpacing, this.halfSpacing, this.halfSpacing);
        }
    }

    private class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.RecyclerViewHolder> {
        private ArrayList<String> items = null;

        public class RecyclerViewHolder extends RecyclerView.ViewHolder {
            public ReportTextView textView;

            public RecyclerViewHolder(View view) {
                super(view);
                this.textView = (ReportTextView) view;
            }
        }

        public void setItems(ArrayList<String> arrayList) {
            this.items = arrayList;
            notifyDataSetChanged();
        }

        @Override
        public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.report_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerViewHolder recyclerViewHolder, int position) {
            ReportTextView reportTextView = recyclerViewHolder.textView;
            reportTextView.setText(this.items.get(position));
            // Calls setClicked with the value that getClicked returns.
            reportTextView.setClicked(reportTextView.getClicked());
            reportTextView.setOnClickListener(AppDetailReportFragment.this.problemClickListener);
        }

        @Override
        public int getItemCount() {
            // Reports zero items until setItems has been called.
            return this.items != null ? this.items.size() : 0;
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        super.onCreateView(layoutInflater, viewGroup, bundle);
        this.rootView = (ViewGroup) layoutInflater.inflate(R.layout.report_layout, viewGroup, false);
        initViews();
        loadProblemOptions();
        return this.rootView;
    }

    private void initViews() {
        initWaitingView();
        this.recyclerView = (RecyclerView) this.rootView.findViewById(R.id.recyclerview);
        this.adapter = new RecyclerAdapter();
        // Lays the problems out three to a row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 3);
        this.recyclerView.addItemDecoration(new SpaceItemDecoration(getResources(), R.dimen.dp10));
        this.recyclerView.setLayoutManager(gridLayoutManager);
        this.recyclerView.setAdapter(this.adapter);
        this.problemClickListener = new OnProblemClickListener() {
            @Override
            public void onProblemClick(String problem) {
                // Toggles the problem: a second tap on the same text removes it. Because problem
                // is a String, remove(Object) is the overload called, so the item is removed by
                // value and not by index.
                if (AppDetailReportFragment.this.selectedProblems.contains(problem)) {
                    AppDetailReportFragment.this.selectedProblems.remove(problem);
                } else {
                    AppDetailReportFragment.this.selectedProblems.add(problem);
                }
                AppDetailReportFragment.this.updateSubmitState();
            }
        };
        // Sets the initial state: nothing is selected yet, so the submit view starts disabled.
        updateSubmitState();
    }

    private void updateSubmitState() {
        // The submit view belongs to the activity's title bar, not to this fragment's layout, so
        // it may be missing; when it is null, nothing changes.
        View submitView = getActivity().findViewById(R.id.as_title_bar_subbmit_textview);
        if (submitView != null) {
            submitView.setEnabled(!this.selectedProblems.isEmpty());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void initWaitingView() {
        this.waitingView = (WaitingView) this.rootView.findViewById(R.id.as_wait_view);
        // Shows either a loading message or a network error. loadProblemOptions hides this view
        // straight after, because the options come from local resources.
        if (NetworkMonitor.getInstance().isNetworkConnected()) {
            this.waitingView.showMessage(getString(R.string.as_list_loading_prompt));
        } else {
            this.waitingView.showError(getString(R.string.as_network_unavailable));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void loadProblemOptions() {
        // Clearing first stops a repeated onCreateView from appending the options again, which
        // would leave duplicates in problemOptions.
        problemOptions.clear();
        String[] stringArray = getResources().getStringArray(R.array.as_app_problems);
        // The adapter gets its own list, separate from the static one.
        ArrayList arrayList = new ArrayList();
        for (String option : stringArray) {
            problemOptions.add(option);
            arrayList.add(option);
        }
        showProblems(arrayList);
        if (this.waitingView != null) {
            this.waitingView.setVisibility(View.GONE);
        }
    }

    private void showProblems(ArrayList<String> arrayList) {
        this.adapter.setItems(arrayList);
    }

    public void setAppInfo(AppInfo appInfo) {
        this.appInfo = appInfo;
    }

    @Override
    public void onClick(View view) {
        if (!this.selectedProblems.isEmpty() && !this.submitting) {
            this.submitting = true;
            // For example, with the options [A, B, C] and the selection [C, A], the codes are [3,
            // 1].
            int[] problemCodes = new int[this.selectedProblems.size()];
            // Problem codes are 1-based positions in the options list
            for (int i = 0; i < problemCodes.length; i++) {
                problemCodes[i] = problemOptions.indexOf(this.selectedProblems.get(i)) + 1;
            }
            // Show the progress dialog only if the submission is still running after 400 ms
            AppStoreUtils.postToMainThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    // The dialog is skipped if the view is gone, the activity is null, or the
                    // callback has already cleared submitting within the 400 ms.
                    if (!AppDetailReportFragment.this.isViewDetached() && AppDetailReportFragment.this.getActivity() != null && AppDetailReportFragment.this.submitting) {
                        AppDetailReportFragment.this.loadingDialog = ProgressDialog2.show(AppDetailReportFragment.this.getActivity(), null, AppDetailReportFragment.this.getString(R.string.as_submitting));
                    }
                }
            }, 400);
            // The report carries the app id and the current account's details in these fields.
            // reportAppProblem receives the app id again, the kind 1 (the score screen passes 0)
            // and the problem codes.
            AppManager.ProblemReport problemReport = new AppManager.ProblemReport();
            CloudAccountManager accountManager = CloudAccountManager.getInstance();
            // Integer.valueOf throws NumberFormatException if the id is not a decimal integer.
            problemReport.type = Integer.valueOf(this.appInfo.id);
            problemReport.content = accountManager.getAccountId();
            problemReport.email = accountManager.getDisplayName();
            problemReport.contact = accountManager.getAccount();
            problemReport.title = accountManager.getAccessToken();
            AppManager.getInstance().reportAppProblem(this.appInfo.id, 1, problemReport, problemCodes, new StatusCallback() {
                @Override
                public void reportStatus(String compName, String eventKey, int status, int progress, boolean explicit) {
                    // Cleared first, so the delayed task will not open a dialog after this point,
                    // and a failed report can be sent again.
                    AppDetailReportFragment.this.submitting = false;
                    if (!AppDetailReportFragment.this.isViewDetached()) {
                        // The dialog exists only if the response came after the 400 ms delay.
                        if (AppDetailReportFragment.this.loadingDialog != null && AppDetailReportFragment.this.loadingDialog.isShowing()) {
                            AppDetailReportFragment.this.loadingDialog.dismiss();
                            loadingDialog = null;
                        }
                        Toast.makeText(AppDetailReportFragment.this.getContext(), AppDetailReportFragment.this.getResources().getString(R.string.as_report_success), Toast.LENGTH_SHORT).show();
                        // Only a success closes the screen; on failure the selection stays so the
                        // user can retry.
                        AppDetailReportFragment.this.getActivity().finish();
                    }
                }

                @Override
                public void reportFailure(String compName, String eventKey, Throwable e, int status, String msg) {
                    AppDetailReportFragment.this.submitting = false;
                    if (!AppDetailReportFragment.this.isViewDetached()) {
                        if (AppDetailReportFragment.this.loadingDialog != null && AppDetailReportFragment.this.loadingDialog.isShowing()) {
                            AppDetailReportFragment.this.loadingDialog.dismiss();
                            loadingDialog = null;
                        }
                        Toast.makeText(AppDetailReportFragment.this.getContext(), AppDetailReportFragment.this.getResources().getString(R.string.as_report_failed), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }
}
