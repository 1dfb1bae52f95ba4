/*
 * Builds and caches the list of photo templates the app offers. getAllTemplates fills a static
 * list on its first call and returns that same list afterwards. The free edition gets the
 * single-photo layout, plus the video template when the preference allows it. Otherwise the list
 * holds the built-in single, quad and filmstrip layouts, the optional video template, and then
 * every template that XStream reads from .xml files in the app's files directory. The two filter
 * methods split the cached list. clearCache drops it so the next call rebuilds it.
 */
package com.dallevel.template;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;

import com.dallevel.pro.R;
import com.dallevel.usb.util.BitmapUtils;
import com.dallevel.usb.util.Version;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

public class TemplateManager {

	/**
	 * Shared cache, where null means not yet built; callers receive this list object itself, not a
	 * copy.
	 */
	private static List<PhotoTemplate> templates;
	
	public static void clearCache() {
		templates = null;
	}
	
	public static List<PhotoTemplate> getRegularTemplates(Context context) {
		
		List<PhotoTemplate> all = getAllTemplates(context);
		List<PhotoTemplate> regular = new ArrayList<PhotoTemplate>();
		
		if(all != null) {
			for(PhotoTemplate t : all) {
				// A template with zero photos that is not video counts as chroma key and is
				// returned by getChromaKeyTemplates instead. The two conditions are exact
				// opposites, so each template lands in exactly one of the two lists.
				if(t.getNumPhotos() == 0 && !t.getIsVideo()) {
					continue;
				}
				regular.add(t);
			}
		}
		
		return regular;
	}
	
	public static List<PhotoTemplate> getChromaKeyTemplates(Context context) {
		
		List<PhotoTemplate> all = getAllTemplates(context);
		List<PhotoTemplate> chromaKeyTemplates = new ArrayList<PhotoTemplate>();
		
		if(all != null) {
			for(PhotoTemplate t : all) {
				if(t.getNumPhotos() == 0 && !t.getIsVideo()) {
					chromaKeyTemplates.add(t);
				}
			}
		}
		
		return chromaKeyTemplates;
	}
	
	public static List<PhotoTemplate> getAllTemplates(Context context) {
		
		if(templates == null) {
		
			Resources resources = context.getResources();
			
			// The field is assigned before it is filled, so the free branch's early return still
			// leaves the cache holding the free list.
			templates = new ArrayList<PhotoTemplate>();
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			
			// When the preference has never been set, video counts as allowed.
			boolean isVideoAllowed = prefs.getBoolean("allowVideo", true);
			
			boolean isFree = Version.isFree(context);
			
			if(isFree) { // free version just has the single template
				templates.add(buildSingleTemplate(resources));
				
				if(isVideoAllowed) // show the video template even in Free version
					templates.add(buildVideoTemplate(resources));
				
				// Returning here means custom XML templates are never loaded in the free edition.
				return templates;
			}
			
			templates.add(buildSingleTemplate(resources));
			templates.add(buildQuadTemplate(resources));
			templates.add(buildFilmstripTemplate(resources));
			
			if(isVideoAllowed)
				templates.add(buildVideoTemplate(resources));
			
			// Custom templates are read from the app's private files directory, which is created
			// if it is absent.
			File templatesFolder = context.getFilesDir();
			if (!templatesFolder.exists())
				templatesFolder.mkdirs();
			
			XStream xstream = new XStream();
			// Default security plus the wildcard limits deserialization to classes in
			// com.dallevel.template. XML naming any other type throws and is skipped by the catch
			// below.
			XStream.setupDefaultSecurity(xstream);
			xstream.allowTypesByWildcard(new String[] { "com.dallevel.template.*" });
			
			File[] files = templatesFolder.listFiles();
			
			if(files != null) {
				for(int i = 0; i < files.length; i++) {
					File file = files[i];
		
					// The name test matches any name ending in those three letters, such as
					// "a.xml".
					if (file.getName().endsWith("xml")) {
						try (FileInputStream in = new FileInputStream(file)) {
							// A file whose root element is not a PhotoTemplate throws
							// ClassCastException here, which the catch handles.
							PhotoTemplate template = (PhotoTemplate) xstream.fromXML(in);
		
							templates.add(template);
						} catch (Exception e) {
							// A file that fails to read or parse is logged and skipped, and the
							// rest of the files still load.
							e.printStackTrace();
						}
					}
				}
			}
		}
		
		return templates;
	}
	
