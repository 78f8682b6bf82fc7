// Stand-in for Cocoa-Java's NSMutablePoint (Cocoa-Java cannot be had): only what this program calls.
package com.apple.cocoa.foundation;

public class NSMutablePoint extends NSPoint {

	public NSMutablePoint() {
		super(0,0);
	}

	public void setX(float x) {
		this.x = x;
	}

	public void setY(float y) {
		this.y = y;
	}
}
