package com.dallevel.rest;

/**
 * What PrintFormatter posts: the JPEG data, the media type and the mime type to turn it into.
 */
public class PrintJob {

	private byte[] imageData;
	private String mediaType;
	private String mimeType;

	public byte[] getImageData() {
		return imageData;
	}

	public void setImageData(byte[] imageData) {
		this.imageData = imageData;
	}

	public String getMediaType() {
		return mediaType;
	}

	public void setMediaType(String mediaType) {
		this.mediaType = mediaType;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}
}
