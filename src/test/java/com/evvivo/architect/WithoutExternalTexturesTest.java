package com.evvivo.architect;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric's own GL reports no extensions, as a device without GL_OES_EGL_image_external does.
 */
@RunWith(RobolectricTestRunner.class)
public class WithoutExternalTexturesTest {

	@Test
	public void videosPlayInTheDevicePlayer() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		VideoManager manager = new VideoManager(activity);
		RecordingListener listener = new RecordingListener();
		manager.setVideoListener(listener);
		manager.createVideo(1, "/sdcard/clip.mp4");
		manager.onDrawFrame();
		// One frame is enough here: the load is reported at once, with no texture line.
		assertEquals(Arrays.asList("loaded 1"), listener.events);

		manager.playVideo(1, 2);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("/sdcard/clip.mp4"), intent.getData());
		assertEquals("video/*", intent.getType());

		manager.pause();
		manager.resume();
		// Index -1 because no player index was ever taken.
		assertEquals(Arrays.asList("loaded 1", "finished 1 -1"), listener.events);
	}

	@Test
	public void videoCreatedWhileOthersLoadLoadsOnTheNextFrame() {
		final VideoManager manager = new VideoManager(Robolectric.buildActivity(Activity.class).setup().get());
		RecordingListener listener = new RecordingListener() {
			@Override
			public void onVideoLoaded(long videoId) {
				super.onVideoLoaded(videoId);
				// Each load creates the next id, so the second frame loads video 2 and its own
				// follow-up, video 3, waits for a frame that never comes.
				manager.createVideo(videoId + 1, "/sdcard/clip.mp4");
			}
		};
		manager.setVideoListener(listener);
		manager.createVideo(1, "/sdcard/clip.mp4");
		manager.onDrawFrame();
		manager.onDrawFrame();
		assertEquals(Arrays.asList("loaded 1", "loaded 2"), listener.events);
	}
}
