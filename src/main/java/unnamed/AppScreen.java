package unnamed;

import java.io.IOException;

/**
 * A screen written to the simpler splash contract: init, update, paint,
 * pointerPressed, keyPressed, hasCommands, execute and getScreenId. The
 * BaseScreen hooks that ScreenCanvas calls are passed on to it.
 */
public abstract class AppScreen extends BaseScreen {

	// Animation updates per second while the screen is shown.
	private static final int FRAME_RATE = 5;

	// Loads what the screen shows.
	public abstract void init() throws IOException;

	// Advances the animation by one frame.
	public abstract void update(long time);

	public abstract boolean pointerPressed(int x, int y);

	public abstract boolean keyPressed(int key, int repeatNum, short held);

	// Whether the screen has commands; one without is drawn on plain white.
	public abstract boolean hasCommands();

	// The screen's work, run by the caller on a thread of its own.
	public abstract void execute();

	public abstract int getScreenId();

	public void refresh() {
		try {
			init();
		} catch (IOException e) {
			// refresh cannot throw IOException, so it is wrapped. The message names the screen.
			throw new RuntimeException("screen " + getScreenId() + ": " + e.getMessage());
		}
	}

	public boolean isClosable() {
		// Only screens with commands can be closed.
		return hasCommands();
	}

	public int getTickRate() {
		// A fixed rate, whatever the screen is doing.
		return FRAME_RATE;
	}

	public void onTick(long elapsedTime) {
		update(elapsedTime);
	}

	public boolean onKeyPressed(int keyCode, int keyAction) {
		// ScreenCanvas reports single presses only: no repeats, nothing held
		return keyPressed(keyCode, 0, (short) 0);
	}

	public boolean handleCommand(int x, int y, short command) {
		// The command is ignored. Its coordinates are passed on as a pointer press.
		return pointerPressed(x, y);
	}
}
