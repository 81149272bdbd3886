package com.evvivo.architect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.opengl.GLES20;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VideoManagerTest.ShadowGpu.class)
public class VideoManagerTest {

	/**
	 * Stands in for the device's GPU: reports the external texture extension and hands out texture
	 * names 1, 2, 3...
	 */
	@Implements(GLES20.class)
	public static class ShadowGpu {
		static int lastTexture;

		@Implementation
		protected static String glGetString(int name) {
			return "GL_OES_EGL_image_external";
		}

		@Implementation
		protected static void glGenTextures(int n, int[] textures, int offset) {
			for (int i = 0; i < n; i++) {
				textures[offset + i] = ++lastTexture;
			}
		}
	}

	private static final String PATH = "/sdcard/clip.mp4";

	private static final int DURATION = 1000;

	private final List<MediaPlayer> players = new CopyOnWriteArrayList<MediaPlayer>();

	private final RecordingListener listener = new RecordingListener();

	private VideoManager manager;

	@Before
	public void setUp() {
		ShadowGpu.lastTexture = 0;
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(PATH), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			@Override
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(player);
			}
		});
		manager = new VideoManager(Robolectric.buildActivity(Activity.class).setup().get());
		manager.setVideoListener(listener);
	}

	/**
	 * Runs the main looper until the preparation threads have brought the awaited report.
	 */
	private void awaitEvent(String event) throws InterruptedException {
		for (int i = 0; i < 500 && !listener.events.contains(event); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(listener.events.toString(), listener.events.contains(event));
	}

	private MediaPlayer load(long videoId) throws InterruptedException {
		manager.createVideo(videoId, PATH);
		manager.onDrawFrame();
		awaitEvent("loaded " + videoId);
		return players.get(players.size() - 1);
	}

	@Test
	public void videosCreatedInOneFrameAllLoad() throws InterruptedException {
		manager.createVideo(1, PATH);
		manager.createVideo(2, PATH);
		manager.createVideo(3, PATH);
		manager.onDrawFrame();
		awaitEvent("loaded 1");
		awaitEvent("loaded 2");
		awaitEvent("loaded 3");
		for (int video = 1; video <= 3; video++) {
			assertEquals(listener.events.toString(), 1, listener.count("texture " + video + " " + video + " null"));
		}
		assertEquals(0, listener.count("error"));
		assertEquals(3, players.size());
	}
}
