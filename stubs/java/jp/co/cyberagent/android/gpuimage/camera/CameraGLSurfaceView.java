/*
 * Stand-in for GPUImage's camera preview view (camera device + GL preview). It drives
 * android.hardware.Camera directly: facing, camera info, flash modes, preview and picture sizes,
 * preview start/stop and takePicture, whose JPEG bytes go to the capture callback
 * onPictureTaken(byte[]). It renders nothing and starts no GL thread: queueEvent runs on the
 * view's handler.
 */
package jp.co.cyberagent.android.gpuimage.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.Rotation;
import unnamed.CameraRender;

public class CameraGLSurfaceView extends View {

    /** The capture callback: the JPEG taken, the facing when a capture starts, and a face image. */
    public interface CameraCaptureCallBack {
        void onPictureTaken(byte[] data);

        void onCaptureStart(boolean isFrontFacing);

        void onFaceImage(Bitmap face);
    }

    public enum EnumCameraCaptureState {
        STATE_TAKE_PHOTO, STATE_CONTINUOUS_PHOTO
    }

    /** Ratio_none: the preview keeps the camera's own aspect, chosen nearest the screen's. */
    public enum EnumPreviewRatio {
        Ratio_none
    }

    private Camera camera;
    private Camera.CameraInfo cameraInfo;
    private boolean frontFacing = true;
    private CameraCaptureCallBack captureCallBack;
    private Camera.AutoFocusMoveCallback autoFocusCallBack;
    private boolean useAutoFocus;
    private boolean soundOn = true;
    private boolean takingPhoto;
    private EnumCameraCaptureState captureState = EnumCameraCaptureState.STATE_TAKE_PHOTO;
    private int screenWidth, screenHeight;
    private int previewWidth, previewHeight;
    private Rotation rotation = Rotation.NORMAL;
    private final CameraRender render = new CameraRender();

