/*
 * Loads and plays videos into OpenGL external textures for a renderer, or hands them to a separate
 * player when the device lacks that support. createVideo and destroyVideo only queue work.
 * onDrawFrame runs on the render thread: it checks GL support once, applies removals before loads,
 * and refreshes the texture of each playing or prepared video every frame. Each load creates a
 * texture and a SurfaceTexture, then preparePlayer on a new thread takes one of ten pooled
 * MediaPlayers, wires its listeners and prepares it asynchronously. All per-video state lives in
 * concurrent maps keyed by video id, and the free slot list ties these paths together.
 */
package com.evvivo.architect;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.opengles.GL10;

import unnamed.PathUtils;
import unnamed.RenderListener;
import unnamed.SurfaceTextureUtils;
import unnamed.VideoCallback;
import unnamed.VideoController;
import unnamed.VideoListener;
import unnamed.VideoPlayerLauncher;

public class VideoManager implements RenderListener, VideoController {
	/**
	 * Abstract type for performing an action on a MediaPlayer
	 */
	abstract static class PlayerAction {
		/**
		 * Private, so only code nested in VideoManager can subclass it, as the anonymous actions
		 * below do.
		 */
		private PlayerAction() {
		}

		protected abstract void apply(MediaPlayer player);
	}

	/**
	 * The SurfaceTexture is held as an Object and cast back where it is used. aspectRatio is
	 * rewritten by the size-changed listener.
	 */
	public class TextureInfo {
		public int textureId;
		public Object surfaceTexture;
		public float aspectRatio;
	}

	/**
	 * Per-video state. textureId is -1 while there is no texture, -10 once stopAll marks a paused
	 * video for reload, and the GL name after a successful load. playerIndex is -1 until
	 * preparePlayer takes a slot.
	 */
	public class VideoEntry {
		public VideoStatus status;
		public long videoId;
		public int textureId = -1;
		public String path = null;
		/**
		 * Milliseconds. pauseVideo saves it and onPrepared seeks to it, so a reloaded video
		 * resumes where it stopped.
		 */
		public Integer position = 0;
		public Integer playerIndex = -1;
		/**
		 * Set when a playing video is reset or a stopped one is replayed. onPrepared consumes it
		 * by calling playVideo.
		 */
		public boolean pendingPlay = false;
		/**
		 * Set on the first start in playVideo. After that, later prepares of the same video no
		 * longer fire onVideoLoaded.
		 */
		public boolean started = false;
		public boolean loaded = false;
		public boolean looping = false;
	}

	/**
	 * Available states for a video
	 */
	enum VideoStatus {
		INIT, PLAYING, PAUSED, STOPPED, PREPARING, PREPARED, ERROR;

		/**
		 * valueOf matches the constant name exactly and throws IllegalArgumentException for any
		 * other string.
		 */
		public static VideoStatus parse(final String string) {
			return valueOf(string);
		}

		public static VideoStatus[] getAll() {
			return values();
		}
	}

	private final static String LOG_TAG = VideoManager.class.getSimpleName();

	/**
	 * Size of the player pool. Once all ten slots are taken, the next prepare fails with "Too many
	 * mediaplayers in use" and reports a video error.
	 */
	private static final int MAX_PLAYERS = 10;

	private final Activity activity;

	private final Map<Long, VideoEntry> videoEntries = new ConcurrentHashMap<Long, VideoEntry>();

	private final Map<Long, TextureInfo> textures = new ConcurrentHashMap<Long, TextureInfo>();

	private final Map<Long, MediaPlayer> players = new ConcurrentHashMap<Long, MediaPlayer>();

	/**
	 * Slot players are created on first use and reused through reset(). Only releaseAll releases
	 * them.
	 */
	private final MediaPlayer[] mediaPlayers = new MediaPlayer[MAX_PLAYERS];

	/**
	 * Slot indexes not held by any video. addIfAbsent is used wherever a slot may already have
	 * been handed back, so an index is not listed twice.
	 */
	private final CopyOnWriteArrayList<Integer> freePlayerIndexes = new CopyOnWriteArrayList<Integer>();

	/**
	 * Filled by createVideo from any thread and drained by onDrawFrame, where GL calls are
	 * possible.
	 */
	private final List<VideoEntry> pendingVideos = new CopyOnWriteArrayList<VideoEntry>();

	private final List<Long> pendingRemovals = new CopyOnWriteArrayList<Long>();

