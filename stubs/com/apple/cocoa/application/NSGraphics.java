// Stand-in for Cocoa-Java's NSGraphics (Cocoa-Java cannot be had): only what this program calls,
// drawn with Java2D. It also keeps each thread's focus stack for the other stand-in classes.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSMutableAttributedString;
import com.apple.cocoa.foundation.NSPoint;
import com.apple.cocoa.foundation.NSRect;
import com.apple.cocoa.foundation.NSSize;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.text.AttributedString;
import java.util.Vector;

public class NSGraphics {

	static final FontRenderContext FRC = new FontRenderContext(null,false,false);
	// Cocoa's defaults for text without a font or colour attribute
	static final Font DEFAULT_FONT = new Font(Font.SANS_SERIF,Font.PLAIN,12);

	private static final ThreadLocal focusStack = ThreadLocal.withInitial(Vector::new);

	/**
	 * Makes the image the current drawing target of this thread, with Cocoa's coordinates: origin
	 * at the bottom left, y upward.
	 */
	static Graphics2D lockFocusOn(BufferedImage image) {
		Graphics2D g = image.createGraphics();
		g.translate(0,image.getHeight());
		g.scale(1,-1);
		((Vector)focusStack.get()).add(g);
		return g;
	}

	static void unlockFocus() {
		Vector stack = (Vector)focusStack.get();
		((Graphics2D)stack.remove(stack.size()-1)).dispose();
	}

	static Graphics2D current() {
		return (Graphics2D)((Vector)focusStack.get()).lastElement();
	}

	private static TextLayout layout(NSMutableAttributedString astr) {
		AttributedString text = new AttributedString(astr.string());
		for(int i=0; i<astr.length(); i++) {
			NSFont font = (NSFont)astr.attributeAtIndex("NSFont",i);
			NSColor color = (NSColor)astr.attributeAtIndex("NSColor",i);
			text.addAttribute(TextAttribute.FONT,font!=null?font.font:DEFAULT_FONT,i,i+1);
			text.addAttribute(TextAttribute.FOREGROUND,color!=null?color.color:Color.black,i,i+1);
		}
		return new TextLayout(text.getIterator(),FRC);
	}

	public static NSSize sizeOfAttributedString(NSMutableAttributedString astr) {
		if(astr.length()==0) return new NSSize(0,0);
		TextLayout layout = layout(astr);
		return new NSSize(layout.getAdvance(),layout.getAscent()+layout.getDescent()+layout.getLeading());
	}

	/**
	 * The point is the bottom-left corner of the text, which is drawn upright.
	 */
	public static void drawAttributedString(NSMutableAttributedString astr, NSPoint point) {
		if(astr.length()==0) return;
		TextLayout layout = layout(astr);
		Graphics2D g = (Graphics2D)current().create();
		g.translate(point.x(),point.y());
		g.scale(1,-1);
		layout.draw(g,0,-layout.getDescent());
		g.dispose();
	}

	/**
	 * Fills with the current colour, replacing what is there (Cocoa's copy operation), so a clear
	 * colour erases.
	 */
	public static void fillRectList(NSRect[] rects) {
		Graphics2D g = current();
		Composite composite = g.getComposite();
		g.setComposite(AlphaComposite.Src);
		for(int i=0; i<rects.length; i++)
			g.fill(new Rectangle2D.Float(rects[i].x(),rects[i].y(),rects[i].width(),rects[i].height()));
		g.setComposite(composite);
	}

	/**
	 * A frame one pixel wide inside the rectangle, drawn like fillRectList.
	 */
	public static void frameRect(NSRect r) {
		fillRectList(new NSRect[] {
			new NSRect(r.x(),r.y(),r.width(),1),
			new NSRect(r.x(),r.y()+r.height()-1,r.width(),1),
			new NSRect(r.x(),r.y(),1,r.height()),
			new NSRect(r.x()+r.width()-1,r.y(),1,r.height())});
	}
}
