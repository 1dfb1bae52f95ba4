package com.dallevel.usb.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view implementation for photo thumbnails that takes into account aspect ratio of thumbnails
 *
 */
public class AspectRatioImageView extends ImageView {

    /**
     * Expected thumbnail size, used only while no drawable with a nonzero intrinsic width is set.
     * A zero width makes the view square.
     */
    private int thumbWidth;
    private int thumbHeight;

    public AspectRatioImageView(Context context) {
        super(context);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width always comes from the parent spec and height is derived from it. Example: width
        // 300 with a 400x200 drawable gives height 150.
        int originalWidth = MeasureSpec.getSize(widthMeasureSpec);

        // The zero check avoids dividing by the intrinsic width.
        if (getDrawable() != null && getDrawable().getIntrinsicWidth() != 0) {
            // Get the image's actual width and height from the drawable
            int originalHeight = originalWidth * getDrawable().getIntrinsicHeight() / getDrawable().getIntrinsicWidth();
            setMeasuredDimension(originalWidth, originalHeight);
        } else if (thumbWidth != 0) {
            // No drawable yet, use the expected dimensions of the thumbnail
            int originalHeight = originalWidth * thumbHeight / thumbWidth;
            setMeasuredDimension(originalWidth, originalHeight);
        } else {
            // No information about the thumbnail bounds are available, set height and width to be the same
            setMeasuredDimension(originalWidth, originalWidth);
        }

    }

    /**
     * Sets the expected dimensions of the thumbnail
     *
     * @param width expected width
     * @param height expected height
     */
    public void setExpectedDimensions(int width, int height) {
        this.thumbWidth = width;
        this.thumbHeight = height;
    }
}
