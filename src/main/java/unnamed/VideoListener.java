package unnamed;

/**
 * Hears what happens to the videos of a VideoController.
 */
public interface VideoListener {

	/**
	 * Not sent again when videos are reloaded after resume.
	 */
	void onVideoLoaded(long videoId);

	/**
	 * @param loopCount the plays remaining after this one
	 */
	void onVideoStartsPlaying(long videoId, int loopCount);

	/**
	 * playerIndex is -1 when the video played outside a GL texture.
	 */
	void onVideoFinishedPlaying(long videoId, int playerIndex);

	void onVideoError(long videoId, String message);

	/**
	 * @param textureId -1 when the video has no texture to draw
	 * @param transformMatrix the texture's transform, or null when none is known yet
	 */
	void onUpdateVideoTextureId(long videoId, int textureId, float aspectRatio, float[] transformMatrix);
}
