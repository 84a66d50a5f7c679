/*
 * A RecyclerView that swaps its adapter for null whenever it is detached from its window, so while
 * detached it holds no adapter.
 */
package com.brirenex.lagutherain;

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

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the current item views; after a later attach, items
        // show only once an adapter is set again.
        swapAdapter(null, true);
    }
}
