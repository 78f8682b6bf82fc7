// Stand-in for Cocoa-Java's NSRunLoop (Cocoa-Java cannot be had): only what this program calls.
package com.apple.cocoa.foundation;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Timers added from any thread are fired, in the order added, by the thread that runs the loop.
 */
public class NSRunLoop {

	public static final String DefaultRunLoopMode = "NSDefaultRunLoopMode";

	LinkedBlockingQueue timers = new LinkedBlockingQueue();

	/**
	 * Mode ignored here; Cocoa keeps timers per mode.
	 */
	public void addTimerForMode(NSTimer timer, String mode) {
		timers.add(timer);
	}

	/**
	 * Never returns: waits for each timer and fires it.
	 */
	public void run() {
		while(true) {
			try {
				NSTimer timer = (NSTimer)timers.take();
				long wait = timer.fireTime-System.currentTimeMillis();
				if(wait>0) Thread.sleep(wait);
				timer.fire();
				if(timer.repeats) timers.add(timer);
			} catch(InterruptedException e) {}
		}
	}
}
