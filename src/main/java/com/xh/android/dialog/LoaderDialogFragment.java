/*
 * A loading dialog that the user cannot cancel, with an optional message passed in the fragment
 * arguments under "msg". Keeping it in the arguments lets the fragment restore it when recreated.
 * initView reads it back and hands it to the loader layout.
 */
package com.xh.android.dialog;

import android.os.Bundle;

import com.xh.android.base.BaseDialogFragment;
import com.xh.android.view.DefaultLoaderLayout;
import com.xh.common.R;

public class LoaderDialogFragment extends BaseDialogFragment {
    protected DefaultLoaderLayout loaderLayout;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_dialog_loader;
    }

    public static LoaderDialogFragment newInstance() {
        return newInstance(null);
    }

    public static LoaderDialogFragment newInstance(String message) {
        Bundle args = new Bundle();
        // The key is stored even for a null message, so containsKey is true later and
        // setMessageText receives null.
        args.putString("msg", message);
        LoaderDialogFragment dialog = new LoaderDialogFragment();
        // Turning off cancelable means the back key or an outside touch will not dismiss the
        // dialog.
        dialog.setCancelable(false);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void initView() {
        super.initView();
        loaderLayout = rootView.findViewById(R.id.defaultLoaderLayout);
        if (getArguments() != null && getArguments().containsKey("msg")) {
            loaderLayout.setMessageText(getArguments().getString("msg"));
        }
    }
}