	private boolean hasPendingRemovals = false;

	/**
	 * getLoopCount reads this map and returns -1 for ids that have no entry.
	 */
	private final HashMap<Long, Integer> loopCounts = new HashMap<Long, Integer>();

	private VideoListener externalListener = null;

	private boolean hasPendingLoads = false;

	private static int textureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;

	private boolean useExternalTexture = false;

	private boolean glChecked = false;

	private final VideoListener callback;

	/**
	 * One buffer reused for every video. Each video's matrix is overwritten by the next video's
	 * update in the same frame.
	 */
	float[] transformMatrix = new float[16];

	/**
	 * Every slot 0 to 9 starts free. The VideoCallback receives this manager and takes the events
	 * raised internally.
	 */
	public VideoManager(final Activity activity) {
		super();
		this.callback = new VideoCallback(this);
		this.activity = activity;
		// register all available players
		for (int i = 0; i < MAX_PLAYERS; i++) {
			freePlayerIndexes.add(i);
		}
	}

	/**
	 * These static accessors return the live private fields, not copies.
	 */
	public static HashMap<Long, Integer> loopCountsOf(VideoManager manager) {
		return manager.loopCounts;
	}

	public static boolean hasRemainingLoopsOf(VideoManager manager, long videoId) {
		return manager.hasRemainingLoops(videoId);
	}

	public static int loopCountOf(VideoManager manager, long videoId) {
		return manager.getLoopCount(videoId);
	}

	public static List<Integer> freePlayerIndexesOf(VideoManager manager) {
		return manager.freePlayerIndexes;
	}

	public static VideoListener externalListenerOf(VideoManager manager) {
		return manager.externalListener;
	}

