/*
 * An ImageView that draws a template's placeholders as translucent numbered rectangles over the
 * displayed image and lets the user drag or pinch-resize one at a time. A press maps the touch
 * point back into image coordinates and selects the first placeholder containing it. Moves and
 * pinches then store a pending offset and scale that onDraw applies to that placeholder only. On
 * release the pending change is converted back into image units and written into the placeholder
 * object, and the pending state is cleared.
 */
package com.dallevel.usb.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.dallevel.template.PhotoPlaceholder;
import com.dallevel.template.PhotoTemplate;
import com.dallevel.template.PlaceholderFinder;

import java.util.ArrayList;
import java.util.List;

public class TemplatePlaceholderView extends ImageView {

	private Paint fillPaint = new Paint();
    private Paint textPaint = new Paint();
	private List<PhotoPlaceholder> placeholders;
	
	/**
	 * Index into placeholders of the one being edited, or -1 when none is.
	 */
	private int selectedPlaceholder = -1;
	/**
	 * Pending drag offset in view pixels, not image units; it is drawn only on the selected
	 * placeholder.
	 */
	private int dx = 0;
	private int dy = 0;
	/**
	 * Pending size factor for the selected placeholder, copied from mScaleFactor on each pinch
	 * step.
	 */
	private float scale = 1;
	private ScaleGestureDetector mScaleDetector;
    private int origX = 0;
    private int origY = 0;
	/**
	 * Pinch factor built up over one gesture, kept between 0.1 and 5.
	 */
	private float mScaleFactor = 1.f;
	
	public TemplatePlaceholderView(Context context, PhotoTemplate template) {
		super(context);
		setWillNotDraw(false);
		this.fillPaint.setColor(Color.RED);
		this.fillPaint.setAlpha(128);
		this.fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.textPaint.setColor(Color.WHITE);
        this.fillPaint.setAlpha(128);
        this.fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.fillPaint.setAntiAlias(true);
        this.fillPaint.setShadowLayer(20.0f, 5.0f, 5.0f, Color.BLACK);
		placeholders = template.getPlaceholders();
		mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
	}

