/*
 * Overlays a circular countdown on the camera preview and routes live-view frames, captured shots
 * and finished composites to a separate GPUImageView that displays the pictures. showCountDown
 * drives an ObjectAnimator on the arcRotation property. While arcRotation is above zero, onDraw
 * paints the ring, the seconds left, a shot counter and hints; when video recording is flagged it
 * paints a black screen with a red dot instead. Preview frames pass through setPreviewImage, which
 * mirrors or rotates them, and every image ends in sendImage, which sizes the GPU view from the
 * display metrics. setPrefs, setTemplate and setGpuImageView must be called before drawing or
 * showing images, since those paths use prefs, template and gpuImageView without null checks.
 */
package com.dallevel.usb.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES10;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatImageView;

import com.dallevel.template.PhotoTemplate;
import com.dallevel.template.TemplateManager;
import com.dallevel.template.TemplateRenderer;
import com.dallevel.usb.R;
import com.dallevel.usb.ptp.model.LiveViewData;
import com.dallevel.usb.util.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

public class CountdownImageView extends AppCompatImageView {
	/**
	 * Degrees of the red arc swept in the current second, from 0 to 360; zero hides the countdown
	 * overlay, so cancel and the animator's end callback set it back to 0.
	 */
	private float arcRotation = 0.0F;
	private float centerX = 500f;
	private float centerY = 500f;
	private float radius = 250f;
	/**
	 * Seconds left, shown inside the ring; set to countdownTime on start and decremented on each
	 * animator repeat.
	 */
	private int count = 5;
	private int countdownTime = 5;
	/**
	 * One entry per captured shot, in capture order; its size gives the shot number in the label
	 * and is compared with numImages to decide when to show the template composite.
	 */
	private List<String> filenames = new ArrayList<>();
	private boolean countdownInProgress = false;

	private SharedPreferences prefs;

	// If photos have been taken, and then the user approves the image, this will be true
	private boolean approved = false;
	private boolean mirrorPreview = true;
	private boolean flipPreview = false;

	private boolean doingChromaKeySetup = false;

	private boolean videoRecordingInProgress = false;

	/**
	 * Shots per session; left at 0 until setNumImages, which the label treats as 1.
	 */
	private int numImages;

	private Animator.AnimatorListener animatorListener;

	private Bitmap backingImage;
	private ValueAnimator countdownAnimator;
	private Paint strokePaint;
	private Paint shadowPaint;
	private PhotoTemplate template;

	private GPUImageView gpuImageView;

	private Point screenSize;

    public CountdownImageView(Context context) {
        super(context);
		sharedConstructing(context);
    }

