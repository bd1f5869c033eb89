package valrarix._engine30;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.Toast;

/**
 * The base for image editor pop-ups. To use this without any customizations, call the constructor with only a {@code Context}.<br>
 * For customized instances of this dialog, include a layout with an id of "dialog_image_editor_image_layout", and
 * pass the layout id to the constructor.<br>
 * Call {@code setSourceBitmap} to supply the image to crop.
 */
public class CropDialog extends Dialog {
    protected Bitmap sourceBitmap = null;
    protected Bitmap resultBitmap = null;

    /**
     * Requested crop aspect ratio; zero or less follows the source image
     */
    protected float aspectRatio = 1f;

    /**
     * Aspect ratio applied to the crop frame
     */
    protected float displayAspect = 1f;

    /**
     * Current image rotation in degrees
     */
    protected int rotation = 0;

    protected RotatableImageView imageView;

    protected CropImageView cropFrame;

    /**
     * Overlay that forwards its touch events to the crop frame
     */
    protected class CropOverlay extends View {
        protected CropTouchListener touchListener = null;
        /**
         * Holds the four margins (left, top, right, bottom), not a rectangle's corners.
         */
        protected final Rect cropBounds = new Rect();

        public CropOverlay(Context context) {
            super(context);
            setClickable(true);
        }

        public void setCropBounds(int left, int top, int right, int bottom) {
            cropBounds.set(left, top, right, bottom);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Move events are consumed directly while the overlay is active
            boolean consumed = ((isClickable() && isEnabled()) && event.getAction() == MotionEvent.ACTION_MOVE);
            // Other actions go to the standard View handling, which consumes them while the
            // overlay is clickable.
            if (!consumed) {
                consumed = super.onTouchEvent(event);
            }
            if (touchListener != null) {
                if (isClickable() && isEnabled()) {
                    touchListener.onCropTouch(event, getLeft(), getTop(), cropBounds);
                } else {
                    // A disabled overlay sends a synthetic cancel so the crop frame drops any drag
                    // in progress. The obtained event is recycled once it has been handed over.
                    MotionEvent cancelEvent = MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_CANCEL, 0f, 0f, 0f, 0f, 0, 0f, 0f, 0, 0);
                    touchListener.onCropTouch(cancelEvent, getLeft(), getTop(), cropBounds);
                    cancelEvent.recycle();
                }
            }
            return consumed;
        }

