package com.dallevel.template;

import java.io.Serializable;

/**
 * Class representing the place on a template where one photo (or the logo) is drawn. Positions
 * and sizes are in template pixels; rotation is in degrees about the top-left corner.
 */
public class PhotoPlaceholder implements Serializable
{
    private int left,
                top,
                width,
                height;

    private double rotation;

    /**
     * Index of the captured photo drawn here. Several placeholders may share one index.
     */
    private int photoIndex;

    /**
     * TRUE if the template's logo image is drawn here instead of a photo
     */
    private boolean isLogo = false;

    public int getLeft()
    {
        return left;
    }

    public void setLeft(int left)
    {
        this.left = left;
    }

    public int getTop()
    {
        return top;
    }

    public void setTop(int top)
    {
        this.top = top;
    }

    public int getWidth()
    {
        return width;
    }

    public void setWidth(int width)
    {
        this.width = width;
    }

    public int getHeight()
    {
        return height;
    }

    public void setHeight(int height)
    {
        this.height = height;
    }

    public double getRotation()
    {
        return rotation;
    }

    public void setRotation(double rotation)
    {
        this.rotation = rotation;
    }

    public int getPhotoIndex()
    {
        return photoIndex;
    }

    public void setPhotoIndex(int photoIndex)
    {
        this.photoIndex = photoIndex;
    }

    public boolean isLogo()
    {
        return isLogo;
    }

    public void setIsLogo(boolean isLogo)
    {
        this.isLogo = isLogo;
    }

    /**
     * Method to measure how far this placeholder is from another one
     * @param other Placeholder to compare with
     * @return Sum of the pixel differences of left, top, width and height (0 for the same box)
     */
    public int diff(PhotoPlaceholder other)
    {
        return Math.abs(left - other.left)
                + Math.abs(top - other.top)
                + Math.abs(width - other.width)
                + Math.abs(height - other.height);
    }
}
