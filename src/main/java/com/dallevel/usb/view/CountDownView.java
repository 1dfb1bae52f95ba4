/*
 * Shows a photo countdown: captured images fill the view (one image) or a 2x2 grid of quadrants,
 * the live preview sits in the next free slot, and a shadowed ring with a red sweeping arc and a
 * number counts the seconds. showCountDown drives arcRotation through an ObjectAnimator, and
 * onDraw keeps posting redraws of the ring area while arcRotation is above zero. The animator's
 * repeat callback lowers count and its end callback resets the state. addImage and setPreviewImage
 * pick their crop size from numImages and the current view size, so set numImages and let the view
 * be laid out first. With no countdown and no captured images, only the preview is drawn, inside a
 * white frame.
 */
package com.dallevel.usb.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.dallevel.usb.util.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

public class CountDownView extends View {
    /**
     * Number of photos in the sequence; above 1 each image is cropped to a quarter cell, and
     * onDraw places at most four of them.
     */
    private int numImages;
    private Paint paint;
    private Paint shadowPaint;
    private Bitmap previewImage;
    private Animator.AnimatorListener animatorListener;

    /**
     * Sweep of the red arc in degrees, written by the animator. Zero hides the ring and stops the
     * redraw loop.
     */
    private float arcRotation = 0f;
    private float centerX = 500;
    private float centerY = 500;
    private float radius = 250;
    private int count = 5;
    /**
     * Countdown length in seconds; each animator cycle lasts 1000 ms, so 5 gives five cycles and
     * count shows 5, 4, 3, 2, 1.
     */
    private int countdownTime = 5;

    private List<Bitmap> images = new ArrayList<Bitmap>();
    private boolean countdownInProgress = false;
    /**
     * borderWidth and paddingWidth are used only by the framed preview drawn when idle.
     */
    private int borderWidth = 20;
    private int paddingWidth = 40;

    public CountDownView(Context context) {
        super(context);
        initPaint();
    }

    public CountDownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public CountDownView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    public int getNumImages() {
        return numImages;
    }

    public void setNumImages(int numImages) {
        this.numImages = numImages;
    }

    public void initPaint() {
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.RED);
        paint.setAntiAlias(true);

        shadowPaint = new Paint();
        shadowPaint.setAntiAlias(true);
        shadowPaint.setShadowLayer(20.0f, 5.0f, 5.0f, Color.BLACK);
        shadowPaint.setColor(Color.WHITE);
        shadowPaint.setStyle(Paint.Style.STROKE);

