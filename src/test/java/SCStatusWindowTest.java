import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.apple.cocoa.application.NSScreen;
import com.apple.cocoa.foundation.NSRect;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.util.HashSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Needs a display (xvfb-run -a): what the windows show is read back from the screen.
 */
class SCStatusWindowTest {

	static Robot robot;

	@BeforeAll
	static void runMainRunLoop() throws Exception {
		Thread loop = new Thread(() -> SCFoundation.sharedFoundation().getRunLoopOfMainThread().run());
		// A daemon thread, so the run loop does not keep the JVM running after the tests.
		loop.setDaemon(true);
		loop.start();
		robot = new Robot();
	}

	// show() from a thread not named "main" waits until the run loop has shown the window
	static void show(SCStatusWindowController stat) throws Exception {
		Thread shower = new Thread(stat::show);
		shower.start();
		// The join is bounded, so a stuck run loop fails the assertion instead of hanging.
		shower.join(5000);
		assertTrue(stat.window().isVisible());
	}

	static BufferedImage shot(SCStatusWindowController stat) throws Exception {
		robot.waitForIdle();
		// The sleep gives the window time to repaint after the event queue empties.
		Thread.sleep(300);
		NSRect f = stat.window().frame();
		int screenHeight = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().getBounds().height;
		// NSRect y counts from the bottom of the screen. For example, screen 768, y 600 and height
		// 118 give an AWT top of 50.
		return robot.createScreenCapture(new Rectangle((int)f.x(),screenHeight-(int)(f.y()+f.height()),(int)f.width(),(int)f.height()));
	}

	static int count(BufferedImage img, int top, int bottom, int rgb) {
		int n = 0;
		for(int y=top; y<bottom; y++) for(int x=0; x<img.getWidth(); x++) {
			int p = img.getRGB(x,y), d = 0;
			// Sums the differences of the blue, green and red bytes; a sum under 30 counts as the
			// colour.
			for(int s=0; s<24; s+=8) d += Math.abs((p>>s&255)-(rgb>>s&255));
			if(d<30) n++;
		}
		return n;
	}

	// the number of bands of rows holding the colour: the lines of text in it
	static int lines(BufferedImage img, int rgb) {
		int lines = 0;
		// A row starts a band when it has the colour and the row above it does not.
		for(int y=0; y<img.getHeight(); y++) if(count(img,y,y+1,rgb)>0 && (y==0 || count(img,y-1,y,rgb)==0)) lines++;
		return lines;
	}

	@Test
	void textWindowColoursWrapsAndScrolls() throws Exception {
		SCStatusWindowController stat = new SCStatusWindowCenter().newStatusWindow();
		stat.setTypeToText();
		stat.texttype_println("%[color]");
		stat.texttype_println("%[color,red]"+"M".repeat(40));
		show(stat);
		BufferedImage img = shot(stat);
		// the bad block prints "[color]" in the default green on the first line
		assertTrue(count(img,0,12,0x00ff00)>0);
		// the red text wraps at the right edge onto a second line
		assertEquals(2,lines(img,0xff0000));
		for(int i=0; i<10; i++) stat.texttype_println("%[color,10,200,30]W");
		img = shot(stat);
		// scrolled up past the bottom: the first three lines are gone
		assertEquals(0,count(img,0,120,0x00ff00)+count(img,0,120,0xff0000));
		assertTrue(count(img,60,120,0x0ac81e)>0);
		stat.close();
	}

	@Test
	void progressWindowBarAndStripes() throws Exception {
		SCStatusWindowController stat = new SCStatusWindowCenter().newStatusWindow();
		stat.setTypeToProgressBar();
		stat.pbartype_setText1("Loading");
		stat.pbartype_setText2("/tmp/ghost");
		stat.pbartype_setVal(0.25);
		show(stat);
		BufferedImage img = shot(stat);
		assertTrue(count(img,0,45,0xffffff)>0);
		assertTrue(count(img,75,120,0xffffff)>0);
		// the red part is a quarter of the 186 pixels inside the bar (rows 50 to 69 from the top)
		int red = 0;
		for(int x=0; x<img.getWidth(); x++) {
			int p = img.getRGB(x,60);
			if((p>>16&255)>(p>>8&255)+40) red++;
		}
		// 186 × 0.25 = 46.5, so 46 pixels are expected.
		assertEquals(46,red);
		stat.pbartype_setVal(Double.NaN);
		img = shot(stat);
		HashSet stripes = new HashSet();
		// An indeterminate bar must show more than three colours down column 100.
		for(int y=52; y<68; y++) stripes.add(img.getRGB(100,y));
		assertTrue(stripes.size()>3);
		stat.close();
	}

	@Test
	void windowsStackAndCloseMovesTheOnesBelowUp() throws Exception {
		// A static field, so the shorter close delay also holds for later tests in the same JVM.
		SCStatusWindowCenter.WAIT_BEFORE_CLOSE = 100;
		SCStatusWindowCenter center = new SCStatusWindowCenter();
		NSRect screen = NSScreen.mainScreen().visibleFrame();
		float top = screen.y()+screen.height();
		SCStatusWindowController[] stats = new SCStatusWindowController[3];
		for(int i=0; i<3; i++) {
			stats[i] = center.newStatusWindow();
			show(stats[i]);
			// each window one height below the one above, overlapping it by 1 pixel
			assertEquals(top-119*(i+1),stats[i].window().frame().y());
		}
		stats[1].closeWindow();
		// The window stays visible until WAIT_BEFORE_CLOSE has passed.
		assertTrue(stats[1].window().isVisible());
		long end = System.currentTimeMillis()+5000;
		// Polls for up to 5 seconds until the window is hidden and the lower one has moved.
		while((stats[1].window().isVisible() || stats[2].window().frame().y()!=top-238) && System.currentTimeMillis()<end)
			Thread.sleep(20);
		assertFalse(stats[1].window().isVisible());
		// top - 238 is the second slot, 2 × 119 below the top.
		assertEquals(top-238,stats[2].window().frame().y());
		assertEquals(top-119,stats[0].window().frame().y());
		stats[0].close();
		stats[2].close();
	}
}
