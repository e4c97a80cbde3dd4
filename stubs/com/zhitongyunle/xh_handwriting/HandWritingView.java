/*
 * Stand-in for the maker's handwriting library (com.zhitongyunle.xh_handwriting): a transparent
 * canvas that records the strokes drawn on it by touch. A pen draws free-hand strokes; the eraser
 * (action type 1) removes whole strokes it touches. getStrokes() reports them as a JSON text and
 * restoreToImage() draws such a text again. Strokes are kept in view pixels.
 *
 * Stroke text: {"strokes":[{"color":int,"width":float,"drawType":int,"points":[x0,y0,x1,y1,...]}]};
 * no strokes at all gives "".
 */
package com.zhitongyunle.xh_handwriting;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class HandWritingView extends View {

    private static final String TAG = "HandWritingView";
    /** Pen. */
    public static final int ACTION_TYPE_PEN = 0;
    /** Stroke eraser. */
    public static final int ACTION_TYPE_ERASER = 1;
    private static final float DEFAULT_WIDTH_DP = 2.5f;
    private static final float ERASER_RADIUS_DP = 12f;

    private static final class Stroke {
        final int color;
        final float width;
        final int drawType;
        final List<Float> points = new ArrayList<>();
        final Path path = new Path();

        Stroke(int color, float width, int drawType) {
            this.color = color;
            this.width = width;
            this.drawType = drawType;
        }

        void add(float x, float y) {
            if (points.isEmpty()) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
            points.add(x);
            points.add(y);
        }
    }

    private final List<Stroke> strokes = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Stroke currentStroke;
    private boolean canDraw;
    private boolean handWriteOpened;
    private int actionType = ACTION_TYPE_PEN;
    private int drawType;
    private int penColor = Color.BLACK;
    private int geometryPaintColor = Color.BLACK;
    private float penWidth;

    public HandWritingView(Context context) {
        this(context, null);
    }

    public HandWritingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HandWritingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        penWidth = DEFAULT_WIDTH_DP * getResources().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    /** Whether touches may draw; drawing also needs {@link #openHandWrite()}. */
    public void setCanDraw(boolean canDraw) {
        this.canDraw = canDraw;
        if (!canDraw) {
            currentStroke = null;
        }
    }

    /** Starts taking handwriting input. */
    public void openHandWrite() {
        handWriteOpened = true;
    }

    /** {@link #ACTION_TYPE_PEN} or {@link #ACTION_TYPE_ERASER}. */
    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    /** The line or shape kind chosen in the tool; kept with each stroke drawn after it. */
    public void setDrawType(int drawType) {
        this.drawType = drawType;
    }

    public void setPenColor(int color) {
        this.penColor = color;
    }

    /** Colour for shape strokes (a draw type other than 0). */
    public void setGeometryPaintColor(int color) {
        this.geometryPaintColor = color;
    }

    /** Pen width in pixels; 0 or less is ignored. */
    public void setPaintSizeThreshold(float size) {
        if (size > 0) {
            this.penWidth = size;
        }
    }

    /** The strokes as JSON text, or "" when nothing is drawn. */
    public String getStrokes() {
        if (strokes.isEmpty()) {
            return "";
        }
        try {
            JSONArray array = new JSONArray();
            for (Stroke stroke : strokes) {
                JSONObject item = new JSONObject();
                item.put("color", stroke.color);
                item.put("width", (double) stroke.width);
                item.put("drawType", stroke.drawType);
                JSONArray points = new JSONArray();
                for (Float value : stroke.points) {
                    points.put((double) value);
                }
                item.put("points", points);
                array.put(item);
            }
            return new JSONObject().put("strokes", array).toString();
        } catch (JSONException e) {
            Log.e(TAG, "getStrokes failed", e);
            return "";
        }
    }

    /**
     * Replaces the drawing with the strokes of a text from {@link #getStrokes()}. A text that is not
     * stroke JSON (for example a file path or URL) leaves the drawing as it is.
     */
    public void restoreToImage(String strokeText) {
        if (strokeText == null || strokeText.trim().isEmpty()) {
            return;
        }
        List<Stroke> restored = new ArrayList<>();
        try {
            JSONArray array = new JSONObject(strokeText).getJSONArray("strokes");
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                Stroke stroke = new Stroke(item.optInt("color", Color.BLACK),
                        (float) item.optDouble("width", penWidth), item.optInt("drawType", 0));
                JSONArray points = item.getJSONArray("points");
                for (int p = 0; p + 1 < points.length(); p += 2) {
                    stroke.add((float) points.getDouble(p), (float) points.getDouble(p + 1));
                }
                restored.add(stroke);
            }
        } catch (JSONException e) {
            Log.w(TAG, "restoreToImage: not stroke data, ignored");
            return;
        }
        strokes.clear();
        strokes.addAll(restored);
        currentStroke = null;
        invalidate();
    }

    /** Removes the last stroke; false when there is none. */
    public boolean revoke() {
        if (strokes.isEmpty()) {
            return false;
        }
        strokes.remove(strokes.size() - 1);
        invalidate();
        return true;
    }

    /** Removes every stroke. */
    public void clear() {
        strokes.clear();
        currentStroke = null;
        invalidate();
    }

    /** Stops input and drops the strokes. */
    public void release() {
        canDraw = false;
        handWriteOpened = false;
        clear();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!canDraw || !handWriteOpened || !isEnabled()) {
            return super.onTouchEvent(event);
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                ViewParent parent = getParent();
                if (parent != null) {
                    // Keep a scrolling parent from taking the stroke over.
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                if (actionType == ACTION_TYPE_ERASER) {
                    eraseAt(x, y);
                } else {
                    int color = drawType == 0 ? penColor : geometryPaintColor;
                    currentStroke = new Stroke(color, penWidth, drawType);
                    currentStroke.add(x, y);
                    strokes.add(currentStroke);
                }
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_MOVE:
                if (actionType == ACTION_TYPE_ERASER) {
                    eraseAt(x, y);
                } else if (currentStroke != null) {
                    for (int h = 0; h < event.getHistorySize(); h++) {
                        currentStroke.add(event.getHistoricalX(h), event.getHistoricalY(h));
                    }
                    currentStroke.add(x, y);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (currentStroke != null) {
                    if (currentStroke.points.size() == 2) {
                        // A tap leaves a dot.
                        currentStroke.add(x + 0.1f, y + 0.1f);
                    }
                    currentStroke = null;
                }
                invalidate();
                return true;
            default:
                return true;
        }
    }

    private void eraseAt(float x, float y) {
        float radius = ERASER_RADIUS_DP * getResources().getDisplayMetrics().density;
        float limit = radius * radius;
        for (int i = strokes.size() - 1; i >= 0; i--) {
            List<Float> points = strokes.get(i).points;
            for (int p = 0; p + 1 < points.size(); p += 2) {
                float dx = points.get(p) - x;
                float dy = points.get(p + 1) - y;
                if (dx * dx + dy * dy <= limit) {
                    strokes.remove(i);
                    break;
                }
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Stroke stroke : strokes) {
            paint.setColor(stroke.color);
            paint.setStrokeWidth(stroke.width);
            canvas.drawPath(stroke.path, paint);
        }
    }
}
