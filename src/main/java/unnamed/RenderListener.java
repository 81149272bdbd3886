package unnamed;

/**
 * Called by the caller's GL renderer once per frame, on the rendering thread.
 */
public interface RenderListener {

	/**
	 * Runs on every frame, so any work here adds to each frame's time.
	 */
	void onDrawFrame();
}
