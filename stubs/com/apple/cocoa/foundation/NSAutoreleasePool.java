// Stand-in for Cocoa-Java's NSAutoreleasePool (Cocoa-Java cannot be had): only what this program
// calls. Java frees objects itself, so a pool only hands out and takes back a number.
package com.apple.cocoa.foundation;

public class NSAutoreleasePool {

	private static int pools = 0;

	public static synchronized int push() {
		return ++pools;
	}

	public static void pop(int pool) {
	}
}
