package com.wellaren.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.view.ViewCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * The behaviour of MainActivity's bottom sheet (the player): a BottomSheetBehavior that can also
 * collapse at once, without the settling animation.
 */
public class BottomSheetBehaviorEx<V extends View> extends BottomSheetBehavior<V> {
    public BottomSheetBehaviorEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Collapses the sheet at once: it is first moved to its collapsed place, so there is nothing
     * left to settle.
     */
    public void collapseNow(V sheet) {
        if (sheet.getParent() != null) {
            int parentHeight = ((View) sheet.getParent()).getHeight();
            int top = Math.max(parentHeight - getPeekHeight(), parentHeight - sheet.getHeight());
            ViewCompat.offsetTopAndBottom(sheet, top - sheet.getTop());
        }
        setState(STATE_COLLAPSED);
    }
}
