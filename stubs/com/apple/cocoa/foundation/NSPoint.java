// Stand-in for Cocoa-Java's NSPoint (Cocoa-Java cannot be had): only what this program calls.
package com.apple.cocoa.foundation;

/**
 * A point in Cocoa coordinates (origin at the bottom left, y upward).
 */
public class NSPoint {

	protected float x, y;

	public NSPoint(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public float x() {
		return x;
	}

	public float y() {
		return y;
	}
}
