/*
 * Shows a loading splash and paces how long it stays up. Init loads a splash and a footer image,
 * and loads four wing images only when the splash is 178 pixels wide. Update advances the frame
 * counters. Paint centres the splash and footer, then draws either the wings nudged by the offset
 * tables or an animated row of dots. Execute blocks for 2 seconds, or 5 in a demo build. A key or
 * pointer press ends the wait early, but only in a non-demo build. Once execute has started, a
 * demo build switches to a demo notice after 27 update frames.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen extends AppScreen {
	private int // images and related
		topWingY, bottomWingY,
		leftTopX, rightTopX,
		leftBottomX, rightBottomX;
	
	private int
		animTick;
	
	private Image
 		splashImage, wingTopLeft, wingBottomLeft, wingTopRight, wingBottomRight,
 		footerImage;
	
	// when animating icons
	private int
		topAnimIndex, bottomAnimIndex; // 0-6
	
	/**
	 * Pixel nudges for the wings. 999 is an end marker, and update wraps the index back to 0 when
	 * it reaches it, so only indices 0-6 are ever drawn.
	 */
	private static final int
		topWingOffsets[] = { 2, 1, 0, 0, 0, 0, 0, 999 },
		bottomWingOffsets[] = { 1, 0, 1, 0, 1, 0, 0, 999 };
	
	private Font
		titleFont, textFont;
			
	private boolean
		demoRunning;
	private int
		demoFrames;
	
	private int
		demoState;
	
	/**
	 * The input handlers set this while execute's wait loop reads it. Volatile makes the write
	 * visible to the waiting thread.
	 */
	private volatile boolean
		cancelled;
	
	public final void init() throws IOException {
		splashImage = Image.createImage(getClass().getResourceAsStream("/9001.res"));
		footerImage = Image.createImage(getClass().getResourceAsStream("/9002.res"));

		// Any failure here, including the size check, leaves all four wings null. Paint tests
		// wingTopLeft to choose between wings and dots.
		try {
			// wings only fit the expected splash size
			if (splashImage.getWidth() != 178)
				throw new Exception("splash not expected size, ignoring");
			wingTopLeft = Image.createImage(getClass().getResourceAsStream("/9003.res"));
			wingBottomLeft = Image.createImage(getClass().getResourceAsStream("/9004.res"));
			wingTopRight = Image.createImage(getClass().getResourceAsStream("/9005.res"));
			wingBottomRight = Image.createImage(getClass().getResourceAsStream("/9006.res"));
			
			topWingY = 93;
			bottomWingY = 84;
			leftTopX = 134;
			rightTopX = 50;
			leftBottomX = 130;
			rightBottomX = 53;
			
			topAnimIndex = bottomAnimIndex = 0;
		} catch (Throwable ignore) {
			wingBottomRight = wingTopRight = wingBottomLeft = wingTopLeft = null;
		}
		
		demoFrames = 0;
		animTick = 0;
		demoState = 0;
		demoRunning = false;
		cancelled = false;
		
		titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
		textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	}
	
	public final int getScreenId() {
		return 9;
	}
	
	public final void update(long gc) {
		// update
		animTick = (animTick + 1) % 3;
		
		topAnimIndex++;
		if (topWingOffsets[topAnimIndex] == 999) topAnimIndex = 0;
		bottomAnimIndex++;
		if (bottomWingOffsets[bottomAnimIndex] == 999) bottomAnimIndex = 0;
		
		// Frames are counted only after execute sets demoRunning. In a non-demo build the count
		// keeps rising with no effect.
		if (demoRunning && ++demoFrames >= 27) { // after 27 frames, a demo build moves to state 1
			if (app.isDemo()) {
				demoState = 1;
				demoRunning = false;
			}
		}
	}
	
	public final void paint(Graphics g) {
		int w = ((Displayable) display).getWidth();
		int h = ((Displayable) display).getHeight();
		int mid = w / 2;
		
		g.setColor(0);
		g.setFont(titleFont);
		
		if (demoState == 1) {
			//// show unlicensed message
			int demoY = (h / 2) - (titleFont.getHeight());
			
			g.drawString("DEMO", mid, demoY, Graphics.HCENTER | Graphics.BASELINE);

			// Moves the text from one title height above the middle to one title height below it.
			demoY += (titleFont.getHeight() << 1);
			
			g.setFont(textFont);
			g.drawString("Not for commercial use", 
					mid, demoY, Graphics.HCENTER | Graphics.TOP);
			return;
		}
		
		// show splash after loading
		int splashY = (h - (splashImage.getHeight() + 4 + footerImage.getHeight())) / 2;
		g.drawImage(splashImage, mid, splashY, Graphics.TOP | Graphics.HCENTER);
		
		if (wingTopLeft != null) { // wings successfully loaded
			// Wing x values are relative to the splash's left edge. Left-anchored wings move right
			// by the offset and right-anchored ones move left, so each pair mirrors.
			int scx = mid - (splashImage.getWidth() / 2);
			
			g.drawImage(wingTopLeft, scx + leftTopX + topWingOffsets[topAnimIndex], splashY + topWingY, Graphics.TOP | Graphics.LEFT);
			g.drawImage(wingTopRight, scx + rightTopX - topWingOffsets[topAnimIndex], splashY + topWingY, Graphics.TOP | Graphics.RIGHT);
			g.drawImage(wingBottomLeft, scx + leftBottomX + bottomWingOffsets[bottomAnimIndex], splashY + bottomWingY, Graphics.TOP | Graphics.LEFT);
			g.drawImage(wingBottomRight, scx + rightBottomX - bottomWingOffsets[bottomAnimIndex], splashY + bottomWingY, Graphics.TOP | Graphics.RIGHT);
 		} else { // no wings - display regular 3-dot egg timer
 			// animTick 0 gives substring(2), one dot; animTick 2 gives substring(0), all three
 			// dots.
 			String dots = "...".substring(3 - animTick - 1);
			g.drawString(dots, ((Displayable) display).getWidth() / 2, ((Displayable) display).getHeight() - 4, Graphics.HCENTER | Graphics.BASELINE);
 		}
		
		int footerY = splashY + (4 + splashImage.getHeight());
		g.drawImage(footerImage, mid, footerY, Graphics.TOP | Graphics.HCENTER);
	}
	
	public final boolean pointerPressed(int x, int y) {
		if (!app.isDemo()) cancelled = true;
		return true;
	}

	public final boolean keyPressed(int key, int repeatNum, short held) {
		if (!app.isDemo()) cancelled = true;
		return true;
	}
	
	public final boolean hasCommands() {
		return false;
	}
	
	public final void execute() {
		demoRunning = true;
		
		try {
			// wait longer in a demo build, unless cancelled
			boolean demo = app.isDemo();
			if (demo) System.err.println("DEMO BUILD");
			
			// A non-demo wait is 2000 ms, or ten 200 ms sleeps. The cancel flag is checked between
			// sleeps, so a press takes effect within one step.
			int waitFor = (demo ? 5 : 2) * 1000;
			int step = 200;
			
			while ((waitFor > 0) && !cancelled) {
				Thread.sleep(step);
				waitFor -= step;
			}
		} catch (Throwable ex) {
			app.log(this, "Demo wait", ex);
		}
	}
}
