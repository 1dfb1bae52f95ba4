/*
 * Composes the final picture for a template. Each placeholder is filled with its photo or with the
 * template's logo, scaled and centered into the placeholder rectangle. A photo entry can be a
 * Bitmap or a file path. The template's overlay image is then drawn on top. A template with no
 * photo slots skips compositing and returns the first photo as it is. The photos list can be
 * changed: a processed bitmap replaces an entry when later placeholders show the same photo.
 */
package com.dallevel.template;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.dallevel.usb.util.BitmapUtils;

import java.io.File;
import java.util.List;

public class TemplateRenderer {

	public static Bitmap renderTemplate(PhotoTemplate template, List photos, Context context) {
		
		if(template.getNumPhotos() == 0) // no photo placeholders: the first photo is the result
		{
			Bitmap result = null;
			// The photos list must be non-empty here, or get(0) throws.
			Object photo = photos.get(0);
			
			if(photo instanceof Bitmap) {
				result = (Bitmap)photo;
			} else if(photo instanceof String) {
				
				int attempts = 0;
				
				// Decoding is tried up to five times, sleeping 250 ms after each failure. If all
				// five fail, null is returned.
				while(result == null && attempts < 5) {
					attempts++;
					try {
						result = BitmapUtils.decodeSampledBitmapFromFile(new File(photo.toString()), template.getWidth(), template.getHeight(), true, context);
					} catch(Exception ex) {
						try{ Thread.sleep(250,0); }
						catch(InterruptedException e){e.printStackTrace();};
					}
				}
			}
			return result;
		}
		
		long start = System.currentTimeMillis();
		Paint paint = new Paint();
		paint.setFilterBitmap(true);
		paint.setAntiAlias(true);
		paint.setDither(true);
		
		// The canvas is filled with opaque white first, so any area no photo covers stays white.
		Bitmap combinedBitmap = Bitmap.createBitmap(template.getWidth(),template.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas combinedCanvas = new Canvas(combinedBitmap);
		combinedCanvas.drawARGB(255, 255, 255, 255);

		for (int i = 0; i < template.getPlaceholders().size(); i++) {
			
			PhotoPlaceholder p = template.getPlaceholders().get(i);

			Matrix matrix = new Matrix();
			Bitmap b = null;
			
			if(p.isLogo()) {
				// The logo may be absent; then b stays null and this placeholder is left white.
				b = template.getLogoImage();
			} else {
				int photoIndex = p.getPhotoIndex();
				
				// A photo index past the end of the list leaves the placeholder white instead of
				// throwing.
				if(photoIndex < photos.size()) {
					Object photo = photos.get(photoIndex);
					
					if(photo instanceof Bitmap) {
						b = BitmapUtils.scaleToMinSize((Bitmap)photo, p.getWidth(), p.getHeight());
					} else if(photo instanceof String) {
					
						int attempts = 0;
						
						while(b == null && attempts < 5) {
							attempts++;
							try {
								b = BitmapUtils.decodeSampledBitmapFromFile(new File(photo.toString()), p.getWidth(), p.getHeight(), true, context);
							} catch(Exception ex) {
								try{ Thread.sleep(250,0); }
								catch(InterruptedException e){e.printStackTrace();};
							}
						}
					}
				}
			}
			
			if(b != null) {
				int requiredW =b.getWidth();
				int requiredH =b.getHeight();
	
				boolean isCropped = false;
				int cx = 0;
				int cy = 0;
				
				// center-crop only when one side already matches the placeholder
				if(requiredW == p.getWidth() || requiredH == p.getHeight()) {
		
					// Example: a 739×494 placeholder and a 900×494 bitmap. The heights match, so
					// cx = (900−739)/2 = 80 and the crop keeps 739×494 starting at x 80.
					if(requiredW > p.getWidth()) {
						cx = (requiredW - p.getWidth()) / 2;
						requiredW = p.getWidth();
						isCropped = true;
					}
					
					if(requiredH > p.getHeight()) {
						cy = (requiredH - p.getHeight()) / 2;
						requiredH = p.getHeight();
						isCropped = true;
					}
				}
	
				// When neither side matches, nothing is cropped, and the CENTER mapping below fits
				// the whole bitmap inside the rectangle with white margins.
				if(isCropped) 
					b = Bitmap.createBitmap(b, cx, cy, requiredW, requiredH);
				
				// Maps the bitmap onto the placeholder rectangle, keeping its aspect ratio and
				// centering it.
				matrix.setRectToRect(new RectF(0, 0, requiredW, requiredH), new RectF(p.getLeft(), p.getTop(), p.getLeft() + p.getWidth(), p.getTop() + p.getHeight()), Matrix.ScaleToFit.CENTER);
	
				float rotation = (float) p.getRotation();
				// Negative angles are normalized, e.g. −90 becomes 270. The rotation pivots on the
				// placeholder's top-left corner, not its center.
				if (rotation < 0) {
					rotation += 360;
				}
				
				if (rotation != 0) {
					matrix.postRotate(rotation, p.getLeft(), p.getTop());
				}
				
				combinedCanvas.drawBitmap(b, matrix, paint);
				
				// keep the bitmap for later placeholders that show the same photo
				boolean imageNeededAgain = false;
				// If any later placeholder refers to an equal photo entry, the drawn bitmap is
				// stored back into the list. That later placeholder then takes the Bitmap branch
				// instead of decoding again. Failures here, such as an out-of-range index or a
				// list that rejects set, are swallowed.
				for(int n = i+1; n< template.getPlaceholders().size(); n++) {
					try {
						if(!p.isLogo() && photos.get(p.getPhotoIndex()).equals(photos.get(template.getPlaceholders().get(n).getPhotoIndex()))) {
							imageNeededAgain = true;
							try {
								photos.set(p.getPhotoIndex(), b);
							} catch(Exception e) {
							}
						}
					} catch(Exception e2) {
					}
				}
				
				// The logo is never recycled because the template keeps using it, and a bitmap
				// stored for reuse is kept alive.
				if(!imageNeededAgain && !p.isLogo()) {
					b.recycle();
				}
			}
		}

		// The overlay comes from the file path unless that path is "FILMSTRIP", in which case no
		// overlay is drawn. The in-memory template image is used only when no path is set.
		if(template.getTemplateFileLocation() != null) {
			if(!template.getTemplateFileLocation().equals("FILMSTRIP")) {
				Bitmap overlay = BitmapUtils.decodeBitmapFromFile(new File(template.getTemplateFileLocation()));
				combinedCanvas.drawBitmap(overlay, 0, 0, paint);
				overlay.recycle();
			}
		} else if(template.getTemplateImage() != null) {
			combinedCanvas.drawBitmap(template.getTemplateImage(), 0, 0, paint);
		}
		
		System.out.println("Time to render template: " + (System.currentTimeMillis() - start));
		return combinedBitmap;
	}
	
}
