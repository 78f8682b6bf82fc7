// Stand-in for Cocoa-Java's NSView (Cocoa-Java cannot be had): only what this program calls. The
// view draws into its own image, which its window shows.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSRect;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class NSView {

	NSRect frame;
	volatile NSWindow window;
	BufferedImage backing;

	public NSView(NSRect frame) {
		this.frame = frame;
		backing = new BufferedImage(Math.max(1,(int)Math.ceil(frame.width())),Math.max(1,(int)Math.ceil(frame.height())),BufferedImage.TYPE_INT_ARGB);
	}

	public NSRect frame() {
		return frame;
	}

	/**
	 * Subclasses draw here, in the view's coordinates (origin at the bottom left).
	 */
	public void drawRect(NSRect rect) {
	}

	/**
	 * Draws the view at once and shows the result; a view not in a window is not drawn.
	 */
	public void display() {
		NSWindow window = this.window;
		if(window==null) return;
		synchronized(this) {
			Graphics2D g = NSGraphics.lockFocusOn(backing);
			try {
				g.setComposite(AlphaComposite.Clear);
				g.fillRect(0,0,backing.getWidth(),backing.getHeight());
				g.setComposite(AlphaComposite.SrcOver);
				drawRect(new NSRect(0,0,frame.width(),frame.height()));
			} finally {
				NSGraphics.unlockFocus();
			}
		}
		window.awtWindow.repaint();
	}
}
