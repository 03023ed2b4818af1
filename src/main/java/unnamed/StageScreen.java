/*
 * Draws an animated progress screen and routes its keys to the app. refresh() loads the images,
 * animation frames and layout positions from numbered resources, and it must run before paint() or
 * onTick(). onTick then advances a ping-pong frame animation and scrolls a tiled line strip. The
 * public stage field chooses what paint() shows: the intro banner, a hint with lit pegs during
 * recording and playback, or a no-match view. showListening, showIdentifying and showNoMatch move
 * between these stages and set the {title} and {stage} text attributes through setTitles.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class StageScreen extends BaseScreen {
	private LayoutNode noMatchTitle;
	private LayoutNode noMatchHint;
	private LayoutNode trackWidget;
	private LayoutNode bannerWidget;
	private LayoutNode hintWidget;
	
	private Image peg;
	private Image pegLit;
	private int pegWidth;
	private int startX;
	private int pegY;
	private int pegCount;
	private int litCount;
	
	private Image[] frames;
	private Image[] animationFrames;
	private int frameCount;
	private int frameIndex;
	private int frameY;
	private int frameOffsetX;
	
	private int pegGap;
	
	private Image lineImage;
	private int lineStep;
	private int lineY;
	private int lineOffset;
	private int lineStartX;
	
	public int stage;
    
    public final void refresh() {
        super.showScreen((short) 0);

        noMatchTitle = ((BaseCanvas)display).getResource((short) 4609);
        noMatchHint = ((BaseCanvas)display).getResourceWithCache((short) 4106);

        ResourceLoader s = app.resources;
        peg = s.getBlock((short) 20483).toImage();
        pegLit = s.getBlock((short) 20484).toImage();
        
        frames = new Image[6];
        for(int i = 0; i < frames.length; i++) {
        	frames[i] = s.getBlock((short) (20485 + i)).toImage();
        }

        lineImage = s.getBlock((short) 20491).toImage();
        
        // Six frames give ten animation steps: indices 0 to 5 forward, then 4 down to 1, so the
        // cycle loops back to 0 without showing either end frame twice.
        frameCount = (frames.length - 1) * 2;
        animationFrames = new Image[frameCount];
        // Starts at the middle frame, index 3.
        frameIndex = frames.length >> 1;
        int pos = 0;
        // frames forward, then backward without repeating the end frames
        for(int i = 0; i < frames.length; i++) {
        	animationFrames[pos++] = frames[i];
        }
        for(int i = frames.length - 1; --i > 0; ) {
        	animationFrames[pos++] = frames[i];
        }
        LayoutNode[] children = ((BaseCanvas)display).getResource((short) 4096).getChildren();
        frameY = children[2].getY() + s.getInt((short) 4613);
        frameOffsetX = s.getInt((short) 4618);

        pegGap = s.getInt((short) 4615);

        trackWidget = ((BaseCanvas)display).getResource((short) 4610);
        LayoutNode t = trackWidget.getChildren()[0];
        
        // Centres the peg vertically in the track widget's first child.
        pegY = t.getY() + ((t.getHeight() - peg.getHeight()) / 2);
        lineY = t.getY() - s.getInt((short) 4616);

        hintWidget = ((BaseCanvas)display).getResource((short) 4612);
        bannerWidget = ((BaseCanvas)display).getResource((short) 4611);
        children = bannerWidget.getChildren();
        LayoutNode lr = children[0];

        // The line strip starts at the horizontal centre of the banner's first child, and paint
        // mirrors this margin on the right.
        lineStartX = lr.getX() + (lr.getWidth() / 2);
        lineStep = s.getInt((short) 4614);
        lineOffset = 0;

        System.gc();
        
        // The peg chain is sized for roundCount + 2 pegs and centred: with roundCount 3, peg width
        // 10 and gap 4, n is 5 and the chain is 66 wide, so on a 240-wide display startX is 87.
        int n = app.roundCount + 2;
        pegCount = litCount = 0;
        pegWidth = peg.getWidth();
        int chainWidth = (pegWidth * n) + (pegGap * (n - 1));
        startX = (display.getWidth() - chainWidth) / 2;
        
        stage = STAGE_INTRO;
        setTitles((short) 17160, (short) 16397);
    }
    
    public final int getTickRate() {
    	return 8;
    }
    
    public final void onTick(long elapsedMillis) {
		frameIndex = (frameIndex + 1) % frameCount;
		// The strip shifts 2 pixels per tick and wraps at lineStep, which must be nonzero or the
		// modulo throws ArithmeticException.
		lineOffset = (lineOffset + 2) % lineStep;
    }

    public final void paint(Graphics g) {
		listItem.paintWith(g, ((BaseCanvas) display).attributes);
		if (stage == STAGE_STOP) {
			noMatchTitle.paintWith(g, ((BaseCanvas) display).attributes);
			noMatchHint.paintWith(g, ((BaseCanvas) display).attributes);
			pageItem.paintWith(g, ((BaseCanvas) display).attributes);
			return;
		}

        final int width = display.getWidth();

        // Clips the strip to the band from lineStartX to width minus lineStartX, so it shows only
        // between the two symmetric margins.
        g.setClip(lineStartX, lineY - lineImage.getHeight(), width - (lineStartX << 1), lineY + 1);
        int xt = lineOffset;
        // Tiles start at lineOffset, so as onTick raises it the tiles slide right and wrap every
        // lineStep pixels.
        while (xt < width) {
            g.drawImage(lineImage, xt, lineY, Graphics.LEFT | Graphics.BOTTOM);
            xt += lineStep;
        }

        g.setClip(0, 0, width, display.getHeight());
		trackWidget.paintWith(g, ((BaseCanvas) display).attributes);
		if (stage < STAGE_RECORD) {
			bannerWidget.paint(g);
		} else if (stage >= STAGE_RECORD) {
			hintWidget.paint(g);
		}

        // Plain pegs come first and, from the record stage on, lit pegs continue to their right.
        // showIdentifying sets roundCount plain pegs plus 2 lit ones, filling the roundCount + 2
        // slots laid out in refresh.
        int x = startX;
        for (int i = 0; i < pegCount; i++) {
            g.drawImage(peg, x, pegY, Graphics.TOP | Graphics.LEFT);
            x += pegWidth + pegGap;
        }
        if(stage >= STAGE_RECORD) {
            for (int i = 0; i < litCount; i++) {
                g.drawImage(pegLit, x, pegY, Graphics.TOP | Graphics.LEFT);
                x += pegWidth + pegGap;
            }
        }
        g.drawImage(animationFrames[frameIndex], (display.getWidth() / 2) + frameOffsetX, frameY, Graphics.HCENTER | Graphics.TOP );

		backItem.paintWith(g, ((BaseCanvas) display).attributes);
    }
	
    public final boolean onKeyPressed(int keyCode, int repeat) {
    	// Soft right and back always send 16641. In the stop stage, soft left sends 16642 and
    	// other keys go to the base screen; outside it, every other key is consumed.
    	if (keyCode == ((BaseCanvas) display).softRightKey || keyCode == ((BaseCanvas) display).backKey) {
        	return this.handleCommand(0, 0, (short) 16641);
        } else if (stage == STAGE_STOP) {
        	if (keyCode == ((BaseCanvas) display).softLeftKey) {
        		return this.handleCommand(0, 0, (short) 16642);
        	}
        	return super.onKeyPressed(keyCode, repeat);
        }
        return true;
    }
    
    public final boolean handleCommand(int code1, int code2, short id) {
		// 16641 finishes the stage from the no-match view and cancels it otherwise. 16642
		// continues only in the no-match view, and other ids are passed on only there.
		if (id == 16641) {
			if (stage == STAGE_STOP) {
				((BaseCanvas) display).flashAttribute((short) 16641);
				app.finishStage();
			} else {
				((BaseCanvas) display).pulseAttribute((short) 16641);
				app.cancelStage();
			}
			return true;
		} else if (stage == STAGE_STOP) {
			if (id == 16642) {
				((BaseCanvas) display).flashAttribute((short) 16642);
				app.continueStage();
				return true;
			}
			return super.handleCommand(code1, code2, id);
		}
		return true;
    }

    public static final int STAGE_INTRO = 0;
    public static final int STAGE_RECORD = 2;
    public static final int STAGE_PLAYBACK = 3;
    public static final int STAGE_STOP = 4;

	public final void setPegCount(int n) {
		pegCount = n;
		display.requestRepaint();
		return;
	}
    
	public final void showListening() {
		stage = STAGE_RECORD;
		litCount = 1;
		pegCount = app.roundCount;
		setTitles((short) 17161, (short) 16387);
		return;
	}

	public final void showIdentifying() {
		stage = STAGE_PLAYBACK;
		litCount = 2;
		pegCount = app.roundCount;
		setTitles((short) 17161, (short) 16388);
		return;
	}
	
	public final void showNoMatch() {
		// Stops ticking so the animation halts while the static no-match view is shown.
		display.stopTicker();
		
		stage = STAGE_STOP;
		setTitles((short) 17162, (short) 0);
		return;
	}
	
	public static void refreshStage() {
		display.stopTicker();
		return;
	}
    
	public static void setTitles(short titleId, short stageId) {
        // A titleId of 0 keeps the current title, while a stageId of 0 clears the stage text to an
        // empty string.
        if (titleId != 0) {
            ((BaseCanvas)display).putAttribute("{title}", app.getText(titleId));
        }
        
        String stageStr = "";
        if (stageId != 0) {
        	stageStr = app.getText(stageId);
        }
        ((BaseCanvas)display).putAttribute("{stage}", stageStr);
        display.requestRepaint();
		return;
	}
}
