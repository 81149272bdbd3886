package unnamed;

import android.graphics.SurfaceTexture;

/**
 * SurfaceTexture calls for callers that hold the texture as an Object.
 */
public class SurfaceTextureUtils {

	/**
	 * Must run on the GL thread whose context owns this texture.
	 */
	public static void updateTexImage(final Object surfaceTexture) {
		((SurfaceTexture) surfaceTexture).updateTexImage();
	}

	/**
	 * matrix must hold at least 16 floats.
	 */
	public static void getTransformMatrix(final Object surfaceTexture, final float[] matrix) {
		((SurfaceTexture) surfaceTexture).getTransformMatrix(matrix);
	}
}
