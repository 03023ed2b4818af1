package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Displays a single tag and its track.
 */
public class TrackView extends BaseScreen {

	/**
	 * Title cycles. 31128 shows the tag's own title; any other entry is shown as a title resource
	 * id.
	 */
	private static final short[] seqFinished = {
			16389, 31128, 16395
	};
	private static final short[] seqPlaylist = {
			31128, 16395
	};
	private static final short[] seqOther = {
			16395
	};

	// Pre-built layout nodes for this screen.
	private LayoutNode titleBar;
	private LayoutNode keepTagPrompt;
	private LayoutNode optionsSoftKey;
	private LayoutNode closeSoftKey;
	private LayoutNode menuPanel;
	private LayoutNode yesSoftKey;
	private LayoutNode noSoftKey;

	// View mode controls
	private int mode;				// 0 finished tag, 1 playlist tag, 2 other
	private int tick;
	private int index;				/** current position in the title sequence */
	private String title;			/** header text and tag time */
	private short[] sequence;

	// State used by this screen.
	private Episode tag;
	private TagStore source;		/** TagStore containing tag */
	private ItemList menu;
	private TableLayout layout;		/** table layout of the title bar */
	private boolean noCover;
	private boolean editing;
	private boolean menuShown;
	private CoverLoader coverLoader;

	/**
	 * Resources and layout settings are fetched anew on each refresh. A tag already set is shown
	 * again.
	 */
	public final void refresh() {
		showScreen((short) 0);
		coverLoader = null;
		closeSoftKey = ((BaseCanvas) display).getResource((short) 4105);
		optionsSoftKey = ((BaseCanvas) display).getResource((short) 4101);
		menuShown = false;
		editing = false;
		keepTagPrompt = ((BaseCanvas) display).getResourceWithCache((short) 5153);

		yesSoftKey = ((BaseCanvas) display).getResource((short) 4107);
		noSoftKey = ((BaseCanvas) display).getResource((short) 4108);

		titleBar = ((BaseCanvas) display).getResourceWithCache((short) 5121);
		layout = titleBar.findTable();
		// The title bar pauses 10 ticks at each end and scrolls 2 pixels per tick.
		layout.scrollDelay = 10;
		layout.scrollSpeed = 2;

		menuPanel = ((BaseCanvas) display).getResourceWithCache((short) 5122);
		menu = menuPanel.findList();

		// back on this view from a screen it opened: show its tag again
		if (tag != null) {
			showTag(source, tag);
		}
	}

	public final void onLeave() {
		// Applies only while a cover load runs: marks it cancelled and resets the shared
		// ContentItem flag.
		if (coverLoader != null) {
			coverLoader.cancelled = true;
			ContentItem.cancelled = false;
		}
	}

	/**
	 * Requires showTag to have set tag. Loading starts only without a cached image and when the
	 * source type is not "none".
	 */
	protected final void onInit() {
		// use cached image data instead of loading
		Image cover = tag.getImage();
		if (cover != null) {
			return;
		}
		// start asynchronously loading cover art
		ContentItem episode = tag.getTrack();
		if (!episode.getSourceType().equals("none")) {
			coverLoader = new CoverLoader(this, tag, source);
			coverLoader.start();
		}
	}

	public final int getTickRate() {
		return 10;
	}

	public final void onTick(long count) {
		if (layout.needsScroll) {
			layout.updateScroll();
		}

		// advance the title sequence every 20 ticks
		if (sequence.length > 1 && ++tick >= 20) {
			tick = 0;
			if (++index >= sequence.length) {
				index = 0;
			}
			updateSequence();
		}
	}