	/**
	 * Called on every press and after each commit, so one gesture's offset and scale never carry
	 * into the next.
	 */
	public void reset() {
		selectedPlaceholder = -1;
		dx = 0;
		dy = 0;
		scale = 1;
		mScaleFactor = 1.f;
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent event) {
        // Let the ScaleGestureDetector inspect all events.
		mScaleDetector.onTouchEvent(event);

		// View coordinates, the ones the image matrix maps to, are used both for hit-testing and for
		// the drag offset, so the offset is measured from the original press point.
		int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                reset();
                touchDown(x, y);
            	origX = x;
            	origY = y;
            }
            break;
            case MotionEvent.ACTION_MOVE: {
            	if (!mScaleDetector.isInProgress()) {
            		// The offset is half the finger's travel, so a 100-pixel drag moves the box 50
            		// pixels. While a pinch is running the offset is zeroed so the box stays
            		// anchored while it resizes.
            		move((x - origX)/2, (y - origY)/2, scale);
            	} else {
            		move(0, 0, scale);
            	}
            }
            break;
            case MotionEvent.ACTION_UP: {
                if (selectedPlaceholder >= 0) {
                	final float[] values = new float[9];
                	getImageMatrix().getValues(values);
                	float scaleX = values[Matrix.MSCALE_X];
                	float scaleY = values[Matrix.MSCALE_Y];
                	PhotoPlaceholder placeholder = placeholders.get(selectedPlaceholder);
                	// dx is in view pixels, so dividing by the matrix scale gives image units:
                	// with dx 50 and scaleX 0.5 the left edge moves 100. Width and height are
                	// multiplied by the pending scale, so 200 at scale 1.5 becomes 300.
                	placeholder.setLeft(placeholder.getLeft()+(int)(dx/scaleX));
                	placeholder.setTop(placeholder.getTop()+(int)(dy/scaleY));
                	placeholder.setWidth((int)(placeholder.getWidth() * scale));
                	placeholder.setHeight((int)(placeholder.getHeight() * scale));
                	reset();
                }
            }
            break;
        }
        invalidate();
        return true;
    }

	public void move(int dx, int dy, float scale) {
		if (selectedPlaceholder >= 0) {
			this.dx = dx;
			this.dy = dy;
			this.scale = scale;
		}
	}

    /**
     * Undoes only the scale and translation entries of the image matrix. For example, x 300 with
     * transX 100 and scaleX 0.5 gives image x 400. Each placeholder is tested alone in a one-item
     * list, and the loop returns on the first hit, so where boxes overlap the lowest index wins.
     */
    public void touchDown(int x, int y) {
    	final float[] values = new float[9];
    	getImageMatrix().getValues(values);
    	float scaleX = values[Matrix.MSCALE_X];
    	float scaleY = values[Matrix.MSCALE_Y];
    	float transX = values[Matrix.MTRANS_X];
    	float transY = values[Matrix.MTRANS_Y];
    	
    	int ix = (int) ((x - transX) / scaleX);
    	int iy = (int) ((y - transY) / scaleY);
    	for (int i=0;i<placeholders.size(); i++) {
    		List<PhotoPlaceholder> tmp = new ArrayList<PhotoPlaceholder>();
    		tmp.add(placeholders.get(i));
    		if (PlaceholderFinder.withinBounds(ix, iy, tmp)) {
    			selectedPlaceholder = i;
    			return;
    		}
    	}
    	selectedPlaceholder = -1;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
    	setWillNotDraw(false);
        super.onDraw(canvas);
       	setWillNotDraw(false); 

    	final float[] values = new float[9];
    	getImageMatrix().getValues(values);
    	float scaleX = values[Matrix.MSCALE_X];
    	float scaleY = values[Matrix.MSCALE_Y];
    	float transX = values[Matrix.MTRANS_X];
    	float transY = values[Matrix.MTRANS_Y];

    	if (placeholders == null) return;
    	for (int i=0;i<placeholders.size(); i++) {
    		PhotoPlaceholder placeholder = placeholders.get(i);
    		int ddx = 0;
    		int ddy = 0;
    		float dscale = 1;
    		
    		// Saving and restoring the canvas keeps each placeholder's rotation from affecting the
    		// ones drawn after it.
    		canvas.save();
    		
    		if (i == selectedPlaceholder) {
    			ddx = dx;
    			ddy = dy;
    			dscale = scale;
    		}
    		// Turned about its own top-left corner, as the renderer and the hit test turn it.
    		canvas.rotate((float) placeholder.getRotation(), placeholder.getLeft() * scaleX + transX + ddx, placeholder.getTop() * scaleY + transY + ddy);
    		// Image coordinates become view coordinates as value times scale plus translation,
    		// plus the drag offset. The pending scale multiplies only the size, so the box grows
    		// from its top-left corner.
    		canvas.drawRect(new Rect(
    				(int)(placeholder.getLeft() * scaleX + transX + ddx), 
    				(int)(placeholder.getTop() * scaleY + transY + ddy), 
    				(int)(placeholder.getLeft() * scaleX + placeholder.getWidth() * scaleX * dscale + transX + ddx), 
    				(int)(placeholder.getTop() * scaleY + placeholder.getHeight() * scaleY * dscale + transY + ddy)), fillPaint);
    		// Text size follows the pending scale, so it is 64 at scale 1.
    		textPaint.setTextSize(64 * dscale);
    		// Labels are 1-based and placed a quarter of the way across and three quarters of the
    		// way down the box.
    		canvas.drawText(""+(i+1), 
    				(int)(placeholder.getLeft() * scaleX + transX + ddx + placeholder.getWidth()*scaleX*dscale/4), 
    				(int)(placeholder.getTop() * scaleY + transY + ddy + placeholder.getHeight()*scaleY*dscale*3/4), textPaint);
    		canvas.restore();
    	}
    }
    
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Only half of each step's change is applied: a detector factor of 1.2 multiplies the
            // total by 1.1.
            mScaleFactor *= (detector.getScaleFactor() - 1)/2 + 1;

            // Don't let the object get too small or too large.
            mScaleFactor = Math.max(0.1f, Math.min(mScaleFactor, 5.0f));

            scale = mScaleFactor;
            invalidate();
            return true;
        }
    }
}
