package unnamed;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;

/**
 * The rotation a camera picture needs to stand upright on the current display.
 */
public class ExifOrientation {

    /**
     * Looks up the camera facing the given way and turns its sensor orientation by the display
     * rotation: front cameras add it, back cameras subtract it. Returns 0 when no such camera
     * exists.
     */
    public static int getRotationDegrees(boolean frontFacing, Activity activity) {
        int facing = frontFacing ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                int degrees = 0;
                switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
                    case Surface.ROTATION_90:
                        degrees = 90;
                        break;
                    case Surface.ROTATION_180:
                        degrees = 180;
                        break;
                    case Surface.ROTATION_270:
                        degrees = 270;
                        break;
                }
                if (frontFacing) {
                    return (info.orientation + degrees) % 360;
                }
                return (info.orientation - degrees + 360) % 360;
            }
        }
        return 0;
    }
}
