package com.dallevel.usb.util;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Finds the mounted storage: "sdCard" is the primary external storage, "externalSdCard" the
 * first other mounted card, then "externalSdCard2" and so on.
 */
public class ExternalStorage {

	public static Map<String, File> getAllStorageLocations() {
		Map<String, File> locations = new HashMap<String, File>();
		File primary = Environment.getExternalStorageDirectory();
		locations.put("sdCard", primary);
		try {
			BufferedReader reader = new BufferedReader(new FileReader("/proc/mounts"));
			try {
				String line;
				int count = 0;
				while ((line = reader.readLine()) != null) {
					// Each line is "device mountpoint type options ..."; cards are mounted by
					// vold or through fuse/sdcardfs under /storage or /mnt.
					String[] fields = line.split(" ");
					if (fields.length < 3 || !(fields[0].contains("vold") || fields[2].contains("fuse") || fields[2].contains("sdcardfs"))) {
						continue;
					}
					File dir = new File(fields[1]);
					if (!(fields[1].startsWith("/storage/") || fields[1].startsWith("/mnt/")) || fields[1].contains("emulated")
							|| fields[1].contains("self") || locations.containsValue(dir) || !dir.isDirectory() || !dir.canRead()) {
						continue;
					}
					count++;
					locations.put(count == 1 ? "externalSdCard" : "externalSdCard" + count, dir);
				}
			} finally {
				reader.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return locations;
	}
}
