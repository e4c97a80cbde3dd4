// Stand-in for the maker's common module fragment base (com.xh.common.base1): creates the presenter
// from initPresenter() and attaches the fragment to it, reads arguments through getBundleData(),
// inflates layoutId() into mRootView, and shows progress and request failures for its views.
package com.xh.common.base1;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.xh.android.base.BasePresenter;
import com.xh.android.base.BaseView;
import com.xh.android.bean.RequestFailBean;
import com.xh.android.dialog.LoaderDialogFragment;
import com.xh.android.utils.Utils;

public abstract class BaseFragment extends Fragment implements BaseView {

    private static final String TAG_PROGRESS = "BaseFragment.progress";

    protected View mRootView;
    protected BasePresenter presenter;

    private LoaderDialogFragment progressDialog;

    protected abstract int layoutId();

    protected abstract BasePresenter initPresenter();

    /** Reads getArguments(); runs in onCreate before the presenter is created. */
    protected abstract void getBundleData();

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getBundleData();
        presenter = initPresenter();
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(layoutId(), container, false);
        return mRootView;
    }

    @Override
    public void onDestroy() {
        hideProgress();
        if (presenter != null) {
            presenter.detachView();
        }
        super.onDestroy();
    }

    @Override
    public void showProgress(String... message) {
        if (!isAdded()) {
            return;
        }
        FragmentManager manager = getChildFragmentManager();
        if (manager.isStateSaved()) {
            return;
        }
        hideProgress();
        String text = message != null && message.length > 0 ? message[0] : null;
        progressDialog = LoaderDialogFragment.newInstance(text);
        progressDialog.show(manager, TAG_PROGRESS);
    }

    @Override
    public void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismissDialog();
            progressDialog = null;
        }
    }

    @Override
    public void httpFailed(RequestFailBean requestFailBean) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            Utils.httpFailed(activity, requestFailBean);
        }
    }
}
