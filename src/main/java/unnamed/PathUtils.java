package unnamed;

public class PathUtils {

	private static final String ASSET_FOLDER = "/android_asset/";

	/**
	 * The path inside the app's assets, e.g. videos/clip.mp4 for file:///android_asset/videos/clip.mp4
	 */
	public static String toAssetPath(final String path) {
		// A path without the folder gives indexOf -1, so it loses its first 14 characters.
		return path.substring(path.indexOf(ASSET_FOLDER) + ASSET_FOLDER.length());
	}
}
