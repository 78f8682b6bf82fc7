// Stand-in for Cocoa-Java's NSColor (Cocoa-Java cannot be had): only what this program calls,
// handed on to java.awt.Color.
package com.apple.cocoa.application;

import java.awt.Color;

public class NSColor {

	Color color;

	NSColor(Color color) {
		this.color = color;
	}

	private static float part(float value) {
		return Math.max(0,Math.min(1,value));
	}

	/**
	 * java.awt.Color takes these components as sRGB, unlike Cocoa, whose calibrated colours are in
	 * its generic RGB colour space.
	 */
	public static NSColor colorWithCalibratedRGB(float red, float green, float blue, float alpha) {
		return new NSColor(new Color(part(red),part(green),part(blue),part(alpha)));
	}

	public static NSColor colorWithCalibratedWhite(float white, float alpha) {
		return colorWithCalibratedRGB(white,white,white,alpha);
	}

	public static NSColor blackColor() { return colorWithCalibratedWhite(0,1); }
	public static NSColor blueColor() { return colorWithCalibratedRGB(0,0,1,1); }
	public static NSColor brownColor() { return colorWithCalibratedRGB(0.6f,0.4f,0.2f,1); }
	public static NSColor clearColor() { return colorWithCalibratedWhite(0,0); }
	public static NSColor darkGrayColor() { return colorWithCalibratedWhite(1/3f,1); }
	public static NSColor grayColor() { return colorWithCalibratedWhite(0.5f,1); }
	public static NSColor greenColor() { return colorWithCalibratedRGB(0,1,0,1); }
	public static NSColor lightGrayColor() { return colorWithCalibratedWhite(2/3f,1); }
	public static NSColor magentaColor() { return colorWithCalibratedRGB(1,0,1,1); }
	public static NSColor orangeColor() { return colorWithCalibratedRGB(1,0.5f,0,1); }
	public static NSColor purpleColor() { return colorWithCalibratedRGB(0.5f,0,0.5f,1); }
	public static NSColor redColor() { return colorWithCalibratedRGB(1,0,0,1); }
	public static NSColor yellowColor() { return colorWithCalibratedRGB(1,1,0,1); }
	public static NSColor whiteColor() { return colorWithCalibratedWhite(1,1); }

	/**
	 * Makes this the colour of what the current thread draws next.
	 */
	public void set() {
		NSGraphics.current().setColor(color);
	}
}