    public CameraGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.DKGRAY);
    }

    /** Opens the camera of the wanted facing, or the first one, and applies the view's settings. */
    private void openCamera() {
        if (camera != null || Camera.getNumberOfCameras() == 0) {
            return;
        }
        int id = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = Camera.getNumberOfCameras() - 1; i >= 0; i--) {
            Camera.getCameraInfo(i, info);
            if ((info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) == frontFacing) {
                id = i;
            }
        }
        cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(id, cameraInfo);
        frontFacing = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        camera = Camera.open(id);
        camera.enableShutterSound(soundOn);
        if (getSupportAutoFocus()) {
            Camera.Parameters params = camera.getParameters();
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(params);
            camera.setAutoFocusMoveCallback(autoFocusCallBack);
        }
        if (screenWidth > 0 && screenHeight > 0) {
            initCameraPreviewSize(screenWidth, screenHeight);
        }
    }

    /**
     * Picks the preview size whose aspect is nearest the screen's (the larger on a tie) and the
     * largest picture size of that aspect, or the largest of all when none matches.
     */
    public void initCameraPreviewSize(int nScreenWidth, int nScreenHeight) {
        screenWidth = nScreenWidth;
        screenHeight = nScreenHeight;
        openCamera();
        if (camera == null) {
            return;
        }
        Camera.Parameters params = camera.getParameters();
        float screenRatio = (float) Math.max(nScreenWidth, nScreenHeight) / Math.max(1, Math.min(nScreenWidth, nScreenHeight));
        Camera.Size preview = null;
        for (Camera.Size size : params.getSupportedPreviewSizes()) {
            if (preview == null || Math.abs(ratio(size) - screenRatio) < Math.abs(ratio(preview) - screenRatio)
                    || (ratio(size) == ratio(preview) && size.width * size.height > preview.width * preview.height)) {
                preview = size;
            }
        }
        Camera.Size picture = null;
        for (Camera.Size size : params.getSupportedPictureSizes()) {
            boolean sameRatio = Math.abs(ratio(size) - ratio(preview)) < 0.05f;
            boolean pictureRatio = picture != null && Math.abs(ratio(picture) - ratio(preview)) < 0.05f;
            if (picture == null || (sameRatio && !pictureRatio)
                    || (sameRatio == pictureRatio && size.width * size.height > picture.width * picture.height)) {
                picture = size;
            }
        }
        params.setPreviewSize(preview.width, preview.height);
        params.setPictureSize(picture.width, picture.height);
        camera.setParameters(params);
        previewWidth = preview.width;
        previewHeight = preview.height;
    }

    private static float ratio(Camera.Size size) {
        return (float) Math.max(size.width, size.height) / Math.min(size.width, size.height);
    }

    public void startPreview() {
        openCamera();
        if (camera != null) {
            camera.startPreview();
        }
    }

    public void stopPreview() {
        if (camera != null) {
            camera.stopPreview();
        }
    }

    public void resumeAll() {
        openCamera();
    }

    /** Stops the preview and releases the camera, so other apps can use it while paused. */
    public void pauseAll() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /** Turns to the other camera, if there is one, and previews with it. */
    public void switchCamera() {
        frontFacing = !frontFacing;
        if (camera != null) {
            pauseAll();
            startPreview();
        }
    }

    /** Focuses once, for a camera that does not focus continuously. */
    public void autoFocus() {
        if (camera != null) {
            camera.autoFocus(null);
        }
    }

    /**
     * Tells the callback the facing, so it can light the front fill view first, then takes the
     * picture and hands the JPEG to onPictureTaken(byte[]). A capture in progress blocks another
     * one.
     */
    public void takePhoto() {
        if (camera == null || takingPhoto) {
            return;
        }
        takingPhoto = true;
        if (captureCallBack != null) {
            captureCallBack.onCaptureStart(frontFacing);
        }
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera c) {
                if (captureCallBack != null) {
                    captureCallBack.onPictureTaken(data);
                }
            }
        });
    }

    /** Runs the event on the view's handler, where a GL view would run it on its GL thread. */
    public void queueEvent(Runnable r) {
        post(r);
    }

    /** The renderer that would draw the preview and feed a video encoder. */
    public CameraRender getRender() {
        return render;
    }

    /** The camera's supported flash modes, empty without a camera or flash. */
    public ArrayList<String> getFlashLightList() {
        List<String> modes = camera == null ? null : camera.getParameters().getSupportedFlashModes();
        return modes == null ? new ArrayList<String>() : new ArrayList<String>(modes);
    }

    public void setCameraFlashlight(String mode) {
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            params.setFlashMode(mode);
            camera.setParameters(params);
        }
    }

    /** True when auto focus is wanted and the camera focuses continuously by itself. */
    public boolean getSupportAutoFocus() {
        List<String> modes = camera == null ? null : camera.getParameters().getSupportedFocusModes();
        return useAutoFocus && modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
    }

    public void setUseAutoFocus(boolean useAutoFocus) {
        this.useAutoFocus = useAutoFocus;
    }

    public void setAutoFocusCallBack(Camera.AutoFocusMoveCallback callback) {
        autoFocusCallBack = callback;
        if (getSupportAutoFocus()) {
            camera.setAutoFocusMoveCallback(callback);
        }
    }

    public void setSoundOn(boolean soundOn) {
        this.soundOn = soundOn;
        if (camera != null) {
            camera.enableShutterSound(soundOn);
        }
    }

    public void setCameraCaptureCallBack(CameraCaptureCallBack callback) {
        captureCallBack = callback;
    }

    public boolean isFrontFacing() {
        return frontFacing;
    }

    public Camera getCamera() {
        return camera;
    }

    /** The open camera's info, null before one is opened. */
    public Camera.CameraInfo getCameraInfo() {
        return cameraInfo;
    }

    public Camera.Size getTakePicSize() {
        return camera.getParameters().getPictureSize();
    }

    /** The preview size in the camera's orientation (width the long side), 0 until it is chosen. */
    public int getPreviewWidth() {
        return previewWidth;
    }

    public int getPreviewHeight() {
        return previewHeight;
    }

    public void setCaptureState(EnumCameraCaptureState state) {
        captureState = state;
    }

    public EnumCameraCaptureState getCaptureState() {
        return captureState;
    }

    /** Ratio_none is the only ratio, and initCameraPreviewSize already keeps the camera's aspect. */
    public void setPreviewRatio(EnumPreviewRatio ratio) {
    }

    public void setIsTakingPhoto(boolean takingPhoto) {
        this.takingPhoto = takingPhoto;
    }

    public boolean getIsTakingPhoto() {
        return takingPhoto;
    }

    /** The turn the preview would be drawn with; the flips belong to a GL preview's drawing. */
    public void setRotation(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        this.rotation = rotation;
    }
}
