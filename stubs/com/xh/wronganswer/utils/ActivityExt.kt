// Stand-in for the wrong-answer module's activity helpers (com.xh.wronganswer.utils).
package com.xh.wronganswer.utils

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * Starts clazz with bundle as its extras and waits for its result under requestCode.
 */
fun Activity.openActivity(clazz: Class<*>, bundle: Bundle?, requestCode: Int) {
    val intent = Intent(this, clazz)
    bundle?.let { intent.putExtras(it) }
    startActivityForResult(intent, requestCode)
}
