/*
 * Keeps status windows stacked down from the top-left of the main screen's visible area.
 * newStatusWindow gives each controller a Hashtable refcon that holds its target "virtual_y" and
 * later its running "mover" thread. closeStatusWindow starts a thread that waits, removes the
 * window from stats, slides the remaining windows up and then closes it. The stats list is shared
 * between these threads.
 */
import com.apple.cocoa.application.NSScreen;
import com.apple.cocoa.application.NSWindow;
import com.apple.cocoa.foundation.NSAutoreleasePool;
import com.apple.cocoa.foundation.NSMutablePoint;
import com.apple.cocoa.foundation.NSPoint;

import java.util.Hashtable;
import java.util.Vector;

public class SCStatusWindowCenter {

	/**
	 * Delay in milliseconds before a closed window is removed.
	 */
	public static int WAIT_BEFORE_CLOSE = 6000;
	/**
	 * Controllers in stacking order, from the top of the screen downward.
	 */
	Vector stats;

	public SCStatusWindowCenter() {
		stats = new Vector();
	}

	public SCStatusWindowController newStatusWindow() {
		SCStatusWindowController stat = new SCStatusWindowController(this);
		Hashtable refcon = new Hashtable();
		stat.setRefcon(refcon);
		stats.add(stat);
		float screentop = NSScreen.mainScreen().visibleFrame().y()+NSScreen.mainScreen().visibleFrame().height();
		float windowheight = stat.window().frame().height();
		// Each window overlaps the one above by 1 pixel, as in removeStatAndAlignAllStats. For a top
		// of 800 and a window height of 120, the third window gets y = 800-119*3 = 443.
		float y = screentop-(windowheight-1)*stats.size();
		refcon.put("virtual_y",new Integer((int)y));
		stat.window().setFrameOrigin(new NSPoint(0,y));
		return stat;
	}

	public void closeStatusWindow(SCStatusWindowController stat) {
		(new AnimationFadeOut(stat)).start();
	}

	/**
	 * Synchronized so that removals made by fade-out threads are processed one at a time. Target
	 * tops are recomputed from the screen top, and only windows whose target changed get a new
	 * mover; any mover still running for that window is stopped first.
	 */
	protected synchronized void removeStatAndAlignAllStats(SCStatusWindowController statToRemove) {
		stats.remove(statToRemove);
		float current_top = NSScreen.mainScreen().visibleFrame().y()+NSScreen.mainScreen().visibleFrame().height();
		int n_stats = stats.size();
		for(int i=0; i<n_stats; i++) {
			SCStatusWindowController stat = (SCStatusWindowController)stats.elementAt(i);
			// Each window's bottom lies one window height below the previous one, plus 1 px of
			// overlap.
			current_top = current_top-stat.window().frame().height()+1;
			Hashtable refcon = (Hashtable)stat.getRefcon();
			if(((Integer)refcon.get("virtual_y")).intValue() != (int)current_top) {
				refcon.put("virtual_y",new Integer((int)current_top));
				if(refcon.get("mover")!=null && ((AnimationMove)refcon.get("mover")).isAlive())
					((AnimationMove)refcon.get("mover")).terminate();
				AnimationMove mover = new AnimationMove(stat,0,(int)current_top);
				refcon.put("mover",mover);
				mover.start();
			}
		}
	}

	protected class AnimationFadeOut extends Thread {
		SCStatusWindowController stat;
		public AnimationFadeOut(SCStatusWindowController stat) {
			this.stat = stat;
		}
		public void run() {
			// Each thread pushes its own autorelease pool around its Cocoa calls and pops it when
			// done.
			int pool = NSAutoreleasePool.push();
			try {sleep(WAIT_BEFORE_CLOSE);} catch(Exception e) {};
			removeStatAndAlignAllStats(stat);
			// Alpha is set to 1, 2/3, 1/3 and 0 in turn before the window closes.
			int fade_out_step = 3;
			for(int i=fade_out_step; i>=0; i--) {
				stat.window().setAlphaValue((float)i/fade_out_step);
			}
			Hashtable refcon = (Hashtable)stat.getRefcon();
			// A mover still running is stopped before the window is closed.
			if(refcon.get("mover")!=null && ((AnimationMove)refcon.get("mover")).isAlive())
				((AnimationMove)refcon.get("mover")).terminate();
			stat.close();
			NSAutoreleasePool.pop(pool);
		}
	}

	/**
	 * Moves a window vertically to destY, with speed rising by 1 px per step until halfway and
	 * then falling.
	 */
	protected class AnimationMove extends Thread {
		SCStatusWindowController stat;
		int destX, destY;
		volatile boolean flagTerm = false;
		public AnimationMove(SCStatusWindowController stat, int destX, int destY) {
			this.stat = stat;
			this.destX = destX;
			this.destY = destY;
		}
		public void run() {
			int pool = NSAutoreleasePool.push();
			NSWindow targetWindow = stat.window();
			NSMutablePoint point = new NSMutablePoint();
			boolean done = false;

			int Y = (int)stat.window().frame().y(), speedY = 0;
			// Halfway point: from Y=443 to destY=563, turnY is 503.
			int turnY = Y+(destY-Y)/2;

			while(!flagTerm && !done) {
				int accY = Y>turnY?-1:1;
				speedY += accY;
				int nextY = Y+speedY;
				// Every step moves at least 1 px upward. If destY is at or below Y, the first step
				// reaches destY and the window jumps straight there.
				if(nextY<=Y) nextY = Y+1;
				if(nextY>=destY) {
					nextY = destY;
					done = true;
				}
				// set window frame
				point.setX(destX); point.setY(nextY);
				targetWindow.setFrameOrigin(point);
				Y = nextY;
			}
			NSAutoreleasePool.pop(pool);
		}
		/**
		 * Sets the stop flag and returns only after run has exited.
		 */
		public void terminate() {
			flagTerm = true;
			while(isAlive());
		}
	}

}
