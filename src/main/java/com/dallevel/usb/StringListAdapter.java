package com.dallevel.usb;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * One text row per entry of the given list (the addresses or numbers added in the share dialogs).
 * The list is shown live: after changing it, call notifyDataSetChanged.
 */
public class StringListAdapter extends ArrayAdapter<String> {

	public StringListAdapter(Context context, List<String> values) {
		super(context, android.R.layout.simple_list_item_1, values);
	}
}