	/**
	 * Only the video flag and the preview image are set here. No size or placeholders are given.
	 */
	public static PhotoTemplate buildVideoTemplate(Resources resources) {
		PhotoTemplate videoTemplate = new PhotoTemplate();
		videoTemplate.setIsVideo(true);

		videoTemplate.setTemplateImage(BitmapFactory.decodeResource(resources, R.drawable.video_template, BitmapUtils.getFastOptions()));
		
		return videoTemplate;
	}
	
	/**
	 * One placeholder covers the whole 1800×1200 canvas with photo 0, and the watermark drawable
	 * becomes the template image drawn over it. getAllTemplates does not add this template.
	 */
	public static PhotoTemplate buildWatermarkTemplate(Resources resources) {
		
		BitmapFactory.Options options = BitmapUtils.getDefaultOptions();
		
		PhotoTemplate watermarkTemplate = new PhotoTemplate();
		watermarkTemplate.setWidth(1800);
		watermarkTemplate.setHeight(1200);
		watermarkTemplate.setNumPhotos(1);
		watermarkTemplate.setTemplateImage(BitmapFactory.decodeResource(resources, R.drawable.watermark, options));

		PhotoPlaceholder watermarkPlaceholder = new PhotoPlaceholder();
		watermarkPlaceholder.setWidth(1800);
		watermarkPlaceholder.setHeight(1200);
		watermarkPlaceholder.setTop(0);
		watermarkPlaceholder.setLeft(0);
		watermarkPlaceholder.setPhotoIndex(0);
		
		watermarkTemplate.getPlaceholders().add(watermarkPlaceholder);
		
		return watermarkTemplate;
	}
	
	/**
	 * One placeholder fills the whole 1800×1200 canvas with photo 0. No template image is set, so
	 * the renderer draws no overlay for it.
	 */
	public static PhotoTemplate buildSingleTemplate(Resources resources) {
		
		PhotoTemplate singleTemplate = new PhotoTemplate();
		singleTemplate.setWidth(1800);
		singleTemplate.setHeight(1200);
		singleTemplate.setNumPhotos(1);

		PhotoPlaceholder singlePlaceholder = new PhotoPlaceholder();
		singlePlaceholder.setWidth(1800);
		singlePlaceholder.setHeight(1200);
		singlePlaceholder.setTop(0);
		singlePlaceholder.setLeft(0);
		singlePlaceholder.setPhotoIndex(0);
		
		singleTemplate.getPlaceholders().add(singlePlaceholder);

		return singleTemplate;
	}
	
	/**
	 * The 2700×1800 canvas is split into a 2×2 grid of 1350×900 cells. Photo indexes 0–3 run left
	 * to right, then top to bottom.
	 */
	public static PhotoTemplate buildQuadTemplate(Resources resources) {
		
		PhotoTemplate quadTemplate = new PhotoTemplate();
		quadTemplate.setWidth(2700);
		quadTemplate.setHeight(1800);
		quadTemplate.setNumPhotos(4);
		
		PhotoPlaceholder topLeftP = new PhotoPlaceholder();
		topLeftP.setWidth(1350);
		topLeftP.setHeight(900);
		topLeftP.setTop(0);
		topLeftP.setLeft(0);
		topLeftP.setPhotoIndex(0);

		quadTemplate.getPlaceholders().add(topLeftP);

		PhotoPlaceholder topRightP = new PhotoPlaceholder();
		topRightP.setWidth(1350);
		topRightP.setHeight(900);
		topRightP.setTop(0);
		topRightP.setLeft(1350);
		topRightP.setPhotoIndex(1);

		quadTemplate.getPlaceholders().add(topRightP);

		PhotoPlaceholder bottomLeftP = new PhotoPlaceholder();
		bottomLeftP.setWidth(1350);
		bottomLeftP.setHeight(900);
		bottomLeftP.setTop(900);
		bottomLeftP.setLeft(0);
		bottomLeftP.setPhotoIndex(2);

		quadTemplate.getPlaceholders().add(bottomLeftP);

		PhotoPlaceholder bottomRightP = new PhotoPlaceholder();
		bottomRightP.setWidth(1350);
		bottomRightP.setHeight(900);
		bottomRightP.setTop(900);
		bottomRightP.setLeft(1350);
		bottomRightP.setPhotoIndex(3);

		quadTemplate.getPlaceholders().add(bottomRightP);

		return quadTemplate;
	}
	
