/*
 * Background thread that, until stopped, calls focus() on the activity's camera about every five
 * minutes, checking once a minute. stopThread sets a volatile flag, so the loop ends only after
 * its current sleep finishes.
 */
package com.dallevel.usb;

class LiveViewKeepalive extends Thread{

    MainActivity ctx;
    long startTime = System.currentTimeMillis();
    volatile boolean stopProcessing = false;
    long delay;

    public LiveViewKeepalive(MainActivity ctx) {
        super("Live View Keepalive");
        this.ctx = ctx;
    }

    public void stopThread() {
        stopProcessing = true;
    }

    public void run() {
        while(!stopProcessing) {
            if(System.currentTimeMillis() > startTime + 300000) {
                startTime = System.currentTimeMillis();
                if(ctx.getCamera() != null)
                    ctx.getCamera().focus();
            }

            try {
                Thread.sleep(60000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
