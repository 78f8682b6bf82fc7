// Stand-in for Cocoa-Java's NSSize (Cocoa-Java cannot be had): only what this program calls.
package com.apple.cocoa.foundation;

public class NSSize {

	protected float width, height;

	public NSSize(float width, float height) {
		this.width = width;
		this.height = height;
	}

	public float width() {
		return width;
	}

	public float height() {
		return height;
	}
}
