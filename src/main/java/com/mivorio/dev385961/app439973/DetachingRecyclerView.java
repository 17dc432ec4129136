/*
 * RecyclerView that clears its adapter each time it is detached from a window.
 */
package com.mivorio.dev385961.app439973;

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

    /**
     * The parent detach runs first; passing true then removes and recycles the current item views
     * rather than keeping them.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Force removal of adapter.
        swapAdapter(null, true);
    }
}
