package com.dallevel.template;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Class representing a photo template
 */
public class PhotoTemplate implements Serializable
{
    /**
     * Nothing here keeps numPhotos equal to placeholders.size(); each is set on its own.
     */
    private int numPhotos,
                width,
                height;

    private List<PhotoPlaceholder> placeholders;

    /**
     * Transient, so Java serialization does not write it; a deserialized template has a null image
     * until setTemplateImage is called again.
     */
    private transient Bitmap templateImage;

    /**
     * Also transient, so it is null after deserialization until setLogoImage is called again.
     */
    private transient Bitmap logoImage;

    private String name;

    private String templateFileLocation;

    /**
     * Defaults to false, so a template makes photos unless setIsVideo(true) is called.
     */
    private boolean isVideo = false;

    /**
     * Constructor for the PhotoTemplate class
     */
    public PhotoTemplate()
    {
        // Starts empty rather than null, so getPlaceholders returns null only after
        // setPlaceholders(null).
        placeholders = new ArrayList<PhotoPlaceholder>();
    }

    /**
     * Method to get the number of photos this template supports
     * @return Number of photos
     */
    public int getNumPhotos()
    {
        return numPhotos;
    }

    /**
     * Method to set how many photos this template supports
     * @param numPhotos Number of photos
     */
    public void setNumPhotos(int numPhotos)
    {
        this.numPhotos = numPhotos;
    }

    /**
     * Method to get the width of the template
     * @return Template width
     */
    public int getWidth()
    {
        return width;
    }

    /**
     * Method to set the width of the template
     * @param width Template width
     */
    public void setWidth(int width)
    {
        this.width = width;
    }

    /**
     * Method to get the height of the template
     * @return Template height
     */
    public int getHeight()
    {
        return height;
    }

    /**
     * Method to set the height of the template
     * @param height Template height
     */
    public void setHeight(int height)
    {
        this.height = height;
    }

    /**
     * Method to get the places where photos go in this template
     * @return List containing PhotoPlaceholder objects
     */
    public List<PhotoPlaceholder> getPlaceholders()
    {
        // Returns the stored list itself, so changes the caller makes to it change this template.
        return placeholders;
    }

    /**
     * Method to set the photo placeholder list
     * @param placeholders List containing PhotoPlaceholder objects
     */
    public void setPlaceholders(List<PhotoPlaceholder> placeholders)
    {
        // Keeps the caller's list reference, so later changes to that list show up here.
        // Serializing this template also serializes the list and its elements.
        this.placeholders = placeholders;
    }

    /**
     * Method to get the template image
     * @return The template image
     */
    public Bitmap getTemplateImage()
    {
        return this.templateImage;
    }

    /**
     * Method to set the template image
     * @param templateImage The template image
     */
    public void setTemplateImage(Bitmap templateImage)
    {
        this.templateImage = templateImage;
    }

    /**
     * Method to get the template's logo image
     * @return The logo image's Bitmap object
     */
    public Bitmap getLogoImage()
    {
        return this.logoImage;
    }

    /**
     * Method to set the template's logo image
     * @param logoImage The logo image's Bitmap object
     */
    public void setLogoImage(Bitmap logoImage)
    {
        this.logoImage = logoImage;
    }

    /**
     * Method to get the name of this template
     * @return The template name
     */
    public String getName()
    {
        return this.name;
    }

    /**
     * Method to set the name of this template
     * @param name The template name
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Method to get the location of this template file
     * @return The location of the template file
     */
    public String getTemplateFileLocation()
    {
        return this.templateFileLocation;
    }

    /**
     * Method to set the location of this template file
     * @param templateFileLocation The location of the template file
     */
    public void setTemplateFileLocation(String templateFileLocation)
    {
        this.templateFileLocation = templateFileLocation;
    }

    /**
     * Method to get whether or not this template creates video
     * @return TRUE if this template creates video
     */
    public boolean getIsVideo()
    {
        return isVideo;
    }

    /**
     * Method to set whether or not this template creates video
     * @param isVideo TRUE if this template creates video
     */
    public void setIsVideo(boolean isVideo)
    {
        this.isVideo = isVideo;
    }
}