	/**
	 * Portrait 1800×2700 sheet with two identical columns 900 pixels apart (left edges 81 and
	 * 981). Each column shows photos 0–3 in rows of height 494 at tops 20, 555, 1089 and 1624,
	 * with a logo below them at top 2160.
	 */
	public static PhotoTemplate buildFilmstripTemplate(Resources resources) {
		
		PhotoTemplate filmstripTemplate = new PhotoTemplate();
		filmstripTemplate.setWidth(1800);
		filmstripTemplate.setHeight(2700);
		filmstripTemplate.setNumPhotos(4);
		

		PhotoPlaceholder image1 = new PhotoPlaceholder();
		image1.setWidth(739);
		image1.setHeight(494);
		image1.setTop(20);
		image1.setLeft(81);
		image1.setPhotoIndex(0);

		// Reuses photo index 0. The renderer decodes the photo once and hands the bitmap on to
		// this duplicate.
		PhotoPlaceholder image1Dup = new PhotoPlaceholder();
		image1Dup.setWidth(739);
		image1Dup.setHeight(494);
		image1Dup.setTop(20);
		image1Dup.setLeft(981);
		image1Dup.setPhotoIndex(0);

		PhotoPlaceholder image2 = new PhotoPlaceholder();
		image2.setWidth(739);
		image2.setHeight(494);
		image2.setTop(555);
		image2.setLeft(81);
		image2.setPhotoIndex(1);

		PhotoPlaceholder image2Dup = new PhotoPlaceholder();
		image2Dup.setWidth(739);
		image2Dup.setHeight(494);
		image2Dup.setTop(555);
		image2Dup.setLeft(981);
		image2Dup.setPhotoIndex(1);

		PhotoPlaceholder image3 = new PhotoPlaceholder();
		image3.setWidth(739);
		image3.setHeight(494);
		image3.setTop(1089);
		image3.setLeft(81);
		image3.setPhotoIndex(2);

		PhotoPlaceholder image3Dup = new PhotoPlaceholder();
		image3Dup.setWidth(739);
		image3Dup.setHeight(494);
		image3Dup.setTop(1089);
		image3Dup.setLeft(981);
		image3Dup.setPhotoIndex(2);

		PhotoPlaceholder image4 = new PhotoPlaceholder();
		image4.setWidth(739);
		image4.setHeight(494);
		image4.setTop(1624);
		image4.setLeft(81);
		image4.setPhotoIndex(3);

		PhotoPlaceholder image4Dup = new PhotoPlaceholder();
		image4Dup.setWidth(739);
		image4Dup.setHeight(494);
		image4Dup.setTop(1624);
		image4Dup.setLeft(981);
		image4Dup.setPhotoIndex(3);

		filmstripTemplate.getPlaceholders().add(image1);
		filmstripTemplate.getPlaceholders().add(image1Dup);

		filmstripTemplate.getPlaceholders().add(image2);
		filmstripTemplate.getPlaceholders().add(image2Dup);

		filmstripTemplate.getPlaceholders().add(image3);
		filmstripTemplate.getPlaceholders().add(image3Dup);

		filmstripTemplate.getPlaceholders().add(image4);
		filmstripTemplate.getPlaceholders().add(image4Dup);

		PhotoPlaceholder logo1 = new PhotoPlaceholder();
		logo1.setWidth(730);
		logo1.setHeight(522);
		logo1.setLeft(90);
		logo1.setTop(2160);
		// Logo placeholders have no photo index set; the renderer fills them with the template's
		// logo image instead.
		logo1.setIsLogo(true);

		filmstripTemplate.getPlaceholders().add(logo1);

		PhotoPlaceholder logo2 = new PhotoPlaceholder();
		logo2.setWidth(730);
		logo2.setHeight(522);
		logo2.setLeft(978);
		logo2.setTop(2160);
		logo2.setIsLogo(true);

		filmstripTemplate.getPlaceholders().add(logo2);

		return filmstripTemplate;
	}
}
