/*
 * Stand-in for the maker's question-type library (com.xh.questiontype): sizing of the handwriting
 * canvases inside a question view.
 */
package com.xh.questiontype.factor;

import android.view.ViewGroup;

import com.zhitongyunle.xh_handwriting.HandWritingView;

public class QTHandWriteViewFactor {

    /** Gives the canvas a fixed height in pixels and lays it out again. */
    public static void resetHandWritingHeight(HandWritingView view, int height) {
        if (view == null) {
            return;
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        } else {
            params.height = height;
        }
        view.setLayoutParams(params);
        view.setMinimumHeight(height);
        view.requestLayout();
    }
}
