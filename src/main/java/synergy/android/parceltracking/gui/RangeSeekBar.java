/*
 * Draws a grey track with a coloured segment and two round thumbs between hours 0 and 24. On
 * ACTION_DOWN, onTouchEvent picks the nearer thumb. moveTo then turns the finger's x into an hour
 * using the same toX layout that onDraw uses, and the setters clamp that hour. Depending on
 * notifyWhileDragging, the listener hears either each change of hour or only the release.
 */
package synergy.android.parceltracking.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Two thumbs over the whole hours 0..24. The thumb nearer to the finger follows it; the minimum
 * never passes the maximum.
 */
public class RangeSeekBar extends View {

    public interface OnRangeSeekBarChangeListener {
        void onRangeSeekBarValuesChanged(RangeSeekBar bar, int minValue, int maxValue);
    }

    /**
     * The scale's top value; every x position is a fraction of it.
     */
    private static final int MAX_VALUE = 24;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    private int minValue = 0;
    private int maxValue = MAX_VALUE;
    private boolean draggingMin;
    private boolean notifyWhileDragging;
    private OnRangeSeekBarChangeListener listener;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Twelve density-independent pixels. At density 2 the radius is 24 px and the line is 8 px
        // thick.
        thumbRadius = 12 * getResources().getDisplayMetrics().density;
        paint.setStrokeWidth(thumbRadius / 3);
    }

    public void setNotifyWhileDragging(boolean notifyWhileDragging) {
        this.notifyWhileDragging = notifyWhileDragging;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener listener) {
        this.listener = listener;
    }

    public int getSelectedMinValue() {
        return minValue;
    }

    public int getSelectedMaxValue() {
        return maxValue;
    }

    public void setSelectedMinValue(int value) {
        // Keeps 0 <= min <= max. With max at 18, a value of 20 gives 18 and a value of -3 gives 0.
        minValue = Math.max(0, Math.min(value, maxValue));
        invalidate();
    }

    public void setSelectedMaxValue(int value) {
        maxValue = Math.min(MAX_VALUE, Math.max(value, minValue));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is three thumb radii plus vertical padding, and resolveSize lets the parent's
        // limits win.
        int height = (int) (3 * thumbRadius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // This is the vertical centre of the area inside the padding.
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(toX(0), y, toX(MAX_VALUE), y, paint);
        paint.setColor(0xFF00796B);
        canvas.drawLine(toX(minValue), y, toX(maxValue), y, paint);
        canvas.drawCircle(toX(minValue), y, thumbRadius, paint);
        canvas.drawCircle(toX(maxValue), y, thumbRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // On a tie (both thumbs at one hour) the side of the finger decides.
                float toMin = Math.abs(x - toX(minValue));
                float toMax = Math.abs(x - toX(maxValue));
                // Example: with both thumbs at hour 12, a touch left of them drags the minimum and
                // a touch right of them drags the maximum.
                draggingMin = toMin < toMax || toMin == toMax && x < toX(minValue);
                // This keeps a scrolling parent from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                // Fall through: the thumb jumps to the finger.
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                boolean moved = moveTo(x);
                boolean up = event.getActionMasked() == MotionEvent.ACTION_UP;
                // With notifyWhileDragging on, each move to another hour notifies, including the
                // jump on ACTION_DOWN. With it off, only ACTION_UP notifies, even when nothing
                // changed.
                if (notifyWhileDragging ? moved : up) {
                    notifyListener();
                }
                // Consuming the event keeps the move and up events coming to this view.
                // ACTION_CANCEL goes to the default branch.
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * Returns whether the dragged thumb moved to another hour.
     */
    private boolean moveTo(float x) {
        float width = toX(MAX_VALUE) - toX(0);
        // Example: with 480 px between toX(0) and toX(24), a finger 250 px right of toX(0) gives
        // 250*24/480 = 12.5, which rounds to 13. Positions off the track are clamped by the
        // setters.
        int value = Math.round((x - toX(0)) * MAX_VALUE / width);
        int oldMin = minValue;
        int oldMax = maxValue;
        if (draggingMin) {
            setSelectedMinValue(value);
        } else {
            setSelectedMaxValue(value);
        }
        return minValue != oldMin || maxValue != oldMax;
    }

    private void notifyListener() {
        if (listener != null) {
            listener.onRangeSeekBarValuesChanged(this, minValue, maxValue);
        }
    }

    private float toX(int value) {
        // The track is inset by one thumb radius, so thumbs at 0 and 24 stay whole. Example: view
        // width 540, no padding, radius 30 gives left 30 and width 480, so hour 6 is at x = 30 +
        // 6*480/24 = 150.
        float left = getPaddingLeft() + thumbRadius;
        float width = getWidth() - getPaddingRight() - thumbRadius - left;
        return left + value * width / MAX_VALUE;
    }
}
