/*
 * A borderless, buffered window with a clear, non-opaque background and a shadow, so that only
 * what its content view draws is visible. The four-argument constructor ignores its style, backing
 * and defer arguments and uses the same fixed values.
 */
import com.apple.cocoa.application.NSColor;
import com.apple.cocoa.application.NSWindow;
import com.apple.cocoa.foundation.NSRect;

public class SCStatusWindow extends NSWindow {

	public SCStatusWindow(float width, float height) {
		super(new NSRect(0,0,width,height),NSWindow.BorderlessWindowMask,NSWindow.Buffered,false);
		this.setBackgroundColor(NSColor.clearColor());
		this.setOpaque(false);
		this.setHasShadow(true);
	}

	public SCStatusWindow(NSRect contentRect, int styleMask, int backingType, boolean defer) {
		super(contentRect,NSWindow.BorderlessWindowMask,NSWindow.Buffered,false);
		this.setBackgroundColor(NSColor.clearColor());
		this.setOpaque(false);
		this.setHasShadow(true);
	}

}
