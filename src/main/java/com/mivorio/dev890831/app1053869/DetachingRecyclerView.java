/*
 * A RecyclerView that removes its adapter each time it is taken off the window, so the adapter
 * does not stay attached to a view that is no longer shown.
 */
package com.mivorio.dev890831.app1053869;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

// A RecyclerView that detaches its adapter when it's removed from the window
public class DetachingRecyclerView extends RecyclerView  {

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
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// Passing true also removes and recycles the current item views; if the view is attached
		// again, it stays empty until an adapter is set.
		swapAdapter(null, true);
	}
}
