/*
 * Lets the user move and resize a crop frame of fixed aspect ratio by touch inside a larger layout
 * area. CropDialog passes touch events to onCropTouch. On a down event it picks the grabbed edge,
 * corner or interior; on each move it adds the raw finger delta to dragX and dragY, then requests
 * layout. The resulting setFrame call treats the bounds layout hands it as the allowed area, turns
 * the pending drag into a new scale and offsets, clears the drag, and sets the real frame as a
 * sub-rectangle of that area. scale, xOffset and yOffset persist across layouts, and reset returns
 * them to a full-size frame at the top-left.
 */
package valrarix._engine30;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;

public class CropImageView extends ImageView implements CropDialog.CropTouchListener
{
	public CropImageView(Context context)
	{
		super(context);
	}

	/**
	 * Puts the frame back to full scale at offset zero; requestLayout makes setFrame rebuild the
	 * frame from these values.
	 */
	public void reset()
	{
		scale = 1.0f;
		xOffset = 0.0f;
		yOffset = 0.0f;
		lastHandle = Handle.None;
		dragX = 0.0f;
		dragY = 0.0f;
		requestLayout();
	}

	@Override
	public void onCropTouch(MotionEvent event, int cropLeft, int cropTop, Rect padding)
	{
		// Only the exact down and move actions are handled here; up, cancel and every other action
		// fall to the final branch.
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			// Raw screen coordinates are stored so that move deltas stay correct while the view
			// itself is repositioned under the finger by layout.
			touchX = event.getRawX();
			touchY = event.getRawY();
			// A new touch discards any drag that setFrame has not yet consumed.
			dragX = 0.0f;
			dragY = 0.0f;

			int paddingLeft = getPaddingLeft();
			int paddingRight = getPaddingRight();
			int paddingTop = getPaddingTop();
			int paddingBottom = getPaddingBottom();
			int left = getLeft();
			int right = getRight();
			int top = getTop();
			int bottom = getBottom();

			// cropLeft/cropTop shift the view-local touch into the same space as
			// getLeft()/getTop(), so the hit tests below can compare them.
			float x = event.getX() + cropLeft;
			float y = event.getY() + cropTop;

			// Pick the edge, corner or interior grabbed by the touch, within the touch slop
			handle = Handle.None;
			// Each zone reaches inward by the view's own padding plus slop and outward by the
			// passed background padding plus slop. Corners are tested inside each side zone, so a
			// touch in both a side zone and a top or bottom zone gets the corner. Example: left
			// 100, paddingLeft 10, padding.left 20 and slop 8 give a left zone from x 72 to 118.
			if (x <= (left + paddingLeft + touchSlop))
			{
				// A touch further left than the zone leaves handle None, because the else-if chain
				// skips every other test.
				if (x >= (left - padding.left - touchSlop))
				{
					if (y <= (top + paddingTop + touchSlop))
					{
						if (y >= (top - padding.top - touchSlop))
						{
							handle = Handle.TopLeft;
						}
					}
					else if (y >= (bottom - paddingBottom - touchSlop))
					{
						if (y <= (bottom + padding.bottom + touchSlop))
						{
							handle = Handle.BottomLeft;
						}
					}
					else
					{
						handle = Handle.Left;
					}
				}
			}
			else if (x >= (right - paddingRight - touchSlop))
			{
				if (x <= (right + padding.right + touchSlop))
				{
					if (y <= (top + paddingTop + touchSlop))
					{
						if (y >= (top - padding.top - touchSlop))
						{
							handle = Handle.TopRight;
						}
					}
					else if (y >= (bottom - paddingBottom - touchSlop))
					{
						if (y <= (bottom + padding.bottom + touchSlop))
						{
							handle = Handle.BottomRight;
						}
					}
					else
					{
						handle = Handle.Right;
					}
				}
			}
			else if (y <= (top + paddingTop + touchSlop))
			{
				if (y >= (top - padding.top - touchSlop))
				{
					handle = Handle.Top;
				}
			}
			else if (y >= (bottom - paddingBottom - touchSlop))
			{
				if (y <= (bottom + padding.bottom + touchSlop))
				{
					handle = Handle.Bottom;
				}
			}
			else
			{
				// Only a touch clear of all four edge zones grabs the interior, which moves the
				// frame without resizing it.
				handle = Handle.Inside;
			}

			// lastHandle keeps the grab after handle is cleared on release.
			lastHandle = handle;
		}
		else if (event.getAction() == MotionEvent.ACTION_MOVE)
		{
			// The delta since the previous event is added to the drag pending for the next
			// setFrame, so several moves between two layouts add up instead of being lost.
			float deltaX = event.getRawX() - touchX;
			float deltaY = event.getRawY() - touchY;
			touchX = event.getRawX();
			touchY = event.getRawY();

			dragX += deltaX;
			dragY += deltaY;

			// Without a grab the drag still accumulates, but no layout is requested; the next
			// setFrame takes its default branch and discards that drag.
			if (handle != Handle.None && (deltaX != 0.0f || deltaY != 0.0f))
			{
				requestLayout();
			}
		}
		else
		{
			// Clearing the grab makes later layouts leave scale and offsets unchanged.
			handle = Handle.None;
		}
	}

	public float getAspectRatio()
	{
		return aspectRatio;
	}

	public int getCalculatedMaxHeight()
	{
		return calculatedMaxHeight;
	}

	public int getCalculatedMaxWidth()
	{
		return calculatedMaxWidth;
	}

	public float getMinScale()
	{
		return minScale;
	}

	public float getScale()
	{
		return scale;
	}

	/**
	 * The float offset is truncated toward zero to whole pixels.
	 */
	public int getXOffset()
	{
		return (int) xOffset;
	}

	public int getYOffset()
	{
		return (int) yOffset;
	}

	/**
	 * Non-positive ratios are ignored, which keeps every division by aspectRatio in setFrame
	 * finite and positive; the new ratio only takes effect at the next layout.
	 */
	public void setAspectRatio(float newAspectRatio)
	{
		if (newAspectRatio > 0.0f)
		{
			aspectRatio = newAspectRatio;
		}
	}

	// Moves or resizes the crop frame by the accumulated drag of the grabbed handle
	@Override
	protected boolean setFrame(int oldLeft, int oldTop, int oldRight, int oldBottom)
	{
		// padding stays all zero when there is no background, so the frame then fills the bounds
		// exactly.
		Rect padding = new Rect();
		NinePatchDrawable background = (NinePatchDrawable) getBackground();
		if (background != null)
		{
			background.getPadding(padding);
		}
		// The bounds passed in by layout are treated as the whole allowed area; calculatedMaxWidth
		// and calculatedMaxHeight are its inner size after background padding.
		calculatedMaxWidth = oldRight - oldLeft - padding.left - padding.right;
		calculatedMaxHeight = oldBottom - oldTop - padding.top - padding.bottom;
		// drawWidth and drawHeight are the largest size with the aspect ratio that fits the inner
		// area, which is the frame size at scale 1. Example: an area of 400 by 300 with ratio 1
		// first gives 400 by 400, which is too tall, so the result becomes 300 by 300.
		float drawWidth = calculatedMaxWidth;
		float drawHeight = drawWidth / aspectRatio;
		if (drawHeight > calculatedMaxHeight)
		{
			drawHeight = calculatedMaxHeight;
			drawWidth = drawHeight * aspectRatio;
		}

		switch (handle)
		{
			case Inside:
			{
				// Each axis moves only while the frame is smaller than the area on that axis, and
				// the offset is clamped to keep the frame inside. Example: width 400, scale 0.5
				// and drawWidth 300 let xOffset range from 0 to 250.
				if (scale * drawWidth < calculatedMaxWidth)
				{
					xOffset += dragX;
					float maxXOffset = calculatedMaxWidth - (scale * drawWidth);
					xOffset = EngineUtils.clamp(xOffset, 0, maxXOffset);
				}
				if (scale * drawHeight < calculatedMaxHeight)
				{
					yOffset += dragY;
					float maxYOffset = calculatedMaxHeight - (scale * drawHeight);
					yOffset = EngineUtils.clamp(yOffset, 0, maxYOffset);
				}
				break;
			}
			case Left:
			{
				// Dragging the left edge to the right shrinks the frame while its right edge stays
				// put; the lost height is split evenly so the frame shrinks about its vertical
				// centre. Example: scale 1, drawWidth and drawHeight 300, dragX 30 give width 270
				// and scale 0.9, xOffset becomes 30 and yOffset grows by 15.
				if (dragX > 0.0f)
				{
					float oldScale = scale;
					float rightX = oldLeft + xOffset + padding.left + (scale * drawWidth);
					scale = EngineUtils.clamp((scale * drawWidth - EngineUtils.clamp(dragX, 0, scale * drawWidth)) / drawWidth, minScale, 1.0f);
					float deltaHeight = (oldScale * drawHeight) - (scale * drawHeight);
					xOffset = rightX - oldLeft - padding.left - (scale * drawWidth);
					yOffset += deltaHeight * 0.5f;
				}
				else if (dragX < 0.0f)
				{
					float oldScale = scale;
					// Growing to the left is capped by the width that the full area height allows
					// and by the room between the fixed right edge and the area's left limit; the
					// lower clamp bound keeps this branch from shrinking the frame.
					float maxWidth = calculatedMaxHeight * aspectRatio;
					float rightX = oldLeft + xOffset + padding.left + (scale * drawWidth);
					float xLimit = oldLeft + padding.left;
					if (rightX - maxWidth < xLimit)
					{
						maxWidth = rightX - xLimit;
					}
					scale = EngineUtils.clamp(
							(EngineUtils.clamp(scale * drawWidth - dragX, scale * drawWidth, maxWidth)) / drawWidth, minScale, 1.0f);
					float deltaHeight = (scale * drawHeight) - (oldScale * drawHeight);
					xOffset = rightX - oldLeft - padding.left - (scale * drawWidth);
					yOffset -= deltaHeight * 0.5f;
					// Growing about the vertical centre can push the top above zero or the bottom
					// past the area, so the offset is clamped back inside.
					yOffset = EngineUtils.clamp(yOffset, 0, calculatedMaxHeight - (scale * drawHeight));
				}

				break;
			}
			case TopLeft:
			{
				// Shrinking needs both drags pointing inward and growing needs both pointing
				// outward; a diagonal with mixed signs matches neither branch and is dropped when
				// the drag is cleared below. When shrinking, the smaller of the two scales wins
				// and the bottom-right corner stays fixed.
				if (dragX >= 0.0f && dragY >= 0.0f)
				{
					float rightX = oldLeft + xOffset + padding.left + (scale * drawWidth);
					float bottomY = oldTop + yOffset + padding.top + (scale * drawHeight);
					float newWidth = (scale * drawWidth - EngineUtils.clamp(dragX, 0, scale * drawWidth));
					float newHeight = (scale * drawHeight - EngineUtils.clamp(dragY, 0, scale * drawHeight));
					scale = Math.min(EngineUtils.clamp(newWidth / drawWidth, minScale, 1.0f),
							EngineUtils.clamp(newHeight / drawHeight, minScale, 1.0f));
					xOffset = rightX - oldLeft - padding.left - (scale * drawWidth);
					yOffset = bottomY - oldTop - padding.top - (scale * drawHeight);
				}
				else if (dragX <= 0.0f && dragY <= 0.0f)
				{
					float rightX = oldLeft + xOffset + padding.left + (scale * drawWidth);
					float bottomY = oldTop + yOffset + padding.top + (scale * drawHeight);
					// The growth limits are the room to the left of and above the fixed
					// bottom-right corner, cut down to one aspect-consistent pair so neither axis
					// can outgrow the other. Example: room of 200 wide and 100 high with ratio 1
					// gives 200 > 100, so the width limit becomes 100.
					float maxWidth = rightX - oldLeft - padding.left;
					float maxHeight = bottomY - oldTop - padding.top;
					float xLimit = oldLeft + padding.left;
					float yLimit = oldTop + padding.top;
					if (rightX - maxWidth < xLimit)
					{
						maxWidth = rightX - xLimit;
					}
					if (bottomY - maxHeight < yLimit)
					{
						maxHeight = bottomY - yLimit;
					}
					if (maxWidth / aspectRatio > maxHeight)
					{
						maxWidth = maxHeight * aspectRatio;
					}
					else
					{
						maxHeight = maxWidth / aspectRatio;
					}
					float newWidth = EngineUtils.clamp((scale * drawWidth - dragX), (scale * drawWidth), maxWidth);
					float newHeight = EngineUtils.clamp((scale * drawHeight - dragY), (scale * drawHeight), maxHeight);
					// When growing, the larger of the two scales wins, so the axis dragged further
					// leads; both scales are already capped by the aspect-consistent limits.
					scale = Math.max(EngineUtils.clamp(newWidth / drawWidth, minScale, 1.0f),
							EngineUtils.clamp(newHeight / drawHeight, minScale, 1.0f));
					xOffset = rightX - oldLeft - padding.left - (scale * drawWidth);
					yOffset = bottomY - oldTop - padding.top - (scale * drawHeight);

				}
				break;
			}
			case Top:
			{
				// This mirrors the left-edge case on the other axis: the bottom edge stays fixed
				// and the width change is split to keep the horizontal centre.
				if (dragY > 0.0f)
				{
					float oldScale = scale;
					float bottomY = oldTop + yOffset + padding.top + (scale * drawHeight);
					scale = EngineUtils.clamp((scale * drawHeight - EngineUtils.clamp(dragY, 0, scale * drawHeight)) / drawHeight, minScale,
							1.0f);
					float deltaWidth = (oldScale * drawWidth) - (scale * drawWidth);
					yOffset = bottomY - oldTop - padding.top - (scale * drawHeight);
					xOffset += deltaWidth * 0.5f;
				}
				else if (dragY < 0.0f)
				{
					float oldScale = scale;
					float maxHeight = calculatedMaxWidth / aspectRatio;
					float bottomY = oldTop + yOffset + padding.top + (scale * drawHeight);
					float yLimit = oldTop + padding.top;
					if (bottomY - maxHeight < yLimit)
					{
						maxHeight = bottomY - yLimit;
					}
					scale = EngineUtils.clamp(
							(EngineUtils.clamp(scale * drawHeight - dragY, scale * drawHeight, maxHeight)) / drawHeight, minScale, 1.0f);
					float deltaWidth = (scale * drawWidth) - (oldScale * drawWidth);
					yOffset = bottomY - oldTop - padding.top - (scale * drawHeight);
					xOffset -= deltaWidth * 0.5f;
					xOffset = EngineUtils.clamp(xOffset, 0, calculatedMaxWidth - (scale * drawWidth));
				}

				break;
			}
			case TopRight:
			{
				// Shrinking from this corner keeps the left edge (xOffset is untouched) and the
				// bottom edge fixed.
				if (dragX <= 0.0f && dragY >= 0.0f)
				{
					float bottomY = oldTop + yOffset + padding.top + (scale * drawHeight);
					float newWidth = (scale * drawWidth + EngineUtils.clamp(dragX, -1.0f * drawWidth * scale, 0));
					float newHeight = (scale * drawHeight - EngineUtils.clamp(dragY, 0f, scale * drawHeight));
					scale = Math.min(EngineUtils.clamp(newWidth / drawWidth, minScale, 1.0f),
							EngineUtils.clamp(newHeight / drawHeight, minScale, 1.0f));
					yOffset = bottomY - oldTop - padding.top - (scale * drawHeight);
				}
				else if (dragX >= 0.0f && dragY <= 0.0f)
				{
					// rightX holds the frame's left edge, oldLeft + xOffset + padding.left; growth
					// is measured from there toward the area's right limit.
					float rightX = oldLeft + xOffset + padding.left;
					float bottomY = oldTop + yOffset + padding.top + (scale * drawHeight);
					float maxWidth = calculatedMaxWidth; 
					float maxHeight = bottomY - oldTop - padding.top;
					float xLimit = oldRight - padding.right;
					float yLimit = oldTop + padding.top;
					if (rightX + maxWidth > xLimit)
					{
						maxWidth = xLimit - rightX;
					}
					if (bottomY - maxHeight < yLimit)
					{
						maxHeight = bottomY - yLimit;
					}
					if (maxWidth / aspectRatio > maxHeight)
					{
						maxWidth = maxHeight * aspectRatio;
					}
					else
					{
						maxHeight = maxWidth / aspectRatio;
					}
					float newWidth = EngineUtils.clamp((scale * drawWidth + dragX), (scale * drawWidth), maxWidth);
					float newHeight = EngineUtils.clamp((scale * drawHeight - dragY), (scale * drawHeight), maxHeight);
					scale = Math.max(EngineUtils.clamp(newWidth / drawWidth, minScale, 1.0f),
							EngineUtils.clamp(newHeight / drawHeight, minScale, 1.0f));
					yOffset = bottomY - oldTop - padding.top - (scale * drawHeight);
				}
				break;
			}
			case Right:
			{
				// Only the width changes from the fixed left edge, so xOffset stays the same; the
				// lost height is split to keep the vertical centre.
				if (dragX < 0.0f)
				{
					float oldScale = scale;
					scale = EngineUtils.clamp((scale * drawWidth + EngineUtils.clamp(dragX, -1.0f * drawWidth * scale, 0)) / drawWidth,
							minScale, 1.0f);
					float deltaHeight = (oldScale * drawHeight) - (scale * drawHeight);
					yOffset += deltaHeight * 0.5f;
				}
				else if (dragX > 0.0f)
				{
					float oldScale = scale;
					// Growth is capped by the width that the full area height allows and by the
					// room from the left edge to the area's right limit.
					float maxWidth = calculatedMaxHeight * aspectRatio;
					float rightX = oldLeft + xOffset + padding.left;
					float xLimit = oldRight - padding.right;
					if (rightX + maxWidth > xLimit)
					{
						maxWidth = xLimit - rightX;
					}
					scale = EngineUtils.clamp(
							(EngineUtils.clamp(scale * drawWidth + dragX, scale * drawWidth, maxWidth)) / drawWidth, minScale, 1.0f);
					float deltaHeight = (scale * drawHeight) - (oldScale * drawHeight);
					yOffset -= deltaHeight * 0.5f;
					yOffset = EngineUtils.clamp(yOffset, 0, calculatedMaxHeight - (scale * drawHeight));
				}
				break;
			}
			case BottomLeft:
			{
				// Shrinking from this corner keeps the right edge and the top edge (yOffset is
				// untouched) fixed.
				if (dragX >= 0.0f && dragY <= 0.0f)
				{
					float rightX = oldLeft + xOffset + padding.left + (scale * drawWidth);
					float newWidth = (scale * drawWidth - EngineUtils.clamp(dragX, 0, scale * drawWidth));
					float newHeight = (scale * drawHeight + EngineUtils.clamp(dragY, -1 * drawHeight * scale, 0));
					scale = Math.min(EngineUtils.clamp(newWidth / drawWidth, minScale, 1.0f),
							EngineUtils.clamp(newHeight / drawHeight, minScale, 1.0f));
					xOffset = rightX - oldLeft - padding.left - (scale * drawWidth);
				}
				else if (dragX <= 0.0f && dragY >= 0.0f)
				{
					float rightX = oldLeft + xOffset + padding.left + (scale * drawWidth);
					float bottomY = oldTop + yOffset + padding.top;
					float maxWidth = rightX - oldLeft - padding.left;
					float maxHeight = calculatedMaxHeight;
					float xLimit = oldLeft + padding.left;
					float yLimit = oldBottom - padding.bottom;
					if (rightX - maxWidth < xLimit)
					{
						maxWidth = rightX - xLimit;
					}
					if (bottomY + maxHeight > yLimit)
					{
						maxHeight = yLimit - bottomY;
					}
					if (maxWidth / aspectRatio > maxHeight)
					{
						maxWidth = maxHeight * aspectRatio;
					}
					else
					{
						maxHeight = maxWidth / aspectRatio;
					}
					float newWidth = EngineUtils.clamp((scale * drawWidth - dragX), (scale * drawWidth), maxWidth);
					float newHeight = EngineUtils.clamp((scale * drawHeight + dragY), (scale * drawHeight), maxHeight);
					scale = Math.max(EngineUtils.clamp(newWidth / drawWidth, minScale, 1.0f),
							EngineUtils.clamp(newHeight / drawHeight, minScale, 1.0f));
					xOffset = rightX - oldLeft - padding.left - (scale * drawWidth);
				}
				break;
			}
			case Bottom:
			{
				// Shrinking from the bottom keeps the top fixed and recentres horizontally.
				// Growing is capped by the height derived from the area width and by the room
				// below, and the horizontal offset is then clamped inside.
				if (dragY < 0.0f)
				{
					float oldScale = scale;
					scale = EngineUtils.clamp(
							(scale * drawHeight + EngineUtils.clamp(dragY, -1 * drawHeight * scale, 0)) / drawHeight, minScale, 1.0f);
					float deltaWidth = (oldScale * drawWidth) - (scale * drawWidth);
					xOffset += deltaWidth * 0.5f;
				}
				else if (dragY > 0.0f)
				{
					float oldScale = scale;
					float maxHeight = calculatedMaxWidth / aspectRatio;
					float bottomY = oldTop + yOffset + padding.top;
					float yLimit = oldBottom - padding.bottom;
					if (bottomY + maxHeight > yLimit)
					{
						maxHeight = yLimit - bottomY;
					}
					scale = EngineUtils.clamp(
							(EngineUtils.clamp(scale * drawHeight + dragY, scale * drawHeight, maxHeight)) / drawHeight, minScale, 1.0f);
					float deltaWidth = (scale * drawWidth) - (oldScale * drawWidth);
					xOffset -= deltaWidth * 0.5f;
					xOffset = EngineUtils.clamp(xOffset, 0, calculatedMaxWidth - (scale * drawWidth));
				}
				break;
			}
			case BottomRight:
			{
				// The top-left corner stays fixed in both branches, so neither offset changes and
				// only scale does.
				if (dragX <= 0.0f && dragY <= 0.0f)
				{
					float newWidth = (scale * drawWidth + EngineUtils.clamp(dragX, -1.0f * drawWidth * scale, 0));
					float newHeight = (scale * drawHeight + EngineUtils.clamp(dragY, -1 * drawHeight * scale, 0));
					scale = Math.min(EngineUtils.clamp(newWidth / drawWidth, minScale, 1.0f),
							EngineUtils.clamp(newHeight / drawHeight, minScale, 1.0f));
				}
				else if (dragX >= 0.0f && dragY >= 0.0f)
				{
					float rightX = oldLeft + xOffset + padding.left;
					float bottomY = oldTop + yOffset + padding.top;
					float maxWidth = calculatedMaxWidth;
					float maxHeight = calculatedMaxHeight;
					float xLimit = oldRight - padding.right;
					float yLimit = oldBottom - padding.bottom;
					if (rightX + maxWidth > xLimit)
					{
						maxWidth = xLimit - rightX;
					}
					if (bottomY + maxHeight > yLimit)
					{
						maxHeight = yLimit - bottomY;
					}
					if (maxWidth / aspectRatio > maxHeight)
					{
						maxWidth = maxHeight * aspectRatio;
					}
					else
					{
						maxHeight = maxWidth / aspectRatio;
					}
					float newWidth = EngineUtils.clamp((scale * drawWidth + dragX), (scale * drawWidth), maxWidth);
					float newHeight = EngineUtils.clamp((scale * drawHeight + dragY), (scale * drawHeight), maxHeight);
					scale = Math.max(EngineUtils.clamp(newWidth / drawWidth, minScale, 1.0f),
							EngineUtils.clamp(newHeight / drawHeight, minScale, 1.0f));
				}
				break;
			}
			default:
			{
				break;
			}
		}

		// The pending drag is consumed once per layout; without this reset the same drag would be
		// applied again on the next layout pass.
		dragX = 0.0f;
		dragY = 0.0f;
		// The real frame starts at the area's top-left plus the offsets and spans the scaled size
		// plus the background padding. Example: an area starting at 0 with zero padding, xOffset
		// 30, scale 0.9 and drawWidth 300 gives left 30 and right 300.
		return super.setFrame((int) (oldLeft + xOffset), (int) (oldTop + yOffset), (int) (oldLeft + xOffset + (scale * drawWidth)
				+ padding.left + padding.right),
				(int) (oldTop + yOffset + (scale * drawHeight) + padding.top + padding.bottom));
	}

	public void setMinScale(float newMinScale)
	{
		// minScale is the lower bound of every scale clamp in setFrame, so it sets the smallest
		// frame; values outside 0 to 1 are pulled into that range.
		minScale = EngineUtils.clamp(newMinScale, 0.0f, 1.0f);
	}

	/**
	 * Field initialisers run after the ImageView constructor, so getContext() already returns the
	 * context passed to it.
	 */
	final protected int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	protected enum Handle
	{
		/**
		 * None means no active grab; setFrame then leaves scale and offsets unchanged.
		 */
		None, Inside, TopLeft, Top, TopRight, Left, Right, BottomLeft, Bottom, BottomRight
	};

	protected float aspectRatio = 1.0f;
	protected float minScale = 0.25f;
	/**
	 * Last raw finger position, used to take the delta of the next move.
	 */
	protected float touchX = 0.0f;
	protected float touchY = 0.0f;
	/**
	 * Finger movement not yet applied by setFrame, in raw pixels.
	 */
	protected float dragX = 0.0f;
	protected float dragY = 0.0f;
	/**
	 * Inner size of the last layout area after background padding, written by setFrame.
	 */
	protected int calculatedMaxWidth = 0;
	protected int calculatedMaxHeight = 0;
	/**
	 * Frame position relative to the area's top-left corner, in pixels.
	 */
	protected float xOffset = 0.0f;
	protected float yOffset = 0.0f;
	/**
	 * Fraction of the full aspect-fit size; each assignment in setFrame keeps it between minScale
	 * and 1.
	 */
	protected float scale = 1.0f;
	protected Handle handle = Handle.None;
	protected Handle lastHandle = Handle.None;
}
