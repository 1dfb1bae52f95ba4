/*
 * Doubles a photo layout and its artwork either side by side or stacked. The placeholder methods
 * append a shifted copy of every placeholder to the same list. The bitmap methods draw a source
 * image twice onto a canvas twice as wide or twice as tall. For each copied placeholder to land on
 * the second drawn image, the offset passed in must equal the source bitmap's width (horizontal)
 * or height (vertical).
 */
package com.dallevel.template;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

public class TemplateDuplicator {

	public static void duplicateTemplateHorizontal(List<PhotoPlaceholder> placeholders, int offset) {
		
		// Copies go into a separate list and are appended after the loop, because adding to
		// placeholders while iterating it would throw ConcurrentModificationException.
		List<PhotoPlaceholder> duplicatePlaceholders = new ArrayList<PhotoPlaceholder>();
		
		for(PhotoPlaceholder pp : placeholders) {
			PhotoPlaceholder p = new PhotoPlaceholder();
			p.setHeight(pp.getHeight());
			p.setWidth(pp.getWidth());
			// Only the left edge moves, e.g. offset 1800 puts a copy of a placeholder at left 0 at
			// left 1800; the photo index is kept so the copy shows the same photo.
			p.setLeft(pp.getLeft() + offset);
			p.setTop(pp.getTop());
			p.setPhotoIndex(pp.getPhotoIndex());
			p.setIsLogo(pp.isLogo());

			duplicatePlaceholders.add(p);
		}
		
		placeholders.addAll(duplicatePlaceholders);
	}
	
	public static void duplicateTemplateVertical(List<PhotoPlaceholder> placeholders, int offset) {
		
		List<PhotoPlaceholder> duplicatePlaceholders = new ArrayList<PhotoPlaceholder>();
		
		for(PhotoPlaceholder pp : placeholders) {
			PhotoPlaceholder p = new PhotoPlaceholder();
			p.setHeight(pp.getHeight());
			p.setWidth(pp.getWidth());
			p.setLeft(pp.getLeft());
			p.setTop(pp.getTop() + offset);
			p.setPhotoIndex(pp.getPhotoIndex());
			p.setIsLogo(pp.isLogo());

			duplicatePlaceholders.add(p);
		}
		
		placeholders.addAll(duplicatePlaceholders);
	}
	
	public static Bitmap duplicateBitmapHorizontal(Bitmap src) {
		
		Paint paint = new Paint();
		Bitmap combinedBitmap = Bitmap.createBitmap(src.getWidth() * 2, src.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas combinedCanvas = new Canvas(combinedBitmap);
		combinedCanvas.drawBitmap(src, 0, 0, paint);
		// The second copy starts at x equal to the source width, e.g. an 1800-wide source gives a
		// 3600-wide result with the copy from x 1800.
		combinedCanvas.drawBitmap(src, src.getWidth(), 0, paint);
		
		return combinedBitmap;
	}
	
	public static Bitmap duplicateBitmapVertical(Bitmap src) {
		
		Paint paint = new Paint();
		Bitmap combinedBitmap = Bitmap.createBitmap(src.getWidth(), src.getHeight() * 2, Bitmap.Config.ARGB_8888);
		Canvas combinedCanvas = new Canvas(combinedBitmap);
		combinedCanvas.drawBitmap(src, 0, 0, paint);
		combinedCanvas.drawBitmap(src, 0, src.getHeight(), paint);
		
		return combinedBitmap;
	}

}