        public void setTouchListener(CropTouchListener listener) {
            touchListener = listener;
        }
    }

    /**
     * cropLeft and cropTop are the overlay's position in its parent, and cropBounds carries the
     * frame margins.
     */
    public interface CropTouchListener {
        void onCropTouch(MotionEvent event, int cropLeft, int cropTop, Rect cropBounds);
    }

    /**
     * Constructor that returns a pre-configured dialog instance with no flexibility. This is the simplest
     * way to use this dialog.
     * @param context Application context
     */
    public CropDialog(Context context) {
        // Looks up the layout and the crop frame drawable by name in the app's package. If either
        // is missing, the lookup yields id 0 and loading it throws.
        this(context, context.getResources().getIdentifier("dialog_image_editor", "layout", context.getPackageName()), context.getResources().getDrawable(context.getResources().getIdentifier("crop_frame", "drawable", context.getPackageName())), false, 0);

    }

    /**
     * Constructor that allows a custom dialog to be specified. This is necessary if the default layout or crop frame
     * drawable are not supplied by the app.
     * @param context Application context
     * @param layoutId   Layout id of the custom layout to apply to the dialog. The layout must include an element
     *                     with an id of "dialog_image_editor_image_layout".
     * @param cropFrame    9-patch drawable used as the cropping window for the dialog.
     * @param hideTitle True to hide the default title bar, false to show
     * @param theme        Style resource for controlling dialog appearance
     */
    public CropDialog(Context context, int layoutId, Drawable cropFrame, boolean hideTitle, int theme) {
        super(context, theme);
        // The title feature must be requested before setContentView, or the window rejects it.
        if (hideTitle) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        setContentView(layoutId);
        setupViews(layoutId, cropFrame);
    }

    /**
     * Constructor that allows a single view to be specified as the custom layout. This is necessary
     * if the view differs significantly from the default and/or the crop frame drawable is not supplied by the app.
     * @param context Theme context
     * @param view       The custom view to apply to the dialog. The layout must include an element with
     *                      an id of "dialog_image_editor_image_layout".
     * @param cropFrame     9-patch drawable used as the cropping window for the dialog.
     * @param hideTitle : True to hide the default title bar, false to show
     * @param theme         Style resource for controlling dialog appearance
     */
    public CropDialog(Context context, View view, Drawable cropFrame, boolean hideTitle, int theme) {
        super(context, theme);
        if (hideTitle) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        setContentView(view);
        // With no layout id, the search for a free image view id starts at 1.
        setupViews(0, cropFrame);
    }

    public Bitmap getSourceBitmap() {
        return sourceBitmap;
    }

    /**
     * A ratio of zero or less uses the source bitmap's unrotated width over height, or 1 when no
     * source is set yet.
     */
    public void setAspectRatio(float ratio) {
        aspectRatio = ratio;
        if (aspectRatio > 0f) {
            displayAspect = aspectRatio;
        } else if (sourceBitmap != null) {
            displayAspect = sourceBitmap.getWidth() / (float)sourceBitmap.getHeight();
        } else {
            displayAspect = 1f;
        }
        cropFrame.setAspectRatio(displayAspect);
    }

    @SuppressLint("NewApi")
    protected void setupViews(int baseId, Drawable cropFrameDrawable) {
        final Context appContext = getContext();
        final Resources resources = appContext.getResources();
        final String packageName = appContext.getPackageName();

        // The layout must contain this RelativeLayout. Views are added to it in order: image,
        // frame, then overlay. The overlay is drawn last and gets touches first.
        RelativeLayout imageLayout = (RelativeLayout)findViewById(resources.getIdentifier("dialog_image_editor_image_layout", "id", packageName));

        int marginLeft = resources.getDimensionPixelSize(resources.getIdentifier("dialog_image_editor_margin_left", "dimen", packageName));
        int marginRight = resources.getDimensionPixelSize(resources.getIdentifier("dialog_image_editor_margin_right", "dimen", packageName));
        int marginTop = resources.getDimensionPixelSize(resources.getIdentifier("dialog_image_editor_margin_top", "dimen", packageName));
        int marginBottom = resources.getDimensionPixelSize(resources.getIdentifier("dialog_image_editor_margin_bottom", "dimen", packageName));

        ////// Add rotatable image view
        imageView = new RotatableImageView(appContext);

        //Find the first id after the base id that is not in use
        int nextId = baseId + 1;
        View existingView = findViewById(nextId);
        while (existingView != null) {
            existingView = findViewById(++nextId);
        }
        // The crop frame and the overlay align to this id, so it must not clash with any view
        // already in the layout.
        imageView.setId(nextId);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        imageView.setLayoutParams(params);
        imageLayout.addView(imageView);

        ////// Add crop frame
        cropFrame = new CropImageView(appContext);
        // setBackground exists only from API 16.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            cropFrame.setBackgroundDrawable(cropFrameDrawable);
        } else {
            cropFrame.setBackground(cropFrameDrawable);
        }
        cropFrame.setAspectRatio(displayAspect);

        // The four align rules override the zero size, and the margins inset the frame within the
        // image bounds.
        params = new RelativeLayout.LayoutParams(0, 0);
        params.leftMargin = marginLeft;
        params.rightMargin = marginRight;
        params.topMargin = marginTop;
        params.bottomMargin = marginBottom;
        params.addRule(RelativeLayout.ALIGN_LEFT, nextId);
        params.addRule(RelativeLayout.ALIGN_RIGHT, nextId);
        params.addRule(RelativeLayout.ALIGN_TOP, nextId);
        params.addRule(RelativeLayout.ALIGN_BOTTOM, nextId);
        cropFrame.setLayoutParams(params);
        imageLayout.addView(cropFrame);

        ////// Add touch overlay feeding the crop frame
        CropOverlay cropOverlay = new CropOverlay(appContext);
        cropOverlay.setTouchListener(cropFrame);
        // The overlay spans the image without margins, and the margins travel with every touch
        // instead.
        cropOverlay.setCropBounds(marginLeft, marginTop, marginRight, marginBottom);

        params = new RelativeLayout.LayoutParams(0, 0);
        params.addRule(RelativeLayout.ALIGN_LEFT, nextId);
        params.addRule(RelativeLayout.ALIGN_RIGHT, nextId);
        params.addRule(RelativeLayout.ALIGN_TOP, nextId);
        params.addRule(RelativeLayout.ALIGN_BOTTOM, nextId);
        cropOverlay.setLayoutParams(params);
        imageLayout.addView(cropOverlay);

        Rect patchPadding = new Rect();
        // The cast requires the crop frame drawable to be a nine-patch. A null background leaves
        // the padding at zero.
        NinePatchDrawable patchDrawable = (NinePatchDrawable) cropFrame.getBackground();
        if (patchDrawable != null) {
            patchDrawable.getPadding(patchPadding);
        }
        // Margin plus nine-patch padding places the image content inside the frame's inner window.
        // For example, a margin of 10 and patch padding of 4 give 14.
        imageView.setPadding(marginLeft + patchPadding.left, marginTop + patchPadding.top, marginRight + patchPadding.right, marginBottom + patchPadding.bottom);

        ////// Set up buttons
        View buttonCcw = findViewById(resources.getIdentifier("dialog_image_editor_rotate_ccw", "id", packageName)),
                buttonCw = findViewById(resources.getIdentifier("dialog_image_editor_rotate_cw", "id", packageName)),
                buttonHelp = findViewById(resources.getIdentifier("dialog_image_editor_help", "id", packageName)),
                buttonCancel = findViewById(resources.getIdentifier("dialog_image_editor_cancel", "id", packageName)),
                buttonReset = findViewById(resources.getIdentifier("dialog_image_editor_reset", "id", packageName)),
                buttonOK = findViewById(resources.getIdentifier("dialog_image_editor_ok", "id", packageName));

        buttonCcw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Keeps rotation in [0, 360) in 90° steps, so 0 turned counter-clockwise becomes
                // 270. The frame is reset whenever the orientation changes.
                rotation -= 90;
                if (rotation < 0) {
                    rotation += 360;
                }
                cropFrame.reset();
                imageView.setRotation(rotation);
            }
        });

        buttonCw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rotation += 90;
                if (rotation >= 360) {
                    rotation -= 360;
                }
                cropFrame.reset();
                imageView.setRotation(rotation);
            }
        });

        buttonHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast toast = Toast.makeText(appContext, resources.getString(resources.getIdentifier("dialog_image_editor_help_content", "string", packageName)), Toast.LENGTH_LONG);
                // Halves the default x offset and shifts the toast 200 px vertically from center.
                toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, 200);
                toast.show();
            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        buttonReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rotation = 0;
                cropFrame.reset();
                imageView.setRotation(rotation);
            }
        });
        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a source bitmap, OK only dismisses and the result stays null.
                if (sourceBitmap != null) {
                    int cropWidth, cropHeight, translateX, translateY, targetWidth, targetHeight;
                    float cropScale, degrees;
                    cropWidth = cropFrame.getCalculatedMaxWidth();
                    cropHeight = cropFrame.getCalculatedMaxHeight();
                    cropScale = cropFrame.getScale();
                    degrees = imageView.getRotation();
                    translateX = cropFrame.getXOffset();
                    translateY = cropFrame.getYOffset();
                    // At 90° or 270° the source's height runs across the screen, so width and
                    // height swap roles from here on.
                    if (degrees != 0f && degrees != 180f) {
                        // The output width comes from the scaled source side across the screen.
                        // The height follows from the aspect and is clamped to the other scaled
                        // side, and the width is then recomputed from it.
                        targetWidth = (int) (sourceBitmap.getHeight() * cropScale + 0.5f);
                        targetHeight = (int) (targetWidth / displayAspect + 0.5f);
                        if (targetHeight > (int) (sourceBitmap.getWidth() * cropScale + 0.5f)) {
                            targetHeight = (int) (sourceBitmap.getWidth() * cropScale + 0.5f);
                            targetWidth = (int) (targetHeight * displayAspect + 0.5f);
                        }
                        //Scale translation
                        if ((int)(cropWidth / displayAspect + 0.5f) > cropHeight) {
                            // These lines convert frame offsets from view pixels to source pixels.
                            // When the frame is height-bound, the scale uses the source side shown
                            // vertically, which is the width when rotated. Otherwise it uses the
                            // side shown horizontally.
                            translateX *= sourceBitmap.getWidth() / (float)cropHeight;
                            translateY *= sourceBitmap.getWidth() / (float)cropHeight;
                        } else {
                            translateX *= sourceBitmap.getHeight() / (float)cropWidth;
                            translateY *= sourceBitmap.getHeight() / (float)cropWidth;
                        }
                    } else {
                        // For example, a 1000x800 source at scale 0.5 and aspect 1 gives 500x500,
                        // which is clamped to 400x400.
                        targetWidth = (int) (sourceBitmap.getWidth() * cropScale + 0.5f);
                        targetHeight = (int) (targetWidth / displayAspect + 0.5f);
                        if (targetHeight > (int) (sourceBitmap.getHeight() * cropScale + 0.5f)) {
                            targetHeight = (int) (sourceBitmap.getHeight() * cropScale + 0.5f);
                            targetWidth = (int) (targetHeight * displayAspect + 0.5f);
                        }
                        //Scale translation
                        if ((int)(cropWidth / displayAspect + 0.5f) > cropHeight) {
                            // This is the same conversion with width and height unswapped.
                            translateX *= sourceBitmap.getHeight() / (float)cropHeight;
                            translateY *= sourceBitmap.getHeight() / (float)cropHeight;
                        } else {
                            translateX *= sourceBitmap.getWidth() / (float)cropWidth;
                            translateY *= sourceBitmap.getWidth() / (float)cropWidth;
                        }
                    }

                    //Build translation matrix
                    Matrix matrix = new Matrix();

                    //Reset state
                    matrix.reset();

                    // Move the image center to the origin
                    matrix.postTranslate(sourceBitmap.getWidth() * -0.5f, sourceBitmap.getHeight() * -0.5f);

                    //Handle rotation
                    matrix.postRotate(degrees);

                    //Restore translation after rotate
                    if (degrees == 0f || degrees == 180f){
                        matrix.postTranslate(sourceBitmap.getWidth() * 0.5f, sourceBitmap.getHeight() * 0.5f);
                    } else {
                        // After rotating about the center, shifting by half the rotated size puts
                        // the top-left at the origin. A 1000x800 source at 90° shifts by (400,
                        // 500).
                        matrix.postTranslate(sourceBitmap.getHeight() * 0.5f, sourceBitmap.getWidth() * 0.5f);
                    }

                    //Translate for crop region
                    matrix.postTranslate(-1f * translateX, -1f * translateY);

                    //Render result
                    resultBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
                    // Copies the source density so the result scales on screen the way the source
                    // would.
                    resultBitmap.setDensity(sourceBitmap.getDensity());
                    Canvas canvas = new Canvas(resultBitmap);
                    canvas.drawBitmap(sourceBitmap, matrix, null);
                }
                dismiss();
            }
        });
    }

    /**
     * With a ratio of zero or less, the frame takes the new bitmap's shape. This class never
     * recycles the source.
     */
    public void setSourceBitmap(Bitmap bitmap) {
        sourceBitmap = bitmap;
        imageView.setImageBitmap(sourceBitmap);
        if (aspectRatio <= 0f) {
            if (sourceBitmap != null) {
                displayAspect = sourceBitmap.getWidth() / (float)sourceBitmap.getHeight();
            } else {
                displayAspect = 1f;
            }
            cropFrame.setAspectRatio(displayAspect);
        }
    }

    public Bitmap getResultBitmap() {
        return resultBitmap;
    }

    /**
     * Sets the minimum scale allowed by the crop frame.
     * @param minScale Smallest allowed zoom
     */
    public void setMinScale(float minScale) {
        cropFrame.setMinScale(minScale);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A result from an earlier showing is recycled each time the dialog starts. Callers must
        // use or copy it before showing the dialog again.
        if (resultBitmap != null) {
            resultBitmap.recycle();
        }
        resultBitmap = null;
    }
}
