import com.apple.cocoa.foundation.NSRunLoop;

/**
 * The program's start. Its one instance holds the run loop that the main thread runs; other
 * threads hand it work such as showing a window.
 */
public class SCFoundation {

	private static SCFoundation sharedInstance = new SCFoundation();
	NSRunLoop runLoopOfMainThread = new NSRunLoop();

	private SCFoundation() {
	}

	public static SCFoundation sharedFoundation() {
		return sharedInstance;
	}

	public NSRunLoop getRunLoopOfMainThread() {
		return runLoopOfMainThread;
	}
}
