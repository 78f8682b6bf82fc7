// Stand-in for Cocoa-Java's NSWindow (Cocoa-Java cannot be had): only what this program calls,
// handed on to an undecorated java.awt.Window.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSPoint;
import com.apple.cocoa.foundation.NSRect;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.Window;

/**
 * The frame is in Cocoa's screen coordinates (origin at the bottom left of the main screen). Every
 * window is borderless. Where the display cannot make a window translucent, the background colour
 * is shown opaque and the alpha value is ignored.
 */
public class NSWindow {

	public static final int BorderlessWindowMask = 0;
	public static final int Buffered = 2;
	public static final int FloatingWindowLevel = 3;

	Window awtWindow;
	NSRect frame;
	volatile NSView contentView;
	volatile boolean visible = false;
	Color background = Color.lightGray;
	boolean opaque = true, hasShadow = true;

	public NSWindow(NSRect contentRect, int styleMask, int backingType, boolean defer) {
		frame = contentRect;
		awtWindow = new Window((Frame)null) {
			public void update(Graphics g) {
				paint(g);
			}
			public void paint(Graphics g) {
				((Graphics2D)g).setComposite(AlphaComposite.Src);
				g.setColor(getBackground());
				g.fillRect(0,0,getWidth(),getHeight());
				((Graphics2D)g).setComposite(AlphaComposite.SrcOver);
				NSView view = contentView;
				if(view!=null) synchronized(view) {
					g.drawImage(view.backing,0,0,null);
				}
			}
		};
		awtWindow.setSize(Math.round(frame.width()),Math.round(frame.height()));
		setFrameOrigin(frame.origin());
		showBackground();
	}

	private boolean supports(GraphicsDevice.WindowTranslucency translucency) {
		return awtWindow.getGraphicsConfiguration().getDevice().isWindowTranslucencySupported(translucency);
	}

	private void showBackground() {
		if(!opaque && supports(GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSLUCENT)) awtWindow.setBackground(background);
		else awtWindow.setBackground(new Color(background.getRGB()|0xff000000));
		awtWindow.repaint();
	}

	public void setBackgroundColor(NSColor color) {
		background = color.color;
		showBackground();
	}

	public void setOpaque(boolean opaque) {
		this.opaque = opaque;
		showBackground();
	}

	/**
	 * Kept only: AWT gives a window no shadow of its own.
	 */
	public void setHasShadow(boolean hasShadow) {
		this.hasShadow = hasShadow;
	}

	/**
	 * Levels above the normal one (0) keep the window above the others.
	 */
	public void setLevel(int level) {
		awtWindow.setAlwaysOnTop(level>0);
	}

	public void setAlphaValue(float alpha) {
		if(supports(GraphicsDevice.WindowTranslucency.TRANSLUCENT)) awtWindow.setOpacity(alpha);
	}

	public synchronized NSRect frame() {
		return frame;
	}

	public synchronized void setFrameOrigin(NSPoint point) {
		frame = new NSRect(point.x(),point.y(),frame.width(),frame.height());
		awtWindow.setLocation(Math.round(frame.x()),NSScreen.flipY(frame.y()+frame.height()));
	}

	public void setContentView(NSView view) {
		NSView old = contentView;
		if(old!=null) old.window = null;
		view.window = this;
		// The view keeps its own frame here; Cocoa resizes it to the window's content area.
		contentView = view;
		view.display();
	}

	public boolean isVisible() {
		return visible;
	}

	void orderFront() {
		awtWindow.setVisible(true);
		awtWindow.toFront();
		visible = true;
	}

	void close() {
		visible = false;
		awtWindow.dispose();
	}
}
