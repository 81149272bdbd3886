package unnamed;

/**
 * Drives the videos of a view, and follows the lifecycle of the Activity that shows them.
 */
public interface VideoController {

	void onCreate();

	void onStart();

	void onStop();

	void createVideo(long videoId, String videoPath);

	void setVideoListener(VideoListener listener);

	/**
	 * loopCount is the total number of plays. A negative count loops until stopped.
	 */
	void playVideo(long videoId, int loopCount);

	void pauseVideo(long videoId);

	void resumeVideo(long videoId);

	void stopVideo(long videoId);

	void destroyVideo(long videoId);

	void destroy();

	/**
	 * Resets every player. resume reloads them at their saved positions.
	 */
	void pause();

	void resume();
}
