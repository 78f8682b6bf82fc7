/*
 * Owns one floating status window plus a text view and a progress-bar view, either of which can be
 * installed as the content view. The print and pbartype methods forward to those views. show asks
 * the main thread's run loop to display the window. closeWindow hands the window to the center,
 * which removes and closes it after a delay.
 */
import com.apple.cocoa.application.NSWindow;
import com.apple.cocoa.application.NSWindowController;
import com.apple.cocoa.foundation.NSNull;
import com.apple.cocoa.foundation.NSRunLoop;
import com.apple.cocoa.foundation.NSSelector;
import com.apple.cocoa.foundation.NSTimer;

public class SCStatusWindowController extends NSWindowController {

	/**
	 * Fixed size of every status window; the center's stacking arithmetic relies on it.
	 */
	public static float WINDOW_WIDTH = 230,
		WINDOW_HEIGHT = 120;

	SCStatusWindowCenter center;
	SCStatusTextView view_text_textview;
	SCStatusProgressBarView view_pbar_view;
	/**
	 * Per-window data owned by the center, which stores a Hashtable here.
	 */
	Object refcon;

	public SCStatusWindowController(SCStatusWindowCenter center) {
		super(new SCStatusWindow(WINDOW_WIDTH,WINDOW_HEIGHT));
		// Both views are built up front at the window's size, so switching type keeps each view's
		// contents.
		view_text_textview = new SCStatusTextView(window().frame());
		view_pbar_view = new SCStatusProgressBarView(window().frame());
		this.center = center;
		window().setLevel(NSWindow.FloatingWindowLevel);
	}

	public void setRefcon(Object value) {
		refcon = value;
	}
	public Object getRefcon() {
		return refcon;
	}

	public void show() {
		if(window().isVisible()) return;
		// A zero-second, non-repeating timer that calls showWindow with NSNull once the main run
		// loop fires it.
		NSTimer open_timer = new NSTimer(0,this,new NSSelector("showWindow",new Class[]{NSNull.class}),new Object[] {NSNull.nullValue()},false);

		SCFoundation.sharedFoundation().getRunLoopOfMainThread().addTimerForMode(open_timer,NSRunLoop.DefaultRunLoopMode);
		// On any thread not named "main", this spins until the window is visible. The main thread
		// does not wait, because its own run loop is what shows the window.
		if(!Thread.currentThread().getName().equals("main")) // wait until the main run loop has shown the window
			while(!window().isVisible());
	}

	/**
	 * Returns at once; the window closes only after the center's delay.
	 */
	public void closeWindow() {
		center.closeStatusWindow(this);
	}


	// set view to text view
	public void setTypeToText() {
		window().setContentView(view_text_textview);
	}
	// set view to progress bar
	public void setTypeToProgressBar() {
		window().setContentView(view_pbar_view);
	}

	// methods for text type
	public void texttype_print(String text) {
		view_text_textview.printstr(text);
	}
	public void texttype_println(String text) {
		// The added '\n' makes the text view move to a new line.
		view_text_textview.printstr(text+'\n');
	}

	// methods for progress bar
	public void pbartype_setText1(String text) {
		view_pbar_view.setText1(text);
	}
	public void pbartype_setText2(String text) {
		view_pbar_view.setText2(text);
	}
	public void pbartype_setVal(double val) {
		view_pbar_view.setVal(val);
	}
}
