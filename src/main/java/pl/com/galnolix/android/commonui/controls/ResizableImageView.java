/*
 * Sizes the view to keep the drawable's width-to-height ratio inside the sizes from the measure
 * specs, using only each spec's size and never its mode.
 */
package pl.com.galnolix.android.commonui.controls;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ResizableImageView extends ImageView {

	public ResizableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ResizableImageView(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable mDrawable = this.getDrawable();
		// With no drawable there is no ratio to keep, so the sizes from the measure specs are
		// used as they are.
		if (mDrawable == null) {
			super.setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
					MeasureSpec.getSize(heightMeasureSpec));
			return;
		}
		int intrinsicHeight = mDrawable.getIntrinsicHeight();
		int intrinsicWidth = mDrawable.getIntrinsicWidth();
		int moduleWidth = MeasureSpec.getSize(widthMeasureSpec);
		int moduleHeight = MeasureSpec.getSize(heightMeasureSpec);
		int imageHeight, imageWidth;

		float dAspect;
		if (intrinsicHeight > 0)
			dAspect = (float) intrinsicWidth / intrinsicHeight;
		else
			dAspect = 0f;
		float mAspect;
		if (moduleHeight > 0)
			mAspect = (float) moduleWidth / moduleHeight;
		else 
			mAspect = 0f;

		// Example: a 200x100 drawable (ratio 2.0) in a 300x300 spec is relatively wider, so width
		// stays 300 and height is 300*100/200 = 150; a 100x200 drawable instead gets height 300
		// and width 150.
		if (dAspect >= mAspect) {
			// vertical margins
			imageWidth = moduleWidth;
			imageHeight = (imageWidth * intrinsicHeight) / intrinsicWidth;
		} else {
			// horizontal margins
			imageHeight = moduleHeight;
			imageWidth = (imageHeight * intrinsicWidth) / intrinsicHeight;
		}
		super.setMeasuredDimension(imageWidth, imageHeight);
	}

}