	public final void paint(Graphics g) {

		// paint header and background
		listItem.paintWith(g, ((BaseCanvas) display).attributes);
		titleBar.paintWith(g, ((BaseCanvas) display).attributes);

		// paint view panels
		if (editing) {

			keepTagPrompt.paintWith(g, ((BaseCanvas) display).attributes);
			yesSoftKey.paintWith(g, ((BaseCanvas) display).attributes);
			noSoftKey.paintWith(g, ((BaseCanvas) display).attributes);

		} else if (!menuShown) {
			pageItem.paintWith(g, ((BaseCanvas) display).attributes);
			if (menu.items.size() > 0) {
				optionsSoftKey.paintWith(g, ((BaseCanvas) display).attributes);
			}
		} else {

			if (noCover) {
				closeSoftKey.paintWith(g, ((BaseCanvas) display).attributes);
			} else {
				pageItem.paintWith(g, ((BaseCanvas) display).attributes);
			}

			menuPanel.paintWith(g, ((BaseCanvas) display).attributes);

			// paint footer and overlay icons
			footerItem.paintWith(g, ((BaseCanvas) display).attributes);
			drawOverlayIcons(g, menu.selected > 0,
					menu.selected < menu.items.size() - 1);
		}
	}

	public final boolean onKeyPressed(int keyCode, int gameAction) {

		// handle command keys first
		if (keyCode >= '0' && keyCode <= '9') {
			return super.onKeyPressed(keyCode, gameAction);
		} else if (keyCode == '*') {
			return super.onKeyPressed(keyCode, gameAction);
		} else if (keyCode == ((BaseCanvas) display).softRightKey
				|| keyCode == ((BaseCanvas) display).backKey) {
			// Right soft key and back both act as the cancel command.
			handleCommand(0, 0, (short) 16641);
			return true;
		}

		// handle keys in single-track mode, else only the left soft key
		if (!editing && menuShown) {

			// In menu mode the left soft key acts as FIRE. FIRE, UP and DOWN are consumed even
			// when the menu does not move.
			if (keyCode == ((BaseCanvas) display).softLeftKey) {
				gameAction = Canvas.FIRE;
			}

			// handle navigation
			if (gameAction == Canvas.FIRE || gameAction == Canvas.DOWN
					|| gameAction == Canvas.UP) {

				if (menu.move(gameAction)) {
					display.requestRepaint();
				}

				if (gameAction == Canvas.FIRE) {
					short id = menu.getSelectedId();
					handleCommand(0, 0, id);
				}

				return true;
			}
		} else {
			if (keyCode == ((BaseCanvas) display).softLeftKey) {
				handleCommand(0, 0, (short) 16642);
				return true;
			}
		}

		return super.onKeyPressed(keyCode, gameAction);
	}

	public final boolean handleCommand(int type, int info, short command) {

		// check local cancel command
		if (command == 16641) {
			((BaseCanvas) display).flashAttribute((short) 16641);

			// shift state first
			if (editing) {

				// return to display mode
				editing = false;
				updateSequence();

			} else if (mode != 0 && menuShown) {

				if (noCover) {
					// return to text mode
					menuShown = false;
					display.requestRepaint();
				} else {
					// back to previous screen
					app.goBack();
				}
			} else {

				// back to previous view
				app.goBack();
			}
			return true;
		}

		// handle control commands
		if (command == 16642) {
			if (editing) {
				display.requestRepaint();
				((BaseCanvas) display).flashAttribute((short) 16642);
				// store the edited tag in the playlist
				app.playlist.update(tag);
				app.goBack();
				return true;
			}
			if (!menuShown) {
				// change to single track
				if (menu.items.size() > 0) {
					((BaseCanvas) display).flashAttribute((short) 16642);
					menuShown = true;
					display.requestRepaint();
				}
				return true;
			}
			// otherwise act on the selected item
			command = menu.getSelectedId();
		}

		// handle custom track actions
		if (command >= 5123
				&& command <= 5127) {
			menu.selectById(command);
			((BaseCanvas) display).flashAttribute((short) 16642);

			ContentItem selTrack;
			switch (command) {
			case 5123:
				app.showLinks(tag.getTrack());
				break;
			case 5124:
				selTrack = tag.getTrack();
				// The track is read before popScreen, which is called before details or sharing.
				app.popScreen();
				app.showDetails(selTrack);
				break;
			case 5125:
				app.openRecommendations(tag.getTrack().id);
				break;
			case 5126:
				selTrack = tag.getTrack();
				app.popScreen();
				app.shareTrack(selTrack);
				break;
			case 5127:
				// clear this attribute and enter edit mode
				((BaseCanvas) display).putAttributeByKey(command, null);
				editing = true;
				updateSequence();
				break;
			}
			return true;
		}

		// otherwise use default
		return super.handleCommand(type, info, command);
	}

