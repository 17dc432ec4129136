package com.mivorio.dev385961.app439973;

import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * Binds a stored item to the views of its cell; each kind of page has its own subclass.
 */
public abstract class ItemBindingUtils {

	/**
	 * Binds the item at the cursor's position to itemView; placeholder stands in for its image
	 * until the image arrives.
	 */
	public abstract void bindItem(View itemView, Cursor item, Drawable placeholder);

	/**
	 * Loads the image at the URL into the view with Glide, untransformed: the view sizes itself
	 * to the image.
	 */
	protected void bindImage(ImageView view, String url, Drawable placeholder) {
		Glide.with(view.getContext()).load(url).placeholder(placeholder).dontTransform().into(view);
	}
}
