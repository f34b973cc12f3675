// Stand-in for com.warkiz.widget.IndicatorSeekBar (IndicatorSeekBar library): a plain seek bar
// over [min, max] with optional ticks and tick texts, drawn as a track line, tick dots and a
// thumb with the indicator text above it. Range, progress, tick count and tick texts come from
// the isb_* layout attributes (res/values/attrs_seekbar.xml) or the setters.
package com.warkiz.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.telroto.lightcontrol.R;

/**
 * Draws the track, tick dots, tick texts and the thumb with its progress text straight onto the
 * canvas, and snaps touches and setProgress values to the nearest tick, reporting each integer
 * change to one listener. There is no indicator popup as in the library. Colours and sizes are
 * fixed, and only isb_min, isb_max, isb_ticks_count, isb_tick_texts_array and isb_progress are
 * read from attributes.
 */
public class IndicatorSeekBar extends View {
    private static final String PROGRESS = "${PROGRESS}";
    private static final String TICK_TEXT = "${TICK_TEXT}";

    private float min = 0;
    private float max = 100;
    private float progress = 0;
    private int tickCount = 0;
    private CharSequence[] tickTexts;
    private String indicatorTextFormat = PROGRESS;
    private OnSeekChangeListener listener;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    private final float textGap;

    public IndicatorSeekBar(Context context) {
        this(context, null);
    }

    public IndicatorSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IndicatorSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        thumbRadius = dp(9);
        textGap = dp(4);
        trackPaint.setColor(Color.LTGRAY);
        trackPaint.setStrokeWidth(dp(2));
        progressPaint.setColor(0xFF009688);
        progressPaint.setStrokeWidth(dp(2));
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics()));
        textPaint.setTextAlign(Paint.Align.CENTER);
        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.IndicatorSeekBar,
                    defStyleAttr, 0);
            min = array.getFloat(R.styleable.IndicatorSeekBar_isb_min, min);
            max = array.getFloat(R.styleable.IndicatorSeekBar_isb_max, max);
            tickCount = array.getInt(R.styleable.IndicatorSeekBar_isb_ticks_count, tickCount);
            tickTexts = array.getTextArray(R.styleable.IndicatorSeekBar_isb_tick_texts_array);
            progress = clamp(array.getFloat(R.styleable.IndicatorSeekBar_isb_progress, min));
            array.recycle();
        }
        setClickable(true);
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    public void setOnSeekChangeListener(OnSeekChangeListener listener) {
        this.listener = listener;
    }

    public void setIndicatorTextFormat(String format) {
        indicatorTextFormat = format;
        invalidate();
    }

    public void setMin(float min) {
        this.min = min;
        progress = clamp(progress);
        invalidate();
    }

    public void setMax(float max) {
        this.max = max;
        progress = clamp(progress);
        invalidate();
    }

    public float getMin() {
        return min;
    }

    public float getMax() {
        return max;
    }

    public void setTickCount(int tickCount) {
        this.tickCount = tickCount;
        invalidate();
    }

    public void customTickTexts(String[] tickTexts) {
        this.tickTexts = tickTexts;
        invalidate();
    }

    /**
     * Clamped to the range and moved to the nearest tick; tells the listener when the integer
     * progress changes.
     */
    public void setProgress(float progress) {
        moveTo(progress);
    }

    private float clamp(float value) {
        return Math.max(min, Math.min(max, value));
    }

    private float snap(float value) {
        value = clamp(value);
        if (tickCount >= 2 && max > min) {
            float step = (max - min) / (tickCount - 1);
            value = min + Math.round((value - min) / step) * step;
        }
        return clamp(value);
    }

    private void moveTo(float value) {
        int last = Math.round(progress);
        progress = snap(value);
        invalidate();
        if (listener != null && Math.round(progress) != last) {
            listener.onSeeking(new SeekParams(Math.round(progress)));
        }
    }

    private float trackStart() {
        return getPaddingLeft() + thumbRadius;
    }

    private float trackEnd() {
        return getWidth() - getPaddingRight() - thumbRadius;
    }

    private float thumbX() {
        float fraction = max > min ? (progress - min) / (max - min) : 0;
        return trackStart() + fraction * (trackEnd() - trackStart());
    }

    private String tickText(int index) {
        if (tickTexts != null && index >= 0 && index < tickTexts.length && tickTexts[index] != null) {
            return tickTexts[index].toString();
        }
        return null;
    }

    private String indicatorText() {
        String value = String.valueOf(Math.round(progress));
        String tick = null;
        if (tickCount >= 2 && max > min) {
            tick = tickText(Math.round((progress - min) / (max - min) * (tickCount - 1)));
        } else if (tickTexts != null) {
            tick = tickText(Math.round(progress - min));
        }
        return indicatorTextFormat.replace(PROGRESS, value).replace(TICK_TEXT, tick != null ? tick : value);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float textHeight = textPaint.getFontSpacing() + textGap;
        int height = (int) Math.ceil(getPaddingTop() + getPaddingBottom() + 2 * textHeight + 2 * thumbRadius);
        int width = (int) Math.ceil(getPaddingLeft() + getPaddingRight() + dp(160));
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float textHeight = textPaint.getFontSpacing() + textGap;
        float y = getPaddingTop() + textHeight + thumbRadius;
        float start = trackStart();
        float end = trackEnd();
        float x = thumbX();
        canvas.drawLine(start, y, end, y, trackPaint);
        canvas.drawLine(start, y, x, y, progressPaint);
        if (tickCount >= 2) {
            float spacing = (end - start) / (tickCount - 1);
            boolean textsFit = true;
            for (int i = 0; i < tickCount; i++) {
                String text = tickText(i);
                if (text != null && textPaint.measureText(text) > spacing - textGap) {
                    textsFit = false;
                }
            }
            for (int i = 0; i < tickCount; i++) {
                float tickX = start + i * spacing;
                canvas.drawCircle(tickX, y, dp(2), tickX <= x ? progressPaint : trackPaint);
                String text = tickText(i);
                if (textsFit && text != null) {
                    canvas.drawText(text, tickX, y + thumbRadius + textHeight - textGap, textPaint);
                }
            }
        }
        // The activated state (a value last written by the device) shows as a darker thumb.
        thumbPaint.setColor(isActivated() ? 0xFF00574B : 0xFF009688);
        thumbPaint.setAlpha(isEnabled() ? 255 : 96);
        canvas.drawCircle(x, y, thumbRadius, thumbPaint);
        canvas.drawText(indicatorText(), x, y - thumbRadius - textGap, textPaint);
    }

    private float progressAt(float x) {
        float width = trackEnd() - trackStart();
        float fraction = width > 0 ? (x - trackStart()) / width : 0;
        return min + Math.max(0, Math.min(1, fraction)) * (max - min);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                setPressed(true);
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                moveTo(progressAt(event.getX()));
                return true;
            case MotionEvent.ACTION_MOVE:
                moveTo(progressAt(event.getX()));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    moveTo(progressAt(event.getX()));
                    performClick();
                }
                setPressed(false);
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
