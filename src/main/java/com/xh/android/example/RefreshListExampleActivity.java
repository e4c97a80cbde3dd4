package com.xh.android.example;

import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import com.xh.android.base.BasePresenter;
import com.xh.android.dialog.AlertDialogFragment;
import com.xh.android.refresh.BaseRefreshAbsListActivity;
import com.xh.android.refresh.presenter.BaseRefreshListPresenter;
import com.xh.android.refresh.view.BaseRefreshListView;
import com.xh.common.R;
import com.xh.common.utils.yunzuoye.HwUtils;
import com.xh.common.utils.yunzuoye.IDataPack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * README example of the shared module: a refresh list of the records of the handwriting data file
 * named by the extra "hw" (read with HwUtils; a pull reads it again) and an AlertDialogFragment
 * that counts them.
 */
public class RefreshListExampleActivity extends BaseRefreshAbsListActivity<BaseRefreshListView<String>, RefreshListExampleActivity.HandwritingPresenter, String> {

    private ArrayAdapter<String> rows;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_refresh_list;
    }

    @Override
    protected BasePresenter initPresenter() {
        return new HandwritingPresenter(getIntent().getStringExtra("hw"));
    }

    @Override
    protected ListAdapter createAdapter() {
        rows = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        return rows;
    }

    @Override
    public void initView() {
        super.initView();
        ((HandwritingPresenter) presenter).onRefresh();
        rootView.post(() -> new AlertDialogFragment()
                .setTitle("手写数据")
                .setContent("读到 " + rows.getCount() + " 条手写记录，下拉列表可重新读取")
                .setHideCancel(true)
                .show(getSupportFragmentManager()));
    }

    public static class HandwritingPresenter extends BaseRefreshListPresenter<BaseRefreshListView<String>> {

        private final String path;

        HandwritingPresenter(String path) {
            this.path = path;
        }

        @Override
        public void onRefresh() {
            List<String> records = new ArrayList<>();
            Map<String, IDataPack> read = HwUtils.INSTANCE.read(path);
            if (read != null) {
                for (Map.Entry<String, IDataPack> record : read.entrySet()) {
                    records.add(record.getKey() + "  " + record.getValue().getStuDoing());
                }
            }
            mView.refreshComplete(records);
        }

        /** The file is one page. */
        @Override
        public void onRefresh(int page) {
            mView.refreshComplete(Collections.emptyList());
        }
    }
}
