/*
 * Runs a photo-booth capture session on a tablet screen: it shows the camera's live view in a
 * CountdownImageView, runs timed countdowns that fire captures, downloads the objects the camera
 * reports, and shows or restarts live view after each picture. Live view is a pull loop: each
 * frame handed to liveViewData requests the next one, and the flags justCaptured and
 * showsCapturedPicture pause that loop while a picture is being taken or shown. Timed work is
 * posted to one Handler: takePhoto captures, retryPhoto fires if no object arrives within the
 * retry delay, and reTakePhoto starts a fresh countdown. initTemplate needs liveView already set,
 * and it loads prefs, which the rest of onCreateView then reads.
 */
package com.dallevel.usb.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.mtp.MtpConstants;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.dallevel.template.PhotoTemplate;
import com.dallevel.template.TemplateManager;
import com.dallevel.usb.AbstractImmersiveActivity;
import com.dallevel.usb.GestureDetector;
import com.dallevel.usb.MainActivity;
import com.dallevel.usb.PropertyDisplayer;
import com.dallevel.usb.R;
import com.dallevel.usb.ptp.Camera;
import com.dallevel.usb.ptp.commands.eos.EosGetLiveViewPictureCommand;
import com.dallevel.usb.ptp.model.LiveViewData;
import com.dallevel.usb.ptp.model.ObjectInfo;
import com.dallevel.usb.util.BitmapUtils;
import com.dallevel.usb.util.Version;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

public class TabletSessionFragment extends SessionFragment implements GestureDetector.GestureHandler, Camera.RetrieveImageInfoListener {
	/**
	 * Bound to the looper of the thread that constructs the fragment; every delayed capture, retry
	 * and live-view restart goes through it, so cancel can remove them.
	 */
	private final Handler handler = new Handler();

	/**
	 * Keyed by camera property id; the autohide flag of each entry is restored in onCreateView and
	 * saved in onStop.
	 */
	private final Map<Integer, PropertyDisplayer> properties = new HashMap<Integer, PropertyDisplayer>();
	private LayoutInflater inflater;
	private SharedPreferences prefs;
	private GestureDetector gestureDetector;
	private Toast focusToast;
	private boolean receivedPhoto = false;
	private boolean stopLiveViewOnPhoto = true;
	private boolean focusOnPhoto = true;
	private int delay;
	private ProgressDialog downloadDialog;
	/**
	 * Created in onCreateView and posted by restartLiveView, takeNextPhoto and after a received
	 * picture to resume the frame loop.
	 */
	private Runnable liveViewRestarterRunner;
	private boolean showCapturedPictureDurationManual;
	private long showCapturedPictureDuration;
	private boolean showCapturedPictureNever;
	private boolean justCaptured;
	private PhotoTemplate template;
	private boolean skippedRaw = false;
	private GPUImageView gpuImageView;
	private boolean showsCapturedPicture;
	/**
	 * Never started as a thread here; it is posted to the handler as a Runnable, so its run
	 * executes on the handler's looper.
	 */
	private RetryThread retryPhoto = new RetryThread();
	private LiveViewData currentLiveViewData;
	private LiveViewData previousLiveViewData;
	private boolean isPro;
	private View view;
	private CountdownImageView liveView;

	/**
	 * Removes every pending capture, retry, re-take and flag-reset callback so nothing fires after
	 * the session is stopped, then stops the countdown and clears the shown image.
	 */
	public void cancel() {
		handler.removeCallbacks(takePhoto);
		handler.removeCallbacks(retryPhoto);
		handler.removeCallbacks(reTakePhoto);
		handler.removeCallbacks(justCapturedResetRunner);
		handler.removeCallbacks(retryPhoto);
		retryPhoto.setWaitingForPhoto(false);
		if(downloadDialog!=null) {
			downloadDialog.dismiss();
		}
		liveView.cancel();
		liveView.clearImage();
	}

	public boolean isChromaKey() {
		// The preference is stored as a string; the default -1, or any value that fails to parse,
		// means no chroma key.
		return getIntPref("photoBackgroundIndex", -1)>=0;
	}

	public GPUImageView getGpuImageView() {
		return gpuImageView;
	}

	public void setGpuImageView(GPUImageView gpuImageView) {
		this.gpuImageView = gpuImageView;
	}

