/*
 * A two-button alert dialog configured through chained setters before its views exist. initView
 * then copies the stored texts and hide flags onto the layout's views. Because the setters only
 * assign fields, a change made after initView has run never reaches the views. Cancel and confirm
 * clicks both go through onClick, which may dismiss first and then calls the matching listener.
 */
package com.xh.android.dialog;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.xh.android.base.BaseDialogFragment;
import com.xh.common.R;

public class AlertDialogFragment extends BaseDialogFragment implements View.OnClickListener {
    TextView titleText;
    TextView contentText;
    TextView cancelText;
    TextView confirmText;
    View titleLine;
    View vLine;

    private String strTitle;
    private String strContent;
    private String strCancelText;
    private String strConfirmText;

    private boolean isHideCancel = false;
    private boolean isHideConfirm = false;
    private boolean isHideTitle = false;
    /**
     * Defaults to true, so any button click closes the dialog unless setClickDismiss(false) is
     * called.
     */
    private boolean isClickDismiss = true;

    private View.OnClickListener onConfirmClickListener;
    private View.OnClickListener onCancelClickListener;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_dialog_alert;
    }

    @Override
    public void initView() {
        super.initView();
        titleText = rootView.findViewById(R.id.titleText);
        contentText = rootView.findViewById(R.id.contentText);
        cancelText = rootView.findViewById(R.id.cancelText);
        confirmText = rootView.findViewById(R.id.confirmText);
        titleLine = rootView.findViewById(R.id.titleLine);
        vLine = rootView.findViewById(R.id.vLine);


        // titleLine is hidden along with the title and left as the layout defines it otherwise.
        if (isHideTitle) {
            titleLine.setVisibility(View.GONE);
        }

        // A null or empty string leaves the layout's own text in place. For example, never calling
        // setConfirmText keeps the layout's default confirm label.
        bindTextView(titleText, strTitle, isHideTitle);
        bindTextView(confirmText, strConfirmText, isHideConfirm);
        bindTextView(cancelText, strCancelText, isHideCancel);

        // vLine shows only while both buttons are visible; hiding either one removes it.
        if (isHideCancel || isHideConfirm) {
            vLine.setVisibility(View.GONE);
        }

        // Unlike the title and buttons, content is set even when null or empty, which replaces any
        // text the layout gave it.
        contentText.setText(strContent);

    }

    @Override
    public void initListener() {
        super.initListener();
        // Needs initView to have run first, because the button fields are only assigned there.
        cancelText.setOnClickListener(this);
        confirmText.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Dismissal comes before the listener call. With setClickDismiss(false) the dialog stays
        // open unless the listener closes it.
        if (isClickDismiss) {
            dismissDialog();
        }
        if (id == R.id.cancelText) {
            if (onCancelClickListener != null) {
                onCancelClickListener.onClick(view);
            }
        } else if (id == R.id.confirmText) {
            if (onConfirmClickListener != null) {
                onConfirmClickListener.onClick(view);
            }
        }
    }

    /**
     * A hidden view becomes GONE without its text being touched. A visible view gets new text only
     * when the string is non-empty.
     */
    private void bindTextView(TextView textView, String text, boolean isHide) {
        if (isHide) {
            textView.setVisibility(View.GONE);
        } else {
            if (!TextUtils.isEmpty(text)) {
                textView.setText(text);
            }
        }
    }

    public AlertDialogFragment setTitle(String strTitle) {
        this.strTitle = strTitle;
        return this;
    }

    public AlertDialogFragment setContent(String strContent) {
        this.strContent = strContent;
        return this;
    }

    public AlertDialogFragment setCancelText(String strCancelText) {
        this.strCancelText = strCancelText;
        return this;
    }

    public AlertDialogFragment setConfirmText(String strConfirmText) {
        this.strConfirmText = strConfirmText;
        return this;
    }

    public AlertDialogFragment setHideCancel(boolean hideCancel) {
        isHideCancel = hideCancel;
        return this;
    }

    public AlertDialogFragment setHideConfirm(boolean hideConfirm) {
        isHideConfirm = hideConfirm;
        return this;
    }

    public AlertDialogFragment setHideTitle(boolean hideTitle) {
        isHideTitle = hideTitle;
        return this;
    }

    public AlertDialogFragment setClickDismiss(boolean clickDismiss) {
        isClickDismiss = clickDismiss;
        return this;
    }

    public AlertDialogFragment setOnConfirmClickListener(View.OnClickListener confirmClickListener) {
        this.onConfirmClickListener = confirmClickListener;
        return this;
    }

    public AlertDialogFragment setOnCancelClickListener(View.OnClickListener cancelClickListener) {
        this.onCancelClickListener = cancelClickListener;
        return this;
    }
}
