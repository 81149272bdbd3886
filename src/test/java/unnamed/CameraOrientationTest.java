/*
 * Checks that CameraOrientation sets the camera's display orientation from the default display's
 * rotation, for all four rotations.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;

@RunWith(RobolectricTestRunner.class)
public class CameraOrientationTest {

	@Test
	public void previewTurnsWithTheDisplay() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Camera camera = Camera.open();
		// Indexed by the Surface rotation constant: ROTATION_0 expects 90, ROTATION_90 expects 0,
		// ROTATION_180 expects 270 and ROTATION_270 expects 180.
		int[] degrees = { 90, 0, 270, 180 };
		for (int rotation = 0; rotation < 4; rotation++) {
			shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(rotation);
			CameraOrientation.getInstance().setCameraDisplayOrientation(activity, camera);
			assertEquals(degrees[rotation], shadowOf(camera).getDisplayOrientation());
		}
	}
}
