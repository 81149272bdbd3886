/*
 * Rotates a camera's preview to match the default display's rotation for the given activity. A
 * shared instance reads the display rotation, maps it to a degree value, and passes that to the
 * camera's setDisplayOrientation through reflection. If the method lookup or the call fails, it
 * logs the error instead of throwing.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.lang.reflect.Method;

public class CameraOrientation {

	private static final String TAG = "Capsule";
	/**
	 * Created on the first call to getInstance and reused after that.
	 */
	private static CameraOrientation instance;

	
	public static final CameraOrientation getInstance() {
		if (instance == null) instance = new CameraOrientation(); 
		return instance;
	}
	
	public int getDisplayRotation(Display d)
	{
	    return d.getRotation();
	}
	
	
	public void setCameraDisplayOrientation(Activity activity, Camera camera)
	{
		Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();    
		int displayRotation = getDisplayRotation(display);

		
		// Map the display rotation to the camera's display orientation in degrees
		int degrees = 0;
	    // For example, ROTATION_0 gives 90 and ROTATION_90 gives 0, while any value not listed
	    // falls back to 0.
	    switch (displayRotation) {
	        case Surface.ROTATION_0: 
	        	degrees = 90; 
	        	break;
	        case Surface.ROTATION_90:  
	        	degrees = 0;
	        	break;
	        case Surface.ROTATION_180:
	        	degrees = 270;
	        	break;
	        case Surface.ROTATION_270: 
	        	degrees = 180;
	        	break;
	        default:
	        	degrees = 0;
	        	break;
	    }
	    
	    
	     
	    // Use reflection
	    
        try {

            // When no such method exists, getMethod throws NoSuchMethodException, so that case is
            // handled by the catch below.
            Method setDisplayOrientation = camera.getClass().getMethod("setDisplayOrientation", int.class);
            
            if (setDisplayOrientation != null) {
            	setDisplayOrientation.invoke(camera, degrees);
            }
            
        } catch (Exception e) {
        	Log.e( TAG, "error while setting display orientation");
        	e.printStackTrace();
        }
	    
	    
	

	}

	
}
