package com.dallevel.usb.util;

import android.content.Context;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

import java.io.InputStream;
import java.net.URI;
import java.net.URLDecoder;

/**
 * Uploads print files to a printer's FTP folder.
 */
public class FtpService {

	/**
	 * ftpUrl is ftp://user:password@host:port/folder (user, port and folder optional). The file
	 * goes into the folder under a new name, in binary and passive mode. Returns false on any
	 * failure.
	 */
	public static boolean sendFile(String ftpUrl, InputStream stream, Context context) {
		FTPClient ftp = new FTPClient();
		try {
			URI uri = new URI(ftpUrl);
			String user = "anonymous";
			String password = "";
			if (uri.getRawUserInfo() != null) {
				String[] userInfo = uri.getRawUserInfo().split(":", 2);
				user = URLDecoder.decode(userInfo[0], "UTF-8");
				if (userInfo.length > 1) {
					password = URLDecoder.decode(userInfo[1], "UTF-8");
				}
			}
			ftp.setConnectTimeout(15000);
			ftp.connect(uri.getHost(), uri.getPort() > 0 ? uri.getPort() : FTP.DEFAULT_PORT);
			if (!ftp.login(user, password)) {
				return false;
			}
			ftp.setFileType(FTP.BINARY_FILE_TYPE);
			ftp.enterLocalPassiveMode();
			String folder = uri.getPath();
			if (folder != null && folder.length() > 1 && !ftp.changeWorkingDirectory(folder)) {
				return false;
			}
			boolean stored = ftp.storeFile("photo_" + System.currentTimeMillis() + ".jpg", stream);
			ftp.logout();
			return stored;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		} finally {
			try {
				if (ftp.isConnected()) {
					ftp.disconnect();
				}
			} catch (Exception ex) {
			}
		}
	}
}
