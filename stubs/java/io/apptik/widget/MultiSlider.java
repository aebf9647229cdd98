/*
 * Stand-in for the apptik MultiSlider widget (io.apptik.widget.MultiSlider), whose version with
 * this listener API is not to be had. Written from CutFile's calls: a slider with three thumbs on
 * one track, each with its value and maximum, that tells a listener of value changes and drags.
 */
package io.apptik.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class MultiSlider extends View {

    public interface OnThumbValueChangeListener {
        void onValueChanged(MultiSlider multiSlider, Thumb thumb, int thumbIndex, int value, boolean fromUser);

        void onStartTrackingTouch(MultiSlider multiSlider, Thumb thumb, int thumbIndex, int value);

        void onStopTrackingTouch(MultiSlider multiSlider, Thumb thumb, int thumbIndex, int value);
    }

    public class Thumb {
        private int value;
        private int max = 100;
        private Drawable drawable;
        private boolean invisible;

        public void setThumb(Drawable thumb) {
            drawable = thumb;
            requestLayout();
            invalidate();
        }

        public int getValue() {
            return value;
        }

        /** Clamped to 0..max; tells the listener, as a change not made by the user. */
        public void setValue(int value) {
            setValue(value, false);
        }

        private void setValue(int value, boolean fromUser) {
            this.value = Math.max(0, Math.min(value, max));
            invalidate();
            if (listener != null) {
                listener.onValueChanged(MultiSlider.this, this, thumbs.indexOf(this), this.value, fromUser);
            }
        }

        public int getMax() {
            return max;
        }

        public void setMax(int max) {
            this.max = max;
            if (value > max) {
                setValue(max);
            }
        }

        public void setInvisibleThumb(boolean invisible) {
            this.invisible = invisible;
            invalidate();
        }
    }

    private final java.util.List<Thumb> thumbs = new java.util.ArrayList<Thumb>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnThumbValueChangeListener listener;
    private int max = 100;
    private boolean drawThumbsApart;
    private Thumb dragged;
    private final float radius;

    public MultiSlider(Context context) {
        this(context, null);
    }

    /**
     * Only the View attributes are read from attrs, and three thumbs are fixed; the library also
     * reads its own attributes, such as the thumb count and scale range.
     */
    public MultiSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int i = 0; i < 3; i++) {
            thumbs.add(new Thumb());
        }
        radius = 10 * context.getResources().getDisplayMetrics().density;
    }

    public Thumb getThumb(int index) {
        return thumbs.get(index);
    }

    /** The value at the track's right end. */
    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    /** Draws the first and last thumbs beside their values rather than over them, so they don't cover each other. */
    public void setDrawThumbsApart(boolean apart) {
        drawThumbsApart = apart;
        invalidate();
    }

    public void setOnThumbValueChangeListener(OnThumbValueChangeListener listener) {
        this.listener = listener;
    }

    private float halfThumb() {
        float half = radius;
        for (Thumb t : thumbs) {
            if (t.drawable != null) {
                half = Math.max(half, t.drawable.getIntrinsicWidth() / 2f);
            }
        }
        return half;
    }

    private float trackStart() {
        return getPaddingLeft() + halfThumb() * (drawThumbsApart ? 2 : 1);
    }

    private float trackLength() {
        return Math.max(1, getWidth() - getPaddingRight() - halfThumb() * (drawThumbsApart ? 2 : 1) - trackStart());
    }

    private float xOf(int value) {
        return trackStart() + (max > 0 ? trackLength() * value / max : 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (2 * radius);
        for (Thumb t : thumbs) {
            if (t.drawable != null) {
                height = Math.max(height, t.drawable.getIntrinsicHeight());
            }
        }
        setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        paint.setColor(isEnabled() ? 0xff33b5e5 : 0xff888888);
        paint.setStrokeWidth(radius / 3);
        canvas.drawLine(trackStart(), cy, trackStart() + trackLength(), cy, paint);
        for (int i = 0; i < thumbs.size(); i++) {
            Thumb t = thumbs.get(i);
            if (t.invisible) {
                continue;
            }
            float cx = xOf(t.value);
            if (t.drawable == null) {
                canvas.drawCircle(cx, cy, radius, paint);
                continue;
            }
            int w = t.drawable.getIntrinsicWidth() > 0 ? t.drawable.getIntrinsicWidth() : (int) (2 * radius);
            int h = t.drawable.getIntrinsicHeight() > 0 ? t.drawable.getIntrinsicHeight() : (int) (2 * radius);
            if (drawThumbsApart && i == 0) {
                cx -= w / 2f;
            } else if (drawThumbsApart && i == thumbs.size() - 1) {
                cx += w / 2f;
            }
            t.drawable.setBounds((int) (cx - w / 2f), (int) (cy - h / 2f), (int) (cx + w / 2f), (int) (cy + h / 2f));
            t.drawable.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragged = null;
                for (Thumb t : thumbs) {
                    if (!t.invisible && (dragged == null
                            || Math.abs(xOf(t.value) - event.getX()) < Math.abs(xOf(dragged.value) - event.getX()))) {
                        dragged = t;
                    }
                }
                if (dragged == null) {
                    return false;
                }
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (listener != null) {
                    listener.onStartTrackingTouch(this, dragged, thumbs.indexOf(dragged), dragged.value);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragged != null) {
                    int value = Math.round((event.getX() - trackStart()) / trackLength() * max);
                    if (value != dragged.value) {
                        dragged.setValue(value, true);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragged != null && listener != null) {
                    listener.onStopTrackingTouch(this, dragged, thumbs.indexOf(dragged), dragged.value);
                }
                dragged = null;
                return true;
        }
        return super.onTouchEvent(event);
    }
}
