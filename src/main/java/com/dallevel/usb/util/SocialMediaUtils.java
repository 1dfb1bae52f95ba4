package com.dallevel.usb.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.dallevel.rest.PhotoSubmissionClient;
import com.dallevel.usb.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import retrofit.mime.TypedFile;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

/**
 * E-mail and Twitter sharing, and the album's email.lst of addresses captured for photos.
 */
public class SocialMediaUtils {

	/**
	 * The lines of the file in order, without repeats; empty if it cannot be read.
	 */
	public static Set<String> readFile(File file) {
		Set<String> lines = new LinkedHashSet<String>();
		if (file.exists()) {
			try {
				BufferedReader reader = new BufferedReader(new FileReader(file));
				try {
					String line;
					while ((line = reader.readLine()) != null) {
						if (!line.trim().isEmpty()) {
							lines.add(line.trim());
						}
					}
				} finally {
					reader.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return lines;
	}

	/**
	 * Appends "email,file1,file2,..." (file names only) to the album's email.lst, which the
	 * album upload reads to send each photo's address along.
	 */
	public static void captureEmail(String email, List<String> files, SharedPreferences prefs, Context context) {
		StringBuilder line = new StringBuilder(email);
		for (String file : files) {
			line.append(",").append(new File(file).getName());
		}
		File albumStorageDir = MainActivity.getAlbumStorageDir(prefs.getString("albumName", "SLR Booth"), prefs, context);
		try {
			FileWriter writer = new FileWriter(new File(albumStorageDir, "email.lst"), true);
			try {
				writer.write(line.append("\n").toString());
			} finally {
				writer.close();
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Mails the files to the comma-separated addresses in the background: through the web service
	 * when "usePhotosEmail" is set (the default), otherwise through the SMTP account of the
	 * settings "emailUser", "emailPassword", "emailHost" and "emailPort".
	 */
	public static void sendImageByEmail(final String[] filenames, final SharedPreferences prefs, final String to, final Context context) {
		if (to == null || to.isEmpty() || filenames.length == 0) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				String subject = prefs.getString("albumName", "SLR Booth");
				try {
					if (prefs.getBoolean("usePhotosEmail", true)) {
						Map<String, TypedFile> photos = new HashMap<String, TypedFile>();
						for (int i = 0; i < filenames.length; i++) {
							photos.put("photo" + i, new TypedFile(getMimeType(filenames[i]), new File(filenames[i])));
						}
						PhotoShareClient.createService(context).sendEmail(PhotoSubmissionClient.getUsername(context), to, subject, photos);
					} else {
						String user = prefs.getString("emailUser", "");
						String port = prefs.getString("emailPort", "587");
						Properties props = new Properties();
						props.put("mail.smtp.host", prefs.getString("emailHost", "smtp.gmail.com"));
						props.put("mail.smtp.port", port);
						props.put("mail.smtp.auth", "true");
						props.put("mail.smtp.starttls.enable", "true");
						props.put("mail.smtp.ssl.enable", String.valueOf("465".equals(port)));
						MimeMessage message = new MimeMessage(Session.getInstance(props));
						message.setFrom(new InternetAddress(user));
						message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
						message.setSubject(subject);
						MimeMultipart content = new MimeMultipart();
						for (String filename : filenames) {
							MimeBodyPart attachment = new MimeBodyPart();
							attachment.attachFile(new File(filename), getMimeType(filename), null);
							content.addBodyPart(attachment);
						}
						message.setContent(content);
						Transport.send(message, user, prefs.getString("emailPassword", ""));
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}).start();
	}

	private static String getMimeType(String filename) {
		if (filename.endsWith("gif")) {
			return "image/gif";
		}
		return filename.endsWith("webp") ? "image/webp" : "image/jpeg";
	}

	/**
	 * Tweets the photo with the text in the background, as the account whose token sign-in
	 * stored ("twitter_token", "twitter_token_secret"). The app's consumer key and secret come
	 * from twitter4j's own configuration (twitter4j.properties or twitter4j.* system properties).
	 */
	public static void postImageToTwitter(final String filename, final SharedPreferences prefs, final String text, Context context) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Twitter twitter = new TwitterFactory().getInstance();
					twitter.setOAuthAccessToken(new AccessToken(prefs.getString("twitter_token", null), prefs.getString("twitter_token_secret", null)));
					StatusUpdate update = new StatusUpdate(text);
					update.setMedia(new File(filename));
					twitter.updateStatus(update);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}).start();
	}
}
