/*
 * Help screen offering email, video-channel and web help links. onCreate starts a background
 * thread that renders QR code bitmaps for the web and video links with
 * PhotoShareClient.encodeUrlAsQR. On television devices, detected through UiModeManager, the link
 * handlers show a dialog holding the matching QR image and link text instead of launching another
 * app; elsewhere they open the link with an ACTION_VIEW intent. The email handler opens a chooser
 * for a prefilled mailto message.
 */
package com.dallevel.usb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dallevel.usb.util.PhotoShareClient;

public class HelpActivity extends Activity {

    /**
     * QR bitmaps written by the thread started in onCreate and read by the click handlers on TV
     * devices.
     */
    private Bitmap web;
    private Bitmap yt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        // Pre-render QR codes for the help links, shown on TV devices
        new Thread() {
            @Override
            public void run() {
                web = PhotoShareClient.encodeUrlAsQR("https://www.camerahelp.example/help-centre");
                yt = PhotoShareClient.encodeUrlAsQR("https://www.youtube.com/channel/UC_EXAMPLE_CHANNEL");
            }
        }.start();
    }

    /**
     * A SENDTO intent with a mailto URI matches only email apps; the subject and body are
     * prefilled and the user picks an app from a chooser.
     */
    public void emailClicked(View v) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", "info@camerahelp.example", null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Help with Camera App");
        emailIntent.putExtra(Intent.EXTRA_TEXT, "Describe your issue...");
        startActivity(Intent.createChooser(emailIntent, "Send email..."));
    }


    public void youtubeClicked(View v) {
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        // On a television the dialog stacks the QR image above the link text; its OK button only
        // closes it.
        if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            ImageView image = new ImageView(this);
            image.setImageBitmap(yt);
            TextView text = new TextView(this);
            text.setText("https://www.youtube.com/channel/UC_EXAMPLE_CHANNEL");
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.addView(image);
            layout.addView(text);

            builder.setView(layout);
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            builder.show();
        } else {
            Intent i = new Intent(Intent.ACTION_VIEW);
            // Pinned to the YouTube app. If it is missing, startActivity throws and the link opens
            // unpinned, e.g. in a browser.
            i.setPackage("com.google.android.youtube");
            i.setData(Uri.parse("https://www.youtube.com/channel/UC_EXAMPLE_CHANNEL"));
            try {
                // Any exception here, not only a missing app, leads to the unpinned retry.
                startActivity(i);
            } catch (Exception e) {
                i.setPackage(null);
                startActivity(i);
            }
        }
    }

    public void webClicked(View v) {
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        // Same TV check and QR dialog as youtubeClicked, using the web bitmap and link.
        if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            ImageView image = new ImageView(this);
            image.setImageBitmap(web);
            TextView text = new TextView(this);
            text.setText("https://www.camerahelp.example/help-centre");
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.addView(image);
            layout.addView(text);

            builder.setView(layout);
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            builder.show();
        } else {
            // Unlike youtubeClicked, this intent is not pinned to a package and has no fallback,
            // so any app that handles the link may open it.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://www.camerahelp.example/help-centre"));
            startActivity(intent);
        }

    }
}
