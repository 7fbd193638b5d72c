/*
 * A RecyclerView that drops its adapter once it is detached from its window; the three
 * constructors only pass their arguments to RecyclerView.
 */
package com.pelnoren.suaraayamhutan;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Swapping in a null adapter with true recycles the current child views and stops this
        // view holding the old adapter after detachment.
        swapAdapter(null, true);
    }

}
