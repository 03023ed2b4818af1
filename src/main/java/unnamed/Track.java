/*
 * Holds a track's title, artist, URL and enabled flag.
 */
package unnamed;

final class Track {
	public String title;
	public String artist;
	public String url;
	public boolean enabled;

	public Track(String _title) {
		title = _title;
	}
}
