/*
 * Tracks a RecyclerView's vertical scroll offset and touch gestures and forwards them to one
 * ObservableScrollViewCallbacks listener. A down event records the starting offset and marks a new
 * drag. Each scroll then reports the offset, whether it is the first scroll since the finger went
 * down, and whether a finger is still on the list. Up or cancel compares the offset with the start
 * to give the gesture's direction.
 */
package com.wellaren.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;

/**
 * An androidx RecyclerView that reports its scrolling to ObservableScrollViewCallbacks: the
 * scroll position as it changes, the finger going down, and on lifting it whether the content
 * moved UP (scrolled further) or DOWN (back towards the top) since.
 */
public class ObservableRecyclerView extends RecyclerView {
    public ObservableScrollViewCallbacks callbacks;
    public int scrollY;
    public int downScrollY;
    public boolean dragging;
    public boolean firstScroll;

    public ObservableRecyclerView(Context context) {
        super(context);
    }

    public ObservableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        // Recomputed from the layout manager on every scroll, including flings and scrolls made by
        // code.
        scrollY = computeVerticalScrollOffset();
        if (callbacks != null) {
            callbacks.onScrollChanged(scrollY, firstScroll, dragging);
            // Cleared only when a listener is set, so the first report after a down is the one
            // flagged as first.
            firstScroll = false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Down events pass through interception before the list handles them, which makes this the
        // place that sees every gesture start.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            dragging = true;
            firstScroll = true;
            downScrollY = scrollY;
            if (callbacks != null) {
                callbacks.onDownMotionEvent();
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            dragging = false;
            if (callbacks != null) {
                // For example, a down at 300 and an up at 420 give UP, an up at 180 gives DOWN,
                // and an up still at 300 gives STOP.
                ScrollState state = scrollY > downScrollY ? ScrollState.UP : scrollY < downScrollY ? ScrollState.DOWN : ScrollState.STOP;
                callbacks.onUpOrCancelMotionEvent(state);
            }
        }
        return super.onTouchEvent(ev);
    }
}
