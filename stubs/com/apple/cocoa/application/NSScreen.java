// Stand-in for Cocoa-Java's NSScreen (Cocoa-Java cannot be had): only what this program calls,
// read from AWT's default screen.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSRect;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;

public class NSScreen {

	GraphicsConfiguration config;

	NSScreen(GraphicsConfiguration config) {
		this.config = config;
	}

	public static NSScreen mainScreen() {
		// Always AWT's default screen; Cocoa gives the one holding the key window.
		return new NSScreen(GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration());
	}

	/**
	 * The screen less its panels, in Cocoa's coordinates: origin at the bottom left of the screen.
	 */
	public NSRect visibleFrame() {
		Rectangle bounds = config.getBounds();
		Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(config);
		return new NSRect(insets.left,insets.bottom,bounds.width-insets.left-insets.right,bounds.height-insets.top-insets.bottom);
	}

	/**
	 * AWT's y of a Cocoa y: measured down from the top of the main screen.
	 */
	static int flipY(float y) {
		return mainScreen().config.getBounds().height-Math.round(y);
	}
}
