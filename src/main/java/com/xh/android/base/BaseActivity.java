package com.xh.android.base;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.xh.android.bean.RequestFailBean;
import com.xh.android.dialog.LoaderDialogFragment;
import com.xh.android.utils.PermissionHelper;
import com.xh.android.utils.Utils;
import com.xh.common.R;

/**
 * Activity base. onCreate sets the content view from getLayoutResId(), keeps its root in
 * rootView, creates the presenter from initPresenter() and attaches this activity to it, then
 * calls initView(). The presenter is detached in onDestroy.
 */
public abstract class BaseActivity extends AppCompatActivity implements BaseView {

    private static final String TAG_PROGRESS = "BaseActivity.progress";

    protected Context context;
    /** The root view of the layout from getLayoutResId(). */
    protected View rootView;
    /** The layout's view with id titleText, or null when it has none. */
    protected TextView titleText;
    protected BasePresenter presenter;

    private LoaderDialogFragment progressDialog;

    protected abstract int getLayoutResId();

    /**
     * The presenter for this screen, or null for none.
     */
    protected BasePresenter initPresenter() {
        return null;
    }

    /**
     * Looks up views; runs at the end of onCreate's base part, before the subclass continues.
     */
    public void initView() {
    }

    /**
     * Runs once the file permissions are granted.
     */
    public void workAfterFilePermission() {
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(getLayoutResId());
        ViewGroup content = findViewById(android.R.id.content);
        rootView = content.getChildCount() > 0 ? content.getChildAt(0) : content;
        titleText = findViewById(R.id.titleText);
        presenter = initPresenter();
        if (presenter != null) {
            presenter.attachView(this);
        }
        initView();
    }

    @Override
    protected void onDestroy() {
        hideProgress();
        if (presenter != null) {
            presenter.detachView();
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    public void showProgress(String... message) {
        if (isFinishing() || getSupportFragmentManager().isStateSaved()) {
            return;
        }
        hideProgress();
        String text = message != null && message.length > 0 ? message[0] : null;
        progressDialog = LoaderDialogFragment.newInstance(text);
        progressDialog.show(getSupportFragmentManager(), TAG_PROGRESS);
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
        Utils.httpFailed(this, requestFailBean);
    }
}
