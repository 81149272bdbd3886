/*
 * Writes each VideoListener report into a list as one line of space-separated fields, so tests can
 * compare exact sequences or count reports by prefix. The list is copy-on-write because reports
 * can arrive off the main thread while a test reads it.
 */
package com.evvivo.architect;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.VideoListener;

/**
 * The caller's listener in the tests: writes down each report as one line.
 */
public class RecordingListener implements VideoListener {

	public final List<String> events = new CopyOnWriteArrayList<String>();

	@Override
	public void onVideoLoaded(long videoId) {
		events.add("loaded " + videoId);
	}

	@Override
	public void onVideoStartsPlaying(long videoId, int loopCount) {
		events.add("starts " + videoId + " " + loopCount);
	}

	@Override
	public void onVideoFinishedPlaying(long videoId, int playerIndex) {
		events.add("finished " + videoId + " " + playerIndex);
	}

	@Override
	public void onVideoError(long videoId, String message) {
		events.add("error " + videoId + " " + message);
	}

	@Override
	public void onUpdateVideoTextureId(long videoId, int textureId, float aspectRatio, float[] transformMatrix) {
		// Only whether a matrix was passed is kept, not its values, and the aspect ratio comes
		// last, e.g. "texture 1 1 matrix 2.0".
		events.add("texture " + videoId + " " + textureId + (transformMatrix == null ? " null " : " matrix ") + aspectRatio);
	}

	/**
	 * Plain startsWith, so "texture 1" also counts "texture 12 ..." lines.
	 */
	public int count(String prefix) {
		int count = 0;
		for (String event : events) {
			if (event.startsWith(prefix)) {
				count++;
			}
		}
		return count;
	}
}