	public final void onCoverLoaded() {
		display.requestRepaint();
		coverLoader = null;
	}

	/** Populates this view with the given tag from the given store. */
	public final void showTag(TagStore source, Episode newTag) {
		if (newTag == null) {
			throw new Error("invalid tag (null)");
		}
		if (newTag.getTrack() == null) {
			throw new Error("invalid tag track (null)");
		}
		this.tag = newTag;
		this.source = source;
		ContentItem track = tag.getTrack();

		// use cached artwork if present
		Image cover = tag.getImage();
		if (cover != null) {
			((BaseCanvas) display).putAttribute("{idart}", cover);
		} else {
			// A cached image takes precedence. A decode failure is logged, and the view is shown
			// without "{idart}".
			byte[] raw = source.loadCoverArt(tag);
			if (raw != null) {
				try {
					cover = Image.createImage(raw, 0, raw.length);
					tag.setImage(cover);
					((BaseCanvas) display).putAttribute("{idart}", cover);
				} catch (Exception ex) {
					app.log(this, "failed to decode cover art", ex);
				}
			}
		}

		// set page title
		title = app.getText((short) 16396) + " - " + tag.formatTime();

		// hide unavailable menu items
		if (track.addOns.size() == 0) {
			menu.removeById((short) 5123);
		}
		if (track.getFullText() == null) {
			menu.removeById((short) 5126);
		}

		// select mode
		if (newTag.isFinished()) {

			// Finished tags open directly on the menu. Only unfinished tags from the app's
			// playlist keep the edit command.
			menuShown = true;
			setMode(0);

			// hide edit command
			menu.removeById((short) 5127);

		} else if (source == app.playlist) {

			// tag comes from the app's playlist
			setMode(1);

		} else {

			setMode(2);

			// hide edit command
			menu.removeById((short) 5127);
		}

		// fill the title layout from the track
		BaseScreen.prepareItems(track, layout, null, false);

		// check no-cover state (changes layout)
		noCover = menu.owner.getImageCount() == 0;
		// With no cover, the menu's bottom aligns with the content area's foot. Otherwise the menu
		// scrolls to the top of row 2 (rows 0 and 1 summed) and opens.
		if (noCover) {
			// the menu (anchored at its top) ends at the foot of the content area
			menu.scrollTo(ScreenCanvas.contentBottom - menu.owner.getHeight());
		} else {

			// scroll down to the third row
			int top = layout.getRowOffset(2);
			menu.scrollTo(top);
			menuShown = true;
		}
	}

	/** Updates current main title from tick cycle. */
	private void updateSequence() {
		if (editing) {
			// show in edit commands mode
			setTitleResource((short) 17170);
			return;
		}

		// get current title from sequence
		short title = sequence[index];
		if (title == 31128) {
			// show the tag title
			setTitle(this.title);
		} else {
			// show as labeled tag
			setTitleResource(title);
		}
	}

	/**
	 * Updates current view state mode.
	 * @param newMode new mode to configure
	 */
	private void setMode(int newMode) {
		mode = newMode;
		if (mode == 0) {
			setSequence(seqFinished);
		} else if (mode == 1) {
			setSequence(seqPlaylist);
		} else {
			setSequence(seqOther);
		}
	}

	/**
	 * Restarting tick and index makes a new sequence begin at its first entry.
	 */
	private void setSequence(short[] seq) {
		sequence = seq;
		tick = 0;
		index = 0;
		updateSequence();
	}
}
