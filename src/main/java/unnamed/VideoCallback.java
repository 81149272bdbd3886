package unnamed;

import com.evvivo.architect.VideoManager;

/**
 * The VideoManager's own listener: counts down the loops of a playing video and replays it until
 * none remain, then hands its player back and tells the external listener.
 */
public class VideoCallback implements VideoListener {

	private final VideoManager manager;

	public VideoCallback(final VideoManager manager) {
		this.manager = manager;
	}

	@Override
	public void onVideoLoaded(final long videoId) {
		VideoListener listener = VideoManager.externalListenerOf(manager);
		if (listener != null) {
			listener.onVideoLoaded(videoId);
		}
	}

	@Override
	public void onVideoStartsPlaying(final long videoId, final int loopCount) {
		// the manager tells the external listener of the first start itself
		VideoManager.loopCountsOf(manager).put(videoId, loopCount);
	}

	@Override
	public void onVideoFinishedPlaying(final long videoId, final int playerIndex) {
		// While plays remain, the video is replayed and keeps its player, and the external
		// listener hears no finish.
		if (VideoManager.hasRemainingLoopsOf(manager, videoId)) {
			manager.playVideo(videoId, VideoManager.loopCountOf(manager, videoId));
			return;
		}
		// The index goes back to the free pool before the listener is told, so it is already free
		// when the listener hears of the finish.
		VideoManager.freePlayerIndexesOf(manager).add(playerIndex);
		VideoListener listener = VideoManager.externalListenerOf(manager);
		if (listener != null) {
			listener.onVideoFinishedPlaying(videoId, playerIndex);
		}
	}

	@Override
	public void onVideoError(final long videoId, final String message) {
		VideoListener listener = VideoManager.externalListenerOf(manager);
		if (listener != null) {
			listener.onVideoError(videoId, message);
		}
	}

	@Override
	public void onUpdateVideoTextureId(final long videoId, final int textureId, final float aspectRatio, final float[] transformMatrix) {
		VideoListener listener = VideoManager.externalListenerOf(manager);
		if (listener != null) {
			listener.onUpdateVideoTextureId(videoId, textureId, aspectRatio, transformMatrix);
		}
	}
}