	/**
	 * Generates one texture name and binds it to the external OES target with nearest
	 * minification, linear magnification and edge clamping, then wraps it in a SurfaceTexture. It
	 * needs a current GL context, which is why it is reached only from onDrawFrame. It returns
	 * true only for a nonzero texture name.
	 */
	public boolean createTexture(TextureInfo info) {
		int[] textures = new int[1];
		GLES20.glGenTextures(1, textures, 0);
		info.textureId = textures[0];

		GLES20.glBindTexture(textureTarget, info.textureId);
		GLES20.glTexParameteri(textureTarget, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
		GLES20.glTexParameteri(textureTarget, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		GLES20.glTexParameteri(textureTarget, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(textureTarget, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

		info.surfaceTexture = new SurfaceTexture(info.textureId);
		return info.surfaceTexture != null && info.textureId > 0;
	}

	/**
	 * Perform some action on a MediaPlayer, making sure we only modify a player when it's existing.
	 */
	private synchronized void withPlayer(final long id, PlayerAction action) {
		// Synchronized on the manager. The action runs only while a player is registered for the
		// id, that is, after preparePlayer stores it and before releasePlayer removes it.
		final MediaPlayer mp = players.get(id);
		if (mp != null) {
			action.apply(mp);
		}
	}

	/**
	 * Start playing a video.
	 */
	private void startVideo(final long id, boolean fireEvent) {
		// Starts the player only if it is not already playing, so a repeated call does nothing.
		withPlayer(id, new PlayerAction() {
			@Override
			protected void apply(final MediaPlayer mediaPlayer) {
				if (!mediaPlayer.isPlaying()) {
					mediaPlayer.start();
				}
			}
		});
	}

	/**
	 * Pauses a video, and optionally resets the MediaPlayer.
	 */
	private synchronized void pauseVideo(final long id, final boolean reset) {
		// The position is captured only while playing, so pausing an already paused player keeps
		// the stored position. With reset, the surface is detached and the player goes back to
		// idle. Example: a video playing at 12000 ms stores 12000 and gets pendingPlay. After
		// reload, onPrepared seeks to 12000 and plays again.
		withPlayer(id, new PlayerAction() {
			@Override
			protected void apply(final MediaPlayer mediaPlayer) {
				Integer position = 0;
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.pause();
					position = mediaPlayer.getCurrentPosition();
				}
				if (reset) {
					mediaPlayer.setSurface(null);
					mediaPlayer.reset();
				}
				VideoEntry model = videoEntries.get(id);
				if (model != null) {
					final VideoStatus old = model.status;
					model.status = VideoStatus.PAUSED;
					if (reset && old == VideoStatus.PLAYING) {
						model.pendingPlay = true;
					}
					if (position > 0) {
						model.position = position;
					}
				}
			}
		});
	}

	/**
	 * Does this video have remaining loops?
	 */
	private boolean hasRemainingLoops(final long videoId) {
		// A stored count of 0, or no entry at all (-1), both give false.
		return getLoopCount(videoId) > 0;
	}

	/**
	 * Return the amount of loops stored for a video, or -1 if none is stored.
	 */
	private int getLoopCount(final long videoId) {
		return loopCounts != null && loopCounts.containsKey(videoId) ? loopCounts.get(videoId) : -1;
	}

	/**
	 * Resets the player and hands its slot back. This is skipped for ERROR entries, whose player slot was
	 * already returned in onError, and for a finished video whose player another video has taken since.
	 */
	private void releasePlayer(final long videoId) {
		// All cleanup runs inside the action, so it happens only when a player is registered for
		// the id. The frequency check sees whether this MediaPlayer is registered under exactly
		// one id. If a second video took the same slot, the player is not reset under that video.
		// The texture is deleted here on the render thread, because onDrawFrame calls this method.
		withPlayer(videoId, new PlayerAction() {
			@Override
			protected void apply(MediaPlayer player) {
				VideoEntry state = videoEntries.get(videoId);
				if (state != null && state.status != VideoStatus.ERROR && Collections.frequency(players.values(), player) == 1) {
					player.reset();
					// a finished video has handed its slot back already
					freePlayerIndexes.addIfAbsent(state.playerIndex);
				}
				videoEntries.remove(videoId);
				TextureInfo info = textures.remove(videoId);
				if (info != null) {
					((SurfaceTexture) info.surfaceTexture).release();
					GLES20.glDeleteTextures(1, new int[] { info.textureId }, 0);
				}
				players.remove(videoId);
			}
		});
	}

	/**
	 * The body runs on a new thread, so opening the data source does not happen on the render
	 * thread. It needs the entry and the texture to be registered first, which loadVideo does.
	 */
	private void preparePlayer(final long videoId) {
		Runnable runnable = new Runnable() {
			public void run() {
				try {
					final VideoEntry model = videoEntries.get(videoId);
					if (model == null) {
						throw new IOException(" play video for not created instance");
					}
					// a reload takes a new slot; pauseAll handed the old one back
					model.playerIndex = -1;
					// While the lock is held the pool's first free index is read, its player
					// created or reset, and the index removed, so two threads never take the same
					// slot.
					final Integer playerIndex;
					// Videos created in the same frame prepare on threads of their own, so each
					// takes its slot under one lock.
					synchronized (freePlayerIndexes) {
						// get the 1st free player
						if (freePlayerIndexes.size() <= 0) {
							throw new IOException("Too many mediaplayers in use");
						}
						// reset() returns a reused player to the idle state, which setDataSource
						// requires.
						if (mediaPlayers[freePlayerIndexes.get(0)] == null) {
							mediaPlayers[freePlayerIndexes.get(0)] = new MediaPlayer();
						} else {
							mediaPlayers[freePlayerIndexes.get(0)].reset();
						}
						// playerIndex is an Integer, so the remove call below deletes that value
						// from the list, not the element at that position.
						playerIndex = freePlayerIndexes.get(0);
						// remove this player from the available list
						freePlayerIndexes.remove(playerIndex);
					}
					final String path = model.path;

					model.playerIndex = playerIndex;
					final boolean shouldLoopVideo = model.looping;
					MediaPlayer player = mediaPlayers[playerIndex];
					// Returning true marks the error as handled, so MediaPlayer does not go on to
					// call the completion listener. The slot is returned here, which is why
					// releasePlayer skips ERROR entries.
					player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
						@Override
						public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
							freePlayerIndexes.add(playerIndex);

							VideoEntry state = videoEntries.get(videoId);
							if (state != null) {
								state.status = VideoStatus.ERROR;

								String errorDescription = "", errorExtra = "";
								// Codes not listed leave an empty string, so the message just
								// contains blanks.
								switch (what) {
									case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
										errorDescription = "The video is streamed and its container is not valid for progressive playback";
										break;
									case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
										errorDescription = "Media player died";
										break;
								}
								switch (extra) {
									case MediaPlayer.MEDIA_ERROR_IO:
										errorExtra = "Network error. Wrong filename?";
										break;
									case MediaPlayer.MEDIA_ERROR_MALFORMED:
										errorExtra = "Unrecognized video file";
										break;
									case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
										errorExtra = "Network timed out while streaming video";
										break;
									case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
										errorExtra = "Videofile not supported";
										break;
								}
								callback.onVideoError(videoId, "Error while loading the video. (" + errorDescription + " " + errorExtra + " )");
							}
							return true;
						}
					});
					player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
						@Override
						public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
							// Example: 1920x1080 gives about 1.778. A height of 0 gives a float
							// infinity or NaN rather than an exception.
							final float ratio = (float) width / (float) height;
							TextureInfo info = textures.get(videoId);
							if (info != null) {
								info.aspectRatio = ratio;
							}
						}
					});
					player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(final MediaPlayer mediaPlayer) {
							// The finish event is posted to the UI thread with the slot index
							// captured when the player was prepared.
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									callback.onVideoFinishedPlaying(videoId, playerIndex);
								}
							});
						}
					});
					player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(final MediaPlayer mediaPlayer) {
							VideoEntry state = videoEntries.get(videoId);
							if (state != null) {
								state.status = VideoStatus.PREPARED;
								// Position starts at 0, so a fresh video also seeks and reports
								// its texture and ratio here. If no loop count is stored, -1 is
								// passed on, and playVideo treats it as endless looping.
								if (state.position >= 0) {
									player.seekTo(state.position);
									callback.onUpdateVideoTextureId(state.videoId, state.textureId, (float) mediaPlayer.getVideoWidth() / (float) mediaPlayer.getVideoHeight(), null);
								}
								if (state.pendingPlay) {
									playVideo(videoId, loopCountOf(VideoManager.this, videoId));
									state.pendingPlay = false;
								}
								// The first prepare reports onVideoLoaded. After the first start,
								// prepares that follow a reload stay silent.
								if (!state.started) {
									callback.onVideoLoaded(videoId);
								}
							}
						}
					});

					if (path.contains("/android_asset/")) {
						AssetFileDescriptor afd = activity.getAssets().openFd(PathUtils.toAssetPath(path));
						try {
							player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
						} finally {
							afd.close();
						}
					} else {
						if (path.startsWith("file://")) {
							player.setDataSource(path.substring(7));
						} else {
							player.setDataSource(path);
						}
					}

					TextureInfo info = textures.get(videoId);
					Surface surface = new Surface((SurfaceTexture) info.surfaceTexture);
					player.setSurface(surface);
					surface.release();

					player.setLooping(shouldLoopVideo);
					// The player is registered before prepareAsync, so pause, stop and release
					// calls through withPlayer reach it while it prepares. prepareAsync returns at
					// once, and onPrepared or onError follows later.
					players.put(videoId, player);

					player.prepareAsync();

				} catch (Exception ex) {
					ex.printStackTrace();
					Log.e(LOG_TAG, "Exception when playing video " + ex.getMessage());
					// the slot taken for this video goes back at once, as in onError
					VideoEntry failed = videoEntries.get(videoId);
					// A failure before a slot was taken, such as an exhausted pool or a missing
					// entry, leaves playerIndex at -1. In that case nothing is returned and the
					// status is left as it was.
					if (failed != null && failed.playerIndex >= 0) {
						failed.status = VideoStatus.ERROR;
						freePlayerIndexes.add(failed.playerIndex);
					}
					callback.onVideoError(videoId, "General error while preparing video");
				}
			}
		};
		new Thread(runnable).start();
	}

	@Override
	public void onCreate() {

	}

	/**
	 * A stopped MediaPlayer must be prepared again before it can start, which is what playVideo's
	 * STOPPED case does. Resetting the position to 0 makes that next prepare seek to the
	 * beginning.
	 */
	@Override
	public synchronized void stopVideo(final long videoId) {
		withPlayer(videoId, new PlayerAction() {
			@Override
			protected void apply(MediaPlayer player) {
				VideoEntry state = videoEntries.get(videoId);
				// a paused video is stopped too, unless pauseAll has reset its player already
				if (player.isPlaying() || (state != null && state.status == VideoStatus.PAUSED && state.textureId > 0)) {
					player.stop();

					if (state != null) {
						state.position = 0;
						state.status = VideoStatus.STOPPED;
					}
				}
			}
		});

	}

	/**
	 * Without external textures, playback goes to VideoPlayerLauncher. With them, the current
	 * status decides what happens. loopCount - 1 is reported as the loops left after this one: 3
	 * reports 2. A negative loopCount turns on endless looping. An unknown id makes model null,
	 * and the resulting exception becomes a video error.
	 */
	@Override
	public synchronized void playVideo(final long videoId, final int loopCount) {
		try {
			final VideoEntry model = videoEntries.get(videoId);
			final MediaPlayer player = players.get(videoId);

			if (!useExternalTexture) {
				if (loopCount >= 0) {
					callback.onVideoStartsPlaying(videoId, loopCount - 1);
				}
				model.status = VideoStatus.PLAYING;
				VideoPlayerLauncher.play(activity, videoId, model.path, loopCount);
			} else {
				switch (model.status) {
					case PREPARING:
						// player is preparing, and will start playing once prepared
						break;
					// prepareAsync is allowed from the stopped state. pendingPlay makes onPrepared
					// call back into this method, where the status is then PREPARED.
					case STOPPED:
						// video was stopped, so prepare it again
						model.status = VideoStatus.PREPARING;
						model.pendingPlay = true;
						player.prepareAsync();
						break;
					default:
						player.setLooping(loopCount < 0);
						model.looping = loopCount < 0;
						player.start();
						model.status = VideoStatus.PLAYING;
						if (loopCount >= 0) {
							callback.onVideoStartsPlaying(videoId, loopCount - 1);
						}
						// The external listener hears only the first start of each video.
						if (!model.started) {
							model.started = true;
							if (externalListener != null) {
								externalListener.onVideoStartsPlaying(videoId, loopCount - 1);
							}
						}
						break;
				}

			}
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e(LOG_TAG, "Exception when playing video " + ex.getMessage());
			callback.onVideoError(videoId, "General error while ");
		}
	}

	/**
	 * Only queues the entry. It becomes visible in videoEntries when the next frame loads it, so
	 * calls for this id before then find no entry.
	 */
	@Override
	public void createVideo(final long videoId, String videoPath) {
		VideoEntry model = new VideoEntry();
		model.status = VideoStatus.INIT;
		model.path = videoPath;
		model.position = 0;
		model.videoId = videoId;
		pendingVideos.add(model);
		hasPendingLoads = true;
	}

	@Override
	public void setVideoListener(final VideoListener listener) {
		externalListener = listener;
	}

	/**
	 * Called once per frame on the render thread, where GL calls are allowed.
	 */
	@Override
	public void onDrawFrame() {
		if (!glChecked) {
			// use external textures if the extension is supported
			String extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);
			// Both the extension and API level 14 or later are required, since
			// SurfaceTexture-backed playback needs both.
			if (extensions != null && extensions.contains("GL_OES_EGL_image_external") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				useExternalTexture = true;
			}
			glChecked = true;
		}

		// dispose pending removals on the rendering thread
		if (hasPendingRemovals) {
			// Removals are applied before loads so a video destroyed and re-created in the same
			// frame is freed first.
			// entries added meanwhile stay in the lists for the next frame
			hasPendingRemovals = false;
			// Iterating the copy-on-write list walks a snapshot, so removing each processed id
			// during the loop is allowed.
			for (Long entry : pendingRemovals) {
				releasePlayer(entry);
				pendingRemovals.remove(entry);
			}
		}

		// perform all pending loads on the rendering thread
		if (hasPendingLoads) {
			hasPendingLoads = false;
			for (VideoEntry v : pendingVideos) {
				loadVideo(v);
				pendingVideos.remove(v);
			}
		}

		if (!glChecked || useExternalTexture) {
			for (VideoEntry entry : videoEntries.values()) {
				// A texture id of -10, set by stopAll, makes loadVideo create a new texture and
				// prepare the video again.
				if (entry != null && entry.textureId == -10) {
					// reload video which was pending reset
					loadVideo(entry);
				} else if (entry != null && (entry.status == VideoStatus.PLAYING || entry.status == VideoStatus.PREPARED)) {
					TextureInfo texture = textures.get(entry.videoId);
					if (texture != null) {
						SurfaceTextureUtils.updateTexImage(texture.surfaceTexture);
						SurfaceTextureUtils.getTransformMatrix(texture.surfaceTexture, transformMatrix);
						this.callback.onUpdateVideoTextureId(entry.videoId, texture.textureId, texture.aspectRatio, transformMatrix);
					}
				}
			}
		}

	}

	/**
	 * With external textures, the entry and its texture are registered before preparePlayer
	 * starts, since that thread looks both up by id. Without them, no player is created and the
	 * load is reported at once. If texture creation fails, the entry is not registered.
	 */
	private void loadVideo(VideoEntry entry) {
		if (useExternalTexture || entry == null) {
			TextureInfo info = new TextureInfo();
			if (createTexture(info) && info.surfaceTexture != null) {
				if (entry != null) {
					entry.textureId = info.textureId;
				}
				videoEntries.put(entry.videoId, entry);
				textures.put(entry.videoId, info);
				preparePlayer(entry.videoId);
			} else {
				Log.e(LOG_TAG, "Could not create OpenGL texture");
			}
		} else {
			entry.loaded = true;
			videoEntries.put(entry.videoId, entry);
			callback.onVideoLoaded(entry.videoId);
		}
	}

	/**
	 * A texture id of -1 (no texture, or cleared by pauseAll) or -10 (waiting for reload) means
	 * there is no prepared player to start, so nothing happens.
	 */
	@Override
	public synchronized void resumeVideo(final long videoId) {
		VideoEntry state = videoEntries.get(videoId);
		if (state != null && state.textureId != -1 && state.textureId != -10) {
			if (state != null) {
				state.status = VideoStatus.PLAYING;
			}
			startVideo(videoId, false);
		}
	}

	@Override
	public void onStart() {

	}

	/**
	 * Pauses without reset, so the player keeps its state and resumeVideo continues from the same
	 * point.
	 */
	@Override
	public void pauseVideo(final long videoId) {
		pauseVideo(videoId, false);
	}

	@Override
	public void onStop() {

	}

	/**
	 * Deferred to the next frame so the GL texture is deleted on the render thread.
	 */
	@Override
	public void destroyVideo(final long videoId) {
		pendingRemovals.add(videoId);
		hasPendingRemovals = true;
	}

	@Override
	public void destroy() {
		releaseAll();
	}

	/**
	 * Called on resume. With external textures, paused videos are marked for reload; otherwise playing videos are
	 * reported as finished and stopped.
	 */
	public synchronized void stopAll() {
		// Example with external textures: pauseAll leaves a video PAUSED with texture -1. This
		// method turns that into -10, the next frame reloads it, and onPrepared seeks to the saved
		// position.
		for (VideoEntry entry : videoEntries.values()) {
			if (useExternalTexture) {
				if (entry.status == VideoStatus.PAUSED) {
					// texture id -10 makes the next frame reload the video
					entry.textureId = -10;
				}
			} else {
				if (entry.status == VideoStatus.PLAYING) {
					if (externalListener != null) {
						externalListener.onVideoFinishedPlaying(entry.videoId, entry.playerIndex);
					}
					entry.status = VideoStatus.STOPPED;
				}
			}

		}
	}

	/**
	 * Pause all videos and reset their players when external textures are used.
	 */
	public synchronized void pauseAll() {
		// The texture id -1 sent with ratio 1.0 tells the callback there is currently no texture.
		// The old TextureInfo stays in the map until a reload replaces it.
		for (VideoEntry entry : videoEntries.values()) {
			if (useExternalTexture && (entry.status == VideoStatus.PLAYING || entry.status == VideoStatus.PAUSED)) {
				pauseVideo(entry.videoId, true);
				entry.textureId = -1;
				entry.status = VideoStatus.PAUSED;
				callback.onUpdateVideoTextureId(entry.videoId, entry.textureId, 1.0f, null);

				// return the player index to the free list, unless an earlier pause or the finish did
				freePlayerIndexes.addIfAbsent(entry.playerIndex);
			}
		}
	}

	/**
	 * Release all players and clear the stored video state.
	 */
	public synchronized void releaseAll() {
		// Every slot player is released and the free list is emptied. After this, any prepare
		// finds no free slot and reports an error.
		if (videoEntries != null) {
			videoEntries.clear();
		}
		if (textures != null) {
			textures.clear();
		}
		if (players != null) {
			players.clear();
		}
		if (mediaPlayers != null) {
			for (MediaPlayer m : mediaPlayers) {
				if (m != null) {
					m.release();
				}
			}
		}
		if (freePlayerIndexes != null) {
			freePlayerIndexes.clear();
		}
	}

	@Override
	public void pause() {
		//pause all videos - pauseAll also resets the MediaPlayer!
		pauseAll();
	}

	@Override
	public void resume() {
		//mark paused videos so they are reloaded in onDrawFrame()
		stopAll();
	}
}
