/*
 * Stand-in for the maker's question-type library (com.xh.questiontype): handwriting settings for the
 * canvases inside a question view, and how they are applied.
 */
package com.xh.questiontype;

import com.zhitongyunle.xh_handwriting.HandWritingView;

public class QTHWHelper {

    /** Handwriting settings; -1 (or a null draw type) leaves a canvas setting as it is. */
    public static class HWConfig {
        private Integer drawType;
        private int penColor = -1;
        private int geometryPaintColor = -1;
        private float paintSizeThreshold = -1f;
        /** 0 pen, 1 eraser. */
        private int actionType;

        public HWConfig() {
        }

        public Integer getDrawType() {
            return drawType;
        }

        public void setDrawType(Integer drawType) {
            this.drawType = drawType;
        }

        public int getPenColor() {
            return penColor;
        }

        public void setPenColor(int penColor) {
            this.penColor = penColor;
        }

        public int getGeometryPaintColor() {
            return geometryPaintColor;
        }

        public void setGeometryPaintColor(int geometryPaintColor) {
            this.geometryPaintColor = geometryPaintColor;
        }

        public float getPaintSizeThreshold() {
            return paintSizeThreshold;
        }

        public void setPaintSizeThreshold(float paintSizeThreshold) {
            this.paintSizeThreshold = paintSizeThreshold;
        }

        public int getActionType() {
            return actionType;
        }

        public void setActionType(int actionType) {
            this.actionType = actionType;
        }
    }

    /** Applies the settings to one canvas. */
    public static void apply(HandWritingView view, HWConfig config) {
        if (view == null || config == null) {
            return;
        }
        view.setActionType(config.getActionType());
        if (config.getDrawType() != null) {
            view.setDrawType(config.getDrawType());
        }
        if (config.getPenColor() != -1) {
            view.setPenColor(config.getPenColor());
        }
        if (config.getGeometryPaintColor() != -1) {
            view.setGeometryPaintColor(config.getGeometryPaintColor());
        }
        if (config.getPaintSizeThreshold() > 0) {
            view.setPaintSizeThreshold(config.getPaintSizeThreshold());
        }
    }
}
