/*
 * ListView that ignores the height limit from its parent when it is measured, so it grows tall
 * enough to lay out every row.
 */
package com.dalbetix.contacttagebuch;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class SizeChangingListView extends ListView {

    public SizeChangingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SizeChangingListView(Context context) {
        super(context);
    }

    public SizeChangingListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // Measure with the largest possible height so that all items are shown.
    @SuppressLint("WrongConstant")
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // MeasureSpec keeps the mode in the top two bits, so the size is shifted right by 2 to
        // stay within the remaining bits, and AT_MOST lets the list take as much height as its
        // rows need.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
