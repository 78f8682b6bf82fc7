/*
 * Draws a translucent panel with up to two lines of white text, one above and one below a
 * horizontal bar. A value from 0 to 1 fills that fraction of the bar in red. Any other value fills
 * the bar with rows of random gray instead. The constructor computes the whole layout once from
 * the frame it is given. The setters store their new state and call display(), which repaints the
 * view through drawRect.
 */
import com.apple.cocoa.application.NSBezierPath;
import com.apple.cocoa.application.NSColor;
import com.apple.cocoa.application.NSFont;
import com.apple.cocoa.application.NSGraphics;
import com.apple.cocoa.application.NSView;
import com.apple.cocoa.foundation.NSMutableAttributedString;
import com.apple.cocoa.foundation.NSMutableRect;
import com.apple.cocoa.foundation.NSPoint;
import com.apple.cocoa.foundation.NSRange;
import com.apple.cocoa.foundation.NSRect;
import com.apple.cocoa.foundation.NSSize;

public class SCStatusProgressBarView extends NSView {

	/**
	 * Public and static, so one color object is shared by every instance and is read again on each
	 * repaint.
	 */
	public static NSColor BACKGROUND_COLOR = NSColor.colorWithCalibratedRGB(0.3f,0.3f,0.3f,0.7f);
	NSPoint loc_text1, loc_text2, loc_bar, loc_bar_content;
	NSSize size_bar, size_bar_content;
	NSRect frame_bar, frame_bar_content;
	NSColor color_bar_frame, color_bar_left, color_bar_right;
	NSFont font = NSFont.systemFontOfSize(11f);
	NSColor fontcolor = NSColor.whiteColor();
	NSMutableAttributedString text1, text2;
	/**
	 * A value from 0 to 1 inclusive draws a proportional bar; any value outside that range, such
	 * as a negative one, draws the noise pattern.
	 */
	double val;

	public SCStatusProgressBarView(NSRect r) {
		super(r);
		text1 = text2 = null;
		val = 0;
		float height = r.height(), width = r.width();

		// determine layout
		float font_height = font.boundingRectForFont().height();
		// The bar is inset 20 px on each side, is 20 px high and is centered vertically. For a
		// 230x120 frame, bar_width is 190, bar_top is 70, bar_bottom is 50 and over_bar_height is
		// 50.
		float bar_width = width-20*2, bar_height = 20;
		float bar_top = height/2+bar_height/2, bar_bottom = height/2-bar_height/2;
		float over_bar_height = height-bar_top, under_bar_height = over_bar_height;

		// With the 120-high frame, text1 is drawn at y of about 70+16.7=86.7, a third of the way
		// into the space above the bar; text2 uses the same offset below the bar, lowered further
		// by half the font height.
		loc_text1 = new NSPoint(7,bar_top+over_bar_height*0.33333333333f);
		loc_text2 = new NSPoint(7,bar_bottom-under_bar_height*0.33333333333f-font_height/2);
		loc_bar = new NSPoint(20,bar_bottom);
		// The content area sits 2 px inside the bar outline on every side, so it is 4 px narrower
		// and 4 px shorter than the bar.
		loc_bar_content = new NSPoint(loc_bar.x()+2, loc_bar.y()+2);
		size_bar = new NSSize(bar_width,bar_height);
		size_bar_content = new NSSize(size_bar.width()-4, size_bar.height()-4);
		color_bar_frame = NSColor.colorWithCalibratedRGB(1,1,1,0.8f);
		color_bar_left = NSColor.colorWithCalibratedRGB(0.9f,0,0,0.5f);
		color_bar_right = NSColor.colorWithCalibratedRGB(1,1,1,0.2f);
		frame_bar = new NSRect(loc_bar,size_bar);
		frame_bar_content = new NSRect(loc_bar.x()+2,loc_bar.y()+2,size_bar.width()-4,size_bar.height()-4);
	}

	/**
	 * A null argument removes the line; any other string is wrapped in the view's 11-point font
	 * and white color over its full length, and the view is then redrawn at once.
	 */
	public void setText1(String text) {
		if (text==null) text1 = null; else {
			text1 = new NSMutableAttributedString(text);
			NSRange wholeStrRange = new NSRange(0,text.length());
			text1.addAttributeInRange("NSFont", font, wholeStrRange);
			text1.addAttributeInRange("NSColor", fontcolor, wholeStrRange);
		}
		display();
	}

	public void setText2(String text) {
		if (text==null) text2 = null; else {
			text2 = new NSMutableAttributedString(text);
			NSRange wholeStrRange = new NSRange(0,text.length());
			text2.addAttributeInRange("NSFont", font, wholeStrRange);
			text2.addAttributeInRange("NSColor", fontcolor, wholeStrRange);
		}
		display();
	}

	public void setVal(double value) {
		val = value;
		display();
	}

	/**
	 * This one static rectangle is shared by all instances and is overwritten for each fill; the
	 * array only wraps it for fillRectList.
	 */
	static NSMutableRect mrect = new NSMutableRect();
	static NSRect[] rectarray = new NSRect[] { mrect };

	public void drawRect(NSRect r) {
		BACKGROUND_COLOR.set();
		NSBezierPath.fillRect(r);

		if (text1!=null) NSGraphics.drawAttributedString(text1, loc_text1);
		if (text2!=null) NSGraphics.drawAttributedString(text2, loc_text2);
		if (val>=0 && val<=1) {
			color_bar_frame.set();
			NSGraphics.frameRect(frame_bar);
			// Truncated pixel width of the red part: for val 0.5 and a 190-wide bar, the content
			// is 186 wide, so pos is 93.
			int pos = (int)((size_bar.width()-4)*val);
			mrect.setX(loc_bar.x()+2); mrect.setY(loc_bar.y()+2); mrect.setWidth(pos); mrect.setHeight(size_bar.height()-4);
			color_bar_left.set();
			NSGraphics.fillRectList(rectarray);
			// The right part starts where the red part ends and covers the rest of the content
			// width; in the example it starts at x=22+93 and is 93 wide.
			mrect.setX(loc_bar.x()+2+pos); mrect.setWidth(size_bar.width()-4-pos);
			color_bar_right.set();
			NSGraphics.fillRectList(rectarray);
		} else {
			// Out-of-range values draw one-pixel-high rows across the content width, each row
			// framed in its own random shade.
			mrect.setX(loc_bar_content.x()); mrect.setWidth(size_bar_content.width()); mrect.setHeight(1);
			// The loop runs from the content bottom up to its top, excluding the top; a 20-high
			// bar gives 16 rows.
			for (int y=(int)loc_bar_content.y(), top=(int)loc_bar_content.y()+(int)size_bar_content.height(); y<top; y++) {
				// The random product taken modulo 70 and divided by 100 yields a value from 0 up
				// to, but not including, 0.7; alpha uses the same formula.
				float white = (float)((Math.random()*Integer.MAX_VALUE)%70.0/100.0);
				float alpha = (float)((Math.random()*Integer.MAX_VALUE)%70.0/100.0);
				NSColor.colorWithCalibratedWhite(white,alpha).set();
				mrect.setY(y);
				NSGraphics.frameRect(mrect);
			}
		}
		return;
	}
}
