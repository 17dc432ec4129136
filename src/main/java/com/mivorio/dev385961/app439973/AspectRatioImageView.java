/*
 * Sizes an ImageView to keep its drawable's intrinsic aspect ratio, fitting the width, the height
 * or both to the available space. The constructor reads the styled attributes once into final
 * fields. onMeasure first shrinks the available space to a fraction of an ancestor view found by
 * id. It then derives the other dimension from the drawable's proportions and hands exact specs to
 * ImageView's own measuring. With no drawable, no fit flag or a non-positive intrinsic size, the
 * incoming specs pass through unchanged.
 */
package com.mivorio.dev385961.app439973;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean fitWidth;
	private final int parentId;
	private final double widthRatio;
	private final boolean fitHeight;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Attribute index 0 is a bit mask: the value 1 turns on width fitting, 2 turns on height
		// fitting, and 3 turns on both.
		fitWidth = ((a.getInt(0, 0) & 1) == 1);
		fitHeight = ((a.getInt(0, 0) & 2) == 2);
		// -1 means no ancestor id was given, and onMeasure checks for this sentinel before walking
		// the parents.
		parentId = a.getResourceId(2, -1);
		widthRatio = a.getFloat(3, 1.0f);
		heightRatio = a.getFloat(1, 1.0f);

		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();

		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

		// The ancestor lookup runs only when an id is set and at least one ratio differs from 1,
		// so it is skipped when both ratios are 1.
		if ((parentId != -1) && ((widthRatio != 1) || (heightRatio != 1))) {
			ViewParent parent = getParent();
			// Climbs the parent chain until it finds a View with the id, and stops at the first
			// parent that is not a View, such as the view root.
			while (true) {
				View pView = (parent instanceof View) ? (View) parent : null;
				if (pView == null) {
					break;
				} else if (pView.getId() == parentId) {
					ViewGroup.LayoutParams lp = pView.getLayoutParams();
					if (lp != null) {
						// A positive layout size is preferred, and MATCH_PARENT or WRAP_CONTENT
						// (negative) fall back to the measured size. For example, width 400 with
						// ratio 0.5 and padding 20 gives pW 180, which lowers maxWidth only when
						// maxWidth is above 180.
						int w = (lp.width > 0) ? lp.width : pView.getMeasuredWidth();
						double pW = w * widthRatio - horizontalPadding;

						int h = (lp.height > 0) ? lp.height : pView.getMeasuredHeight();
						double pH = h * heightRatio - verticalPadding;

						if ((pW > 0) && (maxWidth > pW)) {
							maxWidth = pW;
						}
						if ((pH > 0) && (maxHeight > pH)) {
							maxHeight = pH;
						}
					}
					break;
				} else {
					parent = pView.getParent();
				}
			}
		}

		Drawable d = getDrawable();
		if (d != null) {
			if ((fitWidth) && (fitHeight)) {
				double imageWidth = d.getIntrinsicWidth();
				double imageHeight = d.getIntrinsicHeight();
				if ((imageWidth > 0) && (imageHeight > 0)) {
					// An UNSPECIFIED axis sets no limit, so its scale is infinite and the min
					// keeps the tighter axis. For example, a 200x100 image with max 300x100 gives
					// scales 1.5 and 1.0, so the view is 200x100 plus padding.
					double wScale = (widthMode == MeasureSpec.UNSPECIFIED) ? Double.POSITIVE_INFINITY : Math.max(0, maxWidth) / imageWidth;
					double hScale = (heightMode == MeasureSpec.UNSPECIFIED) ? Double.POSITIVE_INFINITY : Math.max(0, maxHeight) / imageHeight;
					double wRatio = Math.min(wScale, hScale);
					// Both axes are unspecified, so the drawable is shown at its intrinsic size.
					if (Double.isInfinite(wRatio)) {
						wRatio = 1.0;
					}
					// Adding 0.5 before the int cast rounds non-negative sizes to the nearest
					// pixel.
					width = (int) ((imageWidth * wRatio) + 0.5) + horizontalPadding;
					height = (int) ((imageHeight * wRatio) + 0.5) + verticalPadding;
					super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				return;
			} else if (fitWidth) {
				double imageWidth = d.getIntrinsicWidth();
				if (imageWidth > 0) {
					// Height is maxWidth times the image's height over its width, so maxWidth 300
					// with a 200x100 drawable gives 150 plus padding. The width spec keeps its
					// incoming mode.
					height = (int) (0.5 + maxWidth * d.getIntrinsicHeight() / imageWidth) + verticalPadding;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (maxWidth + 0.5) + horizontalPadding, widthMode), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				return;
			} else if (fitHeight) {
				double imageHeight = d.getIntrinsicHeight();
				if (imageHeight > 0) {
					// Mirrors the width case: the width comes from maxHeight and the drawable's
					// proportions, and the height spec passes through unchanged.
					width = (int) (0.5 + maxHeight * d.getIntrinsicWidth() / imageHeight) + horizontalPadding;
					super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				return;
			}

		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
