// Stand-in for Cocoa-Java's NSMutableRect (Cocoa-Java cannot be had): only what this program calls.
package com.apple.cocoa.foundation;

public class NSMutableRect extends NSRect {

	public NSMutableRect() {
		super(0,0,0,0);
	}

	public void setX(float x) {
		this.x = x;
	}

	public void setY(float y) {
		this.y = y;
	}

	public void setWidth(float width) {
		this.width = width;
	}

	public void setHeight(float height) {
		this.height = height;
	}
}
