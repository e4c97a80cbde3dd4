/*
 * Stand-in for the maker's handwriting tool library (com.xh.handwritingtool): a tool bar for the
 * handwriting canvases: pen, eraser, three pen colours and an undo button. Each change is applied
 * to the bound canvases and handed to the registered observers as a HandWritingToolMoreConfig.
 * The maker's area tools are not part of this stand-in.
 */
package com.xh.handwritingtool.weiget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xh.handwritingtool.bean.HandWritingToolMoreConfig;
import com.zhitongyunle.xh_handwriting.HandWritingView;

import java.util.ArrayList;
import java.util.List;

public class HandWritingToolView extends LinearLayout {

    /** Told about every change of the tool settings. */
    public interface ToolConfigChangeObserver {
        void onToolConfigChanged(HandWritingToolMoreConfig config);
    }

    private static final int TOOL_PEN = 0;
    private static final int TOOL_ERASER = 1;
    private static final int[] PEN_COLORS = {Color.BLACK, Color.rgb(0xD3, 0x2F, 0x2F), Color.rgb(0x19, 0x76, 0xD2)};
    private static final String[] PEN_COLOR_NAMES = {"黑", "红", "蓝"};
    private static final int SELECTED_BG = Color.rgb(0xBB, 0xDE, 0xFB);
    private static final int NORMAL_BG = Color.rgb(0xEE, 0xEE, 0xEE);

    private final List<ToolConfigChangeObserver> observers = new ArrayList<>();
    private final List<HandWritingView> handWritingViews = new ArrayList<>();
    private final TextView penButton;
    private final TextView eraserButton;
    private final TextView[] colorButtons = new TextView[PEN_COLORS.length];
    private final TextView revokeButton;
    private int selectToolIndex = TOOL_PEN;
    private int penColor = PEN_COLORS[0];

    public HandWritingToolView(Context context) {
        this(context, null);
    }

    public HandWritingToolView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        penButton = addButton("笔", v -> selectTool(TOOL_PEN));
        eraserButton = addButton("橡皮", v -> selectTool(TOOL_ERASER));
        for (int i = 0; i < PEN_COLORS.length; i++) {
            final int color = PEN_COLORS[i];
            colorButtons[i] = addButton(PEN_COLOR_NAMES[i], v -> selectColor(color));
            colorButtons[i].setTextColor(color);
        }
        revokeButton = addButton("撤销", v -> revoke());
        refreshButtons();
    }

    private TextView addButton(String text, View.OnClickListener listener) {
        TextView button = new TextView(getContext());
        float density = getResources().getDisplayMetrics().density;
        int padH = (int) (10 * density);
        int padV = (int) (6 * density);
        button.setText(text);
        button.setTextSize(14);
        button.setTextColor(Color.rgb(0x21, 0x21, 0x21));
        button.setGravity(Gravity.CENTER);
        button.setPadding(padH, padV, padH, padV);
        button.setOnClickListener(listener);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.setMargins((int) (4 * density), 0, (int) (4 * density), 0);
        addView(button, params);
        return button;
    }

    /** Back to the black pen. */
    public void resetUI() {
        selectToolIndex = TOOL_PEN;
        penColor = PEN_COLORS[0];
        refreshButtons();
        dispatchConfig();
    }

    public void setRevokeBtnVisibility(boolean visible) {
        revokeButton.setVisibility(visible ? VISIBLE : GONE);
    }

    /** This stand-in has no area tools, so there is no button to show or hide. */
    public void setAreaOperationBtnVisibility(boolean visible) {
    }

    public void registerToolConfigChangeObserver(ToolConfigChangeObserver observer) {
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    /** The current settings (a fresh copy). */
    public HandWritingToolMoreConfig getHandWritingConfig() {
        HandWritingToolMoreConfig config = new HandWritingToolMoreConfig();
        config.setSelectToolIndex(selectToolIndex);
        config.setPenColorRes(penColor);
        return config;
    }

    /**
     * The canvases this bar works on; an empty list detaches it. With openHandWrite the canvases
     * are also switched on for drawing.
     */
    public void setHandWritingViews(List<? extends HandWritingView> views, boolean openHandWrite) {
        handWritingViews.clear();
        if (views != null) {
            handWritingViews.addAll(views);
        }
        for (HandWritingView view : handWritingViews) {
            applyTo(view);
            if (openHandWrite) {
                view.setCanDraw(true);
                view.openHandWrite();
            }
        }
    }

    private void selectTool(int tool) {
        selectToolIndex = tool;
        refreshButtons();
        dispatchConfig();
    }

    private void selectColor(int color) {
        penColor = color;
        selectToolIndex = TOOL_PEN;
        refreshButtons();
        dispatchConfig();
    }

    private void revoke() {
        for (int i = handWritingViews.size() - 1; i >= 0; i--) {
            if (handWritingViews.get(i).revoke()) {
                return;
            }
        }
    }

    private void applyTo(HandWritingView view) {
        view.setActionType(selectToolIndex == TOOL_ERASER ? HandWritingView.ACTION_TYPE_ERASER
                : HandWritingView.ACTION_TYPE_PEN);
        view.setPenColor(penColor);
        view.setGeometryPaintColor(penColor);
    }

    private void dispatchConfig() {
        for (HandWritingView view : handWritingViews) {
            applyTo(view);
        }
        for (ToolConfigChangeObserver observer : new ArrayList<>(observers)) {
            observer.onToolConfigChanged(getHandWritingConfig());
        }
    }

    private void refreshButtons() {
        setSelected(penButton, selectToolIndex == TOOL_PEN);
        setSelected(eraserButton, selectToolIndex == TOOL_ERASER);
        for (int i = 0; i < PEN_COLORS.length; i++) {
            setSelected(colorButtons[i], selectToolIndex == TOOL_PEN && penColor == PEN_COLORS[i]);
        }
    }

    private void setSelected(TextView button, boolean selected) {
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(6 * getResources().getDisplayMetrics().density);
        background.setColor(selected ? SELECTED_BG : NORMAL_BG);
        button.setBackground(background);
        button.setSelected(selected);
    }
}
