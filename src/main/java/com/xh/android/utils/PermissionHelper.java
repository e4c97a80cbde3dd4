package com.xh.android.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Storage permission gate. When READ and WRITE external storage are granted the callback runs at
 * once; otherwise they are requested and the callback runs when the activity reports the grant
 * through onRequestPermissionsResult (BaseActivity forwards it).
 */
public class PermissionHelper {

    public static final int REQUEST_CODE_FILE_PERMISSION = 0x1F1E;

    private static final String[] FILE_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private static final Map<Activity, IPermissionCallBack> PENDING = new WeakHashMap<>();

    public interface IPermissionCallBack {
        void onGranted();
    }

    public static void checkFilePermission(Activity activity, IPermissionCallBack callBack) {
        if (activity == null) {
            return;
        }
        if (hasFilePermission(activity)) {
            if (callBack != null) {
                callBack.onGranted();
            }
            return;
        }
        if (callBack != null) {
            PENDING.put(activity, callBack);
        }
        ActivityCompat.requestPermissions(activity, FILE_PERMISSIONS, REQUEST_CODE_FILE_PERMISSION);
    }

    /**
     * Runs the callback kept for this activity once every requested permission was granted.
     */
    public static void onRequestPermissionsResult(Activity activity, int requestCode, int[] grantResults) {
        if (requestCode != REQUEST_CODE_FILE_PERMISSION) {
            return;
        }
        IPermissionCallBack callBack = PENDING.remove(activity);
        if (callBack == null || grantResults == null || grantResults.length == 0) {
            return;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        callBack.onGranted();
    }

    private static boolean hasFilePermission(Activity activity) {
        for (String permission : FILE_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
