/*
 * Runs VideoManager under Robolectric with a GLES20 shadow that reports external texture support
 * and numbers textures from 1, while ShadowMediaPlayer serves one known clip of DURATION
 * milliseconds. Every MediaPlayer the manager builds is collected in players, and a
 * RecordingListener captures the manager's reports. Each test loads videos with createVideo plus
 * one onDrawFrame, waits on the main looper for the "loaded" report, then lets video time pass
 * with idleFor. It then checks event lines, player states and the manager's free player indexes.
 * The texture counter is static, so setUp must reset it before each test.
 */
package com.evvivo.architect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.opengl.GLES20;
import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;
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
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VideoManagerTest.ShadowGpu.class)
public class VideoManagerTest {

	/**
	 * Stands in for the device's GPU: reports the external texture extension and hands out texture
	 * names 1, 2, 3...
	 */
	@Implements(GLES20.class)
	public static class ShadowGpu {
		/**
		 * Static because the shadowed GL calls are static; setUp sets it back to 0 so that
		 * expected lines such as "texture 1 1" hold in every test.
		 */
		static int lastTexture;

		@Implementation
		protected static String glGetString(int name) {
			return "GL_OES_EGL_image_external";
		}

		@Implementation
		protected static void glGenTextures(int n, int[] textures, int offset) {
			for (int i = 0; i < n; i++) {
				// Pre-increment, so the first name handed out is 1 and never 0.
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
		// Only PATH gets media info, which makes it playable for DURATION ms.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(PATH), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
		// Sees every MediaPlayer construction, so the last element of players is always the newest
		// player.
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			@Override
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(player);
			}
		});
		// setup() takes the activity through create, start and resume before the manager receives
		// it.
		manager = new VideoManager(Robolectric.buildActivity(Activity.class).setup().get());
		manager.setVideoListener(listener);
	}

	/**
	 * Runs the main looper until the preparation threads have brought the awaited report.
	 */
	private void awaitEvent(String event) throws InterruptedException {
		// At most 500 rounds of 10 ms, about five seconds. Each round idles the main looper so
		// that callbacks posted from other threads get delivered. On timeout the assertion prints
		// every event seen.
		for (int i = 0; i < 500 && !listener.events.contains(event); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(listener.events.toString(), listener.events.contains(event));
	}

	private void idleFor(long millis) {
		// Advances the paused main looper's clock, which the shadow players' positions and
		// completions follow. A test that plays for 400 ms sees getCurrentPosition() return 400.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Returns the most recently built player, which is this video's only while no other player was
	 * created during the wait.
	 */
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
			// Texture names match video ids because the shadow hands out 1, 2, 3 in creation
			// order. No matrix is known yet at load.
			assertEquals(listener.events.toString(), 1, listener.count("texture " + video + " " + video + " null"));
		}
		assertEquals(0, listener.count("error"));
		assertEquals(3, players.size());
	}

	@Test
	public void playsAVideoTheGivenNumberOfTimes() throws InterruptedException {
		MediaPlayer player = load(1);
		// With a count of 3, the video is still playing at 2100 ms and has not finished. At 3100
		// ms it reports one finish on player 0, and index 0 is free again. Only one start is
		// reported, with 2 plays remaining; the replays add none.
		manager.playVideo(1, 3);
		idleFor(DURATION * 2 + 100);
		assertTrue(player.isPlaying());
		assertEquals(0, listener.count("finished"));
		idleFor(DURATION);
		assertFalse(player.isPlaying());
		assertEquals(1, listener.count("finished 1 0"));
		assertTrue(VideoManager.freePlayerIndexesOf(manager).contains(0));
		assertEquals(1, listener.count("starts"));
		assertEquals(1, listener.count("starts 1 2"));
	}

	@Test
	public void negativeCountLoopsInThePlayer() throws InterruptedException {
		MediaPlayer player = load(1);
		// A count of -1 turns on the player's own looping, so after 5000 ms it still plays and
		// nothing finishes.
		manager.playVideo(1, -1);
		assertTrue(player.isLooping());
		idleFor(DURATION * 5);
		assertTrue(player.isPlaying());
		assertEquals(0, listener.count("finished"));
	}

	@Test
	public void pausedVideoKeepsItsPositionAndResumes() throws InterruptedException {
		MediaPlayer player = load(1);
		// Pausing at 400 ms freezes the position through 300 ms of idling. Resuming and idling 100
		// ms more gives 500.
		manager.playVideo(1, 1);
		idleFor(400);
		manager.pauseVideo(1);
		idleFor(300);
		assertFalse(player.isPlaying());
		assertEquals(400, player.getCurrentPosition());
		manager.resumeVideo(1);
		idleFor(100);
		assertTrue(player.isPlaying());
		assertEquals(500, player.getCurrentPosition());
	}

	@Test
	public void stoppedVideoPlaysAgainFromTheStart() throws InterruptedException {
		MediaPlayer player = load(1);
		manager.playVideo(1, 1);
		idleFor(400);
		// Stop followed by play rewinds to 0 without a reload, since "loaded" stays at one. The
		// second half checks that a stop right after a pause rewinds too.
		manager.stopVideo(1);
		assertFalse(player.isPlaying());
		manager.playVideo(1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(player.isPlaying());
		assertEquals(0, player.getCurrentPosition());
		assertEquals(1, listener.count("loaded"));

		idleFor(300);
		manager.pauseVideo(1);
		manager.stopVideo(1);
		manager.playVideo(1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, player.getCurrentPosition());
	}

	@Test
	public void destroyedVideoIsResetAndNoLongerReported() throws InterruptedException {
		MediaPlayer player = load(1);
		manager.playVideo(1, 1);
		manager.destroyVideo(1);
		// Events are cleared after destroyVideo, so any report from the two frames below would
		// mean the destroyed video is still reported.
		listener.events.clear();
		manager.onDrawFrame();
		manager.onDrawFrame();
		assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(player).getState());
		assertEquals(listener.events.toString(), 0, listener.events.size());
	}

	@Test
	public void destroyedVideosHandTheirPlayersBack() throws InterruptedException {
		MediaPlayer first = load(1);
		manager.playVideo(1, 1);
		// DURATION + 100 ms lets the single play finish, which frees the first player's index.
		idleFor(DURATION + 100);
		// videos 2 to 10 take the other players in turn; video 11 gets the finished video's player
		for (long video = 2; video <= 11; video++) {
			load(video);
			if (video < 11) {
				manager.destroyVideo(video);
			}
		}
		manager.destroyVideo(1);
		load(12);
		// The first player reaching PREPARED again shows it was loaded anew after its video was
		// destroyed.
		assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(first).getState());
	}

	@Test
	public void eachFrameReportsPlayingAndPreparedVideos() throws InterruptedException {
		MediaPlayer player = load(1);
		load(2);
		load(3);
		manager.playVideo(1, 1);
		manager.playVideo(3, 1);
		manager.pauseVideo(3);
		// Fetches the size listener the manager set through MediaPlayer's private field and fires
		// it with 640x320, so video 1 next reports aspect ratio 640 / 320 = 2.0.
		MediaPlayer.OnVideoSizeChangedListener sizeListener = ReflectionHelpers.getField(player, "mOnVideoSizeChangedListener");
		sizeListener.onVideoSizeChanged(player, 640, 320);
		listener.events.clear();
		manager.onDrawFrame();
		// Only the playing video 1 and the prepared, never-played video 2 report; the paused video
		// 3 does not.
		assertEquals(listener.events.toString(), 2, listener.events.size());
		assertEquals(1, listener.count("texture 1 1 matrix 2.0"));
		assertEquals(1, listener.count("texture 2 2 matrix"));
	}

	@Test
	public void activityPauseResetsPlayersAndResumeReloadsThem() throws InterruptedException {
		MediaPlayer first = load(1);
		MediaPlayer second = load(2);
		manager.playVideo(1, 1);
		manager.playVideo(2, 1);
		idleFor(300);
		manager.pauseVideo(2);
		idleFor(100);
		// Activity pause resets both players to IDLE and reports texture -1, no matrix and aspect
		// 1.0 for each.
		manager.pause();
		assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(first).getState());
		assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(second).getState());
		assertEquals(1, listener.count("texture 1 -1 null 1.0"));
		assertEquals(1, listener.count("texture 2 -1 null 1.0"));
		manager.resume();
		manager.onDrawFrame();
		// Reloading takes textures 3 and 4 and reports an aspect of NaN. Video 1 was playing at
		// 400 ms and resumes playing there, while the paused video 2 stays paused at 300 ms.
		// "loaded" is not reported again.
		awaitEvent("texture 1 3 null NaN");
		awaitEvent("texture 2 4 null NaN");
		MediaPlayer reloaded1 = players.get(players.size() - 2);
		MediaPlayer reloaded2 = players.get(players.size() - 1);
		assertTrue(reloaded1.isPlaying());
		assertEquals(400, reloaded1.getCurrentPosition());
		assertFalse(reloaded2.isPlaying());
		assertEquals(300, reloaded2.getCurrentPosition());
		assertEquals(2, listener.count("loaded"));
	}

	@Test
	public void videosOpenFromFileUrisAndAssets() throws InterruptedException {
		manager.createVideo(1, "file://" + PATH);
		manager.createVideo(2, "file:///android_asset/videos/clip.mp4");
		manager.onDrawFrame();
		awaitEvent("loaded 1");
		awaitEvent("error 2 General error while preparing video");
		boolean logged = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("VideoManager")) {
			logged |= item.msg.equals("Exception when playing video videos/clip.mp4");
		}
		assertTrue(ShadowLog.getLogsForTag("VideoManager").toString(), logged);
		// Nine indexes are expected free while video 1 holds its player.
		assertEquals(9, VideoManager.freePlayerIndexesOf(manager).size());
	}

	@Test
	public void playerErrorsReachTheListenerWithTheirCodes() throws InterruptedException {
		MediaPlayer player = load(1);
		// Each what/extra pair adds its own text, and the messages are compared exactly, spaces
		// included. An unknown "what" adds nothing before the space, as the last two lines show.
		shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, MediaPlayer.MEDIA_ERROR_IO);
		shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK, MediaPlayer.MEDIA_ERROR_MALFORMED);
		shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_TIMED_OUT);
		shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
		assertEquals(Arrays.asList(
				"error 1 Error while loading the video. (Media player died Network error. Wrong filename? )",
				"error 1 Error while loading the video. (The video is streamed and its container is not valid for progressive playback Unrecognized video file )",
				"error 1 Error while loading the video. ( Network timed out while streaming video )",
				"error 1 Error while loading the video. ( Videofile not supported )"),
				listener.events.subList(listener.events.size() - 4, listener.events.size()));
	}

	@Test
	public void emptyPathIsReportedAsAnErrorAlone() throws InterruptedException {
		// An empty path yields exactly one error line, with no load or texture report, even after
		// DURATION ms.
		manager.createVideo(1, "");
		manager.onDrawFrame();
		awaitEvent("error 1 General error while preparing video");
		idleFor(DURATION);
		assertEquals(Arrays.asList("error 1 General error while preparing video"), listener.events);
	}

	@Test
	public void destroyReleasesEveryPlayerAndForgetsEveryVideo() throws InterruptedException {
		MediaPlayer first = load(1);
		MediaPlayer second = load(2);
		manager.playVideo(1, 1);
		// destroy releases every player to END, and later frames report nothing.
		manager.destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
		listener.events.clear();
		manager.onDrawFrame();
		assertEquals(0, listener.events.size());
	}
}