        // The shadow on shadowPaint is drawn on a circle, not only on text, which needs the view
        // drawn in a software layer.
        setLayerType(LAYER_TYPE_SOFTWARE,shadowPaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (countdownInProgress || images.size() > 0) {

            // Grid order is index 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right.
            if (numImages == 1 && images.size() == 1) {
                canvas.drawBitmap(images.get(0), 0f, 0f, paint);
            } else if (images.size() > 0) {
                canvas.drawBitmap(images.get(0), 0f,0f, paint);
                if (images.size() > 1) {
                    canvas.drawBitmap(images.get(1), getWidth()/2,0f, paint);
                }
                if (images.size() > 2) {
                    canvas.drawBitmap(images.get(2), 0f,getHeight()/2, paint);
                }
                if (images.size() > 3) {
                    canvas.drawBitmap(images.get(3), getWidth()/2,getHeight()/2, paint);
                }
            }

            // If we haven't got all of the images yet, draw the preview image in the next free slot
            if (previewImage != null && images.size() < numImages) {
                float x = 0;
                float y = 0;
                // setPreviewImage crops to the full view here, so the centring offset is normally
                // zero.
                if (numImages == 1) {
                    // Display image in the middle of the screen
                    x = (getWidth() - previewImage.getWidth()) / 2;
                    y = (getHeight() - previewImage.getHeight()) / 2;
                    canvas.drawBitmap(previewImage, x, y, paint);
                } else {
                    // The slot follows the number of captured images: 0 gives (0,0), 1 gives
                    // (w/2,0), 2 gives (0,h/2), 3 gives (w/2,h/2).
                    if (images.size() % 2 == 1) {
                        // We've already taken a photo on the LHS, draw next photo on RHS
                        x = getWidth() / 2;
                    }
                    if (images.size() > 1) {
                        // We've taken two pictures, draw preview in next row
                        y = getHeight() / 2;
                    }
                    canvas.drawBitmap(previewImage,x, y, paint );
                }
            }

            if (arcRotation > 0f) {
                // Draw the arc counter down circle
                int strokeWidth = (int) (radius * 0.1f);
                paint.setStrokeWidth(strokeWidth);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(Color.WHITE);
                shadowPaint.setStyle(Paint.Style.STROKE);
                shadowPaint.setStrokeWidth(strokeWidth);
                // A white ring with a shadow is drawn under the whole circle, so the red arc shows
                // its progress against it.
                canvas.drawCircle(centerX, centerY, radius, shadowPaint);

                paint.setColor(Color.RED);
                RectF rectF = new RectF(centerX - radius,
                        centerY - radius, centerX + radius,
                        centerY + radius);
                // The arc starts at 0 degrees (the right-hand side) and sweeps clockwise by
                // arcRotation degrees.
                canvas.drawArc(rectF, 0, arcRotation, false, paint);

                // Draw count number
                shadowPaint.setTextSize(radius *1.5f);
                shadowPaint.setStyle(Paint.Style.FILL);
                shadowPaint.setColor(Color.WHITE);
                String text = count + "";
                float width = shadowPaint.measureText(text);
                // The text is centred across by its measured width. With radius 250 the text size
                // is 375 and the baseline is 125 px below centre, which roughly centres the
                // digits.
                canvas.drawText(text, centerX - (width / 2), centerY + (int) (radius * 0.5), shadowPaint);

                // Redraw the countdown area shortly to keep the animation running
                postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    postInvalidate((int) (centerX - (radius + strokeWidth)), (int) (centerY - (radius + strokeWidth)), (int) (centerX + (radius + strokeWidth)), (int) (centerY + (radius + strokeWidth)));
                                }
                            },
                        15);
            }

        } else if (previewImage != null) {
            // Show the preview image framed by a border inside the padding
            shadowPaint.setStyle(Paint.Style.FILL);
            // The white rectangle is inset by paddingWidth and the image by padding plus border,
            // leaving a borderWidth frame. For a 1080 px wide view, the rectangle spans 40 to 1040
            // and the 960 px image starts at 60.
            canvas.drawRect(paddingWidth, paddingWidth, getWidth() - paddingWidth, getHeight() - paddingWidth,
                    shadowPaint);

            Bitmap displayImage = BitmapUtils.scaleAndCrop(previewImage, getWidth() - ((paddingWidth + borderWidth) * 2), getHeight() - ((paddingWidth + borderWidth) * 2));
            canvas.drawBitmap(displayImage, paddingWidth + borderWidth, paddingWidth + borderWidth, paint);

        }
    }

    /**
     * Begins the countdown animation
     */
    public void showCountDown() {
        countdownInProgress = true;
        // arcRotation starts at 1 rather than 0, so the first onDraw already draws the ring and
        // starts the redraw loop.
        count = countdownTime;
        arcRotation = 1f;
        ValueAnimator animator = ObjectAnimator.ofFloat(this, "arcRotation", 360f);
        animator.setDuration(1000);
        animator.setInterpolator(new LinearInterpolator());
        // One run plus countdownTime - 1 repeats gives countdownTime one-second cycles.
        animator.setRepeatCount(countdownTime - 1);

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationRepeat(Animator animation) {
                // The count moves to the next second at each cycle boundary.
                count--;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // These resets make onDraw drop the ring and, if there are no images, fall back to
                // the framed preview.
                count = countdownTime;
                arcRotation = 0;
                countdownInProgress = false;
            }
        });

        // The caller's listener gets the same repeat and end callbacks as the internal listener.
        if (animatorListener != null) {
            animator.addListener(animatorListener);
        }

        animator.start();

        // This first invalidate makes onDraw see arcRotation 1, which starts the 15 ms redraw
        // loop.
        postInvalidate();
    }

    public float getArcRotation() {
        return arcRotation;
    }

    /**
     * ObjectAnimator finds this setter by the property name "arcRotation", so renaming it breaks
     * the animation.
     */
    public void setArcRotation(float arcRotation) {
        this.arcRotation = arcRotation;
    }

    public float getCenterX() {
        return centerX;
    }

    public void setCenterX(float centerX) {
        this.centerX = centerX;
    }

    public float getCenterY() {
        return centerY;
    }

    public void setCenterY(float centerY) {
        this.centerY = centerY;
    }

    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Adds an image to be displayed underneath the count down
     * @param image image to be displayed
     */
    public void addImage(Bitmap image) {
        // Images are cropped to one quadrant for multi-photo runs, or to the full view for a
        // single photo.
        if (numImages > 1) {
            images.add(BitmapUtils.scaleAndCrop(image, getWidth() / 2, getHeight() / 2));
        } else {
            images.add(BitmapUtils.scaleAndCrop(image, getWidth(), getHeight()));
        }
    }

    /**
     * Clears all images from the view finder
     */
    public void clearImages() {
        // The preview image is kept, so after clearing, onDraw falls back to the framed preview
        // unless a countdown is running.
        images.clear();
    }

    public Animator.AnimatorListener getAnimatorListener() {
        return animatorListener;
    }

    public void setAnimatorListener(Animator.AnimatorListener animatorListener) {
        this.animatorListener = animatorListener;
    }

    /**
     * Get the countdown time (in seconds)
     * @return number of seconds for the countdown
     */
    public int getCountdownTime() {
        return countdownTime;
    }

    /**
     * Set the number of seconds the count down should run for
     * @param countdownTime number of seconds for the countdown
     */
    public void setCountdownTime(int countdownTime) {
        this.countdownTime = countdownTime;
    }

    public Bitmap getPreviewImage() {
        return previewImage;
    }

    /**
     * Sets the preview image shown for the photo that is about to be taken.
     * @param previewImage photo preview image to be displayed
     */
    public void setPreviewImage(Bitmap previewImage) {
        // The preview uses the same crop size as captured images, so it fits the grid slot it is
        // drawn in.
        if (numImages > 1) {
            this.previewImage = BitmapUtils.scaleAndCrop(previewImage, getWidth() / 2, getHeight() / 2);
        } else {
            this.previewImage = BitmapUtils.scaleAndCrop(previewImage, getWidth(), getHeight());
        }
    }
}
