/*
 * WebView that forwards every scroll position change to an optional listener.
 */
package com.xh.aitutor.topictraining.view

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView
import com.tencent.matrix.trace.core.AppMethodBeat

class OverviewWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : WebView(context, attrs, defStyleAttr) {

    /**
     * Receives the new horizontal and vertical scroll offsets, not the old ones; when it is null,
     * scroll changes are not reported.
     */
    var onScrollChangedListener: ((scrollX: Int, scrollY: Int) -> Unit)? = null

    init {
        AppMethodBeat.i(1429)
        AppMethodBeat.o(1429)
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        AppMethodBeat.i(1436)
        super.onScrollChanged(l, t, oldl, oldt)
        onScrollChangedListener?.invoke(l, t)
        AppMethodBeat.o(1436)
    }
}
