// Stand-in for Cocoa-Java's NSRange (Cocoa-Java cannot be had): only what this program calls.
package com.apple.cocoa.foundation;

public class NSRange {

	protected int location, length;

	public NSRange(int location, int length) {
		this.location = location;
		this.length = length;
	}

	public int location() {
		return location;
	}

	public int length() {
		return length;
	}
}
