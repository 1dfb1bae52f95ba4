package com.dallevel.usb;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.dallevel.template.PhotoTemplate;
import com.dallevel.template.TemplateManager;
import com.dallevel.usb.view.TemplatePlaceholderView;
import com.thoughtworks.xstream.XStream;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.List;

/**
 * Lets the user drag and pinch the placeholders of an imported template over its image, then
 * writes the template back to its XML file. Started from TemplateSelectActivity with the grid
 * position as "templateIndex".
 */
public class TemplateEditActivity extends AbstractImmersiveActivity {

	private PhotoTemplate template;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_template_edit);

		List<PhotoTemplate> templates = TemplateManager.getRegularTemplates(this);
		int index = getIntent().getIntExtra("templateIndex", -1);
		if (index < 0 || index >= templates.size()) {
			finish();
			return;
		}
		template = templates.get(index);

		// The view edits the template's placeholders in place. It fills the frame and takes
		// touches in its own coordinates.
		TemplatePlaceholderView placeholderView = new TemplatePlaceholderView(this, template);
		placeholderView.setImageBitmap(loadTemplateImage());
		FrameLayout frame = (FrameLayout) findViewById(R.id.templateEditFrame);
		frame.addView(placeholderView, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	protected void onResume() {
		super.onResume();
		startImmersive();
	}

	/**
	 * The image at the template's own size, since placeholders are in template pixels. The file may
	 * be larger than the template when it was sampled down on import.
	 */
	private Bitmap loadTemplateImage() {
		Bitmap bitmap = null;
		String location = template.getTemplateFileLocation();
		if (location != null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(location, options);
			int sampleSize = 1;
			while (options.outWidth / (sampleSize * 2) >= template.getWidth() && options.outHeight / (sampleSize * 2) >= template.getHeight()) {
				sampleSize *= 2;
			}
			options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
			bitmap = BitmapFactory.decodeFile(location, options);
		} else {
			bitmap = template.getTemplateImage();
		}

		if (bitmap == null) {
			bitmap = Bitmap.createBitmap(template.getWidth(), template.getHeight(), Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(Color.WHITE);
		} else if (bitmap.getWidth() != template.getWidth() || bitmap.getHeight() != template.getHeight()) {
			bitmap = Bitmap.createScaledBitmap(bitmap, template.getWidth(), template.getHeight(), true);
		}
		return bitmap;
	}

	/**
	 * Writes the edited template over its XML file, the one TemplateManager loads it from.
	 */
	public void save(View view) {
		try {
			OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(TemplateSelectActivity.getXmlPath(template.getTemplateFileLocation())));
			writer.write(new XStream().toXML(template));
			writer.flush();
			writer.close();
		} catch (Exception e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
			return;
		}
		finish();
	}

	/**
	 * The edits were made on the cached template, so the cache is dropped and the template is read
	 * again from its unchanged file.
	 */
	public void cancel(View view) {
		TemplateManager.clearCache();
		finish();
	}

	@Override
	public void onBackPressed() {
		cancel(null);
	}
}
