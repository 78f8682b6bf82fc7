// Stand-in for Cocoa-Java's NSFont (Cocoa-Java cannot be had): only what this program calls,
// handed on to java.awt.Font.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSRect;

import java.awt.Font;
import java.awt.font.LineMetrics;

public class NSFont {

	Font font;

	NSFont(Font font) {
		this.font = font;
	}

	public static NSFont systemFontOfSize(float size) {
		// Size 0 stays 0 here; Cocoa gives the default size.
		return new NSFont(NSGraphics.DEFAULT_FONT.deriveFont(size));
	}

	/**
	 * The box every glyph fits in, from the baseline: below it by the descent, above by the ascent.
	 */
	public NSRect boundingRectForFont() {
		LineMetrics metrics = font.getLineMetrics("Mg",NSGraphics.FRC);
		return new NSRect(0,-metrics.getDescent(),(float)font.getMaxCharBounds(NSGraphics.FRC).getWidth(),metrics.getAscent()+metrics.getDescent());
	}
}
