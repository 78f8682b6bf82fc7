// Stand-in for Cocoa-Java's NSImage (Cocoa-Java cannot be had): only what this program calls, an
// offscreen java.awt.image.BufferedImage.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSPoint;
import com.apple.cocoa.foundation.NSRect;
import com.apple.cocoa.foundation.NSSize;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Starts transparent. Composite operation 1 (Cocoa's copy) replaces what is under the image; any
 * other, such as 2 (source over), draws over it.
 */
public class NSImage {

	BufferedImage image;

	public NSImage(NSSize size) {
		image = new BufferedImage(Math.max(1,(int)Math.ceil(size.width())),Math.max(1,(int)Math.ceil(size.height())),BufferedImage.TYPE_INT_ARGB);
	}

	public void lockFocus() {
		NSGraphics.lockFocusOn(image);
	}

	public void unlockFocus() {
		NSGraphics.unlockFocus();
	}

	public void compositeToPoint(NSPoint point, int operation) {
		compositeToPointFromRect(point,new NSRect(0,0,image.getWidth(),image.getHeight()),operation);
	}

	/**
	 * Draws the part r of the image (image coordinates, y upward) with its bottom-left corner at
	 * point of the current target. The target may be this image itself.
	 */
	public void compositeToPointFromRect(NSPoint point, NSRect r, int operation) {
		BufferedImage source = new BufferedImage(image.getWidth(),image.getHeight(),BufferedImage.TYPE_INT_ARGB);
		image.copyData(source.getRaster());
		Graphics2D g = (Graphics2D)NSGraphics.current().create();
		// Cocoa's other operations, such as 0 (clear), are all drawn as source over here.
		g.setComposite(operation==1?AlphaComposite.Src:AlphaComposite.SrcOver);
		g.translate(point.x(),point.y()+r.height());
		g.scale(1,-1);
		int h = image.getHeight(), sx = (int)r.x(), sy = h-(int)(r.y()+r.height());
		g.drawImage(source,0,0,(int)r.width(),(int)r.height(),sx,sy,sx+(int)r.width(),sy+(int)r.height(),null);
		g.dispose();
	}
}
