// Stand-in for Cocoa-Java's NSTimer (Cocoa-Java cannot be had): only what this program calls.
package com.apple.cocoa.foundation;

/**
 * Fires once its run loop reaches it and its interval has passed: the selector is invoked on the
 * target with the userInfo array as arguments.
 */
public class NSTimer {

	double seconds;
	Object target;
	NSSelector selector;
	Object userInfo;
	boolean repeats;
	long fireTime;

	public NSTimer(double seconds, Object target, NSSelector selector, Object userInfo, boolean repeats) {
		this.seconds = seconds;
		this.target = target;
		this.selector = selector;
		this.userInfo = userInfo;
		this.repeats = repeats;
		fireTime = System.currentTimeMillis()+(long)(seconds*1000);
	}

	void fire() {
		try {
			selector.invoke(target,(Object[])userInfo);
		} catch(Exception e) {
			e.printStackTrace();
		}
		// Reschedules from now; Cocoa uses the scheduled time.
		fireTime = System.currentTimeMillis()+(long)(seconds*1000);
	}
}