    public CountdownImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
		sharedConstructing(context);
    }

    public CountdownImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
		sharedConstructing(context);
    }

    /**
     * If the animator is running, cancel() fires onAnimationEnd on its listeners, so count ends
     * back at countdownTime and any external animatorListener is told the animation ended.
     */
    public void cancel(){
		count = 0;
		arcRotation = 0f;
		countdownInProgress = false;
		if (countdownAnimator != null){
			countdownAnimator.cancel();
		}
	}

	public void setGpuImageView(GPUImageView view) {
		this.gpuImageView = view;
		// Passing null collapses the new view to 0x0 so nothing shows until a real image arrives.
		sendImage(null);
	}

	public boolean isVideoRecordingInProgress() {
		return videoRecordingInProgress;
	}

	public void setVideoRecordingInProgress(boolean videoRecordingInProgress) {
		this.videoRecordingInProgress = videoRecordingInProgress;
	}

	public boolean isApproved() {
		return approved;
	}

	public void setApproved(boolean approved) {
		this.approved = approved;
	}

	public boolean isDoingChromaKeySetup() {
		return doingChromaKeySetup;
	}

	public void setDoingChromaKeySetup(boolean doingChromaKeySetup) {
		this.doingChromaKeySetup = doingChromaKeySetup;
	}

	private void sharedConstructing(Context context){
		initPaint();
		screenSize = ScreenUtils.getScreenSize(context);
	}

	public void initPaint(){
		strokePaint = new Paint();
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setColor(Color.RED);
		strokePaint.setAntiAlias(true);

		shadowPaint = new Paint();
		shadowPaint.setAntiAlias(true);
		// Black shadow with blur radius 20, offset 5,5, behind the white ring and text.
		shadowPaint.setShadowLayer(20, 5, 5, Color.BLACK);
		shadowPaint.setColor(Color.WHITE);
		shadowPaint.setStyle(Paint.Style.STROKE);
	}

	/**
	 * Unlike the two-argument version, records no filename, so the shot counter and composite
	 * check are unchanged.
	 */
	public void setPicture(Bitmap bitmap){
		if (bitmap != null){
			addImage(bitmap);
		}
		invalidate();
	}

	public void setPicture(Bitmap bitmap, String filename){
		// Each call counts as one captured shot and drives the "n/total" label and the composite
		// check in addImage.
		filenames.add(filename);
		if (bitmap != null){
			addImage(bitmap);
		}
		invalidate();
	}

	public void setLiveViewData(LiveViewData data){
		if (data != null && data.bitmap != null) {
			setPreviewImage(data.bitmap);
			invalidate();
		}
	}

    @Override
    protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (arcRotation > 0) {
			// Ring thickness is 10% of the radius: radius 250 gives a 25 px stroke.
			int strokeWidth = (int)(radius * 0.1f);
			strokePaint.setStrokeWidth(strokeWidth);
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setColor(Color.WHITE);
			shadowPaint.setStyle(Paint.Style.STROKE);
			shadowPaint.setStrokeWidth(strokeWidth);
			canvas.drawCircle(centerX, centerY, radius, shadowPaint);
			strokePaint.setColor(Color.RED);
			canvas.drawArc(new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius),
					0, arcRotation, false, strokePaint);
			// Digit height is 1.5 times the radius, baseline half a radius below centre: radius
			// 250 gives size 375 at centerY + 125.
			shadowPaint.setTextSize(radius * 1.5f);
			shadowPaint.setStyle(Paint.Style.FILL);
			shadowPaint.setColor(Color.WHITE);
			String countdownText = count + "";
			float width = shadowPaint.measureText(countdownText);
			canvas.drawText(countdownText, centerX - width / 2, centerY + (int)(radius * 0.5), shadowPaint);

			shadowPaint.setTextSize(radius / 2);
			if (!template.getIsVideo()){
				// filenames.size() + 1 is the shot about to be taken: with 1 shot stored and
				// numImages 4 it reads "2/4".
				canvas.drawText((filenames.size() + 1) + "/" + Math.max(1, numImages), 120, getHeight() - 10, shadowPaint);
			}
			// Hint shows during chroma key setup or while count is 2 or 1; a video template's
			// message overrides both other texts.
			if (doingChromaKeySetup || (count < 3 && count > 0)) {
				shadowPaint.setTextSize(radius / 4);
				Rect textBounds = new Rect();
				String text = prefs.getString("lookAtCamera", getContext().getString(R.string.lookAtCamera));
				if (doingChromaKeySetup){
					text = getContext().getString(R.string.stayOutOfCameraView);
				}
				if (template.getIsVideo()){
					text = "Get ready for video recording";
				}
				shadowPaint.getTextBounds(text, 0, text.length(), textBounds);
				int textHeight = textBounds.height();
				int textWidth = textBounds.width();
				canvas.drawText(text, centerX - (textWidth / 2), textHeight + 50, shadowPaint);
			}

			// Invalidating the ring's box, padded by the stroke width, keeps onDraw running every
			// frame while the arc is showing, so the ring follows the animator.
			postInvalidate((int)(centerX - (radius + strokeWidth)), (int)(centerY - (radius + strokeWidth)),
					(int)(centerX + (radius + strokeWidth)), (int)(centerY + (radius + strokeWidth)));
		} else if (videoRecordingInProgress){
			strokePaint.setColor(Color.BLACK);
			strokePaint.setStyle(Paint.Style.FILL);
			canvas.drawRect(0,0,centerX * 2, centerY * 2, strokePaint);
			strokePaint.setColor(Color.RED);
			float redMarkerRadius = radius / 16f;
			// Red dot at 7/8 of the width and 1/8 of the height: centerX and centerY of 500 put it
			// at (875, 125) with radius 250/16.
			float circleCenterX = (centerX * 2 * 7) / 8;
			float circleCenterY = (centerY * 2) / 8;
			canvas.drawCircle(circleCenterX, circleCenterY, redMarkerRadius, strokePaint);
		}
	}

	/**
	 * Each cycle lasts one second and repeats countdownTime - 1 times, so the whole countdown
	 * takes countdownTime seconds: with 5, count shows 5, 4, 3, 2, 1, then the end callback resets
	 * it to 5 and hides the ring.
	 */
	public void showCountDown(){
		countdownInProgress = true;
		count = countdownTime;
		// Starting at 1 makes onDraw show the ring at once; the single-value ObjectAnimator reads
		// this as its start value.
		arcRotation = 1;
		// The property name is resolved to getArcRotation/setArcRotation by reflection; renaming
		// them breaks the animation.
		countdownAnimator = ObjectAnimator.ofFloat(this, "arcRotation", 360);
		countdownAnimator.setDuration(1 * 1000);
		countdownAnimator.setInterpolator(new LinearInterpolator());
		countdownAnimator.setRepeatCount(countdownTime - 1);
		countdownAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				count = countdownTime;
				arcRotation = 0f;
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
				count--;
			}
		});
		// Added after the internal listener, so count and arcRotation are already reset when it
		// hears of the end.
		if (animatorListener != null){
			countdownAnimator.addListener(animatorListener);
		}
		countdownAnimator.start();
		postInvalidate();
	}

	public float getArcRotation() {
			return arcRotation;
	}

	public void setArcRotation(float arcRotation){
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

	public void addImage(Bitmap bitmap){
		Bitmap imageToShow = bitmap;
		// Once the last of several shots is stored and approved, the rendered composite of all
		// filenames is shown instead of the given bitmap.
		if (filenames.size() == numImages && numImages > 1 && isApproved()){
			imageToShow = TemplateRenderer.renderTemplate(template, filenames, getContext());
		}
		// Clearing scaleSet makes the next live-view frame reapply its own scale type after this
		// switch to CENTER_INSIDE.
		scaleSet = false;
		gpuImageView.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);
		sendImage(imageToShow);
	}

	DisplayMetrics displayMetrics;

	/**
	 * Cached after the first call; on API 17+ real metrics include system bars. If the context is
	 * not an Activity the cast throws and the catch reads the display through the window service
	 * instead.
	 */
	private void getDisplayMetrics(){
	    if (displayMetrics == null){
			try {
				Activity activity = (Activity)getContext();
				displayMetrics = new DisplayMetrics();
				if (activity != null && activity.getWindowManager() != null && activity.getWindowManager().getDefaultDisplay() != null) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
						activity.getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
					} else {
						activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
					}
				}
			} catch (Exception exc){
				Display display = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
				displayMetrics = new DisplayMetrics();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					display.getRealMetrics(displayMetrics);
				} else {
					display.getMetrics(displayMetrics);
				}
			}
		}
    }

	private void sendImage(Bitmap imageToShow){
		if (imageToShow == null){
			gpuImageView.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
		} else {
			if (displayMetrics == null){
				getDisplayMetrics();
			}

			// Margin of 20 scaled pixels: with scaledDensity 2 on a 1080x1920 display the window
			// is 1040x1880.
			int buffer = (int)(20.0f * displayMetrics.scaledDensity);
			int windowWidth = displayMetrics.widthPixels - buffer;
			int windowHeight = displayMetrics.heightPixels - buffer;
			double imageWidth = imageToShow.getWidth();
			double imageHeight = imageToShow.getHeight();
			int useImageWidth;
			// Images 1000 px wide or more, or any image when fillPreview is off, keep their aspect
			// ratio at full height: 4000x3000 at height 1880 gives width 2506. Narrower frames
			// fill the window width.
			if (!prefs.getBoolean("fillPreview", true) || imageWidth >= 1000){
				double ratio = imageWidth / imageHeight;
				useImageWidth = (int)(ratio * windowHeight);
			} else {
				useImageWidth = windowWidth;
			}
			gpuImageView.setLayoutParams(new FrameLayout.LayoutParams(useImageWidth, windowHeight, Gravity.CENTER));

			gpuImageView.setImage(imageToShow);
			gpuImageView.requestRender();
		}
	}

	/**
	 * Needs at least one stored filename; on an empty list remove(-1) throws
	 * IndexOutOfBoundsException.
	 */
	public void removeLastImage(){
		filenames.remove(filenames.size() - 1);
	}

	public int getNumImagesCaptured(){
		return filenames.size();
	}

	public void clearImage(){
		backingImage = null;
		sendImage(null);
		invalidate();
	}

	/**
	 * Unlike clearImage, leaves the GPU view showing its current picture.
	 */
	public void clearImages(){
		backingImage = null;
		filenames.clear();
	}

	public Animator.AnimatorListener getAnimatorListener() {
		return animatorListener;
	}

	public void setAnimatorListener(Animator.AnimatorListener animatorListener) {
		this.animatorListener = animatorListener;
	}

	public int getCountdownTime() {
		return countdownTime;
	}

	public void setCountdownTime(int countdownTime) {
		this.countdownTime = countdownTime;
	}

	public int getNumImages() {
		return numImages;
	}

	public void setNumImages(int numImages) {
		this.numImages = numImages;
	}

	/**
	 * True once a live-view frame has set the scale type; addImage, setCompletedImage and
	 * clearScale reset it so the next frame sets it again.
	 */
	boolean scaleSet = false;

	/**
	 * The argument is not used.
	 */
	public void clearScale(boolean val){
		scaleSet = false;
	}
	/**
	 * When a mirror or rotation applies, the input bitmap is recycled and replaced, so callers
	 * must not reuse it. Portrait rotates by 270, or 90 when flipped; landscape rotates 180 only
	 * when flipped.
	 */
	public void setPreviewImage(Bitmap bitmap){
		if (bitmap != null && !bitmap.isRecycled()){
			Matrix matrix = new Matrix();
			boolean change = false;
			if (mirrorPreview) {
				matrix.preScale(-1.0f, 1.0f);
				change = true;
			}
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
				if (flipPreview){
					matrix.postRotate(90);
				} else {
					matrix.postRotate(270);
				}
				change = true;
			} else {
				if (flipPreview) {
					matrix.postRotate(180);
					change = true;
				}
			}
			if (change) {
				Bitmap flippedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				bitmap.recycle();
				bitmap = flippedBitmap;
			}

			if (!scaleSet){
				scaleSet = true;
				if (prefs.getBoolean("fillPreview", true)) {
					gpuImageView.setScaleType(GPUImage.ScaleType.CENTER_CROP);
				} else {
					gpuImageView.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);
				}
			}

			sendImage(bitmap);
		}
	}

	public boolean isCountdownInProgress() {
		return countdownInProgress;
	}

	public void setCountdownInProgress(boolean countdownInProgress) {
		this.countdownInProgress = countdownInProgress;
	}

	public List<String> getFilenames() {
		return filenames;
	}

	/**
	 * The preference is stored as a string; a value that does not parse returns the default.
	 */
	private int getIntPref(String prefName, int defaultVal){
		String val = prefs.getString(prefName, "" + defaultVal);
		if (val != null){
			try {
				return Integer.parseInt(val);
			} catch (Exception exc){
				return defaultVal;
			}
		}
		return defaultVal;
	}

	/**
	 * Returns null when no index is stored (-1) or the index is past the list of chroma key
	 * templates.
	 */
	public PhotoTemplate getBackgroundTemplate(){
		int backgroundIndex = getIntPref("photoBackgroundIndex", -1);
		PhotoTemplate useTemplate = null;
		if (backgroundIndex >= 0){
			List<PhotoTemplate> backgrounds = TemplateManager.getChromaKeyTemplates(getContext());
			if (backgrounds.size() > backgroundIndex) {
				useTemplate = backgrounds.get(backgroundIndex);
			}
		}
		return useTemplate;
	}

	public PhotoTemplate getTemplate() {
		return template;
	}

	public void setTemplate(PhotoTemplate template) {
		this.template = template;
	}


	public void setCompletedImage(Bitmap completedImage) {
		scaleSet = false;
		gpuImageView.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);
		sendImage(completedImage);
	}

	/**
	 * Sends the bitmap to the GPU view instead of drawing it here, first shrinking it to fit the
	 * texture limit. If the GL query leaves the array at 0, 2048 is used. Example: 6000x4000 with
	 * a 4096 limit gives denom 1.465 and 4096x2730. Null or recycled bitmaps are ignored.
	 */
	@Override
	public void setImageBitmap(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()){
			int[] maxSize = new int[1];
			GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxSize, 0);
			int sizeLimit = Math.max(maxSize[0], 2048);
			if (Math.max(bitmap.getWidth(), bitmap.getHeight()) > sizeLimit){
				float denom = (float)Math.max(bitmap.getWidth(), bitmap.getHeight()) / sizeLimit;
				int width = (int)(bitmap.getWidth() / denom);
				int height = (int)(bitmap.getHeight() / denom);
				bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
			}
			sendImage(bitmap);
		}
	}

	public boolean isMirrorPreview() {
		return mirrorPreview;
	}

	public void setMirrorPreview(boolean mirrorPreview) {
		this.mirrorPreview = mirrorPreview;
	}

	public boolean isFlipPreview() {
		return flipPreview;
	}

	public void setFlipPreview(boolean flipPreview) {
		this.flipPreview = flipPreview;
	}

	public SharedPreferences getPrefs() {
		return prefs;
	}

	public void setPrefs(SharedPreferences prefs) {
		this.prefs = prefs;
	}


}
