// Stand-in for the maker's tip dialog helper (com.xh.view): when a failed request carries tip text
// (appendInfo) it shows that text in a dialog and reports that it did.
package com.xh.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextUtils;

public final class TipDialogHelper {

    private TipDialogHelper() {
    }

    /**
     * @return true when a dialog was shown; false when there is no tip text or no live activity
     */
    public static boolean showTipDialog(Activity activity, int errorCode, String appendInfo, String uploadInfo) {
        if (activity == null || activity.isFinishing() || TextUtils.isEmpty(appendInfo)) {
            return false;
        }
        new AlertDialog.Builder(activity)
                .setMessage(appendInfo)
                .setPositiveButton(android.R.string.ok, null)
                .show();
        return true;
    }
}
