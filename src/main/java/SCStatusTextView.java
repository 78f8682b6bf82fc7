/*
 * Acts like a small terminal: appended text is drawn one character at a time into an offscreen
 * image, wraps at the view width and scrolls up by one line when the bottom is passed. printstr
 * only queues text and calls display. drawRect then empties the queue into the image, reading each
 * "%[...]" block as a command, and copies the image onto the view. The image keeps earlier output,
 * so each repaint draws only the characters not yet drawn.
 */
import com.apple.cocoa.application.NSBezierPath;
import com.apple.cocoa.application.NSColor;
import com.apple.cocoa.application.NSFont;
import com.apple.cocoa.application.NSGraphics;
import com.apple.cocoa.application.NSImage;
import com.apple.cocoa.application.NSView;
import com.apple.cocoa.foundation.NSMutableAttributedString;
import com.apple.cocoa.foundation.NSPoint;
import com.apple.cocoa.foundation.NSRange;
import com.apple.cocoa.foundation.NSRect;

import java.util.StringTokenizer;

public class SCStatusTextView extends NSView {

	/**
	 * Single-character range used to style the one-character strings built in drawChar.
	 */
	private static final NSRange FIRSTCHAR_RANGE = new NSRange(0,1);
	private static final int LINE_INTERVAL = 0;

	public static NSColor BACKGROUND_COLOR = NSColor.colorWithCalibratedRGB(0.3f,0.3f,0.3f,0.7f);
	NSFont font;
	/**
	 * Rounded font height; each new line moves the pen down by this amount.
	 */
	float fontHeight;
	NSColor default_color, current_color;
	/**
	 * Pen position inside the offscreen image, measured up from the bottom-left corner.
	 */
	float x, y;
	NSImage offscreen;
	/**
	 * Text queued by printstr that has not been drawn yet; drawRect empties it completely.
	 */
	StringBuffer buffer = new StringBuffer();

	public SCStatusTextView(NSRect r) {
		super(r);
		setFont(NSFont.systemFontOfSize(10));
		current_color = default_color = NSColor.greenColor();
		offscreen = new NSImage(r.size());
		x = 0;
		// The pen starts one font height below the top edge, so the first line fits inside the
		// view.
		y = r.height()-fontHeight;
	}

	/**
	 * Recomputes the line height for later lines only; the current pen position is left unchanged.
	 */
	public void setFont(NSFont newFont) {
		font = newFont;
		fontHeight = (float)Math.round(font.boundingRectForFont().height());
	}

	/**
	 * Applies to characters drawn afterwards, until a "%[color,...]" block replaces it.
	 */
	public void setColor(NSColor color) {
		current_color = color;
	}

	public void drawRect(NSRect r) {
		BACKGROUND_COLOR.set();
		NSBezierPath.fillRect(r);

		if(this.buffer.length()>0) {
			// Locking focus sends the character drawing into the offscreen image rather than the
			// screen.
			offscreen.lockFocus();
			while(this.buffer.length()>0) {
				char c = this.buffer.charAt(0);
				if(c=='%' && this.buffer.length()>1 && this.buffer.charAt(1)=='[') {
					// control block of the form %[command,arg,...]
					int blockstart = 1, blockend = this.buffer.toString().indexOf(']');
					try {
						executeControlCommand(new StringTokenizer(this.buffer.substring(blockstart+1,blockend),","));
						buffer.delete(0,blockend+1);
					} catch(Exception e) {
						System.err.println("SCStatusTextView: control command error.");
						e.printStackTrace();
						// After a failed block only the '%' is dropped, so the loop still advances
						// and the rest is drawn as plain text.
						buffer.deleteCharAt(0);
					};
				} else {
					drawChar(c);
					buffer.deleteCharAt(0);
				}
			}
			offscreen.unlockFocus();
		}

		// Copies the part of the accumulated image that lies under the dirty rectangle onto the
		// view, at the same position.
		offscreen.compositeToPointFromRect(r.origin(), r, 2);
	}

	private void drawChar(char c) {
		NSMutableAttributedString astr = new NSMutableAttributedString(c+"");
		astr.addAttributeInRange("NSFont", font, FIRSTCHAR_RANGE);
		astr.addAttributeInRange("NSColor", current_color, FIRSTCHAR_RANGE);

		float widthOfCurrentChar = NSGraphics.sizeOfAttributedString(astr).width();
		// A newline, or a character that would cross the right edge, moves the pen to a new line.
		// For example, at x=225 in a 230-wide view, a 7-px character wraps.
		if(c=='\n' || x+widthOfCurrentChar>frame().width()) {
			x = 0;
			y -= fontHeight+LINE_INTERVAL;
			if(y<0) {
				// scroll the offscreen image up by one line and clear the bottom line
				float deltaY = -1*y;
				// If fontHeight is 13 and y was 2, y becomes -11. The image is then shifted up by
				// 11, a one-line strip at the bottom is cleared, and drawing continues at y=0.
				offscreen.compositeToPoint(new NSPoint(0,deltaY), 1);
				NSColor.clearColor().set();
				NSGraphics.fillRectList(new NSRect[] {new NSRect(0,0,frame().width(),fontHeight+LINE_INTERVAL)});
				y = 0;
			}
		}
		// A newline only moves the pen and draws no glyph.
		if(c!='\n') {
			NSGraphics.drawAttributedString(astr, new NSPoint(x,y));
			x += widthOfCurrentChar;
		}
	}

	/**
	 * The first token names the command, and only "color" has any effect. A missing token throws
	 * NoSuchElementException to drawRect, which then drops just the '%'.
	 */
	private void executeControlCommand(StringTokenizer args) throws Exception {
		String type = args.nextToken();
		if(type.equals("color")) {
			String name = args.nextToken();
			if(name.equals("default")) current_color = default_color;
			else if(name.equals("black")) current_color = NSColor.blackColor();
			else if(name.equals("blue")) current_color = NSColor.blueColor();
			else if(name.equals("brown")) current_color = NSColor.brownColor();
			else if(name.equals("clear")) current_color = NSColor.clearColor();
			else if(name.equals("darkgray")) current_color = NSColor.darkGrayColor();
			else if(name.equals("gray")) current_color = NSColor.grayColor();
			else if(name.equals("green")) current_color = NSColor.greenColor();
			else if(name.equals("lightgray")) current_color = NSColor.lightGrayColor();
			else if(name.equals("magenta")) current_color = NSColor.magentaColor();
			else if(name.equals("orange")) current_color = NSColor.orangeColor();
			else if(name.equals("purple")) current_color = NSColor.purpleColor();
			else if(name.equals("red")) current_color = NSColor.redColor();
			else if(name.equals("yellow")) current_color = NSColor.yellowColor();
			else if(name.equals("white")) current_color = NSColor.whiteColor();
			else {
				// A name not in the list is read as the red part of a 0–255 triple. For example,
				// "%[color,255,128,0]" gives RGB of about (1.0, 0.502, 0). A number that fails to
				// parse is ignored and the color stays the same.
				String r = name;
				String g = args.nextToken();
				String b = args.nextToken();
				try {
					current_color = NSColor.colorWithCalibratedRGB(
						Integer.parseInt(r)/255F,
						Integer.parseInt(g)/255F,
						Integer.parseInt(b)/255F,1f);
				} catch (Exception e) {};
			}
		}
	}

	/**
	 * The text becomes visible only when drawRect later drains the buffer.
	 */
	public void printstr(String text) {
		this.buffer.append(text);
		this.display();
	}
}
