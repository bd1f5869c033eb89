/*
 * Exercises the crop dialog and its two views under Robolectric. The cases cover opening over a
 * 200x100 source, confirming with no ratio, rotating in quarter turns, resetting, dragging the
 * crop frame to move or resize it, and measuring a rotated image view. open() returns a shown
 * dialog with the main looper idled. click() fires a view's listener by id. drag() feeds the frame
 * one down, move, layout, up sequence. Within the drag test, each drag starts from the rect the
 * previous one left, so their order matters.
 */
package valrarix._engine30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import ncaa.logolwp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CropDialogTest {
	/**
	 * Full setup takes the activity through create, start and resume, so a dialog can be shown on
	 * it.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	private CropDialog open() {
		CropDialog dialog = new CropDialog(activity);
		dialog.setSourceBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
		dialog.show();
		// Runs work posted while the dialog was shown, so later lookups and assertions see a
		// settled dialog.
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	private static void click(CropDialog dialog, int id) {
		// performClick runs the click listener synchronously, so the assertion after a click
		// already sees its effect.
		dialog.findViewById(id).performClick();
	}

	/** One touch on the frame over a 400x300 image: down at (x, y), moved by (dx, dy), laid out, up. */
	private static void drag(CropImageView frame, float x, float y, float dx, float dy) {
		frame.onCropTouch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0), 0, 0, new Rect());
		frame.onCropTouch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0), 0, 0, new Rect());
		// Supplies the 400x300 bounds before the up event; the rect read after a drag is the moved
		// frame kept inside them.
		frame.layout(0, 0, 400, 300);
		frame.onCropTouch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x + dx, y + dy, 0), 0, 0, new Rect());
	}

	@Test
	public void opensWithTheAppsLayoutAndNinePatchFrame() {
		CropDialog dialog = open();
		assertTrue(dialog.isShowing());
		assertTrue(dialog.findViewById(R.id.dialog_image_editor_image_layout) != null);
		assertTrue(dialog.cropFrame.getBackground() instanceof NinePatchDrawable);
	}

	@Test
	public void okWithoutARatioCropsToTheSourceShape() {
		CropDialog dialog = open();
		// A ratio of 0 leaves the crop unconstrained, so OK yields the source's own 200x100.
		dialog.setAspectRatio(0f);
		click(dialog, R.id.dialog_image_editor_ok);
		assertEquals(200, dialog.getResultBitmap().getWidth());
		assertEquals(100, dialog.getResultBitmap().getHeight());
	}

	@Test
	public void rotatesInQuarterTurnsAndResets() {
		CropDialog dialog = open();
		// Each clockwise click adds 90 and wraps 270 to 0; the two counter-clockwise clicks then
		// go 0 to 270 to 180.
		int[] cw = { 90, 180, 270, 0 };
		for (int degrees : cw) {
			click(dialog, R.id.dialog_image_editor_rotate_cw);
			assertEquals(degrees, dialog.imageView.getRotation(), 0f);
		}
		click(dialog, R.id.dialog_image_editor_rotate_ccw);
		assertEquals(270, dialog.imageView.getRotation(), 0f);
		click(dialog, R.id.dialog_image_editor_rotate_ccw);
		assertEquals(180, dialog.imageView.getRotation(), 0f);

		// Scale and offset are set directly so that reset has something to undo.
		dialog.cropFrame.scale = 0.5f;
		dialog.cropFrame.xOffset = 10;
		click(dialog, R.id.dialog_image_editor_reset);
		assertEquals(0, dialog.imageView.getRotation(), 0f);
		assertEquals(1f, dialog.cropFrame.getScale(), 0f);
		assertEquals(0, dialog.cropFrame.getXOffset());
	}

	@Test
	public void dragMovesInsideAndResizesAtTheRatioDownToMinScale() {
		CropImageView frame = new CropImageView(activity);
		frame.setAspectRatio(1f);
		frame.layout(0, 0, 400, 300);
		// A 1:1 frame in 400x300 bounds takes the largest square, 300x300, at the top-left.
		assertEquals(new Rect(0, 0, 300, 300), new Rect(frame.getLeft(), frame.getTop(), frame.getRight(), frame.getBottom()));
		drag(frame, 150, 150, 50, 0);
		assertEquals(50, frame.getLeft());
		// From left 50, a 500 drag would put left at 550; the 300-wide frame's right edge is
		// capped at 400, so left ends at 100.
		drag(frame, 200, 150, 500, 80);
		// stops at the image's right edge; a full-height frame cannot move down
		assertEquals(new Rect(100, 0, 400, 300), new Rect(frame.getLeft(), frame.getTop(), frame.getRight(), frame.getBottom()));

		frame = new CropImageView(activity);
		frame.setAspectRatio(2f);
		frame.setMinScale(0.5f);
		// A 2:1 frame in 400x300 bounds starts at 400x200, so a 150-high frame centred on that
		// height spans 25 to 175.
		frame.layout(0, 0, 400, 300);
		// the right edge dragged in by 100: 300 wide, still 2:1, centred on the old height
		drag(frame, 398, 100, -100, 0);
		assertEquals(new Rect(0, 25, 300, 175), new Rect(frame.getLeft(), frame.getTop(), frame.getRight(), frame.getBottom()));
		// the bottom-right corner dragged far in stops at the minimum scale
		drag(frame, 298, 173, -1000, -1000);
		// The minimum scale of 0.5 gives 200x100, half of 400x200; left 0 and top 25 are kept
		// while the dragged corner moves.
		assertEquals(0.5f, frame.getScale(), 0f);
		assertEquals(new Rect(0, 25, 200, 125), new Rect(frame.getLeft(), frame.getTop(), frame.getRight(), frame.getBottom()));
	}

	@Test
	public void rotatableImageViewSwapsSidesWhenSideways() {
		RotatableImageView view = new RotatableImageView(activity);
		view.setImageBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
		int spec = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST);
		view.measure(spec, spec);
		// Unrotated under a 1000 AT_MOST spec, the view measures to the bitmap's 200x100.
		assertEquals(200, view.getMeasuredWidth());
		assertEquals(100, view.getMeasuredHeight());
		// At 90 degrees the measured sides swap to 100x200.
		view.setRotation(90);
		view.measure(spec, spec);
		assertEquals(100, view.getMeasuredWidth());
		assertEquals(200, view.getMeasuredHeight());
	}
}
