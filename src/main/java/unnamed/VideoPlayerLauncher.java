package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Hands a video to the device's own video player, for devices that cannot draw it into a GL texture.
 */
public class VideoPlayerLauncher {

	public static void play(final Activity activity, final long videoId, final String path, final int loopCount) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Any installed app that takes video can claim this, and path must parse as a Uri.
		intent.setDataAndType(Uri.parse(path), "video/*");
		// Throws ActivityNotFoundException when no installed app handles video.
		activity.startActivity(intent);
	}
}
