package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Loads a tag's cover art in the background and shows it in the tag view.
 */
final class CoverLoader extends Task {

	private final TrackView owner;

	private final Episode tag;

	private final TagStore source;

	/**
	 * @param owner the view showing the tag
	 * @param tag the tag whose cover art is loaded
	 * @param source the store holding the tag
	 */
	CoverLoader(TrackView owner, Episode tag, TagStore source) {
		super(owner);
		this.owner = owner;
		this.tag = tag;
		this.source = source;
	}

	protected final void execute() {
		try {
			byte[] raw = tag.getTrack().getBytes();
			// Checked after the fetch, which may be slow. A left view or a tag without art bytes
			// gets no picture.
			if (cancelled || raw == null) {
				return;
			}

			Image cover = Image.createImage(raw, 0, raw.length);
			tag.setImage(cover);
			// The art goes into the shared attributes, where the layout's pictures are replaced by
			// it.
			BaseScreen.display.putAttribute("{idart}", cover);

			// keep fetched art with a saved tag: it then opens from RMS
			if (source == BaseScreen.app.playlist && tag.getCoverArtId() < 1) {
				source.saveCoverArt(tag, raw);
			}
		}
		catch (Throwable t) {
			BaseScreen.app.log(this, "cover art load failed", t);
		}
		finally {
			// tell the view the loader is done, unless it was left
			if (!cancelled) {
				owner.onCoverLoaded();
			}
		}
	}
}
