// Stand-in for Cocoa-Java's NSBezierPath (Cocoa-Java cannot be had): only what this program calls.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSRect;

import java.awt.geom.Rectangle2D;

public class NSBezierPath {

	/**
	 * Fills with the current colour over what is there.
	 */
	public static void fillRect(NSRect r) {
		NSGraphics.current().fill(new Rectangle2D.Float(r.x(),r.y(),r.width(),r.height()));
	}
}
