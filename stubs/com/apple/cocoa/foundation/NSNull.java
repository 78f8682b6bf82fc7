// Stand-in for Cocoa-Java's NSNull (Cocoa-Java cannot be had): only what this program calls.
package com.apple.cocoa.foundation;

public class NSNull {

	private static final NSNull nullValue = new NSNull();

	private NSNull() {
	}

	public static NSNull nullValue() {
		return nullValue;
	}
}
