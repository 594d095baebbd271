package jp.co.cyberagent.android.gpuimage.camera;

import android.graphics.Bitmap;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.Map;

/**
 * Test-only shadow of android.hardware.Camera (use with @Config(shadows = ShadowJpegCamera.class)):
 * takePicture hands the JPEG callback the bytes in {@link #jpeg}, where Robolectric's camera hands
 * an empty array. Call {@link #setUp} before each test.
 */
@Implements(Camera.class)
public class ShadowJpegCamera extends ShadowCamera {

    /** What the next takePicture hands over. */
    public static byte[] jpeg = new byte[0];

    @RealObject
    private Camera camera;

    /**
     * Registers a back camera (id 0, orientation 90) and a front camera (id 1, orientation 270)
     * with Robolectric's default parameters, dropping what earlier tests registered or set, and
     * makes the next picture a 640x480 JPEG in the given colour.
     */
    public static void setUp(int color) {
        clearCameraInfo();
        ((Map<?, ?>) ReflectionHelpers.getStaticField(ShadowCamera.class, "cameraParameters")).clear();
        addCameraInfo(0, info(Camera.CameraInfo.CAMERA_FACING_BACK, 90));
        addCameraInfo(1, info(Camera.CameraInfo.CAMERA_FACING_FRONT, 270));
        Bitmap bmp = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        jpeg = out.toByteArray();
    }

    private static Camera.CameraInfo info(int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        return info;
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpegCallback) {
        super.takePicture(shutter, raw, null);
        if (jpegCallback != null) {
            jpegCallback.onPictureTaken(jpeg, camera);
        }
    }
}
