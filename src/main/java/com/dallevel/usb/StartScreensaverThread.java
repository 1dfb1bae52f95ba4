/*
 * Waits in the background until a delay has passed since construction, then flags MainActivity and
 * starts ScreensaverActivity once. stopThread ends it.
 */
package com.dallevel.usb;

import android.content.Intent;

class StartScreensaverThread extends Thread {
	
	long startTime = System.currentTimeMillis();
	long delay;
	MainActivity ctx;
	volatile boolean stopProcessing = false;

	public StartScreensaverThread(long delay, MainActivity context) {
		this.delay = delay;
		this.ctx = context;
	}
	
	public void stopThread() {
		this.stopProcessing = true;
	}

	/**
	 * The check runs every 30 seconds, so the screensaver can start up to about 30 seconds after
	 * the delay ends. A stop takes effect after the current sleep.
	 */
	public void run () {
		while(!stopProcessing) {
			if (System.currentTimeMillis() > startTime+delay) {
				if (ctx != null) {
					ctx.screensaverStarting = true;
					ctx.startActivity(new Intent(ctx, ScreensaverActivity.class));
					stopProcessing = true;
				}
			}
			try {
				Thread.sleep(30000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
		}
	}

}
