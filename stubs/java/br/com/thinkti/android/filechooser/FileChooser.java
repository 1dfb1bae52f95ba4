/*
 * Small replacement for br.com.thinkti.android.filechooser.FileChooser (a file-chooser library
 * Activity), which no registry serves. It lists the folders and files of a folder, starting at
 * external storage; only files whose names end with one of the "filterFileExtension" extra's
 * extensions are shown (all files when it is absent). Tapping a folder opens it, ".." goes up, and
 * tapping a file returns its absolute path in the "fileSelected" extra with RESULT_OK.
 */
package br.com.thinkti.android.filechooser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class FileChooser extends Activity {

	private final List<File> entries = new ArrayList<File>();
	private ArrayAdapter<String> adapter;
	private List<String> extensions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		extensions = getIntent().getStringArrayListExtra("filterFileExtension");

		ListView list = new ListView(this);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File chosen = entries.get(position);
				if (chosen.isDirectory()) {
					show(chosen);
				} else {
					setResult(RESULT_OK, new Intent().putExtra("fileSelected", chosen.getAbsolutePath()));
					finish();
				}
			}
		});
		setContentView(list);
		show(Environment.getExternalStorageDirectory());
	}

	private void show(File dir) {
		setTitle(dir.getAbsolutePath());
		entries.clear();
		adapter.clear();

		File parent = dir.getParentFile();
		if (parent != null) {
			entries.add(parent);
			adapter.add("..");
		}

		File[] files = dir.listFiles();
		if (files == null)
			files = new File[0];
		Arrays.sort(files);
		for (File file : files) {
			if (file.isDirectory() && !file.isHidden()) {
				entries.add(file);
				adapter.add(file.getName() + "/");
			}
		}
		for (File file : files) {
			if (file.isFile() && accepts(file.getName())) {
				entries.add(file);
				adapter.add(file.getName());
			}
		}
		adapter.notifyDataSetChanged();
	}

	private boolean accepts(String name) {
		if (extensions == null || extensions.isEmpty())
			return true;
		String lower = name.toLowerCase(Locale.US);
		for (String extension : extensions) {
			if (lower.endsWith(extension.toLowerCase(Locale.US)))
				return true;
		}
		return false;
	}
}
