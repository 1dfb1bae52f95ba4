/*
 * Supplies small 3:2 thumbnail cells for a grid of photo templates, loading one of two lists from
 * TemplateManager according to the showBackgrounds flag fixed at construction. getView sizes each
 * cell from the screen width, picks an image source for the position (the template's own file, a
 * video drawable or a built-in drawable for positions 0 to 2) and hands it to Picasso. The
 * selected entry is read from shared preferences on every bind and tinted, so callers change the
 * preference and then call notifyDataSetChanged to move the highlight.
 */
package com.dallevel.usb;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dallevel.template.PhotoTemplate;
import com.dallevel.template.TemplateManager;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

public class TemplateAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * Read on every getView; the keys photoLayoutIndex and photoBackgroundIndex hold the selected
	 * position as a string.
	 */
	SharedPreferences prefs;

	/**
	 * Set only by init; getCount treats null as an empty grid.
	 */
	private List<PhotoTemplate> templates;

	//When this is true the chroma key backgrounds are shown,
	//otherwise the regular layout templates (single, quad, filmstrip etc)
	private boolean showBackgrounds = false;

	
	public TemplateAdapter(Context c, SharedPreferences prefs, boolean showBackgrounds){
		mContext = c;
		this.prefs = prefs;
		this.showBackgrounds = showBackgrounds;
		init();
	}
	
	/**
	 * The constructor calls this once, before any getCount or getView, so the list is in place
	 * when the grid first asks for cells.
	 */
	public void init(){
		if (showBackgrounds){
			templates = TemplateManager.getChromaKeyTemplates(mContext);
		}else{
			templates = TemplateManager.getRegularTemplates(mContext);
		}
	}
	
	@Override
	public int getCount() {
		return templates != null ? templates.size() : 0;
	
	}

	@Override
	public Object getItem(int position) {

		return null;
	}

	@Override
	public long getItemId(int position) {

		return 0;
	}

	
	@Override
	 public View getView(int position, View convertView, ViewGroup parent) {
	    ImageView imageView;
	    // Cell size follows the screen width, e.g. 1920 px gives w = 320 and h = 320 / 3 * 2 = 106
	    // * 2 = 212, integer division truncating before the multiply.
	    int w = parent.getResources().getDisplayMetrics().widthPixels / 6;
	    int h =  (w / 3 * 2) ;
	    
	    
	    
	    // A recycled view already carries these layout params, scale type, padding and id, so only
	    // new views need them.
	    if (convertView == null) {  // if it's not recycled, initialize some attributes
	        imageView = new ImageView(mContext);
	         imageView.setLayoutParams(new AbsListView.LayoutParams(w, h));
	        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	        imageView.setPadding(8, 8, 8, 8);
	        imageView.setId(R.id.imageView);
	        
	    } else {
	        imageView = (ImageView) convertView;
	    }
	    

	    
	    	// A position one past the end of the list draws the plus image instead of a template.
	    	if (position == templates.size()){
	    		Picasso.with(mContext)
	    		.load(R.drawable.plus)
	    		.placeholder(R.drawable.placeholder)
	    		.resize(w,h)
	    		.centerInside()
	    		.config(Bitmap.Config.RGB_565)
	    		.into(imageView);
	    	}else if ( templates.get(position).getTemplateFileLocation() != null){
	    		
	    		// Exceptions raised while building the request are only printed, leaving the cell
	    		// with whatever it showed before.
	    		try{
	    			Picasso.with(mContext)
		    		.load(new File(templates.get(position).getTemplateFileLocation()))
		    		.placeholder(R.drawable.placeholder)
		    		.resize(w,h)
		    		.centerInside()
		    		.config(Bitmap.Config.RGB_565)
		    		.into(imageView);
	    		}catch(Exception e){
	    			e.printStackTrace();
	    		}
	    		
	    		
	    	} else if ( templates.get(position).getIsVideo()){
	    				
						// Templates without a file use a fixed drawable: video ones get the video
						// image, the rest are chosen by position below.
						Picasso
				        .with(mContext)
				        .load(R.drawable.video_template)
				        .placeholder(R.drawable.placeholder)
				        .resize(w, h)
						.centerInside()
				        .into(imageView);
						
				

	    	}
	    	else if (position == 0){
					
	    			
						// Position 0 falls back to the single layout image, 1 to quad and 2 to
						// film.
						Picasso
				        .with(mContext)
				        .load(R.drawable.single)
				        .placeholder(R.drawable.placeholder)
						.resize(w, h)
						.centerInside()
				        .into(imageView);
	    	
			
			}else if (position == 1){
	        			
						Picasso
				        .with(mContext)
				        .load(R.drawable.quad)
				        .placeholder(R.drawable.placeholder)
						.resize(w, h)
						.centerInside()
				        .into(imageView);
						
			}else if (position == 2){
					
						Picasso
				        .with(mContext)
				        .load(R.drawable.film)
				        .placeholder(R.drawable.placeholder)
						.resize(w, h)
						.centerInside()
				        .into(imageView);
        			
	    	} 
	    
	    // The stored string is compared with the position as text, so the default "-1" matches no
	    // cell; alpha 128 gives a half-transparent green for a background and red for a layout.
	    if (showBackgrounds && prefs.getString("photoBackgroundIndex","-1").equals(""+position)){
	        imageView.setColorFilter(Color.argb(128, 0, 255, 0));
	    }else if (!showBackgrounds && prefs.getString("photoLayoutIndex","-1").equals(""+position)){
	    	imageView.setColorFilter(Color.argb(128, 255, 0, 0));
	    }else{
	    	// Clearing is needed because a recycled view would otherwise keep the tint from its
	    	// previous position.
	    	imageView.setColorFilter(null);
	    }
	    return imageView;
	}

	
	
}
