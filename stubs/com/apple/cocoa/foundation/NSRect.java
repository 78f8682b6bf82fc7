// Stand-in for Cocoa-Java's NSRect (Cocoa-Java cannot be had): only what this program calls.
package com.apple.cocoa.foundation;

/**
 * A rectangle in Cocoa coordinates: (x,y) is its bottom-left corner.
 */
public class NSRect {

	protected float x, y, width, height;

	public NSRect(float x, float y, float width, float height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public NSRect(NSPoint origin, NSSize size) {
		this(origin.x(),origin.y(),size.width(),size.height());
	}

	public float x() {
		return x;
	}

	public float y() {
		return y;
	}

	public float width() {
		return width;
	}

	public float height() {
		return height;
	}

	public NSPoint origin() {
		return new NSPoint(x,y);
	}

	public NSSize size() {
		return new NSSize(width,height);
	}
}
