package valrarix._engine30;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

/**
 * Image view that renders its drawable through a matrix, so it can be turned by quarter turns.
 */
public class RotatableImageView extends ImageView
{
	/**
	 * Reused and rebuilt on every measure pass.
	 */
	protected final Matrix matrix;
	protected float rotation = 0;



	public RotatableImageView(Context context) {
		super(context);
		matrix = new Matrix();
		/**
		 * Set the ScaleType of the ImageView. This is used so we can
		 * control the image rendering ourselves.
		 */
		super.setScaleType(ScaleType.MATRIX);
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		Drawable d = getDrawable();
		
		if (d == null)
		{
			// Without a drawable, measure as a plain ImageView.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

		int paddingLeft = getPaddingLeft();
		int paddingRight = getPaddingRight();
		int paddingTop = getPaddingTop();
		int paddingBottom = getPaddingBottom();
		
		int w, h;

		// Compute our rotation matrix around the drawable's center
		matrix.reset();
		matrix.postTranslate(d.getIntrinsicWidth() * -.5f, d.getIntrinsicHeight() * -.5f);
		// The image is first moved so its center sits at the origin, so the rotation turns it
		// about its center. setRotation keeps rotation at 0, 90, 180 or 270, so the check below splits
		// upright and sideways frames.
		matrix.postRotate(rotation);

		// Rotate frame by multiples of 90 degrees
		if (rotation == 0 || rotation == 180)
		{
			// Upright frame: the drawable keeps its own width and height.
			int drawableWidth = d.getIntrinsicWidth();
			// getDefaultSize gives the spec size for AT_MOST and EXACTLY, and the drawable size
			// when UNSPECIFIED.
			int drawableHeight = d.getIntrinsicHeight();

			// Our available size
			int availableWidth = View.getDefaultSize(drawableWidth, widthMeasureSpec);
			int availableHeight = View.getDefaultSize(drawableHeight, heightMeasureSpec);

			// Start with the drawable's size inside the padding
			w = drawableWidth - (paddingLeft + paddingRight);
			h = drawableHeight - (paddingTop + paddingBottom);
			
			// Try to maintain the content's aspect ratio as best we can.
			// If we're too wide, keep the available width and adjust our height.
			if( w + paddingLeft + paddingRight > availableWidth )
			{
				w = availableWidth - paddingLeft - paddingRight;
				// Keeps the aspect ratio, rounding to nearest. For example, a 200x100 drawable in
				// 120 available width with no padding gives w 120 and h 60.
				float t = (float) w * drawableHeight / drawableWidth;
				h = (int) (t + .5f);
			}
			
			// If we're still too tall, keep the available height and scale
			// down our width appropriately.
			if( h + paddingTop + paddingBottom > availableHeight )
			{
				h = availableHeight - paddingTop - paddingBottom;
				float t = (float) h * drawableWidth / drawableHeight;
				w = (int) (t + .5f);
			}
			
			// Now we translate our rotation by half our image size and scale it
			// down so that the image fits within our space.
			matrix.postTranslate(drawableWidth * .5f, drawableHeight * .5f);
			// The rotated box has the drawable's own size here, so it is shifted back by half that
			// size and then scaled to w by h.
			matrix.postScale((float) w / drawableWidth, (float) h / drawableHeight);
		}
		else
		{
			// Frame rotates 90 or 270 degrees, so the drawable's width and
			// height are switched.
			int drawableWidth = d.getIntrinsicWidth();
			// For example, a 200x100 drawable at 90 degrees starts as a frame 100 wide and 200
			// tall.
			int drawableHeight = d.getIntrinsicHeight();

			// Our available size
			int availableWidth = View.getDefaultSize(drawableWidth, widthMeasureSpec);
			int availableHeight = View.getDefaultSize(drawableHeight, heightMeasureSpec);

			// Start with the rotated drawable's size inside the padding
			w = drawableHeight - (paddingLeft + paddingRight);
			h = drawableWidth - (paddingTop + paddingBottom);
			
			// This is done essentially the same way as it is above...
			// If we're too wide, keep the available width and adjust our height.
			if( w + paddingLeft + paddingRight > availableWidth )
			{
				w = availableWidth - paddingLeft - paddingRight;
				// The ratio is inverted compared with the upright branch because the frame's width
				// comes from the drawable's height.
				float t = (float) w * drawableWidth / drawableHeight;
				h = (int) (t + .5f);
			}
			
			// If we're still too tall, keep the available height and scale
			// down our width appropriately.
			if( h + paddingTop + paddingBottom > availableHeight )
			{
				h = availableHeight - paddingTop - paddingBottom;
				float t = (float) h * drawableHeight / drawableWidth;
				w = (int) (t + .5f);
			}
			
			
			// We translate our rotation midpoint by half our image size and
			// then scale down the image to fit our available space. Note that
			// this time our height and width are switched.
			matrix.postTranslate(drawableHeight * .5f, drawableWidth * .5f);
			// Scale factors are divided by the switched dimensions so that the rotated image fills
			// w by h.
			matrix.postScale((float) w / drawableHeight, (float) h / drawableWidth);
		}

		setImageMatrix(matrix);
		// The content size excludes padding, so the padding is added back for the measured size.
		setMeasuredDimension(w + paddingLeft + paddingRight, h + paddingTop + paddingBottom);
	}


	@Override
	public void setRotation(float degrees)
	{
		// Angles other than quarter turns are ignored, and the previous rotation is kept.
		if( ( (degrees == 0) || (degrees == 90) || (degrees == 180) || (degrees == 270) ) )
		{
			rotation = degrees;
		}
		// The matrix is only rebuilt in onMeasure, so every rotation change needs a new layout
		// pass.
		requestLayout();
	}


	@Override
	public float getRotation()
	{
		return rotation;
	}

}
