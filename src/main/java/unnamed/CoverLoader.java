package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Loads a tag's cover art in the background and shows it in the tag view.
 */
final class CoverLoader extends Task {

	private final TrackView owner;

	private final Episode tag;

	/**
	 * @param owner the view showing the tag
	 * @param tag the tag whose cover art is loaded
	 */
	CoverLoader(TrackView owner, Episode tag) {
		super(owner);
		this.owner = owner;
		this.tag = tag;
	}

	protected final void execute() {
		try {
			byte[] raw = tag.getTrack().getBytes();
			if (cancelled || raw == null) {
				return;
			}

			Image cover = Image.createImage(raw, 0, raw.length);
			tag.setImage(cover);
			BaseScreen.display.putAttribute("{idart}", cover);
		}
		catch (Throwable t) {
			BaseScreen.app.log(this, "cover art load failed", t);
		}
		finally {
			// tell the view the loader is done, unless it was left
			if (!cancelled) {
				owner.stopPlayback();
			}
		}
	}
}