	public CountdownImageView getLiveView() {
		return liveView ;
	}

	public void setLiveView(CountdownImageView liveView) {
		this.liveView = liveView;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.session_frag, container, false);

		// The inflater passed in is used only for the layout; this one from the activity is kept
		// in the field.
		this.inflater = (LayoutInflater)this.getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		liveView = (CountdownImageView)view.findViewById(R.id.liveView);
		gpuImageView = (GPUImageView)view.findViewById(R.id.gpuImageView);
		gpuImageView.setBackgroundColor(Color.TRANSPARENT);
		liveView.setGpuImageView(gpuImageView);

		initTemplate();

		// isPro is private and assigned only here, so the isPro branches below and in the
		// live-view callbacks run once the view exists.
		isPro = true;

		focusToast = Toast.makeText(getActivity(), R.string.focused, Toast.LENGTH_SHORT);

		for (Map.Entry<Integer, PropertyDisplayer> entry : properties.entrySet()) {
			// For property id 4 the key read is "property.id4.autohide".
			entry.getValue().setAutoHide(prefs.getBoolean("property.id" + entry.getKey() + ".autohide", false));
		}

		if (isPro) {
			gestureDetector = new GestureDetector(getActivity(), this);

			// Consumes every touch, even with no camera, so touches never reach views underneath.
			liveView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (camera() == null) {
						return true;
					}

					gestureDetector.onTouch(event);
					return true;
				}
			});

			liveViewRestarterRunner = new Runnable() {
				@Override
				public void run() {
					startLiveViewAgain();
				}
			};
		}

		enableUi(false);
		// Retry delay in milliseconds: "15" gives 15000, "2" is raised to 5 and gives 5000, and an
		// unparsable value keeps the 15000 set on this line.
		delay = 15*1000;
		try {
			delay = Math.max(5, Integer.parseInt(prefs.getString("retryDelay", "15")))*1000;
		} catch(Exception e) {
		}
		((SessionActivity)getActivity()).setSessionView(this);

		// Fixed countdown geometry for a 1920x1080 screen; each capture method recomputes it from
		// the view's real size.
		liveView.setCenterX(1920/2);
		liveView.setCenterY(1080/2);
		liveView.setRadius(400);
		liveView.setArcRotation(0);
		liveView.setCountdownTime(5);
		liveView.setNumImages(template.getNumPhotos());
		liveView.setPrefs(prefs);

		return view;
	}

	/**
	 * The support check's result is not used, so a long touch has no visible effect.
	 */
	@Override
	public void onLongTouch(float x, float y) {
		if(camera() == null) return;
		if (camera().isLiveViewOpen()) {
			camera().isLiveViewAfAreaSupported();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		initTemplate();
		liveView = ((CountdownImageView)view.findViewById(R.id.liveView));
		liveView.setTemplate(template);

		showCapturedPictureDurationManual = getSettings().isShowCapturedPictureDurationManual();
		showCapturedPictureNever = getSettings().isShowCapturedPictureNever();
		// Seconds converted to milliseconds, sign dropped: 3 or -3 both give 3000.
		showCapturedPictureDuration = Math.abs(getSettings().getShowCapturedPictureDuration()*1000L);

		liveView.setLiveViewData(null);
		if (camera()!=null) cameraStarted(camera());
	}

	/**
	 * Reloads the template and its preferences on every create, start and resume, so a layout
	 * picked in settings is used on the next capture.
	 */
	public void initTemplate() {
		MainActivity activity = (MainActivity) getActivity();
		// Called before the preferences are read, so a template chosen here is visible below.
		activity.handleChooseTemplate();

		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		int photoLayoutIndex;

		try {
			// Free builds always use layout 0; a non-numeric value also falls back to 0.
			if(!Version.isFree(activity)) {
				photoLayoutIndex = Integer.parseInt(prefs.getString("photoLayoutIndex", "0"));
			} else {
				photoLayoutIndex = 0;
			}
		} catch(Exception e) {
			photoLayoutIndex = 0;
		}
		// An index past the end, such as 5 with three templates, is reset to 0 before the lookup.
		if(photoLayoutIndex >= TemplateManager.getRegularTemplates(activity).size()) { photoLayoutIndex = 0; }

		template = TemplateManager.getRegularTemplates(activity).get(photoLayoutIndex);
		String logoFile = prefs.getString("filePicker", null);
		if(logoFile != null) {
			try {
				// The logo is decoded downsampled for a 730x522 target; a decode failure only logs
				// and leaves the template's logo unchanged.
				template.setLogoImage(BitmapUtils.decodeSampledBitmapFromFile(new File(logoFile), 730, 522, true, activity));
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

		liveView.setTemplate(template);
		liveView.setMirrorPreview(prefs.getBoolean("mirrorPreview", true));
		liveView.setFlipPreview(prefs.getBoolean("flipPreview", false));

		// Templates with no photos get live frames decoded at half width and height (a quarter of
		// the pixels) in ARGB_8888; photo templates get full size in the smaller RGB_565 format.
		if (template.getNumPhotos() == 0) {
			EosGetLiveViewPictureCommand.options.inSampleSize = 2;
			EosGetLiveViewPictureCommand.options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		} else {
			EosGetLiveViewPictureCommand.options.inSampleSize = 1;
			EosGetLiveViewPictureCommand.options.inPreferredConfig = Bitmap.Config.RGB_565;
		}
		// Overrides the field's initial true with the preference default false.
		stopLiveViewOnPhoto = prefs.getBoolean("stopLiveViewForPhoto", false);
	}

	@Override
	public void onResume() {
		super.onResume();
		initTemplate();
		liveView = ((CountdownImageView)view.findViewById(R.id.liveView));
		liveView.setTemplate(template);
		if (camera() != null && isPro && camera().isLiveViewOpen()) {
			currentLiveViewData = null;
			previousLiveViewData = null;
			// Clears the frame pair and sends one request to restart the pull loop after the
			// fragment returns.
			camera().getLiveViewPicture(null);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		SharedPreferences.Editor editor = prefs.edit();
		for (Map.Entry<Integer, PropertyDisplayer> entry : properties.entrySet()) {
			// Writes back the autohide flags read in onCreateView under the same key format.
			editor.putBoolean("property.id" + entry.getKey() + ".autohide", entry.getValue().getAutoHide());
		}
		editor.apply();
	}

	@Override
	public void enableUi(boolean enable) {
		for (PropertyDisplayer element : properties.values()) {
			element.setEditable(enable);
		}
	}

	@Override
	public void cameraStarted(Camera camera) {
		for (Map.Entry<Integer, PropertyDisplayer> entry : properties.entrySet()) {
			// The description goes first so each displayer knows its allowed values before the
			// current value is set; the camera is attached afterwards.
			propertyDescChanged(entry.getKey(), camera.getPropertyDesc(entry.getKey()));
			propertyChanged(entry.getKey(), camera.getProperty(entry.getKey()));

			entry.getValue().setCamera(camera);
		}

		enableUi(true);

		propertyChanged(6, camera.getProperty(6));
		propertyChanged(9, camera.getProperty(9));
		propertyChanged(7, camera.getProperty(7));
		propertyChanged(13, camera.getProperty(13));

		// An open live view only needs its frame loop restarted; otherwise it is switched on and
		// liveViewStarted is called directly to send the first frame request.
		if (camera.isLiveViewOpen()) {
			restartLiveView();
		} else {
			camera.setLiveView(true);
			liveViewStarted();
		}
	}

	@Override
	public void cameraStopped(Camera camera) {
		enableUi(false);

		for (Map.Entry<Integer, PropertyDisplayer> entry : properties.entrySet()) {
			entry.getValue().setProperty(0, "", null);
			entry.getValue().setPropertyDesc(new int[0], new String[0], null);
			entry.getValue().setCamera(null);
		}
	}

	@Override
	public void propertyChanged(int property, int value) {
		// Updates that arrive before the fragment is started or without a camera are dropped;
		// cameraStarted pushes them all again later.
		if (!inStart) return;

		if(camera() == null) return;

		PropertyDisplayer element = properties.get(property);
		Integer icon = camera().propertyToIcon(property, value);

		if (element != null) {
			element.setProperty(value, camera().propertyToString(property, value), icon);

			// A change of property 4 can change whether property 8 may be set, so that displayer's
			// editability is refreshed.
			if (property == 4) {
				element = properties.get(8);
				element.setEditable(camera().isSettingPropertyPossible(8));
			}
		} else if (property == 5) {
			for (Map.Entry<Integer, PropertyDisplayer> entry : properties.entrySet()) {
				entry.getValue().setEditable(camera().isSettingPropertyPossible(entry.getKey()));
			}
		}
	}

	@Override
	public void propertyDescChanged(int property, int[] descs) {
		if (!inStart) return;
		if(camera() == null) return;

		PropertyDisplayer element = properties.get(property);
		if (element == null) return;

		String[] values = new String[descs.length];
		for (int i = 0; i < descs.length; i++) {
			values[i] = camera().propertyToString(property, descs[i]);
		}

		Integer[] icons = null;

		// Only properties 4 and 11 get icons; for the rest null is passed and the displayer shows
		// text only.
		if (property == 4 || property == 11) {
			icons = new Integer[descs.length];
			for (int i = 0; i < descs.length; i++) {
				icons[i] = camera().propertyToIcon(property, descs[i]);
			}
		}

		element.setPropertyDesc(descs, values, icons);
	}

	@Override
	public void focusStarted() {
		// Hides a previous confirmation so the toast reappears only when the next focus succeeds.
		focusToast.cancel();
	}

	@Override
	public void focusEnded(boolean hasFocused) {
		if (hasFocused) {
			focusToast.show();
		}
	}

	@Override
	public void liveViewStarted() {
		showsCapturedPicture = false;

		if(!isPro) return;

		if (!inStart) return;

		if(camera() == null) return;

		liveView.setLiveViewData(null);
		showsCapturedPicture = false;
		currentLiveViewData = null;
		previousLiveViewData = null;
		// Passing null starts the pull loop with no earlier frame to hand back.
		camera().getLiveViewPicture(null);
	}

	@Override
	public void liveViewStopped() {
		if(!isPro) return;

		if (!inStart) return;

		if(camera() == null) return;
	}

	@Override
	public void liveViewData(final LiveViewData data) {

		if(!isPro) return;

		if (!inStart) return;

		if(camera() == null) return;

		// Frames are dropped while a picture is being captured or shown; startLiveViewAgain clears
		// both flags and restarts the loop.
		if (justCaptured) return;

		if (showsCapturedPicture) return;

		// A null frame still requests the next one so the loop keeps running.
		if (data == null) {
			camera().getLiveViewPicture(null);
			return;
		}

		// Display is posted to the handler's looper, while the rotation and the next request run
		// on the calling thread.
		handler.post(new Runnable() {
			public void run() {
				liveView.setLiveViewData(data);
			}
		});

		previousLiveViewData = currentLiveViewData;
		currentLiveViewData = data;

		// The frame before the current one is handed back with the request; the current frame
		// stays held by the view.
		camera().getLiveViewPicture(previousLiveViewData);
	}

	/**
	 * Clears both pause flags first so the frames that follow are displayed again.
	 */
	public void startLiveViewAgain() {
		justCaptured = false;
		showsCapturedPicture = false;

		if(camera() == null) return;
		if (camera().isLiveViewOpen()) {
			liveView.setLiveViewData(null);
			currentLiveViewData = null;
			previousLiveViewData = null;
			camera().getLiveViewPicture(previousLiveViewData);
		}
	}

	public void restartLiveView() {
		if(liveView != null) {
			liveView.clearImages();
			// Resets the strip so captured images are counted from zero again.
			liveView.setNumImages(template.getNumPhotos());
		}
		handler.post(liveViewRestarterRunner);
	}

	public void hideDialog() {
		if(downloadDialog != null) {
			downloadDialog.dismiss();
		}
	}

	@Override
	public void capturedPictureReceived(int objectHandle, String filename, final Bitmap originalImage, final Bitmap bitmap) {
		// The object arrived, so the pending retry is cancelled and the waiting dialog closed.
		receivedPhoto=true;
		hideDialog();
		handler.removeCallbacks(retryPhoto);

		// With an automatic duration the captured picture stays for showCapturedPictureDuration
		// milliseconds, for example 3000, before live view restarts; in manual or never mode no
		// restart is scheduled here.
		if(isPro && !showCapturedPictureDurationManual && !showCapturedPictureNever) {
			handler.postDelayed(liveViewRestarterRunner, showCapturedPictureDuration);
		}

		File output = MainActivity.getAlbumStorageDir(prefs.getString("albumName", "SLR Booth"), prefs, getActivity());
		// The path given is the album folder joined with the camera's filename.
		liveView.setPicture(bitmap, output.getAbsolutePath() +"/"+ filename);

		if (bitmap == null) {
			Toast.makeText(getActivity(), R.string.errorDecodingPictureReduceSize, Toast.LENGTH_LONG).show();
		} else {
			if(prefs.getBoolean("showInfo", true)) {
				if(filename != null && bitmap != null) {
					try {
						Toast.makeText(getActivity(), filename +" ("+ bitmap.getWidth() +"x"+ bitmap.getHeight() +")", Toast.LENGTH_SHORT).show();
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		// A single-photo template keeps the picture on screen by pausing the frame loop; strip
		// templates leave the flag unchanged.
		if(template.getNumPhotos() == 1) {
			showsCapturedPicture = true;
		}
	}

	public void takeNextPhoto() {
		// With a 4-photo strip and 1 captured, live view restarts and a countdown runs for the
		// remaining 3.
		if(liveView.getNumImagesCaptured() < template.getNumPhotos()) {
			handler.post(liveViewRestarterRunner);
			takePhotosForStrip(template.getNumPhotos() - liveView.getNumImagesCaptured());
		}
	}

	@Override
	public void objectAdded(int objectHandle, int format) {
		if(camera() == null) return;

		// Any new object counts as the camera responding, so the pending retry is cancelled even
		// for the formats that are then skipped.
		handler.removeCallbacks(retryPhoto);

		boolean download = prefs.getBoolean("DOWNLOAD_RAW", true);
		boolean delete = prefs.getBoolean("DELETE_JPG", false);

		// movie objects are not downloaded
		if(format == 45316 || format == MtpConstants.FORMAT_MPEG || format == MtpConstants.FORMAT_AVI) {
			return;
		}

		// FORMAT_EXIF_JPEG is always fetched. With DOWNLOAD_RAW off, the first other object is
		// skipped. The next one turns DOWNLOAD_RAW back on permanently (commit writes it
		// synchronously) and is fetched.
		if (format == MtpConstants.FORMAT_EXIF_JPEG || download) {
			skippedRaw = false;
			camera().retrievePicture(objectHandle);
		} else if(skippedRaw) {
			prefs.edit().putBoolean("DOWNLOAD_RAW", true).commit();
			download = true;
			skippedRaw = false;
			camera().retrievePicture(objectHandle);
		} else {
			// when raw download is set to false, skip only one raw
			skippedRaw = true;

			Toast.makeText(getActivity(), R.string.skipRawDownload, Toast.LENGTH_SHORT).show();
		}

		// Deletion applies only to FORMAT_EXIF_JPEG and is issued after the retrieve request.
		if (format == MtpConstants.FORMAT_EXIF_JPEG && delete) {
			camera().deleteObject(objectHandle);
		}
	}

	public void onFocusClicked(View view) {
		camera().focus();
	}

	public void onLiveViewToggleClicked(View view) {
	}

	public void onFocusPointsToggleClicked(View view) {
	}

	public void onDriveLensToggleClicked(View view) {
	}

	/**
	 * Schedules justCaptured to be cleared 500 ms later; takePhoto also runs the retry path
	 * through reTakePhoto.
	 */
	public void onTakePictureClicked(View view) {
		takePhoto(view);
		handler.postDelayed(justCapturedResetRunner, 500);
	}

	private int getIntPref(String key, int defaultValue) {
		// Numeric preferences are stored as strings, so the default is passed in string form and
		// parsed back.
		String pref = prefs.getString(key, "" + defaultValue);
		if(pref != null) {
			try {
				return Integer.parseInt(pref);
			} catch(Exception e) {
			}
		}
		return defaultValue;
	}

	public void takeVideo(View view) {
		liveView.setCenterX(liveView.getWidth()/2);
		liveView.setCenterY(liveView.getHeight()/2);
		// Countdown radius is 30% of the shorter side: a 1920x1080 view gives 1080*0.6/2 = 324.
		liveView.setRadius((int)(Math.min(liveView.getHeight(), liveView.getWidth())*0.6/2));
		final int finalDelay = getDelay();
		liveView.setCountdownTime(finalDelay);
		liveView.showCountDown();

		final CountdownImageView fLiveView = liveView;
		if(camera() == null) return;

		if(fLiveView != null) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					fLiveView.setVideoRecordingInProgress(true);
					camera().startRecordingMovie();
				}
			}, finalDelay * 1000);
		}

		// With the defaults of 5 s countdown and 15 s duration, recording starts at 5000 ms and
		// stops at 5000+3000+15000 = 23000 ms, 18 s after it began.
		final int duration = getIntPref("videoDuration", 15);

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				liveView.setVideoRecordingInProgress(false);
				if(getActivity()!=null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getActivity(), R.string.videoRecordingComplete, Toast.LENGTH_SHORT).show();
						}
					});
				}
				if(camera() != null) {
					camera().stopRecordingMovie();
				}

				if(getActivity() != null) {
					((MainActivity)getActivity()).showActionButtons();
				}
			}
		}, finalDelay * 1000 + 3000 + duration * 1000);
	}

	public void takePhoto(View view) {
		liveView.clearImages();
		liveView.setNumImages(template.getNumPhotos());

		// Multi-photo templates go through the strip path, which takes care of the count itself.
		if(template.getNumPhotos() > 1) {
			takePhotoStrip(view, template.getNumPhotos());
			return;
		}

		liveView.setCenterX(liveView.getWidth()/2);
		liveView.setCenterY(liveView.getHeight()/2);
		liveView.setRadius((int)(Math.min(liveView.getHeight(), liveView.getWidth())*0.6/2));
		final int finalDelay = getDelay();
		int shutterDelay = 0;
		try {
			shutterDelay = Integer.parseInt(prefs.getString("prefShutterDelay", "0"));
		} catch(Exception e) {
		}
		liveView.setCountdownTime(finalDelay);
		liveView.setAnimatorListener(new AnimatorListenerAdapter() {
			private int count = 0;

			@Override
			public void onAnimationRepeat(Animator animation) {
				count++;
			}

			@Override
			public void onAnimationEnd(Animator animator) {
				// Pauses the frame loop when the countdown finishes so the capture is not
				// overwritten by live frames.
				justCaptured = true;
				if(getActivity() != null) {
					Toast.makeText(getActivity(), getString(R.string.downloading_file), Toast.LENGTH_SHORT).show();
				}
			}
		});
		liveView.showCountDown();
		// The capture fires early by the shutter delay in milliseconds: a 5 s countdown with "300"
		// posts it at 4700 ms.
		handler.postDelayed(takePhoto, finalDelay * 1000 - shutterDelay);
	}

	public void takePhotoStrip(View view, int numPhotos) {
		liveView.clearImages();
		liveView.setNumImages(numPhotos);
		takePhotosForStrip(numPhotos);
	}

	public void takePhotosForStrip(int numPhotos) {
		liveView.setCenterX(liveView.getWidth()/2);
		liveView.setCenterY(liveView.getHeight()/2);
		liveView.setRadius((int)(Math.min(liveView.getHeight(), liveView.getWidth())*0.6/2));
		final int finalDelay = getDelay();
		int shutterDelay = 0;
		try {
			shutterDelay = Integer.parseInt(prefs.getString("prefShutterDelay", "0"));
		} catch(Exception e) {
		}
		liveView.setCountdownTime(finalDelay);
		liveView.setAnimatorListener(new AnimatorListenerAdapter() {
			private int count = 0;

			@Override
			public void onAnimationRepeat(Animator animation) {
				count++;
			}

			@Override
			public void onAnimationEnd(Animator animator) {
				justCaptured = true;
			}
		});
		liveView.showCountDown();
		handler.postDelayed(takePhoto, finalDelay * 1000 - shutterDelay);
	}

	/**
	 * The first image of a session uses prefTimerDelay; later strip images use
	 * prefSecondaryTimerDelay, falling back to prefTimerDelay. Results are clamped to 1 to 60
	 * seconds: "0" gives 1, "90" gives 60, and an unparsable value gives 5.
	 */
	private int getDelay() {
		int finalDelay;

		try {
			if(liveView.getNumImagesCaptured() == 0) {
				finalDelay = Integer.parseInt(prefs.getString("prefTimerDelay", "5"));
			} else {
				finalDelay = Integer.parseInt(prefs.getString("prefSecondaryTimerDelay",
					prefs.getString("prefTimerDelay", "5")));
			}
		} catch(Exception e) {
			finalDelay = 5;
		}

		if(finalDelay < 1) { return 1; }
		if(finalDelay > 60) { return 60; }
		return finalDelay;
	}

	private final Runnable takePhoto = new Runnable() {
		@Override
		public void run() {
			if(camera() == null) return;
			int shutterDelay = 0;
			try {
				shutterDelay = Integer.parseInt(prefs.getString("prefShutterDelay", "0"));
			} catch(Exception e) {
			}

			// The retry is armed before the capture so a camera that never reports an object still
			// leads to a re-take after delay milliseconds.
			handler.removeCallbacks(retryPhoto);
			handler.postDelayed(retryPhoto, delay);
			if (stopLiveViewOnPhoto) {
				camera().setLiveView(false);
			}

			camera().capture();
			if(prefs.getBoolean("showInfo", true)) {
				// The waiting dialog appears 250 ms after the shutter delay, for example 550 ms
				// with a 300 ms delay; it is closed by hideDialog, cancel or the retry.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						downloadDialog = ImmersiveProgressDialog.show(getActivity(),
							getString(R.string.waitingForPhotoTitle),
							getString(R.string.waitingForPhotoSummary));
					}
				}, shutterDelay + 250);
			}
		}
	};

	class RetryThread extends Thread	{
		private boolean waitingForPhoto;
		private int delay;

		public RetryThread() {
			waitingForPhoto = false;
		}

		public void setWaitingForPhoto(boolean waitingForPhoto) {
			this.waitingForPhoto = waitingForPhoto;
		}

		/**
		 * Runs once the retry delay passes with no object: it closes the dialog, restores
		 * immersive mode, tells the user, then posts a full re-take.
		 */
		public void run() 	{
			try {
				final Activity activity = getActivity();
				if(activity != null) {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							if (downloadDialog != null) {
								downloadDialog.dismiss();
								((AbstractImmersiveActivity) activity).startImmersive();
							}
							Toast.makeText(activity, R.string.noImageFromCameraReTake, Toast.LENGTH_SHORT).show();
						}
					});

					handler.post(reTakePhoto);
				}
			} catch(Exception e) {
			}
		}
	}

	private final Runnable reTakePhoto = new Runnable() {
		public void run() {
			// A null view is passed; onTakePictureClicked does not read it here.
			TabletSessionFragment.this.onTakePictureClicked(null);
		}
	};

	/**
	 * Near handlers pass 1 and far handlers pass 2 as the first argument, with the level 1 to 3 as
	 * the second.
	 */
	public void onDriveLensNear3(View view) {
		camera().driveLens(1, 3);
	}

	public void onDriveLensNear2(View view) {
		camera().driveLens(1, 2);
	}

	public void onDriveLensNear1(View view) {
		camera().driveLens(1, 1);
	}

	public void onDriveLensFar1(View view) {
		camera().driveLens(2, 1);
	}

	public void onDriveLensFar2(View view) {
		camera().driveLens(2, 2);
	}

	public void onDriveLensFar3(View view) {
		camera().driveLens(2, 3);
	}

	public RetryThread getRetryPhoto() {
		return retryPhoto;
	}

	@Override
	public void onFling(float velocityX, float velocityY) {
	}

	@Override
	public void onPinchZoom(float distance, float velocity, float angle) {
	}

	@Override
	public void onStopFling() {
	}

	@Override
	public void onTouchMove(float x, float y) {
	}

	private final Runnable justCapturedResetRunner = new Runnable() {
		@Override
		public void run() {
			justCaptured = false;
		}
	};

	@Override
	public void onImageInfoRetrieved(int objecthandle, ObjectInfo objectInfo, Bitmap bitmap) {
		// The posted check runs on the handler's looper and takes no action in either case.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if(isAdded() && !isRemoving()) {
				}
			}
		});
	}

	@Override
	public void setCaptureBtnText(final String text) {
	}

}
