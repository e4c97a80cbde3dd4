package com.xh.android.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * Dialog base: inflates getLayoutId() into rootView, then runs initView() and initListener().
 */
public abstract class BaseDialogFragment extends DialogFragment {

    protected View rootView;

    public abstract int getLayoutId();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId(), container, false);
        initView();
        initListener();
        return rootView;
    }

    public void initView() {
    }

    public void initListener() {
    }

    /**
     * Dismisses without failing when the state is already saved, also right after show() before
     * the dialog is added; does nothing when it was never shown.
     */
    public void dismissDialog() {
        try {
            dismissAllowingStateLoss();
        } catch (IllegalStateException notShown) {
            // never handed to a FragmentManager
        }
    }

    /**
     * Shows the dialog tagged with its class name.
     */
    public void show(FragmentManager manager) {
        show(manager, getClass().getSimpleName());
    }
}
