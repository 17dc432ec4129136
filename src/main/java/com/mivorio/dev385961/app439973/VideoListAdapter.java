/*
 * Adapts a cursor of stored rows to RecyclerView cells. changeCursor swaps in a new cursor and
 * closes the old one. onBindViewHolder moves the shared cursor to the cell's position and passes
 * the cell view, that row and a new ratio-shaped placeholder to the ItemBindingUtils of the
 * hosting MivorioActivity. The context given to the constructor must therefore be that activity,
 * or binding fails on the cast.
 */
package com.mivorio.dev385961.app439973;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The cells of a page's stored items, bound by the page's ItemBindingUtils. Images show at the
 * adapter's aspect ratio ("width:height"): their placeholder has that shape.
 */
public class VideoListAdapter extends RecyclerView.Adapter<VideoListAdapter.ViewHolder> {

	static class ViewHolder extends RecyclerView.ViewHolder {
		ViewHolder(View itemView) {
			super(itemView);
		}
	}

	private final Context context;
	/**
	 * Kept as whole numbers only to give the placeholder its shape.
	 */
	private final int ratioWidth;
	private final int ratioHeight;
	private Cursor cursor;

	public VideoListAdapter(Context context, String aspectRatio) {
		this.context = context;
		// aspectRatio must be two integers around a colon, e.g. "16:9" gives ratioWidth 16 and
		// ratioHeight 9. Text without a colon throws on sides[1], and a non-number throws
		// NumberFormatException.
		String[] sides = aspectRatio.split(":");
		ratioWidth = Integer.parseInt(sides[0]);
		ratioHeight = Integer.parseInt(sides[1]);
	}

	/**
	 * Shows the items of the cursor, closing the one shown before.
	 */
	public void changeCursor(Cursor newCursor) {
		if (cursor != null) {
			// The adapter owns the cursor it shows, so replacing it closes it. Passing null closes
			// the last cursor and leaves zero items.
			cursor.close();
		}
		cursor = newCursor;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return cursor == null ? 0 : cursor.getCount();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.video_item, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// One cursor serves every cell, so it is positioned just before each bind; the binder
		// reads the row at that position.
		cursor.moveToPosition(position);
		((MivorioActivity) context).getItemBindingUtils().bindItem(holder.itemView, cursor, createPlaceholder());
	}

	private Drawable createPlaceholder() {
		GradientDrawable placeholder = new GradientDrawable();
		placeholder.setColor(ContextCompat.getColor(context, R.color.thumbnail_placeholder));
		// The intrinsic size in pixels carries only the ratio, e.g. 16 by 9 for "16:9".
		placeholder.setSize(ratioWidth, ratioHeight);
		return placeholder;
	}
}
