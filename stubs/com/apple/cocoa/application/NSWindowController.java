// Stand-in for Cocoa-Java's NSWindowController (Cocoa-Java cannot be had): only what this program
// calls.
package com.apple.cocoa.application;

public class NSWindowController {

	NSWindow window;

	public NSWindowController(NSWindow window) {
		this.window = window;
	}

	public NSWindow window() {
		return window;
	}

	public void showWindow(Object sender) {
		// Not made key here, unlike Cocoa.
		window.orderFront();
	}

	public void close() {
		window.close();
	}
}
