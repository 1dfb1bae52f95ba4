/*
 * Lets the user choose the active photo layout and an optional chroma-key background from two
 * grids backed by TemplateAdapter, storing each choice as a position string in the default shared
 * preferences. Long-pressing an entry offers delete, which removes the image and its XML file and
 * shifts the stored index, or, for layouts, edit. The add and import buttons are blocked by
 * Version.isFree and hidden in kiosk mode; otherwise they open an editor web page or a file
 * chooser. An imported image is copied into app storage, decoded at a reduced sample size, scanned
 * for placeholders, optionally doubled for strip shapes, written out with XStream as XML beside
 * the copy and added to TemplateManager, after which initGrid rebuilds both adapters.
 */
package com.dallevel.usb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import br.com.thinkti.android.filechooser.FileChooser;

import com.dallevel.template.PhotoPlaceholder;
import com.dallevel.template.PhotoTemplate;
import com.dallevel.template.PlaceholderFinder;
import com.dallevel.template.TemplateDuplicator;
import com.dallevel.template.TemplateManager;
import com.dallevel.usb.util.BitmapUtils;
import com.dallevel.usb.util.Version;
import com.dallevel.usb.view.CustomizableFloatingActionButton;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class TemplateSelectActivity extends Activity {
	
	
	private GridView templateGridView;
	private GridView backgroundGridView;

	/**
	 * Lets the anonymous listeners and dialogs below refer to the activity directly.
	 */
	private final TemplateSelectActivity activity = this;
	/**
	 * Request code that onActivityResult matches to recognise the file chooser's answer.
	 */
	private int FILE_CHOOSER = 105;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_template_select);
		
		
		// Runs before initGrid, so the adapters built there load their lists after this call.
		TemplateManager.clearCache();
		
		
		templateGridView = (GridView) findViewById(R.id.templateGridView);
		backgroundGridView = (GridView) findViewById(R.id.backgroundGridView);

		
		initGrid();
		
		
		
		
		
		// Must follow initGrid, which is where the adapter is set.
		if (templateGridView.getAdapter().getCount() == 0) {
			Toast.makeText(this, getString(R.string.no_images_found), Toast.LENGTH_SHORT).show();
		}
	}


	public void back(View v){
		finish();
	}


	@Override
	public void onResume(){
		super.onResume(); 
		// Done in onResume rather than onCreate so the buttons are hidden each time the screen
		// returns to the front while kiosk mode is on.
		if(MainActivity.kioskEnabled){
			CustomizableFloatingActionButton addButton = findViewById(R.id.addButton);
			CustomizableFloatingActionButton importButton =  findViewById(R.id.importButton);
			addButton.setEnabled(false);
			addButton.setVisibility(View.INVISIBLE);
			importButton.setEnabled(false);
			importButton.setVisibility(View.INVISIBLE);
		}
		startImmersive();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		// Reapplied whenever the window regains focus, for example after one of the dialogs
		// closes, in addition to onResume.
		if (hasFocus) { startImmersive();
		}
	}
	
	public void startImmersive(){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			this.getWindow().getDecorView().setSystemUiVisibility
					(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
							View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
							View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
							View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
							View.SYSTEM_UI_FLAG_FULLSCREEN |
							View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}

	/**
	 * Keeps the stable layout and fullscreen flags but drops hide-navigation and immersive-sticky,
	 * so the navigation bar can show again.
	 */
	public void stopImmersive(){
		getWindow().getDecorView().setSystemUiVisibility
				(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
						View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
						View.SYSTEM_UI_FLAG_FULLSCREEN);
	}

	/**
	 * Builds fresh adapters on every call, which re-reads both template lists; the delete and
	 * import paths call it again for that reason, and the listeners are reattached each time.
	 */
	private void initGrid(){
		
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		//Adapter for populating the template selection grid with templates. Each needs a 
		//thumbnail. 
		templateGridView.setAdapter(new TemplateAdapter(this, prefs, false));
		backgroundGridView.setAdapter(new TemplateAdapter(this, prefs, true));
		
		
		//if a template is selected, store its index as the active layout
		templateGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				// The new position is stored and the grid redrawn so TemplateAdapter moves the red
				// tint to it.
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("photoLayoutIndex", ""+position);
				editor.apply();
				((BaseAdapter)templateGridView.getAdapter()).notifyDataSetChanged();

			
			}
		});
		
		//selecting the active background again deselects it
		backgroundGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Tapping the background that is already stored removes the key, leaving no
				// background chosen; any other tap selects the new one.
				if (prefs.getString("photoBackgroundIndex","-1").equals(""+position)){
					SharedPreferences.Editor editor = prefs.edit();
					editor.remove("photoBackgroundIndex");
					editor.apply();
				}
				else{
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("photoBackgroundIndex", ""+position);
					editor.apply();
					
					
				}
				((BaseAdapter)backgroundGridView.getAdapter()).notifyDataSetChanged();
			}
		});
	
		
		
		//built-in templates and the add entry can't be edited or deleted
		templateGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position,
										   long id) {
				// Positions up to numEmbeddedTemplates and the one equal to the full template
				// count open no dialog; with allowVideo on, its default, that blocks 0 to 3,
				// otherwise 0 to 2.
				int numEmbeddedTemplates = 2;
				if(prefs.getBoolean("allowVideo",true)){
					numEmbeddedTemplates = 3;
				}

				if (position <= numEmbeddedTemplates || position == TemplateManager.getAllTemplates(activity).size()){

				}else{


					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle(R.string.editDeleteTemplate);
					builder.setMessage(R.string.modifyThisTemplate);
					builder.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							// The template is removed by grid position, then the stored layout
							// index is adjusted: a deleted selection falls back to 0, and a later
							// selection moves down one, e.g. deleting 5 while 7 is stored writes
							// 6.
							PhotoTemplate s = TemplateManager.getRegularTemplates(activity).remove(position);
							
							if (Integer.parseInt(prefs.getString("photoLayoutIndex","0")) == position ){
								SharedPreferences.Editor editor = prefs.edit();
								editor.putString("photoLayoutIndex", "0");
								editor.apply();
							}
							
							else if (Integer.parseInt(prefs.getString("photoLayoutIndex","0")) > position ){
								SharedPreferences.Editor editor = prefs.edit();
								editor.putString("photoLayoutIndex", ""+(Integer.parseInt(prefs.getString("photoLayoutIndex","0")) - 1));
								editor.apply();
							}
							
							// The XML path is derived from the image path with getXmlPath,
							// matching how import names the file.
							File templateFile = new File(s.getTemplateFileLocation());
							File xmlFile = new File(getXmlPath(s.getTemplateFileLocation()));

							xmlFile.delete();
							templateFile.delete();
							
							// The same object is also removed from the combined list that
							// long-press bounds and import use.
							TemplateManager.getAllTemplates(activity).remove(s);
							
							
							((BaseAdapter)templateGridView.getAdapter()).notifyDataSetChanged();
							// Rebuilds both adapters so the grid reflects the shortened lists.
							initGrid();




						}
						

					});
					builder.setNeutralButton(getString(R.string.edit), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							Intent intent = new Intent(activity, TemplateEditActivity.class);
							// The editor receives the grid position as templateIndex.
							intent.putExtra("templateIndex", position);
							
							startActivity(intent);


						}


					});
					builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {}


					});

					builder.show();
				    

				}



				return true;
			}
		});

		backgroundGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position,
					long id) {

					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle(R.string.editDeleteTemplate);
					builder.setMessage(R.string.modifyThisTemplate);
					builder.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							
							// Unlike layouts, a deleted background that was selected clears the
							// key instead of falling back to 0.
							PhotoTemplate s = TemplateManager.getChromaKeyTemplates(activity).remove(position);
							
							// With no stored background the "0" default applies, so deleting
							// position 0 takes the remove branch, which has nothing to remove, and
							// any other position skips the shift because 0 is not greater.
							if (Integer.parseInt(prefs.getString("photoBackgroundIndex","0")) == position ){
								SharedPreferences.Editor editor = prefs.edit();
								editor.remove("photoBackgroundIndex");
								editor.apply();
							}
							
							else if (Integer.parseInt(prefs.getString("photoBackgroundIndex","0")) > position ){
								SharedPreferences.Editor editor = prefs.edit();
								editor.putString("photoBackgroundIndex", ""+(Integer.parseInt(prefs.getString("photoBackgroundIndex","0")) - 1));
								editor.apply();
							}
							
							File f = new File(s.getTemplateFileLocation());
							File xml = new File(getXmlPath(s.getTemplateFileLocation()));

							xml.delete();
							f.delete();
							TemplateManager.getAllTemplates(activity).remove(s);
							
							((BaseAdapter)backgroundGridView.getAdapter()).notifyDataSetChanged();
							initGrid();

						}


					});
					builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {}


					});

					builder.show();



				return true;
			}
		});

	}
	
	/**
	 * In the free version both this and pickFile only show an information dialog.
	 */
	public void createNew(View v){
		if(Version.isFree(this)) {
			new AlertDialog.Builder(this).setTitle(R.string.getFullVersion)
					.setMessage(R.string.getFullVersionDetails)
					.setCancelable(false)
					.setPositiveButton("ok", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					}).create().show();
		}else {
			UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
			// On a television UI mode the editor address is shown as text in a dialog rather than
			// launched as a browser intent.
			if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
				new AlertDialog.Builder(this).setTitle(getString(R.string.createTemplateTitle))
						.setMessage(getString(R.string.createTemplateDesc) + ": http://templates.app-vendor.example/editor")
						.setCancelable(false)
						.setPositiveButton("ok", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						}).create().show();
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("http://templates.app-vendor.example/editor"));
				startActivity(intent);
			}
		}



		
	}
	
	public void pickFile(View v){
		if(Version.isFree(this)) {
			new AlertDialog.Builder(this).setTitle(R.string.getFullVersion)
					.setMessage(R.string.getFullVersionDetails)
					.setCancelable(false)
					.setPositiveButton("ok", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					}).create().show();
		}else {
			Intent chooser = new Intent(this, FileChooser.class);


			// Limits the chooser to the image extensions that getXmlPath turns into the XML file
			// name.
			ArrayList<String> extFilter = new ArrayList<String>();
			extFilter.add(".png");
			extFilter.add(".gif");
			extFilter.add(".jpeg");
			extFilter.add(".jpg");

			chooser.putStringArrayListExtra("filterFileExtension", extFilter);
			startActivityForResult(chooser, FILE_CHOOSER);
		}
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Any other request code, or a cancelled chooser, leaves everything unchanged.
		if (requestCode == FILE_CHOOSER){

			if (resultCode == RESULT_OK){
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				// If a file has been selected 
				String selectedFileLocation = data.getStringExtra("fileSelected");
	
				File filesDirectory = getFilesDir();
				File old = new File(selectedFileLocation);
				// The copy keeps the chosen file's name, taken from the last "/" onward, under the
				// app's files directory.
				File newFile = new File(filesDirectory.getAbsolutePath() + "/" + selectedFileLocation.substring(selectedFileLocation.lastIndexOf("/")));
			
				try {
					// Copying first means later re-encoding writes over the copy, never the user's
					// original file.
					copyFile(old,newFile);
				} catch (Exception e) {
					Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
					return;
				} 
				
				
				
				PhotoTemplate template = new PhotoTemplate();
		
				
				// With inJustDecodeBounds only the dimensions are read, so halfWidth and
				// halfHeight start as the full image size.
				BitmapFactory.Options options = BitmapUtils.getDefaultOptions();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(selectedFileLocation, options);
				int halfWidth = options.outWidth;
			    int halfHeight = options.outHeight;
			    
			    // halve the sample size until the decoded area fits the threshold
			    int maxAreaThreshold = 8640000 ;
			    int scale = 1;
			    // The sample size doubles until the area fits, e.g. 4000 x 3000 = 12,000,000 is
			    // over 8,640,000, so one pass gives 2000 x 1500 = 3,000,000 and scale 2.
			    while ((halfWidth * halfHeight) > maxAreaThreshold) {
			    	halfWidth /= 2;
			    	halfHeight /= 2;
			    	scale *= 2;
			            
			    }
			    Bitmap bitmap;
			    
			    try{
			    	 BitmapFactory.Options options2 = new BitmapFactory.Options();
				     options2.inMutable = true;
				     options2.inPreferredConfig = Bitmap.Config.ARGB_8888;
				     options2.inSampleSize = scale;
				     
				     // inSampleSize shrinks each side by scale while decoding, into a mutable
				     // ARGB_8888 bitmap.
				     bitmap = BitmapFactory.decodeFile(selectedFileLocation, options2);
			    }catch (OutOfMemoryError e){
			    	 BitmapFactory.Options options2 = new BitmapFactory.Options();
				     options2.inMutable = true;
				     options2.inPreferredConfig = Bitmap.Config.ARGB_8888;
				     options2.inSampleSize = scale *2;
				     bitmap = BitmapFactory.decodeFile(selectedFileLocation, options2);
			    }
			   
			   
	            
			    // Placeholders are found on the decoded bitmap, which may be downsampled, and the
			    // width and height stored on the template below come from the same bitmap.
			    List<PhotoPlaceholder> placeholders = PlaceholderFinder.findPlaceholders(bitmap);

				int height = bitmap.getHeight();
				int width = bitmap.getWidth(); 
				// Ratio of height to width, e.g. 600 x 1800 gives 3.0 and 1800 x 600 gives 0.33.
				float div = ((float)height)/((float)width) ;
				
				// A strip taller than twice its width, with duplicateFilmstrip on by default, gets
				// its placeholders and image doubled side by side, and the result overwrites the
				// copied file as PNG.
				if (div > 2 && prefs.getBoolean("duplicateFilmstrip", true)){
					TemplateDuplicator.duplicateTemplateHorizontal(placeholders, width);
					bitmap = TemplateDuplicator.duplicateBitmapHorizontal(bitmap);
					try {
	    				FileOutputStream out = new FileOutputStream(newFile);
	    				try {
	    					if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out))
	    						throw new IOException(newFile.getAbsolutePath());
	    					out.flush();
	    				} finally {
	    					out.close();
	    				}

	    			} catch (Exception ee) {
	    				Toast.makeText(this, ee.getMessage(), Toast.LENGTH_SHORT).show();
	    				return;
	    			}
				}
				
				
				 // The mirror case: an image wider than twice its height is doubled top to bottom,
				 // again rewriting the copy.
				 if (div < 0.5 && prefs.getBoolean("duplicateFilmstrip", true)){	 
            	 
                 TemplateDuplicator.duplicateTemplateVertical(placeholders, height);
                 bitmap = TemplateDuplicator.duplicateBitmapVertical(bitmap);
                 try {
     				FileOutputStream out = new FileOutputStream(newFile);
     				try {
     					if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out))
     						throw new IOException(newFile.getAbsolutePath());
     					out.flush();
     				} finally {
     					out.close();
     				}

     			} catch (Exception ee) {
     				Toast.makeText(this, ee.getMessage(), Toast.LENGTH_SHORT).show();
     				return;
     			}
                 
             }
			    
			    
			// Read after any duplication, so the stored size matches the file written to disk.
			template.setWidth(bitmap.getWidth());
			template.setHeight(bitmap.getHeight());

			template.setTemplateFileLocation(newFile.getAbsolutePath());
			template.setPlaceholders(placeholders);

				// The count is halved whenever the ratio is past either limit, e.g. 8 placeholders
				// gives 4 photos.
				if ( div > 2 || div < 0.5){

					template.setNumPhotos(placeholders.size()/2);
				}
				else{
					template.setNumPhotos(placeholders.size());
				}
			
			
			
			System.out.println("Found " + placeholders.size() + " placeholders ");
			
			
			Toast.makeText(this, selectedFileLocation, Toast.LENGTH_SHORT).show();
		
			
			// The XML goes beside the copied image, where deletion later finds it through
			// getXmlPath.
			File xml = new File(getXmlPath(newFile.getAbsolutePath()));
			String xmlOut;
			
			// A failure here shows a toast and returns before the template is added, so it does
			// not appear in the grid.
			try {
					XStream stream = new XStream();

					xmlOut = stream.toXML(template);

					OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(xml));
					try {
						outputStreamWriter.write(xmlOut);
						outputStreamWriter.flush();
					} finally {
						outputStreamWriter.close();
					}


			} catch (Exception e) {
				Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
				return;
			}
			
			// Added to the combined list and then initGrid rebuilds the adapters so the new entry
			// shows up.
			TemplateManager.getAllTemplates(this).add(template);
			initGrid(); 
			
			 
			Toast.makeText(this, getString(R.string.addedTemplate) + selectedFileLocation , Toast.LENGTH_SHORT).show();
			}
		
			
		}
		
	}

	@NonNull
	static String getXmlPath(String fromLocation) {
		// The extensions the file chooser offers are swapped for ".xml", so "/files/a.jpg" gives
		// "/files/a.xml". replaceAll acts on every match in the whole path. The chooser offers them
		// in any case, so a remaining one at the end is swapped whatever its case ("/files/a.JPG").
		return fromLocation.replaceAll(".png", ".xml").replaceAll(".jpeg", ".xml").replaceAll(".jpg", ".xml").replaceAll(".gif", ".xml").replaceAll("(?i)\\.(png|jpeg|jpg|gif)$", ".xml");
	}

	/**
	 * Creates the destination if needed, then moves the whole source in one transferFrom call
	 * starting at offset 0 and sized from the input channel.
	 */
	public void copyFile(File src, File dst) throws IOException {
	    if (!dst.exists()) {
	  	      dst.createNewFile();
	  	    }
		FileChannel inChannel = null;
	    FileChannel outChannel = null;
	 
		try
		{
		    inChannel = new FileInputStream(src).getChannel();
		    outChannel = new FileOutputStream(dst).getChannel();
		    outChannel.transferFrom(inChannel, 0, inChannel.size());
		    
		}
		finally
		{
		    // Each channel is closed in finally, so a failed transfer still releases both files
		    // before the exception reaches the caller.
		    if (inChannel != null)
		        inChannel.close();
		    if (outChannel != null)
		        outChannel.close();
		}
	   
	}
	
	

}
